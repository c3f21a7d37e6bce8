/*
 * Runs a polling wait on its own thread. It holds the monitor of the given object, or of a private
 * Locker when that object is null, calls check() every loopWait milliseconds until it returns true
 * or a count or time limit is reached, and then calls onFinish. WaitFor returns at once after
 * starting the thread, and waits on the same object run one after another because each holds the
 * monitor until onFinish returns.
 */
package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.util.LogUtils;

public class ValdelixMutex extends Thread
{
    private Object mutex;
    private ValdelixMutexCheckHandler checkHandler;
    private int loopWait;
    private int maxLoopCount;

    /**
     * -1 means no limit on the loop count.
     */
    private static final int DefaultMaxLoopCount = -1;
    private static final int DefaultLoopWait = 200;
    /**
     * Time is estimated as loopWait times loopCount, without the time spent in check(). With the
     * 200 ms default, the loop ends after 101 sleeps, since 200 × 101 = 20200 > 20000; with
     * loopWait 0 and no count limit, only check() ends it.
     */
    private static final int MaxLoopMillis = 20 * 1000;


    private ValdelixMutex (Object mutex,int loopWait, int maxLoopCount, ValdelixMutexCheckHandler handler)
    {
        this.mutex = mutex;
        this.checkHandler = handler;
        this.loopWait = loopWait;
        this.maxLoopCount = maxLoopCount;

        if (this.mutex == null)
        {
            // A null mutex gets its own Locker, so that wait is not serialized with any other.
            this.mutex = new Locker();
        }
    }


    public void run()
    {
        LogUtils.debug("Mutex: wait for lock " + this.mutex.toString());

        synchronized (this.mutex)
        {
            LogUtils.debug("Mutex: locked " + this.mutex.toString());

            int loopCount = 0;
            boolean completed = false;
            for (;;)
            {
                if (checkHandler.check()){
                    completed = true;
                    break;
                }

                // With maxLoopCount 3, check() runs 4 times with 3 sleeps between them; with 0, it
                // runs exactly once.
                if (maxLoopCount >= 0 && loopCount >= maxLoopCount){
                    break;
                }

                if (this.loopWait * loopCount > MaxLoopMillis){
                    break;
                }

                ++loopCount;

                try
                {
                    // An interrupt is swallowed and the loop continues with its next check.
                    Thread.sleep(this.loopWait);
                }
                catch (InterruptedException e)
                {
                }
            }

            if (this.loopWait * loopCount > MaxLoopMillis)
                LogUtils.debug("WD: loop breaked : timeout");
            else if (maxLoopCount >= 0 && loopCount >= maxLoopCount)
                LogUtils.debug("WD: loop breaked : loopCount Over (" + loopCount + "/" + this.maxLoopCount + ")");

            // 完了扱いかはチェックが成立したかどうかで決まり、回数上限や時間上限で抜けた場合はfalse
            // onFinish runs while the monitor is still held.
            checkHandler.onFinish(completed);
        }

        LogUtils.debug("Mutex: released " + this.mutex.toString());
    }

    public static void WaitFor(Object mutex, ValdelixMutexCheckHandler handler)
    {
        new ValdelixMutex(mutex, DefaultLoopWait, DefaultMaxLoopCount, handler).start();
    }

    public static void WaitFor(Object mutex, int LoopWait, ValdelixMutexCheckHandler handler)
    {
        new ValdelixMutex(mutex, LoopWait, DefaultMaxLoopCount, handler).start();
    }

    public static void WaitFor(Object mutex, int LoopWait, int MaxLoopCount, ValdelixMutexCheckHandler handler)
    {
        new ValdelixMutex(mutex, LoopWait, MaxLoopCount, handler).start();
    }

    private static class Locker {}

}

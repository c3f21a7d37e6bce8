/*
 * Gates Android logcat output behind the configured environment and debug flag, and formats caller
 * labels and stack traces. Every writing path (log, ps and the three-argument printStackTrace)
 * first checks isDebugEnvironment, so in RELEASE nothing is written and log returns 0. debug puts
 * a timestamp into the message and uses a label taken from the current thread's stack as the tag.
 * The v/d/i/w/e wrappers only fix the level before delegating to log.
 */
package jp.valdelix.sdk.common.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.PrintStream;
import java.io.PrintWriter;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixSettings;

/**
 * applilink共通内部クラス<br>
 */
public class LogUtils {

    /**
     * ログ種別
     */
    protected static enum LogLevel {v, d, i, w, e}

    /**
     * 呼び出し元を表すラベルを取得します。
     * @return ログ呼び出しもとを表すために自動生成されるラベル
     */
    public static String logLabel() {
        // Offset 5 indexes Thread.getStackTrace from the innermost frame; debug uses this default,
        // so adding or removing a call level between the caller and this method changes which
        // frame names the label.
        return logLabel(5);
    }

    /**
     * 呼び出し元を表すラベルを取得します。
     * @param offset ログ呼び出し元からラベル生成関数までの呼び出し階層差
     * @return ログ呼び出しもとを表すために自動生成されるラベル
     */
    public static String logLabel(int offset) {
        // Outside a debug environment the stack is never walked and the label is the empty string.
        if (isDebugEnvironment()) {
            String label = "";

            StackTraceElement[] steArray = Thread.currentThread().getStackTrace();
            StackTraceElement ste = null;

            if (steArray.length == 0) {
                ste = null;
            } else {
                // An offset at or past the array length falls back to the last, outermost frame;
                // for example, a 4-element trace with offset 5 uses index 3.
                if (steArray.length <= offset) {
                    ste = steArray[steArray.length-1];
                } else {
                    ste = steArray[offset];
                }
            }

            if (ste == null) {
                return label;
            }

            // クラス名称部分のみ取得
            int i = ste.getClassName().lastIndexOf(".") + 1;

            // lastIndexOf gives -1 for a class without a package, so the +1 start keeps the whole
            // name; class a.b.Foo with method run gives the label Foo.run.
            label = ste.getClassName().substring(i) + "." + ste.getMethodName();

            return label;
        }
        return "";
    }

    /**
     * デバッグログ出力関数<br>
     */
    public static void debug(String message) {
        // Outside a debug environment the tag is empty and log writes nothing, so the message is
        // built and then discarded.
        String timePrefix = "[" + Utils.getTimeString() + "] ";
        d(logLabel(), timePrefix + message);
    }

    /**
     * 端末向けログ出力可否判断関数<br>
     * 実行環境とdebug設定から、ログ出力を行っても良い場合にTrueを返します。
     * @return ログを出す場合にTrueを返す論理値
     */
    protected static boolean isDebugEnvironment() {
        // RELEASE always suppresses output and DEVELOP or SANDBOX always allow it, whatever the
        // debug flag; only any other environment value falls through to
        // ValdelixSettings.isDebug().
        if (ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.RELEASE) {
            return false;
        }
        else if (ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.DEVELOP) {
            return true;
        }
        else if (ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.SANDBOX) {
            return true;
        }
        return ValdelixSettings.isDebug();
    }

    /**
     * 冗長ログ出力関数<br>
     * @return 出力結果
     */
    public static int v(String tag, String msg) {
        return log(LogLevel.v, tag, msg, null);
    }

        /**
     * 冗長ログ出力関数<br>
     * @return 出力結果
     */
    public static int v(String tag, String msg, Throwable tr) {
        return log(LogLevel.v, tag, msg, tr);
    }

    /**
     * デバッグログ出力関数<br>
     * @return 出力結果
     */
    public static int d(String tag, String msg) {
        return log(LogLevel.d, tag, msg, null);
    }

        /**
     * デバッグログ出力関数<br>
     * @return 出力結果
     */
    public static int d(String tag, String msg, Throwable tr) {
        return log(LogLevel.d, tag, msg, tr);
    }

    /**
     * 情報ログ出力関数<br>
     * @return 出力結果
     */
    public static int i(String tag, String msg) {
        return log(LogLevel.i, tag, msg, null);
    }

        /**
     * 情報ログ出力関数<br>
     * @return 出力結果
     */
    public static int i(String tag, String msg, Throwable tr) {
        return log(LogLevel.i, tag, msg, tr);
    }

    /**
     * 警告ログ出力関数<br>
     * @return 出力結果
     */
    public static int w(String tag, String msg) {
        return log(LogLevel.w, tag, msg, null);
    }

        /**
     * 警告ログ出力関数<br>
     * @return 出力結果
     */
    public static int w(String tag, String msg, Throwable tr) {
        return log(LogLevel.w, tag, msg, tr);
    }

    /**
     * エラーログ出力関数<br>
     * @return 出力結果
     */
    public static int e(String tag, String msg) {
        return log(LogLevel.e, tag, msg, null);
    }

        /**
     * エラーログ出力関数<br>
     * @return 出力結果
     */
    public static int e(String tag, String msg, Throwable tr) {
        return log(LogLevel.e, tag, msg, tr);
    }

    /**
     * ログ出力関数<br>
     * @param logLevel ログ種別
     * @param tag タグ
     * @param msg ログ文字列
     * @param tr エラーオブジェクト
     * @return Androidのログ関数と同じ値を返す（ログが出力されない場合は0を返す）
     */
    protected static int log(LogLevel logLevel, String tag, String msg, Throwable tr) {
        // Stays 0 whenever nothing is written: outside a debug environment, at level v, or for a
        // suppressed info message.
        int result = 0;

        if (!isDebugEnvironment()) {
            return result;
        }

        // d, i, w and e reach android.util.Log. The v level, through the default branch, writes
        // nothing and returns 0.
        switch (logLevel) {
            case d:
                if (tr == null) {
                    result = Log.d(tag, msg);
                } else {
                    result = Log.d(tag, msg, tr);
                }
                break;
            case i:
                // Info has an extra rule: in SANDBOX it also needs the debug flag, while any other
                // environment that passed the gate above writes it.
                if (ValdelixSettings.isDebug() || ValdelixSettings.getEnvironment() != ValdelixConsts.Environment.SANDBOX) {
                    if (tr == null) {
                        result = Log.i(tag, msg);
                    } else {
                        result = Log.i(tag, msg, tr);
                    }
                }
                break;
            case w:
                if (tr == null) {
                    result = Log.w(tag, msg);
                } else {
                    result = Log.w(tag, msg, tr);
                }
                break;
            case e:
                if (tr == null) {
                    result = Log.e(tag, msg);
                } else {
                    result = Log.e(tag, msg, tr);
                }
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * スタックトレースを表示します。
     * @param e エラーオブジェクト
     */
    public static void printStackTrace(Throwable e) {
        // Unlike the stream overloads, this sends the trace through ps into logcat at debug level,
        // one line per frame.
        ps(e);
    }

    public static void printStackTrace(Throwable e, PrintStream s) {
        printStackTrace(e, s, null);
    }

    public static void printStackTrace(Throwable e, PrintWriter w) {
        printStackTrace(e, null, w);
    }

    /**
     * スタックトレースを表示します。
     * @param e エラーオブジェクト
     */
    protected static void ps(Throwable e) {
        if (!isDebugEnvironment()) {
            return;
        }
        StackTraceElement[] elements = e.getStackTrace();
        // With no message the header ends in the literal text null, because the message is
        // concatenated as is.
        debug(e.getClass().getName() + ": " + e.getMessage());
        for (StackTraceElement s: elements) {
            String callClass = s.getClassName();
            String callMethod = s.getMethodName();
            String fileName = s.getFileName();
            int line = s.getLineNumber();

            // Each frame becomes a line such as "   at a.b.Foo.run(Foo.java:42)", or ends in
            // "(unknown source)" with no line number when the file name is empty; every line is a
            // separate debug call with its own timestamp.
            StringBuilder sb = new StringBuilder();
            sb.append("   at ");
            sb.append(callClass);
            if (!TextUtils.isEmpty(callMethod)) {
                sb.append(".");
                sb.append(callMethod);
            }
            sb.append("(");
            if (!TextUtils.isEmpty(fileName)) {
                sb.append(fileName);
                sb.append(":");
                sb.append(line);
            } else {
                sb.append("unknown source");
            }
            sb.append(")");
            debug(sb.toString());
        }
    }

    /**
     * A non-null stream takes precedence over the writer; with both null,
     * Throwable.printStackTrace() writes to standard error.
     */
    protected static void printStackTrace(Throwable e, PrintStream s, PrintWriter w) {
        if (!isDebugEnvironment()) {
            return;
        }
        if (s != null) {
            e.printStackTrace(s);
        } else if (w != null) {
            e.printStackTrace(w);
        } else {
            e.printStackTrace();
        }
    }
}

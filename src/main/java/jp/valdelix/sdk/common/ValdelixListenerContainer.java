/*
 * Holds one ad request's request code, ad model and location, together with up to two listeners of
 * different interfaces, and forwards web view events to them. Each On* method calls
 * webViewListener2 first, passing this container, and then the plain webViewListener. On
 * webViewListener2, each failure event is also followed by onFailed, so that listener can handle
 * every failure in one place. The open flag is set by whichever event counts as "opened" for each
 * listener type, and sound and movie events reach only extended listener types.
 */
package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.util.LogUtils;

public class ValdelixListenerContainer {

    private String adRequestCode = null;
    private String adLocation    = null;
    private AdModel adModel		 = null;

    private ValdelixWebViewListener webViewListener = null;
    private ValdelixWebViewListener2 webViewListener2 = null;

    private boolean isOpened = false;
    private boolean isCanceled = false;


    /**
     * Either listener may be null; every constructor starts with both flags false.
     */
    public ValdelixListenerContainer (String requestCode, AdModel adModel, String adLocation, ValdelixWebViewListener2 webViewListener2)
    {
        adRequestCode    = requestCode;
        this.adLocation  = adLocation;
        this.adModel     = adModel;

        this.webViewListener  = null;
        this.webViewListener2 = webViewListener2;

        isOpened   = false;
        isCanceled = false;
    }
    
    public ValdelixListenerContainer (String requestCode, AdModel adModel, String adLocation, ValdelixWebViewListener webViewListener)
    {
        adRequestCode    = requestCode;
        this.adLocation  = adLocation;
        this.adModel     = adModel;

        this.webViewListener  = webViewListener;
        this.webViewListener2 = null;

        isOpened   = false;
        isCanceled = false;
    }

    public ValdelixListenerContainer (String requestCode, AdModel adModel, String adLocation, ValdelixWebViewListener webViewListener, ValdelixWebViewListener2 webViewListener2)
    {
        adRequestCode    = requestCode;
        this.adLocation  = adLocation;
        this.adModel     = adModel;

        this.webViewListener  = webViewListener;
        this.webViewListener2 = webViewListener2;

        isOpened   = false;
        isCanceled = false;
    }
    

    /**
     * 各ステータスを取得
     */
    public String getadRequestCode ()
    {
        return this.adRequestCode;
    }
    public String getadLocation()
    {
        return this.adLocation;
    }
    public AdModel getadModel()
    {
        return this.adModel;
    }

    public ValdelixWebViewListener getwebViewListener ()
    {
        return this.webViewListener;
    }
    public ValdelixWebViewListener2 getwebViewListener2 ()
    {
        return this.webViewListener2;
    }

    /**
     * True once OnOpened reached a webViewListener, or OnLoaded reached a webViewListener2;
     * OnOpened with only webViewListener2 leaves it false.
     */
    public boolean isCallOpend()
    {
        return isOpened;
    }

    public boolean isCanceled()
    {
        return isCanceled;
    }

    /**
     * Listeners are logged only as active or null, never their contents.
     */
    public void DebugOut() {
        LogUtils.debug("##### Output Container Data Start ####");

         if (adRequestCode != null)
             LogUtils.debug( "adRequestCode => " + adRequestCode );
         else
             LogUtils.debug( "adRequestCode => null" );

         if (adLocation != null)
             LogUtils.debug( "adLocation => " + adLocation );
         else
             LogUtils.debug( "adLocation => null" );

         if (adModel != null)
             LogUtils.debug( "adModel => " + adModel.getAdModelString() );
         else
             LogUtils.debug( "adModel => null" );

         if (webViewListener != null)
             LogUtils.debug( "webViewListener => active" );
         else
             LogUtils.debug( "webViewListener => null" );

         if (webViewListener2 != null)
             LogUtils.debug( "webViewListener2 => active" );
         else
             LogUtils.debug( "webViewListener2 => null" );


        LogUtils.debug("##### Output Container Data End ####");
    }



    /***************************************
     * 処理
     ***************************************/

    public void OnOpened()
    {
        // webViewListener2 is notified of the open but does not set isOpened here; for it,
        // OnLoaded sets the flag.
        if (webViewListener2 != null) {
            webViewListener2.onOpened(this);
        }
        if (webViewListener != null){
            webViewListener.OnOpened();
            isOpened = true;
        }
    }

    public void OnLoaded()
    {
        if (webViewListener2 != null) {
            webViewListener2.onLoaded(this);
            // For webViewListener2, the opened state is recorded at load time rather than at open
            // time.
            isOpened = true;
        }
    }

    public void OnFailedOpen(Throwable throwable)
    {
        if (webViewListener2 != null) {
            // With no code given, webViewListener2 gets VALDELIX_UNEXPECTED_ERROR, and
            // onFailedOpen is always followed by onFailed.
            webViewListener2.onFailedOpen(this, ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue(), ErrorCode.VALDELIX_UNEXPECTED_ERROR.getMessage(), throwable);
            webViewListener2.onFailed(this, ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue(), ErrorCode.VALDELIX_UNEXPECTED_ERROR.getMessage(), throwable);
        }
        if (webViewListener != null){
        	// The plain listener gets only the throwable, with no error code or message.
        	webViewListener.OnFailedOpen(throwable);
        }
    }
    
    /**
     * A null throwable is replaced by a ValdelixException carrying the message, so neither
     * listener receives null from this overload.
     */
    public void OnFailedOpen(int errorCode, String message, Throwable throwable)
    {
        if(throwable == null){
            throwable = new ValdelixException(message);
        }

        if (webViewListener2 != null) {
            webViewListener2.onFailedOpen(this, errorCode, message, throwable);
            // onFailed gets the same code, message and throwable as onFailedOpen.
            webViewListener2.onFailed(this, errorCode, message, throwable);
        }
        if (webViewListener != null){
        	webViewListener.OnFailedOpen(throwable);
        }
    }

    public void OnClosed()
    {
        LogUtils.debug("ValdelixListenerContainer OnClosed()");
        if (webViewListener2 != null) {
            LogUtils.debug("ValdelixListenerContainer OnClosed() webViewListener2");
            webViewListener2.onClosed(this);
        }
        if (webViewListener != null) {
            LogUtils.debug("ValdelixListenerContainer OnClosed() webViewListener");
            webViewListener.OnClosed();
        }
    }

    public void OnClosedWithError(int errorCode, String message)
    {
        if (webViewListener2 != null) {
            webViewListener2.onClosedWithError        (this, errorCode, message);
            // The throwable given to onFailed is built from the ErrorCode looked up by errorCode,
            // not from the message argument.
            webViewListener2.onFailed(this, errorCode, message, new ValdelixException(ValdelixErrors.ErrorCode.getErrorCode(errorCode)));
        }
        if (webViewListener != null){
        	// The plain listener gets the code and message but no throwable.
        	webViewListener.OnClosedWithError(errorCode, message);
        }
    }

    public void OnSoundUseStarted()
    {
        // Sound and movie events reach only a webViewListener2 that also implements
        // ValdelixWebViewListener3 or ValdelixWebViewListener4; webViewListener never receives
        // them.
        if (webViewListener2 != null && webViewListener2 instanceof ValdelixWebViewListener3) {
            ((ValdelixWebViewListener3)webViewListener2).onSoundUseStarted    (this);
        }
    }

    public void OnSoundUseFinished()
    {
        // Needs a webViewListener2 that also implements ValdelixWebViewListener3, the same as
        // OnSoundUseStarted.
        if (webViewListener2 != null && webViewListener2 instanceof ValdelixWebViewListener3) {
            ((ValdelixWebViewListener3)webViewListener2).onSoundUseFinished   (this);
        }
    }
    
    public void OnMovieFinished()
    {
        // Needs ValdelixWebViewListener4, so a listener that implements only
        // ValdelixWebViewListener3 misses this event.
        if (webViewListener2 != null && webViewListener2 instanceof ValdelixWebViewListener4) {
            ((ValdelixWebViewListener4)webViewListener2).onMovieFinished   (this);
        }
    }

}

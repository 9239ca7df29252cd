/*
 * Exposes toLogin() to scripts in a WebView page; each call starts the login activity from the
 * context given at construction.
 */
package my.com.zalretec.saradisefoodorder;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

@SuppressWarnings("unused")
public class JavaScriptReceiver {
    Context mContext;

    JavaScriptReceiver(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void toLogin() {
        Intent myIntent = new Intent(mContext, login.class);
        mContext.startActivity(myIntent);
    }
}

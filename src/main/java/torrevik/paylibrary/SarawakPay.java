package torrevik.paylibrary;

import android.content.Context;

/**
 * Entry point of the pay library: makes the SarawakAPI that talks to the wallet app.
 */
public class SarawakPay {

    public static SarawakAPI createFactory(Context context) {
        return new SarawakAPI(context);
    }
}

/*
 * Declares a broadcast receiver with a public mobile-order action string; its onReceive ignores
 * every intent it receives.
 */
package my.com.zalretec.saradisefoodorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MobileOrderBroadcastReceiver extends BroadcastReceiver {
    public static String ACTION_CHANGED = "my.com.zalretec.zalretec.MOBILE_ORDER_EVENT";

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

package my.com.zalretec.saradisefoodorder;

import android.content.Context;

/**
 * Held by the screens that can log the user out; they clear t_setting themselves.
 */
public class ExecuteLogout {
    Context mContext;

    public ExecuteLogout(Context context) {
        mContext = context;
    }
}

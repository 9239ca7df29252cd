package my.com.zalretec.saradisefoodorder;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.File;

/**
 * Small helpers shared by the screens: the soft keyboard, password hashing, the temporary
 * photo folder and a server's message shown from a request's thread.
 */
public class UtilitiesHandler {
    Context mContext;

    public UtilitiesHandler(Context context) {
        mContext = context;
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Lowercase 32-character hex MD5, the form in which the server takes passwords.
     */
    public String md5(String text) {
        return MainActivityV2.md5(text);
    }

    /**
     * Deletes the photos left in the photo_temp_dir folder of the external storage.
     */
    public void RemoveAllTempPhotos() {
        File dir = new File(Environment.getExternalStorageDirectory() + mContext.getString(R.string.photo_temp_dir));
        File[] photos = dir.listFiles();
        if (photos != null) {
            for (File photo : photos) {
                photo.delete();
            }
        }
    }

    /**
     * Starts a task on the screen's thread, where its dialog must be made: a page's bridge calls
     * from a thread of its own.
     */
    public static void executeOnUiThread(Activity activity, final AsyncTask<String, ?, ?> task, final String... params) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                task.execute(params);
            }
        });
    }

    /**
     * Shows a server's message on the screen's thread (the request runs on another) and, when
     * done, closes the screen.
     */
    public static void show(final Activity activity, final String message, final boolean done) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                if (done) {
                    activity.finish();
                }
            }
        });
    }
}

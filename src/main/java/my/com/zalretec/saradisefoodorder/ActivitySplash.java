/*
 * Startup screen that works out whether a user is logged in, refreshes that login with the server,
 * and then opens the main screen or the first-launch screen. onCreate prepares the local
 * fnborder_db database and reads the user id and session, either from the launching intent or from
 * the t_setting row marked logged in. It also asks Firebase for a messaging token and saves it
 * into t_setting when it arrives. After a one-second delay, a first run goes to
 * ActivityFirstLaunch; later runs call checkSession on a new thread. checkSession sends device,
 * user, session and token details to session.php and rewrites t_setting from the answer before
 * opening MainActivityV2. The token callback and the delayed session check race, so checkSession
 * falls back to the stored token when the callback has not yet filled the field.
 */
package my.com.zalretec.saradisefoodorder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.util.Strings;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySplash extends AppCompatActivity {

    /**
     * Used twice: once as the wait before choosing where to go, and again after checkSession
     * finishes before MainActivityV2 opens, so a returning user waits at least two seconds plus
     * the request time.
     */
    private static int SPLASH_TIME_OUT = 1000;

    private SQLiteDatabase myDB;
    private String userId = "";
    private String username = "";
    private String userSession = "";
    private String userFnbSession = "";
    private String userFirebaseToken = "";
    private String userfullname = "";
    /**
     * prefs is a named, app-wide preference file holding the firstrun flag; sharedPreferences is
     * this activity's own private file, used only by isItFirestTime.
     */
    private SharedPreferences prefs = null;
    String userStoreId = "";

    /**
     * Filled from the session reply; login_status stays "" when nothing was parsed, which
     * checkSession treats as leaving the stored login alone.
     */
    String login_status = "";
    String check_user_group = "";
    String check_user_store_id = "";

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor sharedEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        prefs = getSharedPreferences("my.com.zalretec.saradisefoodorder", MODE_PRIVATE);

        Bundle extras = getIntent().getExtras();


        sharedPreferences = getPreferences(MODE_PRIVATE);
        sharedEditor = sharedPreferences.edit();

        Log.d("SARADISEFNB", "USE THIS SPLASH SCREENs");

        if (extras != null) {
            Log.d("SARADISEFNB", "Splash: There is data");
            // Keys u and s carry a user id and session from the caller; a missing u gives null,
            // which the check below treats the same as an empty id.
            userId = extras.getString("u");
            userSession = extras.getString("s");
        }

        // init_now is called with the same database name before the database is opened, and the
        // queries below rely on t_setting being present.
        new user_database_init(getApplicationContext()).init_now("fnborder_db");
        myDB = openOrCreateDatabase("fnborder_db", MODE_PRIVATE, null);

        // Permits disk and network access on this thread (checkSession runs on its own thread).
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // With no id from the intent, the login comes from the row flagged set_is_login = 'YES';
        // if no such row exists, the login fields of every row are blanked so no partial login
        // remains.
        if (userId == null || userId.equals("")){
            Cursor storedLogin = myDB.rawQuery("select * from t_setting where set_is_login = 'YES' ", null);
            if (storedLogin != null && storedLogin.moveToFirst()) {
                userId = storedLogin.getString(storedLogin.getColumnIndex("set_user_id"));
                userFnbSession = storedLogin.getString(storedLogin.getColumnIndex("set_session_id"));
            }
            else{
                myDB.execSQL("update  t_setting   set  set_user_id = ''   ,  set_username = ''   ,  set_session_id = ''   ,  set_is_login = 'NO'   ,  set_user_group = ''   ,  set_current_store = ''   ,  set_is_owner = ''  ;");
            }
            if (storedLogin != null && !storedLogin.isClosed()) {storedLogin.close(); }
        }
        else{
            // With an id from the intent, only that user's stored session is looked up; if the
            // user has no row, the stored login is blanked and userFnbSession stays "" for the
            // server check.
            Cursor storedLogin = myDB.rawQuery("select * from t_setting where set_user_id = ? ", new String[]{userId});
            if (storedLogin != null && storedLogin.moveToFirst()) {
                userFnbSession = storedLogin.getString(storedLogin.getColumnIndex("set_session_id"));
            }
            else{
                myDB.execSQL("update  t_setting   set  set_user_id = ''   ,  set_username = ''   ,  set_session_id = ''   ,  set_is_login = 'NO'   ,  set_user_group = ''   ,  set_current_store = ''   ,  set_is_owner = ''  ;");
            }
            if (storedLogin != null && !storedLogin.isClosed()) {storedLogin.close(); }
        }

        // The token request is asynchronous; its callback may run before or after checkSession
        // reads t_setting.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("SARADISEFNB", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        userFirebaseToken = task.getResult().getToken();

                        // Log token and store it
                        String msg = getString(R.string.msg_token_fmt, userFirebaseToken);
                        Log.d("SARADISEFNB", msg);

                        // The UPDATE has no WHERE clause, so every row of t_setting receives the
                        // token.
                        myDB.execSQL("UPDATE t_setting SET set_fcm_token = ?", new Object[]{userFirebaseToken});
                        Log.d("SARADISEFNB", "token insert to db : " + userFirebaseToken);
                        Cursor cursor = myDB.rawQuery("SELECT * FROM t_setting",null);
                        Log.d("SARADISEFNB", "token insert to: " + DatabaseUtils.dumpCursorToString(cursor));
                        cursor.close();
                    }
                });


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // firstrun defaults to true, so a fresh install sees the first-launch screen once;
                // the flag is written as false before leaving, so later starts take the session
                // path.
                if (prefs.getBoolean("firstrun", true)) {
                    Log.d("SARADISEFNB", "First Run");
                    prefs.edit().putBoolean("firstrun", false).apply();
                    Intent intro = new Intent(ActivitySplash.this, ActivityFirstLaunch.class);

                    startActivity(intro);
                    finish();
                }
                else{
                    Log.d("SARADISEFNB", "Not First Run");
                    // the blocking session request must not freeze the screen
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            checkSession();
                        }
                    }).start();
                }
            }
        }, SPLASH_TIME_OUT);
    }

    /**
     * Returns true only on the first call for this activity's own preference file, then stores
     * false; commit writes synchronously, and the following apply repeats the same edit
     * asynchronously.
     */
    public boolean isItFirestTime() {
        if (sharedPreferences.getBoolean("firstTime", true)) {
            sharedEditor.putBoolean("firstTime", false);
            sharedEditor.commit();
            sharedEditor.apply();
            return true;
        } else {
            return false;
        }
    }

    //    SESSION CHECK
    public void checkSession() {

        // Without an active network the user is told so and the activity finishes on the UI
        // thread, skipping both the session call and MainActivityV2.
        if (!isNetworkConnected()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ActivitySplash.this, "Please check your Internet connection.", Toast.LENGTH_LONG).show();
                    finish();
                }
            });

        } else {

            // Reads the first t_setting row. The token is taken only if the Firebase callback has
            // not set it yet; the session and store id are always taken, replacing the session
            // found in onCreate.
            Cursor cursor = myDB.rawQuery("SELECT * FROM t_setting", null);
            if (cursor != null && cursor.moveToFirst()) {
                if (userFirebaseToken.equals("")) {
                    userFirebaseToken = cursor.getString(cursor.getColumnIndex("set_fcm_token"));
                }
                userFnbSession =  cursor.getString(cursor.getColumnIndex("set_session_id"));
                userStoreId =  cursor.getString(cursor.getColumnIndex("set_current_store"));
            }
            cursor.close();

            HttpURLConnection connection = null;
            BufferedReader br;
            InputStream is;
            StringBuilder sb;
            String line, json_string = "", android_id = "";
            String badge_count = "";

            // Only userSession gets a null guard here; it is null when the launching bundle had
            // extras but no s key.
            if (userSession == null){
                userSession = "";
            }

            android_id = Settings.Secure.getString(this.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // Uri.encode keeps characters such as & or spaces from splitting the query; an empty
            // value still sends its parameter, for example "&s=".
            String login_link = getString(R.string.server_url) + "apiv3/session.php?"
                    + "d=" + Uri.encode(android_id)
                    + "&u=" + Uri.encode(userId)
                    + "&s=" + Uri.encode(userSession)
                    + "&fs=" + Uri.encode(userFnbSession)
                    + "&t=" + Uri.encode(userFirebaseToken);

            try {

                Log.d("SARADISEFNB", "splash check session Start");

                try {
                    Log.d("SARADISEFNB", "Connect: " + login_link);
                    URL u = new URL(login_link);
                    connection = (HttpURLConnection) u.openConnection();
                    is = connection.getInputStream();
                    br = new BufferedReader(new InputStreamReader(is));
                    Log.d("SARADISEFNB", "Connected");
                    sb = new StringBuilder();

                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    json_string = sb.toString();
                    connection.disconnect();
                    is.close();
                    sb.delete(0, sb.length());


                    Log.d("SARADISEFNB", "Content Return: " + json_string);
                    // The reply must be an object holding a session array; a missing key throws
                    // JSONException, which the general Exception handler below catches, leaving
                    // login_status "".
                    JSONObject jObject = new JSONObject(json_string);
                    JSONArray jArray_content = jObject.getJSONArray("session");


                    // Each element overwrites all seven values, so the last element wins. A
                    // missing field makes getString throw: fields read earlier in that element are
                    // kept, and the rest keep their previous values.
                    for (int i = 0; i < jArray_content.length(); i++) {

                        Log.d("SARADISEFNB","Processing Object: " + String.valueOf(i));
                        try {
                            JSONObject oneObject = jArray_content.getJSONObject(i);

                            login_status = oneObject.getString("status");
                            username = oneObject.getString("user_name");
                            userFnbSession = oneObject.getString("user_fnb_session");
                            check_user_group = oneObject.getString("user_group");
                            check_user_store_id = oneObject.getString("store_id");
                            userfullname = oneObject.getString("user_fullname");
                            badge_count = oneObject.getString("order_badge_count");

                        } catch (JSONException e) {
                            Log.d("SARADISEFNB", "JSON Error" + e);
                        }

                    }

                } catch (MalformedURLException e) {
                    Log.e("SARADISEFNB", "URL Malformed ", e);
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    Log.e("SARADISEFNB", "Protocal Exception ", e);
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.e("SARADISEFNB", "IO Exception ", e);
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e("SARADISEFNB", "Exception ", e);
                    e.printStackTrace();
                }

                Log.d("SARADISEFNB","Done");

            } catch (Exception e) {
                Log.e("SARADISEFNB", "Connection Fail: ", e);
            }

            // Any failure above leaves login_status at "": with no answer from the server the
            // stored login stays. An answer other than YES clears the stored login and badge and
            // leaves the store topic.
            if (login_status.equals("YES")){

                // Group TENANT marks the user as store owner; any other group stores isOwner NO
                // and skips the topic subscription.
                String isOwner = "NO";
                if (check_user_group.equals("TENANT")){isOwner="YES";}

                // Every row is rewritten with the server's view of the user, keeping the intent or
                // stored userId as the id.
                myDB.execSQL("update  t_setting   set  set_user_id = ?   ,  set_username = ?   ,  set_session_id = ?   ,  set_is_login = 'YES'   ,  set_user_group = ?   ,  set_current_store = ?   ,  set_is_owner = ?   ,  set_user_fullname = ?  ;",
                        new Object[]{userId, username, userFnbSession, check_user_group, check_user_store_id, isOwner, userfullname});

                // A blank count leaves the launcher badge unchanged, "0" removes it, and any other
                // value goes through Integer.parseInt, so for example "3" shows 3.
                if (!Strings.isEmptyOrWhitespace(badge_count)){
                    if (!badge_count.equals("0")) {
                        ShortcutBadger.applyCount(this, Integer.parseInt(badge_count));

                    } else {
                        ShortcutBadger.removeCount(this);
                    }
                }

                if (isOwner.equals("YES")){
                    Log.d("SARADISEFNB","subscribe store topic " + check_user_store_id );
                    // The topic is store_ followed by the store id from the reply, for example
                    // store_12 for id 12.
                    FirebaseMessaging.getInstance().subscribeToTopic("store_" + check_user_store_id);
                }
            }
            else if (!login_status.equals("")){
                // A non-YES answer clears the login fields in every row, while the FCM token
                // column is left untouched.
                myDB.execSQL("update  t_setting   set  set_is_login = ''    ,  set_username = ''    ,  set_user_group = ''    ,  set_current_store = ''    ,  set_is_owner = ''    ,  set_user_id = ''    ,  set_session_id = ''    ,  set_user_fullname = ''  ;");
                ShortcutBadger.removeCount(getApplicationContext());
                Log.d("SARADISEFNB","unsubscribe store topic " + userStoreId );
                // Unsubscribes using the store id read from t_setting at the start of
                // checkSession, not the one in the reply.
                FirebaseMessaging.getInstance().unsubscribeFromTopic("store_"+userStoreId);
            }


            // checkSession runs on a worker thread, so the switch to MainActivityV2 is posted to
            // the main looper after another SPLASH_TIME_OUT; it happens whether or not the session
            // check succeeded.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent mainact = new Intent(ActivitySplash.this, MainActivityV2.class);
                    startActivity(mainact);
                    finish();
                }
            }, SPLASH_TIME_OUT);

        }
    }

    /**
     * Treats any active network as connected, without checking that the server can actually be
     * reached.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

}

/*
 * Shows a splash layout while preparing a local SQLite settings table, then after a fixed delay
 * opens either a first-launch screen or a session check against the server that leads to the main
 * screen. onCreate makes sure t_setting exists and has a row, copies any user id and session from
 * the launching intent into it, and asks Firebase for the messaging token, storing it whenever the
 * callback arrives. The delayed runnable reads a "firstrun" preference flag. On later runs
 * check_session works on a background thread: it reads the stored id, session and token, calls the
 * session endpoint, and sets or clears the login columns before hopping back to the UI thread to
 * start the main activity. The check_ fields and login_status carry values between the table read,
 * the server reply and the final update.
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
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SplashScreen extends AppCompatActivity {
    /**
     * Delay in milliseconds used by both delayed posts: 3000 means the branch runs three seconds
     * after it is posted.
     */
    private static int SPLASH_TIME_OUT = 3000;
    /**
     * Stays "" when the activity is launched without extras, and becomes null if extras exist but
     * lack the key.
     */
    private String userId = "";
    private String userSession = "";
    /**
     * Written only by the Firebase callback, so it is null until that callback succeeds.
     */
    String fcmToken;
    SQLiteDatabase myDB;
    /**
     * Stays "" unless the server reply sets it, and check_session treats "" as no answer.
     */
    String login_status = "";
    String check_user_id = "";
    String check_user_session = "";
    String check_user_token = "";
    String check_user_group = "";
    String check_user_store_id = "";

    /**
     * Preference file named after the package, holding the "firstrun" flag.
     */
    private SharedPreferences prefs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Log.d("SARADISEFNB","USE THIS SPLASH SCREENwwwwwwwws");
        boolean isEmpty;
        prefs = getSharedPreferences("my.com.zalretec.saradisefoodorder",MODE_PRIVATE);
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            Log.d("SARADISEFNB","Splash: There is data");
            // Bundle.getString returns null for a missing key, and the null check further down
            // covers that.
            userId = extras.getString("u");
            userSession = extras.getString("s");
        }

        Log.d("SARADISEFNB","splash : "+userId+" "+userSession);
        user_database_init fnb_db = new user_database_init(getApplicationContext());
        fnb_db.init_now("fnborder_db");
        myDB = openOrCreateDatabase("fnborder_db", Context.MODE_PRIVATE, null);
        // Lifts StrictMode limits on the calling thread, so disk and network calls made on it are
        // not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Log.d("SARADISEFNB", "splash : create db");

        // Later UPDATE statements have no WHERE clause and change every row, so they depend on the
        // table holding the single row seeded below.
        myDB.execSQL("CREATE TABLE IF NOT EXISTS t_setting ( " +
                "set_id INTEGER  PRIMARY KEY ASC, " +
                "set_user_id VARCHAR default '', " +
                " set_session_id VARCHAR default '', " +
                " set_username VARCHAR default '', " +
                " set_user_fullname VARCHAR default '', " +
                " set_fcm_token VARCHAR default '', " +
                " set_user_group VARCHAR default '', " +
                " set_is_login VARCHAR default '' " +
                ");");

        Cursor res =  myDB.rawQuery("select * from t_setting ", null);
        // If any row exists nothing is inserted; otherwise one row with empty id, session and
        // login flag is added.
        if (res != null  && res.moveToFirst()) {
            Log.d("SARADISEFNB", "Splash : Setting not exist");

        }else {
            myDB.execSQL("insert into t_setting (" +
                    "  set_user_id ," +
                    "  set_session_id ," +
                    "  set_is_login  " +
                    " " +
                    ") values (" +
                    " '', " +
                    " '', " +
                    " '' " +
                    " " +
                    ");");
            Log.d("SARADISEFNB", "Splash : Setting exist");
        }
        if (res != null) {
            res.close();
        }

        // A null or whitespace-only id counts as empty, e.g. " " gives isEmpty true, so the stored
        // id and session are left as they were.
        if (userId == null || userId.trim().length() == 0){
            isEmpty = true;
        }else {
            isEmpty = false;
        }

        if (!isEmpty){
            // The session is wrapped in String.valueOf, so a null session is stored as the text
            // "null".
            myDB.execSQL("UPDATE t_setting SET set_user_id = ?, set_session_id = ?",
                    new Object[]{userId, String.valueOf(userSession)});
        }

        // The token arrives asynchronously, so the delayed session check may read the previously
        // stored token, or "", if this callback has not run yet.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // On failure the stored token is left unchanged.
                        if (!task.isSuccessful()) {
                            Log.w("SARADISEFNB", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        fcmToken = task.getResult().getToken();

                        // Log and store the token
                        String msg = getString(R.string.msg_token_fmt, fcmToken);
                        Log.d("SARADISEFNB", msg);
                        myDB.execSQL("UPDATE t_setting SET set_fcm_token = ?", new Object[]{String.valueOf(fcmToken)});
                        Log.d("SARADISEFNB", "token insert to db : "+fcmToken);
                        // Dumps the whole settings table to the log right after the token write.
                        Cursor res =  myDB.rawQuery("SELECT * FROM t_setting", null);
                        Log.d("SARADISEFNB", "token insert to: "+DatabaseUtils.dumpCursorToString(res));
                        res.close();
                    }
                });

        // Handler created on the main thread, so run() executes there after SPLASH_TIME_OUT.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                    // Defaulting to true makes a fresh install with no stored key a first run; the
                    // flag is cleared before the first-launch screen opens, so the next launch
                    // takes the session branch.
                    if(prefs.getBoolean("firstrun",true)){

                        Log.d("SARADISEFNB","First Run");
                        prefs.edit().putBoolean("firstrun",false).apply();

                            Intent intro = new Intent(SplashScreen.this,ActivityFirstLaunch.class);
                            startActivity(intro);
                            finish();

                    }
                    else{
                        Log.d("SARADISEFNB","Not First Run");
                        // the blocking session request must not freeze the screen
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                check_session();
                            }
                        }).start();
                    }
            }
        }, SPLASH_TIME_OUT);
    }

    /**
     * Runs on the worker thread started in onCreate, so every UI action goes through
     * runOnUiThread. Without a network it only closes the splash; otherwise it always ends by
     * opening MainActivityV2, whether the server confirmed, rejected or never answered.
     */
    public void check_session(){
        if (!isNetworkConnected()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SplashScreen.this, "Please check your Internet connection.", Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        } else {


            // Reopens the handle on this thread before reading the stored credentials.
            myDB = openOrCreateDatabase("fnborder_db", Context.MODE_PRIVATE, null);
            Cursor res = myDB.rawQuery("SELECT * FROM t_setting", null);
            // Only the first row is read; with no row the check_ fields keep their earlier values,
            // "" at start.
            if (res != null && res.moveToFirst()) {
                check_user_id = res.getString(res.getColumnIndex("set_user_id"));
                check_user_session = res.getString(res.getColumnIndex("set_session_id"));
                check_user_token = res.getString(res.getColumnIndex("set_fcm_token"));
            }
            res.close();

            String badge_count = "";
            // The device's ANDROID_ID is sent as parameter d along with the stored id, session and
            // token.
            String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // Each value is passed through Uri.encode so spaces or '&' cannot break the query,
            // e.g. a session "a b" is sent as "a%20b".
            String login_link = getString(R.string.server_url)+"apiv3/session.php?d=" + Uri.encode(android_id)+"&u=" + Uri.encode(check_user_id)+"&s=" + Uri.encode(check_user_session)+"&t=" + Uri.encode(check_user_token);

            try {
                Log.d("SARADISEFNB","splash check session Start");
                //URL Connection
                Log.d("SARADISEFNB", "Connect: " + login_link);

                // Download JSON

                URL url = new URL(login_link);

                HttpURLConnection connection  = (HttpURLConnection) url.openConnection();


                // An HTTP error status makes getInputStream throw an IOException, which is caught
                // below and leaves login_status "".
                InputStream is = connection.getInputStream();

                BufferedReader br = new BufferedReader( new InputStreamReader(is));

                Log.d("SARADISEFNB","Connected");

                String line;
                StringBuilder sb = new StringBuilder();
                // readLine drops line breaks, so a multi-line reply is joined into one string
                // before parsing.
                while ((line = br.readLine()) != null){
                    sb.append(line);
                }



                String json_string = sb.toString();
                connection.disconnect();
                is.close();
                sb.delete(0, sb.length());


                Log.d("SARADISEFNB", "Content Return: " + json_string);



                // Parsing the JSON


                JSONObject jObject = new JSONObject(json_string);
                // Expects an object with a "session" array; a missing key or invalid JSON is
                // caught by the outer handlers, leaving login_status "".
                JSONArray jArray_content = jObject.getJSONArray("session");

                // Every element overwrites the same fields, so the last one wins. A missing key
                // aborts only that element, and fields it had already set are kept, e.g. its
                // status with an earlier group.
                for (int i = 0; i < jArray_content.length(); ++i) {
                    Log.d("SARADISEFNB", "Processing Object: " + String.valueOf(i));
                    try{
                        JSONObject oneObject = jArray_content.getJSONObject(i);
                        // Pulling items from the array


                        login_status = oneObject.getString("status");
                        check_user_group = oneObject.getString("user_group");
                        check_user_store_id = oneObject.getString("store_id");
                        badge_count = oneObject.getString("order_badge_count");

                    } catch (JSONException e)   {Log.d("SARADISEFNB","JSON Error" + e);} // try and catch: for a valid value for the key
                }




            } catch (MalformedURLException e)       {Log.e("SARADISEFNB", "URL Malformed ", e); e.printStackTrace();}
            catch (ProtocolException e) 		   {Log.e("SARADISEFNB", "Protocal Exception ", e); e.printStackTrace();}
            catch (IOException e) 			   { Log.e("SARADISEFNB", "IO Exception ", e);  e.printStackTrace(); }
            catch (Exception e) { Log.e("SARADISEFNB", "Exception ", e);  e.printStackTrace(); }
            finally {Log.d("SARADISEFNB", "Done");}

            // "YES" keeps the login, and only group "TENANT" marks the user as owner.
            if (login_status.equals("YES")){
                String is_owner = "NO";
                if (check_user_group.equals("TENANT")){
                    is_owner = "YES";
                }
                // Sets the login flag, group, store and owner flag, and clears set_table_code.
                myDB.execSQL("update  t_setting   set  set_is_login = 'YES'   ,  set_table_code = ''   ,  set_user_group = ?   ,  set_current_store = ?   ,  set_is_owner = ?  ;",
                        new Object[]{check_user_group, check_user_store_id, is_owner});
                // unread badge
                if(!Strings.isEmptyOrWhitespace(badge_count)){
                    // "0" removes the launcher badge; any other value is parsed as the count, e.g.
                    // "3" shows 3.
                    if (!badge_count.equals("0")){
                        ShortcutBadger.applyCount(this, Integer.parseInt(badge_count));
                    }else {
                        ShortcutBadger.removeCount(this);
                    }
                }
                if (is_owner.equals("YES")){
                    // Owners join the messaging topic for their store, e.g. store id 12 gives
                    // "store_12".
                    FirebaseMessaging.getInstance().subscribeToTopic("store_"+check_user_store_id);
                }
            }else if (!login_status.equals("")) {
                // with no answer from the server (login_status still "") the stored login stays
                myDB.execSQL("update  t_setting   set  set_is_login = ''    ,  set_username = ''    ,  set_user_group = ''    ,  set_is_owner = ''    ,  set_user_id = ''    ,  set_session_id = ''   ;");
                ShortcutBadger.removeCount(getApplicationContext());
            }

            // Navigation happens on the UI thread after all database writes above have finished.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent mainact = new Intent(SplashScreen.this,MainActivityV2.class);
                    startActivity(mainact);
                    finish();
                }
            });
        }
    }


    /**
     * Fetches the profile for check_user_id and check_user_session, which check_session fills, and
     * writes name, email, owner flag, token and photo into the settings row. It calls Toast and
     * new Handler() directly, so it needs a thread with a Looper, and its network call runs on
     * that same thread.
     */
    private void getProfile() {
        if (!isNetworkConnected()) {
            Toast.makeText(this, "Please check your Internet connection.", Toast.LENGTH_LONG).show();
            finish();
        } else {
            String fullname = "";
            String email = "";
            String cover_photo = "";
            String stall_owner = "";

            // Same encoding as the session link, without the device id or token.
            String profileLink = getString(R.string.server_url)+"apiv3/getprofile.php?u=" + Uri.encode(check_user_id)+"&s=" + Uri.encode(check_user_session);

            try {
                Log.d("SARADISEFNB","Start get profile");
                Log.d("SARADISEFNB", "Connect: " + profileLink);
                URL url = new URL(profileLink);

                HttpURLConnection connection  = (HttpURLConnection) url.openConnection();


                InputStream is = connection.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                Log.d("SARADISEFNB","Connected");

                String line;
                StringBuilder sb = new StringBuilder();
                while ((line = br.readLine()) != null){
                    sb.append(line);
                }
                String json_string = sb.toString();
                connection.disconnect();
                is.close();
                sb.delete(0, sb.length());


                Log.d("SARADISEFNB", "Content Return profile: "+json_string);
                // Parsing the JSON
                JSONObject jObject = new JSONObject(json_string);
                JSONArray jArray_content = jObject.getJSONArray("profile");

                // There is no per-element try here, so one missing key abandons the loop and skips
                // the database update entirely.
                for (int i=0;i<jArray_content.length();i++) {
                    Log.d("SARADISEFNB", "Processing Object: "+String.valueOf(i));

                    JSONObject oneObject = jArray_content.getJSONObject(i);

                    fullname = oneObject.getString("name");
                    email = oneObject.getString("email");
                    cover_photo = oneObject.getString("cover_photo");
                    stall_owner = oneObject.getString("is_stall_owner");

                }

                Log.d("SARADISEFNB", "update to dbbbbb");
                myDB.rawQuery("select * from t_setting ", null);


                    // String.valueOf stores a null token as the text "null".
                    myDB.execSQL("update t_setting   set    set_user_fullname = ?," +
                            "   set_user_email = ?," +
                            "   set_is_owner = ?," +
                            "   set_fcm_token = ?," +
                            "   set_user_photo_url = ?" +
                            "  ;",
                            new Object[]{fullname, email, stall_owner, String.valueOf(fcmToken), cover_photo});

            } catch (MalformedURLException e)       {Log.e("OrderSession", "URL Malformed ", e); e.printStackTrace();}
            catch (ProtocolException e) 		   {Log.e("OrderSession", "Protocal Exception ", e); e.printStackTrace();}
            catch (IOException e) 			   { Log.e("OrderSession", "IO Exception ", e);  e.printStackTrace(); }
            catch (Exception e) { Log.e("OrderSession", "Exception ", e);  e.printStackTrace(); }
        }

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Both branches open MainActivityV2, and the first one also clears the firstrun
                // flag.
                if(prefs.getBoolean("firstrun",true)){

                    Log.d("SARADISEFNB","First Run");
                    prefs.edit().putBoolean("firstrun",false).apply();

                        Intent intro = new Intent(SplashScreen.this,MainActivityV2.class);
                        startActivity(intro);
                        finish();

                }
                else{

                    Log.d("SARADISEFNB","Not First Run");

                    Intent mainact = new Intent(SplashScreen.this,MainActivityV2.class);
                    startActivity(mainact);
                    finish();
                }

            }
        }, SPLASH_TIME_OUT);

    }

    /**
     * Returns the text of the first child of the first element named sTag, or "" when that element
     * has no children. With no element of that name, item(0) is null and the call throws a
     * NullPointerException.
     */
    private static String getNode(String sTag, Element eElement) {
        NodeList nlList= eElement.getElementsByTagName(sTag).item(0).getChildNodes();

        if (nlList.item(0)==null){
            return "";
        }

        Node nValue = (Node) nlList.item(0);

        return nValue.getNodeValue();
    }

    /**
     * Reads the column names of a SELECT * cursor and returns false only when fieldName is not
     * among them. tableName is placed into the SQL as-is.
     */
    public boolean isFieldExist(SQLiteDatabase dbName, String tableName, String fieldName) {
        boolean isExist = true;
        Cursor res = dbName.rawQuery("select * from " + tableName + "; ",null);
        if (res.getColumnIndex(fieldName) == -1) {
            isExist = false;
        }
        return isExist;
    }

    /**
     * True when any active network exists, which does not prove the server can be reached.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Only delegates to the default behaviour, which finishes the splash.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}

/*
 * sign_in sends the user name, URL-encoded, and the MD5 of the password to login.php as query
 * parameters, then reads a JSON object whose "login" array holds entries with a status. The
 * request is made synchronously on the main thread, which onCreate allows by relaxing StrictMode
 * before any click can reach sign_in. onResume consumes the hand-off that the static fields carry
 * from registration.
 */
package my.com.zalretec.saradisefoodorder;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen. A user name and password that the server accepts restart the app at
 * ActivitySplash with the user id and session as the "u" and "s" extras, which the splash stores.
 * After a verified registration ActivityRegister leaves the new account in keyedUsername and
 * keyedPassword and sets from_reg, and this screen signs in with them when it shows again.
 */
public class login extends AppCompatActivity {

    /**
     * Static, so values set by another screen in the same process are still here when this one
     * resumes.
     */
    public static String keyedUsername = "";
    public static String keyedPassword = "";
    public static boolean from_reg = false;

    EditText usernameField, passwordField;
    private UtilitiesHandler uHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("LOGIN");

        // The sign-in request runs on the main thread, as the other screens' requests do.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        uHandler = new UtilitiesHandler(this);
        usernameField = findViewById(R.id.login_username);
        passwordField = findViewById(R.id.login_password);

        findViewById(R.id.btn_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sign_in();
            }
        });
        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(login.this, ActivityRegister.class));
            }
        });
        findViewById(R.id.btn_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(login.this, ActivityForgetPassword.class));
            }
        });
        findViewById(R.id.btn_forgot_username).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(login.this, ActivityForgetUsername.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (from_reg) {
            // Cleared before signing in, so a later resume, for example when coming back from
            // another screen, does not sign in a second time.
            from_reg = false;
            usernameField.setText(keyedUsername);
            passwordField.setText(keyedPassword);
            sign_in();
        }
    }

    private void sign_in() {
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        // Empty fields are refused before any request goes out.
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Please enter your user name and password.", Toast.LENGTH_SHORT).show();
            return;
        }

        // For the user name "ali baba" the query starts u=ali%20baba; the password is sent only as
        // its 32 hex digits, which need no encoding.
        String loginUrl = getString(R.string.server_url) + "apiv3/login.php?u=" + Uri.encode(username)
                + "&p=" + uHandler.md5(password);
        try {
            // Only the path is logged, so the query carrying the user name and the password hash
            // stays out of the log.
            Log.d("SARADISEFNB", "Connect: " + Uri.parse(loginUrl).getPath());
            HttpURLConnection conn = (HttpURLConnection) new URL(loginUrl).openConnection();
            // HttpURLConnection throws an IOException here for an error status such as 404 or 500,
            // so those replies end in the "Connection Fail" toast rather than being parsed.
            InputStream iStream = conn.getInputStream();
            // With no charset given, the reader uses the platform default, which is UTF-8 on
            // Android.
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
            StringBuilder strBuild = new StringBuilder();
            String line;
            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }
            conn.disconnect();
            iStream.close();

            // A body that is not JSON, or one without a "login" array, throws a JSONException and
            // is handled like a network failure.
            JSONArray jArray = new JSONObject(strBuild.toString()).getJSONArray("login");
            // Each entry is acted on: a "YES" entry opens the splash and finishes this screen,
            // while any other entry shows its "message"; the loop does not stop after a success.
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject loginObject = jArray.getJSONObject(i);
                if (loginObject.getString("status").equals("YES")) {
                    Intent splash = new Intent(this, ActivitySplash.class);
                    splash.putExtra("u", loginObject.getString("user_id"));
                    splash.putExtra("s", loginObject.getString("session"));
                    // NEW_TASK with CLEAR_TASK empties the back stack, so the splash becomes the
                    // only screen and Back cannot return to the login.
                    splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(splash);
                    finish();
                } else {
                    Toast.makeText(this, loginObject.getString("message"), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (IOException | JSONException e) {
            // Both kinds of failure are logged and then shown to the user with the same message.
            Log.e("SARADISEFNB", "Login failed", e);
            Toast.makeText(this, "Connection Fail", Toast.LENGTH_SHORT).show();
        }
    }
}

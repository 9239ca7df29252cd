/*
 * Shows the mobile number passed in by the launching screen and lets the user either submit a
 * one-time code or ask for a new one. Each button press starts a new thread. That thread builds a
 * GET URL from the server base string resource plus the number (and, for verification, the typed
 * code), reads the whole reply into one string and parses a JSON array under a fixed key. Each
 * element's status picks the message passed to UtilitiesHandler.show. On a YES verification the
 * activity also sets result code 10000 for its caller. mobile_number must be set in onCreate
 * before either request can run.
 */
package my.com.zalretec.saradisefoodorder;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySmsVerify extends AppCompatActivity {
    TextView mobile, otp;
    Button verify, resend, cancel;
    /**
     * Filled from the launching intent's "mobile" extra; it keeps its "" default only when no
     * extras arrive at all, while a bundle lacking the key yields null from getString.
     */
    String mobile_number = "";
    String username = "";
    String password = "";

    /**
     * Hold the status and message of the latest array element processed by verify_sms and
     * resend_sms; each call and each loop step overwrites them.
     */
    String verification_status = "";
    String verification_message = "";
    String resend_status = "";
    String resend_message = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_verify);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Extras are optional: without them all three strings keep their "" defaults, so the label
        // is blank and both requests send an empty number.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Log.d("SARADISEFNB" , "Extra");
            mobile_number = extras.getString("mobile");
            username = extras.getString("username");
            password = extras.getString("password");
        }

        mobile = findViewById(R.id.mobile_label);
        verify = findViewById(R.id.btn_verify);
        resend = findViewById(R.id.btn_resend);
        cancel = findViewById(R.id.btn_cancel);
        otp = findViewById(R.id.otp_field);

        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the request runs off the screen's thread: it blocks, and Android refuses
                // network work on that thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        verify_sms();
                    }
                }).start();
            }
        });

        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the request runs off the screen's thread: it blocks, and Android refuses
                // network work on that thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        resend_sms();
                    }
                }).start();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the screen without setting a result here, so the caller only sees
                // 10000 if a YES verification already happened.
                finish();
            }
        });

        // Runs after the listeners are wired and shows the number taken from the extras.
        mobile.setText(mobile_number);

    }

    /**
     * Runs on a worker thread. It sends the stored number and the typed code to sms_verify.php,
     * then walks the sms_verification array: status NO shows the server message, and YES sets
     * result 10000 and shows the message with a logged-in note. Any other status is ignored, and
     * URL, I/O or JSON failures are only logged, so the user gets no message for them.
     */
    private void verify_sms(){
        String otpstring = "";
        BufferedReader br;
        String line, content_return = "";
        InputStream is;
        StringBuilder sb;

        HttpURLConnection connection;

        // Encoding keeps characters such as & or spaces in the typed text from splitting the
        // query; for example "12 34" becomes "12+34".
        otpstring = URLEncoder.encode(otp.getText().toString());

        // The script name is appended straight onto the resource value, so that value has to end
        // where a path segment can begin.
        String verifysms = getString(R.string.server_url_register) + "sms_verify.php?"
                + "m=" + mobile_number
                + "&c=" + otpstring;

        Log.d("SARADISEFNB", "Url: " + verifysms);

        try {
            Log.d("SARADISEFNB", "Connecting Server");
            URL url = new URL(verifysms);
            connection = (HttpURLConnection) url.openConnection();
            is = connection.getInputStream();
            // The request actually goes out when getInputStream is called; an HTTP error status
            // (400 and above) throws IOException there, and parsing is skipped.
            br = new BufferedReader(new InputStreamReader(is));
            Log.d("SARADISEFNB", "Connected Server");

            sb = new StringBuilder();
            // readLine strips line breaks, so a multi-line reply is joined into one string; a
            // pretty-printed JSON body still parses.
            while((line = br.readLine()) != null){
                sb.append(line);
            }

            content_return = sb.toString();
            connection.disconnect();
            is.close();
            sb.delete(0, sb.length());

            Log.d("SARADISEFNB", "Disconnected Server");

            Log.d("SARADISEFNB", "Json Object: " + content_return);
            JSONObject jObject = new JSONObject (content_return);
            // getJSONArray throws JSONException when the key is missing or is not an array, which
            // ends in the JSON catch below.
            JSONArray jArray_content = jObject.getJSONArray("sms_verification");

            // Every element is handled, so each one shows its own message, and the last element's
            // status and message stay in the fields.
            for (int i = 0; i < jArray_content.length(); i++) {
                JSONObject oneObject = jArray_content.getJSONObject(i);
                verification_status = oneObject.getString("status");

                if (verification_status.equals("NO")){
                    verification_message = oneObject.getString("message");
                    UtilitiesHandler.show(this, verification_message, false);
                }

                if (verification_status.equals("YES")){
                    verification_message = oneObject.getString("message");
                    // 10000 is the result code the launching activity receives when this screen
                    // finishes; it is set before the message is shown.
                    setResult(10000);
                    UtilitiesHandler.show(this, verification_message + ", account logged in..", true);
                }
            }


        } catch (MalformedURLException e) {
            Log.e("Error", "URL" + e);


        } catch (IOException e) {
            Log.e("Error", "IO " + e);

        } catch (JSONException e) {
            Log.e("Error", "Json " + e);
        }
    }

    /**
     * Same request, read and parse steps as verify_sms, but against resend_sms.php with only the
     * number, reading the resend_sms array. Both YES and NO only pass a message to
     * UtilitiesHandler.show with false as the last argument, and no result code is set.
     */
    private void resend_sms(){
        BufferedReader br;
        String line, content_return = "";
        InputStream is;
        StringBuilder sb;

        HttpURLConnection connection;

        String resendsms = getString(R.string.server_url_register) + "resend_sms.php?"
                + "m=" + mobile_number;


        Log.d("SARADISEFNB", "Url: " + resendsms);

        try {
            Log.d("SARADISEFNB", "Connecting Server");
            URL url = new URL(resendsms);
            connection = (HttpURLConnection) url.openConnection();
            is = connection.getInputStream();
            br = new BufferedReader(new InputStreamReader(is));
            Log.d("SARADISEFNB", "Connected Server");

            sb = new StringBuilder();
            while((line = br.readLine()) != null){
                sb.append(line);
            }

            content_return = sb.toString();
            connection.disconnect();
            is.close();
            sb.delete(0, sb.length());

            Log.d("SARADISEFNB", "Disconnected Server");

            Log.d("SARADISEFNB", "Json Object: " + content_return);
            JSONObject jObject = new JSONObject (content_return);
            JSONArray jArray_content = jObject.getJSONArray("resend_sms");

            for (int i = 0; i < jArray_content.length(); i++) {
                JSONObject oneObject = jArray_content.getJSONObject(i);
                resend_status = oneObject.getString("status");

                if (resend_status.equals("NO")){
                    resend_message = oneObject.getString("message");
                    UtilitiesHandler.show(this, resend_message, false);
                }

                if (resend_status.equals("YES")){
                    resend_message = oneObject.getString("message");
                    // On success the server message is prefixed with "OTP Sent, ".
                    UtilitiesHandler.show(this, "OTP Sent, " + resend_message, false);
                }
            }


        } catch (MalformedURLException e) {
            Log.e("Error", "URL" + e);


        } catch (IOException e) {
            Log.e("Error", "IO " + e);

        } catch (JSONException e) {
            Log.e("Error", "Json " + e);
        }
    }

    /**
     * The action-bar up arrow enabled in onCreate is routed through onBackPressed, so both exits
     * take one path.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // finish() runs before the superclass back handling, which then applies its default
        // behaviour to an activity already finishing.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Finalization and two garbage-collection requests run after the superclass teardown; the
        // runtime treats the gc calls only as hints.
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

}

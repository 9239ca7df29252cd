/*
 * Asks a server to reset the password for the mobile number typed in, and shows its answer. The
 * reset button refuses an empty field and otherwise starts a worker thread that runs
 * reset_password. That method sends a GET request with the encoded number and reads the whole
 * reply into one string. It then parses the reply as a JSON object whose "reset_password" array
 * holds records, and passes each record's message to UtilitiesHandler.show with false for status
 * "NO" and true for "YES". The cancel button and the home arrow both close the screen. URL,
 * network and JSON failures are only logged.
 */
package my.com.zalretec.saradisefoodorder;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityForgetPassword extends AppCompatActivity {

    /**
     * Read twice: on the screen's thread to test for emptiness, and again on the worker thread
     * when the URL is built.
     */
    private EditText mobile_field;
    private String email_address = "";
    private Button reset,cancel;
    /**
     * Hold the status and message of the last record handled; only the worker thread writes them.
     */
    private String reset_status = "",reset_message   = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activityforgetpassword);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        reset    = findViewById(R.id.btn_reset);
        cancel   = findViewById(R.id.btn_cancel_reset);

        mobile_field    = findViewById(R.id.mobile_field);

        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a completely empty field is refused; a field of spaces passes and is sent
                // encoded.
                if(mobile_field.getText().toString().isEmpty()){
                    Toast.makeText(getApplicationContext(),"Please enter your registered mobile number.",Toast.LENGTH_SHORT).show();
                }else{
                    // the request runs off the screen's thread: it blocks, and Android refuses
                    // network work on that thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            reset_password();
                        }
                    }).start();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    private void reset_password(){
        String mobilenum = mobile_field.getText().toString();

        // Uri.encode escapes reserved characters, so a number typed as "+60 12" goes out as
        // "%2B60%2012".
        String resetpassword = getString(R.string.server_url_register)+"forgot_passwordv2.php?m="+Uri.encode(mobilenum);
        Log.d("SARADISEFNB", "Url: " + resetpassword);
        HttpURLConnection conn;
        InputStream iStream;
        BufferedReader bReader;
        try {
            Log.d("SARADISEFNB", "Connecting Server");
            URL url = new URL(resetpassword);
            // No request is sent yet; getInputStream below makes the GET, and an error status
            // makes it throw an IOException that ends in the log below.
            conn = (HttpURLConnection) url.openConnection();

            iStream = conn.getInputStream();
            bReader = new BufferedReader(new InputStreamReader(iStream));
            Log.d("SARADISEFNB", "Connected Server");
            String line; /* line read from the response */
            StringBuilder strBuild = new StringBuilder(); /* cumulative builder */
            // readLine drops the line breaks, so a reply spread over several lines is joined into
            // one string before parsing.
            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }
            String  jsonStr = strBuild.toString();
            conn.disconnect(); /* disconnect from the server */
            iStream.close();
            strBuild.delete(0,strBuild.length());
            Log.d("SARADISEFNB", "Disconnected Server");
            Log.d("SARADISEFNB", "Json Object: " + jsonStr);

            /* with whole Json string (for this string i will create JSONObject)*/
            JSONObject jobj = new JSONObject(jsonStr);

            /* get array from json object */
            JSONArray jArray = jobj.getJSONArray("reset_password");

            /* looping through each records that are in the array */
            for(int i=0; i < jArray.length(); i++){

                /* get jsonobject record from array */
                JSONObject sessionObject = jArray.getJSONObject(i);

                // A record without "status" throws a JSONException that stops the loop, so later
                // records are skipped; a status other than "NO" or "YES" shows nothing.
                reset_status   = sessionObject.getString("status");
                if(reset_status.equals("NO")){
                    reset_message  = sessionObject.getString("message");
                    UtilitiesHandler.show(ActivityForgetPassword.this, reset_message, false);
                }
                if(reset_status.equals("YES")){
                    reset_message  = sessionObject.getString("message");
                    // the screen closes after the toast; any later records are still handled
                    UtilitiesHandler.show(ActivityForgetPassword.this, reset_message, true);
                }


            }
        } catch (MalformedURLException me) {
            // In every failure case the user sees no message; the error only reaches the log.
            Log.e("Error", "URL" + me);
        } catch (IOException ioe) {
            Log.e("Error", "IO " + ioe);
        } catch (JSONException jsone) {
            Log.e("Error", "Json " + jsone);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The home arrow goes through onBackPressed, so both ways out close the screen the
                // same way.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        /* release memory when destroy */
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }
}

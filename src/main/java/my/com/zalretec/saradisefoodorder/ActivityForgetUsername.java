package my.com.zalretec.saradisefoodorder;

import android.os.Bundle;
import android.util.Base64;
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
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that sends a registered email address to forgot_username.php and shows the server's reply
 * as a toast.
 */
public class ActivityForgetUsername extends AppCompatActivity {

    private EditText emailField;
    private Button send,cancel;
    String email_address = "";
    private String send_status = "",send_message   = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activityforgetusername);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        send    = findViewById(R.id.btn_send_email);
        cancel   = findViewById(R.id.btn_cancel_send);

        emailField    = findViewById(R.id.email_field_username);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a completely empty field is stopped here; spaces alone count as input and
                // are encoded and sent.
                if(emailField.getText().toString().isEmpty()){
                    Toast.makeText(getApplicationContext(),"Please enter your email address registered with.",Toast.LENGTH_SHORT).show();
                }else{
                    // the request runs off the screen's thread: it blocks, and Android refuses
                    // network work on that thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            send_email();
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

    private void send_email(){
        String email_encode = emailField.getText().toString();
        try {
            // NO_PADDING drops the trailing '=', e.g. a 7-byte address gives 10 characters instead
            // of 12; NO_WRAP leaves out the line break. The '+' and '/' it may hold are escaped
            // for the URL.
            email_encode = URLEncoder.encode(Base64.encodeToString(email_encode.getBytes("UTF-8"), Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8");
            Log.d("SARADISEFNB", "Encode Email: " + email_encode);
        } catch (UnsupportedEncodingException uee) {
            // UTF-8 is always available on Android, but if this were reached the plain address
            // would be sent instead of the encoded one.
            Log.e("Error", "Encoding" + uee);
        }
        // The encoded address is the only parameter, passed as "e" in the query string.
        String forgetusername = getString(R.string.server_url_register)+"forgot_username.php?e="+email_encode; // use get method server side and add params to the url
        Log.d("SARADISEFNB", "Url: " + forgetusername);

        HttpURLConnection conn;
        InputStream iStream;
        BufferedReader bReader;
        try {
            Log.d("SARADISEFNB", "Connecting Server");
            URL url = new URL(forgetusername);
            conn = (HttpURLConnection) url.openConnection();

            iStream = conn.getInputStream();
            bReader = new BufferedReader(new InputStreamReader(iStream));
            Log.d("SARADISEFNB", "Connected Server");
            String line; /* line read from the response */
            StringBuilder strBuild = new StringBuilder(); /* cumulative builder */
            // readLine drops line breaks, so a reply spread over several lines is joined into one
            // string before parsing.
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
            JSONArray jArray = jobj.getJSONArray("send_email");

            /* looping through each records that are in the array */
            for(int i=0; i < jArray.length(); i++){

                /* get jsonobject record from array */
                JSONObject sessionObject = jArray.getJSONObject(i);

                // getString throws JSONException when "status" or "message" is missing; that ends
                // the loop and is only logged below. A status other than "NO" or "YES" shows
                // nothing.
                send_status   = sessionObject.getString("status");
                if(send_status.equals("NO")){
                    send_message  = sessionObject.getString("message");
                    UtilitiesHandler.show(ActivityForgetUsername.this, send_message, false);
                }
                if(send_status.equals("YES")){
                    send_message  = sessionObject.getString("message");
                    // the screen closes after the toast; any later records are still handled
                    UtilitiesHandler.show(ActivityForgetUsername.this, send_message, true);
                }


            }
        } catch (MalformedURLException me) {
            // Errors are only logged, so the user sees no message and the screen stays open for
            // another try.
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

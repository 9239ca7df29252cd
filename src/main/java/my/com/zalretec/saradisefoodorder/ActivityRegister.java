/*
 * Collects sign-up details, checks them on the device and sends them to the server's
 * register_v2.php as a GET query, then takes the user to SMS verification. onCreate wires the
 * views, the terms-and-conditions link and the two buttons. The register button's listener
 * validates the fields in order and, when all pass, runs proceedRegister on a new thread.
 * proceedRegister encodes each field and reads the JSON reply; on a YES status it starts
 * ActivitySmsVerify for a result, posting that call to the screen's thread. When that screen
 * returns result code 10000, onActivityResult passes the typed username and password to login and
 * closes this screen.
 */
package my.com.zalretec.saradisefoodorder;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form's views and the local database handle. onCreate sets the fields; proceedRegister
 * reads them again on a worker thread, and onActivityResult reads them when verification returns.
 */
public class ActivityRegister extends AppCompatActivity {
    EditText signUpName, signUpUser,signUpPass,signUpEmail, signUpMobileNumber;
    Button signUpButton, cancelButton;
    AppCompatCheckBox signUpAgreementCheck;
    SQLiteDatabase myDB;
    private AppCompatCheckBox cBox;
    TextView tviewCbox;
    SpannableString spanString;
    /**
     * Used here for hideKeyboard and md5. It is created in onCreate before any listener that uses
     * it can fire.
     */
    private UtilitiesHandler uHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        setTitle("REGISTER");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Opens the app's private fnborder_db and creates the file if it is absent;
        // ActivityResultOrder opens the same database by name.
        myDB = openOrCreateDatabase("fnborder_db", Context.MODE_PRIVATE, null);
        uHandler = new UtilitiesHandler(this);

        // Runs a query on t_setting and closes the cursor at once, so no row is ever read here.
        myDB.rawQuery("SELECT * FROM t_setting", null).close();

        ConstraintLayout register_bg = findViewById(R.id.register_bg);

        register_bg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // requesting hiding keyboard in this activity
                uHandler.hideKeyboard(v);

                // Returning false leaves the touch unconsumed, so the layout's normal touch
                // handling still runs after the keyboard is hidden.
                return false;
            }
        });

        signUpName = findViewById(R.id.edit_displayname);
        signUpUser = findViewById(R.id.edit_username);
        signUpPass = findViewById(R.id.edit_password);
        signUpEmail = findViewById(R.id.edit_email);
        signUpMobileNumber = findViewById(R.id.edit_mobile);
        cBox = (AppCompatCheckBox)findViewById(R.id.cbox_signup);
        tviewCbox = findViewById(R.id.tview_cbox);
        signUpButton = findViewById(R.id.register);
        cancelButton = findViewById(R.id.cancel);

        spanString = new SpannableString("By clicking this, I agreed with the terms and conditions offered by Zalretec");

        // Turns part of the agreement sentence into a link. The link opens a dialog built in code:
        // a scroll view wrapping a vertical layout that holds the terms string and a DISMISS
        // button.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Log.d("SARADISEFNB", "Clicked");

                // custom dialog
                final Dialog dialog = new Dialog(textView.getContext());
                ScrollView scrollView = new ScrollView(textView.getContext());
                LinearLayout linearLayout = new LinearLayout(textView.getContext());
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                linearLayout.setPadding(20,30,20,30);
                LinearLayout.LayoutParams llParam=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayout.setLayoutParams(llParam);
                TextView tview = new TextView(textView.getContext());
                tview.setGravity(Gravity.LEFT);
                LinearLayout.LayoutParams tvParam=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tview.setLayoutParams(tvParam);
                // R.string.tnc holds the terms text; the surrounding ScrollView lets long text be
                // read in full.
                tview.setText(getResources().getString(R.string.tnc));
                linearLayout.addView(tview);
                Button btn = new Button(textView.getContext());
                LinearLayout.LayoutParams bParam=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                btn.setLayoutParams(bParam);
                btn.setText("DISMISS");
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                linearLayout.addView(btn);
                scrollView.addView(linearLayout);
                dialog.setTitle("Terms & Conditions");
                dialog.setContentView(scrollView);
                // Besides DISMISS, the back key or a tap outside the dialog also closes it.
                dialog.setCancelable(true);
                dialog.show();
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                // Only the colour is set and super is not called, so the link is drawn in the
                // primary colour without ClickableSpan's default underline.
                textPaint.setColor(getResources().getColor(R.color.colorPrimary));
            }
        };

        // Offsets 36 (inclusive) to 55 (exclusive) select the sentence from the "t" of "terms" up
        // to the final "s" of "conditions", which sits at index 55 and stays outside the span. Any
        // change to the sentence means recounting both numbers.
        spanString.setSpan(clickableSpan, 36, 55, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tviewCbox.setText(spanString);
        // Without LinkMovementMethod the TextView does not pass taps on to the ClickableSpan.
        tviewCbox.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight keeps a coloured box from flashing over the link while it is
        // pressed.
        tviewCbox.setHighlightColor(Color.TRANSPARENT);


        // The box carries no text of its own, and its label is the separate tviewCbox.
        cBox.setText("");
        signUpButton.setOnClickListener(signUpOnClickListener);
        cancelButton.setOnClickListener(cancelOnClickListener);
    }


    /**
     * Checks the fields in screen order and stops at the first failure, showing a toast and moving
     * focus to that field. The agreement box is checked last and moves no focus. matches("") is
     * true only for an empty string, so a field holding only spaces passes.
     */
    View.OnClickListener signUpOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("SARADISEFNB", "Button clicked");

            String nameString = "";
            String userString = "";
            String passString = "";
            String emailString = "";
            String mobileString = "";
            nameString = signUpName.getText().toString();
            userString = signUpUser.getText().toString();
            passString = signUpPass.getText().toString();
            emailString = signUpEmail.getText().toString();
            mobileString = signUpMobileNumber.getText().toString();

            if (nameString.matches("")) {
                Toast.makeText(getBaseContext(),"Display Name is empty",Toast.LENGTH_LONG).show();
                signUpName.requestFocus();
            } else if (userString.matches("")) {
                Toast.makeText(getBaseContext(),"Username is empty",Toast.LENGTH_LONG).show();
                signUpUser.requestFocus();
            } else if (passString.matches("")) {
                Toast.makeText(getBaseContext(),"Password is empty",Toast.LENGTH_LONG).show();
                signUpPass.requestFocus();
            } else if (emailString.matches("")) {
                Toast.makeText(getBaseContext(),"Email Address is empty",Toast.LENGTH_LONG).show();
                signUpEmail.requestFocus();
            }  else if (mobileString.matches("")) {
                Toast.makeText(getBaseContext(),"Mobile number is empty",Toast.LENGTH_LONG).show();
                signUpMobileNumber.requestFocus();
            } else if (!cBox.isChecked()) {
                Toast.makeText(getBaseContext(),"Please confirmed to terms & conditions before proceeding",Toast.LENGTH_LONG).show();
            } else {
                // the request runs off the screen's thread: it blocks, and Android refuses
                // network work on that thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        proceedRegister();
                    }
                }).start();
            }
        }
    };

    /**
     * Cancel behaves like back, and this class's onBackPressed finishes the screen.
     */
    View.OnClickListener cancelOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("SARADISEFNB", "cancel clicked");
            ActivityRegister.this.onBackPressed();
        }
    };

    /**
     * Runs on the worker thread started by the register button. It builds the query string, calls
     * the server, then walks the "register" array in the JSON reply. Each entry's status picks the
     * outcome, and statuses other than YES or NO are passed over. Network and JSON failures are
     * only logged.
     */
    private void proceedRegister() {
        // The one-argument URLEncoder.encode uses the platform default charset; for example, a
        // username "ali baba" becomes "ali+baba".
        String user = URLEncoder.encode(signUpUser.getText().toString());
        // The query carries the password as returned by uHandler.md5, not as typed, and does not
        // URL-encode it.
        String pass = uHandler.md5(signUpPass.getText().toString());
        String name = URLEncoder.encode(signUpName.getText().toString());
        String mobile = URLEncoder.encode(signUpMobileNumber.getText().toString());
        String email = signUpEmail.getText().toString();

        // Base64-encode the email (on one line) and escape its '+' and '/' for the URL
        try {
            byte[] data = email.getBytes("UTF-8");
            // For "ab" the UTF-8 bytes encode to "YWI", because NO_PADDING drops the trailing "=".
            // NO_WRAP keeps a long result on one line. If the encoding throws, email stays the
            // plain typed text.
            email = URLEncoder.encode(Base64.encodeToString(data, Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8");
            Log.d("SARADISEFNB", "Encode Email: "+email);
        } catch (UnsupportedEncodingException ex) {
            Log.e("Error", "Encoding"+ex);
        }

        Date today = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = dateFormat.format(today);
        date = URLEncoder.encode(date);

        // The server address comes from R.string.server_url_register with register_v2.php appended
        // directly, so that string has to end in a slash.
        String regisUrl = getString(R.string.server_url_register) + "register_v2.php?u=" + user + "&p=" + pass + "&n="+name+"&m="+mobile+"&e="+email;

        // Only the base address is logged, so the query values stay out of the log.
        Log.d("SARADISEFNB", "Url: "+getString(R.string.server_url_register) + "register_v2.php");

        try{
            Log.d("SARADISEFNB", "Connecting Server");

            URL url = new URL(regisUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // getInputStream sends the request and throws IOException on a connection failure or
            // an HTTP error status; the outer catch logs it.
            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));

            String tmpJson = "";
            String json;
            StringBuilder strBuild;

            Log.d("SARADISEFNB", "Connected Server");

            strBuild = new StringBuilder();

            // readLine drops the line breaks, so the reply is joined into one string for
            // JSONObject.
            while ((json = bReader.readLine()) != null) {
                strBuild.append(json);
            }

            tmpJson = strBuild.toString();

            conn.disconnect();
            iStream.close();

            strBuild.delete(0, strBuild.length());

            Log.d("SARADISEFNB", "Disconnected Server");

            try{
                Log.d("SARADISEFNB", "Json Object: "+tmpJson);

                // The reply is expected to be an object whose "register" array holds entries with
                // "status" and "message". A missing key throws JSONException, which ends the loop
                // and is logged.
                JSONObject jsonObject = new JSONObject(tmpJson);
                JSONArray jArray = jsonObject.getJSONArray("register");

                for (int i=0; i < jArray.length(); i++) {
                    JSONObject jobjectesult = jArray.getJSONObject(i);
                    String status = jobjectesult.getString("status");

                    // For NO, the server's own message is shown to the user.
                    if (status.equals("NO")) {
                        String message = jobjectesult.getString("message");
                        UtilitiesHandler.show(this, message, false);
                    }

                    if (status.equals("YES")) {
                        String message = jobjectesult.getString("message");
                        // For YES, a fixed OTP notice is shown and then the verification screen is
                        // started.
                        UtilitiesHandler.show(this, "An OTP verification code will be sent to you shortly.", false);

                        // request for OTP checking window
                        final Intent in = new Intent(this, ActivitySmsVerify.class);
                        // mobile is the URL-encoded form built above, so "+60 12" arrives as
                        // "%2B60+12". The username and password are passed as the raw typed text.
                        in.putExtra("mobile",mobile);
                        in.putExtra("username",signUpUser.getText().toString());
                        in.putExtra("password",signUpPass.getText().toString());
                        // startActivityForResult is posted to the screen's thread because this
                        // method runs on the worker thread; the request code is 10000.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startActivityForResult(in, 10000);
                            }
                        });
                    }

                }

            } catch(JSONException e){
                Log.e("Error", "Json "+e);
            }

        } catch (MalformedURLException murle) {
            Log.e("Error", "URL"+murle);
        } catch (IOException ioe) {
            Log.e("Error", "IO "+ioe);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This tests the result code, not the request code. The verification screen must finish
        // with result code 10000 for the details to reach login and this screen to close; any
        // other code leaves the form open.
        if(resultCode == 10000) {
            login.keyedUsername = signUpUser.getText().toString();
            login.keyedPassword = signUpPass.getText().toString();
            login.from_reg = true;

            finish();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }

        }
        return super.dispatchTouchEvent( event );
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; goto parent activity.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // finish() runs first, and super.onBackPressed then handles the default back behaviour.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Asks the runtime for finalization and a collection after teardown; these calls are
        // requests only.
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}

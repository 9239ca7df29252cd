/*
 * Shows an order's page from the main server in a WebView and lets that page start a wallet
 * payment and ask for the device location through a JavaScript bridge. onCreate reads the
 * signed-in user from t_setting, takes the order number from the mOrderNo extra and loads
 * order_v2.php with it. A progress dialog covers each page load, and a retry button replaces the
 * WebView on load errors. When the page calls wallet_payment, mOrderNo becomes the merchant's
 * order number and the payment is placed through sPay; sPay's listener then reloads the page with
 * the MD5 hex of that number as id. The toolbar arrow and back both set RESULT_OK with action
 * REFRESH.
 */
package my.com.zalretec.saradisefoodorder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telverel.zapppaylibrary.SPay;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ActivityResultOrder extends AppCompatActivity {

    private WebView wView = null;
    private Button button_retry;
    private Activity activty;
    private Context context;
    private UtilitiesHandler uHandler;
    /**
     * JAVASCRIPT_OBJ is one of the two names the bridge is registered under. The current_user_*
     * fields are filled by getUserDetails and getLocation.
     */
    String android_id,JAVASCRIPT_OBJ = "myjs",webUrl = "" , webName = "", this_order = "", current_user_id = "", current_user_session = "", current_user_token = "",current_user_lat = "",current_user_long = "";

    SPay sPay = null;
    String strUrl = "";
    /**
     * This is the order id put into the page URL. It starts as the mOrderNo extra, becomes the
     * page's merOrderNo during payment, and is hashed once the payment listener fires.
     */
    private String  mOrderNo = "";

    boolean status = false,is_login = false;
    String status_message = "",sessionStatus = "",sessionMessage = "";

    ProgressDialog pd = null;

    SQLiteDatabase myDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_result);

        context = this;
        activty = this;

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent();
                intent.putExtra("action", "REFRESH");
                setResult(RESULT_OK, intent);
                finish();
            }
        });


        myDB = openOrCreateDatabase("fnborder_db", Context.MODE_PRIVATE, null);
        android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);


        strUrl = getResources().getString(R.string.spay_url);
        sPay = new SPay("YOUR_SPAY_APP_ID", "YOUR_SPAY_APP_SECRET", this, strUrl);
        // The listener is set before any payment can start. When data loads, it replaces mOrderNo
        // with md5(mOrderNo) and reloads the page, so order "123" becomes its 32-character hex
        // digest in the URL.
        sPay.setSPayListener(new SPay.SPayListener() {
            @Override
            public void onDataLoaded(JSONObject resultObject) {
                // shows the result page of the order just paid
                mOrderNo = md5(mOrderNo);
                launchPage();
            }
        });
        // initDB must run before getUserDetails, which queries the database that initDB opens.
        initDB();
        getUserDetails();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // With no extras, mOrderNo stays "" and the page is requested with an empty id. If the
            // extras lack the key, getString returns null, which appears as "null" in the URL.
            mOrderNo = extras.getString("mOrderNo");
        }


        button_retry = findViewById(R.id.button_retry);

        wView = findViewById(R.id.webView);

        // Shown before the first load; onPageStarted shows it again, and onPageFinished or
        // onReceivedError dismisses it.
        pd = ProgressDialog.show(ActivityResultOrder.this, "", "Please wait ...", true);

        // initiate settings for webview
        WebSettings wSettings = wView.getSettings();
        wSettings.setJavaScriptEnabled(true);
        wSettings.setLoadWithOverviewMode(true);
        wSettings.setUseWideViewPort(true);
        wSettings.setDomStorageEnabled(true);

        wView.getSettings().setJavaScriptEnabled(true);
        wView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wView.getSettings().setDomStorageEnabled(true);
        wView.setWebChromeClient(new WebChromeClient());
        wView.setWebViewClient(new myWebClient());
        // Page script can reach the same bridge methods as window.myjs and window.JSReceiver, each
        // backed by its own instance.
        wView.addJavascriptInterface(new JavaScriptInterface(), JAVASCRIPT_OBJ);
        wView.addJavascriptInterface(new JavaScriptInterface(), "JSReceiver");

        // initiate launching web to be functional
        launchPage();

        getLocation();
    }

    private void initDB() {
        // permitAll lifts StrictMode checks for the calling thread, so disk and network work on it
        // is not flagged.
        StrictMode.ThreadPolicy gfgPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(gfgPolicy);

        myDB = this.context.openOrCreateDatabase("fnborder_db", Context.MODE_PRIVATE, null);
    }

    private void getUserDetails() {
        Cursor cursor = myDB.rawQuery("SELECT * FROM t_setting", null);
        // Only the first t_setting row is read; with no rows, the user fields keep their empty
        // defaults.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            current_user_id = cursor.getString(cursor.getColumnIndex("set_user_id"));
            current_user_session = cursor.getString(cursor.getColumnIndex("set_session_id"));
            current_user_token = cursor.getString(cursor.getColumnIndex("set_fcm_token"));
        }
    }

    private void getLocation() {

        // Copies lastLatitude and lastLongitude, read through a new MainActivityV2 object, into
        // the strings that getAppLocation returns.
        current_user_lat = new MainActivityV2().lastLatitude;
        current_user_long = new MainActivityV2().lastLongitude;

        Log.d("SARADISEFNB", "loca: "+current_user_lat+" , "+current_user_long);
    }

    /**
     * Shows the WebView, hides retry, then loads order_v2.php with the current mOrderNo and v=2.
     * The server address comes from R.string.main_server_url.
     */
    private void launchPage() {

        wView.setVisibility(View.VISIBLE);
        button_retry.setVisibility(View.GONE);

        webUrl = getString(R.string.main_server_url) + "order_v2.php?id="+mOrderNo+"&v=2";

        // Open the web in webview
        wView.loadUrl(webUrl);

        Log.d("SARADISEFNB", "urlStr: "+webUrl);
    }


    /**
     * Produces a hex digest. Each byte is masked with 0xFF and padded to two digits, so 0x0A gives
     * "0a" and -1 gives "ff", and the result has 32 characters. getBytes uses the platform default
     * charset, and the method returns "" if MD5 is unavailable.
     */
    public static final String md5(String input) {
        String md5 = null;
        //Create MessageDigest object for MD5
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            //Update input string in message digest
            digest.update(input.getBytes());
            //Converts message digest value in base 16 (hex)
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            md5 = hexString.toString();
            return md5;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }


    @Override
    public void onBackPressed() {
        // the result must be set before the screen finishes, or the caller never gets it
        setResult(RESULT_OK, new Intent().putExtra("action", "REFRESH"));
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d("fnb", "finish() - 2");
        // Sets the same REFRESH result that the toolbar and back paths set.
        Intent intent = new Intent();
        intent.putExtra("action", "REFRESH");
        setResult(RESULT_OK, intent);
        finish();
    }


    // inner class for web client management
    public class myWebClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            Log.d("SARADISEFNB", "Page Start:"+url);

            button_retry.setVisibility(View.GONE);
            wView.setVisibility(View.VISIBLE);

            pd.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            Log.d("SARADISEFNB", "Page Finished:"+url);

            button_retry.setVisibility(View.GONE);
            wView.setVisibility(View.VISIBLE);

            pd.dismiss();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            Log.d("SARADISEFNB", "Page Error:"+errorCode);

            // On a load error the WebView is hidden and button_retry takes its place.
            button_retry.setVisibility(View.VISIBLE);
            wView.setVisibility(View.GONE);

            pd.dismiss();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // only the server's pages load here, with the bridge; other links open outside the app
            Uri target = Uri.parse(url);
            // String.valueOf turns a null scheme into "null", which fails the http/https test. An
            // https link to the server's host stays in the WebView, while "tel:123" goes to an
            // outside app. Returning true in every case means the WebView never loads the URL on
            // its own.
            if (String.valueOf(target.getScheme()).matches("https?")
                    && Uri.parse(getString(R.string.main_server_url)).getHost().equalsIgnoreCase(target.getHost())) {
                view.loadUrl(url);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, target));
                } catch (ActivityNotFoundException e) {
                    Log.d("SARADISEFNB", "No handler for: " + url);
                }
            }

            return true;
        }

    }
    private class JavaScriptInterface {

        @SuppressWarnings("unused")
        @JavascriptInterface
        public String getAppLocation() {
            // Refreshes the coordinates first, then replies with latitude and longitude joined by
            // a semicolon.
            getLocation();

            return current_user_lat+";"+current_user_long;
        }

        @JavascriptInterface
        public void wallet_payment(String action, String merchantId, String orderDate, String orderAmount, String description, String merOrderNo) {

            Log.d("Payment Gateway", "Action: "+action+" ,Order ID: "+merOrderNo+", Merchant ID: "+merchantId+" ,Order date: "+orderDate+" ,Order Amount: "+orderAmount+" ,Description: "+description);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            String currentDateandTime = sdf.format(new Date());
            String transactionID = "K"+currentDateandTime;

            // parseFloat throws NumberFormatException when orderAmount is not a number, and in
            // that case no order is placed.
            float payAmount = Float.parseFloat(orderAmount);

            // Stored before the order is placed, so the payment listener hashes this number when
            // it reloads the page.
            mOrderNo = merOrderNo;

            sPay.placeOrderSP(
                    merchantId,
                    merOrderNo,
                    payAmount,
                    description);
        }

        @JavascriptInterface
        public void openMenu() {
            new MainActivityV2().triggerDrawer();
        }

    }

}

/*
 * Hosts the main sales web page for the signed-in user and bridges it to the SPay payment library,
 * the device location and the host activity. onCreateView reads the user id and session from
 * t_setting in fnborder_db, sets up the WebView, registers the bridge under two names, loads the
 * sales index page and copies the host's last coordinates. launchPage, jumpToQRPage and load_store
 * each build a page URL that carries the credentials, store it in webUrl and load it, so the retry
 * button reloads whichever of these pages was requested last. Page scripts start payments through
 * wallet_payment, and the result returns through the SPay listener and goes to the host with an
 * MD5 hex of the recorded order number. Most other bridge calls cast the host to MainActivityV2.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telverel.zapppaylibrary.SPay;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FragHome extends Fragment {

    private Context context;
    private Activity activty;

    SQLiteDatabase myDB;
    ProgressDialog pd;
    private WebView wView;
    private Button button_retry;
    /**
     * Second name under which the bridge is exposed, alongside JSReceiver.
     */
    String JAVASCRIPT_OBJ = "myjs";
    FloatingActionButton fab;
    String webUrl="";
    String webName="";

    /**
     * Latitude and longitude are copied from the host by getLocation and stay empty until its
     * first call.
     */
    String current_user_id="",current_user_session="",current_user_token="",current_user_lat="",current_user_long="";

    String android_id;

    boolean status=false;
    boolean is_login=false;
    String status_message="";
    String sessionStatus="";
    String sessionMessage="";

    // for Spay
    String strUrl ="";
    /**
     * Built in onCreateView; both wallet_payment and the floating button place orders through it.
     */
    SPay sPay = null;
    /**
     * Order number from the latest wallet_payment call; returnResultSpay hashes this value.
     */
    private String mOrderNo = "";

    private static final int SECOND_ACTIVITY_REQUEST_CODE = 0;
    private static final int SUMMARY_ACTIVITY_REQUEST_CODE = 1;

    // table qr
    String qr_status="";
    String qr_message="";
    String qr_store_id="";



    public static Fragment newInstance(Context context) {
        FragHome f = new FragHome();
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        context=getContext();
        activty=getActivity();
        // initDB opens the same database again before getUserDetails queries it.
        myDB = getActivity().openOrCreateDatabase("fnborder_db", Context.MODE_PRIVATE, null);

        View view = inflater.inflate(R.layout.f_home, null);

        fab = (FloatingActionButton) view.findViewById(R.id.fab);

        // Resets the host's title each time this view is created.
        getActivity().setTitle("Ooha");

        android_id = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // for Spay
        strUrl = getResources().getString(R.string.spay_url);

        initDB();
        getUserDetails();

        button_retry = view.findViewById(R.id.button_retry);

        //************************************** START WEB VIEW
        wView =  view.findViewById(R.id.webView);

        wView.getSettings().setJavaScriptEnabled(true);
        wView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        //self managed database
        wView.getSettings().setDomStorageEnabled(true);

        //***allow the viewport to be larger than the webview
        wView.getSettings().setUseWideViewPort(true);

        //***Control Caching: Intercepts calls for resources and checks internal cache
        wView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        wView.setWebChromeClient(new WebChromeClient());
        wView.setWebViewClient(new myWebClient());

        // Two separate bridge instances with identical methods, so page scripts may call either
        // myjs.name() or JSReceiver.name().
        this.wView.addJavascriptInterface(new JavaScriptInterface(), JAVASCRIPT_OBJ);
        this.wView.addJavascriptInterface(new JavaScriptInterface(), "JSReceiver");

        // The page loads before the coordinates are copied; getAppLocation refreshes them on each
        // call, so the page still gets current values.
        launchPage();
        getLocation();
        //************************************** END WEB VIEW

        button_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads the last URL built by launchPage, jumpToQRPage or load_store; pages
                // reached by following links are not stored in webUrl.
                wView.loadUrl(webUrl);
            }
        });


        // For Spay
        sPay = new SPay("YOUR_SPAY_APP_ID", "YOUR_SPAY_APP_KEY", context, strUrl);
        sPay.setSPayListener(new SPay.SPayListener() {
            @Override
            public void onDataLoaded(JSONObject jsonObject) {
                Log.d("Spay", "home: return from service");
                Log.d("Spay", "home: Result: " + jsonObject.toString());
                Log.d("Spay", "home: done result from service");
                String sts = "";
                String ordno = "";
                try {
                    sts = jsonObject.getString("status");
                    String resultdata = jsonObject.getString("result");
                    // "result" holds a JSON string that is parsed again to read merOrderNo. If any
                    // step throws, the later values stay empty and the call still goes to
                    // returnResultSpay.
                    JSONObject jsonObj = new JSONObject(resultdata);
                    ordno = jsonObj.getString("merOrderNo");
                    Log.d("SPAY", "payment status : "+sts+" order : "+ordno);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                returnResultSpay(sts,ordno);
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                String currentDateandTime = sdf.format(new Date());
                // The order number is "K" followed by 14 digits of local time, from year down to
                // seconds.
                String orderNo = "K" + currentDateandTime;
                float fTotalCost = 5.20F;
                sPay.placeOrderSP("YOUR_MERCHANT_ID", orderNo, fTotalCost,"test description");
            }
        });

        return view;
    }

    private void initDB() {
        // Permits all thread operations so the database calls below run on the main thread without
        // StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        myDB = context.openOrCreateDatabase("fnborder_db", Context.MODE_PRIVATE, null);
    }

    private void getUserDetails(){
        // Only the first row of t_setting is used; with no rows the user fields stay empty.
        Cursor query = myDB.rawQuery("SELECT * FROM t_setting", null);

        if (query != null && query.getCount() > 0) {
            query.moveToFirst();
            current_user_id=query.getString(query.getColumnIndex("set_user_id"));
            current_user_session=query.getString(query.getColumnIndex("set_session_id"));
            current_user_token=query.getString(query.getColumnIndex("set_fcm_token"));
        }
        if (query != null) {
            query.close();
        }
    }

    /**
     * Copies the host's last known coordinates as they are at call time. This requires a
     * MainActivityV2 host.
     */
    private void getLocation(){

        current_user_lat=((MainActivityV2)getActivity()).lastLatitude;
        current_user_long=((MainActivityV2)getActivity()).lastLongitude;

        Log.d("SARADISEFNB", "loca: "+current_user_lat+" , "+current_user_long);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only logs the codes; no result is acted on here.
        Log.d("fnb", "fragment return activity result : "+requestCode+" ,result code: "+resultCode);
    }

    // for Spay
    private void returnResultSpay(String st, String my_order_no) {
        // The status goes to the host with the hash of the order number recorded by
        // wallet_payment.
        Log.d("SARADISEFNB", "return :"+st);
        ((MainActivityV2)getActivity()).pop_success_payment(st,md5(mOrderNo));
    }


    /**
     * Builds the sales index URL from the current credentials; webUrl keeps it for the retry
     * button.
     */
    public void launchPage(){

        wView.setVisibility(View.VISIBLE);
        button_retry.setVisibility(View.GONE);

        webUrl = getString(R.string.server_url) + "webapp_v2/sales/index.php" + "?u=" + current_user_id + "&t=" + current_user_session+ "&v=2";
        String urlStr= webUrl;

        wView.loadUrl(urlStr);

        // the query carries the session token, so only the page is logged
        Log.d("SARADISEFNB", "urlStr: "+urlStr.substring(0, urlStr.indexOf('?')));
    }

    public void jumpToQRPage(String api_store_id){

        wView.setVisibility(View.VISIBLE);
        button_retry.setVisibility(View.GONE);

        // The title is already percent-encoded; the store id and credentials are appended without
        // encoding.
        webUrl = getString(R.string.server_url) + "webapp_v2/sales/shop_product.php" + "?u=" + current_user_id + "&t=" + current_user_session+ "&v=2"+ "&mode=A"+ "&sid=" + api_store_id+ "&title=I%20Am%20Here"+ "&from=shop";
        String urlStr= webUrl;

        wView.loadUrl(urlStr);

        // the query carries the session token, so only the page is logged
        Log.d("SARADISEFNB", "got to store with qr table: 1"+webUrl.substring(0, webUrl.indexOf('?')));
    }

    /**
     * Opens the shop page for a store id, and webUrl keeps it so retry returns to the same store.
     */
    public void load_store(String api_store_id){

        wView.setVisibility(View.VISIBLE);
        button_retry.setVisibility(View.GONE);

        webUrl = getString(R.string.server_url) + "webapp_v2/sales/shop.php" + "?u=" + current_user_id + "&t=" + current_user_session+ "&sid=" + api_store_id+ "&v=2" ;
        String urlStr= webUrl;

        wView.loadUrl(urlStr);

        // the query carries the session token, so only the page is logged
        Log.d("SARADISEFNB", "got to store with qr table: 2"+webUrl.substring(0, webUrl.indexOf('?')));
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("SARADISEFNB", "ON resume: Frag HOME");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    // handle WebView events //

    public class myWebClient extends WebViewClient
    {
        /**
         * Unlike the history page, this fragment shows no progress dialog during loads.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d("SARADISEFNB", "Page Start:"+url);
            button_retry.setVisibility(View.GONE);
            wView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d("SARADISEFNB", "Page Finished:"+url);

            button_retry.setVisibility(View.GONE);
            wView.setVisibility(View.VISIBLE);
        }

        /**
         * Hides the WebView and shows retry, which reloads webUrl rather than the failed URL.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("SARADISEFNB", "Page Error:"+errorCode);

            button_retry.setVisibility(View.VISIBLE);
            wView.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url){
            // Server links load in this WebView; any other scheme or host goes to ACTION_VIEW, and
            // true is returned either way.
            if (isServerUrl(url)) {
                webView.loadUrl(url);
            } else {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.d("SARADISEFNB", "No handler for url");
                }
            }
            return true;
        }

    }

    /**
     * Matches scheme and host ignoring case; port and path are ignored, and a target with no host
     * never matches.
     */
    private boolean isServerUrl(String url) {
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(getString(R.string.server_url));
        return base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme());
    }

    //****** Class that gets called from the webViews javascript HTML document
    private class JavaScriptInterface {

        public JavaScriptInterface() {

        }

        //****** Synchronous method that is called from the webViews JavaScript "function"
        @JavascriptInterface
        public String getAppLocation(){

            // Refreshes the coordinates from the host on every call before building the reply.
            getLocation();

            // Joined with ';', for example "3.1;101.6"; with no fix yet the reply is just ";".
            String location=current_user_lat+";"+current_user_long;

            return location;
        }

        @JavascriptInterface
        public void wallet_payment(String transactionType, String merchantId, String orderDate, String orderAmount, String descriptions, String my_order_no) {
            Log.d("Payment Gateway", "Action: "+transactionType+" ,Order ID: "+my_order_no+", Merchant ID: "+merchantId+" ,Order date: "+orderDate+" ,Order Amount: "+orderAmount+" ,Description: "+descriptions);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            String currentDateandTime = sdf.format(new Date());
            String orderNo = "K" + currentDateandTime;
            // A non-numeric amount throws NumberFormatException before any order is placed.
            float fTotalCost = Float.parseFloat(orderAmount);
            // Stored first so the later SPay result can be reported with this number's hash.
            mOrderNo = my_order_no;

            // Places the order under the page's order number and merchant.
            sPay.placeOrderSP(merchantId, my_order_no, fTotalCost,descriptions);

        }

        @JavascriptInterface
        public void toLogin() {
            // Starts the login activity from the fragment's context.
            Intent login  = new Intent(context, login.class);
            context.startActivity(login);
        }

        /**
         * Every call casts the host to MainActivityV2. A host of another class throws
         * ClassCastException.
         */
        @JavascriptInterface
        public void openProfilePage() {
            ((MainActivityV2)getActivity()).open_profile();
        }

        @JavascriptInterface
        public void openWebPage(String urlStr) {
            // Passes the page-supplied URL to the host unchanged.
            Log.d("SARADISEFNB", "here2 "+urlStr);
            ((MainActivityV2)getActivity()).openWeb(urlStr);
        }

        @JavascriptInterface
        public void scanQR() {
            Log.d("SARADISESCANNER", "here444");
            ((MainActivityV2)getActivity()).check_camera_pop();
        }

        @JavascriptInterface
        public void scantableqr(String st_id, String table_events) {
            // Forwards the store id and table events to the host unchanged.
            Log.d("SARADISESCANNER", "here1");
            ((MainActivityV2)getActivity()).scan_table_redeem(st_id,table_events);
        }

        /**
         * Casts the host to MainActivityV2 to open its navigation drawer.
         */
        @JavascriptInterface
        public void openMenu() {
            ((MainActivityV2)getActivity()).triggerDrawer();
        }
    } // end javascript interface

    /**
     * Returns the 32-character lowercase hex MD5 of s in the default charset; each byte is masked
     * with 0xFF and padded to two digits, so 0x0A gives "0a". Returns "" if MD5 is unavailable.
     */
    public final static String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

}

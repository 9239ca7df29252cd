/*
 * Hosts the order history web page for the signed-in user and links it to the SPay payment library
 * and the host activity. onCreateView reads the user id and session from the t_setting table of
 * the local fnborder_db database, sets up the WebView, registers the JSReceiver bridge and the
 * SPay listener, and only then loads the history page with those credentials in the query string.
 * Page scripts call wallet_payment, which records the page's order number and starts an SPay
 * order. The SPay listener later passes the returned status to the host together with an MD5 hex
 * of that recorded number. Links to the server's scheme and host stay inside the WebView, other
 * links go to an external viewer, and a load error swaps the WebView for a retry button.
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

import com.telverel.zapppaylibrary.SPay;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that shows the order history page in a WebView and lets page scripts start payments and
 * call the host activity. The bridge calls cast the host to MainActivityV2.
 */
public class FragHistory extends Fragment {

    /**
     * Set in onCreateView; the bridge and the link handler start activities through this context.
     */
    private Context context;
    private Activity activty;

    /**
     * Assigned in onCreateView and again by initDB; only getUserDetails reads it.
     */
    SQLiteDatabase myDB;
    /**
     * Created in onCreateView before the WebView gets its client, so the page callbacks that show
     * and dismiss it never see null.
     */
    ProgressDialog pd;
    private WebView wView;
    private Button button_retry;
    String android_id;
    ExecuteLogout executelogout;
    String webUrl="";
    String webName="";
    boolean status=false;
    boolean is_login=false;
    String status_message="";
    String sessionStatus="";
    String sessionMessage="";
    /**
     * Filled from the first row of t_setting; they stay empty when the table has no rows, which
     * leaves u= and t= empty in the page URLs.
     */
    String current_user_id="",current_user_session="",current_user_token="";

    String strUrl ="";
    /**
     * Built in onCreateView before the first page load, so wallet_payment calls from the page find
     * it set.
     */
    SPay sPay = null;

    /**
     * Order number from the latest wallet_payment call; returnResultSpay hashes it, so a result
     * that arrives before any such call hashes the empty string.
     */
    private String mOrderNo = "";


    public static Fragment newInstance(Context context) {
        FragHistory f = new FragHistory();
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;

        view = inflater.inflate(R.layout.f_history, null);
        context=getContext();
        activty=getActivity();

        // initDB must run before getUserDetails, since the query needs an open database handle.
        myDB = getActivity().openOrCreateDatabase("fnborder_db", Context.MODE_PRIVATE, null);

        // The dialog is indeterminate and is shown at once; the first page finish or load error
        // dismisses it.
        pd = ProgressDialog.show(getContext(), "", "Please wait ...", true);
        executelogout=new ExecuteLogout(context);
        android_id = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        initDB();
        getUserDetails();

        button_retry = view.findViewById(R.id.button_retry);

        wView =  view.findViewById(R.id.webView);
        //****** Allow Javascript on the webView
        WebSettings wSettings = wView.getSettings();
        wSettings.setJavaScriptEnabled(true);

        new JavaScriptReceiver(context);
        wView.getSettings().setJavaScriptEnabled(true);
        wView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wView.getSettings().setDomStorageEnabled(true);
        wView.getSettings().setDatabaseEnabled(true);
        wView.getSettings().setUseWideViewPort(true);
        // Cached copies are served even when stale, which is why loadWebData clears the cache
        // before each load.
        wView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Page scripts reach the bridge as window.JSReceiver; only methods marked
        // @JavascriptInterface are callable from them.
        this.wView.addJavascriptInterface(new JavaScriptInterface(), "JSReceiver");
        wView.setWebViewClient(new myWebClient());

        wView.setWebChromeClient(new WebChromeClient());

        button_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rebuilds the URL from the current user fields instead of reusing an earlier one.
                loadWebData();
            }
        });

        strUrl = getResources().getString(R.string.spay_url);

        sPay = new SPay("YOUR_SPAY_APP_ID", "YOUR_SPAY_APP_KEY", context, strUrl);

        // Payment results arrive only through this listener, so it is set before the page can
        // start a payment.
        sPay.setSPayListener(new SPay.SPayListener() {
            @Override
            public void onDataLoaded(JSONObject jsonObject) {
                Log.d("Spay", "history :return from service");
                Log.d("Spay", "history :Result: " + jsonObject.toString());
                Log.d("Spay", "history :done result from service");
                String sts = "";
                try {
                    // "status" is read first: a failed payment's answer has no "result"
                    sts = jsonObject.getString("status");
                    String resultdata = jsonObject.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If "status" cannot be read, sts stays empty and the empty status is still
                // forwarded to the host.
                returnResultSpay(sts);
            }
        });

        // Loaded last so the bridge, the client and the SPay listener are all in place before page
        // scripts run.
        loadWebData();

        return view;
    }

    public void loadWebData(){
        // Clearing the cache makes LOAD_CACHE_ELSE_NETWORK fetch a fresh page, and clearing
        // history stops Back returning to an earlier page.
        wView.clearCache(true);
        wView.clearHistory();

        webUrl = getString(R.string.server_url) + "webapp_v2/transaction/index.php" + "?u=" + current_user_id + "&t=" + current_user_session+ "&v=2";
        String urlStr= webUrl;

        wView.loadUrl(urlStr);

        // the query carries the session token, so only the page is logged
        Log.d("SARADISEFNB", "urlStr: "+urlStr.substring(0, urlStr.indexOf('?')));
    }

    private void initDB() {
        // Allows disk access on the calling thread, so the database open and query here run on the
        // main thread without StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        myDB = context.openOrCreateDatabase("fnborder_db", Context.MODE_PRIVATE, null);
    }

    private void getUserDetails(){
        // Only the first row is read, even when t_setting holds several.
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

    @Override
    public void onResume() {
        super.onResume();
        Log.d("SARADISEFNB", "ON resume: Frag HISTORY");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    // for Spay
    private void returnResultSpay(String result) {
        ((MainActivityV2)getActivity()).pop_success_payment(result,md5(mOrderNo));
    }

    // handle WebView events //

    public class myWebClient extends WebViewClient
    {
        /**
         * Runs on every navigation, including in-page link loads, so the dialog reappears for each
         * page.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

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

            button_retry.setVisibility(View.VISIBLE);
            wView.setVisibility(View.GONE);

            pd.dismiss();

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url){
            // Returning true in both branches means the app handles every navigation itself:
            // server links load here, anything else, such as a mailto: link or another host, goes
            // to ACTION_VIEW.
            if (isServerUrl(url)) {
                webView.loadUrl(url);
            } else {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // With no app able to open the link, it is only logged and the current page
                    // stays.
                    Log.d("SARADISEFNB", "No handler for url");
                }
            }
            return true;
        }

    }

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
        public void wallet_payment(String transactionType, String merchantId, String orderDate, String orderAmount, String descriptions, String my_order_no) {
            // Bridge methods run on a WebView background thread, not the UI thread.
            Log.d("Payment Gateway", "Action: "+transactionType+" ,Merchant ID: "+merchantId+" ,Order date: "+orderDate+" ,Order Amount: "+orderAmount+" ,Description: "+descriptions);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            String currentDateandTime = sdf.format(new Date());
            String orderNo = "K" + currentDateandTime;
            // Throws NumberFormatException for a non-numeric amount; "12.50" becomes 12.5f.
            float fTotalCost = Float.parseFloat(orderAmount);
            // Recorded before the order is placed so the SPay result can be reported with this
            // number's hash.
            mOrderNo = my_order_no;

            sPay.placeOrderSP(merchantId, my_order_no, fTotalCost,descriptions);
        }


        @JavascriptInterface
        public void toLogin() {
            // Starts the login activity from the fragment's context.
            Intent login  = new Intent(context, login.class);
            context.startActivity(login);
        }

        @JavascriptInterface
        public void scanQR() {
            // Casts the host to MainActivityV2 to open its camera prompt.
            Log.d("SARADISESCANNER", "here333");
            ((MainActivityV2)getActivity()).check_camera_pop();
        }

        @JavascriptInterface
        public void openMenu() {
            ((MainActivityV2)getActivity()).triggerDrawer();
        }

    } // end javascript interface

    /**
     * Loads the product page for the given store id with the same user credentials; the id is
     * appended without encoding.
     */
    public void jumpToQRPage(String api_store_id){

        wView.setVisibility(View.VISIBLE);
        button_retry.setVisibility(View.GONE);

        webUrl = getString(R.string.server_url) + "webapp_v2/sales/shop_product.php" + "?u=" + current_user_id + "&t=" + current_user_session+ "&v=2"+ "&mode=A"+ "&sid=" + api_store_id+ "&title=I%20Am%20Here"+ "&from=shop";
        String urlStr= webUrl;

        wView.loadUrl(urlStr);

        // the query carries the session token, so only the page is logged
        Log.d("SARADISEFNB", "got to store with qr table: 1"+webUrl.substring(0, webUrl.indexOf('?')));
    }


    /**
     * Hashes the bytes of s in the platform default charset and returns 32 lowercase hex digits.
     * Each byte is masked with 0xFF so negative bytes print as 80 to ff, and short values are
     * padded, so 0x0A becomes "0a". Returns "" if MD5 is unavailable.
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

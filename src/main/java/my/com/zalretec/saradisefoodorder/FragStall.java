/*
 * Hosts the merchant web app in a WebView and lets its JavaScript ask for printouts and for
 * actions of the host activity. onCreateView reads the user id, session and token from the local
 * SQLite table t_setting, builds the start URL from the id and session, and loads it. myWebClient
 * keeps links to the server's host inside the view and switches the progress dialog and retry
 * button with the page's load state. Print calls from the page arrive on JavaScriptInterface,
 * which hands a new fetch task to UtilitiesHandler.executeOnUiThread or, for redeemed orders,
 * executes one directly. Each task downloads and parses a JSON document in doInBackground and
 * passes it to one of the four printer helpers created in onCreateView, whose closeBT is called in
 * onDestroy.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that shows the merchant web app in a WebView and turns print requests from the page
 * into calls on the printer helpers. It must be hosted by MainActivityV2, because several methods
 * cast getActivity() to it.
 */
public class FragStall extends Fragment {

    String JAVASCRIPT_OBJ = "myjs";

    private WebView wView;
    private Button button_retry;
    ProgressBar progressBar;

    SQLiteDatabase myDB;
    private Activity activty;

    String webUrl = "";
    String webName = "";

    boolean status = false;
    boolean is_login = false;
    String status_message = "";
    /**
     * Filled from the first row of t_setting by getUserDetails; they keep their empty defaults
     * when the table has no rows, and every page and print URL built later embeds them.
     */
    String current_user_id = "";
    String current_user_session = "";
    String current_user_token = "";

    /**
     * Copied from MainActivityV2 by getLocation; they are Strings because the activity's fields
     * are assigned to them directly.
     */
    String current_user_lat = "";
    String current_user_long = "";

    String strUrl = "";

    private ValueCallback<Uri> mUploadMessage;
    public ValueCallback<Uri[]> uploadMessage;
    public static final int REQUEST_SELECT_FILE = 100;
    private final static int FILECHOOSER_RESULTCODE = 500;

    private Context context;

    ExecuteLogout executelogout;
    private UtilitiesHandler uHandler;
    ProgressDialog pd;
    String android_id;

    /**
     * Set by the print methods of JavaScriptInterface as a record of the latest request; the fetch
     * tasks read their own params instead of these fields.
     */
    String this_order_id = "";
    String this_category_id = "";
    String this_item_id = "";
    String this_redeem_id = "";

    /**
     * Inputs of the latest print_summary and print_bill_receipt calls, stored the same way as the
     * order ids above.
     */
    String this_summary_store_id = "";
    String this_date_selected = "";
    String this_mode_selected = "";
    String this_status_selected = "";
    String this_payment_selected = "";
    String this_cash_received = "";
    String this_cash_balance = "";

    /**
     * Created in onCreateView after the page load has been started; each fetch task hands its
     * parsed JSON to one of them, and onDestroy calls closeBT on all four.
     */
    print_order_v2 MyPrintOrder2;
    print_bill MyPrintBill;
    print_order_v3 MyPrintOrder3;
    print_summary MyPrintSummary;

    /**
     * Returns a fresh fragment with no arguments; the passed context is not stored.
     */
    public static Fragment newInstance(Context context) {
        FragStall f = new FragStall();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //------ initial view
        View itemView = inflater.inflate(R.layout.f_stall, null);
        // webName is still its empty default here, since nothing in this class assigns it.
        getActivity().setTitle(webName);

        // context must be set before initDB, ExecuteLogout and UtilitiesHandler, which all use it.
        context = getContext();
        activty = (Activity) getActivity();
        myDB = getActivity().openOrCreateDatabase("fnborder_db", Context.MODE_PRIVATE, null);
        android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        executelogout = new ExecuteLogout(context);
        uHandler = new UtilitiesHandler(context);
        // Created before the WebView client is attached, because onPageStarted calls show() on
        // this same dialog for every navigation.
        pd = ProgressDialog.show(getContext(), "", "Please wait ...", true);

        // Order matters: getUserDetails queries myDB, and launchPage below needs the user id and
        // session that it loads.
        initDB();
        getUserDetails();

        button_retry = itemView.findViewById(R.id.button_retry);
        wView = itemView.findViewById(R.id.webView);
        wView.getSettings().setJavaScriptEnabled(true);
        wView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wView.getSettings().setDomStorageEnabled(true);
        wView.getSettings().setUseWideViewPort(true);
        // the server's pages change: the cache is used only as their headers allow
        wView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        wView.setWebViewClient(new myWebClient());
        // Only the public methods marked @JavascriptInterface in the inner class are reachable
        // from the page, as window.JSReceiver.<method>(...).
        wView.addJavascriptInterface(new JavaScriptInterface(), "JSReceiver");

        launchPage();

        //Printer part
        MyPrintOrder2 = new print_order_v2(getContext());
        MyPrintBill = new print_bill(getContext());
        MyPrintOrder3 = new print_order_v3(getContext());
        MyPrintSummary = new print_summary(getContext());

        return itemView;
    }

    /**
     * Opens fnborder_db through the fragment's context, creating the file if it does not exist,
     * after relaxing the thread policy of the calling main thread.
     */
    private void initDB() {
        // Network calls below run on the main thread, so allow everything
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        myDB = context.openOrCreateDatabase("fnborder_db", Context.MODE_PRIVATE, null);
    }

    /**
     * Reads only the first row of t_setting. With no rows the three user fields stay empty, so the
     * page URL is built with u= and t= empty.
     */
    private void getUserDetails() {
        Cursor resultSet = myDB.rawQuery("SELECT * FROM t_setting", null);
        if (resultSet != null && (resultSet.getCount() > 0)) {
            resultSet.moveToFirst();
            current_user_id = resultSet.getString(resultSet.getColumnIndex("set_user_id"));
            current_user_session = resultSet.getString(resultSet.getColumnIndex("set_session_id"));
            current_user_token = resultSet.getString(resultSet.getColumnIndex("set_fcm_token"));
        }
    }

    /**
     * The coordinates are copied from MainActivityV2 on each resume, not tracked live.
     */
    private void getLocation() {
        current_user_lat = ((MainActivityV2) getActivity()).lastLatitude;
        current_user_long = ((MainActivityV2) getActivity()).lastLongitude;

        Log.d("SARADISEFNB", "loca: " + current_user_lat + " , " + current_user_long);
    }

    /**
     * Shows the WebView and hides the retry button before loading, so a retry after an error
     * starts from the normal layout.
     */
    private void launchPage() {
        wView.setVisibility(View.VISIBLE);
        button_retry.setVisibility(View.GONE);
        // For example, user id 42 and session abc give server_url +
        // "webapp_v2/merchant/index.php?u=42&t=abc&v=2"; the values are appended without
        // percent-encoding.
        webUrl = getString(R.string.server_url) + "webapp_v2/merchant/index.php?u=" + current_user_id + "&t=" + current_user_session + "&v=2";
        wView.loadUrl(webUrl);

        // Splitting on the literal '?' logs only the path, leaving the user id and session of the
        // query out of the log.
        Log.d("SARADISEFNB", "urlStr: " + webUrl.split("\\?")[0]);
    }

    //---------------------------------------------------------------Interface
    private class JavaScriptInterface {
        @JavascriptInterface
        public void toPrint(String this_order_id, String this_category_id, String this_item_id) {

            Log.d("ZalretecPrinting", "call init");
            FragStall.this.this_order_id = this_order_id;
            FragStall.this.this_category_id = this_category_id;
            FragStall.this.this_item_id = this_item_id;
            // Params go in the order item, order, category, which is how
            // get_order_async.doInBackground reads them: params[0] item, params[1] order,
            // params[2] category.
            UtilitiesHandler.executeOnUiThread(getActivity(), new get_order_async(), this_item_id, this_order_id, this_category_id);
        }

        @JavascriptInterface
        public void printRedeemOrder(String this_order_id, String this_item_id, String this_redeem_id) {

            Log.d("SARADISEFNB", "call init (Redeem)");
            FragStall.this.this_order_id = this_order_id;
            FragStall.this.this_item_id = this_item_id;
            FragStall.this.this_redeem_id = this_redeem_id;
            // get_redeem_order reads indexes 0, 1 and 3; the item id string may hold several
            // comma-separated ids, and each is fetched and printed separately.
            String[] orderParams = new String[]{this_order_id, this_item_id, "PACKAGE", this_redeem_id};
            Log.d("SARADISEFNB", Arrays.toString(orderParams));
            // Unlike the other print methods, this executes the task directly from the calling
            // thread.
            new get_redeem_order().execute(orderParams);
        }

        @JavascriptInterface
        public void print_summary(String store_id, String order_date, String order_mode, String order_status, String payment_mode) {

            Log.d("ZalretecPrinting", "print summary call init");
            this_summary_store_id = store_id;
            this_date_selected = order_date;
            this_mode_selected = order_mode;
            this_status_selected = order_status;
            this_payment_selected = payment_mode;
            // The param order store, date, mode, status, payment matches the query parameters that
            // get_summary builds from params[0] to params[4].
            UtilitiesHandler.executeOnUiThread(getActivity(), new get_summary(), store_id, order_date, order_mode, order_status, payment_mode);

        }

        @JavascriptInterface
        public void print_bill_receipt(String print_bill_order_id, String cash_received, String cash_balance) {
            Log.d("ZalretecPrinting", "print bill call init");
            this_order_id = print_bill_order_id;
            this_cash_received = cash_received;
            this_cash_balance = cash_balance;
            // get_bill puts only params[0], the order id, into its request.
            UtilitiesHandler.executeOnUiThread(getActivity(), new get_bill(), print_bill_order_id, cash_received, cash_balance);
        }

        @JavascriptInterface
        public void toogin() {
            // Starts the login activity from the context captured in onCreateView.
            Intent intent = new Intent(context, login.class);
            context.startActivity(intent);
        }

        @JavascriptInterface
        public void toHome() {
            ((MainActivityV2) getActivity()).backHome();
        }

        @JavascriptInterface
        public void openMenu() {
            ((MainActivityV2) getActivity()).triggerDrawer();
        }

        @JavascriptInterface
        public void scanQR() {
            Log.d("SARADISESCANNER", "here666");
            ((MainActivityV2) getActivity()).check_camera_pop();
        }

    }

    /**
     * Fragment.onResume runs after onCreateView, so the host activity is attached when getLocation
     * casts it.
     */
    public void onResume() {
        super.onResume();

        getLocation();
        Log.d("SARADISEFNB", "ON resume: Frag stallll");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // One try covers all four closes, in the order order_v2, bill, summary, order_v3, so if
        // one throws, the closes after it are not called.
        try {
            MyPrintOrder2.closeBT();
            MyPrintBill.closeBT();
            MyPrintSummary.closeBT();
            MyPrintOrder3.closeBT();

        } catch (Exception e) {
            //ignore
        }

        // Requests finalization and garbage collection after the helpers are closed; the runtime
        // may ignore these requests.
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Accepts text that parses as a JSON object or a JSON array, and discards the parsed value.
     * For example "{}" and "[1]" return true, while "" and "ok" return false.
     */
    public boolean isJSONValid(String test) {
        try {
            JSONObject o1 = new JSONObject(test);
        } catch (JSONException ex) {
            try {
                JSONArray o2 = new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }


    /**
     * Loads a store's product page in the same WebView; the store id is appended as given, and the
     * title parameter is already percent-encoded.
     */
    public void jumpToQRPage(String api_store_id) {
        wView.setVisibility(View.VISIBLE);
        button_retry.setVisibility(View.GONE);
        webUrl = getString(R.string.server_url) + "webapp_v2/sales/shop_product.php?u=" + current_user_id + "&t=" + current_user_session + "&v=2&mode=A&sid=" + api_store_id + "&title=I%20Am%20Here&from=shop";
        wView.loadUrl(webUrl);
        Log.d("SARADISEFNB", "got to store with qr table: 1" + webUrl.split("\\?")[0]);
    }

    /**********************************************************/
    public class myWebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d("SARADISEFNB", "Page Start:" + url);

            // Every navigation, including server links reloaded by shouldOverrideUrlLoading, shows
            // the shared dialog again; onPageFinished or onReceivedError dismisses it.
            button_retry.setVisibility(View.GONE);
            wView.setVisibility(View.VISIBLE);
            pd.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d("SARADISEFNB", "Page Finished:" + url);

            button_retry.setVisibility(View.GONE);
            wView.setVisibility(View.VISIBLE);
            pd.dismiss();

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("SARADISEFNB", "Page Error:" + errorCode);

            // On a load error the WebView is hidden and the retry button is shown in its place;
            // onPageStarted swaps them back on the next load.
            button_retry.setVisibility(View.VISIBLE);
            wView.setVisibility(View.GONE);
            pd.dismiss();

        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isServerUrl(url)) {
                view.loadUrl(url);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // With no app for the link, it is dropped and the page stays where it is.
                    Log.d("SARADISEFNB", "No handler for url");
                }
            }
            return true;

        }

        private boolean isServerUrl(String url) {
            Uri target = Uri.parse(url);
            String scheme = target.getScheme();
            String serverHost = Uri.parse(getString(R.string.server_url)).getHost();
            return serverHost != null
                    && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && serverHost.equalsIgnoreCase(target.getHost());
        }


    }


    /**********************************************************/
    public class get_order_async extends AsyncTask<String, Integer, Void> {
        JSONObject jObject_Order;
        ProgressDialog pDialog;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        boolean connection_ok = false;
        boolean valid_session = false;
        boolean server_info_success = false;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(getContext());
            pDialog.setTitle("Getting Order Info");
            pDialog.setMessage("Please Wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();

            // The flags are reset here and set in doInBackground; onPostExecute reads them on the
            // UI thread after doInBackground returns.
            connection_ok = false;


        }

        @Override
        protected Void doInBackground(final String... params) {

            String item_id = params[0];

            // Item, order and category travel in params, so a later request cannot change them.
            // Here t carries the FCM token, not the session id used in the page URLs.
            String cloud_link = getString(R.string.server_url) + "webapp_v2/print_json/order_info.php?u=" + Uri.encode(current_user_id) + "&t=" + Uri.encode(current_user_token) + "&order_id=" + Uri.encode(params[1]) + "&category_id=" + Uri.encode(params[2]) + "&item_id=" + Uri.encode(item_id);

            try {
                Log.d("GetDocument", "Start");
                try {
                    Log.d("GetDocument", "Connect: " + cloud_link.split("\\?")[0]);

                    URL link = new URL(cloud_link);
                    HttpURLConnection conn = (HttpURLConnection) link.openConnection();
                    // Only the connect step is bounded to 5 s; reading uses the connection's own
                    // read timeout, which is not set here.
                    conn.setConnectTimeout(5000);

                    InputStream inputStream = conn.getInputStream();
                    // InputStreamReader uses the platform default charset, which is UTF-8 on
                    // Android.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    Log.d("GetDocument", "Connected");
                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    // readLine drops line terminators, so the body is joined into one string
                    // without them; JSON needs none between its tokens.
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    String json_string = stringBuilder.toString();
                    conn.disconnect();
                    inputStream.close();
                    stringBuilder.delete(0, stringBuilder.length());

                    Log.d("GetDocument", "Content Return: " + json_string);

                    JSONObject jObject = new JSONObject(json_string);
                    jObject_Order = jObject;

                    // A missing order_info key throws JSONException here; the generic catch below
                    // handles it and leaves both flags false.
                    JSONArray jArray_content_document = jObject.getJSONArray("order_info");

                    for (int i = 0; i < jArray_content_document.length(); i++) {
                        Log.d("GetDocument", "Processing Object: " + String.valueOf(i));

                        try {
                            JSONObject obj = jArray_content_document.getJSONObject(i);

                            // Set by the first array element that is a JSON object. For example
                            // {"order_info":[]} leaves both flags false, so onPostExecute shows
                            // Fail and prints nothing.
                            connection_ok = true;
                            server_info_success = true;

                        } catch (JSONException e) {
                            Log.d("GetDocument", "JSON Error" + e);
                        }
                    }

                } catch (MalformedURLException e) {

                    Log.e("GetDocument", "URL Malformed ", e);

                    e.printStackTrace();
                } catch (ProtocolException e) {

                    Log.e("GetDocument", "Protocal Exception ", e);

                    e.printStackTrace();
                } catch (IOException e) {

                    Log.e("GetDocument", "IO Exception ", e);

                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e("GetDocument", "Exception ", e);
                    e.printStackTrace();
                }


                Log.d("GetDocument", "Done");

            } catch (Exception q) {
                Log.e("GetDocument", "Connection Fail: ", q);
            }

            return null;
        }


        protected void onPostExecute(Void var) {

            pDialog.dismiss();

            if (!connection_ok) {
                Toast toast = Toast.makeText(getContext(), "Fail", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }

            // The whole response, not only order_info, goes to the printer.
            // AsyncTask.execute(Runnable) runs it on AsyncTask's serial executor, off the UI
            // thread and queued behind other AsyncTask work.
            if (server_info_success) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        MyPrintOrder2.print(jObject_Order);
                    }
                });
            }


        }
    }


    //Summary
    public class get_summary extends AsyncTask<String, Integer, Void> {
        JSONObject jObject_Summary;

        ProgressDialog pDialog;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        boolean connection_ok = false;
        boolean valid_session = false;
        boolean server_info_success = false;
        ArrayList<JSONObject> orderArray = new ArrayList<JSONObject>();
        String orderId = "";
        Boolean isRetrieved = false;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(getContext());
            pDialog.setTitle("Getting Order Info");
            pDialog.setMessage("Please Wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();

            connection_ok = false;


        }

        @Override
        protected Void doInBackground(final String... params) {

            String order_info = params[0];

            // All five filters are percent-encoded, so a mode of "Dine In" is sent as Dine%20In.
            String cloud_link = getString(R.string.server_url) + "print_daily_summary.php?store_id=" + Uri.encode(params[0]) + "&order_date=" + Uri.encode(params[1]) + "&order_mode=" + Uri.encode(params[2]) + "&order_status=" + Uri.encode(params[3]) + "&payment_mode=" + Uri.encode(params[4]);


            try {
                Log.d("GetDocument", "Start" + cloud_link);
                try {
                    Log.d("GetDocument", "Connect---------: " + cloud_link);

                    URL link = new URL(cloud_link);
                    HttpURLConnection conn = (HttpURLConnection) link.openConnection();
                    conn.setConnectTimeout(5000);

                    InputStream inputStream = conn.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    Log.d("GetDocument", "Connected");
                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    String json_string = stringBuilder.toString();
                    conn.disconnect();
                    inputStream.close();
                    stringBuilder.delete(0, stringBuilder.length());

                    Log.d("GetDocument", "Content Return: " + json_string);


                    // A body that is a JSON array passes isJSONValid but makes the JSONObject
                    // constructor throw; the catch below then leaves isRetrieved false, so nothing
                    // prints.
                    if (isJSONValid(json_string)) {
                        jObject_Summary = new JSONObject(json_string);
                        isRetrieved = true;
                    }


                } catch (MalformedURLException e) {

                    Log.e("GetDocument", "URL Malformed ", e);

                    e.printStackTrace();
                } catch (ProtocolException e) {

                    Log.e("GetDocument", "Protocal Exception ", e);

                    e.printStackTrace();
                } catch (IOException e) {

                    Log.e("GetDocument", "IO Exception ", e);

                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e("GetDocument", "Exception ", e);
                    e.printStackTrace();
                }


                Log.d("GetDocument", "Done");

            } catch (Exception q) {
                Log.e("GetDocument", "Connection Fail: ", q);
            }

            return null;
        }


        protected void onPostExecute(Void var) {

            // If the fetch failed or the body was not a JSON object, nothing prints and no message
            // is shown; the dialog is dismissed either way.
            if (isRetrieved) {

                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        MyPrintSummary.preparePrint(jObject_Summary);
                    }
                });

            }
            pDialog.dismiss();
        }
    }

    //Bill
   public class get_bill extends AsyncTask<String, Integer, Void> {
        JSONObject jObject_Order;
        ProgressDialog pDialog;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        boolean connection_ok = false;
        boolean valid_session = false;
        boolean server_info_success = false;
        ArrayList<JSONObject> orderArray = new ArrayList<JSONObject>();
        String orderId = "";
        Boolean isRetrieved = false;



        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(getContext());
            pDialog.setTitle("Getting Order Info");
            pDialog.setMessage("Please Wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();

            connection_ok = false;


        }

        @Override
        protected Void doInBackground(final String... params) {

            String order_info = params[0];

            String cloud_link = getString(R.string.server_url) + "print_bill_receipt.php?u=" + Uri.encode(current_user_id) + "&t=" + Uri.encode(current_user_token) + "&order_id=" + Uri.encode(order_info);

            try {
                Log.d("GetDocument", "Start" + cloud_link.split("\\?")[0]);
                try {
                    Log.d("GetDocument", "Connect---------: " + cloud_link.split("\\?")[0]);

                    URL link = new URL(cloud_link);
                    HttpURLConnection conn = (HttpURLConnection) link.openConnection();
                    conn.setConnectTimeout(5000);

                    InputStream inputStream = conn.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    Log.d("GetDocument", "Connected");
                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    String json_string = stringBuilder.toString();
                    conn.disconnect();
                    inputStream.close();
                    stringBuilder.delete(0, stringBuilder.length());

                    Log.d("GetDocument", "Content Return: " + json_string);


                    if (isJSONValid(json_string)) {
                        jObject_Order = new JSONObject(json_string);
                        isRetrieved = true;
                    }


                } catch (MalformedURLException e) {

                    Log.e("GetDocument", "URL Malformed ", e);

                    e.printStackTrace();
                } catch (ProtocolException e) {

                    Log.e("GetDocument", "Protocal Exception ", e);

                    e.printStackTrace();
                } catch (IOException e) {

                    Log.e("GetDocument", "IO Exception ", e);

                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e("GetDocument", "Exception ", e);
                    e.printStackTrace();
                }


                Log.d("GetDocument", "Done");

            } catch (Exception q) {
                Log.e("GetDocument", "Connection Fail: ", q);
            }

            return null;
        }


        /**
         * Same outcome rules as get_summary: a failed or non-object response is dropped without a
         * message, and the dialog always closes.
         */
        protected void onPostExecute(Void var) {

            if (isRetrieved) {

                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        MyPrintBill.preparePrintBill(jObject_Order);
                    }
                });

            }
            pDialog.dismiss();
        }
    }

    /**
     * Fetches one print document per item id of a redeemed order and prints them in item order. It
     * shows no progress dialog, and onPostExecute passes each document to
     * MyPrintOrder3.preparePrint on the UI thread.
     */
    public class get_redeem_order extends AsyncTask<String, Void, Void> {
        JSONObject jObject_Order;
        ArrayList<JSONObject> orderArray = new ArrayList<JSONObject>();
        String orderId = "";
        String itemIds = "";
        String redeemID = "";
        Boolean isRetrieved = false;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(final String... params) {
            orderId = params[0];
            itemIds = params[1];
            redeemID = params[3];
            Log.d("SARADISEFNB", "order ID:" + orderId + "itemID:" + itemIds + "redeem ID:" + redeemID);
            // One request per comma-separated item id
            ArrayList<String> idArray = new ArrayList<>(Arrays.asList(itemIds.split(",")));
            // For example, itemIds "12,15" gives two requests, item_id=12 and then item_id=15, and
            // up to two entries in orderArray in that order. split keeps spaces, so " 15" would be
            // sent encoded as %2015.
            for (int u = 0; u < idArray.size(); u++) {
                String itemId = idArray.get(u);
                // order_id and redeem_id are the same for every request; only item_id changes.
                String cloud_link = getString(R.string.server_url) + "receipt_order_print.php?order_id=" + Uri.encode(orderId) + "&item_id=" + Uri.encode(itemId) + "&redeem_id=" + Uri.encode(redeemID);
                try {
                    Log.d("GetDocument", "Start");
                    try {
                        Log.d("GetDocument", "Connect: " + cloud_link);

                        URL link = new URL(cloud_link);

                        HttpURLConnection conn = (HttpURLConnection) link.openConnection();
                        conn.setConnectTimeout(5000);

                        InputStream inputStream = conn.getInputStream();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        Log.d("GetDocument", "Connected");
                        StringBuilder stringBuilder = new StringBuilder();

                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                        String json_string = stringBuilder.toString();
                        conn.disconnect();
                        inputStream.close();
                        stringBuilder.delete(0, stringBuilder.length());

                        Log.d("GetDocument", "Content Return: " + json_string);

                        // Responses that fail the check are skipped, so orderArray can be shorter
                        // than the id list. An array body passes the check but throws in the
                        // constructor below and is skipped too.
                        if (isJSONValid(json_string)) {
                            JSONObject tempOrder = new JSONObject(json_string);
                            orderArray.add(tempOrder);
                        }

                    } catch (MalformedURLException e) {

                        Log.e("GetDocument", "URL Malformed ", e);

                        e.printStackTrace();
                    } catch (ProtocolException e) {

                        Log.e("GetDocument", "Protocal Exception ", e);

                        e.printStackTrace();
                    } catch (IOException e) {

                        Log.e("GetDocument", "IO Exception ", e);

                        e.printStackTrace();
                    } catch (Exception e) {
                        Log.e("GetDocument", "Exception ", e);
                        e.printStackTrace();
                    }


                    Log.d("GetDocument", "Done");

                } catch (Exception q) {
                    Log.e("GetDocument", "Connection Fail: ", q);
                }
                isRetrieved = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void var) {


            if (!isRetrieved) return;


            for (int i = 0; i < orderArray.size(); i++) {
                JSONObject orderObject = orderArray.get(i);
                try {
                    // order_item is read only to log its id; if it is missing, the error is logged
                    // and the document is still printed.
                    JSONObject itemObject = orderObject.getJSONObject("order_item");
                    Log.w("PRINTING_ORDER", "Printing Item Id: " + itemObject.getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs on the UI thread, one document after another, in the order the items were
                // fetched.
                MyPrintOrder3.preparePrint(orderObject);
            }

        }

        /**
         * Same rules as the fragment's isJSONValid, which this method hides inside the task.
         */
        public boolean isJSONValid(String test) {
            try {
                JSONObject o1 = new JSONObject(test);
            } catch (JSONException ex) {
                try {
                    JSONArray o2 = new JSONArray(test);
                } catch (JSONException ex1) {
                    return false;
                }
            }
            return true;
        }

    }

   }

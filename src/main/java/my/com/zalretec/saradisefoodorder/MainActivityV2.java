/*
 * Hosts the server's web pages in a WebView and links them to native features: location, QR table
 * scanning, in-app payment and receipt printing. onCreate reads the signed-in user from a local
 * SQLite settings table. Every page URL the activity builds carries that user id and session
 * token, so the settings must be loaded before any page is launched. Pages call back through a
 * JavaScript bridge. Its methods post view and dialog work to the main thread, start the scanner
 * or a payment, or start background tasks that fetch order JSON and pass it to printer helpers.
 * Scanner and payment results come back through onActivityResult, and the last location fix, kept
 * fresh between onResume and onPause, is handed to the page when it asks.
 */
package my.com.zalretec.saradisefoodorder;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.telverel.zapppaylibrary.SPay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityV2 extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set by the first BACK press and cleared 2000 ms later by a posted runnable; a second press
     * while it is true leaves the activity.
     */
    boolean doubleBackToExitPressedOnce = false;
    DrawerLayout drawer;
    ImageView master_user_image;
    NavigationView navigationView;
    private WebView wView;
    TextView master_user_name, master_user_email;
    private Button button_retry;

    /**
     * Opened by initDB on the main thread; getUserDetails reads the settings row from it.
     */
    SQLiteDatabase myDB;

    ActionBarDrawerToggle toggle;
    String android_id;

    /**
     * Name under which the page reaches the bridge; a second bridge instance is also registered as
     * JSReceiver, so the page can use either name.
     */
    String JAVASCRIPT_OBJ = "myjs";
    /**
     * Last URL loaded by launchPage, jumpToQRPage or redeem_item; the retry button reloads exactly
     * this, so each loader must store its URL here before loading.
     */
    String webUrl = "";
    /**
     * Becomes "YES" only when the settings row says so; the greeting and both scan entry points
     * check it, and it stays empty when the table has no row.
     */
    String login_status = "";
    /**
     * The user fields are filled from t_setting and keep their empty defaults when no row exists,
     * which still produces URLs with empty u and t values.
     */
    String current_user_id = "";
    String current_full_name = "";
    /**
     * Sent as t on page URLs and as s on the table request.
     */
    String current_user_session = "";
    /**
     * Sent as t on print requests, while page URLs send the session id instead.
     */
    String current_fcm_token = "";
    String current_user_lat = "";
    String current_user_long = "";
    /**
     * TENANT or OWNER shows the business menu items; any other value hides them.
     */
    String current_user_group = "";

    /**
     * Read from resources in onCreate, before the SPay client is built with it.
     */
    String strUrl = "";
    SPay sPay = null;
    /**
     * Order number the page passed to wallet_payment; its MD5 hex is what the result screen
     * receives.
     */
    private String mOrderNo = "";
    /**
     * Copies of the last print request's arguments, written from the bridge thread;
     * get_order_async reads this_order_id and this_category_id from here rather than from its
     * parameters.
     */
    String this_order_id = "", this_category_id = "", this_item_id = "", this_cash_received ="", this_cash_balance="";
    String this_summary_store_id ="", this_date_selected = "", this_mode_selected= "", this_status_selected="", this_payment_selected="";
    /**
     * Item and mode handed back by the QR scanner in onActivityResult.
     */
    String item_id = "" ;
    String mode = "" ;

    /**
     * Printer helpers built in onCreate with this activity: MyPrintOrder2 serves get_order_async,
     * MyPrintOrder3 serves get_order_async_v2 and get_redeem_order, MyPrintBill serves get_bill
     * and MyPrintSummary serves get_summary.
     */
    print_order_v2 MyPrintOrder2;
    print_order_v3 MyPrintOrder3;
    print_bill MyPrintBill;
    print_summary MyPrintSummary;

    //Location stuff
    private FusedLocationProviderClient fusedClient;

    private LocationRequest mRequest;        //location config pack
    private LocationCallback mCallback;            //live loc signal comes here

    /**
     * Latest position as decimal strings; both are null until a last known fix or an update
     * arrives, so getAppLocation then answers "null;null".
     */
    public String lastLatitude;
    public String lastLongitude;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_v2);
        // Extras come from the launching intent; only a non-empty order_id changes which page
        // opens first.
        Bundle extras = getIntent().getExtras();
        String order_id = "", message_from="";
        if (extras != null) {
            //Extract the data…
            order_id = extras.getString("order_id", "");
            message_from = extras.getString("message_from", "");
        }

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View header=navigationView.getHeaderView(0);
        drawer = findViewById(R.id.drawer_layout);
        drawer.addDrawerListener(toggle);
        android_id = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);

        strUrl = getResources().getString(R.string.spay_url);

        // Header views must be bound before getUserDetails writes the greeting into them, and
        // navigationView must be set before it toggles menu items.
        master_user_name =  header.findViewById(R.id.master_user_name);
        master_user_email =  header.findViewById(R.id.master_user_email);
        master_user_image =  header.findViewById(R.id.master_user_image);

        // The database must be open and the user fields loaded before any URL below is built,
        // since each one embeds current_user_id and current_user_session.
        initDB();
        getUserDetails();

        button_retry =  findViewById(R.id.button_retry);
        // The listener is attached before wView is assigned; that works because wView is read only
        // when the button is clicked, after onCreate has finished.
        button_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wView.loadUrl(webUrl);
            }
        });

        wView = findViewById(R.id.webView);
        wView.getSettings().setJavaScriptEnabled(true); // enable javascript
        wView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // DOM storage lets the pages keep localStorage and sessionStorage data while they run.
        wView.getSettings().setDomStorageEnabled(true);
        wView.getSettings().setUseWideViewPort(true);
        // the server's pages change: the cache is used only as their headers allow
        wView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        wView.setWebChromeClient(new WebChromeClient());
        wView.setWebViewClient(new myWebClient());
        // Both names reach separate bridge instances, but neither holds state of its own: every
        // bridge method works on the activity's fields.
        wView.addJavascriptInterface(new JavaScriptInterface(), JAVASCRIPT_OBJ);
        wView.addJavascriptInterface(new JavaScriptInterface(), "JSReceiver");

        sPay = new SPay("YOUR_SPAY_APP_ID", "YOUR_SPAY_APP_SECRET", this, strUrl);
        // The result field is itself a JSON string and is parsed a second time to read merOrderNo.
        // If a parse fails, whatever was read before the failure is kept and returnResultSpay
        // still runs, so the result screen opens even then.
        sPay.setSPayListener(new SPay.SPayListener() {
            @Override
            public void onDataLoaded(JSONObject ResultObject) {
                Log.d("Spay", "home: return from service");
                Log.d("Spay", "home: Result: " + ResultObject.toString());
                Log.d("Spay", "home: done result from service");
                String status = "";
                String orderno = "";
                try {
                    status = ResultObject.getString("status");
                    String resultdata = ResultObject.getString("result");
                    JSONObject resultobj = new JSONObject(resultdata);
                    orderno = resultobj.getString("merOrderNo");
                    Log.d("SPAY", "payment status : " + status + " order : " + orderno);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                returnResultSpay(status, orderno);
            }
        });

        // Builds the location callback before any update can be requested; without permission this
        // only shows the rationale, and onResume starts updates once permission is granted.
        initializeLocation();

        // The printers are created before the first page is launched below, so they exist by the
        // time any page can ask to print.
        MyPrintOrder2 = new print_order_v2(MainActivityV2.this);
        MyPrintOrder3 = new print_order_v3(MainActivityV2.this);
        MyPrintBill = new print_bill(MainActivityV2.this);
        MyPrintSummary = new print_summary(MainActivityV2.this);

        Log.d("ZENVALEFNB","message from: "+ message_from);

        // A missing order_id and an empty one are treated alike: both open the sales page.
        if(!order_id.equals("")){
            //got order id: stall messages lead to the merchant page, others to transaction history
            if(message_from.equals("stall")){
                launchPage(getString(R.string.server_url) + "webapp_v2/merchant/index.php?u=" + current_user_id +
                        "&t=" + current_user_session + "&v=2");
            }else{
                launchPage(getString(R.string.server_url) + "webapp_v2/transaction/index.php?u=" + current_user_id +
                        "&t=" + current_user_session + "&v=2");
            }

        }else{
            //normal
            launchPage(getString(R.string.server_url) + "webapp_v2/sales/index.php?u=" + current_user_id +
                    "&t=" + current_user_session + "&v=2");
        }



    }

    private void initDB() {
        //Ignore strictmode
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Creates fnborder_db on first use; the handle stays in myDB for the activity's lifetime.
        myDB = openOrCreateDatabase("fnborder_db", Context.MODE_PRIVATE, null);
    }

    public void getUserDetails(){
        // Only the first row of t_setting is used; extra rows are ignored, and with no row every
        // user field keeps its empty default.
        Cursor c = myDB.rawQuery("SELECT * FROM t_setting",  null );


        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            current_user_id = c.getString(c.getColumnIndex("set_user_id"));
            current_user_session = c.getString(c.getColumnIndex("set_session_id"));
            current_fcm_token = c.getString(c.getColumnIndex("set_fcm_token"));
            login_status = c.getString(c.getColumnIndex("set_is_login"));
            current_user_group = c.getString(c.getColumnIndex("set_user_group"));
            current_full_name = c.getString(c.getColumnIndex("set_user_fullname"));
        }

        // The comparison is case-sensitive: only exactly YES puts the full name into the greeting.
        if (login_status.equals("YES")){
            master_user_name.setText("Ooha, "+ current_full_name+"!");
        }else{
            master_user_name.setText("Ooha!");
        }
        Log.d("LOGIN", "main login status is :"+login_status);
        Log.d("LOGIN", "maine name is :"+current_full_name);

        master_user_email.setText("");

        // Clips the header image to its view outline, so a shaped background such as a circle
        // crops the picture.
        master_user_image.setClipToOutline(true);

        Log.d("ZENVALEFNB", "user cover key: ");

        Log.d("Current User Group:", current_user_group);
        // Any other group, including the empty one left when no row was read, hides the tenant
        // menu and the store entry.
        if (current_user_group.equals("TENANT") || current_user_group.equals("OWNER"))
        {
            ShowBusinessMenuItem();
        }else{
            hideBusinessMenuItem();
        }
    }

    /**
     * Toggles the drawer attached at the right edge; drawer items and the page's openMenu both
     * call it, so the layout's drawer must sit at that edge or DrawerLayout finds no drawer to
     * move.
     */
    public void triggerDrawer()
    {
        if(drawer.isDrawerOpen(Gravity.RIGHT))
            drawer.closeDrawer(Gravity.RIGHT);
        else
            drawer.openDrawer(Gravity.RIGHT);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each page entry loads a server page with the same u, t and v=2 query; the profile entry
        // opens a dialog fragment instead of a page.
        if (id == R.id.nav_main) {
            launchPage(getString(R.string.server_url) + "webapp_v2/sales/index.php?u=" + current_user_id +
                    "&t=" + current_user_session + "&v=2");
        }else if (id == R.id.nav_history) {
            launchPage(getString(R.string.server_url) + "webapp_v2/transaction/index.php?u=" + current_user_id +
                    "&t=" + current_user_session + "&v=2");
        } else if (id == R.id.nav_package) {
            launchPage(getString(R.string.server_url) + "webapp_v2/package/index.php?u=" + current_user_id +
                    "&t=" + current_user_session + "&v=2");
        }
        else if (id == R.id.nav_chat) {
            launchPage(getString(R.string.server_url) + "webapp_v2/chat/main.php?u=" + current_user_id +
                    "&t=" + current_user_session + "&v=2");

        } else if (id == R.id.nav_cart) {
            launchPage(getString(R.string.server_url) + "webapp_v2/cart/index.php?u=" + current_user_id +
                    "&t=" + current_user_session + "&v=2");
        } else if (id == R.id.nav_profile) {
            FragmentManager fm = getSupportFragmentManager();
            FragDialogProfile pf = FragDialogProfile.newInstance();
            pf.show(fm, "f_profile");
        } else if (id == R.id.nav_my_store) {
            launchPage(getString(R.string.server_url) + "webapp_v2/merchant/index.php?u=" + current_user_id +
                    "&t=" + current_user_session + "&v=2");
        }
        // Runs for every item, including profile and unmatched ids; the drawer is open whenever an
        // item can be tapped, so this closes it.
        triggerDrawer();
        return true;
    }

    /**
     * Both ids must exist in the drawer menu: findItem returns null for a missing id, and
     * setVisible would then throw.
     */
    public void ShowBusinessMenuItem(){
        Log.d("Test","Test");
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.tenant_menu).setVisible(true);
        nav_Menu.findItem(R.id.nav_my_store).setVisible(true);
    }

    public void hideBusinessMenuItem(){
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.tenant_menu).setVisible(false);
        nav_Menu.findItem(R.id.nav_my_store).setVisible(false);
    }

    private void returnResultSpay(String status, String orderno) {

        Log.d("ZENVALEFNB", "return :" + status);
        // The order number passed on is the MD5 hex of mOrderNo, which wallet_payment set before
        // the payment started.
        pop_success_payment(status,md5(mOrderNo));

    }

    /**
     * Request code 888 routes the result screen's answer to the payment branch of
     * onActivityResult, where a REFRESH action reloads the transaction history.
     */
    public void pop_success_payment(String status, String orderno){
        Intent pop_success = new Intent(MainActivityV2.this,ActivityResultOrder.class);
        pop_success.putExtra("mOrderNo",orderno);
        startActivityForResult(pop_success,888);
    }

    /**
     * Central loader: shows the WebView, hides the retry button and records the URL so the retry
     * button can reload it.
     */
    public  void launchPage(String currentUrl)
    {
        wView.setVisibility(View.VISIBLE);
        button_retry.setVisibility(View.GONE);
        webUrl = currentUrl;
        wView.loadUrl(currentUrl);
        // the query carries the session token, so only the path is logged
        Log.d("ZENVALEFNB", "urlStr: " + Uri.parse(webUrl).getPath());
    }

    public  void jumpToQRPage(String api_store_id)
    {
        wView.setVisibility(View.VISIBLE);
        button_retry.setVisibility(View.GONE);
        // The chained assignment both loads the URL and stores it in webUrl for retry. Example:
        // store id 7 gives shop_product.php with mode=A, sid=7 and a title that decodes to I Am
        // Here. The store id is not encoded, so it must already be URL-safe.
        String newUrl = webUrl = getString(R.string.server_url) + "webapp_v2/sales/shop_product.php?u=" + current_user_id +
                "&t=" + current_user_session + "&v=2&mode=A&sid=" + api_store_id + "&title=I%20Am%20Here&from=shop";
        wView.loadUrl(newUrl);
        Log.d("ZENVALEFNB", "got to store with qr table: 1" + Uri.parse(webUrl).getPath());
    }

    public void redeem_item(String item_id,String mode,String table_no){
        wView.setVisibility(View.VISIBLE);
        button_retry.setVisibility(View.GONE);
        // Item id, mode and table number are appended as given, so they must be URL-safe; the URL
        // is also kept in webUrl for retry.
        String newUrl = webUrl = getString(R.string.server_url) + "webapp_v2/package/index.php?u=" + current_user_id +
                "&t=" + current_user_session + "&v=2&item_id="+item_id+"&mode="+mode+"&table_no="+table_no;
        wView.loadUrl(newUrl);
        Log.d("ZENVALEFNB", "got to store with qr table: 1" + Uri.parse(webUrl).getPath());


    }


    public void openWeb(String url){
        // Opens the URL in the separate SlideWebPage activity, passed as the url extra, rather
        // than in this WebView.
        Intent i = new Intent(getApplicationContext(),SlideWebPage.class);
        i.putExtra("url",url);
        startActivity(i);
    }

    /**
     * Opens the same dialog as the drawer's profile entry, tagged f_profile; the bridge reaches it
     * only through runOnUiThread, because fragment transactions belong on the main thread.
     */
    public void open_profile(){
        FragmentManager fm = getSupportFragmentManager();
        FragDialogProfile pf = FragDialogProfile.newInstance();
        pf.show(fm, "f_profile");

    }

    private void initializeLocation(){
        // The callback is only built here; startLocationUpdates registers it, and onPause removes
        // it by the same reference.
        mCallback = new LocationCallback(){
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if(locationResult == null){
                    Log.d("LOCATION","locationResult null");
                    return;
                }
                Log.d("LOCATION","received " + locationResult.getLocations().size()+" locations");
                // A batch can hold several fixes listed oldest to newest, so after the loop the
                // shared fields hold the newest one.
                for(Location loc: locationResult.getLocations()){
                    lastLatitude = String.valueOf(loc.getLatitude());
                    lastLongitude = String.valueOf(loc.getLongitude());
                }
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                Log.d("LOCATION","locationAvailability is "+locationAvailability.isLocationAvailable());
                super.onLocationAvailability(locationAvailability);
            }
        };
        if(checkPermissions()){
            locationWizardry();
        }else{
            showRationale();
        }
    }
    /**
     * Both coarse and fine location must be granted; coarse alone counts as no permission and
     * leads to the rationale dialog.
     */
    private boolean checkPermissions(){
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }
    @SuppressWarnings("MissingPermission")
    protected void startLocationUpdates() {
        // A null looper delivers callbacks on the calling thread's looper, here the main thread.
        // It needs fusedClient, mRequest and mCallback already set.
        fusedClient.requestLocationUpdates(mRequest, mCallback, null);
    }
    @SuppressWarnings("MissingPermission")
    private void locationWizardry(){

        // The client is created only here, so fusedClient stays null until permission exists;
        // onResume and onPause check for that null.
        fusedClient = LocationServices.getFusedLocationProviderClient(this);

        // Seeds the fields at once from the last known fix; the fix can be null on a device with
        // no recent location, and then the fields wait for the first update.
        fusedClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>(){
            @Override
            public void onSuccess(Location location) {
                if(location != null){
                    lastLatitude = String.valueOf(location.getLatitude());
                    lastLongitude = String.valueOf(location.getLongitude());
                    Log.d("TEST","CURR LOC: "+lastLatitude+","+lastLongitude);
                }
            }
        });
        // Must run before the settings check and startLocationUpdates, because both read mRequest.
        createLocRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mRequest);

        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task1 = client.checkLocationSettings(builder.build());

        // If location settings fall short in a way the user can change, a system dialog opens
        // under request code 500; onActivityResult acts only on codes 99 and 888, so that answer
        // matters only through later updates.
        task1.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if(e instanceof ResolvableApiException){

                    try{
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(MainActivityV2.this,500);

                    }catch (IntentSender.SendIntentException ex){

                    }
                }
            }
        });
        // Updates are requested right away, without waiting for the settings check to finish.
        startLocationUpdates();
    }
    protected void createLocRequest(){
        // Asks for a fix every 10 s, accepts them no faster than every 5 s even when other apps
        // request more often, and uses high accuracy.
        mRequest = new LocationRequest();
        mRequest.setInterval(10000);
        mRequest.setFastestInterval(5000);
        mRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }
    private void showRationale(){
        // Allow asks for both permissions under request code 2. A grant takes effect through
        // onResume, which runs again after the system permission dialog closes.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage("Ooha need to access your location for better service.")
                .setPositiveButton("Allow",((dialogInterface, i) -> {
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    },2);
                    dialogInterface.dismiss();
                }))
                .create();
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, which removes the updates, so fixes are collected only while the
        // screen is in the foreground.
        if(checkPermissions()){
            // permission may have been granted after onCreate, before the client was set up
            if (fusedClient == null) {
                locationWizardry();
            } else {
                startLocationUpdates();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //remove location effected by activity
        if (fusedClient != null) {
            // mCallback is the same object registered in startLocationUpdates, which is what lets
            // this call find the request and stop it.
            fusedClient.removeLocationUpdates(mCallback);
        }
    }



    /**
     * Returns the digest as 32 lowercase hex characters, two per byte, or an empty string on
     * NoSuchAlgorithmException; a null input throws NullPointerException at getBytes.
     */
    public static final String md5(String string) {

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, UTF-8 on Android, so non-ASCII text is
            // hashed as its UTF-8 bytes.
            md.update(string.getBytes());
            byte[] messageDigest = md.digest();

            //Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF maps the signed byte to 0..255, so byte -1 becomes 255 and
                // prints ff rather than ffffffff; byte 10 prints a, and the loop pads it to 0a.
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


    /**
     * Starts the table scanner for a package redemption, passing item_id and mode through the
     * scanner so they come back in its result.
     */
    public  void scan_table_redeem(String item_id, String mode) {
        // login_status was read once in onCreate and is not reread here, so logging in elsewhere
        // does not change it until the activity is recreated.
        if (login_status.equals("YES")){
            // Runtime camera permission exists only above API 22; when it is missing, this call
            // only asks for it, and the user must start the scan again after granting.
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1){
                if(!checkIfAlreadyhavePermission()){
                    requestForSpecificPermission();
                }else{
                    Intent i = new Intent(MainActivityV2.this,ActivityQRScanner.class);
                    i.putExtra("item_id",item_id);
                    i.putExtra("mode",mode);
                    startActivityForResult(i,99);
                }
            }
            else{
                // On API 22 and below the scanner opens directly, here without the item and mode
                // extras.
                Intent i = new Intent(MainActivityV2.this,ActivityQRScanner.class);
                startActivityForResult(i,99);
            }
        }else{
            Toast.makeText(getApplicationContext(),"Please login to Zenvale Account.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same login and camera gate as scan_table_redeem, but for a plain table scan that passes no
     * item or mode to the scanner.
     */
    public void check_camera_pop() {
        if (login_status.equals("YES")){
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1){
                if(!checkIfAlreadyhavePermission()){
                    requestForSpecificPermission();
                }
                else{
                    pop_cameraV2();
                }
            }
            else{
                pop_cameraV2();
            }
        }else{
            Toast.makeText(getApplicationContext(),"Please login to Zenvale Account.",Toast.LENGTH_SHORT).show();
        }
    }

    public void pop_cameraV2( ){
        Intent i = new Intent(MainActivityV2.this,ActivityQRScanner.class);
        startActivityForResult(i,99);
    }

    /**
     * Activity.checkSelfPermission exists only from API 23, which is why both callers reach this
     * only above LOLLIPOP_MR1.
     */
    private boolean checkIfAlreadyhavePermission() {
        int result = checkSelfPermission(Manifest.permission.CAMERA);
        return result == PackageManager.PERMISSION_GRANTED;
    }
    private void requestForSpecificPermission() {
        // Request code 101; the toast appears together with the system dialog, not after the user
        // answers.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 101);
        Toast.makeText(getApplicationContext(),"Please enable camera access in your phone setting..",Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("ZENVALEFNB", "main act on activity result : " + requestCode +" ,result code: "+resultCode);

        // Both scanner launchers use code 99; other codes, such as 500 from the location settings
        // dialog, fall through with no action.
        if(requestCode == 99) { //following are qr scanner activity result

            if (resultCode == RESULT_OK) {
                //data is from scan
                String qrCode = data.getStringExtra("qrCode");
                data.getStringExtra("action");
                // A RESULT_OK reply must carry data; the scanner's item_id and mode are copied
                // into the activity fields before the table check.
                item_id = data.getStringExtra("item_id");
                mode = data.getStringExtra("mode");

                Log.d("ZENVALEFNB", "mode : " + mode+" ,item_id: "+item_id);
                get_qr_data_v2(qrCode,item_id,mode);
            }

        } else if (requestCode == 888) { //following are payment result
            // Code 888 comes from pop_success_payment; only the action REFRESH navigates, and any
            // other action leaves the current page as it is.
            if (resultCode == RESULT_OK) {

                Log.d("REFRESH", "REFRESH" +resultCode+requestCode);
                String action = data.getStringExtra("action");
                if(action.equals("REFRESH")){
                    Log.d("REFRESH", "11" +resultCode+requestCode);
                    backHistory();

                }
                Log.d("REFRESH", "22" +resultCode+requestCode);
            }
        }
    }

    /**
     * Used after a payment result that asks for REFRESH.
     */
    private void backHistory() {
        launchPage(getString(R.string.server_url) + "webapp_v2/transaction/index.php?u=" + current_user_id +
                "&t=" + current_user_session + "&v=2");
    }


    /**
     * Reached from the page's toHome, which posts it to the main thread first.
     */
    public void backHome(){
        launchPage(getString(R.string.server_url) + "webapp_v2/sales/index.php?u=" + current_user_id +
                "&t=" + current_user_session + "&v=2");
    }


    /**
     * Confirms a scanned table code with the server, then shows the table number and navigates
     * only after the user accepts it.
     */
    public void get_qr_data_v2(String qrcode, final String item_id, final String mode) {
        Log.d("ZENVALEFNB", "get_qr_data_v2 , mode: "+ mode+" ,item_id: "+item_id+" ,qrcode: "+qrcode);

        // The dialog cannot be cancelled, so the user waits until the background thread posts
        // back; the UI runnable dismisses it on every outcome, failures included.
        final ProgressDialog progressDialog = new ProgressDialog(MainActivityV2.this);
        progressDialog.setTitle("Loading....");
        progressDialog.setMessage("Please Wait");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // the request runs off the screen's thread; its answer is shown back on it
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean api_status;
                String api_message, api_store_id;
                api_status = false;
                api_message="";
                api_store_id="";

                String jsonS;

                String getqrdataUrl = "";
                // The scanned text is encoded because it is arbitrary content; the session id goes
                // as s here, not t.
                getqrdataUrl = getString(R.string.server_url) + "apiv3/set_selected_table.php?u=" + current_user_id +
                        "&s=" + current_user_session + "&table=" + Uri.encode(qrcode);
                try{
                    Log.d("ZENVALEFNB",Uri.parse(getqrdataUrl).getPath());
                    URL url = new URL(getqrdataUrl);
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    InputStream iStream = conn.getInputStream();
                    BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
                    Log.d("ZENVALEFNB", "Connected Server");
                    StringBuilder strBuild = new StringBuilder();
                    String line="";
                    while ((line = bReader.readLine()) != null) {
                        strBuild.append(line);
                    }

                    jsonS =  strBuild.toString();
                    conn.disconnect();
                    iStream.close();
                    strBuild.delete( 0, strBuild.length() );
                    Log.d("ZENVALEFNB", "Disconnected Server");

                    JSONObject jObject = new JSONObject(jsonS);
                    // Expects an object with a set_table array; a body without that key throws
                    // JSONException, which is caught below, and the scan then counts as failed.
                    JSONArray sessionArray = jObject.getJSONArray("set_table");

                    // Each element overwrites the result, so the last one decides. Example: one
                    // element with status YES, message T5 and store_id 12 gives found true, table
                    // T5, store 12; an empty array keeps found false and an empty message.
                    for(int j=0; j < sessionArray.length(); j++){
                        JSONObject contentObject = sessionArray.getJSONObject(j);

                        // Only exactly YES counts as success; yes or true mean failure.
                        if(contentObject.getString("status").equals("YES")){
                            api_status = true;
                        }else{
                            api_status = false;
                        }
                        api_message = contentObject.getString("message");
                        api_store_id = contentObject.getString("store_id");
                        Log.d("ZENVALEFNB",
                                "status: "+contentObject.getString("status")
                                        +", message: "+api_message +" qr data store id: "+api_store_id
                        );
                    }

                } catch (MalformedURLException e) {
                    Log.e("ZENVALEFNB", "URL Malformed ", e);
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    Log.e("ZENVALEFNB", "Protocal Exception ", e);
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.e("ZENVALEFNB", "IO Exception ", e);
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e("ZENVALEFNB", "Exception ", e);
                    e.printStackTrace();
                }

                // Copied into finals so the UI runnable can read them; if an exception struck
                // midway, whatever was set before it is what the dialog shows.
                final boolean found = api_status;
                final String table_no = api_message;
                final String store_id = api_store_id;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // On success the table number is shown, and navigation waits for the
                        // positive button.
                        if(found)
                        {
                            //Alert
                            new android.app.AlertDialog.Builder(MainActivityV2.this)
                                    .setTitle("Your Table Number")
                                    .setMessage(table_no)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Both item and mode must be non-empty to redeem a
                                            // package; otherwise the shop of the returned store
                                            // opens.
                                            if(!item_id.isEmpty() && !mode.isEmpty()){
                                                //redeem item : package list
                                                redeem_item(item_id,mode,table_no);
                                            }else{
                                                //go to shop
                                                jumpToQRPage(store_id);

                                            }

                                        }
                                    })
                                    .show();
                            Log.d("ZENVALEFNB","item:"+item_id);
                            Log.d("ZENVALEFNB","mode:"+mode);
                            Log.d("ZENVALEFNB","api_message:"+table_no);

                        }else{
                            //Alert
                            new android.app.AlertDialog.Builder(MainActivityV2.this)
                                    .setTitle("Fail to Select Table")
                                    .setMessage(table_no)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        // The button only closes the dialog; the user stays on the
                                        // current page and can scan again.
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Swaps between the WebView and the retry button as loads start, finish or fail, and keeps
     * navigation on the server's host.
     */
    public class myWebClient  extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d("ZENVALEFNB", "Page Start:" + Uri.parse(url).getPath());
            // A reload started by the retry button hides the button again here.
            button_retry.setVisibility(View.GONE);
            wView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d("ZENVALEFNB", "Page Finished:" + Uri.parse(url).getPath());
            button_retry.setVisibility(View.GONE);
            wView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This form reports failures of the main resource. It replaces the page with the retry
            // button, which reloads webUrl rather than failingUrl, so a failed link followed
            // inside the page retries the last launched page.
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("ZENVALEFNB", "Page Error:" + errorCode);
            button_retry.setVisibility(View.VISIBLE);
            wView.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every branch returns true, so the WebView never follows a link by itself: server
            // links are loaded explicitly, and any other link goes to another app or nowhere.
            if (isServerUrl(url)) {
                view.loadUrl(url);
            } else {
                try {
                    // A link no installed app can open, such as an unknown scheme, is only logged.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.d("ZENVALEFNB", "No handler for: " + Uri.parse(url).getScheme());
                }
            }
            return true;
        }

        /**
         * Compares only scheme and host, ignoring case, port and path. Example: an https link on
         * the server's host stays in the WebView, while a link to another host, or a tel: or
         * mailto: link, is handed out.
         */
        private boolean isServerUrl(String url) {
            Uri target = Uri.parse(url);
            String scheme = target.getScheme();
            String host = target.getHost();
            String serverHost = Uri.parse(getString(R.string.server_url)).getHost();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && host != null && host.equalsIgnoreCase(serverHost);
        }

    }

    @Override
    public void onBackPressed() {
        // BACK never walks the WebView's history: the first press sets the flag and shows a toast,
        // and only a second press within 2000 ms closes the activity.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }

    private class JavaScriptInterface {
        @JavascriptInterface
        public String getAppLocation()
        {
            // Adding a char to a String concatenates, so the page gets text such as 3.14;101.7;
            // before any fix both fields are null and it gets null;null.
            return lastLatitude + ';' + lastLongitude;
        }

        @JavascriptInterface
        public void wallet_payment(final String action, final String merchantId, final String orderDate, final String orderAmount, final String description, final String merOrderNo)
        {
            Log.d("Payment Gateway", "Action: " + action + " ,Order ID: " + merOrderNo
                    + ", Merchant ID: " + merchantId + " ,Order date: " + orderDate + " ,Order Amount: " + orderAmount +
                    " ,Description: " + description);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            String currentDateandTime = sdf.format(new Date());
            String merOrderNoAruto = "K" + currentDateandTime;
            // orderAmount must be a plain decimal such as 12.50, which becomes 12.5f; unparsable
            // text throws NumberFormatException before the payment starts.
            float payAmount = Float.parseFloat(orderAmount);
            // Stored before the order is placed so the result listener can hash it for the result
            // screen; a second payment started before the first returns overwrites it.
            mOrderNo = merOrderNo;
            sPay.placeOrderSP(merchantId, merOrderNo, payAmount, description);

        }

        @JavascriptInterface
        public void toLogin()
        {
            // Opens the login screen on top of this one; this activity stays, and the user fields
            // are not reread when the user comes back.
            Intent intent = new Intent(getApplicationContext(), login.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void openProfilePage(){
            // the page calls from its bridge thread; views and dialogs need the screen's thread
            runOnUiThread(new Runnable() {
                public void run() {
                    open_profile();
                }
            });
        }

        @JavascriptInterface
        public void scanQR()
        {
            Log.d("ZENVALESCANNER","OPEN SCANNER 111");
            // check_camera_pop may show a toast or start an activity for result, so it is posted
            // to the main thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    check_camera_pop();
                }
            });
        }

        @JavascriptInterface
        public void scanTableQR(String item_id,String mode)
        {
            Log.d("ZENVALESCANNER","here1");
            // item_id and mode are effectively final parameters, which lets the runnable capture
            // them.
            runOnUiThread(new Runnable() {
                public void run() {
                    scan_table_redeem(item_id,mode);
                }
            });
        }

        @JavascriptInterface
        public void openMenu()
        {
            Log.d("ZENVALEFNB", "OPEN MENU");
            // The drawer is a view, so toggling it must happen on the main thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    triggerDrawer();
                }
            });
        }

        @JavascriptInterface
        public void openWebPage(String url)
        {
            Log.d("ZENVALEFNB", "here2");
            // Called directly, without runOnUiThread, because it only builds an intent for the
            // other activity.
            openWeb(url);

        }


        @JavascriptInterface
        public void printRedeemOrder(String order_id, String item_id,String redeem_id) {
            Log.d("ZENVALEFNB", "call init (Redeem)");
            // Positions matter: get_redeem_order reads the order id from 0, the comma-separated
            // item ids from 1 and the redeem id from 3.
            String[] orderParams = {order_id, item_id,"PACKAGE",redeem_id};
            Log.d("ZENVALEFNB", Arrays.toString(orderParams));

            // Started with execute on the bridge thread; onPreExecute runs on the calling thread,
            // and this task's onPreExecute touches no views.
            new get_redeem_order().execute(orderParams);
        }

        @JavascriptInterface
        public void print_bill_receipt(String order_id, String cash_received,String cash_balance) {
            Log.d("ZenvalePrinting", " print_bill_receipt call init");
            // Kept on the activity as well as passed to the task, so the values outlive it;
            // get_bill builds its request from the order id alone.
            this_order_id = order_id;
            this_cash_received = cash_received;
            this_cash_balance = cash_balance;
            Log.d("ZenvalePrinting", "this_order_id" + this_order_id);
            Log.d("ZenvalePrinting", "this_cash_received" + this_cash_received);
            Log.d("ZenvalePrinting", "this_cash_balance" + this_cash_balance);
            String[] orderParams = {this_order_id,this_cash_received,this_cash_balance};
            UtilitiesHandler.executeOnUiThread(MainActivityV2.this, new get_bill(), orderParams);
        }

        @JavascriptInterface
        public void print_summary(String store_id, String date_selected, String mode_selected,String status_selected,String payment_selected) {
            Log.d("ZenvalePrinting", "print summary call init");
            this_summary_store_id = store_id;
            this_date_selected = date_selected;
            this_mode_selected = mode_selected;
            this_status_selected = status_selected;
            this_payment_selected = payment_selected;

            // Argument order must match the query get_summary builds: store, date, mode, status,
            // payment.
            UtilitiesHandler.executeOnUiThread(MainActivityV2.this, new get_summary(), store_id, date_selected, mode_selected, status_selected, payment_selected);
        }

        @JavascriptInterface
        public void toPrint(String order_id, String category_id, String item_id) {
            Log.d("ZenvalePrinting", "call init");
            // this_order_id and this_category_id also feed get_order_async, which reads them from
            // the activity instead of from its parameters.
            this_order_id = order_id;
            this_category_id = category_id;
            this_item_id = item_id;

            String[] orderParams = {this_order_id, this_category_id, this_item_id};

            UtilitiesHandler.executeOnUiThread(MainActivityV2.this, new get_order_async_v2(), orderParams);
        }
        @JavascriptInterface
        public void toHome(){
            runOnUiThread(new Runnable() {
                public void run() {
                    backHome();
                }
            });
        }
    }

    /**
     * Fetches a daily summary as JSON behind a progress dialog that cannot be cancelled, then
     * hands it to MyPrintSummary.
     */
    public class get_summary extends AsyncTask<String, Void, Void> {
        JSONObject jObject_Order;
        ProgressDialog pDialog = null;
        String orderId = "";
        String cash = "";
        String balance = "";
        Boolean isRetrieved = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(MainActivityV2.this);
            pDialog.setTitle("Retrieving Order Info");
            pDialog.setMessage("Please Wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(String... strings) {
            // The first three arguments are kept on the task under these names; the request below
            // uses all five positions.
            orderId = strings[0];
            cash = strings[1];
            balance = strings[2];

            // Each value is encoded, so a date or status with spaces or & stays a single query
            // value.
            String cloud_link = getString(R.string.server_url) + "print_daily_summary.php?store_id=" + Uri.encode(strings[0])
                    + "&order_date=" + Uri.encode(strings[1])+ "&order_mode="+Uri.encode(strings[2])+"&order_status="+Uri.encode(strings[3])
                    + "&payment_mode="+ Uri.encode(strings[4]);


            try {
                Log.d("GetDocument", "Start" + cloud_link);
                try {
                    Log.d("GetDocument", "Connect: " + cloud_link);
                    URL url = new URL(cloud_link);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // setConnectTimeout bounds only the connect phase, at 5 s; reading uses the
                    // connection's default.
                    connection.setConnectTimeout(5000);
                    InputStream is = connection.getInputStream();

                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String line;
                    Log.d("GetDocument", "Connected");
                    StringBuilder sb = new StringBuilder();
                    while ((line  = br.readLine()) != null){
                        sb.append(line);
                    }
                    String json_string = sb.toString();
                    connection.disconnect();
                    is.close();
                    sb.delete( 0, sb.length() );

                    Log.d("GetDocument", "Content Return: " + json_string);


                    // isJSONValid also accepts an array, but new JSONObject then throws on it; the
                    // catch below swallows that, so a body such as [1,2] leaves isRetrieved false
                    // and nothing prints.
                    if (isJSONValid(json_string)){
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

        @Override
        protected void onPostExecute(Void args) {
            if(isRetrieved) {
                // Printing runs on AsyncTask's default executor, off the main thread, while the
                // dialog is dismissed straight away.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        MyPrintSummary.preparePrint(jObject_Order);
                    }
                });
            }
            // Dismissed whether or not anything was fetched, so a failure shows only as a missing
            // printout.
            pDialog.dismiss();
        }

        /**
         * True when the text parses as a JSON object or, failing that, as a JSON array; an empty
         * string fails both.
         */
        public boolean isJSONValid(String test) {
            try {
                new JSONObject(test);
            } catch (JSONException ex) {
                try {
                    new JSONArray(test);
                } catch (JSONException ex1) {
                    return false;
                }
            }
            return true;
        }
    }


    /**
     * Fetches one receipt per comma-separated item id and prints each in turn; unlike the other
     * print tasks, it shows no progress dialog.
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
        protected Void doInBackground(String... strings) {

            orderId = strings[0];
            itemIds = strings[1];
            redeemID = strings[3];
            Log.d("ZENVALEFNB","order ID:"+orderId+"itemID:"+itemIds+"redeem ID:"+redeemID);

            // split keeps an empty input as one empty element, so an empty list still makes one
            // request with an empty item_id; "3,7" makes two requests, and a trailing comma adds
            // none.
            ArrayList<String> idArray = new ArrayList<>(Arrays.asList(itemIds.split(",")));

            for(int u = 0; u < idArray.size(); u++){

                String itemId = idArray.get(u);

                String cloud_link = getString(R.string.server_url) + "receipt_order_print.php?order_id=" + Uri.encode(orderId)
                        + "&item_id=" + Uri.encode(itemId) + "&redeem_id=" + Uri.encode(redeemID);

                try {
                    Log.d("GetDocument", "Start");
                    try {
                        Log.d("GetDocument", "Connect: " + cloud_link);
                        URL url = new URL(cloud_link);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(5000);
                        InputStream is = connection.getInputStream();

                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        String line;
                        Log.d("GetDocument", "Connected");
                        StringBuilder sb = new StringBuilder();
                        while ((line  = br.readLine()) != null){
                            sb.append(line);
                        }
                        String json_string = sb.toString();
                        connection.disconnect();
                        is.close();
                        sb.delete( 0, sb.length() );

                        Log.d("GetDocument", "Content Return: " + json_string);

                        if (isJSONValid(json_string)){
                            JSONObject tempOrder = new JSONObject(json_string);
                            // Responses that fail the check or throw are skipped, so orderArray
                            // can be shorter than the id list; it keeps request order.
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

                // Set after every id, whatever the outcome, so any run ends with isRetrieved true;
                // the print loop then works on whatever was collected, possibly nothing.
                isRetrieved = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            if(isRetrieved) {
                // Unlike the other tasks, printing here runs inside onPostExecute on the main
                // thread, one preparePrint call per collected response.
                for(int i = 0; i < orderArray.size(); i++){
                    JSONObject orderObject = orderArray.get(i);
                    try {
                        // The item id is only logged; a response without order_item is still
                        // printed after its exception is caught.
                        JSONObject itemObject = orderObject.getJSONObject("order_item");
                        Log.w("PRINTING_ORDER", "Printing Item Id: " + itemObject.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    MyPrintOrder3.preparePrint(orderObject);
                }
            }
        }

        public boolean isJSONValid(String test) {
            try {
                new JSONObject(test);
            } catch (JSONException ex) {
                try {
                    new JSONArray(test);
                } catch (JSONException ex1) {
                    return false;
                }
            }
            return true;
        }
    }


    /**
     * Fetches one bill as JSON for print_bill_receipt behind a progress dialog that cannot be
     * cancelled, then hands it to MyPrintBill.
     */
    public class get_bill extends AsyncTask<String, Void, Void> {
        JSONObject jObject_Order;
        ProgressDialog pDialog = null;
        String orderId = "";
        String cash = "";
        String balance = "";
        Boolean isRetrieved = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(MainActivityV2.this);
            pDialog.setTitle("Retrieving Order Info");
            pDialog.setMessage("Please Wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(String... strings) {
            // cash and balance are kept on the task but not sent; the request names only the user,
            // the token and the order id.
            orderId = strings[0];
            cash = strings[1];
            balance = strings[2];

            // Print requests send current_fcm_token as t, while page URLs send the session id in
            // that place.
            String cloud_link = getString(R.string.server_url) + "print_bill_receipt.php?u=" + Uri.encode(current_user_id)
                    + "&t=" + Uri.encode(current_fcm_token)+ "&order_id="+Uri.encode(orderId);

            try {
                // the query carries the token, so only the path is logged
                Log.d("GetDocument", "Start" + Uri.parse(cloud_link).getPath());
                try {
                    Log.d("GetDocument", "Connect: " + Uri.parse(cloud_link).getPath());
                    URL url = new URL(cloud_link);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(5000);
                    InputStream is = connection.getInputStream();

                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String line;
                    Log.d("GetDocument", "Connected");
                    StringBuilder sb = new StringBuilder();
                    while ((line  = br.readLine()) != null){
                        sb.append(line);
                    }
                    String json_string = sb.toString();
                    connection.disconnect();
                    is.close();
                    sb.delete( 0, sb.length() );

                    Log.d("GetDocument", "Content Return: " + json_string);


                    // An array body passes this check but fails JSONObject parsing, and the catch
                    // turns that into no print.
                    if (isJSONValid(json_string)){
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

        @Override
        protected void onPostExecute(Void args) {
            if(isRetrieved) {
                // preparePrintBill runs off the main thread on AsyncTask's default executor.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        MyPrintBill.preparePrintBill(jObject_Order);
                    }
                });
            }
            pDialog.dismiss();
        }

        /**
         * Same object-or-array check as in the other fetch tasks; each task keeps its own copy.
         */
        public boolean isJSONValid(String test) {
            try {
                new JSONObject(test);
            } catch (JSONException ex) {
                try {
                    new JSONArray(test);
                } catch (JSONException ex1) {
                    return false;
                }
            }
            return true;
        }
    }


    /**
     * Fetches one order receipt for toPrint, narrowed by category and item, and hands it to
     * MyPrintOrder3 behind a progress dialog that cannot be cancelled.
     */
    public class get_order_async_v2 extends AsyncTask<String, Void, Void> {
        JSONObject jObject_Order;
        ProgressDialog pDialog = null;
        String orderId = "";
        String categoryId = "";
        String itemId = "";
        Boolean isRetrieved = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(MainActivityV2.this);
            pDialog.setTitle("Retrieving Order Info");
            pDialog.setMessage("Please Wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(String... strings) {

            orderId = strings[0];
            categoryId = strings[1];
            itemId = strings[2];

            // All values are encoded; an empty category or item is sent as an empty parameter
            // rather than left out.
            String cloud_link = getString(R.string.server_url) + "receipt_order_print.php?u=" + Uri.encode(current_user_id)
                    + "&t=" + Uri.encode(current_fcm_token) + "&order_id=" + Uri.encode(orderId) + "&category_id=" + Uri.encode(categoryId)
                    + "&item_id=" + Uri.encode(itemId);

            try {
                Log.d("GetDocument", "Start");
                try {
                    // the query carries the token, so only the path is logged
                    Log.d("GetDocument", "Connect: " + Uri.parse(cloud_link).getPath());
                    URL url = new URL(cloud_link);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(5000);
                    InputStream is = connection.getInputStream();

                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String line;
                    Log.d("GetDocument", "Connected");
                    StringBuilder sb = new StringBuilder();
                    while ((line  = br.readLine()) != null){
                        sb.append(line);
                    }
                    String json_string = sb.toString();
                    connection.disconnect();
                    is.close();
                    sb.delete( 0, sb.length() );

                    Log.d("GetDocument", "Content Return: " + json_string);


                    // Only a body that parses as a JSON object sets isRetrieved; anything else
                    // ends without a print and without a message.
                    if (isJSONValid(json_string)){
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

        @Override
        protected void onPostExecute(Void args) {
            if(isRetrieved) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The same printer that get_redeem_order uses, but called off the main
                        // thread here.
                        MyPrintOrder3.preparePrint(jObject_Order);
                    }
                });
            }
            pDialog.dismiss();
        }

        public boolean isJSONValid(String test) {
            try {
                new JSONObject(test);
            } catch (JSONException ex) {
                try {
                    new JSONArray(test);
                } catch (JSONException ex1) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Fetches order info and prints it through MyPrintOrder2; unlike the other print tasks, it
     * reports a failed fetch with a toast.
     */
    public class get_order_async extends AsyncTask<String, Integer, Void> {
        ProgressDialog pDialog;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        JSONObject jObject_Order;
        boolean connection_ok = false;
        boolean valid_session = false;
        boolean server_info_success = false;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pDialog = new ProgressDialog(MainActivityV2.this);
            pDialog.setTitle("Getting Order Info");
            pDialog.setMessage("Please Wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
            connection_ok = false;
        }

        @Override
        protected Void doInBackground(String... strings)
        {
            // Only the item id comes from the arguments; order and category are read from
            // this_order_id and this_category_id, so those fields must be set before this task
            // runs.
            String item_id = strings[0];

            String cloud_link = getString(R.string.server_url) + "webapp_v2/print_json/order_info.php?u=" + Uri.encode(current_user_id)
                    + "&t=" + Uri.encode(current_fcm_token) + "&order_id=" + Uri.encode(this_order_id) + "&category_id=" + Uri.encode(this_category_id)
                    + "&item_id=" + Uri.encode(item_id);
            try {
                Log.d("GetDocument", "Start");
                try {
                    // the query carries the token, so only the path is logged
                    Log.d("GetDocument", "Connect: "+ Uri.parse(cloud_link).getPath());
                    URL url = new URL(cloud_link);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(5000);
                    InputStream is = connection.getInputStream();

                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String line;
                    Log.d("GetDocument", "Connected");
                    StringBuilder sb = new StringBuilder();
                    while ((line  = br.readLine()) != null){
                        sb.append(line);
                    }
                    String json_string = sb.toString();
                    connection.disconnect();
                    is.close();
                    sb.delete( 0, sb.length() );

                    Log.d("GetDocument", "Content Return: " + json_string);

                    jObject_Order = new JSONObject(json_string);

                    JSONArray jArray_content_document;
                    // The body must hold an order_info array; a missing key or a body that is not
                    // an object throws and is caught, leaving both flags false.
                    jArray_content_document = jObject_Order.getJSONArray("order_info");
                    // Both flags turn true once any element is an object; an empty array leaves
                    // them false, which shows the Fail toast and skips printing.
                    for(int i=0; i<jArray_content_document.length(); i++) {
                        Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                        try {
                            jArray_content_document.getJSONObject(i);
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
            } catch (Exception q){
                Log.e("GetDocument", "Connection Fail: ", q);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void args)
        {
            // The dialog closes first. connection_ok and server_info_success are always set
            // together, so exactly one happens: the Fail toast or the print.
            pDialog.dismiss();
            if (!connection_ok){

                Toast toast = Toast.makeText(getApplicationContext(), "Fail", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }

            if(server_info_success){

                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The whole response object, not only its order_info array, goes to the
                        // printer, off the main thread.
                        MyPrintOrder2.print(jObject_Order);
                    }
                });

            }
        }
    }
}

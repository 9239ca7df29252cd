/*
 * Receives Firebase data messages, copies known keys from the data map into instance fields, and
 * branches on the action value. Depending on the action it posts a notification that opens
 * MainActivityV2, sends a local broadcast, sets the launcher badge through ShortcutBadger, or
 * starts an AsyncTask. Each task fetches JSON from the server in R.string.server_url and passes it
 * to a print helper. onCreate must run first: it opens the local database fnborder_db, reads the
 * user's id, session and token from t_setting, and builds the print helpers the tasks use.
 * onDestroy closes the database.
 */
package my.com.zalretec.saradisefoodorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.util.Strings;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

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
import java.util.Map;
import java.util.Random;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are shared across messages on one service instance. The message_* fields are reset at the
 * start of each message. The this_* fields are overwritten only when a print is started, and the
 * async tasks read them.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCM Service";

    /**
     * Channel id for API 26 and up. Both notification methods pass it to the builder and create
     * the channel before each notify; creating it again with the same id does not add a second
     * channel.
     */
    private static final String NOTIFICATION_CHANNEL = "my.com.zalretec.zalretec.foodorder";

    private NotificationManager mNotificationManager;

    /**
     * All three helpers are built once in onCreate with the application context. get_order_async
     * uses MyPrintOrder, which onDestroy also calls closeBT on. get_order_async_v2 uses
     * MyPrintOrder3, and get_bill_to_print uses MyPrintBill.
     */
    print_order_v2 MyPrintOrder;
    print_order_v3 MyPrintOrder3;
    print_bill MyPrintBill;

    private static final int NOTIFICATION_ID = 6578;
    private static final int REQUEST_CODE = 1;
    /**
     * get_user_info fills these from the first row of t_setting. If the table has no rows they
     * stay empty strings. The id and token go into the get_order_async URL, and the id and session
     * into getStallName's URL.
     */
    String current_user_id="";
    String current_user_session="";
    String current_user_token="";
    /**
     * Filled from the message's data map by exact key match, so a key that is absent leaves the
     * field empty.
     */
    String message_action="";
    String message_order_id="";
    String message_item_id="";
    String message_stall_id="";
    String message_order_type="";
    String message_stall_name="";
    String message_redeem_id ="";
    /**
     * Kept as text and parsed with Integer.parseInt only when a badge is set, so a non-numeric
     * value is logged and skipped.
     */
    String badge_count="";
    /**
     * Only the exact string "YES" starts automatic printing, and only for a STALL_ACTION message.
     */
    String to_print_order ="";

    /**
     * Values handed to the print tasks. get_order_async reads them directly at run time rather
     * than through its parameters.
     */
    String this_order_id = "";
    String this_category_id ="";
    String this_item_ids ="";
    String this_order_type= "";
    String this_redeem_id ="";

    /**
     * Opened in onCreate and closed in onDestroy; get_user_info queries it, so it must be opened
     * before that call.
     */
    SQLiteDatabase myDB= null;
    private int notificationId = 0;
    @Override
    public void onCreate() {
        // The database has to be open before get_user_info runs its query, and the helpers must
        // exist before any message can start a print task.
        super.onCreate();
        Log.w("FIREBASEMESSAGING", "CREATED");
        myDB = openOrCreateDatabase("fnborder_db", Context.MODE_PRIVATE, null);
        get_user_info();

        MyPrintOrder = new print_order_v2(getApplicationContext());
        MyPrintOrder3 = new print_order_v3(getApplicationContext());

        MyPrintBill = new print_bill(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w("FIREBASEMESSAGING", "DESTROYED");

        // closeBT is wrapped so that an exception there is logged and myDB.close() below still
        // runs.
        try {
            MyPrintOrder.closeBT();
        } catch(Exception e){
            e.printStackTrace();
        }
        myDB.close();

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("SARADISEFNB", "From: " + remoteMessage.getFrom());
        Log.d("SARADISEFNB", "Message: " + remoteMessage.getData() );

        // title or body is null when its key is absent. STALL_ACTION, STATUS_UPDATE and
        // CHAT_RECEIVED replace the body with their own text; the store and customer message
        // actions show it as sent.
        String title = remoteMessage.getData().get("title");
        String message = remoteMessage.getData().get("body");
        String orderId = remoteMessage.getData().get("order_id");

        // The JSON built from the map's toString is only logged. If parsing fails, the failure is
        // logged and the message is still handled.
        if (remoteMessage.getData().size() > 0) {
            try {
                JSONObject json = new JSONObject(remoteMessage.getData().toString());
                Log.d("SARADISEFNB", "json of data msg: " + json);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }

        // These are instance fields, cleared for each message: a key missing from this message
        // must not keep a value that an earlier message set on the same service instance.
        to_print_order = message_action = message_order_id = message_order_type = message_item_id = "";
        message_stall_id = message_stall_name = message_redeem_id = badge_count = "";
        // Keys are compared exactly and case-sensitively, and any other key is ignored. Both
        // order_action and order_refesh write message_action, so if a message carries both, the
        // one met later in the map's iteration wins.
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Log.d("SARADISEFNB", "key: " + key + " ,value: " + value);
            if(key.equals("to_print"))  {
                to_print_order=value;
            }
            if(key.equals("order_action"))  {
                message_action=value;
            }
            if(key.equals("order_id"))  {
                message_order_id=value;
            }
            if(key.equals("order_type"))  {
                message_order_type=value;
            }
            if(key.equals("item_id"))  {
                message_item_id=value;
            }
            if(key.equals("stall_id"))  {
                message_stall_id=value;
            }
            if(key.equals("store_name"))  {
                message_stall_name=value;
            }
            if(key.equals("redeem_id"))  {
                message_redeem_id=value;
            }
            if(key.equals("badge_count"))  {
                badge_count=value;
            }
            if(key.equals("order_refesh"))  {
                message_action=value;
            }
        }
        Log.d("SARADISEFNB", "Stall Action: " + message_action);

        // Prints the bill for the order on a background task and shows no notification. It also
        // overwrites this_order_id.
        if(message_action.equals("PAYMENT_RECEIVED")){
            this_order_id =message_order_id;
            printBill(this_order_id);
        }

        // An empty redeem_id means a new order. For example, order_id 12 and store_name "A" give
        // "New Food Order #12 For Stall A Received". Any other redeem_id gives "New Redeem for
        // order #12".
        if(message_action.equals("STALL_ACTION")){
            Log.d("SARADISEFNB", "Stall Action");
            if(message_redeem_id.equals("")){
                message = "New Food Order #"+message_order_id+" For Stall "+message_stall_name+" Received";
            }else{
                message = "New Redeem for order #"+message_order_id;
            }

            // The fourth argument lands in showNotification's order_type parameter, and the fifth
            // in its message_stall_id parameter.
            showNotification(title, message, message_order_id, message_order_type, message_stall_id,"STALL_ACTION");

            // Uses the ".owner" action string. REFRESH_ORDER_COUNT below sends the same
            // UPDATE_HISTORY extra under a different action string, so receivers of one do not get
            // the other.
            Intent local = new Intent();
            local.setAction("service.to.activity.update.owner");
            local.putExtra("UPDATE_HISTORY", "YES" );
            sendBroadcast(local);

            //For Redeem + Auto Order Printing
            if(to_print_order.equals("YES")){

                // Snapshots the message values into the this_* fields before the task starts.
                // item_id may hold several comma-separated ids, and each one is fetched and
                // printed separately.
                this_order_id =message_order_id;
                this_order_type = message_order_type;
                this_item_ids = message_item_id;
                this_redeem_id = message_redeem_id;

                runTask(this_order_id, this_item_ids, this_order_type, this_redeem_id);
                Log.d("TEST", "ITEMS: "+this_item_ids+"order type: "+this_order_type+", redeem:"+ this_redeem_id );

            }
        }

        // The text becomes, for example, "Food Order #12 Updated". showNotification adds the
        // order_type extra only for STALL_ACTION, so here only order_id reaches the activity.
        if(message_action.equals("STATUS_UPDATE")){
            Log.d("SARADISEFNB", "Status Update");
            message = "Food Order #"+message_order_id+" Updated";
            showNotification(title, message, message_order_id, message_stall_id, message_order_type,"STATUS_UPDATE");
        }

        // Same wording as a status update, but showChatNotification sends an empty order_id.
        if(message_action.equals("CHAT_RECEIVED")){
            Log.d("SARADISEFNB", "Chat Received");
            message = "Food Order #"+message_order_id+" Updated";
            showChatNotification(title, message, "CHAT_RECEIVED");
        }

        // These two actions differ only in the message_from extra that showNotification adds:
        // "store" for this one and "user" for the next.
        if(message_action.equals("MESSAGE_RECEIVED_FROM_STORE")){
            Log.d("SARADISEFNB", "Chat Received from store");
            showNotification(title, message, "", "", "","MESSAGE_RECEIVED_FROM_STORE");
        }
        if(message_action.equals("MESSAGE_RECEIVED_FROM_CUSTOMER")){
            Log.d("SARADISEFNB", "Chat Received from customer");
            showNotification(title, message, "", "", "","MESSAGE_RECEIVED_FROM_CUSTOMER");
        }

        if(message_action.equals("COUNT_ACTION")){
            Log.d("SARADISEFNB", "Count Update " + badge_count);
            // A count of "0" is applied here and clears the badge; a blank or non-numeric count
            // leaves the badge as it is.
            try {
                int temp_badge_count = Integer.parseInt(badge_count);
                setBadge( temp_badge_count);
            } catch (NumberFormatException e) {
                Log.w("SARADISEFNB", "Not a badge count: " + badge_count);
            }
        }
        // Only broadcasts; no notification or badge change happens for this action.
        if(message_action.equals("REFRESH_ORDER_COUNT")){
            Intent local = new Intent();
            local.setAction("service.to.activity.update");
            local.putExtra("UPDATE_HISTORY", "YES" );
            sendBroadcast(local);
        }

        // Runs for every action and skips blank or "0" counts, so only COUNT_ACTION can clear the
        // badge. For COUNT_ACTION with "3", setBadge(3) runs twice, which leaves the same badge.
        if(!Strings.isEmptyOrWhitespace(badge_count) && !badge_count.equals("0")){
            try {
                int temp_badge_count = Integer.parseInt(badge_count);
                setBadge( temp_badge_count);
            } catch (NumberFormatException e) {
                Log.w("SARADISEFNB", "Not a badge count: " + badge_count);
            }
        }

    }

    /**
     * Returns at once. The fetch runs in the background and the printing happens later in
     * onPostExecute on the main thread.
     */
    private void printBill(String order_id) {
        String[] counterParams = {order_id};
        new get_bill_to_print().execute(counterParams);
    }

    /**
     * Argument positions matter. The task reads index 0 (order id), 1 (category), 2 (item ids) and
     * 4 (redeem id); index 3 carries the order type.
     */
    private void runTask(String order_id, String item_ids, String this_order_type, String redeem_id){
        String[] counterParams = { order_id,this_category_id, item_ids, this_order_type, redeem_id };
        Log.d("SARADISEFNB", Arrays.toString(counterParams));
        new get_order_async_v2().execute(counterParams);
    }

    /**
     * Both branches give the same drawable, so every notification gets the same small icon on
     * every API level.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.logo_white : R.drawable.logo_white;
    }

    /**
     * Builds an intent for MainActivityV2 with order_id and action-specific extras, wraps it in a
     * PendingIntent with a fresh random request code, and posts it under a fixed tag with a second
     * random id. The fresh codes keep a new notification from replacing an earlier one.
     */
    private void showNotification(String title, String msg, String message_order_id , String order_type, String message_stall_id, String action_type) {
        Intent backIntent = new Intent(this, MainActivityV2.class);
        backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        backIntent.putExtra("order_id", message_order_id);

        Log.d("SARADISEFNB", ">>>>"+action_type);
        if(action_type.equals("MESSAGE_RECEIVED_FROM_STORE")) {
            backIntent.putExtra("message_from", "store");
        }
        if(action_type.equals("MESSAGE_RECEIVED_FROM_CUSTOMER")) {
            backIntent.putExtra("message_from", "user");
        }
        if(action_type.equals("STALL_ACTION")) {
            backIntent.putExtra("message_from", "stall");
            backIntent.putExtra("order_type", order_type);
        }

        // The two intents are started as one stack in array order, with backIntent first.
        Intent intent2 = new Intent();
        Log.d("SARADISEFNB", action_type);
        intent2.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // FLAG_UPDATE_CURRENT would replace the extras of an existing PendingIntent that has the
        // same request code. Drawing a new code here keeps each notification's order_id separate.
        PendingIntent pendingIntent =PendingIntent.getActivities(this,
                getRequestCode(), new Intent[]{backIntent, intent2},
                PendingIntent.FLAG_UPDATE_CURRENT);

        // In the vibration array the first value is the delay before vibrating. The pattern is
        // therefore wait 1 s, vibrate 1 s, wait 1 s, vibrate 1 s, wait 1 s.
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        //Use a notification builder.
        Notification.Builder nBuilder = new Notification.Builder(this)
                .setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(pendingIntent)
                .setSound(defaultSoundUri)
                .setAutoCancel(true)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        Log.d("SARADISEFNB", "Notifying");

        // This local variable hides the field of the same name, which this method does not use.
        final NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On API 26 and up the channel id is set on the builder and the channel is created before
        // notify, so the channel exists even for the first notification. Its importance is
        // DEFAULT.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            nBuilder.setChannelId(NOTIFICATION_CHANNEL);
        }

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL, "Zalretec Food Order", importance);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // A notification is identified by its tag and id together. A repeated random id under the
        // same tag would replace that earlier notification.
        mNotificationManager.notify("Zalretec", getRequestCode(), nBuilder.build());

    }

    /**
     * Same as showNotification, but order_id is always empty and no "message_from" extra is set.
     */
    private void showChatNotification(String title, String msg, String action_type) {
        Intent backIntent = new Intent(this, MainActivityV2.class);
        backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        backIntent.putExtra("order_id", "");

        Intent intent2 = new Intent();
        Log.d("SARADISEFNB", action_type);
        intent2.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent pendingIntent =PendingIntent.getActivities(this,
                getRequestCode(), new Intent[]{backIntent, intent2},
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        //Use a notification builder.
        Notification.Builder nBuilder = new Notification.Builder(this)
                .setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(pendingIntent)
                .setSound(defaultSoundUri)
                .setAutoCancel(true)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        Log.d("SARADISEFNB", "Notifying");

        final NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            nBuilder.setChannelId(NOTIFICATION_CHANNEL);
        }

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL, "Zalretec Food Order", importance);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
        }

        mNotificationManager.notify("Zalretec", getRequestCode(), nBuilder.build());

    }

    /**
     * Fetches one JSON document per comma-separated item id from receipt_order_print.php, one
     * request after another in the background. Each response that parses as an object is kept, and
     * on the main thread every kept object goes to MyPrintOrder3.preparePrint in item order.
     */
    public class get_order_async_v2 extends AsyncTask<String, Void, Void> {
        String orderId="";
        String categoryId="";
        String itemIds="";
        String redeemID="";

        /**
         * Set to true at the end of each loop pass whether or not the request worked. Since split
         * always yields at least one element, it is true once doInBackground finishes.
         */
        Boolean isRetrieved = false;
        JSONObject jObject_Order;
        ArrayList<JSONObject> orderArray = new ArrayList<JSONObject>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {

            // Index 3 is not read here.
            orderId=params[0];
            categoryId=params[1];
            itemIds = params[2];
            redeemID = params[4];

            Log.d("SARADISEFNB","order ID:"+orderId+"itemID:"+itemIds+"redeem ID:"+redeemID);

            // For example, "12,15" gives two requests with item_id 12 and 15. An empty string
            // gives one request with an empty item_id, and "12,15," also gives two, because split
            // drops trailing empty parts.
            ArrayList<String> itemList = new ArrayList<String>(Arrays.asList(itemIds.split(",")));

            for (int counter = 0; counter < itemList.size(); ++counter) {
                String temp_item_id = itemList.get(counter);

                // Each value is passed through Uri.encode, so characters such as spaces, & or = in
                // an id cannot break the query string.
                String cloud_link = getString(R.string.server_url) + "receipt_order_print.php?order_id="+ Uri.encode(orderId)+"&category_id="+Uri.encode(categoryId)+"&item_id="+Uri.encode(temp_item_id)+"&redeem_id="+Uri.encode(redeemID);
                Log.d("SARADISEFNB",cloud_link);

                try {
                    Log.d("GetDocument", "Start");

                    try {
                        Log.d("GetDocument", "Connect: " +cloud_link);
                        URL url = new URL(cloud_link);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        // Only the connect step is limited, to 5000 ms. A timeout or HTTP error
                        // throws, is logged by the handlers below, and the loop goes on to the
                        // next item.
                        con.setConnectTimeout(5000);
                        InputStream inputStream = con.getInputStream();
                        BufferedReader buffReader = new BufferedReader(new InputStreamReader(inputStream));
                        Log.d("GetDocument", "Connected");
                        StringBuilder documentContent = new StringBuilder();
                        String lineString = "";
                        // readLine strips line breaks, so the lines are joined with no separator.
                        // That is fine for JSON.
                        while ((lineString = buffReader.readLine()) != null) {
                            documentContent.append(lineString);
                        }
                        String content_return = documentContent.toString();

                        con.disconnect();
                        inputStream.close();
                        documentContent.delete(0, documentContent.length());
                        Log.d("GetDocument", "Content Return: " + content_return);

                        //Process Content
                        if (isJSONValid(content_return)) {
                            orderArray.add(new JSONObject(content_return));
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
                    } catch (Exception q) {
                        Log.e("GetDocument", "Exception ", q);
                        q.printStackTrace();
                    }
                    Log.d("GetDocument", "Done");
                } catch (Exception e) {
                    Log.e("GetDocument", "Connection Fail: ", e);
                }

                isRetrieved=true;
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            // A missing order_item or id only logs a stack trace; the object is still passed to
            // preparePrint.
            if (isRetrieved == true) {
                for (int counter = 0; counter < orderArray.size(); ++counter) {
                    JSONObject tempOrder = orderArray.get(counter);

                    try {
                        JSONObject orderItem = tempOrder.getJSONObject("order_item");
                        Log.w("PRINTING_ORDER", "Printing Item Id: "+orderItem.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    MyPrintOrder3.preparePrint(tempOrder);
                }
            }

        }

        /**
         * Returns true if the text parses either as a JSON object or as a JSON array.
         */
        public boolean isJSONValid(String test) {
            try {
                new JSONObject(test);
            } catch (JSONException ex) {
                // the text may still be a valid JSONArray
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
     * Fetches a single bill document for one order from print_bill_receipt.php. It prints it
     * through MyPrintBill only if the response parsed as a JSON object.
     */
    public class get_bill_to_print extends AsyncTask<String, Void, Void> {
        String orderId="";
        Boolean isRetrieved = false;
        JSONObject jObject_Order;
        ArrayList<JSONObject> orderArray = new ArrayList<JSONObject>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {

            orderId=params[0];

            // The order id is encoded so any reserved characters stay inside the order_id
            // parameter.
            String cloud_link = getString(R.string.server_url) + "print_bill_receipt.php?order_id="+ Uri.encode(orderId);

                try {
                    Log.d("GetDocument", "Start " + cloud_link);

                    try {
                        Log.d("GetDocument", "Connect: " +cloud_link);
                        URL url = new URL(cloud_link);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setConnectTimeout(5000);
                        InputStream inputStream = con.getInputStream();
                        BufferedReader buffReader = new BufferedReader(new InputStreamReader(inputStream));
                        Log.d("GetDocument", "Connected");
                        StringBuilder documentContent = new StringBuilder();
                        String lineString = "";
                        while ((lineString = buffReader.readLine()) != null) {
                            documentContent.append(lineString);
                        }
                        String content_return = documentContent.toString();

                        con.disconnect();
                        inputStream.close();
                        documentContent.delete(0, documentContent.length());
                        Log.d("GetDocument", "Content Return: " + content_return);

                        //Process Content
                        if (isJSONValid(content_return)) {
                            jObject_Order = new JSONObject(content_return);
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
                    } catch (Exception q) {
                        Log.e("GetDocument", "Exception ", q);
                        q.printStackTrace();
                    }
                    Log.d("GetDocument", "Done");
                } catch (Exception e) {
                    Log.e("GetDocument", "Connection Fail: ", e);
                }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            // isRetrieved is true only when jObject_Order was assigned, so preparePrintBill never
            // receives a null from this task.
            if (isRetrieved == true) {
                MyPrintBill.preparePrintBill(jObject_Order);

            }

        }

        public boolean isJSONValid(String test) {
            try {
                new JSONObject(test);
            } catch (JSONException ex) {
                // the text may still be a valid JSONArray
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
     * Reads the order, category and item ids from the service fields instead of from its
     * parameters, adds the user id and token from get_user_info, and fetches order_info.php once
     * per item id. If any response has an object in its order_info array, every stored response is
     * printed through MyPrintOrder.
     */
    public class get_order_async extends AsyncTask<String, Integer, Void> {
        ProgressDialog pDialog;
        JSONObject jObject_Order;

        String this_item_id="";
        ArrayList<JSONObject> orderArray = new ArrayList<JSONObject>();

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String,String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        boolean connection_ok =false;
        boolean valid_session =false;
        boolean server_info_success = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("SARADISEFNB", "print now");
            connection_ok =false;
        }

        @Override
        protected Void doInBackground(String... params) {

            // The fields are read when background work starts, not when the task was created, so
            // it uses whatever values they hold at that moment.
            ArrayList<String> itemList = new ArrayList<String>(Arrays.asList(this_item_ids.split(",")));

            for (int counter = 0; counter < itemList.size(); ++counter) {
                this_item_id =itemList.get(counter).toString();
                Log.w("TEST", "ITEM ID: "+this_item_id);
                String cloud_link = getString(R.string.server_url) + "webapp_v2/print_json/order_info.php?u=" + Uri.encode(current_user_id) + "&t=" + Uri.encode(current_user_token)+
                        "&order_id="+Uri.encode(this_order_id) + "&category_id="+Uri.encode(this_category_id) + "&item_id="+Uri.encode(this_item_id);

                Log.w("TEST", "LINK: order_info.php order_id=" + this_order_id + ", item_id=" + this_item_id);

                try {
                    Log.d("GetDocument", "Start");
                    try {
                        Log.d("GetDocument", "Connect: order_info.php");
                        URL url = new URL(cloud_link);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        // This task allows 15000 ms to connect, three times the limit used by the
                        // other two tasks.
                        con.setConnectTimeout(15000);
                        InputStream inputStream = con.getInputStream();
                        BufferedReader buffReader = new BufferedReader(new InputStreamReader(inputStream));
                        Log.d("GetDocument", "Connected");
                        StringBuilder documentContent = new StringBuilder();
                        String lineString = "";
                        while ((lineString = buffReader.readLine()) != null) {
                            documentContent.append(lineString);
                        }
                        String content_return = documentContent.toString();

                        con.disconnect();
                        inputStream.close();
                        documentContent.delete(0, documentContent.length());
                        Log.d("GetDocument", "Content Return: " + content_return);

                        //Process Content
                        JSONObject jObject = new JSONObject(content_return);
                        // The response is stored before order_info is read. A response without
                        // that array is still kept and printed when another item succeeded.
                        orderArray.add(jObject);
                        JSONArray jArray_content_document = jObject.getJSONArray("order_info");
                        for (int i = 0; i < jArray_content_document.length(); i++) {
                            Log.d("GetDocument", "Processing Object: " + jArray_content_document);
                            try {
                                jArray_content_document.getJSONObject(i);
                                // Set as soon as any element of order_info is a JSON object. A
                                // later failing item does not reset it.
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
                    } catch (Exception q) {
                        Log.e("GetDocument", "Exception ", q);
                        q.printStackTrace();
                    }
                    Log.d("GetDocument", "Done");
                } catch (Exception e) {
                    Log.e("GetDocument", "Connection Fail: ", e);
                }

            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            if (server_info_success == true) {
                Log.w("TEST", "DATA: "+orderArray.toString());
                for (int counter = 0; counter < orderArray.size(); ++counter) {
                    final JSONObject orderObject = orderArray.get(counter);

                    // Each print runs off the main thread as a Runnable on AsyncTask's default
                    // executor. orderObject is final so the anonymous class can capture it.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            MyPrintOrder.print(orderObject);
                        }
                    });
                }
            }
        }

    }

    /**
     * Reads only the first row of t_setting and then closes the cursor. With no rows, the user
     * fields keep their earlier values.
     */
    public void get_user_info() {
        Cursor c= this.myDB.rawQuery("SELECT * FROM t_setting", null);
        if(c!=null)
        {
            if(c.moveToFirst())
            {
                current_user_id=c.getString(c.getColumnIndex("set_user_id"));
                current_user_session=c.getString(c.getColumnIndex("set_session_id"));
                current_user_token=c.getString(c.getColumnIndex("set_fcm_token"));
                Log.d("SARADISEFNB", "my firebase messaging service: user "+ current_user_id);
            }
            c.close();
        }
    }

    /**
     * Does blocking network I/O on the calling thread, so it must not run on the main thread. It
     * returns "" on any exception, when the session status is not "YES", or when the store array
     * is empty.
     */
    public String getStallName(String current_stall_id){
        String stall_return = "";
        String server_url = getString(R.string.server_url)+"apiv3/mystoredetail.php?u="+Uri.encode(String.valueOf(current_user_id))+"&" +
                "s="+Uri.encode(String.valueOf(current_user_session))+"&" +
                "sid="+Uri.encode(String.valueOf(current_stall_id));

        try {
            Log.d("StallSession", "Connect: apiv3/mystoredetail.php sid="+current_stall_id);
            URL url = new URL(server_url);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            InputStream inputStream = con.getInputStream();
            BufferedReader buffReader = new BufferedReader(new InputStreamReader(inputStream));
            Log.d("StallSession", "Connected");
            StringBuilder documentContent = new StringBuilder();
            String lineString = "";
            while((lineString = buffReader.readLine()) != null)
            {
                documentContent.append(lineString);
            }
            String content_return = documentContent.toString();

            con.disconnect();
            inputStream.close();
            documentContent.delete(0,documentContent.length());
            Log.d("StallSession", "Content Return: "+content_return);
            JSONObject jObject = new JSONObject(content_return);
            JSONArray jArray_content = jObject.getJSONArray("session");
            String send_status ="";
            // The status of the last session element wins. For example, session
            // [{status:"NO"},{status:"YES"}] is treated as valid.
            for (int i = 0; i < jArray_content.length(); i++) {
                Log.d("StallSession","Processing Object: " +String.valueOf(i));
                try {
                    send_status=jArray_content.getJSONObject(i).getString("status");
                } catch (JSONException e) {Log.d("StallSession","JSON Error"+e);}
            }
            if (send_status.equals("YES")){
                JSONArray jArray_Stall = jObject.getJSONArray("store");
                // only the first store entry is used
                for (int x = 0; x < jArray_Stall.length(); x++) {
                    Log.d("StallSession","Processing Object: " +String.valueOf(x));
                    try {
                        stall_return=jArray_Stall.getJSONObject(x).getString("name");
                    } catch (JSONException e) {Log.d("StallSession","JSON Error"+e);}
                    break;
                }
            }

        } catch (MalformedURLException e) {
            Log.e("StallSession","URL Malformed ",e);
            e.printStackTrace();
        }  catch (ProtocolException e) {
            Log.e("StallSession","Protocal Exception ",e);
            e.printStackTrace();
        }  catch (IOException e) {
            Log.e("StallSession","IO Exception ",e);
            e.printStackTrace();
        }  catch (Exception q) {
            Log.e("StallSession","Exception ",q);
            q.printStackTrace();
        }

        return stall_return;
    }

    /**
     * Returns 100 to 900099 (100 plus 0..899999). Each call draws anew, so one notification's
     * PendingIntent request code and its notification id differ. Random ids keep a new
     * notification from replacing an earlier one under the same "Zalretec" tag. They also keep
     * FLAG_UPDATE_CURRENT from rewriting another notification's extras. A repeated draw is
     * possible but unlikely.
     */
    private static int getRequestCode() {
        Random rnd = new Random();
        return 100 + rnd.nextInt(900000);
    }

    /**
     * Passes the count to ShortcutBadger.applyCount, whose boolean result (whether the launcher
     * took the badge) is not checked.
     */
    private void setBadge(int badgeGoal) {

        ShortcutBadger.applyCount(this, badgeGoal);
    }

    @Override
    public void onNewToken(String token) {
        Log.d("SARADISEFNB", "Refreshed token received");
    }
}

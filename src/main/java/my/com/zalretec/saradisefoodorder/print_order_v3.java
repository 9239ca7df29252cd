/*
 * Prints one food order as a text receipt on a paired Bluetooth printer, using ESC/POS-style
 * control bytes and GB18030-encoded text. The constructor picks a bonded device whose name is in a
 * fixed list. preparePrint loads column widths and a separator line from Android integer
 * resources, reopens the RFCOMM socket when it is missing or dropped, and passes the order JSON to
 * printData. printData reads the order_info and order_item objects and writes the header rows,
 * product columns, options or package selection, and remarks straight to the socket stream. The
 * connection fields are shared: printData needs the socket and stream that openBT sets, and
 * closeBT clears them so the next preparePrint reconnects.
 */
package my.com.zalretec.saradisefoodorder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class print_order_v3 {

    /**
     * Connection state shared by openBT, printData and closeBT. mmSocket and mmOutputStream are
     * set by a successful openBT and reset to null by closeBT once the socket reports it is
     * closed.
     */
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    /**
     * A row of dashes that preparePrint rebuilds on each call, as long as the
     * small_total_line_count resource; it is printed above and below the column headings.
     */
    String separator_line;

    /**
     * Device names that findBT accepts. List.contains compares with equals, so case and spacing
     * must match the bonded name exactly.
     */
    ArrayList<String> printerNames = new ArrayList<>();

    Context context;

    /**
     * Column widths read from resources in preparePrint. They stay 0 until then, so printData
     * relies on preparePrint running first. Pair 1 lays out the label and value header rows; the
     * three set-4 widths are the Product, Qty and Amt columns.
     */
    int margin_1_left = 0;
    int margin_1_right = 0;

    int margin_2_left = 0;
    int margin_2_right = 0;

    int margin_3_left = 0;
    int margin_3_right = 0;

    int margin_4_left = 0;
    int margin_4_center = 0;
    int margin_4_right = 0;


    /**
     * The device lookup runs once, here; no socket is opened until the first preparePrint.
     */
    public print_order_v3(Context context){
        Log.d("PRINTING_ORDER", "version 3 start");


        this.context = context;

        printerNames.add("InnerPrinter");
        printerNames.add("BluetoothPrinter");
        printerNames.add("BlueTooth Printer");

        findBT();
    }

    // search the paired devices for one with a known printer name
    private void findBT() {

        Log.d("BT", "Find BT");

        try{
            // Any exception in the lookup is caught and logged, so construction always completes.
            // If Bluetooth is off, canProceed is cleared and mmDevice stays null.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            boolean canProceed = true;

            if(mBluetoothAdapter == null) {
                // bluetooth is not available
                Log.d("BT", "No Adapter");
                canProceed = false;
            }

            if(!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // bluetooth is off
                Log.d("BT", "Bluetooth Not Enabled");
                canProceed = false;
            }

            if(canProceed){
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

                if (pairedDevices.size() > 0) {
                    // The first bonded device, in the set's iteration order, whose name is listed
                    // wins; the order of printerNames does not rank the matches. With no match,
                    // mmDevice stays null and a later openBT fails inside its own catch and
                    // returns false.
                    for(BluetoothDevice device : pairedDevices) {

                        Log.d("BT", "Finding Device..." + device.getName());
                        if(printerNames.contains(device.getName())){
                            Log.d("BT", "Device " + device.getName() + " selected");
                            mmDevice = device;
                            break;
                        }
                    }
                }

                if(mmDevice.getName() != "") {
                    Log.d("BT", "Device Found");
                }
            }
        }
        catch(NullPointerException e){
            e.printStackTrace();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Entry point for printing one order. Layout values are reread from resources on every call
     * before printData uses them.
     */
    public void preparePrint(JSONObject jObject_Order){


        Log.d("PRINTING_ORDER", "version 3");

        margin_1_left = context.getResources().getInteger(R.integer.small_format_one_margin_left);
        margin_1_right = context.getResources().getInteger(R.integer.small_format_one_margin_right);

        margin_2_left = context.getResources().getInteger(R.integer.small_format_two_margin_left);
        margin_2_right = context.getResources().getInteger(R.integer.small_format_two_margin_right);

        margin_3_left = context.getResources().getInteger(R.integer.small_format_three_margin_left);
        margin_3_right = context.getResources().getInteger(R.integer.small_format_three_margin_right);

        margin_4_left = context.getResources().getInteger(R.integer.small_format_four_margin_left);
        margin_4_center = context.getResources().getInteger(R.integer.small_format_four_margin_center);
        margin_4_right = context.getResources().getInteger(R.integer.small_format_four_margin_right);


        // Example: a small_total_line_count of 32 gives a separator of 32 dashes.
        final char[] chars = new char[context.getResources().getInteger(R.integer.small_total_line_count)];
        Arrays.fill(chars, '-');
        separator_line = new String(chars);

        try {
            // A missing or dropped socket is torn down and reopened before printing. If openBT
            // fails, printData finds no connected socket and closes it again, so the order is not
            // printed and the caller is not told.
            if (mmSocket == null || !mmSocket.isConnected()) {

                Log.d("BT", "Disconnected, re-connect");
                closeBT();
                openBT();

                printData(jObject_Order);

            } else {
                printData(jObject_Order);

                Log.d("PRINTING_ORDER", "connected... Print");
            }
        } catch (NullPointerException | IOException e) {
            e.printStackTrace();
        }

    }

    // Print data to bluetooth device
    public void printData(JSONObject jObject_Order) throws IOException {
        try {
            if(mmSocket.isConnected()) {
                Log.w("PRINTING_ORDER",jObject_Order.toString());



                // getString and getJSONArray throw on a missing key, so the JSON must carry every
                // field below even when it is empty. Empty strings are what suppress the optional
                // rows later.
                JSONObject jObject_Station = jObject_Order.getJSONObject("order_info");
                JSONObject jObject_Item = jObject_Order.getJSONObject("order_item");


                String ooha_order = "Ooha! Order";

                String storeName = jObject_Station.getString("store_name");
                String orderNo = jObject_Station.getString("id");
                String customer = jObject_Station.getString("name");
                String orderDate = jObject_Station.getString("order_date");
                String pickUpDate = jObject_Station.getString("pickup_date");
                String pickUpTime = jObject_Station.getString("pickup_time");
                String deliveryDate = jObject_Station.getString("delivery_date");
                String deliveryTime = jObject_Station.getString("delivery_time");
                String carplateNo = jObject_Station.getString("car_plate");
                String tableNo = jObject_Station.getString("table_no");
                String orderMode = jObject_Station.getString("order_mode");
                String paymentMode = jObject_Station.getString("payment_mode");
                String orderPackage = jObject_Station.getString("order_package");


                String orderType = jObject_Item.getString("order_type");
                Log.d("PRINTING_ORDER", "orderType"+orderType);
                String product = jObject_Item.getString("product");
                String productSelection = jObject_Item.getString("product_selection");
                Log.d("PRINTING_ORDER", "productSelection"+productSelection);
                // The quantity may arrive as a decimal string. %.0f drops the fraction with
                // half-up rounding, so "2.0" prints as 2 and "2.5" as 3.
                Double pQty = Double.parseDouble(jObject_Item.getString("quantity"));
                String productQty = String.format("%.0f",pQty);
                String productAmount = jObject_Item.getString("amount");

                JSONArray optionObject = jObject_Item.getJSONArray("option");
                JSONArray addonObject = jObject_Item.getJSONArray("add_on");

                String productRemark = jObject_Item.getString("remark");
                String productSpecialRemark = jObject_Item.getString("special_remark");



                // Align: Center
                mmOutputStream.write(0x1B);// ESC
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(1);

                // ESC ! sets the print-mode byte: 48+9 for the title and 32 for store and package
                // lines. Writing 0 right after each returns the next line to the default mode.
                mmOutputStream.write(0x1B); //ESC
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(48+9);

                mmOutputStream.write(ooha_order.getBytes("GB18030"));
                Log.d("PRINTING_ORDER", "11111");
                mmOutputStream.write(0x1B); //ESC
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0);

                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // The store name wraps at a fixed 14 GB18030 bytes, whatever the resource margins.
                // Each piece is sent again with centre alignment and mode 32, then followed by a
                // blank line.
                String storeName_split = wrapString_Chinese(storeName, "\n", 14);

                String[] store_array = storeName_split.split("\\n");

                for(String text: store_array) {

                    mmOutputStream.write(0x1B);// ESC
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(1);

                    mmOutputStream.write(0x1B); //ESC
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(32);

                    mmOutputStream.write(text.getBytes("GB18030"));

                    mmOutputStream.write(0x1B); //ESC
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(0);

                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                }

                // An empty order_package skips the package line completely.
                if (orderPackage.equals("")){
                }
                else{
                    mmOutputStream.write(0x1B);// ESC
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(1);

                    mmOutputStream.write(0x1B); //ESC
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(32);

                    mmOutputStream.write(orderPackage.getBytes("GB18030"));

                    mmOutputStream.write(0x1B); //ESC
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(0);

                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }


                // Resets to the default mode and left alignment for the label and value rows.
                mmOutputStream.write(0x1B);// ESC
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0);

                mmOutputStream.write(0x1B);// ESC
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0);


                // Each header row is the label padded to margin_1_left characters, then ": value"
                // padded to margin_1_right. String.format pads but never truncates, so a longer
                // value is written whole and extends the row.
                mmOutputStream.write(padRight("OrderNo.", margin_1_left).getBytes("GB18030"));
                mmOutputStream.write(padRight(": "+orderNo,margin_1_right ).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Customer", margin_1_left).getBytes("GB18030"));
                mmOutputStream.write(padRight(": "+customer,margin_1_right ).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("OrderDt.", margin_1_left).getBytes("GB18030"));
                mmOutputStream.write(padRight(": "+orderDate,margin_1_right ).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // The pickup, delivery, car plate and table rows print only when their string is
                // non-empty, so unused ones leave no blank row.
                if (!pickUpDate.isEmpty()){

                    mmOutputStream.write(padRight("PickUpDate", margin_1_left).getBytes("GB18030"));
                    mmOutputStream.write(padRight(": "+pickUpDate,margin_1_right ).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                if (!pickUpTime.isEmpty()){

                    mmOutputStream.write(padRight("PickUpTime", margin_1_left).getBytes("GB18030"));
                    mmOutputStream.write(padRight(": "+pickUpTime,margin_1_right ).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                if (!deliveryDate.isEmpty()){

                    mmOutputStream.write(padRight("DeliveryDt", margin_1_left).getBytes("GB18030"));
                    mmOutputStream.write(padRight(": "+deliveryDate,margin_1_right ).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                if (!deliveryTime.isEmpty()){

                    mmOutputStream.write(padRight("DeliveryTm", margin_1_left).getBytes("GB18030"));
                    mmOutputStream.write(padRight(": "+deliveryTime,margin_1_right ).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                if (!carplateNo.isEmpty()){

                    mmOutputStream.write(padRight("CarplateNo", margin_1_left).getBytes("GB18030"));
                    mmOutputStream.write(padRight(": "+carplateNo,margin_1_right ).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                if (!tableNo.isEmpty()){
                    mmOutputStream.write(padRight("TableNo", margin_1_left).getBytes("GB18030"));
                    mmOutputStream.write(padRight(": "+tableNo,margin_1_right ).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                mmOutputStream.write(padRight("OrderMode", margin_1_left).getBytes("GB18030"));
                mmOutputStream.write(padRight(": "+orderMode,margin_1_right ).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("PaymentMode", margin_1_left).getBytes("GB18030"));
                mmOutputStream.write(padRight(": "+paymentMode,margin_1_right ).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                // Heading row: Product is left-aligned in margin_4_left, and Qty and Amt are
                // right-aligned in their own widths, so the numbers printed under them line up on
                // the right.
                mmOutputStream.write(padRight("Product", margin_4_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft("Qty", margin_4_center).getBytes("GB18030"));
                mmOutputStream.write(padLeft("Amt", margin_4_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                // Product names wrap to the Product column by GB18030 byte width. With
                // margin_4_left at 14, "Nasi Lemak Special" becomes the rows "Nasi Lemak" and
                // "Special".
                String product_wrapped = wrapString_Chinese(product, "\n", margin_4_left);


                    String[] product_array = product_wrapped.split("\\n");


                for(int p=0; p < product_array.length; p++){

                    // Rows that wrapString_Chinese built by appending begin with a space, so each
                    // piece is trimmed before padding.
                    product_array[p] = product_array[p].trim();

                    // Only the first row carries quantity and amount. Later rows get blank Qty and
                    // Amt cells so every row keeps the full column layout.
                    mmOutputStream.write(padRight_Chinese(product_array[p], margin_4_left).getBytes("GB18030"));

                    if(p==0){
                        mmOutputStream.write(padLeft(productQty, margin_4_center).getBytes("GB18030"));
                        mmOutputStream.write(padLeft(productAmount, margin_4_right).getBytes("GB18030"));
                    }
                    else{
                        mmOutputStream.write(padLeft("", margin_4_center).getBytes("GB18030"));
                        mmOutputStream.write(padLeft("", margin_4_right).getBytes("GB18030"));
                    }

                    mmOutputStream.write("\n".getBytes("GB18030"));

                }

                Log.d("PRINTING_ORDER", "Half Way");

                // A PACKAGE item prints its product_selection as one unwrapped, dash-prefixed row
                // and skips options and add-ons. Other items list every option and then every
                // add-on as "name xquan", each wrapped like the product.
                if (orderType.equals("PACKAGE")){
                    Log.d("PRINTING_ORDER", "PACKAGE Order");

                    mmOutputStream.write(padRight_Chinese("-"+productSelection, margin_4_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("", margin_4_center).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("", margin_4_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }
                else{
                    Log.d("PRINTING_ORDER", "Normal Order");

                    if (optionObject.length() > 0){
                        // display option
                        for(int i=0; i < optionObject.length(); i++){
                            JSONObject jsonObjectOption = optionObject.getJSONObject(i);

                            // quan is read as a string, so it prints exactly as sent.
                            String option = jsonObjectOption.getString("name")+" x"+jsonObjectOption.getString("quan");
                            String option_wrapped = wrapString_Chinese(option, "\n", margin_4_left);


                            String[] option_array = option_wrapped.split("\\n");


                            for(int p=0; p < option_array.length; p++){

                                option_array[p] = option_array[p].trim();

                                mmOutputStream.write(padRight_Chinese(option_array[p], margin_4_left).getBytes("GB18030"));
                                mmOutputStream.write(padLeft("", margin_4_center).getBytes("GB18030"));
                                mmOutputStream.write(padLeft("", margin_4_right).getBytes("GB18030"));

                                mmOutputStream.write("\n".getBytes("GB18030"));

                            }
                        }
                    }


                    if (addonObject.length() > 0){
                        // display Addon
                        for(int i=0; i < addonObject.length(); i++){
                            JSONObject jsonObjectAddon = addonObject.getJSONObject(i);

                            String addon = jsonObjectAddon.getString("name")+" x"+jsonObjectAddon.getString("quan");
                            String addon_wrapped = wrapString_Chinese(addon, "\n", margin_4_left);


                            String[] addon_array = addon_wrapped.split("\\n");

                            for(int p=0; p < addon_array.length; p++){

                                addon_array[p] = addon_array[p].trim();

                                mmOutputStream.write(padRight_Chinese(addon_array[p], margin_4_left).getBytes("GB18030"));
                                mmOutputStream.write(padLeft("", margin_4_center).getBytes("GB18030"));
                                mmOutputStream.write(padLeft("", margin_4_right).getBytes("GB18030"));

                                mmOutputStream.write("\n".getBytes("GB18030"));

                            }

                        }
                    }
                }




                // "Remark:" is always printed. productRemark follows on its own line only when
                // non-empty, while the special remark is written after a blank line even when it
                // is empty.
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write("Remark:".getBytes("GB18030"));

                if(!productRemark.equals("")){
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(productRemark.getBytes("GB18030"));
                }

                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(productSpecialRemark.getBytes("GB18030"));

                // Five line feeds advance the paper past the last text. flush pushes any buffered
                // bytes out before the method returns.
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                Log.d("BT", "Device Printing Finished");

                mmOutputStream.flush();
            }
            else{
                // A socket that dropped after preparePrint checked it is closed without printing.
                Log.d("BT", "Device Not Connected");
                closeBT();
            }

        }
        catch(Exception e){
            e.printStackTrace();
            //make sure to close resource
            closeBT();
        }
    }

    // opens the RFCOMM socket to the selected device
    private boolean openBT() {
        try {
            Log.d("BT", "Trying Bluetooth Connection");

            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

            mmSocket = null;

            // The socket comes from BluetoothDevice's createRfcommSocket(int), called through
            // reflection on RFCOMM channel 1. A null mmDevice or a missing method throws here and
            // ends in the catch.
            Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
            mmSocket =    (BluetoothSocket) m.invoke(mmDevice, 1);
            if(mmSocket == null)
                throw new AssertionError();

            // connect blocks until the link is made or fails with an IOException, which the catch
            // logs before the method returns false.
            mmSocket.connect();

            if(mmSocket.isConnected()) {
                Log.d("BT", "Connection Established");

                // Get output stream
                mmOutputStream = mmSocket.getOutputStream();

                // The stream is assigned only on success, so a failed attempt leaves
                // mmOutputStream as it was.
                return true;
            }
        }

        catch (Exception e) {
            e.printStackTrace();
            Log.d("BT", "Fail open Device Socket", e);
        }

        return false;

    }

    // close bluetooth connection with device
    public void closeBT(){
        try {

            Log.d("BT", "Device Try Closing Bluetooth Socket");
            Log.d("BT", "SocketCurrentStatus: "+mmSocket.isConnected());


            // The stream is closed before the socket. The fields are cleared only when the socket
            // then reports disconnected, which makes the next preparePrint reconnect.
            if(mmSocket != null && mmSocket.isConnected()) {

                mmOutputStream.close();
                mmSocket.close();

                Log.d("BT", "SocketUpdatedStatus: "+mmSocket.isConnected());

                if (!mmSocket.isConnected()) {
                    mmSocket = null;
                    mmOutputStream = null;

                    Log.d("BT", "Device Closed Bluetooth Socket");

                }

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Wraps at spaces by character count: a token starts a new line when the current line's
     * length, plus one joining space, plus the token would exceed len. With len 5, "ab cd ef"
     * builds "ab" (2), then "ab cd" (2+1+2=5 fits); "ef" would need 5+1+2=8, so the result is "ab
     * cd\nef". Tokens are never split.
     */
    public static String wrapString(String src, String delim, int len) {

        String wrappedString = "";
        String[] tokens = src.split(" ", -1);
        int lastdelimPos = 0;
        for (String token: tokens) {
            if ( ((wrappedString.length() - lastdelimPos) + (wrappedString.length() > lastdelimPos ? 1 : 0) + token.length()) > len) {
                wrappedString += delim + token;
                // lastdelimPos marks where the current line starts, so the length test measures
                // only that line.
                lastdelimPos = wrappedString.length() - token.length();
            } else {
                wrappedString += (wrappedString.isEmpty() ? "" : " ")
                        + token;
            }
        }
        return wrappedString;
    }

    // wraps by GB18030 byte length, so double-width characters count twice
    public static String wrapString_Chinese(String src, String delim, int len) {

        String wrappedString;
        String row = "";
        String result = "";

        // A limit of -1 keeps the empty tokens made by consecutive spaces, and each one still adds
        // a joining space to the row.
        String[] tokens = src.split(" ", -1);

        int token_length = 0;
        int row_length = 0;
        int result_length = 0;
        for (String token: tokens) {

            try {
                // GB18030 uses one byte for ASCII and two or four bytes for other characters, so
                // the byte count stands in for printed width.
                byte[] utf8Bytes = token.getBytes("GB18030");

                token_length = utf8Bytes.length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


            try {
                byte[] utf8Bytes_row = row.getBytes("GB18030");

                row_length = utf8Bytes_row.length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                byte[] utf8Bytes_result = result.getBytes("GB18030");

                result_length = utf8Bytes_result.length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }



            // The +1 counts the joining space. For len 14 on "Nasi Lemak Special": " Nasi" is 5
            // bytes and " Nasi Lemak" is 11, then 11+7+1=19 exceeds 14, so the row moves to result
            // and "Special" starts the next row.
            if ((row_length+token_length+1) <= len) {

                row += " " + token;

            } else {
                // stick the current row into result
                result += delim + row;

                // set new row to current token
                row = token;
            }
        }

        // Each flush puts the delimiter before the row, so result starts with delim. The final
        // trim removes it along with the first row's leading space, giving "Nasi Lemak\nSpecial".
        // A token wider than len is kept whole on a row of its own.
        if (result.equals("")){
            wrappedString = row;
        }
        else
        {
            wrappedString = result + delim +row;

        }


        Log.d("WrapString", "AfterWrap: "+wrappedString);

        return wrappedString.trim();
    }

    /**
     * Pads with spaces until the GB18030 byte length reaches n. Two Chinese characters (4 bytes)
     * with n 10 get 6 spaces. Text already at or over n comes back unchanged and is never cut.
     */
    public static String padRight_Chinese(String s, int n) {

        int text_length = 0;

        try {
            byte[] utf8Bytes = s.getBytes("GB18030");

            text_length = utf8Bytes.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String padding_text = "";
        int pad_n = n-text_length;


        if(pad_n > 0 ){
            // new char[pad_n] holds only NUL characters, which are replaced by spaces to build the
            // padding.
            padding_text = new String(new char[pad_n]).replace("\0", " ");
        }

        return s+padding_text;
    }
    /**
     * Pads by char count rather than bytes, so double-width text comes out wider than n printed
     * columns. n is placed straight into the format string.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-aligns s in n characters. padLeft("", n) gives n spaces, which fill the blank Qty and
     * Amt cells.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }


}

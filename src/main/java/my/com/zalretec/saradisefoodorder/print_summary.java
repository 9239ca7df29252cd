/*
 * Prints a daily sales summary on a paired Bluetooth receipt printer using ESC/POS control bytes.
 * The constructor picks a bonded device whose name is in printerNames. preparePrint then loads
 * column widths from integer resources and builds the separator line. It reuses the open socket,
 * or closes it and reopens one through openBT, before handing the order JSON to printData.
 * printData writes a header, product rows grouped by category and a total line. Columns are padded
 * with the static pad and wrap helpers, which measure text in GB18030 bytes so a Chinese name
 * takes two columns per character. A failure inside printData closes the socket, so the next
 * preparePrint reconnects.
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
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class print_summary{

    Context context;

    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;

    BluetoothAdapter mBluetoothAdapter;

    /**
     * Names are compared with exact, case-sensitive equality against each bonded device's name, so
     * "BlueTooth Printer" and "BluetoothPrinter" are listed separately.
     */
    ArrayList<String> printerNames = new ArrayList<String>();

    /**
     * Null until preparePrint runs. Its length comes from the small_total_line_count resource, so
     * printData must only be reached through preparePrint.
     */
    String separator_line;
    int margin_1_left = 0;
    int margin_1_right = 0;

    int margin_2_left = 0;
    int margin_2_right = 0;

    int margin_3_left = 0;
    int margin_3_right = 0;

    /**
     * Widths, in printer columns, of the product, quantity and amount columns that printData uses.
     * With widths of 16, 6 and 10, each row is 32 columns wide.
     */
    int margin_4_left = 0;
    int margin_4_center = 0;
    int margin_4_right = 0;

    int margin_5_right = 0;
    int margin_5_center = 0;

    /**
     * Only looks up the printer here. No socket is opened until the first preparePrint call.
     */
    public print_summary(Context context){
        this.context = context;
        this.printerNames.add("InnerPrinter");
        this.printerNames.add("BluetoothPrinter");
        this.printerNames.add("BlueTooth Printer");
        this.findBT();
    }

    /**
     * Scans the bonded devices in the order the set returns them and keeps the first whose name
     * matches printerNames. mmDevice stays null when none matches, which makes openBT fail later.
     */
    private void findBT(){
        Log.d("BT", "Find BT");
        try {
            boolean is_adapter_available = true;
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothAdapter == null) {
                Log.d("BT", "No Adapter");
                is_adapter_available = false;
            }

            if(!mBluetoothAdapter.isEnabled()) {
                new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                Log.d("BT", "Bluetooth Not Enabled");
                is_adapter_available = false;
            }

            if(is_adapter_available){
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                if(pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {

                        Log.d("BT", "Finding Device..." + device.getName());
                        // break stops at the first match, so a second paired printer with a listed
                        // name is never chosen.
                        if (printerNames.contains(device.getName())) {
                            Log.d("BT", "Device " + device.getName() + " selected");
                            mmDevice = device;
                            break;
                        }
                    }
                }
                if(mmDevice.getName() != ""){
                    Log.d("BT","Device Found");
                }
            }


        }catch (NullPointerException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the keys date, payment_mode, total_quantity, total_amount and a summary array. Each
     * summary entry holds a category and a product array of name, quantity and amount.
     */
    public void preparePrint(final JSONObject jObject_Order){
        Log.d("PRINTING", "version  3");

        // Margins are re-read on every call, so changing the integer resources changes the layout
        // without code changes here.
        margin_1_left = context.getResources().getInteger(R.integer.small_format_one_margin_left);
        margin_1_right = context.getResources().getInteger(R.integer.small_format_one_margin_right);

        margin_2_left = context.getResources().getInteger(R.integer.small_format_two_margin_left);
        margin_2_right = context.getResources().getInteger(R.integer.small_format_two_margin_right);

        margin_3_left = context.getResources().getInteger(R.integer.small_format_three_margin_left);
        margin_3_right = context.getResources().getInteger(R.integer.small_format_three_margin_right);

        margin_4_left = context.getResources().getInteger(R.integer.small_format_four_margin_left);
        margin_4_center = context.getResources().getInteger(R.integer.small_format_four_margin_center);
        margin_4_right = context.getResources().getInteger(R.integer.small_format_four_margin_right);

        margin_5_right = context.getResources().getInteger(R.integer.small_format_five_margin_right);
        margin_5_center = context.getResources().getInteger(R.integer.small_format_five_margin_center);

        char[] repeat = new char[context.getResources().getInteger(R.integer.small_total_line_count)];
        Arrays.fill(repeat, '-');
        separator_line = new String(repeat);

        try{
            if(mmSocket!=null && mmSocket.isConnected()){
                printData( jObject_Order);

                Log.d("Summary", "connected... Print");
            }else{
                Log.d("BT", "Disconnected, re-connect");
                closeBT();
                openBT();
                printData( jObject_Order);

            }
        }catch (NullPointerException | IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Emits the receipt in this order: a centered title, a centered date and payment mode, a
     * left-aligned separator and column header, then one block per category, a total row and five
     * blank feeds. A JSONException from a missing key lands in the catch below, which closes the
     * socket.
     */
    public void printData(JSONObject jObject_Order) throws IOException {
        try {
            if(mmSocket.isConnected()){

                Log.w("ORDER",jObject_Order.toString());

                String summary_date = jObject_Order.getString("date");
                JSONArray summaryArray = jObject_Order.getJSONArray("summary");
                String payment_mode = jObject_Order.getString("payment_mode");
                String total_quantity = jObject_Order.getString("total_quantity");
                String total_amount = jObject_Order.getString("total_amount");

                // ESC a n sets alignment; ESC ! n selects the print mode. In this method 0x08 is
                // used for headings and totals, and 0x00 returns to normal text.
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0x01);// 1- center

                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x08);
                mmOutputStream.write("Ooha! Daily Summary".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x00);
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0x01);// 1- center
                mmOutputStream.write(summary_date.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write( payment_mode.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x00);
                mmOutputStream.write(0x1B);
                mmOutputStream.write("a".getBytes("GB18030"));
                mmOutputStream.write(0x00);// 0 - left
                mmOutputStream.write(separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(padRight("Product",margin_4_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft("Qty",margin_4_center).getBytes("GB18030"));
                mmOutputStream.write(padLeft("Amt",margin_4_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                // The separator is written without a newline because each category block begins
                // with one. With an empty summary array, the newline before TOTAL ends this line
                // instead.
                mmOutputStream.write(separator_line.getBytes("GB18030"));

                for(int s = 0; s < summaryArray.length(); s++){
                    JSONObject summaryObject = summaryArray.getJSONObject(s);

                    String category = summaryObject.getString("category");
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(0x08);

                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write( category.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(0x00);

                    JSONArray productArray = summaryObject.getJSONArray("product");
                    if(productArray.length() > 0){
                        for(int p = 0; p < productArray.length(); p++){
                            JSONObject productObject = productArray.getJSONObject(p);

                            String name = productObject.getString("name");
                            String quantity = productObject.getString("quantity");
                            String amount = productObject.getString("amount");

                            // Long names are wrapped to the product column width. Only the first
                            // wrapped line carries quantity and amount; the continuation lines get
                            // blank-padded columns so the row width stays the same.
                            String names = wrapString_Chinese(name,"\n",margin_4_left);
                            String[] name_array = names.split("\\n");

                            for(int n = 0; n < name_array.length; n++){
                                name_array[n] = name_array[n].trim();
                                mmOutputStream.write(padRight_Chinese(name_array[n],margin_4_left).getBytes("GB18030"));
                                if(n == 0){
                                    mmOutputStream.write(padLeft(quantity,margin_4_center).getBytes("GB18030"));
                                    mmOutputStream.write(padLeft(amount,margin_4_right).getBytes("GB18030"));
                                }else{
                                    mmOutputStream.write(padLeft("",margin_4_center).getBytes("GB18030"));
                                    mmOutputStream.write(padLeft("",margin_4_right).getBytes("GB18030"));
                                }

                                mmOutputStream.write("\n".getBytes("GB18030"));

                            }
                        }
                    }
                }

                // The total row is still in the 0x08 mode set here, and the flush after the feeds
                // pushes everything buffered to the printer.
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(0x1B);
                mmOutputStream.write("!".getBytes("GB18030"));
                mmOutputStream.write(0x08);
                mmOutputStream.write(padRight("TOTAL",margin_4_left).getBytes("GB18030"));
                mmOutputStream.write(padLeft(total_quantity,margin_4_center).getBytes("GB18030"));
                mmOutputStream.write(padLeft(total_amount,margin_4_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                Log.d("BT","Device Printing Finished");

                mmOutputStream.flush();
            }else{
                Log.d("BT","Device Not Connected");
                closeBT();
            }
        }catch(Exception e) {
            e.printStackTrace();
            closeBT();
        }
    }

    /**
     * Reaches createRfcommSocket(int) by reflection to open RFCOMM channel 1 directly, without a
     * service lookup. connect() blocks until the printer answers or fails. Returns true, and sets
     * mmOutputStream, only when the socket reports connected.
     */
    private boolean openBT() {
        try {
            Log.d("BT", "Trying Bluetooth Connection");
            UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            mmSocket = null;

            Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
            mmSocket =(BluetoothSocket) m.invoke(mmDevice, 1);
            if(mmSocket == null) throw new AssertionError();

            mmSocket.connect();


            if(mmSocket.isConnected()){
                Log.d("BT", "Connection Established");
                this.mmOutputStream = mmSocket.getOutputStream();

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("BT", "Fail open Device Socket", e);
        }
        return false;
    }

    /**
     * Closes the stream before the socket. The fields are cleared only once the socket reports
     * disconnected, and preparePrint then sees a null socket and reconnects.
     */
    public void closeBT() {
        try {
            Log.d("BT", "Device Try Closing Bluetooth Socket");
            Log.d("BT","SocketCurrentStatus: " + this.mmSocket.isConnected());

            if(this.mmSocket!=null && this.mmSocket.isConnected()){
                mmOutputStream.close();
                mmSocket.close();
                Log.d("BT","SocketUpdatedStatus: " + this.mmSocket.isConnected());

                if(!mmSocket.isConnected()){
                    this.mmSocket = null;
                    this.mmOutputStream = null;
                    Log.d("BT", "Device Closed Bluetooth Socket");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins space-separated tokens into lines of at most length characters, breaking only at
     * spaces. For example, "aa bbb c" with length 5: "aa" fits (2), "bbb" would make 6 so it
     * starts a new line and lastdelimPos becomes 3, then "c" gives 3+1+1=5 and fits, giving
     * "aa\nbbb c". A single token longer than length is kept whole on its own line.
     */
    public static  String wrapString( String s, String deliminator, int length ) {
        String result="";
        int lastdelimPos=0;//position of last delim from which we can cut without breaking words.
        for ( String token : s.split( " ",-1) ) {
            if ( result.length()-lastdelimPos + (result.length() > lastdelimPos ? 1 : 0) + token.length() > length ) {
                result += deliminator+token;
                lastdelimPos = result.length() - token.length();
            }
            else {
                result += (result.isEmpty() ? "" : " ") + token;
            }
        }
        return result;
    }

    /**
     * Like wrapString, but measures width in GB18030 bytes, so Chinese characters count two
     * columns and ASCII counts one. Rows are built as " "+token, so the leading space counts
     * toward the width. For example, "Fried Rice Special" with length 10: " Fried" is 6 bytes;
     * adding Rice gives 6+4+1=11, which breaks; adding Special gives 4+7+1=12, which breaks again.
     * The result is "\n Fried\nRice\nSpecial", which the trim turns into "Fried\nRice\nSpecial".
     */
    public static  String wrapString_Chinese( String s, String deliminator, int length ) {
        String row="";
        String result="";

        int token_length = 0;
        int row_length = 0;
        int result_length = 0;
        // The -1 limit keeps empty tokens from repeated or trailing spaces, and each one adds a
        // space to the row.
        for ( String token : s.split( " ",-1) ) {

            try{
                byte[] utf8Bytes = token.getBytes("GB18030");
                token_length = utf8Bytes.length;
            }catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try{
                byte[] utf8Bytes = row.getBytes("GB18030");
                row_length = utf8Bytes.length;
            }catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try{
                byte[] utf8Bytes = result.getBytes("GB18030");
                result_length = utf8Bytes.length;
            }catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if ( row_length + token_length + 1 <= length ) {
                row += " "+token;
            }
            else {
                result += deliminator+row;
                row = token;
            }
        }

        if(result.equals("")){
            result = row;
        }else{
            result += deliminator + row;
        }

        Log.d("WrapString","AfterWrap: " + result);
        return result.trim();
    }

    /**
     * Pads with spaces up to n GB18030 bytes, so a two-byte character counts as two columns. Text
     * already n bytes or longer is returned unchanged, not cut.
     */
    public static String padRight_Chinese(String s, int n) {
        int text_length = 0;

        try{
            byte[] utf8Bytes = s.getBytes("GB18030");
            text_length = utf8Bytes.length;
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String padding_text = "";

        int pad_n = n - text_length;

        if(pad_n > 0){
            padding_text = new String(new char[pad_n]).replace("\0", " ");
        }
        return s + padding_text;

    }

    /**
     * Left-justifies s in n characters by building a format such as "%1$-16s". It counts
     * characters, not bytes, and never truncates longer text.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);

    }

    /**
     * Right-justifies s in n characters, for example "%1$6s" turns "12" into four spaces followed
     * by "12". Longer text is not truncated.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);

    }
}

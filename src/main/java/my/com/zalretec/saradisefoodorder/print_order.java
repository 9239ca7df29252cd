/*
 * Formats a food order held in a JSONObject into a plain-text ticket and writes it as raw bytes to
 * a paired Bluetooth printer. The constructor picks the printer by name from the bonded devices.
 * print then reuses the open RFCOMM socket, or reconnects through closeBT and openBT, before
 * sendData writes the ticket. The socket and its output stream are fields shared by these methods,
 * so openBT must succeed before sendData has anything to write to. Text goes out GB18030-encoded
 * with ESC/POS alignment and print-mode commands, and static helpers wrap and pad text to fixed
 * column widths counted in characters or in GB18030 bytes.
 */
package my.com.zalretec.saradisefoodorder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class print_order {

    /**
     * Names compared against bonded device names in findBT; for each device the first name is
     * checked before the second.
     */
    String setting_printer_name ="";
    String setting_printer_name_2 ="";
    String setting_paper_cutting ="";
    /**
     * Selects the column widths in sendData: "58MM" gives the 32-column layout and any other value
     * gives the 42-column layout.
     */
    String setting_printer_size ="80MM";
    BluetoothAdapter mBluetoothAdapter;
    BluetoothDevice mmDevice;
    /**
     * Opened by openBT, written through its stream by sendData and closed by closeBT; print treats
     * a null or disconnected socket as the signal to reconnect.
     */
    BluetoothSocket mmSocket;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    /**
     * Set by closeBT, and by a read failure, to end the listening loop in beginListenForData.
     */
    boolean stopWorker;

    SQLiteDatabase tranDB;
    SQLiteDatabase posDB;

    String setting_company_name ;
    String active_user_full_name ="";
    String active_user_name ="";
    String setting_company_address ;
    String setting_show_customer_gst ="";
    String setting_show_customer_billing_address ="";
    String setting_show_customer_delivery_address ="";
    String setting_show_gst_summary ="";
    String setting_gst ;
    String setting_show_product_code ="";
    String setting_show_product_barcode ="";
    String setting_show_product_name ="";
    String setting_footer_remark ="";
    String setting_open_drawer ;
    String setting_printing_format_item ="";
    String setting_document_title ;
    /**
     * Rebuilt from the device clock on every sendData and printed in the ticket footer.
     */
    String this_time_stamp ;
    String setting_operation_mode ="";
    String this_invoice_operation_mode ="";
    String set_gst_computation;
    float set_gst_percentage =0;

    /**
     * Filled from Calendar in sendData just before the footer timestamp is built.
     */
    private int yr, mon, dy, hr, min, sec;

    Context this_context;

    /**
     * The printer names must be assigned before findBT runs, because findBT compares each bonded
     * device name against them; the connection itself is opened later, on the first print.
     */
    public print_order(Context inc){

        this_context = inc ;
        setting_printer_name = "InnerPrinter";
        setting_printer_name_2 = "BluetoothPrinter";
        findBT();

    }

    /**
     * Connects first when there is no socket yet or it dropped. IOException from reconnecting is
     * only logged.
     */
    public void print(JSONObject jObject_Order ){

        // A null socket fails the first test without calling isConnected and takes the reconnect
        // branch. closeBT and openBT catch their own failures, so sendData still runs and deals
        // with a socket that did not come up.
        try {

            if(mmSocket != null && mmSocket.isConnected()) {
                Log.d("BT", "Connected");
                sendData(jObject_Order);
            } else {
                Log.d("BT", "Disconnected, re-connect");
                // Releases any stale socket and stream first, so openBT starts from a fresh
                // socket.
                closeBT();
                openBT();
                sendData(jObject_Order);
            }
        }
        catch(NullPointerException e){
            e.printStackTrace();
        }
        catch(IOException ex){
            ex.printStackTrace();
        }

    }


    void findBT() {

        Log.d("BT", "Find BT");

        // Picks the bonded device whose name equals either printer name. The loop stops at the
        // first device matching either name, so when both are paired the one met first in the
        // set's iteration order wins. If none matches, mmDevice keeps its previous value (null on
        // the first call), and openBT then fails on it and logs.
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothAdapter == null) {
                Log.d("BT", "No Adapter" );
            }

            if(!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                Log.d("BT", "Bluetooth Not Enabled" );
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            if(pairedDevices.size() > 0) {
                for(BluetoothDevice device : pairedDevices) {
                    Log.d("BT", "Finding Device..." + device.getName());
                    if(setting_printer_name.equals(device.getName())) {
                        mmDevice = device;
                        Log.d("BT", "Device Selected" );
                        break;
                    }
                    else if(setting_printer_name_2.equals(device.getName())) {
                        mmDevice = device;
                        Log.d("BT", "Device 2 Selected" );
                        break;
                    }
                }
            }
            Log.d("BT", "Device Found");
        }
        catch(NullPointerException e){
            e.printStackTrace();
        }catch (Exception e) {e.printStackTrace();}
    }


    // tries to open a connection to the bluetooth printer device
    void openBT() throws IOException {

        try {

            // Opens an RFCOMM socket on channel 1 through the device's createRfcommSocket method,
            // found by reflection, and blocks in connect until it succeeds or throws. Any failure,
            // including a null mmDevice, is caught and logged. That leaves mmSocket null or
            // unconnected and mmOutputStream unassigned, which print and sendData then detect.
            Log.d("BT", "Trying Connection");

            // Standard SerialPortService ID
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            // Cleared first so that a failure before the new socket exists leaves no reference to
            // the old one.
            mmSocket = null;
            Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
            mmSocket = (BluetoothSocket)m.invoke(mmDevice, 1);
            mmSocket.connect();

            Log.d("BT", "Connection Established");
            Log.d("BT", "Device Socket Established");
            mmOutputStream = mmSocket.getOutputStream();
        }
        catch(NullPointerException e){
            e.printStackTrace();
            Log.d("BT", "Fail open Device Socket",e);
        }catch (Exception e) {e.printStackTrace();Log.d("BT", "Fail open Device Socket",e);}
    }


    // listens for newline-terminated data coming back from the printer
    void beginListenForData() {

        // Starts a background thread that collects incoming bytes into readBuffer until a newline,
        // decodes that line as US-ASCII and resets the position for the next line. The loop ends
        // when the thread is interrupted, when closeBT sets stopWorker, or when a read throws
        // IOException. The Handler is created on the calling thread, so this must be called from a
        // thread that has a Looper.
        try {

            final Handler handler = new Handler();
            // this is the ASCII code for a newline character
            final byte delimiter = 10;
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            workerThread = new Thread(new Runnable() {
                public void run() {
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            // Polling available() means the read below only takes bytes already
                            // waiting, so the loop keeps coming back to check stopWorker.
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {

                                    byte b = packetBytes[i];
                                    if (b == delimiter) {

                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        // Starts the next line at the buffer's beginning; the
                                        // newline byte itself is never stored.
                                        readBufferPosition = 0;

                                        handler.post(new Runnable() {
                                            public void run() {
                                            }
                                        });
                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            stopWorker = true;
                        }
                    }
                }
            });

            workerThread.start();
        }

        catch(NullPointerException e){
            e.printStackTrace();
        }catch (Exception e) {e.printStackTrace();}
    }


    // this will send text data to be printed by the bluetooth printer
    void sendData( JSONObject jObject_Order ) throws IOException {

        // Writes the ticket in this order: wrapped store name, order header fields, a
        // product/quantity table, then each item's options, add-ons and preparation notes, and
        // finally a footer with the print time. A JSONException inside one header or item entry is
        // logged and skips only the rest of that entry, after whatever lines of it were already
        // written. Any other exception closes the connection so that the next print reconnects.
        try {

            Log.d("BT", "Device Printing Started" );

            int margin_1_header_1_left = 10;
            int margin_1_header_1_right = 22;
            int margin_4_header_1_left = 24;
            int margin_4_header_1_right = 8;
            String header_separator = "--------------------------------";
            setting_printer_size = "58MM";

            if(mmSocket.isConnected() == true) {

                // Each pair of widths adds up to the separator length. For 58MM, 10+22 and 24+8
                // both make 32 columns; otherwise 15+27 and 27+15 make 42. A label/value row or a
                // product/quantity row therefore fills exactly one separator width.
                if(setting_printer_size.equals("58MM")){
                    margin_1_header_1_left = 10;
                    margin_1_header_1_right = 22;
                    margin_4_header_1_left = 24;
                    margin_4_header_1_right = 8;
                    header_separator = "--------------------------------";
                }
                else{
                    margin_1_header_1_left = 15;
                    margin_1_header_1_right = 27;
                    margin_4_header_1_left = 27;
                    margin_4_header_1_right = 15;
                    header_separator = "------------------------------------------";
                }

                //------------------------ Print Header Content -----------------------------------------------------
                //------------------------ Print Header, Order Level -----------------------------------
                JSONArray jArray_content_document = jObject_Order.getJSONArray("order_info");
                //loop and print document header
                for(int m = 0; m < jArray_content_document.length();m++){
                    try {
                        JSONObject jObject_header_level = jArray_content_document.getJSONObject(m);
                        String order_id = jObject_header_level.getString("id");
                        String user_name = jObject_header_level.getString("name");
                        String user_email = jObject_header_level.getString("email");
                        String order_date = jObject_header_level.getString("order_date");
                        String pickup_date = jObject_header_level.getString("pickup_date");
                        String pickup_time = jObject_header_level.getString("pickup_time");
                        String company_name = jObject_header_level.getString("store_name");

                        // Wrapped at 14 characters with a comma as the break. Commas already in
                        // the store name also become line breaks, because the wrapped text is
                        // split on the same character.
                        String company_name_split = wrapString(company_name, ",", 14);
                        String[] ss = company_name_split.split(",");

                        for (String str : ss) {

                            // ESC a 1 centres each heading line and ESC ! with the mode byte below
                            // sets its print mode. ESC ! 0 after the text returns to normal so
                            // later lines are unaffected.
                            mmOutputStream.write(0x1B);
                            mmOutputStream.write("a".getBytes("GB18030"));
                            mmOutputStream.write(1);//0-Left, 1-Center, 2-Right
                            mmOutputStream.write(0x1B);
                            mmOutputStream.write("!".getBytes("GB18030"));
                            mmOutputStream.write(57);
                            mmOutputStream.write(str.getBytes("GB18030"));
                            mmOutputStream.write(0x1B);
                            mmOutputStream.write("!".getBytes("GB18030"));
                            mmOutputStream.write(0);//normal
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        }

                        //print the rest of document information
                        mmOutputStream.write(0x1B);
                        mmOutputStream.write("!".getBytes("GB18030"));
                        mmOutputStream.write(0);
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        // ESC a 0 returns to left alignment, which stays in effect for the rest of
                        // the ticket since no later line changes it.
                        mmOutputStream.write(0x1B);
                        mmOutputStream.write("a".getBytes("GB18030"));
                        mmOutputStream.write(0);
                        // Each row pads the label to the left width and ": value" to the right
                        // width. padRight only pads, so a long value such as an email is written
                        // in full, not cut.
                        mmOutputStream.write(padRight("Order No.", margin_1_header_1_left).getBytes("GB18030"));
                        mmOutputStream.write(padRight(": " + order_id, margin_1_header_1_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        mmOutputStream.write(padRight("User", margin_1_header_1_left).getBytes("GB18030"));
                        mmOutputStream.write(padRight(": " + user_name, margin_1_header_1_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        mmOutputStream.write(padRight("Email", margin_1_header_1_left).getBytes("GB18030"));
                        mmOutputStream.write(padRight(": " + user_email, margin_1_header_1_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        mmOutputStream.write(padRight("OrderDate", margin_1_header_1_left).getBytes("GB18030"));
                        mmOutputStream.write(padRight(": " + order_date, margin_1_header_1_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        mmOutputStream.write(padRight("PickUpDate", margin_1_header_1_left).getBytes("GB18030"));
                        mmOutputStream.write(padRight(": " + pickup_date, margin_1_header_1_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        mmOutputStream.write(padRight("PickUpTime", margin_1_header_1_left).getBytes("GB18030"));
                        mmOutputStream.write(padRight(": " + pickup_time, margin_1_header_1_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }
                    catch(JSONException e){
                        Log.d("GetDocument", "JSON Error"+e);
                    }
                }
                //----------------------Other Information-----------------------------------------
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(header_separator.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(padRight("Product", margin_4_header_1_left).getBytes("GB18030"));
                mmOutputStream.write(padRight("Qty", margin_4_header_1_right).getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(header_separator.getBytes("GB18030"));

                mmOutputStream.write("\n".getBytes("GB18030"));

                //------------------------ Print Content -----------------------------------------------------
                //------------------------ Print Content, Item Level -----------------------------------
                JSONArray jArray_content_item = jObject_Order.getJSONArray("order_item");
                for(int i = 0; i < jArray_content_item.length();i++){

                    try {
                        //prepare item for printing
                        JSONObject jObject_item_level = jArray_content_item.getJSONObject(i);
                        String product = jObject_item_level.getString("product");;
                        String quantity = jObject_item_level.getString("quantity");
                        String prepare_by = jObject_item_level.getString("prepare_by");
                        String prepare_time = jObject_item_level.getString("prepare_time");
                        String special_remark = jObject_item_level.getString("special_remark");

                        // Product names are wrapped by GB18030 byte length, so a common Chinese
                        // character counts as two columns and an ASCII character as one, matching
                        // how each line is padded below.
                        product = wrapString_Chinese(product, "\n", margin_4_header_1_left);
                        String[] product_array = product.split("\\n");
                        // No newline is written between wrapped lines. Each one is padded to the
                        // product column and followed by a quantity-column pad, so each pair fills
                        // a full row width; the quantity appears only beside the first line.
                        for(int p = 0; p< product_array.length ; p++) {
                            // Trimmed so that stray spaces around a wrapped line do not count
                            // toward its padded width.
                            product_array[p] = product_array[p].trim();
                            mmOutputStream.write(padRight_Chinese(product_array[p], margin_4_header_1_left).getBytes("GB18030"));

                            if(p == 0)
                                mmOutputStream.write(padRight(quantity, margin_4_header_1_right).getBytes("GB18030"));
                            else
                                mmOutputStream.write(padRight("", margin_4_header_1_right).getBytes("GB18030"));
                        }
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        // An empty "option" string means the item has none. Otherwise the same key
                        // is read as an object, and its name and quantity print as "name xqty".
                        if(!jObject_item_level.getString("option").equals("")) {
                            JSONObject jObject_extra_option_level = jObject_item_level.getJSONObject("option");
                            String option_name = jObject_extra_option_level.getString("name");
                            String option_quan = jObject_extra_option_level.getString("quan");
                            String option_amt = jObject_extra_option_level.getString("amt");

                            mmOutputStream.write(padRight_Chinese(option_name + " x" + option_quan, margin_4_header_1_left).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));
                        }

                        // The same empty-string test is used for add-ons, which, when present, are
                        // an array printed one line per add-on.
                        if(!jObject_item_level.getString("add_on").equals("")) {
                            JSONArray jArray_item_add_on_level = jObject_item_level.getJSONArray("add_on");
                            //loop and print add-ons
                            for(int k = 0; k < jArray_item_add_on_level.length();k++){
                                JSONObject jsonAddOnObject = jArray_item_add_on_level.getJSONObject(k);
                                String opt_name = jsonAddOnObject.getString("name");
                                String opt_quan = jsonAddOnObject.getString("quan");
                                String opt_amt = jsonAddOnObject.getString("amt");

                                mmOutputStream.write(padRight_Chinese(opt_name + " x" + opt_quan, margin_4_header_1_left).getBytes("GB18030"));
                                mmOutputStream.write("\n".getBytes("GB18030"));
                            }
                        }

                        // Preparer, preparation time and special remark print unpadded on their
                        // own lines after any options and add-ons.
                        mmOutputStream.write(("Prepared by: " + prepare_by).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        mmOutputStream.write(("Prepared Time: " + prepare_time).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));

                        mmOutputStream.write(special_remark.getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error"+e);
                    }

                }


                mmOutputStream.write(header_separator.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // Calendar.MONTH is zero-based, hence mon + 1. Each part is zero-padded to two
                // digits, so month index 0 becomes "01" and 9:05:07 becomes "09:05:07".
                Calendar c = Calendar.getInstance();
                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);

                this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("Printed on: ".getBytes("GB18030"));
                mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // The operator's name is printed only when set; an empty value adds no line.
                if(!active_user_full_name.equals("")) {
                    mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }

                // These blank lines advance the paper past the last printed text. They are encoded
                // as UTF-8, where a newline is the same single byte as in GB18030.
                String cutting = "";

                cutting = cutting + "\n";

                cutting = cutting + "\n";

                mmOutputStream.write(cutting.getBytes("UTF-8"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                Log.d("BT", "Device Printing Finished" );

                // Pushes any buffered bytes to the socket before the method returns.
                mmOutputStream.flush();
                Log.d("BT", "Device Printing Finished" );

            }else{Log.d("BT", "Device isConnected = False");}
        }
        catch(NullPointerException e){
            e.printStackTrace();
            // Closing here leaves the socket disconnected, so the next print goes through the
            // reconnect path.
            closeBT();
        }catch (Exception e) {e.printStackTrace();closeBT();}

    }

    // close the connection to bluetooth printer.
    void closeBT() throws IOException {

        // Logs the socket state, sets stopWorker so the listening loop ends, then closes the
        // output stream and the socket in that order. A NullPointerException from fields that no
        // connection has set is caught, so closeBT can be called before any connection exists.
        try {
            Log.d("BT", "Device Closing Bluetooth Socket" );
            Log.d("BT", "SocketStatus: " + mmSocket.isConnected());
            stopWorker = true;
            mmOutputStream.close();
            mmSocket.close();
            Log.d("BT", "SocketStatus: " + mmSocket.isConnected());
            Log.d("BT", "Device Closed Bluetooth Socket" );
        }
        catch(NullPointerException e){
            e.printStackTrace();
        }catch (Exception e) {e.printStackTrace();}

    }

    /**
     * Joins space-separated words, putting the delimiter in place of the space once a line would
     * pass length characters. Example with length 14: "Alpha Beta Gamma" gives "Alpha Beta" (10),
     * and adding " Gamma" would reach 16, so the result is "Alpha Beta,Gamma". A single word longer
     * than length is never split.
     */
    public static String wrapString(String s, String deliminator,int length) {
        String result  = "";
        // The -1 limit keeps empty tokens, so runs of spaces come through as the same number of
        // spaces in the output.
        String[] tokens = s.split(" ", -1);
        int lastdelimPos = 0; // remember absolute delimiter position
        for(String token : tokens)  {
            // The left side is the width of the current line: characters since the last delimiter,
            // plus one for the joining space when that line already has text, plus the new token.
            // A first token longer than length also takes this branch while result is empty, so
            // the output then starts with the delimiter.
            if(result.length() - lastdelimPos + (result.length() > lastdelimPos ? 1 : 0) + token.length() > length) {
                result += deliminator + token;
                // Points lastdelimPos at the first character after the delimiter, where the new
                // line begins.
                lastdelimPos = result.length() - token.length();
            } else {
                result += (result.isEmpty() ? "" : " ") + token;
            }
        }
        return result;
    }

    /**
     * Wraps words into rows no wider than length GB18030 bytes, joined by deliminator. A row is
     * built as " word word", so its leading space counts toward the width. A word that does not
     * fit closes the current row and starts a new one, and a single word wider than length stays
     * whole. Example with length 12 and "\n": for "Fried Rice Special" the row " Fried Rice" is 11
     * bytes, and adding "Special" would make 19, so the trimmed result is "Fried Rice\nSpecial".
     */
    public static String wrapString_Chinese(String s, String deliminator, int length) {

        String row = "";
        String result  = "";
        int row_length = 0;
        int result_length = 0;
        int token_length = 0;

        String[] tokens = s.split(" ", -1);

        for(String token : tokens)  {

            try {
                byte[] utf8Bytes = token.getBytes("GB18030");
                token_length = utf8Bytes.length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                byte[] utf8Bytes = row.getBytes("GB18030");
                row_length = utf8Bytes.length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                byte[] utf8Bytes = result.getBytes("GB18030");
                result_length = utf8Bytes.length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // row_length already includes the row's leading space, and the +1 is the space about
            // to be added before token.
            if(row_length+token_length+1 <= length) {
                row += " " + token;
            }
            else{
                result += deliminator + row;
                row = token;
            }
        }

        // With no earlier break, the single row is the result; otherwise the last row follows one
        // more delimiter. trim then removes the leading space or delimiter.
        if(result.equals("")){
            result = row;
        }
        else{
            result += deliminator + row;
        }

        Log.d("WrapString", "AfterWrap: "+result);
        return result.trim();
    }

    /**
     * Pads with spaces to n GB18030 bytes rather than n characters. For example, two common
     * Chinese characters (4 bytes) padded to 24 get 20 spaces. A string already n bytes or longer
     * is returned unchanged.
     */
    public static String padRight_Chinese(String s, int n) {

        int text_length = 0;
        String padding_text = "";

        try {
            byte[] utf8Bytes = s.getBytes("GB18030");
            text_length = utf8Bytes.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        int pad_n = n - text_length;

        if(pad_n > 0)
            padding_text = new String(new char[pad_n]).replace("\0", " ");

        return s + padding_text;
    }

    /**
     * For n = 24 the format is "%1$-24s", which left-justifies s in a field of at least 24
     * characters; longer strings come back in full, not cut.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Works like padRight but right-justifies, putting the spaces before s.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }


}

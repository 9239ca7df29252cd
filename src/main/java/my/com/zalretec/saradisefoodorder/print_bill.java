/*
 * Prints an order receipt on a paired Bluetooth receipt printer by writing ESC/POS control bytes
 * and GB18030-encoded text over an RFCOMM socket. The constructor calls findBT to pick a bonded
 * device by name. preparePrintBill loads column widths from integer resources, builds the
 * separator line, reuses or re-opens the socket through closeBT and openBT, and hands the order
 * JSON to printBillData. printBillData lays out the header, item table and totals with the static
 * wrap and pad helpers; the _Chinese variants measure text in GB18030 bytes, where a Chinese
 * character takes two bytes and ASCII one. The socket and its output stream are shared state that
 * openBT sets and closeBT clears.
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
import org.json.JSONException;
import org.json.JSONObject;

public class print_bill {
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    /**
     * Set only by findBT; stays null when no bonded device name matches or Bluetooth is
     * unavailable.
     */
    BluetoothDevice mmDevice;
    /**
     * Set together with mmSocket by openBT and nulled together by closeBT; preparePrintBill reuses
     * both while mmSocket reports connected.
     */
    OutputStream mmOutputStream;

    Context context;
    /**
     * Names are compared by exact, case-sensitive equality with each bonded device's name, and the
     * first match in the bonded set's iteration order wins.
     */
    ArrayList<String> printerNames = new ArrayList<>();

    /**
     * Row of dashes built in preparePrintBill; printBillData writes it directly, so
     * preparePrintBill must run first.
     */
    String separator_line;
    /**
     * Widths handed to the pad and wrap helpers: the margin_1 pair sizes the label and value of
     * the order detail rows, and the margin_4 trio sizes the product, quantity and amount columns
     * of the item table and totals. All stay 0 until preparePrintBill reads them from resources.
     */
    int margin_1_left=0;
    int margin_1_right=0;
    int margin_2_left=0;
    int margin_2_right=0;
    int margin_3_left=0;
    int margin_3_right=0;
    int margin_4_left=0;
    int margin_4_center=0;
    int margin_4_right=0;

    /**
     * Registers the accepted printer names before findBT, because findBT matches against this
     * list; no socket is opened here.
     */
    public print_bill(Context context) {
        this.context = context;
        printerNames.add("InnerPrinter");
        printerNames.add("BluetoothPrinter");
        printerNames.add("BlueTooth Printer");

        findBT();
    }

    /**
     * Any exception is caught and printed, so findBT never throws into the constructor. A missing
     * adapter (the null check is followed by isEnabled, which then throws and is caught) or a
     * disabled adapter leaves mmDevice unset.
     */
    private void findBT() {
        Log.d("BT", "Find BT");
        boolean DeviceChecked = true;
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                Log.d("BT", "No Adapter");
                DeviceChecked = false;
            }
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                Log.d("BT", "Bluetooth Not Enabled");
                DeviceChecked = false;
            }
            if (DeviceChecked == true) {
                // Only devices already paired are searched; no discovery is started.
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {
                        Log.d("BT", "Finding Device...bill...." + device.getName());
                        if (printerNames.contains(device.getName())) //This should be the name of the device
                         {
                            Log.d("BT", "Device " + device.getName() + " selected");
                            mmDevice = device;
                            break;
                        }
                    }
                }
                if (mmDevice.getName() != "") {
                    Log.d("BT", "Device Found");
                }
            }

        } catch (NullPointerException nue) {
            nue.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Margins and the separator are re-read from resources on every call, before any printing,
     * because printBillData uses them for every padded line.
     */
    public  void preparePrintBill(JSONObject jObject_Order){
        Log.d("PRINTING", "prepare print bill.......");
        margin_1_left = context.getResources().getInteger(R.integer.small_format_one_margin_left);
        margin_1_right = context.getResources().getInteger(R.integer.small_format_one_margin_right);
        margin_2_left = context.getResources().getInteger(R.integer.small_format_two_margin_left);
        margin_2_right = context.getResources().getInteger(R.integer.small_format_two_margin_right);
        margin_3_left = context.getResources().getInteger(R.integer.small_format_three_margin_left);
        margin_3_right = context.getResources().getInteger(R.integer.small_format_three_margin_right);
        margin_4_left = context.getResources().getInteger(R.integer.small_format_four_margin_left);
        margin_4_center = context.getResources().getInteger(R.integer.small_format_four_margin_center);
        margin_4_right = context.getResources().getInteger(R.integer.small_format_four_margin_right);


        // With a total_line_count of 32, separator_line becomes 32 dashes.
        int total_line_count = context.getResources().getInteger(R.integer.small_total_line_count);
        char[] charArray = new char[total_line_count];
        Arrays.fill(charArray, '-');
        separator_line = new String(charArray);

        try {
            // A live socket is reused; otherwise closeBT clears any stale socket and openBT makes
            // a new one. printBillData makes its own connection check, so a failed openBT ends
            // with nothing printed.
            if ((mmSocket != null) && mmSocket.isConnected()) {
                //print directly if device is still connected
                printBillData(jObject_Order);

            } else {
                Log.d("BT", "Disconnected, re-connect");
                closeBT();
                openBT();  //open Bluetooth
                printBillData(jObject_Order);
            }
        } catch (NullPointerException | IOException nue) {
            nue.printStackTrace();
        }
    }

    /**
     * Writes the whole receipt in one pass and flushes at the end. Any exception, such as a
     * missing order_info key or a write error, stops printing and calls closeBT, so the next
     * preparePrintBill reconnects.
     */
    public void printBillData(JSONObject jObject_Order) throws IOException {
        Log.d("PRINTING", "printBillData.......");
            try {
                if (this.mmSocket.isConnected()) {
                    Log.w("ORDER", jObject_Order.toString());
                    // Every order_info key read below must exist: JSONObject.getString throws
                    // JSONException for a missing key, which aborts the whole bill, unlike a
                    // missing field inside one item.
                    JSONObject jObject_info = jObject_Order.getJSONObject("order_info");
                    JSONArray jArray_items = jObject_Order.getJSONArray("order_item");

                    String title="Ooha! Order";
                    String store_name = jObject_info.getString("store_name");
                    String sst_no = jObject_info.getString("sst_reg_no");

                    String order_id = jObject_info.getString("id");
                    String order_date = jObject_info.getString("order_date");
                    String table_no = jObject_info.getString("table_no");
                    String payment_mode = jObject_info.getString("payment_mode");
                    String cash_received = jObject_info.getString("cash_received");
                    String cash_balance = jObject_info.getString("cash_balance");
                    String payment_date = jObject_info.getString("payment_date");
                    String total_amount = jObject_info.getString("total_amount");
                    String sst_amount = jObject_info.getString("sst_amount");
                    String item_amount = jObject_info.getString("item_amount");
                    String rounding_amount = jObject_info.getString("rounding_amount");

                    //----------------style data.....
                    //------printing title------------
                    mmOutputStream.write((char) 27); //center alignment
                    // Each command is sent as separate writes of the escape byte, the command
                    // letter and its argument; ESC a with 1 centres the text and ESC ! sets the
                    // print mode.
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(1);
                    mmOutputStream.write((char) 27); //double size
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(57);

                    mmOutputStream.write(title.getBytes("GB18030"));
                    mmOutputStream.write((char) 27); //normal font
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(0);

                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    //------------------------Print restaurant name
                    String[] store_name_array = wrapString_Chinese(store_name, "\n",14).split("\\n");
                    // The store name is wrapped at 14 GB18030 bytes per line. Each line re-sends
                    // the centre and double-width commands before its text and resets the mode
                    // after it.
                    for (String var : store_name_array) {
                        mmOutputStream.write((char) 27); //center alignment
                        mmOutputStream.write("a".getBytes("GB18030"));
                        mmOutputStream.write(1);
                        mmOutputStream.write((char) 27); //double width
                        mmOutputStream.write("!".getBytes("GB18030"));
                        mmOutputStream.write(32);

                        mmOutputStream.write(var.getBytes("GB18030"));
                        mmOutputStream.write((char) 27); //normal font
                        mmOutputStream.write("!".getBytes("GB18030"));
                        mmOutputStream.write(0);
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }


                    //-------------print sst
                    if (!sst_no.equals("")) {
                        // The SST line appears only when sst_reg_no is non-empty; the same test
                        // later decides whether the SST Amount row is printed.
                        mmOutputStream.write(padRight("SST No.: " + sst_no, margin_1_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }

                    //-------------print blank line
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    //-----------------Order Details---------------------
                    mmOutputStream.write((char) 27); //normal font
                    // Mode and alignment are reset explicitly because the header left the printer
                    // centred.
                    mmOutputStream.write("!".getBytes("GB18030"));
                    mmOutputStream.write(0);

                    mmOutputStream.write((char) 27); //left alignment
                    mmOutputStream.write("a".getBytes("GB18030"));
                    mmOutputStream.write(0);

                    // The label is padded to margin_1_left and the value to margin_1_right.
                    // padRight never truncates, so a long id or date runs past its column.
                    mmOutputStream.write(padRight("Order No.", margin_1_left).getBytes("GB18030"));
                    mmOutputStream.write(padRight(": " + order_id, margin_1_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(padRight("OrderDt.", margin_1_left).getBytes("GB18030"));
                    mmOutputStream.write(padRight(": " + order_date, margin_1_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(padRight("TableNo", margin_1_left).getBytes("GB18030"));
                    mmOutputStream.write(padRight(": " + table_no, margin_1_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(padRight("PaymentMode", margin_1_left).getBytes("GB18030"));
                    mmOutputStream.write(padRight(": " + payment_mode, margin_1_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    //name---------------------------------quantity---------price----
                    mmOutputStream.write(separator_line.getBytes("GB18030"));
                    // Header row: the product is left-aligned and quantity and amount are
                    // right-aligned within their widths, e.g. padLeft("Qty", 5) gives "  Qty".
                    mmOutputStream.write(padRight("Product", margin_4_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Qty", margin_4_center).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("Amt", margin_4_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(separator_line.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    // Each item has its own try, so a JSONException in one item logs and skips the
                    // rest of that item. Lines already written stay on paper, and the loop moves
                    // on to the next item.
                    for (int a = 0; a < jArray_items.length(); a++) {
                        try{
                            JSONObject jObject_item = jArray_items.getJSONObject(a);
                            String item_name = jObject_item.getString("product");
                            // Quantity arrives as a string, and %.0f rounds half up: "2.0" prints
                            // as "2" and "1.5" as "2". A non-numeric string throws
                            // NumberFormatException, which the per-item JSONException catch does
                            // not handle, so the outer handler aborts the bill.
                            Double item_quan_double = Double.parseDouble(jObject_item.getString("quantity"));
                            String item_quan = String.format("%.0f",item_quan_double).toString();
                            String item_price = jObject_item.getString("amount");
                            JSONArray opt_Array = jObject_item.getJSONArray("option");
                            JSONArray addon_Array = jObject_item.getJSONArray("add_on");
                            String item_remark = jObject_item.getString("remark");
                            String special_remark = jObject_item.getString("special_remark");
                            String discount_amount = jObject_item.getString("discount_amount");


                            // The name is wrapped to the product column. Quantity and amount go
                            // only beside its first line, and continuation lines get blank padded
                            // columns so every row has the same width.
                            String item_name_wrap = wrapString_Chinese(item_name, "\n", margin_4_left);
                            String[] item_name_array = item_name_wrap.split("\\n");
                            for (int b = 0; b < item_name_array.length; b++) {
                                // trim drops any space left at a segment's edge by the wrap before
                                // the padding measures its bytes.
                                item_name_array[b] = item_name_array[b].trim();
                                // Padding by byte count makes a line of Chinese text end at the
                                // same column as ASCII text of equal byte length.
                                mmOutputStream.write(padRight_Chinese(item_name_array[b], margin_4_left).getBytes("GB18030"));
                                if (b == 0) {
                                    mmOutputStream.write(padLeft(item_quan, margin_4_center).getBytes("GB18030"));
                                    mmOutputStream.write(padLeft(item_price, margin_4_right).getBytes("GB18030"));
                                } else {
                                    mmOutputStream.write(padLeft("", margin_4_center).getBytes("GB18030"));
                                    mmOutputStream.write(padLeft("", margin_4_right).getBytes("GB18030"));
                                }
                                mmOutputStream.write("\n".getBytes("GB18030"));
                            }

                            // Each option prints as "name xquan", e.g. "Large x1", wrapped in the
                            // product column with the quantity and amount columns blank.
                            if (opt_Array.length() > 0) {
                                for (int q = 0; q < opt_Array.length(); q++) {
                                    JSONObject jObject_opt = opt_Array.getJSONObject(q);
                                    String opt_name = jObject_opt.getString("name") + " x" + jObject_opt.getString("quan");

                                    String q_wrap = wrapString_Chinese(opt_name, "\n", margin_4_left);
                                    String[] q_array = q_wrap.split("\\n");
                                    for (int k = 0; k < q_array.length; k++) {
                                        q_array[k] = q_array[k].trim();
                                        mmOutputStream.write(padRight_Chinese(q_array[k], margin_4_left).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft("", margin_4_center).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft("", margin_4_right).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));
                                    }
                                }
                            }

                            // Add-ons use the same layout as options, printed after all of the
                            // item's options.
                            if (addon_Array.length() > 0) {
                                for (int q = 0; q < addon_Array.length(); q++) {
                                    JSONObject jObject_addon = addon_Array.getJSONObject(q);
                                    String addon_name = jObject_addon.getString("name") + " x" + jObject_addon.getString("quan");

                                    String q_wrap = wrapString_Chinese(addon_name, "\n", margin_4_left);
                                    String[] q_array = q_wrap.split("\\n");
                                    for (int k = 0; k < q_array.length; k++) {
                                        q_array[k] = q_array[k].trim();
                                        mmOutputStream.write(padRight_Chinese(q_array[k], margin_4_left).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft("", margin_4_center).getBytes("GB18030"));
                                        mmOutputStream.write(padLeft("", margin_4_right).getBytes("GB18030"));
                                        mmOutputStream.write("\n".getBytes("GB18030"));
                                    }
                                }
                            }

                            // An empty discount_amount suppresses the row. Otherwise the value is
                            // shown with a leading minus in the amount column, e.g. "2.00" becomes
                            // "-2.00".
                            if (!discount_amount.equals("")) {
                                mmOutputStream.write(padRight("Discount", margin_4_left).getBytes("GB18030"));
                                mmOutputStream.write(padLeft("", margin_4_center).getBytes("GB18030"));
                                mmOutputStream.write(padLeft("-" + discount_amount, margin_4_right).getBytes("GB18030"));
                                mmOutputStream.write("\n".getBytes("GB18030"));
                            }

                            //-------------------------------Item Remark
                            if (!item_remark.equals("")) {
                                // The remark is written unwrapped and unpadded on the line below
                                // its heading.
                                mmOutputStream.write("Remark:".getBytes("GB18030"));
                                mmOutputStream.write("\n".getBytes("GB18030"));
                                mmOutputStream.write(item_remark.getBytes("GB18030"));
                                mmOutputStream.write("\n".getBytes("GB18030"));
                            }
                        }
                        catch(JSONException v){
                            Log.d("GetDocument","JSON Error"+ v);
                        }
                        //---------------------------done printing item details

                    }
                    //--------------------done printing all items

                    //-------------------print all payment details
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    // Totals reuse the item-table columns with the quantity column blank. Each
                    // value is the order_info string printed as-is, with no arithmetic done here.
                    mmOutputStream.write(separator_line.getBytes("GB18030"));
                    mmOutputStream.write(padRight("Sub Total:", margin_4_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("", margin_4_center).getBytes("GB18030"));
                    mmOutputStream.write(padLeft(item_amount, margin_4_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    if(!sst_no.equals("")) {
                        mmOutputStream.write(padRight("SST Amount:", margin_4_left).getBytes("GB18030"));
                        mmOutputStream.write(padLeft("", margin_4_center).getBytes("GB18030"));
                        mmOutputStream.write(padLeft(sst_amount, margin_4_right).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }
                    mmOutputStream.write(padRight("Rounding Amount:", margin_4_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("", margin_4_center).getBytes("GB18030"));
                    mmOutputStream.write(padLeft(rounding_amount, margin_4_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(padRight("Total Amount:", margin_4_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("", margin_4_center).getBytes("GB18030"));
                    mmOutputStream.write(padLeft(total_amount, margin_4_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(padRight("Cash:", margin_4_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("", margin_4_center).getBytes("GB18030"));
                    mmOutputStream.write(padLeft(cash_received, margin_4_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write(padRight("Change:", margin_4_left).getBytes("GB18030"));
                    mmOutputStream.write(padLeft("", margin_4_center).getBytes("GB18030"));
                    mmOutputStream.write(padLeft(cash_balance, margin_4_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));


                     mmOutputStream.write("\n".getBytes("GB18030"));
                     mmOutputStream.write("\n".getBytes("GB18030"));
                    // Trailing blank lines advance the paper past the totals before the flush.
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    Log.d("BT", "Device Printing Finished");
                    // flush pushes any bytes still buffered in the stream out to the socket.
                    mmOutputStream.flush();
                } else {
                    Log.d("BT", "Device Not Connected");
                    closeBT();
                }
            } catch (Exception e) {
                e.printStackTrace();
                closeBT();
            }
    }

    /**
     * Opens an RFCOMM socket on channel 1 by calling createRfcommSocket through reflection,
     * connects it, and stores its output stream. It returns true only when the socket reports
     * connected after connect. Any Exception, including a null mmDevice, is logged and yields
     * false. connect blocks the calling thread until it succeeds or throws.
     */
    private boolean openBT() {
        try {
            Log.d("BT", "Trying Bluetooth Connection");
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID
            // Cleared first, so after a failure mmSocket holds null or the new unconnected socket,
            // never the previous one.
            mmSocket = null;

            Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
            mmSocket = (BluetoothSocket) m.invoke(mmDevice, Integer.valueOf(1));

            if (mmSocket == null) {
                // AssertionError is an Error, not an Exception, so neither this method's catch nor
                // preparePrintBill's catch handles it, and it propagates to the caller.
                throw new AssertionError();
            }

            mmSocket.connect();

            if (this.mmSocket.isConnected()) {
                Log.d("BT", "Connection Established");
                mmOutputStream = mmSocket.getOutputStream();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("BT", "Fail open Device Socket", e);
        }
        return false;
    }

    /**
     * Closes the stream before the socket, and clears both fields only when the socket reports
     * disconnected afterwards. A socket that was not connected is left untouched. Exceptions,
     * including the one raised by a null mmSocket in the status log, are printed rather than
     * thrown, so callers may invoke it in any state.
     */
    public void closeBT() {
        try {
            Log.d("BT", "Device Try Closing Bluetooth Socket");
            Log.d("BT", "SocketCurrentStatus: " + mmSocket.isConnected());

            if (mmSocket != null) {
                if (mmSocket.isConnected()) {
                    mmOutputStream.close();
                    mmSocket.close();

                    Log.d("BT", "SocketUpdatedStatus: " + mmSocket.isConnected());
                    if (!mmSocket.isConnected()) {
                        mmSocket = null;
                        mmOutputStream = null;
                        Log.d("BT", "Device Closed Bluetooth Socket");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    //-------------------------------Middleware function----------------------------
    public static String wrapString(String inStr, String delimiter, int wrapLength) {
        // Greedy word wrap by character count, inserting the delimiter before a word that would
        // push the current line past wrapLength. Example: "one two three" with wrapLength 7 gives
        // "one two\nthree". A first word longer than wrapLength gets a leading delimiter.
        String newStr = "";
        int lastdelimPos = 0;
        for (String var : inStr.split(" ", -1)) {
            // The current line length is newStr.length() - lastdelimPos, plus one for the joining
            // space only when that line already has text.
            if ((newStr.length() - lastdelimPos + (newStr.length() > lastdelimPos ? 1 : 0) + var.length()) > wrapLength) {
                newStr += delimiter + var;
                lastdelimPos = newStr.length() - var.length();
            } else {
                newStr += (newStr.isEmpty() ? "" : " ") + var;
            }
        }
        return newStr;
    }

    /**
     * Greedy word wrap measured in GB18030 bytes. oldStr collects the current line and is appended
     * to newStr behind the delimiter when the next word plus a space would exceed wrapLength.
     * Example with wrapLength 10: "Nasi Lemak Special" gives oldStr " Nasi" (5 bytes); adding
     * "Lemak" would need 11, so it starts a new line, and likewise "Special", yielding
     * "Nasi\nLemak\nSpecial" after the final trim. Words are never split, so a word longer than
     * wrapLength sits alone on an over-wide line.
     */
    public static String wrapString_Chinese(String inStr, String delimiter, int wrapLength) {
        String oldStr = "";
        String newStr = "";
        int old_length = 0;
        int new_length = 0;
        int var_length = 0;

        // A limit of -1 keeps the empty pieces produced by repeated or trailing spaces, and each
        // counts as a zero-length word.
        for (String var : inStr.split(" ", -1)) {
            try {
                // Byte length rather than char count makes Chinese text fill a line in about half
                // as many characters as ASCII text.
                byte[] var_bytes = var.getBytes("GB18030");
                var_length = var_bytes.length;
            } catch (UnsupportedEncodingException uee) {
                uee.printStackTrace();
            }

            try {
                byte[] old_bytes = oldStr.getBytes("GB18030");
                old_length = old_bytes.length;
            } catch (UnsupportedEncodingException uee) {
                uee.printStackTrace();
            }

            try {
                byte[] newStr_bytes = newStr.getBytes("GB18030");
                new_length = newStr_bytes.length;
            } catch (UnsupportedEncodingException uee) {
                uee.printStackTrace();
            }

            // The +1 reserves the joining space. The leading space this gives the first line is
            // removed by the final trim.
            if ((old_length + var_length + 1) <= wrapLength) {
                oldStr += " " + var;
            } else {
                newStr += delimiter + oldStr;
                oldStr="" + var;
            }
        }

        // If everything fit on one line, newStr is still empty and the pending line is returned
        // alone; otherwise the last pending line is appended behind a delimiter.
        if(newStr.isEmpty()){
            newStr = oldStr;
        }
        else{
            newStr += delimiter + oldStr;
        }

        Log.d("WrapString", "AfterWrap: " + newStr);

        // With "\n" as the delimiter, trim removes the delimiter placed before the first line and
        // that line's leading space.
        return newStr.trim();
    }

    /**
     * Appends spaces until the GB18030 byte length reaches charCount; e.g. two Chinese characters
     * (4 bytes) with a charCount of 16 get 12 spaces. Text already at or over charCount is
     * returned unchanged, not cut.
     */
    public static String padRight_Chinese(String inStr, int charCount) {
        String padding = "";

        int var_length = 0;

        try {
            byte[] var_bytes = inStr.getBytes("GB18030");
            var_length = var_bytes.length;
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }

        int char_length = charCount - var_length;

        if (char_length > 0) {
            // A new char array is all '\0', and the replace turns those into char_length spaces.
            padding = new String(new char[char_length]).replace("\0", " ");
        }
        return inStr + padding;
    }

    /**
     * Left-justifies in a field of charCount characters using the %-Ns format, counting chars
     * rather than bytes; e.g. padRight("Order No.", 12) gives "Order No.   ". Longer text is
     * returned whole.
     */
    public static String padRight(String inStr, int charCount) {
        return String.format("%1$-" + charCount + "s", inStr);
    }

    /**
     * Right-justifies in a field of charCount characters; e.g. padLeft("12.50", 8) gives "
     * 12.50". Text longer than charCount is returned whole.
     */
    public static String padLeft(String inStr, int charCount) {
        return String.format("%1$" + charCount + "s", inStr);
    }
}

/*
 * Prints kitchen order tickets from a JSON order to a paired Bluetooth receipt printer. The
 * constructor picks a paired device by name. `print` reuses an open socket or closes and reopens
 * one, then hands the order to `sendData`. `sendData` streams ESC/POS-style control bytes and
 * GB18030-encoded text for the header, one block per item and a timestamp footer, then closes the
 * socket. The static helpers wrap and pad text to fixed column widths. `padRight_Chinese` and
 * `wrapString_Chinese` measure width in GB18030 bytes, so two-byte characters count as two
 * columns.
 */
package my.com.zalretec.saradisefoodorder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//====================================================================================
public class print_order_v2 {
    //--------------------------------------------------------------------------------
    //Pre-Defined BlueTooth Device Name
    String setting_printer_name = "";
    //Second Device
    String setting_printer_name_2 = "";
    //Third Device
    String setting_printer_name_3 = "";
    //Cutter
    String setting_paper_cutting = "";
    /**
     * Initial paper width, but `sendData` overwrites it with "58MM" before every print, so the
     * column margins always come from the 58MM branch.
     */
    String setting_printer_size = "80MM";
    //BlueTooth Adapter Components
    BluetoothAdapter mBluetoothAdapter;
    BluetoothDevice mmDevice;
    /**
     * Shared by `openBT`, `closeBT`, `print` and `sendData`. It is null until the first `openBT`,
     * and a closed socket here makes the next `print` reconnect.
     */
    BluetoothSocket mmSocket;
    /**
     * Set only after a successful connect in `openBT`; every write in `sendData` goes through this
     * stream.
     */
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    boolean stopWorker;
    //--------------------------------------------------------------------------------
    private int yr, mon, dy, hr, min, sec;
    String this_time_stamp;
    //--------------------------------------------------------------------------------
    Context this_context;
    //--------------------------------------------------------------------------------
    String active_user_full_name = "";
    String active_user_name = "";
    //--------------------------------------------------------------------------------
    String setting_show_customer_gst = "";
    String setting_show_customer_billing_address = "";
    String setting_show_customer_delivery_address = "";
    String setting_show_gst_summary = "";
    String setting_show_product_code = "";
    String setting_show_product_barcode = "";
    String setting_show_product_name = "";
    String setting_footer_remark = "";
    String setting_printing_format_item = "";
    String setting_company_name;
    String setting_company_address;
    String setting_gst;
    String setting_document_title;
    String setting_open_drawer;
    //--------------------------------------------------------------------------------
    String setting_operation_mode = "";
    String this_invoice_operation_mode = "";
    String set_gst_computation;
    float set_gst_percentage = 0;
    //--------------------------------------------------------------------------------
    SQLiteDatabase tranDB;
    SQLiteDatabase posDB;
    //--------------------------------------------------------------------------------
    public print_order_v2 (Context c)
    {
        this_context = c;

        // These three names must be assigned before `findBT` runs, because it compares each paired
        // device's name against them.
        setting_printer_name        =   "InnerPrinter";
        setting_printer_name_2      =   "BluetoothPrinter";
        setting_printer_name_3      =   "BlueTooth Printer";

        // Only selects `mmDevice`; no socket is opened until the first `print` call.
        findBT();
    }
    //--------------------------------------------------------------------------------
    void findBT()
    {
        Log.d("BT", "Find BT");
        try
        {
            // Returns null on a device with no Bluetooth hardware.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // Only logs; execution continues, so the next call on the adapter throws a
            // NullPointerException that the catch below absorbs, leaving `mmDevice` null.
            if(mBluetoothAdapter == null)
            {
                Log.d("BT", "No Adapter");
            }

            // The intent is built but never started, so a disabled adapter is only logged and the
            // device search still runs.
            if(!mBluetoothAdapter.isEnabled())
            {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                Log.d("BT", "Bluetooth Not Enabled");
            }

            // Only devices already paired with the phone are considered; no discovery scan is
            // done.
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if(pairedDevices.size() > 0)
            {
                // The first bonded device whose name matches any of the three configured names
                // wins. The set's iteration order decides which one, not the order of the three
                // names. If none match, `mmDevice` keeps its previous value, null on first use.
                for(BluetoothDevice device : pairedDevices)
                {
                    Log.d("BT", "Finding Device..." + device.getName());
                    if(setting_printer_name.equals(device.getName()))
                    {
                        mmDevice = device;
                        Log.d("BT", "Device Selected");
                        break;
                    }
                    else if(setting_printer_name_2.equals(device.getName()))
                    {
                        mmDevice = device;
                        Log.d("BT", "Device 2 Selected");
                        break;
                    }
                    else if(setting_printer_name_3.equals(device.getName()))
                    {
                        mmDevice = device;
                        Log.d("BT", "Device 3 Selected");
                        break;
                    }
                }
            }
            // Logged whether or not a matching device was selected.
            Log.d("BT", "Device Found");
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    //--------------------------------------------------------------------------------
    void openBT() throws IOException
    {
        try
        {
            Log.d("BT", "Trying Connection");
            // Only built here; the socket below is opened by channel number instead of by this
            // UUID.
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID

            mmSocket = null;
            Method m;

            // Looks up `createRfcommSocket(int)` by reflection on the device object and invokes it
            // with channel 1. If `mmDevice` is null, `getClass()` throws a NullPointerException
            // here.
            m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
            mmSocket = (BluetoothSocket)m.invoke(mmDevice, Integer.valueOf(1));

            // Blocks until the connection succeeds or throws. On failure `mmOutputStream` keeps
            // its old value and the error is only logged.
            mmSocket.connect();
            Log.d("BT", "Connection Established");

            Log.d("BT", "Device Socket Established");
            mmOutputStream = mmSocket.getOutputStream();
        }
        catch (NullPointerException e)
        {
            // Failures are swallowed, so callers cannot tell from this method whether the socket
            // opened; `sendData` checks `mmSocket.isConnected()` itself.
            e.printStackTrace();
            Log.d("BT", "Fail open Device Socket", e);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d("BT", "Fail open Device Socket", e);
        }
    }
    //--------------------------------------------------------------------------------
    void closeBT() throws IOException
    {
        try
        {
            Log.d("BT", "Device Closing Bluetooth Socket");

            // Skipped when no socket exists or it is already disconnected, so calling this
            // repeatedly is harmless.
            if(mmSocket != null && mmSocket.isConnected())
            {
                Log.d("BT", "SocketStatus: " + mmSocket.isConnected()  );

                // Only sets the flag.
                stopWorker = true;
                // The stream is closed before its socket; an exception from either is caught below
                // and the rest of the close is skipped.
                mmOutputStream.close();
                mmSocket.close();

                Log.d("BT", "SocketStatus: " + mmSocket.isConnected()  );

                Log.d("BT", "Device Closed Bluetooth Socket");
            }


        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    //--------------------------------------------------------------------------------
    public void print(JSONObject jObject_Order)
    {
        Log.d("PRINTING", "version  2");

        try {
            // `sendData` closes the socket after every ticket, so in normal use each call after
            // the first takes the reconnect branch.
            if(mmSocket != null && mmSocket.isConnected()) // if disconnected reconnect
            {

                Log.d("BT", "Connected");
                sendData(jObject_Order);
            }
            else
            {

                Log.d("BT", "Disconnected, re-connect");
                // Closing first releases a half-open socket before a new one is created.
                closeBT();

                openBT();
                // Runs even if `openBT` failed; `sendData` then finds `mmSocket` null or
                // disconnected and exits through its own catch or else branch.
                sendData(jObject_Order);

            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
//--------------------------------------------------------------------------------
void sendData(JSONObject jObject_Order) throws IOException
{
    try
    {
        Log.d("BT", "Device Printing Started");

        // Forces the 58MM layout for every ticket, whatever the field held before.
        setting_printer_size = "58MM";

        // With a null socket this throws a NullPointerException, caught at the end of the method,
        // which calls `closeBT`.
        if (mmSocket.isConnected())
        {
            int margin_1_left = 0;
            int margin_1_right = 0;

            int margin_4_left = 0;
            int margin_4_right = 0;

            String separator_line = "";
            String line = "";
            String tag = "";


            // The column widths in each branch sum to the separator length. In the 58MM case 10+22
            // = 32 and 24+8 = 32, matching the 32-dash separator.
            if(setting_printer_size.equals("58MM"))
            {
                // Header rows use a 10-column label followed by a 22-column value.
                margin_1_left = 10;
                margin_1_right = 22;

                // Item rows use a 24-column product name followed by an 8-column quantity.
                margin_4_left = 24;
                margin_4_right = 8;

                tag = "BT";
                separator_line = "--------------------------------";

            }
            else
            {
                margin_1_left = 15;
                margin_1_right = 27;

                margin_4_left = 27;
                margin_4_right = 15;

                tag = "BT";
                separator_line = "------------------------------------------";
            }



            Log.w("ORDER",jObject_Order.toString());
            // A missing `order_info` array throws here, outside the per-entry try, so nothing is
            // printed and the outer catch closes the socket.
            JSONArray jArray_content_document = jObject_Order.getJSONArray("order_info");

            // Normally one entry; each entry prints its own header. A missing key throws a
            // JSONException that skips the rest of that entry but lets the loop continue.
            for (int i = 0; i < jArray_content_document.length(); i++) {
                try {
                    JSONObject oneObject = jArray_content_document.getJSONObject(i);
                    // Pulling items from the array

                    String order_id         =   oneObject.getString("id");
                    String user_name        =   oneObject.getString("name");
                    String user_email        =   oneObject.getString("email");
                    String order_date       =   oneObject.getString("order_date");
                    String pickup_date      =   oneObject.getString("pickup_date");
                    String pickup_time      =   oneObject.getString("pickup_time");
                    String table_no      =   oneObject.getString("table_no");
                    String carplate_no      =   oneObject.getString("car_plate");
                    String order_mode       =   oneObject.getString("order_mode");
                    String company_name     =   oneObject.getString("store_name");

                    if(setting_printer_size.equals("58MM")) {
                        // Both branches wrap the store name at 14 characters, using a comma as the
                        // line break. For example, "Good Food Cafe Kitchen" becomes "Good Food
                        // Cafe,Kitchen", which splits into two printed lines.
                        company_name = wrapString(company_name, ",", 14);
                    }
                    else
                    {
                        company_name = wrapString(company_name, ",", 14);
                    }

                    // A comma already present in the store name also starts a new printed line.
                    String[] line_arr        =   company_name.split(",");
                    for (String e:line_arr
                         ) {


                        // Each name line is centred and printed in the large mode, then reset to
                        // normal size before its newline.
                        mmOutputStream.write(0x1B);
                        mmOutputStream.write("a".getBytes("GB18030")); // set center align
                        mmOutputStream.write(0x01);

                        mmOutputStream.write(0x1B);
                        mmOutputStream.write("!".getBytes("GB18030")); // set double height double width
                        mmOutputStream.write(0x39);
                        mmOutputStream.write(e.getBytes("GB18030"));

                        //normal height normal width
                        mmOutputStream.write(0x1B);
                        mmOutputStream.write("!".getBytes("GB18030"));
                        mmOutputStream.write(0x00);
                        mmOutputStream.write("\n".getBytes("GB18030"));

                    }

                    // Resets the text mode after the name lines; the two newlines leave a gap
                    // before the header fields.
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("!".getBytes("GB18030")); // set normal default text
                    mmOutputStream.write(0x00);
                    mmOutputStream.write("\n".getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));



                    // Left alignment stays in effect for the rest of the ticket.
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write("a".getBytes("GB18030")); // set left align
                    mmOutputStream.write(0x00);

                    // The label is padded to 10 columns and the value, with its ": " prefix, to 22
                    // columns. `padRight` never truncates, so a longer value pushes past the
                    // 32-column row.
                    mmOutputStream.write(padRight("Order No.", margin_1_left).getBytes("GB18030"));
                    mmOutputStream.write(padRight(": " + order_id, margin_1_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(padRight("User",margin_1_left).getBytes("GB18030"));
                    mmOutputStream.write(padRight(": " + user_name,margin_1_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(padRight("Email",margin_1_left).getBytes("GB18030"));
                    mmOutputStream.write(padRight(": " + user_email,margin_1_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));


                    mmOutputStream.write(padRight("OrderDate",margin_1_left).getBytes("GB18030"));
                    mmOutputStream.write(padRight(": " + order_date,margin_1_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(padRight("PickUpDate",margin_1_left).getBytes("GB18030"));
                    mmOutputStream.write(padRight(": " + pickup_date,margin_1_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(padRight("PickUpTime",margin_1_left).getBytes("GB18030"));
                    mmOutputStream.write(padRight(": " + pickup_time,margin_1_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(padRight("CarplateNo",margin_1_left).getBytes("GB18030"));
                    mmOutputStream.write(padRight(": " + carplate_no,margin_1_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(padRight("TableNo",margin_1_left).getBytes("GB18030"));
                    mmOutputStream.write(padRight(": " + table_no,margin_1_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write(padRight("OrderMode",margin_1_left).getBytes("GB18030"));
                    mmOutputStream.write(padRight(": " + order_mode,margin_1_right).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                } catch (JSONException e) {
                    Log.d("GetDocument", "JSON Error" + e);
                }


            }


            // Item table heading between two separator lines; "Product" and "Qty" use the same
            // 24/8 split as the item rows.
            mmOutputStream.write("\n".getBytes("GB18030"));
            mmOutputStream.write(separator_line.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));

            mmOutputStream.write(padRight("Product", margin_4_left).getBytes("GB18030"));
            mmOutputStream.write(padRight("Qty", margin_4_right).getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));
            mmOutputStream.write(separator_line.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));


            // A missing `order_item` array throws outside the per-item try, skipping the footer;
            // the outer catch closes the socket.
            JSONArray jArray_content_item = (jObject_Order.getJSONArray("order_item"));

            for (int i = 0; i < jArray_content_item.length(); i++) {
                try {
                    JSONObject oneObject = jArray_content_item.getJSONObject(i);

                    // Pulling items from the array
                    String product = oneObject.getString("product");
                    String quantity = oneObject.getString("quantity");
                    String catering_date = oneObject.getString("catering_date");
                    String catering_time = oneObject.getString("catering_time");
                    String prepare_by = oneObject.getString("prepare_by");
                    String prepare_time = oneObject.getString("prepare_time");
                    String special_remark = oneObject.getString("special_remark");
                    String remark = oneObject.getString("remark");


                    // Breaks the product name into rows of at most 24 GB18030 bytes, joined by
                    // "\n".
                    product = wrapString_Chinese(product, "\n", margin_4_left);
                    // No newline is written between rows, since each row is padded to 24+8 = 32
                    // columns, the same width as the separator.
                    String[] array_str = product.split("\\n");
                    for (int z = 0; z < array_str.length; z++) {

                        // Removes the leading space that `wrapString_Chinese` leaves at the start
                        // of its first row.
                        array_str[z] = array_str[z].trim();

                        mmOutputStream.write(padRight_Chinese(array_str[z], margin_4_left).getBytes("GB18030"));

                        // The quantity goes only beside the first row of a wrapped name; later
                        // rows get 8 blank columns so the row stays 32 wide.
                        if(z == 0 ) {
                            mmOutputStream.write(padRight(quantity, margin_4_right).getBytes("GB18030"));


                        }
                        else {
                            mmOutputStream.write(padRight("", margin_4_right).getBytes("GB18030"));

                        }

                    }
                    mmOutputStream.write("\n".getBytes("GB18030"));





                    // An empty string marks "no option". Otherwise the same key is read as an
                    // object, and its name and quantity print as "name xquan". `amt` is read but
                    // not printed.
                    if( !oneObject.getString("option").equals("")) {
                        JSONObject oneObject_choice = oneObject.getJSONObject("option");
                        String opt = oneObject_choice.getString("name");
                        String qty = oneObject_choice.getString("quan");
                        String amt = oneObject_choice.getString("amt");
                        mmOutputStream.write(padRight_Chinese(opt + " x"+qty, margin_4_left).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }
                    // Same convention as `option`, but the value is an array with one printed line
                    // per add-on.
                    if( !oneObject.getString("add_on").equals("")) {
                        JSONArray jArray_addon = (oneObject.
                                getJSONArray("add_on"));

                        for (int j = 0; j < jArray_addon.length(); j++) {

                            JSONObject oneObject_addon = jArray_addon.getJSONObject(j);
                            String add = oneObject_addon.getString("name");
                            String qty = oneObject_addon.getString("quan");
                            String amt = oneObject_addon.getString("amt");
                            mmOutputStream.write(padRight_Chinese(add + " x"+qty, margin_4_left).getBytes("GB18030"));
                            mmOutputStream.write("\n".getBytes("GB18030"));

                        }
                    }

                    //add other details: catering date, catering time, prepare by, prepare time, special remark

                    String catering_label = "Catering Date: ";
                    // These detail lines are written unpadded, so long values run past the column
                    // layout.
                    String at_label = "Catering Time: ";
                    String by_label = "Prepared by: ";
                    String pre_label = "Prepared Time: ";

                    mmOutputStream.write((catering_label + catering_date).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write((at_label + catering_time).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write((by_label + prepare_by).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write((pre_label + prepare_time).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));

                    String rem_label = "Remark:";

                    // "Remark:" is always printed. The remark text follows on its own line only
                    // when non-empty, and the special remark is printed unconditionally after it.
                    mmOutputStream.write(rem_label.getBytes("GB18030"));

                    if(!remark.equals("")) {
                        mmOutputStream.write("\n".getBytes("GB18030"));
                        mmOutputStream.write((remark).getBytes("GB18030"));
                        mmOutputStream.write("\n".getBytes("GB18030"));
                    }

                    mmOutputStream.write("\n".getBytes("GB18030"));

                    mmOutputStream.write((special_remark).getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));


                } catch (JSONException e) {
                    Log.d("GetDocument", "JSON Error" + e);
                }


            }

            // Closing separator after the last item, followed by the footer.
            mmOutputStream.write(separator_line.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));


            // The print time comes from the device clock at print time, not from any field of the
            // order.
            Calendar c = Calendar.getInstance();
            yr = c.get(Calendar.YEAR);
            mon = c.get(Calendar.MONTH);
            dy = c.get(Calendar.DAY_OF_MONTH);
            hr = c.get(Calendar.HOUR_OF_DAY);
            min = c.get(Calendar.MINUTE);
            sec = c.get(Calendar.SECOND);

            // `Calendar.MONTH` is zero-based, hence the +1. Month index 0 prints as "01", and
            // every part is zero-padded to two digits.
            this_time_stamp = yr + "-" + String.format("%02d", mon+1) + "-" + String.format("%02d", dy) + " ";
            this_time_stamp += String.format("%02d", hr+0) + ":" + String.format("%02d", min+0) + ":" + String.format("%02d", sec) + " ";

            mmOutputStream.write("\n".getBytes("GB18030"));
            mmOutputStream.write("Printed on: ".getBytes("GB18030"));
            mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
            mmOutputStream.write("\n".getBytes("GB18030"));

            // Printed only when a user name has been assigned to the field; the empty default
            // skips it.
            if(!active_user_full_name.equals("") ) {
                mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));
            }

            line = "";
            line+="\n";
            line+="\n";
            // Blank feed lines at the end of the ticket. Newlines encode to the same byte in UTF-8
            // and GB18030, so the charset switch does not change the output.
            mmOutputStream.write(line.getBytes("UTF-8"));
            mmOutputStream.write("\n".getBytes("GB18030"));

            Log.d(tag, "Device Printing Finished");
            // Flushes before closing so buffered bytes reach the printer.
            mmOutputStream.flush();
            Log.d(tag, "Device Printing Finished");
            // Each ticket ends the connection, which is why `print` reconnects on its next call.
            closeBT();




        }
        else
        {
            // Reached when `openBT` left a socket that is not connected; nothing is printed.
            Log.d("BT", "Device isConnected = False");

            closeBT();
        }
    }
    catch (NullPointerException e)
    {
        // Any failure during printing, including JSON errors outside the per-entry loops and write
        // errors, ends with the socket closed, so the next `print` starts fresh.
        e.printStackTrace();
        closeBT();

    }
    catch (Exception e)
    {
        e.printStackTrace();
        closeBT();
    }
}

    /**
     * Joins space-separated words and inserts `deliminator` whenever adding the next word would
     * make the current line exceed `length` characters. `lastdelimPos` marks where the current
     * line starts in `result`. Width is counted in `char`s, not bytes.
     */
    public static String wrapString(String s, String deliminator, int length)
    {
        int lastdelimPos = 0;
        String result = "";

        for(String token : s.split(" ", -1))
        {
            // Current line length, plus one for the joining space if the line is non-empty, plus
            // the token. For "Good Food Cafe" plus "Kitchen" at 14 this gives 14+1+7 = 22 > 14, so
            // a break is inserted.
            if(result.length() - lastdelimPos + (result.length() > lastdelimPos ? 1 : 0) + token.length() > length)
            {
                result += deliminator + token;
                // The new line starts at the token just appended, so its length is measured from
                // there.
                lastdelimPos = result.length() - token.length();
            }
            else
            {
                // Because splitting uses limit -1, consecutive spaces yield empty tokens, which
                // add a space each.
                result += (result.isEmpty() ? "" : " ")	+ token;
            }
        }

        return result;
    }

    /**
     * Greedy word wrap that measures width in GB18030 bytes, so a two-byte character takes two
     * columns. `row` collects the current line and `result` the finished lines joined by
     * `deliminator`. A single word longer than `length` is kept whole on its own row.
     */
    public static String wrapString_Chinese(String s, String deliminator, int length)
    {
        int text_length = 0;
        int token_length = 0;
        int row_length = 0;
        String row = "";
        String result = "";

        // Byte widths are recomputed for each token; if the charset were unsupported, the previous
        // widths would be kept.
        for(String token : s.split(" ", -1))
        {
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

                text_length = utf8Bytes.length;


            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The +1 counts the space added before the token. At 24, " Nasi Lemak Special" (19)
            // plus "Ayam" gives 19+4+1 = 24 and fits, while adding "Goreng" next gives 24+6+1 =
            // 31, which does not.
            if(row_length +  token_length + 1 <= length)
            {
                // The first row gains a leading space here because `row` starts empty; the final
                // `trim` and the caller's per-row `trim` remove it.
                row = row + " " + token;
            }
            else
            {
                // When the very first token overflows, this adds a break before an empty row; the
                // final `trim` removes the resulting leading delimiter.
                result = result  + deliminator + row;
                row = token;
            }

        }

        // The last row is still in `row` and is appended here. For "Nasi Lemak Special Ayam Goreng
        // Extra" at 24, the result is "Nasi Lemak Special Ayam\nGoreng Extra".
        if(result.equals("")) {
            result = row;
        }
        else
        {
            result = result  + deliminator + row;
        }

        Log.d("WrapString", "AfterWrap: " + result);

        // Trimming strips the leading space or delimiter and the surrounding whitespace, but
        // leaves interior row separators.
        return result.trim();
    }

    /**
     * Pads with spaces until the GB18030 byte length reaches `n`. For example, two two-byte
     * characters (4 bytes) padded to 24 get 20 spaces. Text already at or over `n` bytes is
     * returned unchanged, not truncated.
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

        // Uses the byte count rather than `s.length()`, so wide characters consume two columns
        // each.
        int pad_n = n - text_length;

        if(pad_n > 0) {
             // A `char` array starts filled with '\0', so replacing that with a space yields
             // `pad_n` spaces.
             padding_text = new String(new char[pad_n]).replace("\0", " ");
        }

        return  s + padding_text;
    }

    /**
     * Left-justifies `s` in a field of `n` characters by building a format such as "%1$-10s". For
     * example, "User" at 10 becomes "User" plus six spaces. Width is in `char`s, and longer
     * strings are not cut.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-justifies `s` in a field of `n` characters, using the same format without the '-'
     * flag.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }
}

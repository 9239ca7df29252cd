/*
 * Prints receipts through the main screen's page bridge, the stall page's bridge and the public
 * print_order classes, then reads back what reached the shadowed Bluetooth printer. A test pairs a
 * printer by name before printing and waits until the last expected text of the job has been
 * printed. It then checks the output against fixed-width lines built by line and header.
 * PAPER.reset clears the printed text between two jobs in one test, so each check sees only the
 * later job. Pairing null shows that with no printer the same calls print nothing and leave the
 * screen open.
 */
package my.com.zalretec.saradisefoodorder;

import static my.com.zalretec.saradisefoodorder.BluetoothPrinter.printed;
import static my.com.zalretec.saradisefoodorder.PageBridgeTest.bridge;
import static my.com.zalretec.saradisefoodorder.TestApp.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Receipts on the Bluetooth printer, from the main screen's page bridge and the public printers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothPrinter.class)
public class PrintingTest {

    /**
     * Thirty-two dashes, the width of one printed line; the columns of line (18 + 5 + 9) and of
     * header (12 + 20) add up to the same 32.
     */
    private static final String RULE = "--------------------------------";

    @Before
    public void setUp() throws Exception {
        TestApp.start();
        TestApp.signIn("amir", "kopi1234");
    }

    /** A product line: name in the product column, quantity and amount right-aligned in theirs. */
    static String line(String product, String quantity, String amount) {
        // Product left-aligned in 18, quantity right-aligned in 5, amount right-aligned in 9:
        // line("Teh C Peng", "2", "7.60") is the name plus 8 spaces, 4 spaces and 2, then 5 spaces
        // and 7.60. A name longer than 18 is not cut here, so callers split long names themselves,
        // as the redeem test does.
        return String.format("%-18s%5s%9s", product, quantity, amount);
    }

    /** A header line: label and value in the columns of small_format_one. */
    static String header(String label, String value) {
        // Label padded to 12, then a colon, a space and the value padded together to 20, ending in
        // a newline: header("TableNo", "T01") is TableNo plus 5 spaces, then ": T01" plus 15
        // spaces.
        return String.format("%-12s%-20s\n", label, ": " + value);
    }

    private static void waitForPrint(String lastText) throws InterruptedException {
        // Printing runs in the background, so the test polls until the job's last text appears;
        // waiting on an earlier line could read a half-printed ticket.
        TestApp.waitFor(() -> printed().contains(lastText));
    }

    @Test
    public void toPrintPrintsTheKitchenTicketOfTheItem() throws Exception {
        // The tests pair printers under several names (InnerPrinter, BluetoothPrinter, BlueTooth
        // Printer), and each of these is printed to.
        BluetoothPrinter.pair("InnerPrinter");
        MainActivityV2 main = TestApp.openMain();

        // toPrint is given order 9001 and item 1, so only that item's kitchen ticket prints, with
        // its add-ons and remark; the order's other item must not appear.
        TestApp.callFromPage(bridge(main, "myjs"), "toPrint", "9001", "1", "1");
        waitForPrint("cold please");

        String ticket = printed();
        assertTrue(ticket.contains("Ooha! Order"));
        assertTrue(ticket.contains("Kopitiam Amir"));
        assertTrue(ticket.contains(header("OrderNo.", "9001")));
        assertTrue(ticket.contains(header("Customer", "Siti Aminah")));
        assertTrue(ticket.contains(header("TableNo", "T01")));
        assertTrue(ticket.contains(RULE + "\n" + line("Product", "Qty", "Amt") + "\n" + RULE + "\n"));
        assertTrue(ticket.contains(line("Teh C Peng", "2", "7.60") + "\n"));
        // Add-ons print as name x quantity in the product column, with the quantity and amount
        // columns left blank.
        assertTrue(ticket.contains(line("Less Sugar x1", "", "") + "\n" + line("Extra Ice x1", "", "") + "\n"));
        assertTrue(ticket.contains("Remark:\ncold please"));
        assertFalse(ticket.contains("Nasi Lemak"));
    }

    @Test
    public void printRedeemOrderPrintsATicketPerItem() throws Exception {
        BluetoothPrinter.pair("BluetoothPrinter");
        MainActivityV2 main = TestApp.openMain();

        call(bridge(main, "myjs"), "printRedeemOrder", "9002", "3", "R1");
        waitForPrint("-Nasi Lemak Ayam");

        String ticket = printed();
        assertTrue(ticket.contains("Breakfast Set (5 meals)"));
        assertTrue(ticket.contains(header("PickUpDate", "2026-12-01")));
        assertTrue(ticket.contains(header("CarplateNo", "QAA 1234")));
        // A name over 18 characters wraps at a word: "Breakfast Set (5" fills the first line with
        // the quantity and amount, and "meals)" goes on a line of its own with blank columns.
        assertTrue(ticket.contains(line("Breakfast Set (5", "1", "40.00") + "\n" + line("meals)", "", "") + "\n"));
        // The package's meals print with a leading dash and blank columns.
        assertTrue(ticket.contains(line("-Nasi Lemak Ayam", "", "") + "\n"));

        BluetoothPrinter.PAPER.reset();
        // The item list is comma separated and the redeem id is empty, so both items of order 9001
        // print with their quantities and amounts.
        call(bridge(main, "myjs"), "printRedeemOrder", "9001", "1,2", "");
        waitForPrint("Allergic to peanuts");
        assertTrue(printed().contains(line("Teh C Peng", "2", "7.60")));
        // Goreng Berempah follows on its own line with empty quantity and amount columns.
        assertTrue(printed().contains(line("Nasi Lemak Ayam", "1", "10.40") + "\n" + line("Goreng Berempah", "", "") + "\n"));
    }

    @Test
    public void printBillReceiptPrintsTheBillWithItsTotals() throws Exception {
        BluetoothPrinter.pair("BlueTooth Printer");
        MainActivityV2 main = TestApp.openMain();

        // The arguments are the order, the cash given and the change; the Cash and Change lines
        // print them as passed, and 30.00 minus the 19.10 total is the 10.90 given.
        TestApp.callFromPage(bridge(main, "myjs"), "print_bill_receipt", "9001", "30.00", "10.90");
        waitForPrint("Change:");

        String bill = printed();
        assertTrue(bill.contains("SST No.: W10-2001-32000011"));
        assertTrue(bill.contains(header("PaymentMode", "CASH")));
        assertTrue(bill.contains(line("Teh C Peng", "2", "7.60") + "\n"));
        assertTrue(bill.contains(line("Fried Egg x1", "", "") + "\n"));
        assertTrue(bill.contains(line("Discount", "", "-1.00")));
        // The totals stack: 18.00 sub total + 1.08 SST + 0.02 rounding = 19.10.
        assertTrue(bill.contains(line("Sub Total:", "", "18.00") + "\n" + line("SST Amount:", "", "1.08") + "\n"
                + line("Rounding Amount:", "", "0.02") + "\n" + line("Total Amount:", "", "19.10") + "\n"
                + line("Cash:", "", "30.00") + "\n" + line("Change:", "", "10.90") + "\n"));
    }

    @Test
    public void printSummaryPrintsTheDaysSalesByCategory() throws Exception {
        BluetoothPrinter.pair("InnerPrinter");
        MainActivityV2 main = TestApp.openMain();

        // The arguments are the stall id, the day and three filters all set to ALL; the summary
        // prints lines under category headings and ends in a TOTAL line.
        TestApp.callFromPage(bridge(main, "myjs"), "print_summary", "11", "2026-12-01", "ALL", "ALL", "ALL");
        waitForPrint("TOTAL");

        String summary = printed();
        assertTrue(summary.contains("Ooha! Daily Summary\n"));
        assertTrue(summary.contains("2026-12-01\nALL\n"));
        assertTrue(summary.contains("Drinks\n"));
        assertTrue(summary.contains(line("Teh C Peng", "2", "7.60") + "\n"));
        assertTrue(summary.contains("Package\n"));
        assertTrue(summary.contains(line("TOTAL", "4", "58.00") + "\n"));
    }

    @Test
    public void stallPagePrintsTheSummaryAndTheBillThatItAsksFor() throws Exception {
        BluetoothPrinter.pair("InnerPrinter");
        MainActivityV2 main = TestApp.openMain();
        FragStall stall = new FragStall();
        // commitNow attaches the fragment at once, so its view and WebView exist before the bridge
        // is read from them.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, stall).commitNow();
        // The stall page's bridge is registered as JSReceiver, unlike myjs on the main screen.
        Object page = shadowOf((WebView) stall.getView().findViewById(R.id.webView)).getJavascriptInterface("JSReceiver");

        TestApp.callFromPage(page, "print_summary", "11", "2026-12-01", "ALL", "ALL", "ALL");
        // Nothing is reset between the two jobs, so waiting for the full TOTAL line makes sure the
        // summary is finished before the bill is printed after it.
        waitForPrint(line("TOTAL", "4", "58.00"));
        TestApp.callFromPage(page, "print_bill_receipt", "9001", "30.00", "10.90");
        waitForPrint("Change:");
    }

    private static JSONObject publicPayload() throws Exception {
        // A payload in the shape print_order and print_order_v2 read: one order_info object and
        // one order_item holding a single add-on, whose quantity is under quan.
        JSONObject info = new JSONObject().put("id", "9003").put("name", "Siti Aminah").put("email", "siti@example.com")
                .put("order_date", "2026-12-02 19:05:00").put("pickup_date", "").put("pickup_time", "")
                .put("table_no", "C1").put("car_plate", "").put("order_mode", "DINE IN")
                .put("store_name", "Mee Kolok Corner 面食角");
        JSONObject item = new JSONObject().put("product", "Mee Kolok 干捞面").put("quantity", "2")
                .put("catering_date", "").put("catering_time", "").put("prepare_by", "Ah Seng")
                .put("prepare_time", "19:10").put("special_remark", "").put("remark", "no onion")
                .put("option", "").put("add_on", new JSONArray().put(new JSONObject()
                        .put("name", "Char Siu").put("quan", "1").put("amt", "2.00")));
        return new JSONObject().put("order_info", new JSONArray().put(info)).put("order_item", new JSONArray().put(item));
    }

    @Test
    public void publicPrintersPrintTheirOwnPayloads() throws Exception {
        BluetoothPrinter.pair("InnerPrinter");

        // The public printer is built from the application context and handed the payload
        // directly, with no screen involved.
        new print_order_v2(RuntimeEnvironment.getApplication()).print(publicPayload());
        String v2 = printed();
        assertTrue(v2.contains("Mee Kolok") && v2.contains("Corner 面食角"));
        // 58 mm columns of its own: labels 10 wide, values 22, products 24 (GB18030 bytes), quantity 8
        assertTrue(v2.contains(String.format("%-10s%-22s\n", "Order No.", ": 9003")));
        // The product column is measured in GB18030 bytes: "Mee Kolok " takes 10 and the three
        // Chinese characters take 2 each, 16 in all, so 8 spaces pad it to 24 before the quantity
        // padded to 8.
        String product = "Mee Kolok 干捞面" + " ".repeat(8) + String.format("%-8s", "2") + "\n";
        assertTrue(v2.contains(product));
        assertTrue(v2.contains("Char Siu x1"));
        assertTrue(v2.contains("Prepared by: Ah Seng\n"));
        assertTrue(v2.contains("Remark:\nno onion\n"));

        // Reset so that print_order's output is checked on its own.
        BluetoothPrinter.PAPER.reset();
        new print_order(RuntimeEnvironment.getApplication()).print(publicPayload());
        String v1 = printed();
        // print_order labels the customer line User, with the same 10 and 22 column widths and the
        // same product line as v2.
        assertTrue(v1.contains(String.format("%-10s%-22s\n", "User", ": Siti Aminah")));
        assertTrue(v1.contains(product));
        assertTrue(v1.contains("Prepared Time: 19:10\n"));
    }

    @Test
    public void withoutAPairedPrinterNothingIsPrinted() throws Exception {
        // Passing null leaves no printer paired.
        BluetoothPrinter.pair(null);
        MainActivityV2 main = TestApp.openMain();

        TestApp.callFromPage(bridge(main, "myjs"), "print_bill_receipt", "9001", "30.00", "10.90");
        call(bridge(main, "myjs"), "printRedeemOrder", "9002", "3", "R1");
        TestApp.settle();
        Thread.sleep(500); // time for a print that would run in the background
        // print_order is called directly as well, so the no-printer case covers the bill, the
        // redeem ticket and the public printer.
        new print_order(RuntimeEnvironment.getApplication()).print(publicPayload());

        assertEquals("", printed());
        // Printing without a printer does not close the main screen.
        assertFalse(main.isFinishing());
    }
}

/*
 * Delivers data messages straight to the app's Firebase messaging service and checks what each
 * order_action leads to. The outcomes are notifications and the screen a tap opens, broadcasts to
 * the open screens, launcher badge counts, and prints on the shadowed Bluetooth printer. deliver
 * turns a flat list of keys and values into the message data and settles afterwards, so checks can
 * follow at once. setUp signs in and pairs a printer for every test, so an empty printout comes
 * from the message and not from the setup.
 */
package my.com.zalretec.saradisefoodorder;

import static my.com.zalretec.saradisefoodorder.BluetoothPrinter.printed;
import static my.com.zalretec.saradisefoodorder.PrintingTest.line;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Push messages as the messaging service delivers them to MyFirebaseMessagingService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothPrinter.class)
public class PushMessageTest {

    private MyFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        TestApp.start();
        TestApp.signIn("amir", "kopi1234");
        BluetoothPrinter.pair("InnerPrinter");
        // A live service is created for each test, so onMessageReceived runs as it would when a
        // message arrives.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /** Delivers a data message: key, value, key, value... */
    private void deliver(String... data) throws Exception {
        Map<String, String> map = new HashMap<>();
        // Reads the arguments in pairs, so the count must be even; an odd count runs past the end
        // of the array.
        for (int i = 0; i < data.length; i += 2) {
            map.put(data[i], data[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage.Builder("ooha@fcm.googleapis.com").setData(map).build());
        TestApp.settle();
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static boolean broadcastSent(String action) {
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Only broadcasts carrying UPDATE_HISTORY set to YES count, so the same action with
            // another extra is not a match.
            if (action.equals(broadcast.getAction()) && "YES".equals(broadcast.getStringExtra("UPDATE_HISTORY"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void newStallOrderIsNotifiedAndItsItemsPrinted() throws Exception {
        // With to_print YES and item_id 1,2, both items of the order print, besides the
        // notification and the broadcast to the owner screens.
        deliver("order_action", "STALL_ACTION", "title", "Ooha order", "order_id", "9001", "item_id", "1,2",
                "order_type", "NORMAL", "stall_id", "11", "store_name", "Kopitiam Amir", "to_print", "YES");

        Notification notification = notifications().get(0);
        assertEquals("Ooha order", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New Food Order #9001 For Stall Kopitiam Amir Received", text(notification));
        // Tapping the notification opens the main screen, marked with message_from set to stall.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntents()[0];
        assertEquals(MainActivityV2.class.getName(), opens.getComponent().getClassName());
        assertEquals("stall", opens.getStringExtra("message_from"));
        assertTrue(broadcastSent("service.to.activity.update.owner"));
        assertTrue(printed().contains(line("Teh C Peng", "2", "7.60")));
        assertTrue(printed().contains(line("Nasi Lemak Ayam", "1", "10.40")));
    }

    @Test
    public void redeemIsNotifiedAndPrintedOnlyWhenAsked() throws Exception {
        // With to_print NO the redeem is notified but nothing prints.
        deliver("order_action", "STALL_ACTION", "title", "Ooha redeem", "order_id", "9002", "item_id", "3",
                "order_type", "PACKAGE", "stall_id", "11", "redeem_id", "R1", "to_print", "NO");
        assertEquals("New Redeem for order #9002", text(notifications().get(0)));
        assertEquals("", printed());

        deliver("order_action", "STALL_ACTION", "title", "Ooha redeem", "order_id", "9002", "item_id", "3",
                "order_type", "PACKAGE", "stall_id", "11", "redeem_id", "R1", "to_print", "YES");
        assertTrue(printed().contains(line("-Nasi Lemak Ayam", "", "")));

        // a later new order says neither redeem nor print: it keeps none of those of the redeem
        BluetoothPrinter.PAPER.reset();
        // This message has no redeem_id and no to_print key, and the notification switches back to
        // the new-order text.
        deliver("order_action", "STALL_ACTION", "title", "Ooha order", "order_id", "9001", "item_id", "1,2",
                "order_type", "NORMAL", "stall_id", "11", "store_name", "Kopitiam Amir");
        assertTrue(notifications().stream().anyMatch(n -> text(n).equals("New Food Order #9001 For Stall Kopitiam Amir Received")));
        assertEquals("", printed());
    }

    @Test
    public void paymentReceivedPrintsTheBill() throws Exception {
        // PAYMENT_RECEIVED prints the bill and posts no notification.
        deliver("order_action", "PAYMENT_RECEIVED", "order_id", "9001");

        assertTrue(printed().contains(line("Total Amount:", "", "19.10")));
        assertEquals(0, notifications().size());
    }

    @Test
    public void statusChatAndMessagesAreNotified() throws Exception {
        deliver("order_action", "STATUS_UPDATE", "title", "Order", "order_id", "9003");
        deliver("order_action", "CHAT_RECEIVED", "title", "Chat", "order_id", "9003");
        deliver("order_action", "MESSAGE_RECEIVED_FROM_STORE", "title", "Mee Kolok Corner", "body", "Your noodles are ready");
        deliver("order_action", "MESSAGE_RECEIVED_FROM_CUSTOMER", "title", "Siti", "body", "Less spicy please");

        Map<String, String> shown = new HashMap<>(); // text -> where a tap leads
        for (Notification notification : notifications()) {
            // A text shown more than once gets its tap targets joined with commas, so repeats stay
            // visible.
            shown.merge(text(notification), String.valueOf(shadowOf(notification.contentIntent)
                    .getSavedIntents()[0].getStringExtra("message_from")), (a, b) -> a + "," + b);
        }
        // Four messages give three texts: the status update and the chat both read Food Order
        // #9003 Updated, and neither tap target has a message_from extra, hence null,null.
        assertEquals(3, shown.size());
        assertEquals("null,null", shown.get("Food Order #9003 Updated"));
        assertEquals("store", shown.get("Your noodles are ready"));
        assertEquals("user", shown.get("Less spicy please"));
        assertEquals("", printed());
    }

    @Test
    public void countActionSetsTheBadgeAndRefreshOrderCountTellsTheScreens() throws Exception {
        TestApp.badgeLauncher();

        deliver("order_action", "COUNT_ACTION", "badge_count", "5");
        assertEquals(5, TestApp.lastBadge());
        deliver("order_action", "COUNT_ACTION", "badge_count", "0");
        assertEquals(0, TestApp.lastBadge());
        // An empty or non-numeric count must not break the service; the badge still reads 0 after
        // both.
        deliver("order_action", "COUNT_ACTION", "badge_count", "");
        deliver("order_action", "COUNT_ACTION", "badge_count", "many");
        assertEquals(0, TestApp.lastBadge());

        // This message uses the key order_refesh rather than order_action, and the broadcast to
        // the screens still goes out.
        deliver("order_refesh", "REFRESH_ORDER_COUNT");
        assertTrue(broadcastSent("service.to.activity.update"));
    }
}

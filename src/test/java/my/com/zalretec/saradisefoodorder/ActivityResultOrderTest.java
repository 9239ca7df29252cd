/*
 * Robolectric tests of ActivityResultOrder, with user "siti" signed in before each test. They
 * cover the order page it loads, how its back arrow and the back key ask MainActivityV2 for the
 * history, which links stay in its WebView, and a wallet payment started from its page's bridge.
 * page, from MainActivityV2Test, reads the URL a screen's WebView shows.
 */
package my.com.zalretec.saradisefoodorder;

import static my.com.zalretec.saradisefoodorder.MainActivityV2Test.page;
import static my.com.zalretec.saradisefoodorder.TestApp.SERVER;
import static my.com.zalretec.saradisefoodorder.TestApp.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityResultOrderTest {

    @Before
    public void setUp() throws Exception {
        TestApp.start();
        TestApp.signIn("siti", "teh5678");
    }

    /**
     * The toolbar's back arrow is an ImageButton child, so each ImageButton found is clicked.
     */
    private static void pressBackArrow(ActivityResultOrder result) {
        ViewGroup toolbar = result.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                child.performClick();
            }
        }
    }

    @Test
    public void showsTheOrderPageAndItsBackArrowTakesTheMainScreenToTheHistory() {
        MainActivityV2 main = TestApp.openMain();
        // Order ids are passed as the MD5 of the order number, the form that order_v2.php takes.
        String order = MainActivityV2.md5("ORD-9004");
        main.pop_success_payment("success", order);
        // The intent with which pop_success_payment opened the result screen; it is reused so the
        // screen gets the same extras.
        Intent request = TestApp.next(main);

        ActivityResultOrder result = Robolectric.buildActivity(ActivityResultOrder.class, request).setup().get();
        // The page is order_v2.php for that id, with "&v=2" appended.
        assertEquals(SERVER + "order_v2.php?id=" + order + "&v=2", page(result));

        pressBackArrow(result);
        assertTrue(result.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        assertEquals("REFRESH", shadowOf(result).getResultIntent().getStringExtra("action"));

        // Hands the result back to the main screen as the framework would when the result screen
        // closes.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(result).getResultIntent());
        // The main screen now shows the transaction history for user 1002 with the stored session.
        assertEquals(SERVER + "webapp_v2/transaction/index.php?u=1002&t=" + setting("set_session_id") + "&v=2", page(main));
    }

    @Test
    public void backKeyAlsoTakesTheMainScreenToTheHistory() {
        // An empty intent is enough here, since the back paths do not depend on the order.
        ActivityResultOrder result = Robolectric.buildActivity(ActivityResultOrder.class, new Intent()).setup().get();

        result.onBackPressed();

        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        assertEquals("REFRESH", shadowOf(result).getResultIntent().getStringExtra("action"));
    }

    @Test
    public void onlyTheServersLinksLoadInItsPage() {
        ActivityResultOrder result = Robolectric.buildActivity(ActivityResultOrder.class, new Intent()).setup().get();
        WebView web = result.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A link on the server loads inside the screen's own page.
        client.shouldOverrideUrlLoading(web, SERVER + "order_v2.php?id=1&v=2");
        assertEquals(SERVER + "order_v2.php?id=1&v=2", page(result));

        // A link elsewhere leaves the page unchanged and is handed to another app with an
        // ACTION_VIEW intent.
        client.shouldOverrideUrlLoading(web, "https://example.com/promo");
        assertEquals(SERVER + "order_v2.php?id=1&v=2", page(result));
        Intent view = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/promo", view.getDataString());
    }

    @Test
    public void walletPaymentOfItsPageRunsAndShowsThatOrdersPage() throws Exception {
        // The screen is opened on order ORD-9001, while the bridge call below pays for ORD-9004.
        Intent request = new Intent().putExtra("mOrderNo", MainActivityV2.md5("ORD-9001"));
        ActivityResultOrder result = Robolectric.buildActivity(ActivityResultOrder.class, request).setup().get();

        // no wallet app on this phone, so the payment fails, and the page of the order is shown
        TestApp.call(PageBridgeTest.bridge(result, "myjs"), "wallet_payment",
                "add", "M000011", "2026-12-03", "3.70", "Ooha order ORD-9004", "ORD-9004");
        // Lets the payment's pending work finish before the page is checked.
        TestApp.settle();

        // The page now shows the order the bridge paid for, ORD-9004, rather than the one the
        // screen opened on.
        assertEquals(SERVER + "order_v2.php?id=" + MainActivityV2.md5("ORD-9004") + "&v=2", page(result));
    }
}

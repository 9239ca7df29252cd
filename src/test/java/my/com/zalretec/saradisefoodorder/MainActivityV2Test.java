/*
 * Checks the main screen, a WebView shell whose pages come from the test server. Every page URL
 * carries the stored login as u (user id), t (session) and v=2, so signed-in tests build the
 * expected query from the settings. Drawer items map to server pages, and the profile item maps to
 * a dialog fragment. The owner sees the business items, while customers and guests do not. A page
 * error swaps the WebView for a retry button, and links off the server leave through an
 * ACTION_VIEW intent. Intent extras choose the first page, and back exits only when pressed twice
 * in close succession.
 */
package my.com.zalretec.saradisefoodorder;

import static my.com.zalretec.saradisefoodorder.TestApp.SERVER;
import static my.com.zalretec.saradisefoodorder.TestApp.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityV2Test {

    @Before
    public void setUp() throws Exception {
        TestApp.start();
    }

    /**
     * The URL last loaded into the screen's WebView. PageBridgeTest shares this helper, and it
     * works for any activity with R.id.webView.
     */
    static String page(android.app.Activity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /**
     * The drawer's menu. Its items are fired directly with performIdentifierAction, with no touch
     * events.
     */
    private static Menu drawer(MainActivityV2 main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    @Test
    public void drawerItemsLoadTheirServerPagesWithTheStoredLogin() throws Exception {
        TestApp.signIn("amir", "kopi1234");
        MainActivityV2 main = TestApp.openMain();
        // The expected login query: user 1001 with session s gives "?u=1001&t=s&v=2".
        String login = "?u=1001&t=" + setting("set_session_id") + "&v=2";
        assertEquals(SERVER + "webapp_v2/sales/index.php" + login, page(main));

        // Items and pages pair up by index, so both arrays must keep the same length and order.
        // nav_main comes last and returns to the start page.
        int[] items = {R.id.nav_history, R.id.nav_package, R.id.nav_chat, R.id.nav_cart, R.id.nav_my_store, R.id.nav_main};
        String[] pages = {"transaction/index.php", "package/index.php", "chat/main.php", "cart/index.php",
                "merchant/index.php", "sales/index.php"};
        for (int i = 0; i < items.length; i++) {
            drawer(main).performIdentifierAction(items[i], 0);
            assertEquals(SERVER + "webapp_v2/" + pages[i] + login, page(main));
        }

        drawer(main).performIdentifierAction(R.id.nav_profile, 0);
        // The profile item opens a fragment, not a page. settle lets the fragment transaction run
        // before the fragment is looked up by its tag.
        TestApp.settle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("f_profile") instanceof FragDialogProfile);
    }

    @Test
    public void ownerIsGreetedByNameAndSeesTheBusinessItems() throws Exception {
        TestApp.signIn("amir", "kopi1234");
        MainActivityV2 main = TestApp.openMain();

        // The greeting carries the stored full name; the guest case below shows the greeting with
        // no name.
        assertEquals("Ooha, Amir Hakim!", ((TextView) main.findViewById(R.id.master_user_name)).getText().toString());
        assertTrue(drawer(main).findItem(R.id.tenant_menu).isVisible());
        assertTrue(drawer(main).findItem(R.id.nav_my_store).isVisible());
    }

    @Test
    public void customerAndGuestDoNotSeeTheBusinessItems() throws Exception {
        // Opened with no sign-in, so this screen is the guest's. The test then signs a customer in
        // and opens a new main screen, which reads the new profile.
        MainActivityV2 guest = TestApp.openMain();
        assertEquals("Ooha!", ((TextView) guest.findViewById(R.id.master_user_name)).getText().toString());
        assertFalse(drawer(guest).findItem(R.id.tenant_menu).isVisible());

        TestApp.signIn("siti", "teh5678");
        MainActivityV2 customer = TestApp.openMain();
        assertEquals("Ooha, Siti Aminah!", ((TextView) customer.findViewById(R.id.master_user_name)).getText().toString());
        assertFalse(drawer(customer).findItem(R.id.tenant_menu).isVisible());
        assertFalse(drawer(customer).findItem(R.id.nav_my_store).isVisible());
    }

    @Test
    public void pageErrorShowsTheRetryButtonWhichReloadsThePage() {
        MainActivityV2 main = TestApp.openMain();
        WebView web = main.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String home = page(main);

        // A link on the server opens in the same WebView.
        client.shouldOverrideUrlLoading(web, SERVER + "webapp_v2/sales/shop.php?sid=12");
        assertEquals(SERVER + "webapp_v2/sales/shop.php?sid=12", page(main));
        // A host lookup error hides the WebView and shows the retry button.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", page(main));
        View retry = main.findViewById(R.id.button_retry);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.GONE, web.getVisibility());

        retry.performClick();
        // Robolectric's WebView loads nothing, so onPageStarted is called by hand. After it the
        // page is home again rather than the failed shop page, the retry button is hidden and the
        // WebView is shown.
        client.onPageStarted(web, home, null);
        assertEquals(home, page(main));
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void extrasWithoutTheOrderOrItsSenderOpenTheirPage() throws Exception {
        TestApp.signIn("amir", "kopi1234");
        String login = "?u=1001&t=" + setting("set_session_id") + "&v=2";

        // A "message_from" extra without "order_id" leaves the start page unchanged.
        Intent other = new Intent(RuntimeEnvironment.getApplication(), MainActivityV2.class).putExtra("message_from", "stall");
        MainActivityV2 main = Robolectric.buildActivity(MainActivityV2.class, other).setup().get();
        assertEquals(SERVER + "webapp_v2/sales/index.php" + login, page(main));
        // pages change on the server: a stale copy must not stand in for them
        assertEquals(WebSettings.LOAD_DEFAULT, ((WebView) main.findViewById(R.id.webView)).getSettings().getCacheMode());

        // An "order_id" extra opens the transaction page instead.
        Intent order = new Intent(RuntimeEnvironment.getApplication(), MainActivityV2.class).putExtra("order_id", "9003");
        main = Robolectric.buildActivity(MainActivityV2.class, order).setup().get();
        assertEquals(SERVER + "webapp_v2/transaction/index.php" + login, page(main));
    }

    @Test
    public void linksOffTheServerLeaveTheApp() {
        MainActivityV2 main = TestApp.openMain();
        WebView web = main.findViewById(R.id.webView);
        String home = page(main);

        // Returning true means the app has taken the URL: it leaves as an ACTION_VIEW intent while
        // the WebView stays on its page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/promo"));

        Intent view = TestApp.next(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/promo", view.getDataString());
        assertEquals(home, page(main));
    }

    @Test
    public void backTwiceInARowExits() {
        MainActivityV2 main = TestApp.openMain();

        // The first press only warns with a toast.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        // After TestApp.idle(3) the earlier press no longer counts. The next press warns again,
        // and only the press right after it finishes the screen.
        TestApp.idle(3);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}

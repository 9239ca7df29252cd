/*
 * Calls the JavaScript interfaces that the main screen adds to its WebView, as a page would, and
 * checks what the app does in response. bridge() fetches an interface object by its registered
 * name from Robolectric's WebView shadow, and TestApp.call invokes one of its methods by name.
 * callFromPage is used for openMenu, whose test also checks that the drawer moves on the screen's
 * thread. The cases are opening login and the profile, toggling the drawer, going home, opening a
 * page in its own screen, reporting the last location, and starting the QR scanner, which needs a
 * signed-in user and the camera permission.
 */
package my.com.zalretec.saradisefoodorder;

import static my.com.zalretec.saradisefoodorder.MainActivityV2Test.page;
import static my.com.zalretec.saradisefoodorder.TestApp.SERVER;
import static my.com.zalretec.saradisefoodorder.TestApp.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.view.Gravity;
import android.webkit.WebView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The page's calls into the app, through the "myjs" and "JSReceiver" objects of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {

    @Before
    public void setUp() throws Exception {
        TestApp.start();
    }

    /**
     * The object the screen's WebView holds under the given JavaScript name.
     */
    static Object bridge(android.app.Activity screen, String name) {
        return shadowOf((WebView) screen.findViewById(R.id.webView)).getJavascriptInterface(name);
    }

    @Test
    public void toLoginAndOpenProfilePageOpenThoseScreens() throws Exception {
        MainActivityV2 main = TestApp.openMain();

        // Both "myjs" and "JSReceiver" offer toLogin, and each opens the login screen.
        call(bridge(main, "myjs"), "toLogin");
        assertEquals(login.class.getName(), TestApp.nextClass(main));
        call(bridge(main, "JSReceiver"), "toLogin");
        assertEquals(login.class.getName(), TestApp.nextClass(main));

        call(bridge(main, "myjs"), "openProfilePage");
        // Lets the fragment transaction run before the fragment is looked up by its tag.
        TestApp.settle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("f_profile") instanceof FragDialogProfile);
    }

    /** Lets the drawer's slide run to its end, as the frames after it would. */
    private static void slide(DrawerLayout drawer) {
        // Runs what is queued, advances the drawer's scroll by hand, then runs what that queued,
        // so isDrawerOpen reflects the finished slide.
        TestApp.idle(1);
        drawer.computeScroll();
        TestApp.idle(1);
    }

    @Test
    public void openMenuTogglesTheDrawerAndToHomeLoadsTheSalesPage() throws Exception {
        MainActivityV2 main = TestApp.openMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // views may be touched only on the screen's thread: the first move is on it
        Thread[] movedOn = new Thread[1];
        // Records the thread of the first state change only; later changes leave movedOn
        // unchanged.
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                if (movedOn[0] == null) {
                    movedOn[0] = Thread.currentThread();
                }
            }
        });

        TestApp.callFromPage(bridge(main, "myjs"), "openMenu");
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        // The first drawer move ran on the screen's main looper thread, wherever the bridge call
        // came from.
        assertEquals(main.getMainLooper().getThread(), movedOn[0]);
        // A second openMenu closes the drawer, so the call toggles it rather than only opening it.
        TestApp.callFromPage(bridge(main, "myjs"), "openMenu");
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));

        String home = page(main);
        // Moves to the cart page so toHome has something to change. idle(1) lets the load that
        // toHome posts run before the URL is read.
        main.launchPage(SERVER + "webapp_v2/cart/index.php");
        call(bridge(main, "myjs"), "toHome");
        TestApp.idle(1);
        assertEquals(home, page(main));
    }

    @Test
    public void openWebPageShowsTheUrlInItsOwnScreen() throws Exception {
        MainActivityV2 main = TestApp.openMain();

        // The URL opens in a SlideWebPage screen, not in the main WebView.
        call(bridge(main, "myjs"), "openWebPage", "https://example.com/menu.html");
        Intent intent = TestApp.next(main);
        assertEquals(SlideWebPage.class.getName(), intent.getComponent().getClassName());

        SlideWebPage web = Robolectric.buildActivity(SlideWebPage.class, intent).setup().get();
        assertEquals("https://example.com/menu.html", page(web));
    }

    @Test
    public void getAppLocationGivesTheLastLocationReceived() throws Exception {
        MainActivityV2 main = TestApp.openMain();
        // Latitude and longitude are joined with ";", so 1.5535 and 110.3593 give
        // "1.5535;110.3593".
        Location here = new Location("fused");
        here.setLatitude(1.5535);
        here.setLongitude(110.3593);

        ((LocationCallback) TestApp.field(main, "mCallback")).onLocationResult(
                LocationResult.create(Collections.singletonList(here)));

        // The location is delivered through the screen's private "mCallback" field, fetched by
        // reflection with TestApp.field, and the bridge then returns the last one received.
        assertEquals("1.5535;110.3593", call(bridge(main, "JSReceiver"), "getAppLocation"));
    }

    @Test
    public void scanningNeedsALoginAndTheCamera() throws Exception {
        MainActivityV2 guest = TestApp.openMain();
        // For a guest, scanTableQR only shows a toast and starts no screen.
        call(bridge(guest, "myjs"), "scanTableQR", "3", "R");
        assertEquals("Please login to Zenvale Account.", ShadowToast.getTextOfLatestToast());
        assertNull(TestApp.next(guest));

        TestApp.signIn("siti", "teh5678");
        MainActivityV2 main = TestApp.openMain();
        // Signed in but without the camera permission, scanQR requests CAMERA with request code
        // 101 and starts nothing yet.
        call(bridge(main, "myjs"), "scanQR");
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        assertNull(TestApp.next(main));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the permission granted, the two arguments go to the scanner as the "item_id" and
        // "mode" extras.
        call(bridge(main, "myjs"), "scanTableQR", "3", "R");
        Intent scan = TestApp.next(main);
        assertEquals(ActivityQRScanner.class.getName(), scan.getComponent().getClassName());
        assertEquals("3", scan.getStringExtra("item_id"));
        assertEquals("R", scan.getStringExtra("mode"));
        call(bridge(main, "myjs"), "scanQR");
        assertEquals(ActivityQRScanner.class.getName(), TestApp.nextClass(main));
    }
}

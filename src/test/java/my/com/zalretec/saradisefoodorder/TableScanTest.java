/*
 * Checks the QR table scanner on its own and through the main screen's page bridge, feeding it
 * camera frames that are built in memory. setUp starts the back end fresh, stores siti's login and
 * grants the camera permission, so the scanner opens without asking. frameShowing draws a QR code
 * into a grey frame, and cameraSees brings up the scanner's preview surface before pushing frames
 * to its preview callback. scanFromMain runs the whole round trip: it makes the bridge call,
 * builds the scanner from the intent that call started, shows the code, hands the result back to
 * the main screen and waits until its table lookup ends.
 */
package my.com.zalretec.saradisefoodorder;

import static my.com.zalretec.saradisefoodorder.MainActivityV2Test.page;
import static my.com.zalretec.saradisefoodorder.PageBridgeTest.bridge;
import static my.com.zalretec.saradisefoodorder.TestApp.SERVER;
import static my.com.zalretec.saradisefoodorder.TestApp.call;
import static my.com.zalretec.saradisefoodorder.TestApp.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TableScanTest {

    @Before
    public void setUp() throws Exception {
        TestApp.start();
        // The stored login puts user 1002 and the session into the page URLs the tests expect.
        TestApp.signIn("siti", "teh5678");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** A grey (Y800) camera frame of the scanner's preview size showing this QR code. */
    static byte[] frameShowing(String text, Camera.Size size) throws Exception {
        // The code is drawn as a square whose side is the frame height and sits at the left edge.
        // For a 640x480 frame it fills columns 0 to 479, and columns 480 to 639 stay 0, which is
        // black.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        byte[] frame = new byte[size.width * size.height];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.height; x++) {
                // Y800 holds one brightness byte per pixel, row after row; a set module becomes 0
                // (black) and an unset one becomes 255 (white).
                frame[y * size.width + x] = qr.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    /**
     * Shows the codes (an empty one: a blank frame) to the scanner's camera once its preview
     * surface is up. The scanner must have asked for a preview size that the camera has.
     */
    static void cameraSees(Activity scanner, String... codes) throws Exception {
        // The scanner's CameraPreview is the first child of the cameraPreview container.
        CameraPreview preview = (CameraPreview) ((ViewGroup) scanner.findViewById(R.id.cameraPreview)).getChildAt(0);
        SurfaceHolder holder = preview.getHolder();
        // Robolectric's fake surface holder never creates a surface by itself, so each registered
        // callback is driven by hand; this is what starts the scanner's preview.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 220, 220);
        }
        // Reads the scanner's private camera by reflection, searching up through its superclasses.
        Camera camera = (Camera) TestApp.field(scanner, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Guards the documented precondition: a frame of a size the camera lacks would make the
        // test meaningless.
        assertTrue(camera.getParameters().getSupportedPreviewSizes().contains(size));
        for (String code : codes) {
            // An empty code sends an all-black frame that holds nothing to decode.
            shadowOf(camera).invokePreviewCallback(code.isEmpty() ? new byte[size.width * size.height] : frameShowing(code, size));
        }
    }

    /** Scans the code from the main screen's bridge call; returns the scanner's answer to it. */
    private static Intent scanFromMain(MainActivityV2 main, String code, String... itemAndMode) throws Exception {
        // With no item and mode this is a plain scan; otherwise it is a scan for an item with a
        // mode, which the scanner hands back.
        if (itemAndMode.length == 0) {
            call(bridge(main, "myjs"), "scanQR");
        } else {
            call(bridge(main, "myjs"), "scanTableQR", itemAndMode[0], itemAndMode[1]);
        }
        // The intent the bridge started is reused, so the scanner receives the same extras.
        Intent request = TestApp.next(main);
        ActivityQRScanner scanner = Robolectric.buildActivity(ActivityQRScanner.class, request).setup().get();
        cameraSees(scanner, code);
        // Delivers the scanner's result to the main screen as onActivityResult would be, which
        // starts the table lookup.
        shadowOf(main).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // the table is asked for on its own thread: the screen has not waited for the answer
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        // Waits up to five seconds for the progress dialog to be replaced by the table dialog.
        TestApp.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(scanner).getResultIntent();
    }

    @Test
    public void scannerReadsTheCodeStoresItAndHandsBackTheCallersItem() throws Exception {
        Intent request = new Intent(RuntimeEnvironment.getApplication(), ActivityQRScanner.class)
                .putExtra("item_id", "3").putExtra("mode", "R");
        ActivityQRScanner scanner = Robolectric.buildActivity(ActivityQRScanner.class, request).setup().get();

        // A frame with nothing to decode leaves the scanner open and still scanning.
        cameraSees(scanner, "");
        assertFalse(scanner.isFinishing());
        cameraSees(scanner, "OOHA-11-T01");

        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("OOHA-11-T01", result.getStringExtra("qrCode"));
        assertEquals("3", result.getStringExtra("item_id"));
        assertEquals("R", result.getStringExtra("mode"));
        // The scanned code is also stored in the first row of t_setting.
        assertEquals("OOHA-11-T01", setting("set_table_code"));
    }

    /** A camera that another app holds: opening it fails. */
    @Implements(Camera.class)
    public static class CameraInUse {
        @Implementation
        protected static Camera open() {
            // Throws the exception Camera.open raises when it cannot connect to the camera.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = CameraInUse.class)
    public void scannersCloseWhenTheCameraIsInUse() {
        // Both scanner classes are held to the same behaviour.
        for (Class<? extends Activity> type : Arrays.asList(ActivityQRScanner.class, qrscannerbackup.class)) {
            Activity scanner = Robolectric.buildActivity(type).setup().get();
            assertTrue(scanner.isFinishing());
            assertEquals("The camera is not available.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void scannersLetGoOfTheCameraInTheBackgroundAndScanOnTheirReturn() throws Exception {
        for (Class<? extends Activity> type : Arrays.asList(ActivityQRScanner.class, qrscannerbackup.class)) {
            ActivityController<? extends Activity> scanner = Robolectric.buildActivity(type).setup();
            // Going to the background must release the camera, leaving the field null.
            scanner.pause().stop();
            assertNull(TestApp.field(scanner.get(), "mCamera"));

            // Returning must open the camera again; cameraSees then brings the surface back up and
            // scans.
            scanner.restart().resume();
            cameraSees(scanner.get(), "OOHA-11-T01");
            assertEquals(Activity.RESULT_OK, shadowOf(scanner.get()).getResultCode());
        }
    }

    @Test
    public void scannedTableIsShownAndItsShopOpens() throws Exception {
        MainActivityV2 main = TestApp.openMain();
        Intent result = scanFromMain(main, "OOHA-11-T01");
        // A plain scan carries no caller's item, so the item id comes back empty.
        assertEquals("", result.getStringExtra("item_id"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your Table Number", shadowOf(dialog).getTitle().toString());
        assertEquals("T01", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One second of looper time lets the click's posted work run and the page load.
        TestApp.idle(1);

        // Page URLs begin with the stored login: user id, session from t_setting, and v=2.
        String login = "?u=1002&t=" + setting("set_session_id") + "&v=2";
        // sid=11 matches the 11 in the scanned code OOHA-11-T01.
        assertEquals(SERVER + "webapp_v2/sales/shop_product.php" + login + "&mode=A&sid=11&title=I%20Am%20Here&from=shop", page(main));
    }

    @Test
    public void scanForAPackageItemOpensTheRedeemPage() throws Exception {
        MainActivityV2 main = TestApp.openMain();
        // Item 3 with mode R makes the scanned table T02 go to the package page instead of the
        // shop.
        scanFromMain(main, "OOHA-11-T02", "3", "R");

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(1);

        String login = "?u=1002&t=" + setting("set_session_id") + "&v=2";
        assertEquals(SERVER + "webapp_v2/package/index.php" + login + "&item_id=3&mode=R&table_no=T02", page(main));
    }

    @Test
    public void unknownTableShowsFailToSelectTable() throws Exception {
        MainActivityV2 main = TestApp.openMain();
        // The page before the scan, kept to check that a failed scan leaves it unchanged.
        String home = page(main);
        // A QR code that holds a web address rather than a table code.
        scanFromMain(main, "https://example.com/not-a-table");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fail to Select Table", shadowOf(dialog).getTitle().toString());
        assertEquals("This QR code is not a table of any shop.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(1);
        assertEquals(home, page(main));
    }
}

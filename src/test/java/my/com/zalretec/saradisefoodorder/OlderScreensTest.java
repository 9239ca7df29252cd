/*
 * Covers three further activities: the SplashScreen, a backup QR scanner and the image cropper.
 * SplashScreen is checked as ActivitySplash is: a fresh session in the extras is stored and opens
 * the main screen, and a later start whose session check gets no answer keeps the login. The
 * scanner must return the scanned code as the "qrCode" result and also store it as the table code.
 * The cropper opens the album or the camera according to its "TYPE" extra, finishes when the pick
 * is cancelled, and shows an alert when started without a type.
 */
package my.com.zalretec.saradisefoodorder;

import static my.com.zalretec.saradisefoodorder.TestApp.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The older screens that the first commit holds beside the ones the app uses now. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    /**
     * The Robolectric application, used for building intents and granting permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.start();
    }

    @Test
    public void olderSplashChecksTheSessionAndOpensTheMainScreen() throws Exception {
        String[] login = TestApp.serverLogin("amir", "kopi1234");
        // Marks an earlier run so the splash checks the session instead of taking a first-run
        // path.
        TestApp.notFirstRun();

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class,
                new Intent(app, SplashScreen.class).putExtra("u", login[0]).putExtra("s", login[1])).setup().get();
        TestApp.untilFinished(splash);

        assertEquals(MainActivityV2.class.getName(), TestApp.nextClass(splash));
        assertEquals("YES", setting("set_is_login"));
        assertEquals("1001", setting("set_user_id"));
        assertEquals("TENANT", setting("set_user_group"));

        // a later start that gets no answer keeps the login
        TestApp.serverDown("/apiv3/session.php");
        // This start has no extras, so it relies on the login stored by the first one.
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        TestApp.untilFinished(splash);
        assertEquals(MainActivityV2.class.getName(), TestApp.nextClass(splash));
        assertEquals("1001", setting("set_user_id"));
        assertEquals("YES", setting("set_is_login"));
    }

    @Test
    public void backupScannerReadsTheTableCode() throws Exception {
        // The permission is granted before the scanner is built.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        qrscannerbackup scanner = Robolectric.buildActivity(qrscannerbackup.class).setup().get();

        // The code is delivered through TableScanTest.cameraSees; the scanner then finishes with
        // it as its result and in the settings.
        TableScanTest.cameraSees(scanner, "OOHA-12-C01");

        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("OOHA-12-C01", shadowOf(scanner).getResultIntent().getStringExtra("qrCode"));
        assertEquals("OOHA-12-C01", setting("set_table_code"));
    }

    @Test
    public void imageCropperOpensTheChosenSourceOrWarns() {
        Activity gallery = Robolectric.buildActivity(ImageCropperActivity.class,
                new Intent(app, ImageCropperActivity.class).putExtra("TYPE", "GALLERY")).setup().get();
        Intent pick = TestApp.next(gallery);
        assertEquals(ActivityAlbumLibrary.class.getName(), pick.getComponent().getClassName());
        // A cancelled pick also finishes the cropper, since there is nothing to crop.
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(gallery.isFinishing());
        Activity camera = Robolectric.buildActivity(ImageCropperActivity.class,
                new Intent(app, ImageCropperActivity.class).putExtra("TYPE", "CAMERA")).setup().get();
        assertEquals(ActivityCamera.class.getName(), TestApp.nextClass(camera));

        // With no TYPE extra the cropper starts no screen and shows an alert instead.
        Robolectric.buildActivity(ImageCropperActivity.class).setup();
        assertEquals("Anomalies Detected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}

/*
 * Opens the profile dialog from the main screen's drawer and drives its buttons: name and password
 * changes, photo upload through camera or gallery and the cropper, log out and account deletion.
 * open must run first in each test. It signs in when given a login, opens the main screen, picks
 * the profile menu item and finds the dialog by its fragment tag; view and text then read from
 * that dialog. Results are checked in three places: the dialog's widgets and toasts, the stored
 * settings, and the test server's profile read through serverProfile.
 */
package my.com.zalretec.saradisefoodorder;

import static my.com.zalretec.saradisefoodorder.MainActivityV2Test.page;
import static my.com.zalretec.saradisefoodorder.TestApp.SERVER;
import static my.com.zalretec.saradisefoodorder.TestApp.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** The profile dialog, opened from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private MainActivityV2 main;
    /**
     * Set by open; null if no fragment with the tag f_profile was shown.
     */
    private FragDialogProfile profile;

    @Before
    public void setUp() throws Exception {
        TestApp.start();
    }

    private void open(String... login) throws Exception {
        // Called with no arguments, open leaves the user signed out, which is the logged-out case.
        if (login.length > 0) {
            TestApp.signIn(login[0], login[1]);
        }
        main = TestApp.openMain();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        TestApp.settle();
        profile = (FragDialogProfile) main.getSupportFragmentManager().findFragmentByTag("f_profile");
    }

    private View view(int id) {
        return profile.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private JSONObject serverProfile(String user, String password) throws Exception {
        String[] login = TestApp.serverLogin(user, password);
        // The two login values go into the query as u and s, and the first profile in the returned
        // list is the one checked.
        return TestApp.get("apiv3/profile.php?u=" + login[0] + "&s=" + login[1]).getJSONArray("profile").getJSONObject(0);
    }

    /** Types into the dialog that a button opened and saves. */
    private static void answer(String input) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(input);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();
    }

    @Test
    public void showsTheLoggedInUsersProfile() throws Exception {
        open("amir", "kopi1234");

        assertEquals("Amir Hakim", text(R.id.lbl_profile_user_fullname));
        assertEquals("amir", text(R.id.lbl_profile_user_id));
        assertEquals("amir@example.com", text(R.id.lbl_profile_user_email));
        ImageView photo = (ImageView) view(R.id.img_profile_user_cover);
        TestApp.waitFor(() -> photo.getDrawable() != null); // Glide loads it in the background
        assertNotNull(photo.getDrawable());
        // Signed in, Log out is shown and Log in now is only INVISIBLE, keeping its space; the
        // logged-out test checks that Log out becomes GONE.
        assertEquals(View.VISIBLE, view(R.id.btn_log_out).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.btn_log_in_now).getVisibility());
    }

    @Test
    public void loggedOutItOffersLogInNowWhichOpensTheLoginScreen() throws Exception {
        open();

        assertEquals(View.VISIBLE, view(R.id.logged_out_desc).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_log_out).getVisibility());
        view(R.id.btn_log_in_now).performClick();
        // Log in now starts the login screen and finishes the main screen.
        assertEquals(login.class.getName(), TestApp.nextClass(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void changedDisplayNameIsSavedAndShownAndAnEmptyOneRefused() throws Exception {
        open("amir", "kopi1234");

        view(R.id.btn_change_name).performClick();
        // A saved name shows up in four places: the toast, the dialog label, the stored setting
        // and the server profile.
        answer("Amir Kopitiam");
        assertEquals("Display name updated.", ShadowToast.getTextOfLatestToast());
        assertEquals("Amir Kopitiam", text(R.id.lbl_profile_user_fullname));
        assertEquals("Amir Kopitiam", setting("set_user_fullname"));
        assertEquals("Amir Kopitiam", serverProfile("amir", "kopi1234").getString("full_name"));

        view(R.id.btn_change_name).performClick();
        // An empty name is refused with a toast, and the stored name stays the previous one.
        answer("");
        assertEquals("Display name cannot be empty.", ShadowToast.getTextOfLatestToast());
        assertEquals("Amir Kopitiam", setting("set_user_fullname"));
    }

    @Test
    public void changedPasswordReachesTheServer() throws Exception {
        open("amir", "kopi1234");

        view(R.id.btn_password).performClick();
        answer("kopi9999");

        assertEquals("Password updated.", ShadowToast.getTextOfLatestToast());
        // The new password now logs in on the server and returns the same user id, 1001.
        assertEquals("1001", TestApp.serverLogin("amir", "kopi9999")[0]);
    }

    private static byte[] picture(int width, int height) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An all-black JPEG of the given size is enough for the cropper to work on and for the
        // server's stored photo to be measured.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /** Crops the photo that the profile sent to the cropper and hands the result back. */
    private void cropAndUpload() throws InterruptedException {
        Intent cropRequest = TestApp.next(main);
        assertEquals(CropImageActivity.class.getName(), cropRequest.getComponent().getClassName());
        // The cropper screen is built from the very intent the profile sent, so it receives the
        // same image and options.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, cropRequest).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        // The Crop button is found by its position in the cropper's layout; checking its text
        // makes a layout change fail here rather than clicking the wrong view.
        Button crop = (Button) ((ViewGroup) layout.getChildAt(1)).getChildAt(1);
        assertEquals("Crop", crop.getText().toString());
        crop.performClick();
        // The toast count is taken before the crop result is handed back, so the upload's own
        // toast can be told apart from earlier ones.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(main).receiveResult(cropRequest, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // the upload runs on its own thread: the screen has not waited for it
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Waits for the upload to report with a new toast before the server is read.
        TestApp.waitFor(() -> ShadowToast.shownToastCount() > toasts);
    }

    /** The new profile photo, as the server now serves it. */
    private BufferedImage photoOnTheServer() throws Exception {
        String key = serverProfile("amir", "kopi1234").getString("cover_photo");
        // An empty cover_photo means the server holds no photo; a key is required to fetch the
        // image and decode it.
        assertNotEquals("", key);
        return ImageIO.read(new URL(SERVER + "apiv3/profile_photo.php?key=" + key));
    }

    private void pick(int sheetItem) {
        // Edit photo opens a sheet dialog, and the item with the given id is clicked in the latest
        // dialog shown.
        view(R.id.btn_edit_photo).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(sheetItem).performClick();
    }

    @Test
    public void cameraPhotoIsCroppedSquareAndBecomesTheProfilePhoto() throws Exception {
        open("amir", "kopi1234");
        pick(R.id.sheet_camera);
        Intent cameraRequest = TestApp.next(main);
        ActivityCamera camera = Robolectric.buildActivity(ActivityCamera.class, cameraRequest).setup().get();

        // the camera delivers a 64 x 40 picture
        ((Camera.PictureCallback) TestApp.field(camera, "pictureCallback")).onPictureTaken(picture(64, 40), null);
        // Taking the picture finishes the camera screen, and its result is then handed to the main
        // screen as if the camera had returned.
        assertTrue(camera.isFinishing());
        shadowOf(main).receiveResult(cameraRequest, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        cropAndUpload();

        assertEquals("Profile Photo Updated", ShadowToast.getTextOfLatestToast());
        BufferedImage photo = photoOnTheServer();
        // A 64 by 40 picture cropped square comes back 40 by 40, the shorter side.
        assertEquals(40, photo.getWidth());
        assertEquals(40, photo.getHeight());
    }

    @Test
    public void galleryPhotoIsCroppedSquareAndBecomesTheProfilePhoto() throws Exception {
        open("amir", "kopi1234");
        pick(R.id.sheet_gallery);
        Intent albumRequest = TestApp.next(main);
        ActivityAlbumLibrary album = Robolectric.buildActivity(ActivityAlbumLibrary.class, albumRequest).setup().get();

        // the system picker returns a 30 x 90 image
        File picked = File.createTempFile("picked", ".jpg");
        // The picked image is a real temporary JPEG, so the album screen can read it through a
        // file Uri.
        Files.write(picked.toPath(), picture(30, 90));
        // The album screen first starts the system picker with ACTION_GET_CONTENT; the test
        // answers it with the file, then passes the album's own result on to the main screen.
        Intent pickerRequest = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pickerRequest.getAction());
        shadowOf(album).receiveResult(pickerRequest, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(main).receiveResult(albumRequest, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        cropAndUpload();

        assertEquals("Profile Photo Updated", ShadowToast.getTextOfLatestToast());
        BufferedImage photo = photoOnTheServer();
        // A 30 by 90 image cropped square comes back 30 by 30.
        assertEquals(30, photo.getWidth());
        assertEquals(30, photo.getHeight());
    }

    @Test
    public void cancelledPhotoShowsCancelled() throws Exception {
        open("amir", "kopi1234");
        pick(R.id.sheet_camera);
        Intent cameraRequest = TestApp.next(main);
        ActivityCamera camera = Robolectric.buildActivity(ActivityCamera.class, cameraRequest).setup().get();

        // Cancel finishes the camera screen with a result that the main screen reports as
        // Cancelled, and no photo reaches the server.
        camera.findViewById(R.id.btn_camera_cancel).performClick();
        shadowOf(main).receiveResult(cameraRequest, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals("", serverProfile("amir", "kopi1234").getString("cover_photo"));
    }

    private void assertLoggedOutAtHome() {
        // Logged out means an empty stored id and session, a login flag of NO, the drawer's
        // default name, and the main page loaded with empty u and t.
        assertEquals("", setting("set_user_id"));
        assertEquals("", setting("set_session_id"));
        assertEquals("NO", setting("set_is_login"));
        assertEquals("Ooha!", ((TextView) main.findViewById(R.id.master_user_name)).getText().toString());
        assertEquals(SERVER + "webapp_v2/sales/index.php?u=&t=&v=2", page(main));
    }

    @Test
    public void deletedAccountIsGoneAndTheUserLoggedOut() throws Exception {
        open("siti", "teh5678");

        view(R.id.btn_delete_account).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Deleting asks for confirmation first, and only the positive button goes on to delete.
        assertEquals("Are you sure to delete your account?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();

        assertEquals("Account successfully Deleted", ShadowToast.getTextOfLatestToast());
        assertLoggedOutAtHome();
        // The server now answers NO to the old login, sent with the password as UtilitiesHandler's
        // md5 of it.
        assertEquals("NO", TestApp.get("apiv3/login.php?u=siti&p=" + new UtilitiesHandler(null).md5("teh5678"))
                .getJSONArray("login").getJSONObject(0).getString("status"));
    }

    @Test
    public void logOutClearsTheStoredLogin() throws Exception {
        open("siti", "teh5678");

        // Log out needs no confirmation, unlike deleting the account.
        view(R.id.btn_log_out).performClick();

        assertEquals("Logout Success", ShadowToast.getTextOfLatestToast());
        assertLoggedOutAtHome();
    }
}

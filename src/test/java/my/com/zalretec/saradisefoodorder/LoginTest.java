/*
 * Tests the login screen. On success the screen does not store the session itself: it starts the
 * splash with the user id and session as "u" and "s" extras, and the splash writes them to the
 * settings. Errors appear as toasts and start no screen. Links open registration and the two
 * forgotten-details screens. The last test chains registration, SMS verification and the result
 * handed back; after that the restarted login screen fills in the new user name and signs it in.
 */
package my.com.zalretec.saradisefoodorder;

import static my.com.zalretec.saradisefoodorder.TestApp.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        TestApp.start();
        // login.from_reg is static and outlives a test, so it is reset here to keep a value left
        // by one test from carrying into the next.
        login.from_reg = false;
    }

    /**
     * Sets the text of an EditText on the screen, found by its view id.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void signInRestartsTheSplashWhichStoresTheSession() throws Exception {
        login screen = Robolectric.buildActivity(login.class).setup().get();
        type(screen, R.id.login_username, "amir");
        type(screen, R.id.login_password, "kopi1234");
        screen.findViewById(R.id.btn_sign_in).performClick();

        // No wait is needed here: the splash intent is already recorded when the click returns.
        Intent splash = TestApp.next(screen);
        assertEquals(ActivitySplash.class.getName(), splash.getComponent().getClassName());
        assertEquals("1001", splash.getStringExtra("u"));

        // Marks an earlier run so the splash checks the session instead of taking the first-run
        // path.
        TestApp.notFirstRun();
        // Running the splash with the login screen's own intent is what stores the login. The
        // asserts show that the stored session equals the "s" extra.
        TestApp.untilFinished(Robolectric.buildActivity(ActivitySplash.class, splash).setup().get());
        assertEquals("1001", setting("set_user_id"));
        assertEquals(splash.getStringExtra("s"), setting("set_session_id"));
        assertEquals("YES", setting("set_is_login"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        login screen = Robolectric.buildActivity(login.class).setup().get();
        type(screen, R.id.login_username, "amir");
        type(screen, R.id.login_password, "wrong");
        screen.findViewById(R.id.btn_sign_in).performClick();

        // The server's refusal text is shown as it is, and no screen is started.
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
        assertNull(TestApp.next(screen));
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        login screen = Robolectric.buildActivity(login.class).setup().get();
        // Only the user name is filled in; the empty password is refused with an immediate toast
        // and nothing is started.
        type(screen, R.id.login_username, "amir");
        screen.findViewById(R.id.btn_sign_in).performClick();

        assertEquals("Please enter your user name and password.", ShadowToast.getTextOfLatestToast());
        assertNull(TestApp.next(screen));
    }

    @Test
    public void linksOpenRegistrationAndTheForgottenDetailsScreens() {
        login screen = Robolectric.buildActivity(login.class).setup().get();
        screen.findViewById(R.id.btn_register).performClick();
        assertEquals(ActivityRegister.class.getName(), TestApp.nextClass(screen));
        screen.findViewById(R.id.btn_forgot_password).performClick();
        assertEquals(ActivityForgetPassword.class.getName(), TestApp.nextClass(screen));
        screen.findViewById(R.id.btn_forgot_username).performClick();
        assertEquals(ActivityForgetUsername.class.getName(), TestApp.nextClass(screen));
    }

    /** Login -> register -> SMS code -> back on the login screen, which signs the new account in. */
    @Test
    public void verifiedRegistrationSignsTheNewAccountIn() throws Exception {
        // Kept as a controller so the login screen can be paused, stopped and later restarted
        // around the registration flow.
        ActivityController<login> loginScreen = Robolectric.buildActivity(login.class).setup();
        loginScreen.get().findViewById(R.id.btn_register).performClick();
        ActivityController<ActivityRegister> register =
                Robolectric.buildActivity(ActivityRegister.class, TestApp.next(loginScreen.get())).setup();
        // Moves the login screen to the background while registration runs. Its restart below is
        // when it takes up the new account.
        loginScreen.pause().stop();

        ActivityRegisterTest.fill(register.get(), "Ahmad Zaki", "zaki", "nasi123", "zaki@example.com", "60129990001");
        TestApp.untilToast(() -> register.get().findViewById(R.id.register).performClick());
        Intent verify = TestApp.next(register.get());
        ActivitySmsVerify sms = Robolectric.buildActivity(ActivitySmsVerify.class, verify).setup().get();
        ((EditText) sms.findViewById(R.id.otp_field)).setText(TestApp.lastCodeTo("60129990001"));
        TestApp.untilToast(() -> sms.findViewById(R.id.btn_verify).performClick());
        // The SMS screen finishes with result code 10000, which is passed on unchanged below.
        assertEquals(10000, shadowOf(sms).getResultCode());

        // Robolectric does not route results between activities built separately, so the SMS
        // screen's result is handed to the register screen here.
        shadowOf(register.get()).receiveResult(verify, shadowOf(sms).getResultCode(), shadowOf(sms).getResultIntent());
        // Only after this restart and resume does the login screen show "zaki" and start the
        // splash.
        loginScreen.restart().resume();

        assertEquals("zaki", ((EditText) loginScreen.get().findViewById(R.id.login_username)).getText().toString());
        Intent splash = TestApp.next(loginScreen.get());
        assertEquals(ActivitySplash.class.getName(), splash.getComponent().getClassName());
        // The "u" extra must be the id the server gives for the new account's credentials.
        assertEquals(TestApp.serverLogin("zaki", "nasi123")[0], splash.getStringExtra("u"));
    }
}

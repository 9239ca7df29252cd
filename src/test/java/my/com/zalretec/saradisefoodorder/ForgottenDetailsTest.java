/*
 * Exercises the forgotten-password and forgotten-user-name screens against the test server. Each
 * screen takes a mobile number or an e-mail address, sends it off, reports the result in a toast,
 * and closes itself only on success. The request runs off the screen's thread, so tests that need
 * the reply wrap the click in TestApp.untilToast or wait with TestApp.waitFor. The server side is
 * checked through what it sent: the new password to the number, which must then sign in, or the
 * message to the address. One case registers an address through the register and SMS-verify flow
 * and then looks it up.
 */
package my.com.zalretec.saradisefoodorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgottenDetailsTest {

    @Before
    public void setUp() throws Exception {
        TestApp.start();
    }

    @Test
    public void forgottenPasswordSendsANewOneThatSignsIn() throws Exception {
        ActivityForgetPassword screen = Robolectric.buildActivity(ActivityForgetPassword.class).setup().get();
        ((EditText) screen.findViewById(R.id.mobile_field)).setText("60123456702");
        // The click only starts the request. The null toast right after shows that no reply has
        // come back yet.
        screen.findViewById(R.id.btn_reset).performClick();
        // the request runs on its own thread: the screen has not waited for it
        assertNull(ShadowToast.getTextOfLatestToast());
        // isFinishing turns true only once the reply has arrived and the screen has closed itself,
        // so it serves as the wait condition.
        TestApp.waitFor(screen::isFinishing);

        assertEquals("A new password was sent to your mobile number.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // The password sent to the number is tried in a real server login. Id 1002 at index 0
        // means the new password signs that account in.
        assertEquals("1002", TestApp.serverLogin("siti", TestApp.lastCodeTo("60123456702"))[0]);
    }

    @Test
    public void forgottenPasswordRefusesAnEmptyOrUnknownNumber() throws Exception {
        ActivityForgetPassword screen = Robolectric.buildActivity(ActivityForgetPassword.class).setup().get();
        // With the field empty the refusal comes at once, so this toast is asserted with no wait.
        screen.findViewById(R.id.btn_reset).performClick();
        assertEquals("Please enter your registered mobile number.", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.mobile_field)).setText("60000000000");
        // A filled but unregistered number does go to the server, so this click must wait for its
        // toast.
        TestApp.untilToast(() -> screen.findViewById(R.id.btn_reset).performClick());
        assertEquals("This mobile number is not registered.", ShadowToast.getTextOfLatestToast());
        // A refused number leaves the screen open for another try.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void forgottenUserNameIsSentToTheAddress() throws Exception {
        ActivityForgetUsername screen = Robolectric.buildActivity(ActivityForgetUsername.class).setup().get();
        ((EditText) screen.findViewById(R.id.email_field_username)).setText("amir@example.com");
        TestApp.untilToast(() -> screen.findViewById(R.id.btn_send_email).performClick());

        assertEquals("Your user name was sent to amir@example.com.", ShadowToast.getTextOfLatestToast());
        // The user name reaches the address, as read back from the last message the test server
        // sent to it.
        assertEquals("Your Ooha user name is amir", TestApp.lastMessageTo("amir@example.com"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void addressWhoseCodeHoldsAPlusIsRegisteredAndFound() throws Exception {
        // "ah~lim@example.com" is YWh+bGltQGV4YW1wbGUuY29t in Base64
        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        // Registers a new account under the address, using the fill helper of
        // ActivityRegisterTest. The account is confirmed on the next line with the SMS code sent
        // to its number.
        ActivityRegisterTest.fill(register, "Lim Ah Hock", "ahlim", "kopi0001", "ah~lim@example.com", "60129990003");
        TestApp.untilToast(() -> register.findViewById(R.id.register).performClick());
        // Confirms the code with a direct request, in place of the SMS screen, so that the address
        // belongs to a finished registration.
        TestApp.get("register/sms_verify.php?m=60129990003&c=" + TestApp.lastCodeTo("60129990003"));

        ActivityForgetUsername screen = Robolectric.buildActivity(ActivityForgetUsername.class).setup().get();
        ((EditText) screen.findViewById(R.id.email_field_username)).setText("ah~lim@example.com");
        TestApp.untilToast(() -> screen.findViewById(R.id.btn_send_email).performClick());

        // The encoded form in the comment above holds a '+', which a query string may read as a
        // space. Finding the new user name shows the address was stored and looked up in the same
        // form.
        assertEquals("Your Ooha user name is ahlim", TestApp.lastMessageTo("ah~lim@example.com"));
    }

    @Test
    public void forgottenUserNameRefusesAnEmptyOrUnknownAddress() throws Exception {
        ActivityForgetUsername screen = Robolectric.buildActivity(ActivityForgetUsername.class).setup().get();
        // An empty address is refused at once, before any wait.
        screen.findViewById(R.id.btn_send_email).performClick();
        assertEquals("Please enter your email address registered with.", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.email_field_username)).setText("nobody@example.com");
        TestApp.untilToast(() -> screen.findViewById(R.id.btn_send_email).performClick());
        assertEquals("This e-mail address is not registered.", ShadowToast.getTextOfLatestToast());
        // An unknown address keeps the screen open.
        assertFalse(screen.isFinishing());
    }
}

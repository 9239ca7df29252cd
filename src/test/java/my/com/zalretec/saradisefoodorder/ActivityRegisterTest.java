/*
 * Robolectric tests of the sign-up flow: ActivityRegister's form checks and request, then
 * ActivitySmsVerify's code check and resend. The requests run on their own thread, so the tests
 * wait with TestApp.waitFor or TestApp.untilToast before reading the outcome. The codes and
 * messages sent to a mobile number are read back through TestApp helpers.
 */
package my.com.zalretec.saradisefoodorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityRegisterTest {

    /**
     * The order here matches both the argument order of fill and the order of the empty-field
     * messages in refusesEachEmptyFieldAndUntickedTerms.
     */
    private static final int[] FIELDS = {R.id.edit_displayname, R.id.edit_username, R.id.edit_password,
            R.id.edit_email, R.id.edit_mobile};

    @Before
    public void setUp() throws Exception {
        TestApp.start();
    }

    /** Fills the form (name, user name, password, e-mail, mobile) and ticks the terms. */
    static void fill(Activity register, String... values) {
        // values[i] goes into FIELDS[i], so at least five values must be passed.
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) register.findViewById(FIELDS[i])).setText(values[i]);
        }
        ((CheckBox) register.findViewById(R.id.cbox_signup)).setChecked(true);
    }

    @Test
    public void refusesEachEmptyFieldAndUntickedTerms() {
        String[] messages = {"Display Name is empty", "Username is empty", "Password is empty",
                "Email Address is empty", "Mobile number is empty"};
        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        // Each round refills every field and then empties only field i, so exactly one field is
        // empty per click and message i is the one expected.
        for (int i = 0; i < FIELDS.length; i++) {
            fill(register, "Ahmad Zaki", "zaki", "nasi123", "zaki@example.com", "60129990001");
            ((EditText) register.findViewById(FIELDS[i])).setText("");
            register.findViewById(R.id.register).performClick();
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
        }
        // With every field filled, only the unticked terms box is left to be refused.
        fill(register, "Ahmad Zaki", "zaki", "nasi123", "zaki@example.com", "60129990001");
        ((CheckBox) register.findViewById(R.id.cbox_signup)).setChecked(false);
        register.findViewById(R.id.register).performClick();
        assertEquals("Please confirmed to terms & conditions before proceeding", ShadowToast.getTextOfLatestToast());
        // None of the refused forms started another screen.
        assertNull(TestApp.next(register));
    }

    @Test
    public void validFormRegistersAndOpensTheCodeCheck() throws Exception {
        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        fill(register, "Ahmad Zaki", "zaki", "nasi123", "zaki@example.com", "60129990001");
        register.findViewById(R.id.register).performClick();
        // the request runs on its own thread: the screen has not waited for it
        assertNull(TestApp.next(register));
        // Polls until the request's thread has started the next screen.
        TestApp.waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);

        Intent verify = TestApp.next(register);
        // The verify screen gets the mobile number and the user name from the form.
        assertEquals(ActivitySmsVerify.class.getName(), verify.getComponent().getClassName());
        assertEquals("60129990001", verify.getStringExtra("mobile"));
        assertEquals("zaki", verify.getStringExtra("username"));
        // A verification text went to the number given in the form.
        assertTrue(TestApp.lastMessageTo("60129990001").startsWith("Your Ooha verification code is"));
    }

    @Test
    public void takenUserNameShowsTheServersMessage() throws Exception {
        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        // The test expects "amir" to exist already, so the server refuses the user name and its
        // message is shown as a toast.
        fill(register, "Another Amir", "amir", "nasi123", "amir2@example.com", "60129990002");
        TestApp.untilToast(() -> register.findViewById(R.id.register).performClick());

        assertEquals("This user name is already taken.", ShadowToast.getTextOfLatestToast());
        assertNull(TestApp.next(register));
    }

    /**
     * Registers "zaki" and builds ActivitySmsVerify from the intent that ActivityRegister started,
     * so the verify screen gets the same extras it would in the app.
     */
    private ActivitySmsVerify registeredAndWaitingForTheCode() throws Exception {
        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        fill(register, "Ahmad Zaki", "zaki", "nasi123", "zaki@example.com", "60129990001");
        TestApp.untilToast(() -> register.findViewById(R.id.register).performClick());
        return Robolectric.buildActivity(ActivitySmsVerify.class, TestApp.next(register)).setup().get();
    }

    @Test
    public void wrongCodeShowsTheServersMessageAndTheRightOneReturns10000() throws Exception {
        ActivitySmsVerify sms = registeredAndWaitingForTheCode();
        String code = TestApp.lastCodeTo("60129990001");
        EditText otp = sms.findViewById(R.id.otp_field);

        // Picks a code that cannot be the real one: "000000", unless that is the real code, in
        // which case "111111".
        otp.setText(code.equals("000000") ? "111111" : "000000");
        TestApp.untilToast(() -> sms.findViewById(R.id.btn_verify).performClick());
        assertEquals("Wrong verification code.", ShadowToast.getTextOfLatestToast());
        // A wrong code leaves the result at cancelled and keeps the screen open.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sms).getResultCode());

        otp.setText(code);
        TestApp.untilToast(() -> sms.findViewById(R.id.btn_verify).performClick());
        // The right code sets result code 10000 and closes the verify screen.
        assertEquals(10000, shadowOf(sms).getResultCode());
        assertTrue(sms.isFinishing());
    }

    @Test
    public void resendSendsANewCodeThatVerifies() throws Exception {
        ActivitySmsVerify sms = registeredAndWaitingForTheCode();

        TestApp.untilToast(() -> sms.findViewById(R.id.btn_resend).performClick());
        assertEquals("OTP Sent, a new code was sent to 60129990001", ShadowToast.getTextOfLatestToast());
        String second = TestApp.lastCodeTo("60129990001");
        // Two texts went to the number: the one sent at registration and the resent one.
        assertEquals(2, TestApp.get("__outbox?to=60129990001").getJSONArray("outbox").length());

        ((EditText) sms.findViewById(R.id.otp_field)).setText(second);
        TestApp.untilToast(() -> sms.findViewById(R.id.btn_verify).performClick());
        // The code from the resend is accepted.
        assertEquals(10000, shadowOf(sms).getResultCode());
    }
}

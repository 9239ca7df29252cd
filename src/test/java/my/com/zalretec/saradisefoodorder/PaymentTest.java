/*
 * Pays an order through the page bridge's wallet_payment call and through the SPay library,
 * against a fake wallet app on the Robolectric device. Each test then checks three things: the
 * wallet request, the screen opened after the wallet's answer, and the order's payment mode on the
 * test server. installWallet must run before a payment starts, because it registers the package
 * and binds the service that names the wallet screen. Without it, the flow ends on the result
 * screen with no wallet request. walletAnswers plays the wallet's reply as a broadcast, and bill
 * reads the server's receipt JSON so a test can see whether the payment was recorded.
 */
package my.com.zalretec.saradisefoodorder;

import static my.com.zalretec.saradisefoodorder.PageBridgeTest.bridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.telverel.zapppaylibrary.SPay;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import my.gov.sarawak.paybills.IPayAidlInterface;

/**
 * Paying an order with the wallet app. The wallet is a host app: here it is installed on the
 * Robolectric phone, its service answers which of its screens takes the request, and the test
 * plays the customer in it, who pays (the wallet hands back the request it was given) or cancels.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * Package of the fake wallet; the bound service class and the wallet screen's action are both
     * built from it, so changing it moves all three together.
     */
    private static final String WALLET = "my.gov.sarawak.paybills";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Every test here starts the app fresh and runs signed in.
        TestApp.start();
        TestApp.signIn("siti", "teh5678");
    }

    private void installWallet() {
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = WALLET;
        // Registering the package is what makes the wallet appear installed; the bind below
        // answers only for this exact component name.
        shadowOf(app.getPackageManager()).installPackage(wallet);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(WALLET, WALLET + ".pay.SarawakPayPayService"),
                new IPayAidlInterface.Stub() {
                    @Override
                    public String getTargetPackName() {
                        // The service answers with an action name, not a class; walletRequest
                        // looks for a started intent carrying exactly this action.
                        return WALLET + ".pay.AuthActivity";
                    }
                });
    }

    /** The wallet screen that the app opened, or null. */
    private static Intent walletRequest(android.app.Activity activity) {
        Intent intent;
        // Each call pops from the queue of started activities, so intents before the wallet screen
        // are consumed, and the wallet intent itself is gone once returned; a second call finds
        // nothing.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if ((WALLET + ".pay.AuthActivity").equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** The wallet's answer, as its result broadcast. */
    private void walletAnswers(String flag, int state) throws Exception {
        // The action and extra names are what the payment library listens for: flag carries the
        // request text back, and state is 0 in the paid case here and 1 in the cancelled one.
        app.sendBroadcast(new Intent("torrevik.paylibrary").putExtra("flag", flag).putExtra("state", state));
        TestApp.settle();
    }

    private static JSONObject bill(String orderId) throws Exception {
        // payment_mode stays empty while no payment is recorded for the order and holds the
        // payment method name once one is.
        return TestApp.get("print_bill_receipt.php?order_id=" + orderId).getJSONObject("order_info");
    }

    @Test
    public void pageOrderIsPaidInTheWalletAndItsResultShown() throws Exception {
        installWallet();
        MainActivityV2 main = TestApp.openMain();

        // The merchant code, amount, description and order number are the same ones payWith hands
        // to SPay directly, so both paths pay the same order.
        TestApp.call(bridge(main, "myjs"), "wallet_payment",
                "add", "M000011", "2026-12-03", "3.70", "Ooha order ORD-9004", "ORD-9004");
        TestApp.settle();

        Intent wallet = walletRequest(main);
        // The wallet is told which package made the request.
        assertEquals("torreVik", wallet.getStringExtra("payFlag"));
        assertEquals(app.getPackageName(), wallet.getStringExtra("pkgName"));
        // Handing the request's own orderInfo back with state 0 is the successful answer.
        walletAnswers(wallet.getStringExtra("orderInfo"), 0);

        Intent result = TestApp.next(main);
        assertEquals(ActivityResultOrder.class.getName(), result.getComponent().getClassName());
        // The result screen receives MainActivityV2.md5 of the order number, not the number
        // itself.
        assertEquals(MainActivityV2.md5("ORD-9004"), result.getStringExtra("mOrderNo"));
        // The bill is looked up by the digits of the order number, 9004 for ORD-9004.
        assertEquals("SARAWAKPAY", bill("9004").getString("payment_mode"));
    }

    @Test
    public void withoutTheWalletAppThePaymentFails() throws Exception {
        // No installWallet here, so no wallet package exists: the app opens the result screen
        // directly, starts no wallet screen and records no payment mode.
        MainActivityV2 main = TestApp.openMain();

        TestApp.call(bridge(main, "myjs"), "wallet_payment",
                "add", "M000011", "2026-12-03", "3.70", "Ooha order ORD-9004", "ORD-9004");
        TestApp.settle();

        assertEquals(ActivityResultOrder.class.getName(), TestApp.nextClass(main));
        assertNull(walletRequest(main));
        assertEquals("", bill("9004").getString("payment_mode"));
    }

    /**
     * A one-slot array lets the listener lambda store its answer from outside the method; the slot
     * stays null until the library calls back.
     */
    private JSONObject[] payWith(String secret) {
        JSONObject[] answer = new JSONObject[1];
        SPay pay = new SPay("YOUR_SPAY_APP_ID", secret, app, app.getString(R.string.spay_url));
        pay.setSPayListener(data -> answer[0] = data);
        // placeOrderSP returns done at once and the outcome arrives later through the listener, so
        // callers must settle before reading answer[0].
        assertEquals("done", pay.placeOrderSP("M000011", "ORD-9004", 3.70f, "Ooha order ORD-9004"));
        return answer;
    }

    @Test
    public void cancelledPaymentGivesThePaymentFailedError() throws Exception {
        installWallet();
        JSONObject[] answer = payWith("YOUR_SPAY_APP_SECRET");
        TestApp.settle();
        // With the right secret the library starts the wallet screen carrying a non-empty
        // orderInfo.
        assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra("orderInfo").length() > 0);

        // Cancelling is the fail flag with state 1: the listener gets status error with
        // payment_failed, and the bill keeps an empty payment mode.
        walletAnswers("fail", 1);

        assertEquals("error", answer[0].getString("status"));
        assertEquals("payment_failed", answer[0].getString("msg"));
        assertEquals("", bill("9004").getString("payment_mode"));
    }

    @Test
    public void wrongSecretIsRefusedByTheServer() throws Exception {
        installWallet();
        JSONObject[] answer = payWith("NOT_THE_SECRET");
        TestApp.settle();

        // With the wrong secret no wallet screen is started, and the listener reports
        // internal_error instead of payment_failed.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("error", answer[0].getString("status"));
        assertEquals("internal_error", answer[0].getString("msg"));
    }
}

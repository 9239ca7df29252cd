/*
 * Walks the app screen by screen under Robolectric and prints what each one shows; it asserts
 * nothing. run starts the back end and Firebase's init provider, then hands the splash intent to
 * follow. follow opens each screen from the intent the previous one started, runs the main looper,
 * grants any permission the screen asked for and reports the grant back to it. nextScreen skips
 * intents that leave the app, and print walks each window's view tree depth first. With a login
 * property given and the walk ending on MainActivityV2, run fills in the login screen and walks
 * again from what it opens.
 */
package my.com.zalretec.saradisefoodorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

import backend.BackendServer;

/**
 * Starts the app the way the phone does, under Robolectric, against the back end stand-in: opens
 * ActivitySplash, follows every screen it opens (answering permission requests with "allow") and
 * prints each screen with what it shows. With -Dooha.login=USER:PASSWORD it then signs in from
 * the main screen's login link and follows the app again. Not part of the test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        BackendServer.startOnce();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);

        Activity main = follow(new Intent(RuntimeEnvironment.getApplication(), ActivitySplash.class));

        // The empty default means no login step is taken.
        String credentials = System.getProperty("ooha.login", "");
        if (!credentials.isEmpty() && main instanceof MainActivityV2) {
            // The limit of 2 keeps any colon inside the password, so "ali:a:b" gives user "ali"
            // and password "a:b".
            String[] userAndPassword = credentials.split(":", 2);
            // The login screen is built on its own rather than reached through the main screen's
            // link.
            login screen = (login) Robolectric.buildActivity(login.class).setup().get();
            print(screen);
            ((EditText) screen.findViewById(R.id.login_username)).setText(userAndPassword[0]);
            ((EditText) screen.findViewById(R.id.login_password)).setText(userAndPassword[1]);
            screen.findViewById(R.id.btn_sign_in).performClick();
            Intent next = nextScreen(screen);
            // Null means the sign-in opened no further screen inside the app, so the login screen
            // is printed again to show its state after the click.
            if (next == null) {
                print(screen);
            } else {
                follow(next);
            }
        }
    }

    /** Opens the screen of the intent and each screen that it opens in turn; returns the last. */
    private static Activity follow(Intent intent) throws Exception {
        Activity current = null;
        while (intent != null) {
            // The class comes from the intent's component, which nextScreen guarantees is set; the
            // intent is passed along so the screen sees its extras.
            current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            // Advances the main looper's clock by five seconds so delayed work posted during
            // start-up also runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            if (current instanceof ActivitySplash) {
                // The splash works on other threads, so this polls for up to about five seconds
                // until it has finished.
                TestApp.untilFinished(current);
            }
            print(current);
            // Only the screen's last permission request is seen, and it is answered once per
            // screen.
            ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
            if (request != null) {
                System.out.println("  asks for: " + Arrays.toString(request.requestedPermissions) + " -> allowed");
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                // One result per requested permission; for two permissions this gives two
                // PERMISSION_GRANTED entries.
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                // Runs whatever the screen posted in answer to the grant before its next screen is
                // read.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The loop ends when the screen started no further screen inside the app, so the last
            // screen opened is returned.
            intent = nextScreen(current);
        }
        return current;
    }

    /** The next screen of the app that the activity opened; the permission dialog is answered above. */
    private static Intent nextScreen(Activity activity) {
        // TestApp.next already drops permission-request intents.
        Intent intent = TestApp.next(activity);
        // An intent without a component targets another app, such as a browser, so it is printed
        // and skipped.
        while (intent != null && intent.getComponent() == null) {
            System.out.println("  opens outside the app: " + intent);
            intent = TestApp.next(activity);
        }
        return intent;
    }

    private static void print(Activity activity) {
        System.out.println("Screen " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A NavigationView is let through even when it is not visible, so the drawer's header is
        // printed when the drawer is closed.
        if (view.getVisibility() != View.VISIBLE && !(view instanceof NavigationView)) {
            return;
        }
        if (view instanceof NavigationView) {
            System.out.println("  drawer header: " + ((TextView) view.findViewById(R.id.master_user_name)).getText());
        } else if (view instanceof WebView) {
            System.out.println("  web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Children are visited in layout order, so lines appear in the order the views were
            // added.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

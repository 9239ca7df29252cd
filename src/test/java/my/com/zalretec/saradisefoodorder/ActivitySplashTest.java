/*
 * Drives the splash activity under Robolectric against the test server, then checks which screen
 * it opens next and what it writes to the t_setting login fields. Every test starts the splash
 * through launch(), which hands the built activity to TestApp.untilFinished before any assertion,
 * so the settings are read only after the splash is done. Login data reaches the splash in one of
 * two ways: as "u" and "s" intent extras taken from a server login, or from an earlier
 * TestApp.signIn stored in the settings. The cases are a first run, a fresh session, a stored
 * session, a refused session and a session check that gets no answer.
 */
package my.com.zalretec.saradisefoodorder;

import static my.com.zalretec.saradisefoodorder.TestApp.setting;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {

    /**
     * The Robolectric application, used as the context of every intent built here and to open the
     * app's database directly.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.start();
    }

    /**
     * setup() takes the splash through create, start and resume with the given intent. The
     * activity is returned so the screen it started can be read from it.
     */
    private ActivitySplash launch(Intent intent) throws InterruptedException {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, intent).setup().get();
        TestApp.untilFinished(splash);
        return splash;
    }

    @Test
    public void firstRunOpensFirstLaunch() throws Exception {
        ActivitySplash splash = launch(new Intent(app, ActivitySplash.class));

        // With no earlier run marked, the splash opens the first-launch screen and stores "NO" as
        // the login flag.
        assertEquals(ActivityFirstLaunch.class.getName(), TestApp.nextClass(splash));
        assertEquals("NO", setting("set_is_login"));
    }

    @Test
    public void laterRunChecksTheSessionStoresItAndSetsTheBadge() throws Exception {
        // Set up before the launch so the count the splash sets can be read back afterwards with
        // lastBadge().
        TestApp.badgeLauncher();
        // serverLogin returns the user id at [0] and the session id at [1]. Both go in as extras,
        // and the splash stores the server's profile for them: id 1001, tenant group, store 11,
        // owner.
        String[] login = TestApp.serverLogin("amir", "kopi1234");
        // Without this the splash would take the first-run path of the test above and open the
        // first-launch screen.
        TestApp.notFirstRun();
        ActivitySplash splash = launch(new Intent(app, ActivitySplash.class).putExtra("u", login[0]).putExtra("s", login[1]));

        assertEquals(MainActivityV2.class.getName(), TestApp.nextClass(splash));
        assertEquals("YES", setting("set_is_login"));
        assertEquals("1001", setting("set_user_id"));
        assertEquals(login[1], setting("set_session_id"));
        assertEquals("amir", setting("set_username"));
        assertEquals("TENANT", setting("set_user_group"));
        assertEquals("11", setting("set_current_store"));
        assertEquals("YES", setting("set_is_owner"));
        assertEquals("Amir Hakim", setting("set_user_fullname"));
        // two NEW orders wait at Amir's stall
        assertEquals(2, TestApp.lastBadge());
    }

    @Test
    public void storedLoginIsCheckedAgainAndTheExtrasWinOverIt() throws Exception {
        TestApp.signIn("siti", "teh5678");
        assertEquals("1002", setting("set_user_id"));

        // With no extras the splash checks the stored session again and keeps user 1002 signed in.
        launch(new Intent(app, ActivitySplash.class));
        assertEquals("1002", setting("set_user_id"));
        assertEquals("YES", setting("set_is_login"));

        String[] amir = TestApp.serverLogin("amir", "kopi1234");
        // Extras from another login replace the stored one, so the user id changes from 1002 to
        // 1001.
        launch(new Intent(app, ActivitySplash.class).putExtra("u", amir[0]).putExtra("s", amir[1]));
        assertEquals("1001", setting("set_user_id"));
        assertEquals("Amir Hakim", setting("set_user_fullname"));
    }

    @Test
    public void refusedSessionClearsTheStoredLogin() throws Exception {
        TestApp.signIn("siti", "teh5678");
        // Opens the app's own database so the stored session can be replaced by one the server
        // will refuse.
        SQLiteDatabase db = app.openOrCreateDatabase("fnborder_db", Context.MODE_PRIVATE, null);
        db.execSQL("UPDATE t_setting SET set_session_id = 'expired'");

        ActivitySplash splash = launch(new Intent(app, ActivitySplash.class));

        // A refused session still leads to the main screen, but with the user id, session and
        // login flag emptied.
        assertEquals(MainActivityV2.class.getName(), TestApp.nextClass(splash));
        assertEquals("", setting("set_user_id"));
        assertEquals("", setting("set_session_id"));
        assertEquals("", setting("set_is_login"));
    }

    @Test
    public void sessionCheckWithoutAnAnswerKeepsTheStoredLogin() throws Exception {
        TestApp.signIn("siti", "teh5678");
        // With the session check unanswered, the stored login is kept. Only an explicit refusal
        // clears it.
        TestApp.serverDown("/apiv3/session.php");

        ActivitySplash splash = launch(new Intent(app, ActivitySplash.class));

        assertEquals(MainActivityV2.class.getName(), TestApp.nextClass(splash));
        assertEquals("1002", setting("set_user_id"));
        assertEquals("YES", setting("set_is_login"));
    }
}

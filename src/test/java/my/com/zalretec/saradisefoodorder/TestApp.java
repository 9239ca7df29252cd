package my.com.zalretec.saradisefoodorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** What the tests share: the back end stand-in, the phone's start-up and the stored login. */
final class TestApp {

    static final String SERVER = "http://localhost:8642/";

    private TestApp() {
    }

    /**
     * Starts the back end with its seed state, does what the phone does before the app runs and
     * creates the app's database as the splash does at every start, so that a screen can be opened
     * on its own.
     */
    static void start() throws Exception {
        BackendServer.startOnce();
        request("POST", "__reset");
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        new user_database_init(RuntimeEnvironment.getApplication()).init_now("fnborder_db");
        // background tasks run at once on the thread that starts them; their results still come
        // through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Opens the main screen as the splash does, after the stored login (if any). */
    static MainActivityV2 openMain() {
        MainActivityV2 main = Robolectric.buildActivity(MainActivityV2.class).setup().get();
        idle(1);
        return main;
    }

    /** Calls a method of a page bridge object, as the page's script does. */
    static Object call(Object target, String method, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Calls a bridge method from a thread of its own, as the WebView's bridge does; rethrows what it threw. */
    static void callFromPage(Object target, String method, Object... args) throws Exception {
        Exception[] thrown = new Exception[1];
        Thread bridge = new Thread(() -> {
            try {
                call(target, method, args);
            } catch (Exception e) {
                thrown[0] = e;
            }
        });
        bridge.start();
        bridge.join();
        if (thrown[0] != null) {
            throw thrown[0];
        }
        settle();
    }

    static Object field(Object target, String name) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Runs the main looper until the condition holds, for up to five seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int round = 0; round < 50 && !condition.getAsBoolean(); round++) {
            Thread.sleep(100);
            settle();
        }
    }

    /** Runs the main looper, its clock going on, until the screen finishes (its requests run on other threads). */
    static void untilFinished(Activity screen) throws InterruptedException {
        for (int round = 0; round < 50 && !screen.isFinishing(); round++) {
            idle(1);
            Thread.sleep(100);
        }
    }

    /** Runs the main looper until the action's next toast shows (its request runs on another thread). */
    static void untilToast(Runnable action) throws InterruptedException {
        int before = ShadowToast.shownToastCount();
        action.run();
        waitFor(() -> ShadowToast.shownToastCount() > before);
    }

    /** Makes a page of the back end answer 503, as a server that is down, until the next start. */
    static void serverDown(String page) throws Exception {
        request("POST", "__unavailable?page=" + page);
    }

    /** Runs the main looper until the work started on it (background tasks included) is done. */
    static void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int quiet = 0, round = 0; quiet < 5 && round < 500; round++) {
            if (main.isIdle()) {
                quiet++;
                Thread.sleep(20);
            } else {
                quiet = 0;
                main.idle();
            }
        }
    }

    static JSONObject get(String pathAndQuery) throws Exception {
        return new JSONObject(request("GET", pathAndQuery));
    }

    private static String request(String method, String pathAndQuery) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + pathAndQuery).openConnection();
        connection.setRequestMethod(method);
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The last message the back end sent to this number or address. */
    static String lastMessageTo(String to) throws Exception {
        JSONArray outbox = get("__outbox?to=" + to).getJSONArray("outbox");
        return outbox.getJSONObject(outbox.length() - 1).getString("text");
    }

    /** The last word of the last message to this number: the code or password it carries. */
    static String lastCodeTo(String to) throws Exception {
        String text = lastMessageTo(to);
        return text.substring(text.lastIndexOf(' ') + 1);
    }

    /** Signs in on the server as the login screen does; returns the user id and session. */
    static String[] serverLogin(String user, String password) throws Exception {
        JSONObject login = get("apiv3/login.php?u=" + user + "&p=" + new UtilitiesHandler(null).md5(password))
                .getJSONArray("login").getJSONObject(0);
        return new String[]{login.getString("user_id"), login.getString("session")};
    }

    /** Stores a login the way the app does: a later start of the splash with the u and s extras. */
    static void signIn(String user, String password) throws Exception {
        String[] login = serverLogin(user, password);
        notFirstRun();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySplash.class)
                .putExtra("u", login[0]).putExtra("s", login[1]);
        untilFinished(Robolectric.buildActivity(ActivitySplash.class, intent).setup().get());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    static void notFirstRun() {
        RuntimeEnvironment.getApplication().getSharedPreferences("my.com.zalretec.saradisefoodorder", Context.MODE_PRIVATE)
                .edit().putBoolean("firstrun", false).commit();
    }

    /** A column of the first row of t_setting. */
    static String setting(String column) {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("fnborder_db", Context.MODE_PRIVATE, null);
        try (Cursor cursor = db.rawQuery("SELECT * FROM t_setting", null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }
    }

    /** Installs a home screen that shows badges (one that takes the badge broadcast), as phones have. */
    static void badgeLauncher() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName home = new ComponentName("fr.neamar.kiss", "fr.neamar.kiss.MainActivity");
        pm.addActivityIfNotPresent(home);
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(home, homeFilter);
        ComponentName badgeReceiver = new ComponentName("fr.neamar.kiss", "fr.neamar.kiss.BadgeReceiver");
        pm.addReceiverIfNotPresent(badgeReceiver);
        pm.addIntentFilterForReceiver(badgeReceiver, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    /** The count of the last badge sent to the home screen, or -1. */
    static int lastBadge() {
        int badge = -1;
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(broadcast.getAction())) {
                badge = broadcast.getIntExtra("badge_count", -1);
            }
        }
        return badge;
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The next screen of the app that was opened; permission dialogs are left out. */
    static Intent next(Activity activity) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    static String nextClass(Activity activity) {
        Intent intent = next(activity);
        return intent == null ? null : intent.getComponent().getClassName();
    }
}

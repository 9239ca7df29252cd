/*
 * Robolectric checks of ActivityFirstLaunch, run after TestApp.start. With nothing granted, the
 * screen asks for permissions and opens MainActivityV2 only once the answer arrives. With
 * everything granted, it asks nothing and moves on at once.
 */
package my.com.zalretec.saradisefoodorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityFirstLaunchTest {

    @Before
    public void setUp() throws Exception {
        TestApp.start();
    }

    @Test
    public void asksForThePermissionsAndOpensTheMainScreenOnceAnswered() {
        ActivityFirstLaunch first = Robolectric.buildActivity(ActivityFirstLaunch.class).setup().get();

        // The last request made through requestPermissions; it is used both to check what was
        // asked and to answer with the same code.
        ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
        List<String> asked = Arrays.asList(request.requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        // Nothing is started while the question is still open.
        assertNull(TestApp.nextClass(first));

        // Every entry of a new int array is 0; since openMain runs for any answer to this request
        // code, the values do not change the outcome.
        first.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        assertEquals(MainActivityV2.class.getName(), TestApp.nextClass(first));
    }

    @Test
    public void opensTheMainScreenAtOnceWhenEverythingIsAllowed() {
        // The test expects these eight permissions to cover everything PermissionHandler checks,
        // so getAllNeededPermission returns true and no request is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);

        ActivityFirstLaunch first = Robolectric.buildActivity(ActivityFirstLaunch.class).setup().get();

        assertNull(shadowOf(first).getLastRequestedPermission());
        assertEquals(MainActivityV2.class.getName(), TestApp.nextClass(first));
        // openMain finishes the first-launch screen after starting the main one.
        assertTrue(first.isFinishing());
    }
}

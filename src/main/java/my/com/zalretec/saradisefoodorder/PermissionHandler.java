/*
 * Checks network availability and asks the user for the app's runtime permissions.
 * isNetworkConnected reports whether any network is active, picking the platform API by version.
 * getAllNeededPermission collects each listed permission the activity does not hold and requests
 * them together in one system dialog under the caller's request code. The user's answer arrives
 * later in the activity's onRequestPermissionsResult with that code, so a false return means a
 * request is pending, not that anything was denied.
 */
package my.com.zalretec.saradisefoodorder;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

public class PermissionHandler {
    Context mContext;

    public PermissionHandler(){

    }
    public PermissionHandler(Context context){
        mContext = context;
    }

    /**
     * Uses the context passed in, not the stored one. It only tests that some network is active;
     * an active network without working internet still returns true.
     */
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork exists from API 23; older versions fall back to getActiveNetworkInfo.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? cm.getActiveNetwork() != null : cm.getActiveNetworkInfo() != null;
    }


    /**
     * True from API 23 (M) on, the first version where dangerous permissions are granted at run
     * time rather than at install.
     */
    private static boolean useRunTimePermissions() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean getAllNeededPermission(Activity activity, int request_code) {
        ArrayList<String> listPermissionNeeded = new ArrayList<>();
        // Below API 23 no check runs, the list stays empty and the method returns true without
        // asking.
        if(useRunTimePermissions()) {
            if(activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.CAMERA);
            }

            if(activity.checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.BLUETOOTH);
            }

            if(activity.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
            }

            // INTERNET and ACCESS_NETWORK_STATE are normal permissions granted at install when
            // declared in the manifest, so they are only added here if the manifest omits them.
            if(activity.checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.INTERNET);
            }

            if(activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if(activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if(activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if(activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if(activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }

        // Example: with only CAMERA and ACCESS_FINE_LOCATION missing, the array holds those two,
        // the dialog asks for both and false is returned; once all are held, nothing is requested
        // and true comes back.
        if(!listPermissionNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(activity, listPermissionNeeded.toArray(new String[listPermissionNeeded.size()]), request_code);
            return false;
        } else{
            return true;
        }
    }
}

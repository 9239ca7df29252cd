package my.com.zalretec.saradisefoodorder;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown once, on the first start: asks for every permission the app needs, then opens the main
 * screen, whatever the answer.
 */
public class ActivityFirstLaunch extends AppCompatActivity {

    private static final int PERMISSION_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_launch);

        if (PermissionHandler.getAllNeededPermission(this, PERMISSION_REQUEST)) {
            openMain();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST) {
            openMain();
        }
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivityV2.class));
        finish();
    }
}

/*
 * The camera comes from ActivityQRScanner.getCameraInstance and is shown in a CameraPreview with
 * no frame or focus callback. The capture button hands the shot to pictureCallback, which writes
 * the bytes and finishes, and the cancel button leaves at once. onDestroy stops and releases
 * whatever camera was opened.
 */
package my.com.zalretec.saradisefoodorder;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes one picture with the camera and saves it as a JPEG in the cache directory. The result
 * carries the file name, with a leading "/", as the "photos" extra.
 */
public class ActivityCamera extends AppCompatActivity {

    private Camera mCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        mCamera = ActivityQRScanner.getCameraInstance();
        // A null camera ends the screen as cancelled; the return keeps the buttons from being
        // wired to a camera that does not exist.
        if (mCamera == null) {
            Toast.makeText(this, "Camera is not available", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ((FrameLayout) findViewById(R.id.camera_preview)).addView(new CameraPreview(this, mCamera, null, null));

        findViewById(R.id.btn_camera_capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so that a second tap cannot call takePicture while a capture is still
                // under way.
                v.setEnabled(false);
                mCamera.takePicture(null, null, pictureCallback);
            }
        });
        findViewById(R.id.btn_camera_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The millisecond timestamp keeps successive photos apart in the cache directory.
            String name = "photo_" + System.currentTimeMillis() + ".jpg";
            try (FileOutputStream out = new FileOutputStream(new File(getCacheDir(), name))) {
                out.write(data);
                // RESULT_OK is set only after the whole JPEG has been written; a failed write
                // falls to the catch and reports cancelled.
                setResult(RESULT_OK, new Intent().putExtra("photos", "/" + name));
            } catch (IOException e) {
                Log.e("ActivityCamera", "Cannot save the photo", e);
                setResult(RESULT_CANCELED);
            }
            // Runs whether the save worked or not, so the screen closes after each capture.
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        // Stopping and releasing frees the camera for other screens; the null check covers a start
        // that found no camera, and clearing the field keeps the released object from being used
        // again.
        super.onDestroy();
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}

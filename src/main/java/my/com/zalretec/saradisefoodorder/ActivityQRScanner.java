/*
 * Reads one QR code with the device camera and the ZBar scanner and returns it to the screen that
 * started this one. onCreate opens the local SQLite database, reads the user id and session from
 * t_setting, and opens the camera. openCamera picks a preview size, sets up the scanner and
 * attaches a CameraPreview that receives the frame and autofocus callbacks. Each preview frame is
 * scanned. On a hit, the camera is released, the code is written to t_setting and sent back
 * through setResult with the caller's item_id and mode. onPause frees the camera and onResume
 * opens it again. The previewing flag stops the autofocus loop.
 */
package my.com.zalretec.saradisefoodorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class ActivityQRScanner extends AppCompatActivity {

    /**
     * Null whenever no camera is held; closeCamera, releaseCamera, onDestroy and onResume all test
     * it.
     */
    private Camera mCamera;
    private CameraPreview mPreview;
    private Handler autoFocusHandler;
    /**
     * A preview size is accepted when each side is at most three times the display's; a 720 x 1280
     * display allows up to 2160 wide and 3840 high.
     */
    private static final double PREVIEW_SIZE_FACTOR = 3;

    private SurfaceHolder mHolder;

    private ImageButton cameraCancelBtn;
    private FrameLayout cameraLayerFrame;
    private CardView cameraPreviewFrame;
    ImageScanner scanner;
    String current_user_id = "",current_user_session = "", ordertype = "";
    private boolean barcodeScanned = false;
    /**
     * Cleared before the camera is released, so a pending doAutoFocus does not call autoFocus
     * again.
     */
    private boolean previewing = true;
    Button button_cancel;
    private Context context;
    private Display display;
    private Activity activty;
    SQLiteDatabase myDB;
    Cursor cursor;
    String current_qr_code = "";
    String android_id;
    String fromVC = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);
        context = this;
        activty = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getIntent().getExtras() != null) {
            Log.d("SARADISEFNB", "From VC: " + fromVC);
        }
        // The display size bounds the preview sizes considered in getOptimalSize.
        display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        setTitle("QR SCAN");
        initDB();
        getUserDetails();
        Log.d("SARADISEFNB", "--QRSCANNER ACTIVITY");
        cameraPreviewFrame = (CardView) findViewById(R.id.cameraPreview);

        button_cancel   = findViewById(R.id.button_cancel);
        // No camera is held yet, so only the step that removes the preview from the frame runs.
        closeCamera();
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
                finish();
            }
        });
        openCamera();

    }

    private void initDB(){

        // permitAll switches off StrictMode's checks on this thread, so database reads and writes
        // made here and in the frame callback are not reported.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // openOrCreateDatabase makes an empty database if none exists; the query that follows
        // needs the t_setting table to be present.
        myDB    = this.openOrCreateDatabase("fnborder_db", MODE_PRIVATE, null);
    }
    private void getUserDetails()
    {
        cursor = myDB.rawQuery("SELECT * FROM t_setting", null);

        // Only the first row is read; with no rows the id and session stay "".
        if (cursor != null && (cursor.getCount() > 0))
        {
            cursor.moveToFirst();
            current_user_id     = cursor.getString(cursor.getColumnIndex("set_user_id"));
            current_user_session= cursor.getString(cursor.getColumnIndex("set_session_id"));
        }

    }
    public void openCamera (){
        // The handler is bound to the thread that calls openCamera, so delayed autofocus attempts
        // run on that thread.
        autoFocusHandler = new Handler();
        mCamera = getCameraInstance();
        if (mCamera == null) {
            // in use by another app or not allowed: there is nothing to scan with
            Toast.makeText(this, "The camera is not available.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        /* Instance barcode scanner */
        scanner = new ImageScanner();
        // Symbol type 0 applies the setting to every symbology; a density of 3 makes ZBar scan
        // every third column and row.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);
        Camera.Parameters parameters = mCamera.getParameters();
        // The size must be set before the preview starts, because onPreviewFrame reads it back to
        // describe each frame's dimensions.
        Camera.Size optimal = getOptimalSize();
        parameters.setPreviewSize(optimal.width, optimal.height);
        mCamera.setParameters(parameters);
        mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);

        mPreview.setBackground( getResources().getDrawable(R.drawable.rounded_shape) );
        cameraPreviewFrame.addView(mPreview);
    }
    public void closeCamera (){
        // The Camera object is a shared resource, so release it.
        if(mCamera != null) {
            // Autofocus stops first, then frames, then the surface callback, and only then is the
            // camera released.
            previewing = false;
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mPreview.getHolder().removeCallback(mPreview);
            mCamera.release();
            mCamera = null;
        }
        /* remove preview */
        cameraPreviewFrame.removeView(mPreview);
    }
    /**
     * Camera.open() opens the first back-facing camera; any exception, or a device without such a
     * camera, gives null.
     */
    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }
    /**
     * Unlike closeCamera, this neither stops the preview nor removes the preview view.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            previewing = false;
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }
    /**
     * Picks the largest-area supported size within the bounds. On a 720 x 1280 display, 1920 x
     * 1080 (area 2,073,600) beats 1280 x 720 (921,600). 4000 x 3000 is skipped because 4000
     * exceeds 2160.
     */
    private Camera.Size getOptimalSize(){
        Camera.Size result = null;
        Camera.Parameters p = mCamera.getParameters();

        Log.i("SARADISEFNB", me.dm7.barcodescanner.core.CameraPreview.class.getSimpleName() + " window width: " + display.getWidth() + ", height: " + display.getHeight());
        for (Camera.Size size : p.getSupportedPreviewSizes()) {
            if (size.width <= display.getWidth() * PREVIEW_SIZE_FACTOR && size.height <= display.getHeight() * PREVIEW_SIZE_FACTOR){
                if (result == null) {
                    result = size;
                } else {
                    int resultArea = result.width*result.height;
                    int newArea = size.width*size.height;

                    if (newArea > resultArea) result = size;
                }
            }
        }

        // When no size fits, the first entry of the supported list is used, whatever its size.
        if (result == null) {
            result = p.getSupportedPreviewSizes().get(0);
        }
        Log.i(me.dm7.barcodescanner.core.CameraPreview.class.getSimpleName(), "Using PreviewSize: " + result.width + " x " + result.height);
        return result;
    }
    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            // The size is read back from the camera so the image dimensions match the frame bytes.
            Camera.Size size = parameters.getPreviewSize();

            // "Y800" is 8-bit grayscale. A default NV21 preview frame starts with its width x
            // height luminance bytes, so ZBar reads that plane and ignores the colour data after
            // it.
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            /* Scan and store barcode */
            int result = scanner.scanImage(barcode);

            // scanImage returns the number of symbols found; at 0 the callback stays set and the
            // next frame is tried.
            if (result != 0) {
                previewing = false;
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                releaseCamera();

                SymbolSet syms = scanner.getResults();
                for (Symbol sym : syms) {
                    closeCamera();
                    current_qr_code = sym.getData();

                    Log.d("SARADISEFNB", "QRCODE: " + current_qr_code);
                    // The UPDATE has no WHERE clause, so it writes the code into every row of
                    // t_setting.
                    myDB.execSQL("UPDATE t_setting SET set_table_code = ?", new Object[]{current_qr_code});
                    String action = "";

                    Intent intent = new Intent();
                    intent.putExtra("qrCode", current_qr_code);
                    intent.putExtra("action",action);
                    // The caller's item and mode go back with the code; V2 reads "" as none.
                    intent.putExtra("item_id", extraOrEmpty("item_id"));
                    intent.putExtra("mode", extraOrEmpty("mode"));
                    setResult(Activity.RESULT_OK, intent);
                    Log.d("SARADISEFNB","from other tab to that store");
                    finish();
                }
            }
        }
    };

    /**
     * Returns the launching intent's string extra, or "" when that extra is absent.
     */
    private String extraOrEmpty(String key) {
        String value = getIntent().getStringExtra(key);
        return value == null ? "" : value;
    }

    /**
     * Once started, each finished autofocus schedules the next attempt one second later.
     */
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };
    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            // The loop ends at the first run after previewing turns false.
            if (previewing)
                mCamera.autoFocus(autoFocusCB);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The Camera object is a shared resource, so release it when the activity is destroyed.

        if (mCamera != null) {
            previewing = false;
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            releaseCamera();
        }
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        // other apps may use the camera while this screen is in the background
        closeCamera();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // If openCamera found no camera in onCreate and called finish, isFinishing is true here,
        // so no second attempt or second toast follows. After a normal start mCamera is already
        // set, so nothing reopens.
        if (mCamera == null && !isFinishing()) {
            previewing = true;
            openCamera();
        }
    }

}

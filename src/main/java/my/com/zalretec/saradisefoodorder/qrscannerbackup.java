/*
 * Opens the back camera and passes each preview frame to a ZBar scanner until a code is decoded.
 * The decoded text is then written into t_setting as the table code of a private SQLite database
 * and returned to the caller as the qrCode result extra. Autofocus is retriggered one second after
 * each focus completes, for as long as previewing is true. The camera is released in onPause and
 * reopened in onResume unless the activity is finishing, so other apps can use it while this
 * screen is hidden.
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

public class qrscannerbackup extends AppCompatActivity{

    private Context context;
    private Activity activty;
    private Display display;
    String android_id;

    private Camera mCamera;
    private CameraPreview mPreview;
    private SurfaceHolder mHolder;

    ImageScanner scanner;
    private Handler autoFocusHandler;

    private FrameLayout cameraLayerFrame;
    private CardView cameraPreviewFrame;
    private ImageButton cameraCancelBtn;


    Cursor cursor;
    SQLiteDatabase myDB;

    String current_qr_code = "";

    String current_user_id = "";
    String current_user_session = "";
    String fromVC = "";
    String ordertype = "";

    private boolean barcodeScanned = false;
    private boolean previewing = true;

    Button button_cancel;
    /**
     * Runs only while previewing is true. Together with autoFocusCB it forms a loop that stops as
     * soon as any close path clears the flag.
     */
    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (previewing)
                mCamera.autoFocus(autoFocusCB);
        }
    };
    /**
     * Each frame is wrapped as a Y800 (grey) image of the current preview size. ZBar reads only
     * the leading width×height luminance bytes, which the default NV21 preview format places
     * first.
     */
    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            Camera.Size size = parameters.getPreviewSize();

            Image barcode = new Image(size.width, size.height, "Y800");

            barcode.setData(data);
            // scanImage returns the number of symbols found, so any non-zero value means a code
            // was decoded.
            int result = scanner.scanImage(barcode);

            if (result != 0) {
                // The preview is stopped and the camera released before the results are read, so
                // no further frames reach this callback. releaseCamera nulls mCamera, so
                // closeCamera below only detaches the preview view.
                previewing = false;
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                releaseCamera();
                SymbolSet syms = scanner.getResults();
                // Every symbol in the set goes through the same steps, and finish() does not leave
                // the loop. With several symbols, the last one is the value stored and returned.
                for (Symbol sym : syms) {

                    closeCamera();

                    current_qr_code = sym.getData();
                    Log.d("SARADISEFNB","QRCODE: "+current_qr_code);

                    // The UPDATE has no WHERE clause, so every row of t_setting gets the scanned
                    // code. The code is passed as a bound argument rather than spliced into the
                    // SQL.
                    myDB.execSQL("UPDATE t_setting SET set_table_code = ?", new Object[]{current_qr_code});

                    Intent intent = new Intent();
                    intent.putExtra("qrCode", current_qr_code);
                    intent.putExtra("action", "");
                    setResult(RESULT_OK, intent);
                    Log.d("SARADISEFNB","from other tab to that store");

                    qrscannerbackup.this.finish();

                }
            }
        }
    };

    // Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        // Schedules the next focus one second later, whether or not this focus succeeded.
        public void onAutoFocus(boolean success, Camera camera) {
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);

        // initDB must run before getUserDetails, and cameraPreviewFrame must be found before
        // closeCamera and openCamera, because each relies on the previous step's field.
        context = this;
        activty = this;


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getIntent().getExtras() != null) {
            Log.d("SARADISEFNB","From VC: "+ fromVC);
        }

        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        this.setTitle("QR SCAN");
        initDB();

        getUserDetails();

        Log.d("SARADISEFNB","--QRSCANNER ACTIVITY");
        cameraPreviewFrame = (CardView) findViewById(R.id.cameraPreview);
        button_cancel = findViewById(R.id.button_cancel);

        closeCamera();

        button_cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                qrscannerbackup.this.onBackPressed();
                qrscannerbackup.this.finish();
            }

        });
        openCamera();



    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                qrscannerbackup.this.finish();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initDB(){
        // permitAll lifts StrictMode checks on this thread, so the database is opened and queried
        // on the main thread without StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        myDB = openOrCreateDatabase("fnborder_db", MODE_PRIVATE, null);
    }

    private void getUserDetails() {
        // Only the first row is read. If the table is empty, the user id and session stay as empty
        // strings.
        cursor = myDB.rawQuery("SELECT * FROM t_setting", null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            current_user_id = cursor.getString(cursor.getColumnIndex("set_user_id"));
            current_user_session = cursor.getString(cursor.getColumnIndex("set_session_id"));
        }
        if (cursor != null) {
            cursor.close();
        }
    }
    public void openCamera(){
        // The handler is bound to the calling thread's looper, so the delayed autofocus calls run
        // on the main thread.
        autoFocusHandler = new Handler();
        mCamera = getCameraInstance();
        if (mCamera == null) {
            // in use by another app or not allowed: there is nothing to scan with
            Toast.makeText(this, "The camera is not available.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        scanner = new ImageScanner();
        // A density of 3 makes ZBar scan every third line in each direction, which is faster but
        // can miss very small codes.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        Camera.Parameters parameters = mCamera.getParameters();

        Camera.Size optimal = getOptimalSize();
        parameters.setPreviewSize(optimal.width, optimal.height);

        mCamera.setParameters(parameters);
        mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
        mPreview.setBackground(getResources().getDrawable(R.drawable.rounded_shape));
        cameraPreviewFrame.addView(mPreview);
    }

    /**
     * Stops the preview and clears the frame callback before releasing, and unregisters the
     * preview view as a surface callback. The view is removed even when no camera is held, so
     * repeated calls are harmless.
     */
    public void  closeCamera(){
        if(this.mCamera !=null){
            previewing = false;
            this.mCamera.stopPreview();
            this.mCamera.setPreviewCallback(null);
            this.mPreview.getHolder().removeCallback(this.mPreview);
            this.mCamera.release();
            this.mCamera = null;
        }
        cameraPreviewFrame.removeView(this.mPreview);
    }

    /**
     * Camera.open() opens the first back-facing camera. Any exception, such as the camera being in
     * use, is turned into a null return for openCamera to handle.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e) {
        }
        return c;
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
     * Picks the largest-area supported size whose sides fit within three times the display's width
     * and height. For example, on a 1080×1920 display the limits are 3240×5760; both 1920×1080 and
     * 1280×720 fit, and 1920×1080 wins with an area of 2,073,600 against 921,600. If no size fits,
     * the first supported size is used.
     */
    private Camera.Size getOptimalSize() {

        Camera.Size result = null;
        Camera.Parameters p = mCamera.getParameters();

        Log.i("SARADISEFNB",CameraPreview.class.getSimpleName() + " window width: " + display.getWidth() + ", height: " + display.getHeight());
        for (Camera.Size size : p.getSupportedPreviewSizes()) {

            if (size.width <= display.getWidth() * PREVIEW_SIZE_FACTOR && size.height <= display.getHeight() * PREVIEW_SIZE_FACTOR) {

                if (result == null) {
                    result = size;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;

                    if (newArea > resultArea) result = size;
                }
            }
        }

        if (result == null) {
            result = p.getSupportedPreviewSizes().get(0);
        }

        Log.i(CameraPreview.class.getSimpleName(), "Using PreviewSize: " + result.width + " x " + result.height);

        return result;
    }

    private static final double PREVIEW_SIZE_FACTOR = 3;

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The camera is still held here only if the activity is destroyed without passing through
        // onPause's close.
        if (mCamera != null) {
            previewing = false;
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            releaseCamera();
        }
        myDB.close();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // other apps may use the camera while this screen is in the background
        closeCamera();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // After a successful scan the activity is finishing, so it is not reopened. previewing is
        // reset because every close path clears it, and the autofocus loop would otherwise never
        // restart.
        if (mCamera == null && !isFinishing()) {
            previewing = true;
            openCamera();
        }
    }
}

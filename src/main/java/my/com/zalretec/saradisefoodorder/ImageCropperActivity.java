/*
 * Launches a camera or gallery screen depending on the TYPE extra of the starting intent, and
 * receives the picked image. onCreate sends "CAMERA" to ActivityCamera under request code 1 and
 * "GALLERY" to ActivityAlbumLibrary under request code 2. A missing, empty or other value shows a
 * blocking dialog instead. onActivityResult then takes the result of whichever screen was started;
 * a gallery pick is kept as a URI in picUri.
 */
package my.com.zalretec.saradisefoodorder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class ImageCropperActivity extends AppCompatActivity {
    final int PIC_CROP = 3;
    String currentPhotoPath;
    static final int ACTION_CAMERA = 1;
    static final int ACTION_GALLERY = 2;
    private Uri picUri;
    private ImageView cropperIv;

    public boolean isFirstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_cropper);

        Log.d("UPDATEPROFILE", "cropper");

        Bundle bundle = getIntent().getExtras();

        String type = "";

        // The dialog is built before TYPE is checked so both error branches show the same
        // instance; with setCancelable(false) the back key can't dismiss it, leaving OK, which
        // finishes the activity, as the only way out.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Redirecting Page")
                .setMessage("Anomalies Detected")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alertDialog = builder.create();

        // getExtras returns null when the intent carries no extras; type then stays "" and falls
        // into the error dialog.
        if (bundle != null) {
            type = bundle.getString("TYPE", "");
        }

        // Matching is exact and case-sensitive, so "camera" reaches the final else and shows the
        // dialog just like an empty value.
        if(type.equals("")){
            Log.d("UPDATEPROFILE", "Extra String Error");
            alertDialog.show();
        }
        else{
            if(type.equals("CAMERA")){
                Intent i = new Intent(this, ActivityCamera.class);
                startActivityForResult(i, ACTION_CAMERA);
                Log.d("UPDATEPROFILE", "cropper action camera");
            }
            else if(type.equals("GALLERY")){
                Intent i = new Intent(this, ActivityAlbumLibrary.class);
                startActivityForResult(i, ACTION_GALLERY);
                Log.d("UPDATEPROFILE", "cropper action gallery");
            }
            else {
                Log.d("UPDATEPROFILE", "Extra String Error");
                alertDialog.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick leaves picUri unchanged and closes this screen.
        if (resultCode == RESULT_OK) {
            if (requestCode == ACTION_CAMERA) {
                // The camera screen must return a Bitmap under "data"; a null intent or missing
                // extras would throw here. picUri is not set in this branch, so the logged value
                // is whatever an earlier gallery result left, or null.
                Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
                Log.d("UPDATEPROFILEpicUri", String.valueOf(picUri));
            } else if (requestCode == ACTION_GALLERY) {
                // getData gives the chosen item's URI; a null URI would make the next log line
                // throw.
                picUri = data.getData();
                Log.d("UPDATEPROFILEuriGallery", picUri.toString());
            }
            else if (requestCode == PIC_CROP) {
                //get the returned data
                Bundle extras = data.getExtras();
                //get the cropped bitmap
                Bitmap thePic = (Bitmap) extras.get("data");
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These calls only ask the runtime to run pending finalizers and collect garbage; it may
        // ignore them.
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }
}

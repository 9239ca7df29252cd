/*
 * The picker is opened only on a first creation, and its answer comes back to onActivityResult,
 * which copies the picked stream, sets the result and finishes the screen on every path.
 */
package my.com.zalretec.saradisefoodorder;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick an image with the system picker and copies it into the cache directory. The
 * result carries the copy's absolute path as the "albums" extra and its file Uri as the data.
 */
public class ActivityAlbumLibrary extends AppCompatActivity {

    /**
     * Request code that ties the picker's answer back to this screen in onActivityResult.
     */
    private static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means the screen is being recreated while the picker is already open, so
        // launching it again would stack a second picker.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled is set first, so that a wrong code, a cancel, an empty answer or a failed copy
        // all report cancelled; only a finished copy replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The millisecond timestamp keeps copies from separate picks apart; the name always
            // ends in .jpg, whatever type was picked.
            File copy = new File(getCacheDir(), "album_" + System.currentTimeMillis() + ".jpg");
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                int read;
                // read gives -1 at the end of the stream, and a chunk may be shorter than 8192
                // bytes, so only the read count is written.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                Intent result = new Intent();
                result.putExtra("albums", copy.getAbsolutePath());
                result.setData(Uri.fromFile(copy));
                setResult(RESULT_OK, result);
            } catch (IOException e) {
                Log.e("ActivityAlbumLibrary", "Cannot copy the picked image", e);
            }
        }
        // Reached on every path, so the caller always gets an answer.
        finish();
    }
}

/*
 * Shows the signed-in user's profile in a full-screen dialog and lets the user log out, delete the
 * account, change the display name or password, or replace the profile photo. Each time the
 * fragment resumes, it reads the user id, session and store from the t_setting table in the local
 * SQLite database, and a background task then fetches the profile over HTTP and fills either the
 * signed-in or the signed-out layout. Each server call runs in an AsyncTask's doInBackground and
 * writes its outcome into shared fields such as status, update_status and update_message, which
 * the task's onPostExecute reads back on the UI thread. Photo replacement chains activity results:
 * a camera or gallery screen, then a square cropper, then an upload on a plain thread followed by
 * a profile-photo update request.
 */
package my.com.zalretec.saradisefoodorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.messaging.FirebaseMessaging;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dialog's state lives in instance fields that the network methods write on worker threads and
 * the task callbacks read on the UI thread. Only one request should be in flight at a time,
 * because concurrent requests overwrite the same status fields.
 */
public class FragDialogProfile extends DialogFragment {

    /**
     * Both header buttons run the same steps: refresh the host activity's user details, send it
     * home and close this dialog.
     */
    private ImageButton homeBtn;
    private ImageButton cancelBtn;

    /**
     * Captured in onViewCreated and used afterwards by every dialog, toast, Glide load and
     * AsyncTask, so none of those may run before the view is created.
     */
    private Context context;
    private Activity activty;

    /**
     * Handle to the app-private "fnborder_db" database. Its t_setting table holds the login state
     * that getUserDetails reads and that logout, account deletion and name changes overwrite.
     */
    SQLiteDatabase myDB;

    // UI
    FrameLayout profilePanel;
    TextView user_fullname;
    TextView user_username;
    TextView user_email;
    ImageView user_profile_cover;
    Button btn_log_out;
    Button btn_change_name;
    Button btn_delete_account;
    Button btn_edit_photo;
    TextView titlename;
    TextView titleid;
    TextView titleemail;
    TextView logout_desc;
    Button btn_log_in_now;
    TextView titlepassword;
    Button btnpassword;

    // String parameter variables
    boolean status = false;
    /**
     * Set to true only when a profile reply entry has status "YES". initializeView picks the
     * signed-in or signed-out layout from this flag, and updatePhotoAsync checks it too.
     */
    boolean is_login = false;
    /**
     * Set to "Connection Fail" by any caught exception in the network methods. It is shown as a
     * toast when status is false.
     */
    String status_message = "";
    /**
     * Status and message from the last entry of the "profile" reply array. They are logged but not
     * used to drive the UI.
     */
    String sessionStatus = "";
    String sessionMessage = "";
    /**
     * Cleared on logout and on account deletion. update_photo declares a local variable with the
     * same name, so its login check never touches this field.
     */
    String loginStatus = "";
    String loginMessage = "";
    /**
     * Shared outcome flag for changePassword, changeName and deleteAccount. Each task reads it in
     * its own onPostExecute, so it reflects the most recent of those requests.
     */
    boolean update_status = false;
    /**
     * Server message from the password or name reply, shown as a toast whether the update
     * succeeded or failed.
     */
    String update_message = "";
    /**
     * Raw body of the latest HTTP reply. Each request method overwrites it before parsing.
     */
    private String jsonStr;
    /**
     * The id and session are read from t_setting and sent as the u and s query parameters of every
     * API call. An empty id or session is still sent, and the server decides the outcome.
     */
    String current_user_id = "";
    String current_user_session = "";
    String current_fcm_token = "";
    String current_user_name = "";
    String current_user_fullname = "";
    String current_user_email = "";
    String current_user_is_owner = "";
    String current_user_group = "";
    /**
     * Used to build the Firebase topic name "store_" plus this id. retrieveProfile may replace it
     * with the store_id from the server.
     */
    String current_store_id = "";
    /**
     * Holds the lowercase hex MD5 of the typed password, which changePassword sends as the p
     * parameter.
     */
    String new_password="";
    /**
     * Text typed into the name dialog. changeName sends it URL-encoded and, on success, writes it
     * into t_setting.
     */
    String new_display_name="";
    /**
     * Status and message from the "profile_update" reply. The photo is reported as updated only
     * when the status is exactly "YES".
     */
    String update_photo_status = "";
    String update_photo_message = "";
    /**
     * Read from Settings.Secure in onViewCreated.
     */
    String android_id;
    // permanent profile parameter variables
    String username;
    /**
     * Profile values copied from the server reply when its status is "YES" and shown by
     * initializeView. profile_cover_url is a key appended to the photo endpoint, where "" or the
     * text "NULL" means there is no photo.
     */
    String email;
    String is_stall_owner;
    String fullname;
    String profile_cover_url;

    // ExecuteLogout class
    ExecuteLogout executelogout;

    /**
     * Helper used here to hide the keyboard, delete temporary photos and show the photo-update
     * result.
     */
    private UtilitiesHandler uHandler;

    /**
     * The camera-or-gallery chooser. It is kept in a field so that either option's listener can
     * dismiss it after starting its activity.
     */
    BottomSheetDialog bottomSheetDialog;

    private Handler updateHandler;

    /**
     * Date parts that saveTempPhoto writes while building a time-stamped file name.
     */
    private int yr, mon, dy, hr, min, sec;

    private String photoUriString = "";

    Toolbar toolbar ;
    // request codes
    private static int SELECT_IMAGE = 1;
    /**
     * Request codes that onActivityResult uses to tell the gallery result (1), the camera result
     * (2) and the cropper result (3) apart.
     */
    private static int SELECT_CAMERA = 2;
    private static int SELECT_CROPPER = 3;

    /**
     * Takes no arguments, because all the data comes from the database and the server once the
     * dialog resumes.
     */
    public static FragDialogProfile newInstance() {
        FragDialogProfile frag = new FragDialogProfile();
        return frag;
    }

    /**
     * Applies the no-title full-screen style and inflates the profile layout into the dialog's
     * container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
        return inflater.inflate(R.layout.f_dialog_profile, container);
    }

    /**
     * Binds the views and click handlers. Loading the profile waits for onResume, so the panel is
     * filled only after the fragment is visible.
     */
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        activty = getActivity();

        // initDB below opens the same database again on the same field, so both paths give the
        // same handle target.
        myDB = getActivity().openOrCreateDatabase("fnborder_db", Context.MODE_PRIVATE, null);

        homeBtn = view.findViewById(R.id.btn_home);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivityV2) Objects.requireNonNull(getActivity())).getUserDetails();
                ((MainActivityV2) Objects.requireNonNull(getActivity())).backHome();
                FragDialogProfile.this.dismiss();
            }
        });

        cancelBtn = view.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivityV2) Objects.requireNonNull(getActivity())).getUserDetails();
                ((MainActivityV2) Objects.requireNonNull(getActivity())).backHome();
                FragDialogProfile.this.dismiss();
            }
        });

        // Reads the device's ANDROID_ID string, which can differ per app signing key and user on
        // newer Android versions.
        android_id = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        executelogout = new ExecuteLogout(context);
        uHandler = new UtilitiesHandler(context);

        // profile panel
        profilePanel = view.findViewById(R.id.profile_panel);
        user_fullname = view.findViewById(R.id.lbl_profile_user_fullname);
        user_username = view.findViewById(R.id.lbl_profile_user_id);
        user_email = view.findViewById(R.id.lbl_profile_user_email);
        user_profile_cover = view.findViewById(R.id.img_profile_user_cover);
        // Clips the photo to its background's outline, so a shaped background such as a rounded
        // one also shapes the image.
        user_profile_cover.setClipToOutline(true);
        btn_log_out = view.findViewById(R.id.btn_log_out);
        btn_delete_account = view.findViewById(R.id.btn_delete_account);
        btn_edit_photo = view.findViewById(R.id.btn_edit_photo);
        btn_change_name = view.findViewById(R.id.btn_change_name);
        titlename = view.findViewById(R.id.title_fullname);
        titleid = view.findViewById(R.id.title_id);
        titleemail = view.findViewById(R.id.title_email);
        logout_desc = view.findViewById(R.id.logged_out_desc);
        btn_log_in_now = view.findViewById(R.id.btn_log_in_now);
        titlepassword = view.findViewById(R.id.title_password);
        btnpassword = view.findViewById(R.id.btn_password);

        // Must run before any query, because getUserDetails in onResume uses myDB.
        initDB();

        View loginbg = view.findViewById(R.id.login_background);
        // Hides the keyboard on any touch of the background. Returning false leaves the event
        // unconsumed so other handlers still receive it.
        loginbg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                uHandler.hideKeyboard(v);

                return false;
            }

        });

        /*=============================================================================================
        =======================      delete account and log out buttons      ==========================
        ===============================================================================================*/
        btn_delete_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirmation step: only "Proceed" starts deleteAccountAsync, and "Cancel" just
                // closes the dialog.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Delete Account");
                alertDialog.setMessage("Are you sure to delete your account?");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Proceed", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new deleteAccountAsync().execute();
                        dialog.dismiss();

                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
        // Local logout with no server call: it leaves the store topic, clears the in-memory user
        // fields and blanks the login columns in t_setting.
        btn_log_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Runs before current_store_id is cleared, because the topic name is built from
                // that id.
                FirebaseMessaging.getInstance().unsubscribeFromTopic("store_" + current_store_id);
                loginStatus = "";
                is_login = false;
                current_user_id = "";
                current_user_session = "";
                current_fcm_token = "";
                current_user_name = "";
                current_user_fullname = "";
                current_user_email = "";
                current_user_is_owner = "";
                current_user_group = "";
                current_store_id = "";

                // The update has no WHERE clause, so every row of t_setting is reset. Setting
                // set_is_login to 'NO' marks the user as logged out for later reads.
                myDB.execSQL("update  t_setting   set  set_is_login = 'NO'    , " +
                        " set_username = ''    ," +
                        " set_user_fullname = ''    ," +
                        " set_user_email = ''    ," +
                        " set_user_group = ''    ," +
                        " set_user_id = ''    ," +
                        " set_user_photo_url = ''    ," +
                        " set_session_id = ''    ,"   +
                        " set_current_store = ''    ," +
                        " set_current_store_name = ''    ," +
                        " set_table_code = ''    ," +
                        " set_is_owner = ''   ;");

                Toast.makeText(context, "Logout Success", Toast.LENGTH_LONG).show();
                Log.d("SARADISEFNB", "profile" + "- unsubscribe store topic " + current_store_id);
                ((MainActivityV2) Objects.requireNonNull(getActivity())).getUserDetails();
                ((MainActivityV2) getActivity()).backHome();
                FragDialogProfile.this.dismiss();
            }
        });

        btn_log_in_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the login screen and finishes the host activity, which removes it from the
                // back stack so Back does not return to it.
                final Intent login1 = new Intent(context, login.class);
                startActivity(login1);
                activty.finish();
            }
        });

        btn_edit_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inflates a bottom sheet with camera and gallery choices. Each choice starts its
                // screen for a result and closes the sheet.
                final View view = getLayoutInflater().inflate(R.layout.sheet_dialog_photo, null);
                bottomSheetDialog = new BottomSheetDialog(view.getContext());
                bottomSheetDialog.setContentView(view);

                LinearLayout camera_sel = view.findViewById(R.id.sheet_camera);
                LinearLayout gallery_sel = view.findViewById(R.id.sheet_gallery);

                camera_sel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(v.getContext(), "Camera Clicked", Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(context, ActivityCamera.class);
                        // Started from the fragment rather than the activity, so the result comes
                        // back to this fragment's onActivityResult with SELECT_CAMERA.
                        startActivityForResult(i, SELECT_CAMERA);
                        bottomSheetDialog.dismiss();
                    }
                });

                gallery_sel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(v.getContext(), "Gallery Clicked", Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(context, ActivityAlbumLibrary.class);
                        startActivityForResult(i, SELECT_IMAGE);
                        bottomSheetDialog.dismiss();
                    }
                });

                bottomSheetDialog.show();
            }
        });

        btn_change_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds a one-field dialog. The name is read only when "Save" is pressed, and the
                // text goes out exactly as typed, including an empty string.
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle("New Display Name ");
                alertDialog.setMessage("Please enter new display name.");

                final EditText inputNewName = new EditText(context);
                inputNewName.setInputType(InputType.TYPE_CLASS_TEXT);

                final LinearLayout lay = new LinearLayout(getContext());
                lay.setOrientation(LinearLayout.VERTICAL);
                lay.addView(inputNewName);
                inputNewName.setPadding(40, 40, 40, 40);

                alertDialog.setView(lay);

                alertDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new_display_name = inputNewName.getText().toString();
                        new change_display_name().execute();
                        dialog.cancel();

                    }
                });
                alertDialog.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();
                    }
                });
                alertDialog.show();


            }
        });

        btnpassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle("New Password ");
                alertDialog.setMessage("Please enter new password.");

                final EditText inputNewPassword = new EditText(context);
                // Combining the class and variation flags masks the typed characters.
                inputNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                final LinearLayout lay = new LinearLayout(getContext());
                lay.setOrientation(LinearLayout.VERTICAL);
                lay.addView(inputNewPassword);
                inputNewPassword.setPadding(40, 40, 40, 40);

                alertDialog.setView(lay);

                alertDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The previous hash is cleared first. md5 returns "" only when the MD5
                        // algorithm is unavailable, in which case an empty p is sent.
                        new_password = "";
                        String newpassword = inputNewPassword.getText().toString();
                        new_password = md5(newpassword);
                        new changePasswordAsync().execute();
                        dialog.cancel();

                    }
                });
                alertDialog.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();

                    }
                });

                alertDialog.show();
            }
        });

    }

    /*=============================================================================================
    ===============================   initializing of database function   ===========================
    ===============================================================================================*/
    private void initDB () {

        // permitAll turns off every thread-policy check for the calling thread, so disk or network
        // work there is no longer reported.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        myDB = context.openOrCreateDatabase("fnborder_db", Context.MODE_PRIVATE, null);

    }

    // get user detailes from SQLite
    private void getUserDetails () {

        // check if is login
        Cursor cursor = myDB.rawQuery("SELECT * FROM t_setting", null);

        // Reads only the first row. If the table is empty, the ids keep their earlier values
        // (empty strings at first), and the profile request below is still sent with them.
        if(null != cursor && cursor.moveToFirst()) {
            current_user_id = cursor.getString(cursor.getColumnIndex("set_user_id"));
            current_user_session = cursor.getString(cursor.getColumnIndex("set_session_id"));
            current_fcm_token = cursor.getString(cursor.getColumnIndex("set_fcm_token"));
            current_store_id = cursor.getString(cursor.getColumnIndex("set_current_store"));
            Log.d("SARADISEFNB", "profile" + DatabaseUtils.dumpCursorToString(cursor));
        }
        // The request runs on a worker thread, and its result reaches the UI through
        // retrieveProfileAsync.onPostExecute.
        new retrieveProfileAsync().execute();
    }

    /*=============================================================================================
    ===============================   Json Parsing Functions  ===========================
    ===============================================================================================*/
    public void retrieveProfile() {

        // Runs inside retrieveProfileAsync.doInBackground, so it must not touch views. It sends a
        // GET with u and s and parses a reply shaped like
        // {"profile":[{"status":..,"message":..,...}]}.
        String profileURL = getString(R.string.server_url) + "apiv3/profile.php?u=" + current_user_id + "&s=" + current_user_session;
        try {
            Log.d("SARADISEFNB", profileURL);
            URL url = new URL(profileURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
            Log.d("SARADISEFNB", "Connected Server");
            StringBuilder strBuild = new StringBuilder();
            String line;
            // readLine drops the line breaks, so a multi-line body is joined into one string
            // before parsing.
            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }
            jsonStr = strBuild.toString();
            conn.disconnect();
            iStream.close();
            strBuild.delete(0, strBuild.length());
            Log.d("SARADISEFNB", "Disconnected Server");

            /*=============================================================================================
            ===============================   get session Json object   ========================================
            ===============================================================================================*/
            JSONObject jObject = new JSONObject(jsonStr);
            // Each array entry overwrites the same fields, so the last entry wins. An empty array
            // leaves is_login unchanged while status still becomes true.
            JSONArray sessionArray = jObject.getJSONArray("profile");

            for (int j = 0; j < sessionArray.length(); j++) {
                JSONObject sessionObject = sessionArray.getJSONObject(j);
                sessionStatus = sessionObject.getString("status");
                sessionMessage = sessionObject.getString("message");
                Log.d("SARADISEFNB", " session status: " + sessionStatus + ", message : " + sessionMessage);

                // Any status other than exactly "YES" counts as logged out. The profile fields are
                // read only in the "YES" branch, and a missing key throws and ends up in the
                // generic catch.
                if (sessionStatus.equals("YES")) {
                    is_login = true;
                    username = sessionObject.getString("user_name");
                    fullname = sessionObject.getString("full_name");
                    profile_cover_url = sessionObject.getString("cover_photo");
                    email = sessionObject.getString("email");
                    is_stall_owner = sessionObject.getString("stall_owner");
                    current_store_id = sessionObject.getString("store_id");
                    current_user_group = sessionObject.getString("user_group");

                } else {
                    is_login = false;
                }
            }
            // Marks only that the request and parsing succeeded. Whether the session is valid is
            // carried separately by is_login.
            status = true;
        } catch (MalformedURLException e) {
            Log.e("SARADISEFNB", "URL Malformed ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        } catch (ProtocolException e) {
            Log.e("SARADISEFNB", "Protocal Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        } catch (IOException e) {
            Log.e("SARADISEFNB", "IO Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        } catch (Exception e) {
            Log.e("SARADISEFNB", "Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
    }

    /**
     * Runs on the UI thread from onPostExecute. It switches between the signed-in and signed-out
     * layouts based on is_login.
     */
    public void initializeView () {

        if (is_login) {
            user_fullname.setText(fullname);
            user_username.setText(username);
            user_email.setText(email);
            // profile_cover_url is set whenever is_login is true, so it is not null here. Both ""
            // and the literal text "NULL" fall back to the default picture.
            if (profile_cover_url.equals("") || profile_cover_url.equals("NULL")) {
                Log.d("here", "no key");
                GlideApp.with(context)
                        .load(R.drawable.userdefault)
                        .centerInside()
                        .into(user_profile_cover);
            } else {
                Log.d("here", " key");
                // The stored value is a key passed to the server's photo endpoint, not a direct
                // image address.
                String photoUrl = getString(R.string.server_url) + "apiv3/profile_photo.php?key=" + profile_cover_url;
                GlideApp.with(context)
                        .load(photoUrl)
                        .fitCenter()
                        .centerInside()
                        .into(user_profile_cover);
            }

            titlename.setVisibility(View.VISIBLE);
            titleid.setVisibility(View.VISIBLE);
            titleemail.setVisibility(View.VISIBLE);
            titlepassword.setVisibility(View.VISIBLE);
            btnpassword.setVisibility(View.VISIBLE);
            btn_edit_photo.setVisibility(View.VISIBLE);
            user_fullname.setVisibility(View.VISIBLE);
            user_username.setVisibility(View.VISIBLE);

            user_email.setVisibility(View.VISIBLE);
            btn_log_in_now.setVisibility(View.INVISIBLE);
            logout_desc.setVisibility(View.INVISIBLE);
            btn_log_out.setVisibility(View.VISIBLE);
            btn_delete_account.setVisibility(View.VISIBLE);
        }
        else{
            // The signed-out branch shows a placeholder and removes the view's background, which
            // also removes the outline that was clipping the photo.
            GlideApp.with(context)
                    .load(R.drawable.pcloud)
                    .centerInside()
                    .into(user_profile_cover);
            user_profile_cover.setBackground(null);

            titlename.setVisibility(View.INVISIBLE);
            titleid.setVisibility(View.INVISIBLE);
            titleemail.setVisibility(View.INVISIBLE);
            titlepassword.setVisibility(View.INVISIBLE);
            btnpassword.setVisibility(View.INVISIBLE);
            user_fullname.setVisibility(View.INVISIBLE);
            user_username.setVisibility(View.INVISIBLE);
            user_email.setVisibility(View.INVISIBLE);
            btn_log_in_now.setVisibility(View.VISIBLE);
            logout_desc.setVisibility(View.VISIBLE);
            // GONE frees the buttons' layout space, while INVISIBLE keeps the space of the labels
            // and the login prompt.
            btn_log_out.setVisibility(View.GONE);
            btn_delete_account.setVisibility(View.GONE);
            btn_change_name.setVisibility(View.INVISIBLE);
            btn_edit_photo.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Sends the hashed password with the user id and session as query parameters and reads the
     * outcome from the "reset_password" reply array. It runs on a worker thread through
     * changePasswordAsync.
     */
    private void changePassword(){

        String profileURL = getString(R.string.server_url) + "apiv3/update_password.php?u=" + current_user_id
                + "&s=" + current_user_session
                + "&p=" + new_password;
        try {
            // the password hash is left out of the log
            Log.d("SARADISEFNB", getString(R.string.server_url) + "apiv3/update_password.php?u=" + current_user_id);
            URL url = new URL(profileURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
            Log.d("SARADISEFNB", "Connected Server");
            StringBuilder strBuild = new StringBuilder();
            String line;
            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }
            jsonStr = strBuild.toString();
            conn.disconnect();
            iStream.close();
            strBuild.delete(0, strBuild.length());
            Log.d("SARADISEFNB", "Disconnected Server");

            //get session Json object
            JSONObject jObject = new JSONObject(jsonStr);
            JSONArray sessionArray = jObject.getJSONArray("reset_password");

            for (int j = 0; j < sessionArray.length(); j++) {
                JSONObject sessionObject = sessionArray.getJSONObject(j);
                String updatestatus = sessionObject.getString("status");
                update_message = sessionObject.getString("message");

                Log.d("SARADISEFNB", " update status: " + updatestatus + ", update message : " + update_message);
                // The last array entry decides the outcome. If the array is empty, update_status
                // and update_message keep their values from an earlier request.
                if (updatestatus.equals("YES")) {
                    update_status = true;
                } else {
                    update_status = false;
                }
            }

            status = true;
        } catch (MalformedURLException e) {
            Log.e("SARADISEFNB", "URL Malformed ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        } catch (ProtocolException e) {
            Log.e("SARADISEFNB", "Protocal Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        } catch (IOException e) {
            Log.e("SARADISEFNB", "IO Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        } catch (Exception e) {
            Log.e("SARADISEFNB", "Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
    }

    /**
     * Requests account removal for the current id and session and sets update_status from the
     * "deletion" reply. Only the status is read, not the message.
     */
    private void deleteAccount(){

        String profileURL = getString(R.string.server_url) + "apiv3/delete_account.php?u=" + current_user_id
                + "&s=" + current_user_session;
        try {
            Log.d("SARADISEFNB", profileURL);
            URL url = new URL(profileURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
            Log.d("SARADISEFNB", "Connected Server");
            StringBuilder strBuild = new StringBuilder();
            String line;
            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }
            jsonStr = strBuild.toString();
            conn.disconnect();
            iStream.close();
            strBuild.delete(0, strBuild.length());
            Log.d("SARADISEFNB", "Disconnected Server");

            //get session Json object
            JSONObject jObject = new JSONObject(jsonStr);
            JSONArray sessionArray = jObject.getJSONArray("deletion");

            for (int j = 0; j < sessionArray.length(); j++) {
                JSONObject sessionObject = sessionArray.getJSONObject(j);
                String deleteStatus = sessionObject.getString("status");

                Log.d("SARADISEFNB", " delete status: " + deleteStatus + ", delete message : " + update_message);
                if (deleteStatus.equals("YES")) {
                    update_status = true;
                } else {
                    update_status = false;
                }
            }

            status = true;
        } catch (MalformedURLException e) {
            Log.e("SARADISEFNB", "URL Malformed ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        } catch (ProtocolException e) {
            Log.e("SARADISEFNB", "Protocal Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        } catch (IOException e) {
            Log.e("SARADISEFNB", "IO Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        } catch (Exception e) {
            Log.e("SARADISEFNB", "Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
    }

    /**
     * On success it reloads the profile from the server. Either way it shows the server's message.
     */
    private void initializeViewPassword() {
        if (update_status) {
            new retrieveProfileAsync().execute();
            Toast toast = Toast.makeText(context, update_message, Toast.LENGTH_SHORT);
            toast.show();

        } else {
            Toast toast = Toast.makeText(context, update_message, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Sends the new name URL-encoded as n. On "YES", it stores the name locally as well, so
     * t_setting matches the server.
     */
    private void changeName(){

        String changenameURL = getString(R.string.server_url) + "apiv3/update_displayname.php?u=" + current_user_id
                + "&s=" + current_user_session
                + "&n=" + Uri.encode(new_display_name);
        try {
            Log.d("SARADISEFNB", changenameURL);
            URL url = new URL(changenameURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
            Log.d("SARADISEFNB", "Connected Server");
            StringBuilder strBuild = new StringBuilder();
            String line;
            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }
            jsonStr = strBuild.toString();
            conn.disconnect();
            iStream.close();
            strBuild.delete(0, strBuild.length());
            Log.d("SARADISEFNB", "Disconnected Server");

            //get session Json object
            JSONObject jObject = new JSONObject(jsonStr);
            JSONArray sessionArray = jObject.getJSONArray("update_displayname");

            for (int j = 0; j < sessionArray.length(); j++) {
                JSONObject sessionObject = sessionArray.getJSONObject(j);
                String updatestatus = sessionObject.getString("status");
                update_message = sessionObject.getString("message");

                Log.d("SARADISEFNB", " update status: " + updatestatus + ", update message : " + update_message);
                if (updatestatus.equals("YES")) {
                    update_status = true;
                    // The name is bound as an argument, so quotes in it cannot break the
                    // statement. With no WHERE clause, every row of t_setting gets the new name.
                    myDB.execSQL("update  t_setting   set  set_user_fullname = ?   ;",
                            new Object[]{new_display_name});

                } else {
                    update_status = false;
                }
            }

            status = true;
        } catch (MalformedURLException e) {
            Log.e("SARADISEFNB", "URL Malformed ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        } catch (ProtocolException e) {
            Log.e("SARADISEFNB", "Protocal Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        } catch (IOException e) {
            Log.e("SARADISEFNB", "IO Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        } catch (Exception e) {
            Log.e("SARADISEFNB", "Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
    }

    /**
     * The label is set at once. The profile reload started just before finishes later and fills it
     * again with the server's full name.
     */
    private void initializeViewName() {
        if (update_status) {
            new retrieveProfileAsync().execute();
            Toast toast = Toast.makeText(context, update_message, Toast.LENGTH_SHORT);
            toast.show();
            user_fullname.setText(new_display_name);
        } else {
            Toast toast = Toast.makeText(context, update_message, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /*=============================================================================================
    ===============================   Photo Updating Functions  ===========================
    ===============================================================================================*/
    @Override
    public void onActivityResult(int requestCode, int resultCode,Intent data) {

        // Three-step photo flow: the gallery or camera result starts the cropper, and the cropper
        // result saves a temporary copy and starts the upload.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SELECT_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The gallery screen returns a full file path in the "albums" extra, which is
                    // turned into a file Uri for the cropper.
                    String uriString = data.getStringExtra("albums");
                    Log.d("UPDATEPROFILE", "Uri library string: " + uriString);

                    // Uri Cover
                    Uri uri = Uri.fromFile(new File(uriString));
                    // Opens the cropper with guidelines and a fixed 1:1 ratio, so the stored photo
                    // is square.
                    Intent intent = CropImage.activity(uri)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setAspectRatio(1, 1)
                            .getIntent(context);
                    startActivityForResult(intent, SELECT_CROPPER);

                    Log.d("UPDATEPROFILE", "MUR library: result worked");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show();
            }
        }

        else if (requestCode == SELECT_CAMERA) {

            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {

                    // The "photos" extra is appended directly to the cache directory's absolute
                    // path, which has no trailing separator, so the extra must begin with one.
                    String uriString = getActivity().getCacheDir().getAbsolutePath() + data.getStringExtra("photos");
                    Log.d("UPDATEPROFILE", "update profile Uri camera string: " + uriString);

                    // Uri Cover
                    Uri uri = Uri.fromFile(new File(uriString));
                    Intent intent = CropImage.activity(uri)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setAspectRatio(1, 1)
                            .getIntent(context);
                    startActivityForResult(intent, SELECT_CROPPER);

                    Log.d("UPDATEPROFILE", "update profile MUR camera: result worked");

                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show();
            }
        }

        else if (requestCode == SELECT_CROPPER) {
            // The crop result is read before the result code is checked, so the error branch below
            // can call getError on it.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == Activity.RESULT_OK) {
                Log.d("UPDATEPROFILE", "cropper hereeeee");
                if (data != null) {
                    Uri imageUri = result.getUri();
                    photoUriString = imageUri.toString();
                    Log.d("UPDATEPROFILE", "photo Uri  String " + photoUriString);
                    Bitmap bitmap = BitmapFactory.decodeFile(photoUriString.replace("file://", ""));
                    photoUriString = photoUriString.replace("file://", "");
                    Log.d("UPDATEPROFILE", "Uri cropped String " + photoUriString);
                    // photostr keeps the cropped file's path for the upload, while photoUriString
                    // is replaced by the temporary copy's path on the next line.
                    final String photostr = photoUriString;
                    photoUriString = saveTempPhoto(getBytesFromBitmap(bitmap));
                    // the upload and the update run off the screen's thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            update_photo(photostr);
                        }
                    }).start();
                    updateHandler = new Handler();

                }
            } else if (resultCode == Activity.RESULT_CANCELED) {

                Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show();
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Log.d("UPDATEPROFILE", "ERROR " + String.valueOf(resultCode));
                Exception error = result.getError();
                Log.d("UPDATEPROFILE", String.valueOf(error));
            }
        }
    }


    /**
     * Encodes the bitmap as JPEG at quality 100. The bitmap must be non-null.
     */
    public byte[] getBytesFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }
    /**
     * Decodes the bytes first to confirm they form an image. It returns "" if they do not, or if
     * writing fails, and otherwise returns the saved file's path.
     */
    private String saveTempPhoto (byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap != null) {
            // unique time stamp formatter
            Calendar c = Calendar.getInstance();
            yr = c.get(Calendar.YEAR);
            mon = c.get(Calendar.MONTH);
            dy = c.get(Calendar.DAY_OF_MONTH);
            hr = c.get(Calendar.HOUR_OF_DAY);
            min = c.get(Calendar.MINUTE);
            sec = c.get(Calendar.SECOND);

            // Calendar months start at 0, hence mon + 1. Each part is zero-padded to two digits,
            // so month index 0 becomes "01" and 7 seconds becomes "07", giving 14 characters for a
            // four-digit year. Two saves within the same second produce the same name.
            String this_time_stamp
                    = yr + String.format("%02d", mon + 1) + String.format("%02d", dy)
                    + String.format("%02d", hr + 0) + String.format("%02d", min + 0) + String.format("%02d", sec);
            String photo_file_name = this_time_stamp + ".jpg";
            // The temp-directory string is joined to the storage path without a separator, and the
            // folder must already exist for FileOutputStream to open the file.
            File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.photo_temp_dir), photo_file_name);
            Log.d("UPDATEPROFILE", "photo file name " + photo_file_name);
            Log.d("UPDATEPROFILE", "Path" + Environment.getExternalStorageDirectory() + getString(R.string.photo_temp_dir) + photo_file_name);

            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream);
                Log.d("UPDATEPROFILE", "file to string" + file.toString());
                fileOutputStream.write(data);
                fileOutputStream.flush();
                fileOutputStream.close();

                return file.toString();
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Runs on the thread started from onActivityResult. It uploads the file when a path is given,
     * takes the returned image key, then calls the profile-photo endpoint with that key. If the
     * path is empty or the upload yields no key, the update is sent with an empty i.
     */
    private void update_photo (String UriString) {

        String photoKey = "";
        update_photo_status = "";
        Log.d("PHOTOURI", "photoUriString: " + UriString);

        if(!UriString.equals("")){

            // upload images
            String upload_photo_URL = getString(R.string.server_url) + "apiv3/upload_image.php?u=" + URLEncoder.encode(current_user_id)
                    + "&s=" + URLEncoder.encode(current_user_session);

            String photoReturn = "";

            // PostData receives the kind, the file path, the endpoint and a "PROFILE" tag.
            // triggerPost returns the reply body, which is parsed below.
            PostData postImage = new PostData(
                "IMAGE",
                UriString,
                upload_photo_URL,
                "PROFILE"
            );

            photoReturn = postImage.triggerPost();
            Log.d("SARADISEFNB","Return: " + photoReturn);

            try {
                JSONObject jObject= new JSONObject(photoReturn);
                JSONArray jArray;

                // These locals shadow the class fields, so the upload's login check does not
                // change the dialog's login state.
                String loginStatus = "";
                String photoStatus = "";
                jArray = jObject.getJSONArray("login");
                for (int i = 0; i < jArray.length(); i++) {
                    try {
                        JSONObject sessionObject = jArray.getJSONObject(i);
                        loginStatus = sessionObject.getString("status");
                    } catch (JSONException e) {
                        Log.d("SARADISEFNB", "Json error" + e);
                    }
                } // End Loop
                // The photo array is read only when the "login" entries report "YES". Each "SENT"
                // entry replaces photoKey, so the last one wins.
                if (loginStatus.equals("YES")) {
                    Log.d("SARADISEFNB", "Login True");
                    JSONArray jPArray;
                    jPArray = jObject.getJSONArray("photo");
                    for(int i=0; i < jPArray.length(); i++) {
                        try {
                            JSONObject sessionObject = jPArray.getJSONObject(i);
                            photoStatus = sessionObject.getString("status");
                            if (photoStatus.equals("SENT")) {
                                Log.d("SARADISEFNB", "Sent True");
                                photoKey = sessionObject.getString("img_key");
                                Log.d("SARADISEFNB", "Photo Key" + sessionObject.getString("img_key"));
                            }
                        } catch (JSONException e) {
                            Log.d("SARADISEFNB", "Json error" + e);
                        }
                    } // End Loop
                }
            } catch (JSONException e) {
                Log.d("SARADISEFNB", "Json error" + e);
            }
        }

        // update profile
        String updateProfileUrl = getString(R.string.server_url) + "apiv3/update_profile_photo.php?u=" + URLEncoder.encode(current_user_id)
                + "&s=" + URLEncoder.encode(current_user_session)
                + "&i=" + photoKey;

        // This step runs even when the upload failed, in which case the server receives an empty
        // key.
        Log.d("SARADISEFNB", updateProfileUrl);
        try {
            Log.d("SARADISEFNB", "Update Profile");
            URL url = new URL(updateProfileUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
            Log.d("SARADISEFNB", "Connected Server final");
            StringBuilder strBuild = new StringBuilder();
            String line;
            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }
            jsonStr = strBuild.toString();
            conn.disconnect();
            iStream.close();
            strBuild.delete(0, strBuild.length());
            Log.d("SARADISEFNB", "Disconnected Server final");
            Log.d("SARADISEFNB", "Json Object: " + jsonStr);

            /*=============================================================================================
            ===============================   get session string from login function  ========================================
            ===============================================================================================*/
            JSONObject jObject = new JSONObject(jsonStr);
            JSONArray jArray;

            // The last "profile_update" entry sets the status and message that decide which result
            // is shown below.
            jArray = jObject.getJSONArray("profile_update");
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    /*=============================================================================================
                    ===============================  profile-update json object   ====================================
                    ===============================================================================================*/
                    // get profile_update Json object
                    JSONObject sessionObject = jArray.getJSONObject(i);
                    // Retrive JSON Objects
                    update_photo_status = sessionObject.getString("status");
                    update_photo_message = sessionObject.getString("message");
                } catch (JSONException e) {
                    Log.d("PCommunity", "Json error" + e);
                }
            } // End Loop
        } catch (MalformedURLException e) {
            // ignored
        } catch (IOException e) {
            // ignored
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Temporary photos are removed whether the update succeeded or not.
        uHandler.RemoveAllTempPhotos();
        // Relies on context being the host Activity, because it is cast for the helper's show
        // call. Only the exact text "YES" counts as success.
        if (update_photo_status.equals("YES")) {
            UtilitiesHandler.show((Activity) context, "Profile Photo Updated", false);
        } else {
            UtilitiesHandler.show((Activity) context, "Update failed, " + update_photo_message, false);
        }


    }

    /**
     * Returns lowercase hex with two digits per byte, for example byte 0x0A gives "a", padded to
     * "0a", and byte -1 masked with 0xFF gives "ff", so the result is 32 characters. It returns ""
     * when the algorithm is unavailable.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            final MessageDigest digest = MessageDigest.getInstance(MD5);
            // getBytes with no charset uses the platform default, which is UTF-8 on Android, so
            // the same text hashes the same way on each device.
            digest.update(s.getBytes());
            final byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Runs each time the dialog comes back to the foreground, including after the camera, gallery
     * or cropper screens, so the profile is reloaded every time.
     */
    @Override
    public void onResume(){
        super.onResume();

        getUserDetails();
    }

    /**
     * Builds a plain Dialog with the fragment's theme, a white window background and full-screen
     * size.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // creating the fullscreen dialog
        final Dialog dialog = new Dialog(getContext(), getTheme());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    /**
     * Applies the full-screen size again each time the dialog starts, once the window exists.
     */
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    /*=============================================================================================
    ================================ Asynctasks runs in background   ============================
    ===============================================================================================*/
    public class retrieveProfileAsync extends AsyncTask < Void, Void, Void> {

        /**
         * Profile-loading task: a spinner on the UI thread, retrieveProfile on a worker thread,
         * then initializeView or an error toast.
         */
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Loading....");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            retrieveProfile();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            progressDialog.dismiss();
            if (status) {
                // The panel becomes visible only after its fields and visibilities are set.
                // Afterwards the host reloads its own copy of the user details.
                initializeView();
                profilePanel.setVisibility(View.VISIBLE);

                ((MainActivityV2) Objects.requireNonNull(getActivity())).getUserDetails();
            } else {
                Toast toast = Toast.makeText(context, status_message, Toast.LENGTH_SHORT);
                toast.show();
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * doInBackground does no work here, so onPostExecute acts on the status, is_login and
     * profile_cover_url left by earlier requests.
     */
    public class updatePhotoAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(context);
            pDialog.setTitle("Updating Profile");
            pDialog.setMessage("Please Wait...");
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Returns at once without making any request.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            pDialog.dismiss();
            if (status) {
                if(is_login){

                    final Handler handler = new Handler();
                    // The success toast appears after a 1000 ms delay on the UI thread's looper.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Update Successful.", Toast.LENGTH_SHORT).show();
                        }
                    }, 1000);

                    new retrieveProfileAsync().execute();
                    // The reload above is asynchronous, so this writes the cover key that was
                    // loaded before it, and only into the row whose set_user_id matches.
                    myDB.execSQL("UPDATE t_setting SET set_user_photo_url = ? WHERE set_user_id = ?",
                            new Object[]{profile_cover_url, current_user_id});
                    Log.d("UPDATEPROFILE", "Updated the user photo from online into DB if is_login ");

                    // Dumps the first settings row to the log after the update. moveToFirst is
                    // needed because a new cursor starts before the first row.
                    Cursor cursor = myDB.rawQuery("SELECT * FROM t_setting", null);
                    if(cursor != null) {
                        cursor.moveToFirst();
                        Log.e("UPDATEPROFILE", DatabaseUtils.dumpCurrentRowToString(cursor));
                    }
                }
            }else {
                Toast toast = Toast.makeText(context, "Update Failed.", Toast.LENGTH_SHORT);
                toast.show();
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Name-change task: a spinner, then changeName on a worker thread, then initializeViewName or
     * the connection-failure toast.
     */
    private class change_display_name extends AsyncTask<Void, Void, Void>{

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Loading....");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            changeName();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            progressDialog.dismiss();
            if (status) {
                initializeViewName();
            } else {
                Toast toast = Toast.makeText(context, status_message, Toast.LENGTH_SHORT);
                toast.show();
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Deletion task. It clears the local session only when the request succeeded and the server
     * answered "YES", repeating the logout steps.
     */
    private class deleteAccountAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Processing....");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            deleteAccount();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            progressDialog.dismiss();
            if (status) {
                // The connection succeeded, but the server may still refuse. Only "YES" clears the
                // login state, and any other answer leaves the user signed in with a retry
                // message.
                if (update_status){
                    Toast.makeText(context, "Account successfully Deleted", Toast.LENGTH_SHORT).show();

                    // Unsubscribes from the store topic before current_store_id is cleared,
                    // because the topic name depends on it.
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("store_" + current_store_id);
                    loginStatus = "";
                    is_login = false;
                    current_user_id = "";
                    current_user_session = "";
                    current_fcm_token = "";
                    current_user_name = "";
                    current_user_fullname = "";
                    current_user_email = "";
                    current_user_is_owner = "";
                    current_user_group = "";
                    current_store_id = "";

                    // Blanks the login columns in every row of t_setting, the same reset the
                    // logout button performs.
                    myDB.execSQL("update  t_setting   set  set_is_login = 'NO'    , " +
                            " set_username = ''    ," +
                            " set_user_fullname = ''    ," +
                            " set_user_email = ''    ," +
                            " set_user_group = ''    ," +
                            " set_user_id = ''    ," +
                            " set_user_photo_url = ''    ," +
                            " set_session_id = ''    ,"   +
                            " set_current_store = ''    ," +
                            " set_current_store_name = ''    ," +
                            " set_table_code = ''    ," +
                            " set_is_owner = ''   ;");

                    Log.d("SARADISEFNB", "profile" + "- unsubscribe store topic " + current_store_id);
                    ((MainActivityV2) Objects.requireNonNull(getActivity())).getUserDetails();
                    ((MainActivityV2) getActivity()).backHome();
                    FragDialogProfile.this.dismiss();
                }else{
                    Toast.makeText(context, "Unable to delete account. Please try again.", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast toast = Toast.makeText(context, status_message, Toast.LENGTH_SHORT);
                toast.show();
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Password task: a spinner, then changePassword on a worker thread, then
     * initializeViewPassword or the connection-failure toast.
     */
    private class changePasswordAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Loading....");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            changePassword();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            progressDialog.dismiss();
            // status covers only the transport and parsing. Whether the server accepted the change
            // is decided by update_status inside initializeViewPassword.
            if (status) {
                initializeViewPassword();
            } else {
                Toast toast = Toast.makeText(context, status_message, Toast.LENGTH_SHORT);
                toast.show();
            }
            super.onPostExecute(aVoid);
        }
    }
}

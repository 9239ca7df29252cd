/*
 * Sets up an app-private SQLite database holding a single settings table, and offers helpers that
 * test whether a column exists. init_now opens or creates the named database, creates t_setting if
 * it is absent, and seeds one default row only when the table is empty. It then closes the
 * database, so callers must reopen it for later reads. Both column checks take an already open
 * SQLiteDatabase and read column names from a query result rather than from schema metadata.
 */
package my.com.zalretec.saradisefoodorder;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public class user_database_init {

    /**
     * Assigned only inside init_now and closed again before that method returns, so it is not left
     * open between calls.
     */
    SQLiteDatabase myUserDB;
    /**
     * The context used to open the database file; it must be non-null before init_now is called.
     */
    Context this_context;
    String fcmToken;

    // Constructor
    public user_database_init(Context context) {
        this_context = context;
    }

    public void init_now( String in_dbname ) {
        // MODE_PRIVATE keeps the file to this app, and the null factory means the default cursor
        // type is used.
        myUserDB = this_context.openOrCreateDatabase(in_dbname, Context.MODE_PRIVATE, null);


        // init all database here
        if (myUserDB.isOpen()) {
            Log.d ("SARADISEFNB","Creating database");
            // IF NOT EXISTS makes repeated calls harmless, but an existing table is left as it is,
            // so columns added to this statement later do not reach databases created earlier.
            myUserDB.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "t_setting " +
                    "( " +
                    "set_id INTEGER " +
                    " PRIMARY KEY ASC, " +
                    "set_user_id VARCHAR default '',  " +
                    "set_session_id VARCHAR default '',  " +
                    "set_username VARCHAR default '',  " +
                    "set_user_fullname VARCHAR default '',  " +
                    "set_user_email VARCHAR default '',  " +
                    "set_user_photo_url VARCHAR default '',  " +
                    "set_fcm_token VARCHAR default '',  " +
                    "set_user_group VARCHAR default '',  " +
                    "set_table_code VARCHAR default '',  " +
                    "set_bill_to_name VARCHAR default '',  " +
                    "set_delivery_address VARCHAR default '',  " +
                    "set_current_store VARCHAR default '',  " +
                    "set_current_store_name VARCHAR default '',  " +
                    "set_is_owner VARCHAR default '',  " +
                    "set_is_login VARCHAR default '' " +
                    ");");

            // Any row at all counts as existing settings; the row contents are not inspected.
            Cursor c = myUserDB.rawQuery("select * from t_setting ", null);

            // moveToFirst returns false on an empty result, which routes control to the insert
            // branch below.
            if( c != null && c.moveToFirst() ) {
                // settings row already exists
                Log.d ("SARADISEFNB","Setting not exist");
            }
            else {
                Log.d ("SARADISEFNB","Setting exist");
                // Columns left out of the insert (session id, bill-to name, delivery address and
                // the store fields) take their '' defaults, and set_id is filled automatically as
                // the INTEGER PRIMARY KEY, so the seeded row is all empty strings except
                // set_is_login = 'NO'.
                Log.d ("SARADISEFNB","inserting database");

                // insert default data
                myUserDB.execSQL("insert into t_setting " +
                        "( " +
                        "  set_user_id , " +
                        "  set_username , " +
                        "  set_user_fullname , " +
                        "  set_user_email , " +
                        "  set_user_photo_url , " +
                        "  set_fcm_token , " +
                        "  set_user_group , " +
                        "  set_table_code , " +
                        "  set_is_owner , " +
                        "  set_is_login   " +
                        " ) values (" +
                        "  '', " +
                        "  '', " +
                        "  '', " +
                        "  '', " +
                        "  '', " +
                        "  '', " +
                        "  '', " +
                        "  '', " +
                        "  '', " +
                        "  'NO'  " +
                        " );");

            }
            // Closed after both branches so the cursor does not outlive the database, which is
            // closed just below.
            if (c != null) {
                c.close();
            }

        }
        else {
            Log.e ("SARADISEFNB","Error connecting database");
        }

        if (myUserDB.isOpen()) {
            myUserDB.close();
        }
    }

    /**
     * Runs a full SELECT on the table only to read its column names. tableName is concatenated
     * into the SQL, so it must be a real table name, and a missing table raises SQLiteException
     * here because nothing catches it.
     */
    public boolean isFieldExist(SQLiteDatabase dbName, String tableName, String fieldName) {
        boolean isExist = false;
        Cursor res = dbName.rawQuery("select * from " + tableName + "; ", null);
        if (res.getColumnIndex(fieldName) != -1){
            isExist = true;
        }
        res.close();

        return isExist;
    }

    /**
     * Same test as isFieldExist, but LIMIT 0 means no rows are read. Any SQLiteException, such as
     * a missing table, yields false instead of propagating. The finally block closes the cursor on
     * every path, including the early returns.
     */
    public static boolean columnExistsInTable(SQLiteDatabase db, String table, String columnToCheck) {
        Cursor cursor = null;
        try {
            // Query no rows; only the column names are needed
            cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);

            // getColumnIndex gives us the index (0 to ...) of the column - otherwise we get a -1
            if (cursor.getColumnIndex(columnToCheck) != -1) {
                Log.d ("SARADISEFNB","exist");

                return true;
            }
            else {
                Log.d ("SARADISEFNB","not exist");

                return false;
            }

        } catch (SQLiteException e) {
            // Something went wrong. Missing the database? The table?

            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


}

/*
 * Manages the app's SQLite database named "data" through one shared helper instance and one cached
 * writable connection. onCreate builds the messages and publisher tables at the current schema
 * version. onUpgrade brings older databases to the same messages columns step by step, so both
 * paths must change together when a column is added. Table and column names are public constants
 * whose SQL fragments are concatenated into statements, and isTableExist checks sqlite_master for
 * a table name.
 */
package com.cylatra.android.basenotifierapp.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cylatra.android.basenotifierapp.Preferences;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases with the old
	 * and new numbers. Each new step needs its own block there, and its columns must also be in
	 * the create statement for fresh installs.
	 */
	private static final int DATABASE_VERSION = 3;
	public static final String DATABASE_NAME = "data";
	public static final String DROP_TABLE = "DROP TABLE IF EXISTS ";
	public static final String TABLE_MESSAGES = "messages";
	public static final String CREATE_TABLE = "create table ";
	/**
	 * This fragment opens the column list and ends with a comma and space, so the first column
	 * constant must follow directly and the statement must end with ");".
	 */
	public static final String PRIMARY_KEY = " (_id integer primary key autoincrement, ";
	public static final String NOT_NULL = " not null";
	public static final String UNIQUE = " unique";
	public static final String ASCENDING = " ASC";
	public static final String DESCENDING = " DESC";
	public static final String CREATE_INDEX = "CREATE INDEX ";
	public static final String KEY_ID = "_id";
	public static final String FND_KEY_ID = "fnd_key_id";
	/**
	 * Matches the -1 that Cursor.getColumnIndex returns for a column the result lacks, which
	 * onUpgrade uses to detect missing columns.
	 */
	public static final int EMPTY_INT = -1;
	public static String ALTER_TABLE = "ALTER TABLE ";
	public static String ADD_COLUMN = " ADD COLUMN ";
	public static String DEFAULT_NULL = " DEFAULT NULL";
	
	
	public static final String COL_SERVER_ID = "server_id";
	public static final String COL_NAME = "name";
	
	public static final String COL_OCCUPATION = "occupation";
	public static final String COL_EMAIL = "email";
	public static final String COL_CITY = "city";
	public static final String COL_TITLE = "title";
	public static final String COL_TEXT = "text";
	public static final String COL_VIDEOS = "videos";
	public static final String COL_IMAGES = "images";
	public static final String COL_DISPLAY_IMAGE = "display_image";
	public static final String COL_IS_READ = "is_read";
	public static final String COL_UPDATED_DATE = "updated_date";
	
	public static final String TABLE_PROFILE = "profile";
	public static final String TABLE_PUBLISHER = "publisher";
	public static final String COL_PHONE = "phone";
	public static final String COL_ADDRESS = "address";
	public static final String COL_WEBSITE = "website";
	public static final String COL_DESC = "desc";
	
	public static final String COL_SPONSOR_IMAGE_SMALL = "sponsor_image_small";
	public static final String COL_SPONSOR_IMAGE_LARGE = "sponsor_image_large";
	public static final String COL_SPONSOR_ACTION_URL = "sponsor_action_url";
	
	public static final String COL_SUBSCRIBER_ID = "sub_id";
	public static final String COL_SUBSCRIBER_NAME = "name";
	public static final String COL_SUBSCRIBER_CITY = "city";
	public static final String COL_SUBSCRIBER_MAIN_IMAGE = "main_image";
	public static final String COL_SUBSCRIBER_THUMB_IMAGE = "thumb_image";
	
	public static final String TYPE_TEXT = " text";
	public static final String TYPE_INT = " integer";
	
	/**
	 * Concatenates to "create table messages (_id integer primary key autoincrement, server_id
	 * integer, title text, ..." and ends with the subscriber columns. It already holds the sponsor
	 * and subscriber columns that onUpgrade adds to older databases.
	 */
	private static final String DB_CREATE_MESSAGE = CREATE_TABLE + TABLE_MESSAGES + PRIMARY_KEY + COL_SERVER_ID + TYPE_INT + ", " + COL_TITLE + TYPE_TEXT + ", " + 
			COL_TEXT + TYPE_TEXT + ", " + COL_VIDEOS + TYPE_TEXT + ", " + COL_IMAGES + TYPE_TEXT + ", " + COL_DISPLAY_IMAGE + TYPE_TEXT + ", " + COL_IS_READ + TYPE_INT + ", " +
			COL_UPDATED_DATE + TYPE_TEXT + ", " + COL_SPONSOR_IMAGE_SMALL + TYPE_TEXT + DEFAULT_NULL + ", " + COL_SPONSOR_IMAGE_LARGE + TYPE_TEXT + DEFAULT_NULL + ", " + 
			COL_SPONSOR_ACTION_URL + TYPE_TEXT + DEFAULT_NULL + ", "
			+COL_SUBSCRIBER_ID +TYPE_INT + ", " + COL_SUBSCRIBER_NAME +TYPE_TEXT
			 + ", " + COL_SUBSCRIBER_CITY +TYPE_TEXT + ", " + COL_SUBSCRIBER_MAIN_IMAGE + TYPE_TEXT + ", " + COL_SUBSCRIBER_THUMB_IMAGE + TYPE_TEXT +");";

	private static final String DB_CREATE_PROFILE = CREATE_TABLE + TABLE_PROFILE + PRIMARY_KEY + COL_SERVER_ID + TYPE_INT
			+ ", " + COL_NAME + TYPE_TEXT + ", " + COL_PHONE + TYPE_TEXT + ", " + COL_OCCUPATION + TYPE_TEXT + ", " + COL_EMAIL + TYPE_TEXT + ", " + COL_CITY + TYPE_TEXT + ");";
	
	private static final String DB_CREATE_PUBLISHER = CREATE_TABLE + TABLE_PUBLISHER + PRIMARY_KEY + COL_NAME + TYPE_TEXT + ", " + COL_ADDRESS + TYPE_TEXT
			+ ", " + COL_PHONE + TYPE_TEXT + ", " + COL_WEBSITE + TYPE_TEXT + ", " + COL_EMAIL + TYPE_TEXT + ", " + COL_DESC + TYPE_TEXT + ");";
	
	private static DatabaseHelper mInstance = null;

	
	private static SQLiteDatabase myWritableDb;
	/**
	 * Lazily creates the single helper on the first call; the context passed then is the one the
	 * helper keeps, and contexts passed later are ignored.
	 */
	public static DatabaseHelper getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new DatabaseHelper(ctx);
		}
		return mInstance;
	}
	
	private DatabaseHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Returns the cached connection while it is open and asks SQLiteOpenHelper for a new one only
	 * when none is cached or the cached one was closed, so callers share one handle.
	 */
	public SQLiteDatabase getMyWritableDatabase(){
	    if((myWritableDb == null) || (!myWritableDb.isOpen())){
	        myWritableDb = this.getWritableDatabase();
	    }
	    return myWritableDb;
	}

	@Override
	public void close() {
		// Closes the helper's own database first, then the cached handle. Clearing the field makes
		// the next getMyWritableDatabase reopen instead of returning a closed object.
		super.close();
		if (myWritableDb!=null) {
			myWritableDb.close();
			myWritableDb = null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(DB_CREATE_MESSAGE);
		db.execSQL(DB_CREATE_PUBLISHER);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// The blocks run in order and are not exclusive. Upgrading from 1 to 3 adds the three
		// sponsor columns here and then the subscriber columns below, while an upgrade from 2 to 3
		// skips this block.
		if(oldVersion == 1 && newVersion > 1){
			//Upgrading DB to add new sponsor related columns
			db.execSQL(ALTER_TABLE + TABLE_MESSAGES + ADD_COLUMN + COL_SPONSOR_IMAGE_SMALL + TYPE_TEXT + DEFAULT_NULL);
			db.execSQL(ALTER_TABLE + TABLE_MESSAGES + ADD_COLUMN + COL_SPONSOR_IMAGE_LARGE + TYPE_TEXT + DEFAULT_NULL);
			db.execSQL(ALTER_TABLE + TABLE_MESSAGES + ADD_COLUMN + COL_SPONSOR_ACTION_URL + TYPE_TEXT + DEFAULT_NULL);
		}
		
		if(oldVersion <= 2 && newVersion > 2){
			//Upgrading DB to add new subscribers related columns
			Cursor cur = db.query(TABLE_MESSAGES, null, null, null, null, null, null);
			cur.moveToFirst();
			// The guard matters because SQLite rejects ALTER TABLE ADD COLUMN for a column that
			// already exists, and that error would abort the upgrade.
			if (cur.getColumnIndex(COL_SUBSCRIBER_ID)==EMPTY_INT) { // subscriber columns not present yet
				db.execSQL(ALTER_TABLE + TABLE_MESSAGES + ADD_COLUMN + COL_SUBSCRIBER_ID + TYPE_TEXT + DEFAULT_NULL);
				db.execSQL(ALTER_TABLE + TABLE_MESSAGES + ADD_COLUMN + COL_SUBSCRIBER_NAME + TYPE_TEXT + DEFAULT_NULL);
				db.execSQL(ALTER_TABLE + TABLE_MESSAGES + ADD_COLUMN + COL_SUBSCRIBER_CITY + TYPE_TEXT + DEFAULT_NULL);
				db.execSQL(ALTER_TABLE + TABLE_MESSAGES + ADD_COLUMN + COL_SUBSCRIBER_THUMB_IMAGE + TYPE_TEXT + DEFAULT_NULL);
				db.execSQL(ALTER_TABLE + TABLE_MESSAGES + ADD_COLUMN + COL_SUBSCRIBER_MAIN_IMAGE + TYPE_TEXT + DEFAULT_NULL);
			}
			cur.close();
		}
		
		// Logs only when the debug flag is set, and does so after either block or neither.
		if(Preferences.DEBUG)Log.d("DatabaseHelper", "TABLE ALTERED");
	}
	
	/**
	 * Looks the name up in sqlite_master with a bound parameter. DISTINCT collapses the table's
	 * own row and any index rows sharing its tbl_name, and any remaining row yields true. The
	 * cursor is closed before returning.
	 */
	public boolean isTableExist(SQLiteDatabase db,String table_name){
		boolean result=false;
		Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { String.valueOf(table_name) });
        if(cursor!=null){
            if(cursor.getCount()>0){
                result=true;
            }
            cursor.close();
        }        
        return result;
	}

}

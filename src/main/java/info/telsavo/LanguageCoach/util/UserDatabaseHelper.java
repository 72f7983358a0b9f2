/*
 * Keeps a copy of the "db/database.xmf" asset in the app's databases directory and opens it by
 * full path. Because of this, SQLiteOpenHelper's create and upgrade hooks stay empty.
 * checkDatabase compares the version in the copy's INFO table with a version file shipped next to
 * the asset, and copies the asset again when they differ or the copy can't be opened. Both getters
 * open a fresh handle on every call, and the caller must close it.
 */
package info.telsavo.LanguageCoach.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UserDatabaseHelper extends SQLiteOpenHelper {
	private static String PATH = "";
	private static final String ASSETS_DB = "db/";
	private static final String DB_NAME = "database.xmf";

	private final static int DATABASE_VERSION = 2;

	private SQLiteDatabase database;
	
    public UserDatabaseHelper(Context context) {
        super(context, PATH, null, DATABASE_VERSION);
        // The path is static and set here, so a helper must be constructed before checkDatabase.
        // Every "files" in the path becomes "databases/", so "/data/data/app/files" becomes
        // "/data/data/app/databases/".
        PATH = context.getFilesDir().toString().replace("files", "databases/");
    }
    
    /**
     * Overwrites any existing copy in 1 KB chunks. Returns false on any IOException, including a
     * failed directory creation.
     */
    private boolean copyDataBase(Context context) {
		boolean result = true;
		
		try {
			File fp = new File(PATH);
		    if (!fp.isDirectory()) {
		        if (!fp.mkdirs()) {
		        	throw new IOException("Local db creation fail");
		        }
		    }
			
			try (InputStream input = context.getAssets().open(ASSETS_DB + DB_NAME);
					OutputStream output = new FileOutputStream(PATH + DB_NAME)) {
				byte[] buffer = new byte[1024];
				int length;
				while ((length = input.read(buffer)) > 0) {
					output.write(buffer, 0, length);
				}
				
				output.flush();
			}
		} catch (IOException e) {
			result = false;
		}
		return result;
	}

	public void checkDatabase(Context context) {
		long version = 0;
		try {
			// A missing or unreadable copy throws SQLiteException here, which leads to the copy
			// branch below.
			database = SQLiteDatabase.openDatabase(PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
			Cursor cursor = database.rawQuery("SELECT value FROM INFO WHERE param = 'version'", null);
			if (cursor.moveToFirst()) {
				version = Long.parseLong(cursor.getString(0));
			}
			cursor.close();
			database.close();
			// The version file is read as at most 10 bytes of decimal text.
			byte[] buffer = new byte[10];

			InputStream input = context.getAssets().open(ASSETS_DB + DB_NAME.replace("xmf", "version"));
			input.read(buffer);
			input.close();

			// Replace the local copy when the bundled version differs
			if (version != Long.parseLong(new String(buffer))) {
				// The copy's result is not checked here; a failed copy leaves the old file in
				// place.
				copyDataBase(context);
			}
		} catch (SQLiteException e) {
			try {
				if (copyDataBase(context)) {
					// Opening and then closing only checks that the fresh copy is a readable
					// database; a failure leaves the field null.
					database = SQLiteDatabase.openDatabase(PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
					database.close();
				} else {
					database = null;
				}
			} catch (Exception q) {
				database = null;
			}
		} catch (IOException io) {
			database = null;
		}
	}

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
    
    // Synchronized, as a background setup and the list share one helper, and each must get back
    // the database that it opened and will close.
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {

    	// Each call replaces the shared field. A failed open returns null instead of throwing.
    	try {
			database = SQLiteDatabase.openDatabase(PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			database = null;
		}
    	return database;
    }

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		
	    try {
			database = SQLiteDatabase.openDatabase(PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {
			database = null;
		}
		return database;
	}
    
}

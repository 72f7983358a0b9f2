/*
 * Opens SQLite files by name under two static directories, which setPath must set first because
 * the name is appended to them directly. Names ending in "obb" always open read-only from the
 * images directory. checkCustomDatabase creates a database with a PHRASES table when none can be
 * opened. upgradeDatabase adds the level column to older files.
 */
package info.telsavo.LanguageCoach.util;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

public class DatabaseHelper {
    private static String path, imagesPath;

    /**
     * Returns quietly if the directory is missing and can't be made. An open failure is taken to
     * mean the file must be created with the PHRASES table.
     */
    public static void checkCustomDatabase(String code) {
        File customDB = new File(path);
        if (!customDB.exists()) {
            if (!customDB.mkdir()) {
                return;
            }
        }
        SQLiteDatabase db = getDatabase(code, true);
        if (db == null){
            db = SQLiteDatabase.openOrCreateDatabase(path + code, null);
            db.execSQL("CREATE TABLE PHRASES (_id INTEGER PRIMARY KEY, code TEXT, locale TEXT, text TEXT, source TEXT, level INTEGER DEFAULT 0)");
        }
        db.close();
    }

    /**
     * Open errors are swallowed and give null, as does a null code.
     */
    private static SQLiteDatabase getDatabase(String code, boolean forWrite) {
        if (code == null) return null;

        SQLiteDatabase db = null;
        try {
            if (code.endsWith("obb")) {
                db = SQLiteDatabase.openDatabase(imagesPath + code, null, SQLiteDatabase.OPEN_READONLY);
            } else {
                db = SQLiteDatabase.openDatabase(path + code, null, forWrite ? SQLiteDatabase.OPEN_READWRITE : SQLiteDatabase.OPEN_READONLY);
            }
        } catch (SQLiteException e) {}

        return db;
    }
    public static SQLiteDatabase getReadableDatabase(String code) {

        return getDatabase(code, false);
    }

    public static SQLiteDatabase getWritableDatabase(String code) {
        return getDatabase(code, true);
    }

    public static void setPath(String path, String imagesPath) {
        DatabaseHelper.path = path;
        DatabaseHelper.imagesPath = imagesPath;
    }

    public static void upgradeDatabase(String code) {

        SQLiteDatabase db = getDatabase(code, true);
        if (db == null) {
            return;
        }
        // Probe for the level column; add it if the query fails
        try {
            // The probe throws when the level column is missing. The column is then added inside a
            // transaction, with default 0.
            db.rawQuery("SELECT COUNT(*) FROM PHRASES WHERE level = 0", null).close();
        } catch (SQLException e) {
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE PHRASES ADD level INTEGER DEFAULT 0;");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        db.close();
    }
}

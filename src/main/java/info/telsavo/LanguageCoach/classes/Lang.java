/*
 * Describes one downloadable language: its locale, display name, size, version, database file
 * name, URL, purchase id and flag. One constructor reads these from the user database; the other
 * takes them as arguments. compareTo orders languages by state, highest first, then by name.
 */
package info.telsavo.LanguageCoach.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import info.telsavo.LanguageCoach.R;
import info.telsavo.LanguageCoach.util.UserDatabaseHelper;

import java.io.File;
import java.util.Locale;

public class Lang implements Comparable<Lang> {
	/**
	 * The states form an ordered scale used by compareTo; an unset state is 0, STATE_DEFAULT.
	 */
	public static int STATE_DEFAULT = 0;
	public static int STATE_LOAD = 1;
	public static int STATE_LOADING = 2;
	public static int STATE_INSTALLING = 3;
	public static int STATE_READY = 4;
	public boolean exists, free, isInstalling, isLoading;
	public int size, state, version, downloadedPercent;
	public String lang, locale, dbName, url, sizeText, price, inAppID;
	public Bitmap flag, flagMini;

	public Lang(Context mContext, String loc, String dbPath)
	{
		UserDatabaseHelper userDatabaseHelper = new UserDatabaseHelper(mContext);
		SQLiteDatabase db = userDatabaseHelper.getReadableDatabase();
		// Finds the LANGUAGES row for loc together with its display name from LOCALES in the app's
		// own locale (R.string.locale). If no row matches, every field keeps its default value.
		Cursor cursor = db.rawQuery("SELECT t1.locale, t2.text, t1.size, t1.version FROM LANGUAGES t1 JOIN LOCALES t2 ON t1.locale = t2.lang WHERE t1.locale = ? AND t2.locale = ?", new String[] {loc, mContext.getString(R.string.locale)});
		if (cursor.moveToFirst())
		{
			locale = cursor.getString(0);
			lang = cursor.getString(1);
			size = cursor.getInt(2);
			version = cursor.getInt(3);
			// For example, locale "fr" and version 3 give "fr.3"; the URL is R.string.url followed
			// by that name.
			dbName = locale + "." + version;
			url = mContext.getString(R.string.url) + dbName;
			// The name is appended without a separator, so dbPath must already end with one.
			dbPath += locale + "." + version;
			File dbFile = new File(dbPath);
			exists = dbFile.exists();
		}
		cursor.close();
		db.close();
	}

	public Lang(String loc,
			String language,
			byte[] flagData,
			int siz,
			int ver,
			boolean ifExists,
			String ur,
			String sizeStr,
			int flagSize)
	{
		// Lower-casing with Locale.US keeps the id the same on devices whose locale has different
		// case rules.
		inAppID = "coach_" + loc.toLowerCase(Locale.US);
		locale = loc;
		lang = language;
		size = siz;
		dbName = locale + "." + ver;
		sizeText = sizeStr;
		version = ver;
		exists = ifExists;
		url = ur;
		price = "$1.99";
		// Only an existing database sets STATE_READY; otherwise state stays STATE_DEFAULT.
		if (exists)
			state = STATE_READY;

		// A flag that fails to decode or scale is swallowed, leaving flag null or unscaled.
		try {
			if (flagData == null)
			{
				flag = null;
			}
			else
			{
				flag = BitmapFactory.decodeByteArray(flagData, 0, flagData.length);
				flag = Bitmap.createScaledBitmap(flag, flagSize, flagSize, true);
			}

		} catch (Throwable throwable) {
		}
	}

	@Override
	public int compareTo(Lang another) {
		// Higher states sort first, so READY (4) comes before DEFAULT (0). Equal states fall back
		// to String.compareTo on lang, which is case-sensitive.
		if (this.state > another.state)
			return -1;
		else if (this.state < another.state)
			return 1;
		else
			return this.lang.compareTo(another.lang);
	}
}

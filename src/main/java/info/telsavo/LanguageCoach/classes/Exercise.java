/*
 * Holds one phrase row (code, phrase, text) and reads its sound, picture and level from the
 * databases. Sound blobs are decrypted with the key held by LanguageCoach. Pictures are subsampled
 * while decoding and then scaled so the longer side matches a size derived from LanguageCoach's
 * picture size. update writes the level back to the database file named at construction.
 */
package info.telsavo.LanguageCoach.classes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import info.telsavo.LanguageCoach.util.Crypto;
import info.telsavo.LanguageCoach.util.DatabaseHelper;

public class Exercise {
	public String code, phrase, text;
	public boolean isUserPhrase;
	private String dbFileName;
	
	public Exercise(String db, String code, String phrase, String text)
	{
		this.phrase = phrase;
		this.code = code;
		this.text = text;
		this.dbFileName = db;
		// A code containing a dot gives isUserPhrase false; any code without one counts as a user
		// phrase.
		if (code.contains("."))
			this.isUserPhrase = false;
		else
			this.isUserPhrase = true;
	}
	
	/**
	 * Opens the named database, decrypts the first matching SOUNDS blob and closes the cursor and
	 * database on every call; returns null when no row matches.
	 */
	public byte[] getSound(String db)
	{
		byte[] sound = null;
		SQLiteDatabase database = DatabaseHelper.getReadableDatabase(db);
		Cursor cursor = database.rawQuery("SELECT sound FROM SOUNDS WHERE code = ?", new String[] {code});
		if (cursor.moveToFirst())
		{
			sound = Crypto.decrypt(LanguageCoach.getInstance().getKey(), cursor.getBlob(0));
		}
		cursor.close();
		database.close();
		
		return sound;
	}
	
	public byte[] getSound()
	{
		return getSound(dbFileName);
	}
	
	/**
	 * The caller owns db: only the cursor is closed here.
	 */
	public Bitmap getPicture(SQLiteDatabase db)
	{
		Cursor cursor = db.rawQuery("SELECT image2 FROM IMAGES WHERE code = ?", new String[] {code});
		Bitmap picture = null;
		
		if (cursor.moveToFirst())
		{
			// check for picture
			if (cursor.getBlob(0) != null)
			{
				int pictureSize = LanguageCoach.getInstance().getPicSize();
				// For example, a picSize of 400 gives max 300.
				int max = (int) (pictureSize * 0.75F);
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				try {
					BitmapFactory.decodeByteArray(cursor.getBlob(0), 0, cursor.getBlob(0).length, options);
					// Calculate inSampleSize
					options.inSampleSize = Math.min(options.outWidth/max, options.outHeight/max);
					options.inJustDecodeBounds = false;
					options.inPurgeable = true;
					
					picture = BitmapFactory.decodeByteArray(cursor.getBlob(0), 0, cursor.getBlob(0).length, options);
					
					// The longer side becomes max and the other side keeps the ratio, so 600x450
					// becomes 300x225.
					if (picture.getWidth() > picture.getHeight())
					{
						picture = Bitmap.createScaledBitmap(picture, max, (int)((float)max / picture.getWidth() * picture.getHeight()), true);
					}
					else
					{
						picture = Bitmap.createScaledBitmap(picture, (int)((float)max / picture.getHeight() * picture.getWidth()), max, true);
					}
				}
				catch (Throwable th){}
			}
		}
		cursor.close();
		return picture;
	}
	
	public void update(int level)
	{
		// update level
		SQLiteDatabase database = DatabaseHelper.getWritableDatabase(dbFileName);
		ContentValues cv = new ContentValues();
		cv.put("level", level);
		database.update("phrases", cv, "code = ?", new String[] {this.code});
		database.close();
	}
}

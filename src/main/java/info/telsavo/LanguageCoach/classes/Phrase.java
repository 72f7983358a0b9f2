package info.telsavo.LanguageCoach.classes;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * One phrase of a language file or of the user dictionary. text and phrase are the two sides of
 * the entry; a transcription is shown on a line of its own below the phrase.
 */
public class Phrase {
	public String id, code, phrase, text;
	public boolean isSelected;
	public Bitmap picture;

	public Phrase(String id, String code, String text, String phrase, boolean isSelected)
	{
		this.id = id;
		this.code = code;
		this.text = text;
		this.phrase = phrase;
		this.isSelected = isSelected;
	}

	public Phrase(String code, String text, String phrase, String transcription)
	{
		this.code = code;
		this.text = text;
		this.phrase = (transcription == null || transcription.length() == 0) ? phrase : phrase + "\n" + transcription;
	}

	public Phrase(SQLiteDatabase db, String code, String text, String phrase, String transcription, int previewSize)
	{
		this(code, text, phrase, transcription);
		addPicture(db, code, previewSize);
	}

	/**
	 * An empty entry of the user's own, filled in by the editor before it is saved for the locale.
	 */
	public Phrase(String locale)
	{
		text = "";
		phrase = "";
	}

	/**
	 * Sets picture to the code's image1 drawn the way a group's picture is: centred in a square
	 * of size. picture stays null when there is no row or no image.
	 */
	public void addPicture(SQLiteDatabase db, String code, int size)
	{
		Drawable drawable = new Group(db, null, code, null, size).picture;
		if (drawable != null)
			picture = ((BitmapDrawable) drawable).getBitmap();
	}

	/**
	 * Returns image2 of this phrase with its longer side scaled to size, or null when there is none.
	 */
	public Bitmap getImage(SQLiteDatabase db, int size)
	{
		Bitmap source = null;
		Cursor cursor = db.rawQuery("SELECT image2 FROM IMAGES WHERE code = ?", new String[] {code});
		if (cursor.moveToFirst() && cursor.getBlob(0) != null)
		{
			source = BitmapFactory.decodeByteArray(cursor.getBlob(0), 0, cursor.getBlob(0).length);
		}
		cursor.close();
		if (source == null)
			return null;
		// The aspect ratio is kept; for example, 600x450 fitted to 300 becomes 300x225.
		if (source.getWidth() > source.getHeight())
			return Bitmap.createScaledBitmap(source, size, (int)((float)size / source.getWidth() * source.getHeight()), true);
		return Bitmap.createScaledBitmap(source, (int)((float)size / source.getHeight() * source.getWidth()), size, true);
	}
}

package info.telsavo.LanguageCoach.classes;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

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
	 * Sets picture to a square size bitmap with image1 of the code centred in it, as a group's
	 * picture is drawn. picture stays null when there is no row or no image.
	 */
	public void addPicture(SQLiteDatabase db, String code, int size)
	{
		Bitmap source = load(db, "image1", code);
		if (source != null)
		{
			Bitmap scaled = fit(source, size);
			picture = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			new Canvas(picture).drawBitmap(scaled, (size - scaled.getWidth()) / 2, (size - scaled.getHeight()) / 2, null);
		}
	}

	/**
	 * Returns image2 of this phrase with its longer side scaled to size, or null when there is none.
	 */
	public Bitmap getImage(SQLiteDatabase db, int size)
	{
		Bitmap source = load(db, "image2", code);
		return source == null ? null : fit(source, size);
	}

	private static Bitmap load(SQLiteDatabase db, String column, String code)
	{
		Bitmap bitmap = null;
		Cursor cursor = db.rawQuery("SELECT " + column + " FROM IMAGES WHERE code = ?", new String[] {code});
		if (cursor.moveToFirst() && cursor.getBlob(0) != null)
		{
			bitmap = BitmapFactory.decodeByteArray(cursor.getBlob(0), 0, cursor.getBlob(0).length);
		}
		cursor.close();
		return bitmap;
	}

	/**
	 * Keeps the aspect ratio; for example, 600x450 fitted to 300 becomes 300x225.
	 */
	private static Bitmap fit(Bitmap source, int size)
	{
		if (source.getWidth() > source.getHeight())
			return Bitmap.createScaledBitmap(source, size, (int)((float)size / source.getWidth() * source.getHeight()), true);
		return Bitmap.createScaledBitmap(source, (int)((float)size / source.getHeight() * source.getWidth()), size, true);
	}
}

package info.telsavo.LanguageCoach.classes;

import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class Theme {
	public String theme, code;
	public Drawable picture;

	/**
	 * The theme's picture comes from the images table and is drawn the way a group's is.
	 */
	public Theme(SQLiteDatabase db, Resources res, String c, String t, int pictureSize)
	{
		theme = t;
		code = c;
		picture = new Group(db, res, c, t, pictureSize).picture;
	}

	/**
	 * An entry without a code, such as the user dictionary, with a picture from the resources
	 * scaled to a pictureSize square.
	 */
	public Theme(String t, Resources res, int drawableId, int pictureSize)
	{
		theme = t;
		Bitmap source = BitmapFactory.decodeResource(res, drawableId);
		picture = new BitmapDrawable(res, Bitmap.createScaledBitmap(source, pictureSize, pictureSize, true));
	}
}

/*
 * Builds a group's picture from its image1 blob. The image is scaled so its longer side equals
 * pictureSize and is drawn centred on a transparent square of pictureSize by pictureSize. picture
 * stays null when there is no IMAGES row or the blob is null.
 */
package info.telsavo.LanguageCoach.classes;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class Group {
	public String group, code;
	public Drawable picture;

	public Group(SQLiteDatabase db, Resources res, String c, String g, int pictureSize)
	{
		group = g;
		code = c;
		
		picture = null;
		Cursor cursor = db.rawQuery("SELECT image1 FROM IMAGES WHERE code = ?", new String[] {code});
		if (cursor.moveToFirst())
		{
			byte[] data = cursor.getBlob(0);
			
			if (data != null)
			{
				// The square canvas keeps every group picture the same size, whatever the source's
				// aspect ratio.
				Bitmap emptyBitmap = Bitmap.createBitmap(pictureSize, pictureSize, Bitmap.Config.ARGB_8888);
				Canvas tempCanvas = new Canvas(emptyBitmap);
				
				Bitmap source = BitmapFactory.decodeByteArray(data, 0, data.length);
				Bitmap scaled;
				if (source.getWidth() > source.getHeight())
				{
					scaled = Bitmap.createScaledBitmap(source, pictureSize, (int)((float)pictureSize / source.getWidth() * source.getHeight()), true);
					// The image is centred vertically; for example, pictureSize 100 and a 200x100
					// source give a 100x50 image drawn at y = 25.
					tempCanvas.drawBitmap(scaled, 0, (pictureSize-scaled.getHeight())/2, null);
				}
				else {
					scaled = Bitmap.createScaledBitmap(source, (int)((float)pictureSize / source.getHeight() * source.getWidth()), pictureSize, true);
					// Portrait or square sources are centred horizontally instead.
					tempCanvas.drawBitmap(scaled, (pictureSize-scaled.getWidth())/2, 0, null);
				}
				picture = new BitmapDrawable(res,emptyBitmap);
			}
		}
		cursor.close();
	}
}

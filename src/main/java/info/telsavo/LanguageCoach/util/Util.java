/*
 * Stateless static helpers: each uses only its arguments, app resources or system services, so
 * they can be called in any order. They cover touch feedback for buttons, reordering text,
 * checking the network, formatting sizes and two lookups in resources and an images database.
 */
package info.telsavo.LanguageCoach.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import info.telsavo.LanguageCoach.R;

public class Util {
	
	/**
	 * Halves the alpha on press and restores it on release or cancel. An ImageButton changes its
	 * image alpha; any other view changes its background alpha. Returning false lets the view's
	 * own click handling still run.
	 */
	public static View.OnTouchListener btnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			if (v instanceof ImageButton) {
				if (ev.getAction() == MotionEvent.ACTION_DOWN) { ((ImageButton)v).setImageAlpha(128); }
				if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
					((ImageButton)v).setImageAlpha(255);
				}
			} else {		
				if (ev.getAction() == MotionEvent.ACTION_DOWN) { v.getBackground().setAlpha(128); }
				if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) { 
					v.getBackground().setAlpha(255);
				}
			}
			v.invalidate();
			return false;
		}
	};

	/**
	 * Moves a trailing "." or "!" to the front, so "Hello!" becomes "!Hello"; any other text,
	 * including empty, comes back unchanged.
	 */
	public static String arabicString(String org) { 
        // Check ending punctuation
        if (org.endsWith(".") || org.endsWith("!")) {
	        	return org.charAt(org.length() - 1) + org.substring(0, org.length() - 1);
	    }
        return org;
	}
	
	public static boolean checkNetwork(Context context) {
		boolean connected = false;		
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only checks that an active network exists.
		if (connectivity != null && connectivity.getActiveNetworkInfo() != null) {
			connected = true;
		}
		return connected;
	}
	
    public static String convertSize(Context context, int size) {
    	String resultStr;
    	// Megabytes are floored to one decimal, so 1,572,864 gives "1.5". Kilobytes are rounded,
    	// so 1000 gives 0.977, then round(9.77)=10, then "1.0".
    	if (size >= 1024 * 1024) {
    		float floatSize = size / (1024f * 1024f);
    		resultStr = Math.floor(floatSize * 10) / 10 + " " + context.getString(R.string.size_mb);
    	} else {
    		float floatSize = size / 1024f;
    		resultStr = Math.round(floatSize * 10) / 10.0 + " " + context.getString(R.string.size_kb);
    	}

    	return resultStr;
    }
    
    public static boolean hasTranscription(Context context, String locale) {
    	boolean result = false;
    	
    	String[] localesList = context.getResources().getStringArray(R.array.transcriptions);
    	
    	for (int i = 0; i < localesList.length; i++) {
    		if (localesList[i].equals(locale)) {
    			result = true;
    			break;
    		}
    	}
    	
    	return result;
    }

	public static boolean phraseHasImage(SQLiteDatabase imagesDB, String phrase_id) {
		Cursor c = imagesDB.rawQuery("SELECT COUNT(*) AS N FROM images WHERE code = ? AND image1 IS NOT NULL", new String[] {phrase_id});
        c.moveToFirst();
        // True only when exactly one row matches; zero or several matching rows give false.
        boolean result = c.getInt(0) == 1;
        c.close();
        return result;
    }
}

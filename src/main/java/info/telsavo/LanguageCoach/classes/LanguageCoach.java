/*
 * Process-wide singleton holding shared settings: paths, image database name, decryption key,
 * font, the preview, flag and picture sizes, the tablet flag and a DataLoader. Until init is
 * called, every getter returns null, 0 or false. Exercise reads the key and the picture size from
 * here.
 */
package info.telsavo.LanguageCoach.classes;

import android.graphics.Typeface;

import info.telsavo.LanguageCoach.util.DataLoader;

public class LanguageCoach {
	private String path, dbImages, key, locale;
	private Typeface font;
	private int previewSize, flagSize, picSize;
	private boolean isTablet;
	private DataLoader dataLoader;
	
	private static  LanguageCoach instance;
	
	private LanguageCoach() {
		
		
	}
	
	public static LanguageCoach getInstance()
	{
		// Locking on the class lets concurrent first calls create exactly one instance.
		synchronized (LanguageCoach.class) {
			if (instance == null)
			{
				instance = new LanguageCoach();
			}
			return instance;
		}
	}
	
	/**
	 * Overwrites every setting except locale, which only setLocale sets.
	 */
	public void init(String path,
					String images,
					String key,
					Typeface font,
					int previewSize,
					int flagSize,
					int picSize,
					boolean isTablet,
					DataLoader dataLoader)
	{
		this.path = path;
		this.dbImages = images;
		this.key = key;
		this.font = font;
		this.previewSize = previewSize;
		this.flagSize = flagSize;
		this.picSize = picSize;
		this.isTablet = isTablet;
		this.dataLoader = dataLoader;
	}
	
	public DataLoader getDataLoader()
	{
		return dataLoader;
	}
	
	public boolean isTablet()
	{
		return isTablet;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public String getImagesDatabase()
	{
		return dbImages;
	}
	
	public String getKey()
	{
		return key;
	}
	
	public Typeface getFont()
	{
		return font;
	}
	
	public int getPreviewSize()
	{
		return previewSize;
	}
	
	public int getFlagSize()
	{
		return flagSize;
	}
	
	public int getPicSize()
	{
		return picSize;
	}
	
	/**
	 * Replaces the image database name given to init.
	 */
	public void setImagesDatabase(String dbn)
	{
		dbImages = dbn;
	}
	
	public void setLocale(String loc)
	{
		locale = loc;
	}
	
	public String getLocale()
	{
		return locale;
	}
}

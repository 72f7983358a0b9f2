/*
 * Shows the phrases of one lesson, or of the user dictionary, as swipeable pages with a picture,
 * the phrase and its translation, and plays each phrase's sound. setup runs from
 * onActivityCreated, builds objectsList once from the databases and then, through setAdapterTask,
 * sets the pager adapter, jumps to the phrase whose code came in the arguments and updates the
 * title. Page changes and the buttons call updateTitle and playSound; playSound decrypts the sound
 * from the language database into a cache file and plays it with a MediaPlayer that onResume
 * creates and onPause releases. lastPhraseNum records which page's sound is in the cache file.
 */
package info.telsavo.LanguageCoach;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import info.telsavo.LanguageCoach.classes.Lang;
import info.telsavo.LanguageCoach.classes.LanguageCoach;
import info.telsavo.LanguageCoach.classes.Phrase;
import info.telsavo.LanguageCoach.util.Crypto;
import info.telsavo.LanguageCoach.util.DatabaseHelper;
import info.telsavo.LanguageCoach.util.IConstants;
import info.telsavo.LanguageCoach.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Фрагмент - просмотр всех картинок
 */
public class FragmentPhraseView extends Fragment implements IConstants {
	/** Тег фрагмента */
	public static final String TAG = "FragmentPhraseView";

	/** Слушатель событий фрагмента */
	private OnActionListener actionListener;
	/** Код текущей фразы */
	private String code;
	/** Ключ расшифровки звука */
	private String key;
	/** Объект языка */
	private Lang lang;
	/** Номер фразы, звук которой сохранён в кэше */
	private int lastPhraseNum;
	/** Объект медиа-проигрывателя */
	private MediaPlayer mediaPlayer;
	/** Массив объектов */
	private ArrayList<Phrase> objectsList;
	/** Объект пейджера */
	private ViewPager mPager;
	/** Размер картинок в просмотре */
	private int picSize;

	/** Слушатель событий фрагмента */
	public interface OnActionListener {

		/** При нажатии на кнопку */
		public void OnAction(Bundle args);
	}

	private void playSound() {
		// Codes without a dot have no sound and are skipped.
		code = objectsList.get(mPager.getCurrentItem()).code;
		if (!code.contains("."))
			return;
		// A single cache file holds the sound of one page at a time; lastPhraseNum says which one.
		File f = new File(getActivity().getCacheDir() + "/sound.dat");
		boolean error = false;
		// The sound is read and decrypted only when the current page differs from the cached one;
		// replaying the same page reuses the file.
		if (lastPhraseNum != mPager.getCurrentItem()) {
			SQLiteDatabase db = DatabaseHelper.getReadableDatabase(lang.dbName);
			if (db != null) {
				Cursor cursor = db.rawQuery("SELECT sound FROM SOUNDS WHERE code = ?",
						new String[] { objectsList.get(mPager.getCurrentItem()).code });
				byte[] sound = null;
				if (cursor.moveToFirst())
					sound = Crypto.decrypt(key, cursor.getBlob(0));
				else
					error = true;
				cursor.close();
				db.close();
				if (error)
					return;
				// The decrypted bytes overwrite the cache file; a write failure sets error so
				// nothing is played.
				try (FileOutputStream fout = new FileOutputStream(f)) {
					fout.write(sound);
				} catch (IOException e) {
					error = true;
				}
			}
			// A sound that was not written leaves the cached one unclaimed, so it is not replayed.
			if (!error)
				lastPhraseNum = mPager.getCurrentItem();
		}
		if (error)
			return;
		// Проигрываем звук
		try (FileInputStream fin = new FileInputStream(f)) {
			// The player is reset before a new data source because it is reused for every play.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(fin.getFD());
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			// Any failure to open or prepare the file shows a short error toast instead of
			// playing.
			Toast.makeText(getContext(), R.string.dialog_error, Toast.LENGTH_SHORT).show();
		}
	}

	private void setup() {
		// создаем список фраз

		if (objectsList == null) {
			String locale = LanguageCoach.getInstance().getLocale();
			code = getArguments().getString("code");
			key = LanguageCoach.getInstance().getKey();
			// The level argument is an int and is turned into a string for the query parameters.
			String level = String.valueOf(getArguments().getInt("level"));
			lang = new Lang(getActivity(), locale, LanguageCoach.getInstance().getPath());
			objectsList = new ArrayList<Phrase>();
			SQLiteDatabase imgDb = DatabaseHelper.getReadableDatabase(LanguageCoach.getInstance().getImagesDatabase());
			// The mere presence of the isCustomDb argument picks the user dictionary, filtered by
			// locale and level, instead of the lesson in the language database.
			if (getArguments().containsKey("isCustomDb")) {
				SQLiteDatabase db = DatabaseHelper.getReadableDatabase(CUSTOM_DB);
				if (db != null) {
					// запрос выборки фраз
					String q = "SELECT code, source, text, 1 AS sort FROM phrases WHERE locale = ? AND level = ? AND code LIKE '%.%' UNION SELECT code, source, text, 2 AS sort FROM phrases WHERE locale = ? AND level = ? AND code NOT LIKE '%.%' ORDER BY sort";
					Cursor cursor = db.rawQuery(q, new String[] { locale, level, locale, level });
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						// For the locale "ar" the text is passed through Util.arabicString before
						// display.
						String text = (locale.compareTo("ar") == 0) ? Util.arabicString(cursor.getString(2)) : cursor
								.getString(2);
						if (cursor.getInt(3) == 1) // фразы
						{
							// Dotted entries are kept only if they have an image; the others are
							// always kept.
							if (Util.phraseHasImage(imgDb, cursor.getString(0)))
								objectsList.add(new Phrase(cursor.getString(0), cursor.getString(1), text, ""));
						} else
							objectsList.add(new Phrase(cursor.getString(0), cursor.getString(1), text, ""));
					}
					cursor.close();
					db.close();
				}
			} else {
				SQLiteDatabase db = DatabaseHelper.getReadableDatabase(lang.dbName);
				if (imgDb != null && db != null) {
					Cursor cursor;
					// The lesson is the code up to and including its last dot: "2.5.7" gives
					// "2.5." and the pattern "2.5.%"; a code with no dot gives "" and matches
					// every nesting-3 phrase.
					int pos = code.lastIndexOf(".") + 1;
					String lesson = code.substring(0, pos);
					if (!Util.hasTranscription(getActivity(), locale))
						cursor = db.rawQuery(
								"SELECT code, source, text, '' AS transcription FROM PHRASES WHERE nesting = 3 AND code LIKE ?",
								new String[] { lesson + "%" });
					else {
						// The transcription table lives in a separate attached database; the left
						// join keeps phrases that have no transcription.
						db.execSQL("ATTACH DATABASE '" + getActivity().getDatabasePath("database.xmf") + "' as dbTs");
						String s = "";
						// The ts_ru table is used when the app's locale is ru and the learned
						// locale is not ua; otherwise ts. The column is named after the learned
						// locale.
						if (getString(R.string.locale).equals("ru") && !locale.equals("ua"))
							s += "ts_ru";
						else
							s += "ts";
						String tsTable = String.format("dbTs.%s", s);
						String tsSource = String.format("t2.%s", locale);
						String q = "SELECT t1.code, t1.source, t1.text, " + tsSource + " AS transcription "
								+ "FROM PHRASES t1 LEFT JOIN " + tsTable + " AS t2 ON t1.code = t2.code "
								+ "WHERE t1.nesting = 3 AND t1.code LIKE ?";
						cursor = db.rawQuery(q, new String[] { lesson + "%" });
					}
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
						if (Util.phraseHasImage(imgDb, cursor.getString(0))) {
							String text = (locale.compareTo("ar") == 0) ? Util.arabicString(cursor.getString(2))
									: cursor.getString(2);
							objectsList.add(new Phrase(cursor.getString(0), cursor.getString(1), text, cursor.getString(3)));
						}
					cursor.close();
					db.close();
				}
			}
			if (imgDb != null)
				imgDb.close();
		}
		new setAdapterTask().execute();
	}

	/** Слушатель смены страницы */
	private ViewPager.OnPageChangeListener pageChange = new ViewPager.OnPageChangeListener() {
		public void onPageSelected(int position) {
			updateTitle();
			playSound();
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		public void onPageScrollStateChanged(int state) {
		}
	};

	/** Обработчик кнопок навигации и воспроизведения */
	private View.OnClickListener btnClick = new View.OnClickListener() {
		public void onClick(View obj) {
			switch (obj.getTag().toString()) {
			case "play":
				playSound();
				break;
			case "next":
				// ViewPager keeps the index within 0 to count minus one, so next on the last page
				// and prev on the first stay put.
				mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
				break;
			case "prev":
				mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
				break;
			}
		}
	};

	/** Асинхронная задача инициализации списка */
	private class setAdapterTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// If no phrase matches the starting code, the pager opens on the first page.
			int num = 0;
			for (int i = 0; i < objectsList.size(); i++) {
				if (objectsList.get(i).code.equals(code)) {
					num = i;
					break;
				}
			}
			mPager.setAdapter(new ContentPagerAdapter());
			// Jumping to another page fires onPageSelected, which plays the sound; staying on page
			// 0 fires nothing, so the sound is played explicitly below.
			mPager.setCurrentItem(num, false);
			// заголовок
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					updateTitle();
				}
			});
			if (num == 0)
				playSound();
		}
	}

	/** кастомный адаптер для ViewPager */
	private class ContentPagerAdapter extends PagerAdapter {
		public int getCount() {
			return objectsList.size();
		}

		public Object instantiateItem(View view, int position) {
			// Each page loads its picture afresh from the images database at picSize whenever the
			// pager creates it.
			View row = getActivity().getLayoutInflater().inflate(R.layout.item_phrase_page, null);
			TextView text1 = (TextView) row.findViewById(R.id.text1);
			TextView text2 = (TextView) row.findViewById(R.id.text2);
			ImageView picture = (ImageView) row.findViewById(R.id.picture);
			// назначаем шрифт
			text1.setTypeface(LanguageCoach.getInstance().getFont());
			text2.setTypeface(LanguageCoach.getInstance().getFont());
			text1.setText(objectsList.get(position).phrase);
			text2.setText(objectsList.get(position).text);
			// устанавливаем изображение нужного размера
			SQLiteDatabase db = DatabaseHelper.getReadableDatabase(LanguageCoach.getInstance().getImagesDatabase());
			if (db != null) {
				picture.setImageBitmap(objectsList.get(position).getImage(db, picSize));
				db.close();
			}
			((ViewPager) view).addView(row, 0);
			return row;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so the key and the view are the same
			// object.
			return view == object;
		}
	}

	/** Обновляем заголовок */
	private void updateTitle() {
		Bundle args = new Bundle();
		args.putInt("action", ACTION_SET_TITLE);
		// The title counts from one; current item 2 of 10 phrases gives "3", the of string, and
		// "10".
		args.putString("title", (mPager.getCurrentItem() + 1) + " " + getString(R.string.of) + " " + objectsList.size());
		actionListener.OnAction(args);
	}

	/** Обработчик подключения к Activity */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Volume keys control the music stream that the sounds play on.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		picSize = LanguageCoach.getInstance().getPicSize();
		setup();
	}

	/** Слушатель для fragment-to-activity коммуникации */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (!(context instanceof Activity))
			throw new RuntimeException("Fragment not implemented in context");
		Activity activity = (Activity) context;
		try {
			actionListener = (OnActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Parent must implement On...SelectedListener");
		}
		setRetainInstance(true);
	}

	/** Содание внешнего вида */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.phrase_view, container, false);
		// пейджер
		mPager = (ViewPager) view.findViewById(R.id.pager);
		mPager.addOnPageChangeListener(pageChange);
		// кнопки
		ImageButton btn = (ImageButton) view.findViewById(R.id.btnPrev);
		btn.setOnTouchListener(Util.btnTouchListener);
		btn.setOnClickListener(btnClick);
		btn = (ImageButton) view.findViewById(R.id.btnNext);
		btn.setOnTouchListener(Util.btnTouchListener);
		btn.setOnClickListener(btnClick);
		btn = (ImageButton) view.findViewById(R.id.btnPlay);
		btn.setOnTouchListener(Util.btnTouchListener);
		btn.setOnClickListener(btnClick);
		return view;
	}

	/** Обработчик паузы */
	@Override
	public void onPause() {
		super.onPause();
		// The player exists only between onResume and onPause, so playSound relies on being called
		// inside that span.
		if (mediaPlayer.isPlaying())
			mediaPlayer.stop();
		mediaPlayer.release();
		mediaPlayer = null;
	}

	/** Обработчик воазобновления работы */
	@Override
	public void onResume() {
		super.onResume();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Resetting to -1 makes the first play after a resume always reload the sound file.
		lastPhraseNum = -1;
	}
}

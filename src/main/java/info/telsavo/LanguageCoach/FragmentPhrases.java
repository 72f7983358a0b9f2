/*
 * Shows a list of phrases with pictures for one level and plays a phrase's decrypted sound when
 * its picture is tapped. The phrases come either from the user's own vocabulary, when the "code"
 * argument is absent, or from one category of the language database when a code is given. The host
 * activity must implement OnActionListener: onAttach stores it, onCreateView builds the list,
 * empty-message and learn-button views, and onActivityCreated then runs setup, which needs both.
 * Titles, the learn button and list taps all reach the host as Bundles whose "action" key says
 * what to do, and the adapter shows the objectList that setup fills.
 */
package info.telsavo.LanguageCoach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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

public class FragmentPhrases extends Fragment implements IConstants
{
	public static final String TAG = "FragmentPrases";

	/***********************************************************************
	 * interface OnActionListener callbacks to the parent activity
	 ***********************************************************************/

	public interface OnActionListener
	{
		public void OnAction (Bundle action);
	}

	/**
	 * Host callback set in onAttach; every action Bundle this fragment sends goes through it, so
	 * it must be set before setup runs.
	 */
	private OnActionListener actionListener;
	private ArrayList<Phrase> objectList;
	private ListView objectListView;
	/**
	 * True only after setup took the user-vocabulary branch; the host reads it through
	 * canDisplayMenu().
	 */
	private boolean canDisplayMenu;
	private View layoutButton;
	private TextView textEmpty;
	/**
	 * locale is the language being learned and appLocale the interface language; both decide
	 * right-to-left alignment in the adapter and the transcription table.
	 */
	private String locale, appLocale;
	private Lang lang;

	// Called when the activity is first created.
	@Override public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		getActivity().setVolumeControlStream (AudioManager.STREAM_MUSIC);
		setup();
	}

	/***********************************************************************
	 * setup() setup views
	 ***********************************************************************/

	private void setup()
	{
		// Runs from onActivityCreated, after onCreateView, because it writes into the list and
		// empty views. The "level" argument becomes a string because it is bound as an SQL
		// parameter.
		locale = LanguageCoach.getInstance().getLocale();
		appLocale = getString(R.string.locale);
		String level = String.valueOf(getArguments().getInt("level"));
		int previewSize = LanguageCoach.getInstance().getPreviewSize();
		lang = new Lang(getActivity(), locale, LanguageCoach.getInstance().getPath());

		objectList = new ArrayList<Phrase>();
		// A missing "code" argument marks the user vocabulary; otherwise code is a category code
		// whose child phrases are listed.
		if (getArguments().getString("code") == null)
		{
			// №0 - User vocabulary

			int size = 0;
			canDisplayMenu = true;

			Bundle action = new Bundle();
			action.putInt("action", ACTION_SET_TITLE);
			action.putString("title", getString(R.string.user_dict));
			actionListener.OnAction(action);

			String[] args;
			String sql;
			Cursor c;
			SQLiteDatabase dbImg, dbCustom, dbLang;
			dbImg = DatabaseHelper.getReadableDatabase(LanguageCoach.getInstance().getImagesDatabase());
			dbCustom = DatabaseHelper.getReadableDatabase(CUSTOM_DB);
			dbLang = DatabaseHelper.getReadableDatabase(lang.dbName);
			// If any of the three databases fails to open, nothing is read and the list stays
			// empty, so the empty message is shown.
			if (dbImg != null && dbCustom != null && dbLang != null)
			{

				// Get count of phrases in user dictionary

				args = new String[] {locale};
				sql = "SELECT COUNT(*) FROM phrases WHERE locale = ?";
				c = dbCustom.rawQuery(sql, args);
				c.moveToFirst();
				size = c.getInt(0);
				c.close();

				// Select phrases and translations

				args = new String[] {locale, level, locale, level};
				// Rows whose code contains a dot come first (sort 1), codes without a dot second
				// (sort 2). Words typed in FragmentPhrasesEditor get their numeric row id as code,
				// so they land in sort 2 and need no image.
				sql = "SELECT _id, code, text, source, 1 AS sort FROM phrases WHERE locale = ? AND level = ? AND code LIKE '%.%' " +
						"UNION SELECT _id, code, text, source, 2 AS sort FROM phrases WHERE locale = ? AND level = ? AND code NOT LIKE '%.%' " +
						"ORDER BY sort";

				c = dbCustom.rawQuery(sql, args);
				c.moveToFirst();
				while (!c.isAfterLast())
				{
					// A phrase from the wordbook (sort 1) is kept only if the images database has
					// an image for its code; the user's own words (sort 2) are always kept.
					if (c.getInt(4) == 2 || Util.phraseHasImage(dbImg, c.getString(1)))
					{
						objectList.add(new Phrase(
								c.getString(0),
								c.getString(1),
								c.getString(2),
								c.getString(3),
								false));
						
						// Add image
						
						if (c.getInt(4) == 1)
						{
							// Only sort-1 rows get a picture, looked up by code.
							objectList.get(objectList.size() - 1).addPicture(dbImg, c.getString(1), LanguageCoach.getInstance().getPreviewSize());
						}
					}
					c.moveToNext();
				}
				c.close();
				dbCustom.close();
				dbImg.close();
				dbLang.close();
			}

			// If any phrases doesn't exist display message

			if (objectList.size() == 0)
			{
				textEmpty.setVisibility (View.VISIBLE);
				layoutButton.setVisibility (View.GONE);
				objectListView.setVisibility(View.GONE);
				if (size > 0) textEmpty.setText(R.string.user_dict_level_empty);
			}

			// Set adapter

			else objectListView.setAdapter (new DataAdapter());
		}
		else
		{
			SQLiteDatabase dbImg = DatabaseHelper.getReadableDatabase(LanguageCoach.getInstance().getImagesDatabase());
			SQLiteDatabase dbLang = DatabaseHelper.getReadableDatabase(lang.dbName);

			// Get transcriptions if they are
			
			String sql;
			if (dbImg != null && dbLang != null)
			{
				// Without transcriptions an empty transcription column keeps the same four-column
				// shape, so the loop below reads both queries alike.
				if (!Util.hasTranscription(getActivity(), locale))
				{
					sql = "SELECT code, source, text, '' AS transcription FROM PHRASES " +
							"WHERE nesting = 3 AND level = ? AND code LIKE ?";
				}
				else
				{
					// The transcription database file is attached under the alias dbTs so the
					// phrase table can be joined with it in one query.
					dbLang.execSQL ("ATTACH DATABASE '" + getActivity().getDatabasePath("database.xmf") + "' as dbTs");
					String tableName;
					// The table depends on the interface language: "ts" unless the interface is
					// Russian and the learned locale isn't "ua", then "ts_ru". Example: interface
					// "ru", locale "en" gives dbTs.ts_ru and column t2.en.
					if (!getString(R.string.locale).equals("ru") || locale.equals("ua")) tableName = "ts";
					else tableName = "ts_ru";
					tableName = String.format("dbTs.%s", tableName);
					String fieldName = String.format("t2.%s", locale);
					// LEFT JOIN keeps phrases that have no transcription row; their transcription
					// comes back null.
					sql = "SELECT t1.code, t1.source, t1.text, " + fieldName + " AS transcription " +
							"FROM PHRASES t1 LEFT JOIN " + tableName + " AS t2 " +
							"ON t1.code = t2.code " +
							"WHERE t1.nesting = 3 AND level = ? AND t1.code LIKE ?";
				}
				
				// Get phrases
				
				Cursor c = dbLang.rawQuery(sql, new String[] {level, getArguments().getString("code")+".%"});
				// The LIKE pattern is the category code plus ".%": for code "3" it matches "3.1"
				// and "3.1.2" but not "3" or "31", further limited to rows with nesting 3 and the
				// requested level.
				c.moveToFirst();
				while (!c.isAfterLast())
				{
					// Phrases without an image in the images database are skipped, as in the
					// user-vocabulary branch.
					if (Util.phraseHasImage(dbImg, c.getString(0)))
					{
						// Arabic text goes through Util.arabicString before display; other locales
						// use the stored text as is.
						String phrase = locale.equals("ar") ? Util.arabicString(c.getString(2)) : c.getString(2);
						objectList.add(new Phrase(dbImg, c.getString(0), c.getString(1), phrase, c.getString(3), previewSize));
					}
					c.moveToNext();
				}
				c.close();

				// Get title

				sql = "SELECT source FROM PHRASES WHERE code = ?";
				// The title is the source text of the category row itself; if no row has that
				// code, no title is sent.
				c = dbLang.rawQuery(sql, new String[] {getArguments().getString("code")});
				if (c.moveToFirst())
				{
					Bundle action = new Bundle();
					action.putInt("action", ACTION_SET_TITLE);
					action.putString("title", c.getString(0));
					actionListener.OnAction(action);
					c.close();
				}
				dbLang.close();
				dbImg.close();
			}

			// Set even when the databases failed to open, so an unreadable or empty category shows
			// an empty list rather than the empty message.
			objectListView.setAdapter (new DataAdapter());
		}
	}

	/**
	 * Tells the host whether this list is the user vocabulary; it is false for category lists.
	 */
	public boolean canDisplayMenu ()
	{
		return canDisplayMenu;
	}

	/**
	 * Only inflates the layout and wires listeners; data is filled later by setup, which needs the
	 * view fields set here.
	 */
	@SuppressLint("InflateParams") @Override public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate (R.layout.phrases, container, false);
		objectListView = (ListView) v.findViewById (R.id.objectsListView);
		objectListView.setOnItemClickListener (objectClick);

		layoutButton = v.findViewById(R.id.layoutButton);
		textEmpty = (TextView) v.findViewById(R.id.textEmpty);
		View btnLearn = v.findViewById(R.id.btnLearn);
		// Asks the host to start learning the same level and category; code is null for the user
		// vocabulary.
		btnLearn.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				Bundle action = new Bundle();
				action.putInt("action", ACTION_LEARN);
				action.putInt("level", getArguments().getInt("level"));
				action.putString("code", getArguments().getString("code"));
				actionListener.OnAction(action);
			}
		});

		return v;
	}

	/***********************************************************************
	 * class ViewHolder
	 ***********************************************************************/

	static class ViewHolder
	{
		/**
		 * Row position, rewritten on every getView so a recycled row never keeps an old position.
		 */
		int id;
		TextView text1, text2;
		ImageView picture;
	}

	/***********************************************************************
	 * class DataAdapter
	 ***********************************************************************/

	class DataAdapter extends ArrayAdapter<Phrase>
	{
		DataAdapter()
		{
			super(getActivity(), R.layout.item_phrase, objectList);
		}

		/**
		 * Reuses convertView and its ViewHolder when given, so lookups, alignment and fonts are
		 * set only for newly inflated rows.
		 */
		@Override public View getView (final int position, View convertView, ViewGroup parent)
		{
			View v;
			ViewHolder holder;
			if (convertView == null)
			{
				LayoutInflater layoutInflater = getActivity().getLayoutInflater ();
				v = layoutInflater.inflate (R.layout.item_phrase, parent, false);
				holder = new ViewHolder ();
				holder.text1 = (TextView) v.findViewById (R.id.text1);
				holder.text2 = (TextView) v.findViewById (R.id.text2);
				holder.picture = (ImageView) v.findViewById (R.id.picture);
				// The second text is end-aligned when either the learned language or the interface
				// language is Arabic or Hebrew.
				if (locale.equals("ar") || locale.equals("he") ||
						appLocale.equals("ar") || appLocale.equals("he"))
				{
					holder.text2.setGravity(Gravity.END);
				}
				holder.text1.setTypeface (LanguageCoach.getInstance().getFont());
				holder.text2.setTypeface (LanguageCoach.getInstance().getFont());
				v.setTag (holder);
			}
			else
			{
				v = convertView;
				holder = (ViewHolder) v.getTag ();
			}

			Phrase object = objectList.get (position);
			holder.id = position;
			holder.text1.setText (object.phrase);
			holder.text2.setText (object.text);
			holder.picture.setImageBitmap (object.picture);
			// The picture carries the phrase code as its tag; playClickListener reads it back to
			// know which sound to play.
			holder.picture.setTag (object.code);
			holder.picture.setOnClickListener (playClickListener);
			return (v);
		}
	}

	/**
	 * Looks the code up in the language database's SOUNDS table, decrypts the blob with the app
	 * key, writes it to a cache file and posts playback to a Handler. A missing row or a failed
	 * write ends it without sound.
	 */
	private void playSound (String code)
	{
		SQLiteDatabase db = DatabaseHelper.getReadableDatabase(lang.dbName);
		if (db != null)
		{
			Cursor c;
			String[] args;
			byte[] sound = null;
			boolean noSound = false;

			// Read sound

			args = new String[] {code};
			c = db.rawQuery ("SELECT sound FROM SOUNDS WHERE code = ?", args);
			if (c.moveToFirst())
			{
				sound = Crypto.decrypt(LanguageCoach.getInstance().getKey(), c.getBlob(0));
			}
			else noSound = true;
			c.close();
			db.close();
			if (noSound) return;

			// Create temporary sound file

			File f = new File (getActivity().getCacheDir() + "/sound.dat");
			try (FileOutputStream fos = new FileOutputStream (f))
			{
				fos.write(sound);
			} catch (IOException e)
			{
				noSound = true;
			}
			if (noSound) return;

			// Play it

			Runnable runnable = new Runnable()
			{
				@Override public void run()
				{
					// The player is released in onCompletion after normal playback, or at once if
					// preparing or starting throws.
					MediaPlayer mediaPlayer = new MediaPlayer();
					try (FileInputStream fis = new FileInputStream (f))
					{
						mediaPlayer.setDataSource(fis.getFD());
						mediaPlayer.prepare();
						mediaPlayer.setAudioStreamType (AudioManager.STREAM_MUSIC);
						mediaPlayer.setOnCompletionListener(
								new MediaPlayer.OnCompletionListener()
								{
									@Override public void onCompletion (MediaPlayer mp) { mp.release (); }
								});
						mediaPlayer.start();
					} catch (IllegalStateException e) { mediaPlayer.release(); } catch (IOException e) { mediaPlayer.release(); }
				}
			};
			// A Handler made this way binds to the calling thread's looper, here the UI thread
			// since this runs from a click.
			Handler handler = new Handler();
			handler.post (runnable);
		}
	}

	/***********************************************************************
	 * objectClick process click on an object
	 ***********************************************************************/

	private AdapterView.OnItemClickListener objectClick = new AdapterView.OnItemClickListener()
	{
		@Override public void onItemClick (AdapterView<?> parent, View view, int position, long id)
		{
			// Opens the phrase viewer for the tapped code and level; isCustomDb is added only when
			// the list is the user vocabulary.
			Bundle action = new Bundle();
			action.putInt("action", ACTION_PHRASE_VIEW);
			action.putString("code", objectList.get(position).code);
			action.putInt("level", getArguments().getInt("level"));
			if (getArguments().getString("code") == null) action.putBoolean("isCustomDb", true);
			actionListener.OnAction(action);
		}
	};

	/***********************************************************************
	 * onAttach connect the instance to parent container
	 ***********************************************************************/

	@Override public void onAttach (Context context)
	{
		super.onAttach(context);
		// A non-Activity context is rejected before the cast, and an Activity that doesn't
		// implement OnActionListener leads to a ClassCastException with its own message.
		if (!(context instanceof Activity))
			throw new RuntimeException ("Fragment not implemented in context");

		try
		{
			Activity activity = (Activity) context;
			actionListener = (OnActionListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException ("Parent must implement On...SelectedListener");
		}
		// Retained across configuration changes, so this instance and its fields survive activity
		// recreation.
		setRetainInstance(true);
	}

	private View.OnClickListener playClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String code = (String) v.getTag();
			playSound (code);
		}
	};
}

/*
 * Lets the user manage their own words in the current locale: it lists every saved word of every
 * level, deletes one through its row button, and adds one either by asking the host to pick
 * phrases or by typing it into a dialog. setup reloads the whole list from the custom database and
 * runs again after each delete and each save. The typed word lives in the static userPhrase, which
 * onContextItemSelected creates before the dialog opens and which the dialog's OK button fills
 * before finding this fragment by TAG and calling saveWord. The host activity must implement
 * OnActionListener.
 */
package info.telsavo.LanguageCoach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import info.telsavo.LanguageCoach.classes.LanguageCoach;
import info.telsavo.LanguageCoach.classes.Phrase;
import info.telsavo.LanguageCoach.util.DatabaseHelper;
import info.telsavo.LanguageCoach.util.IConstants;

import java.util.ArrayList;

public class FragmentPhrasesEditor extends Fragment implements IConstants
{
	public static final String TAG = "FragmentPhrasesEditor";
	/**
	 * Id of the add-word dialog; as a string it is also the dialog fragment's tag.
	 */
	private final static int DIALOG_EDIT = 0;

	/***********************************************************************
	 * interface OnActionListener callbacks to the parent activity
	 ***********************************************************************/

	public interface OnActionListener
	{
		public void OnAction (Bundle action);
	}

	private OnActionListener actionListener;
	private String locale;
	/**
	 * Static so the static AlertDialogFragment can fill it; onContextItemSelected must create it
	 * before the dialog's OK button runs.
	 */
	private static Phrase userPhrase;
	private ArrayList<Phrase> objectList;
	private ListView objectListView;
	private View textEmpty, btnAdd;

	// Called when the activity is first created.
	@Override public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		getActivity().setVolumeControlStream (AudioManager.STREAM_MUSIC);
		setup();
	}

	/**
	 * Removes one row by its _id and rebuilds the list from the database instead of editing
	 * objectList in place.
	 */
	private void deleteWord (String id)
	{
		SQLiteDatabase db = DatabaseHelper.getWritableDatabase(CUSTOM_DB);
		if (db != null)
		{
			db.delete ("PHRASES", "_id = ?", new String[] {id});
			db.close();
			setup();
		}
	}

	/***********************************************************************
	 * setup() fill vocabulary
	 ***********************************************************************/

	private void setup()
	{
		// Sets the title and reloads the list; words of every level are included, unlike
		// FragmentPhrases, which filters by level.
		locale = LanguageCoach.getInstance().getLocale();
		Bundle action = new Bundle();
		action.putInt("action", ACTION_SET_TITLE);
		action.putString("title", getString(R.string.user_dict_editor));
		actionListener.OnAction(action);

		// Get phrases

		objectList = new ArrayList<Phrase>();
		SQLiteDatabase db = DatabaseHelper.getReadableDatabase(CUSTOM_DB);
		if (db != null)
		{
			Cursor c = db.rawQuery ("SELECT _id, code, source, text FROM PHRASES WHERE locale = ?", new String[] {locale});
			c.moveToFirst();
			while (!c.isAfterLast())
			{
				objectList.add(new Phrase(c.getString(0), c.getString(1), c.getString(2), c.getString(3), false));
				c.moveToNext();
			}
			c.close();
			db.close();
		}

		// Both views are set on every run, because setup repeats after deletes and saves and the
		// list can switch between empty and filled.
		if (objectList.size() == 0)
		{
			textEmpty.setVisibility (View.VISIBLE);
			objectListView.setVisibility(View.GONE);
		}
		else
		{
			textEmpty.setVisibility (View.GONE);
			objectListView.setVisibility(View.VISIBLE);
			objectListView.setAdapter (new DataAdapter());
		}
	}

	private void saveWord ()
	{
		// A word with no text or no translation is neither saved nor reloaded.
		if (userPhrase.text.length() == 0 || userPhrase.phrase.length() == 0) return;
		SQLiteDatabase db = DatabaseHelper.getWritableDatabase(CUSTOM_DB);

		if (db != null)
		{
			ContentValues values = new ContentValues();
			values.put("text", userPhrase.text);
			values.put("source", userPhrase.phrase);
			values.put("locale", locale);
			// No level is written; insert returns -1 on failure, and then the update below matches
			// no row.
			long id = db.insert("phrases", null, values);

			// Add id to code field

			db.execSQL("UPDATE phrases SET code = ? WHERE _id = ?", new Object[] {id,id});
			db.close();
			setup();
		}
	}

	/***********************************************************************
	 * objectClick process click on an object
	 ***********************************************************************/

	private AdapterView.OnItemClickListener objectClick = new AdapterView.OnItemClickListener()
	{
		public void onItemClick (AdapterView<?> parent, View view, int position, long id)
		{
			Bundle action = new Bundle();
			// Action 5 opens the entry in the viewer among the user's own entries of its level.
			action.putInt("action", ACTION_PHRASE_VIEW);
			action.putString("code", objectList.get(position).code);
			action.putBoolean("isCustomDb", true);
			// The level isn't kept in objectList, so it is read from the database by _id; if the
			// row is gone, no level is sent.
			SQLiteDatabase db = DatabaseHelper.getReadableDatabase(CUSTOM_DB);
			Cursor c = db.rawQuery("SELECT level FROM PHRASES WHERE _id = ?", new String[] {objectList.get(position).id});
			if (c.moveToFirst()) action.putInt("level", c.getInt(0));
			c.close();
			db.close();
			actionListener.OnAction(action);
		}
	};

	/**
	 * Opens the add menu registered on btnAdd in onCreateView, so the host can start adding a
	 * word.
	 */
	public void addPhrase ()
	{
		getActivity().openContextMenu(btnAdd);
	}

	/***********************************************************************
	 * onAttach connect the instance to parent container
	 ***********************************************************************/

	@Override public void onAttach (Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// This uses the Activity overload of onAttach; a host without OnActionListener fails
			// here with a ClassCastException carrying its own message.
			actionListener = (OnActionListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException ("Parent must implement On...SelectedListener");
		}
		setRetainInstance(true);
	}

	/***********************************************************************
	 * class ViewHolder
	 ***********************************************************************/

	static class ViewHolder
	{
		/**
		 * Position, rewritten on every getView; onClick reads it to find the row whose delete
		 * button was pressed.
		 */
		int id;
		ImageButton btnDelete;
		TextView text1, text2;
	}

	/***********************************************************************
	 * class DataAdapter
	 ***********************************************************************/

	class DataAdapter extends ArrayAdapter<Phrase> implements View.OnClickListener
	{
		DataAdapter()
		{
			super(getActivity(), R.layout.item_phrase_edit, objectList);
		}

		public View getView (final int position, View convertView, ViewGroup parent)
		{
			View v;
			ViewHolder holder;
			if (convertView == null)
			{
				LayoutInflater layoutInflater = getActivity().getLayoutInflater ();
				v = layoutInflater.inflate (R.layout.item_phrase_edit, parent, false);
				holder = new ViewHolder ();
				holder.text1 = (TextView) v.findViewById (R.id.text1);
				holder.text2 = (TextView) v.findViewById (R.id.text2);
				// Only the Arabic locale right-aligns here, and only when a row is first inflated.
				if (locale.compareTo("ar") == 0) holder.text2.setGravity(Gravity.RIGHT);
				v.setTag (holder);
			}
			else
			{
				v = convertView;
				holder = (ViewHolder) v.getTag ();
			}

			Phrase object = objectList.get (position);
			holder.id = position;
			holder.text1.setText (object.text);
			holder.text2.setText (object.phrase);
			// The delete button is looked up and wired on every call; the adapter itself is its
			// click listener.
			holder.btnDelete = (ImageButton) v.findViewById (R.id.btnDelete);
			holder.btnDelete.setOnClickListener(this);
			return (v);
		}

		@Override public void onClick (View v)
		{
			// The button's parent must be the row's RelativeLayout, whose tag is the ViewHolder
			// holding the current position.
			RelativeLayout relativeLayout = (RelativeLayout) v.getParent();
			int position = ((ViewHolder) relativeLayout.getTag()).id;
			deleteWord (objectList.get(position).id);
		}
	}

	/***********************************************************************
	 * onCreateContextMenu
	 ***********************************************************************/

	@Override public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.menu_new_word);
		MenuInflater inflater = getActivity().getMenuInflater ();
		inflater.inflate(R.menu.menu_add_word, menu);
	}

	/***********************************************************************
	 * onContextItemSelected process the add word menu
	 ***********************************************************************/

	@Override public boolean onContextItemSelected (MenuItem item)
	{
		Bundle action;
		// item_from hands word selection to the host; item_my starts a fresh Phrase for the
		// current locale and opens the edit dialog.
		switch (item.getItemId ())
		{
			case R.id.item_from:
				action = new Bundle();
				action.putInt("action", ACTION_SELECT_PHRASES);
				actionListener.OnAction(action);
				return true;
			case R.id.item_my:
				userPhrase = new Phrase(locale);
				showAlertDialog (DIALOG_EDIT);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/***********************************************************************
	 * onCreateView
	 ***********************************************************************/

	@Override public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate (R.layout.phrases_editor, container, false);
		objectListView = (ListView) v.findViewById (R.id.objectsListView);
		objectListView.setOnItemClickListener (objectClick);
		textEmpty = v.findViewById(R.id.textEmpty);
		btnAdd = v.findViewById(R.id.btnAdd);
		// Registering lets a long press on btnAdd open the add menu; addPhrase opens the same menu
		// directly.
		registerForContextMenu (btnAdd);
		return v;
	}

	/***********************************************************************
	 * showAlertDialog
	 ***********************************************************************/

	private void showAlertDialog (int id)
	{
		// The dialog id doubles as the fragment tag, so a request while the dialog is already
		// shown does nothing.
		if (getFragmentManager().findFragmentByTag (String.valueOf(id)) == null)
		{
			FragmentPhrasesEditor.AlertDialogFragment dialog = AlertDialogFragment.newInstance (id);
			dialog.show (getFragmentManager(), String.valueOf(id));
		}
	}

	/***********************************************************************
	 * class AlertDialogFragment
	 ***********************************************************************/

	public static class AlertDialogFragment extends DialogFragment
	{
		public static AlertDialogFragment newInstance (int dialogId)
		{
			AlertDialogFragment fragment = new AlertDialogFragment ();

			// Create alert dialogs

			Bundle args = new Bundle();
			args.putInt("id", dialogId);
			fragment.setArguments(args);

			return fragment;
		}

		@SuppressLint("InflateParams") @Override public Dialog onCreateDialog (Bundle savedInstanceState)
		{
			// The dialog kind comes from the "id" argument, so the fragment manager can rebuild
			// the same dialog.
			int dialogId = getArguments().getInt("id");
			switch (dialogId)
			{
				case DIALOG_EDIT:
					LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
					@SuppressLint("InflateParams")
					final View textEntryView = layoutInflater.inflate(R.layout.dialog_word_edit, null);
					final EditText editWord = (EditText) textEntryView.findViewById(R.id.word);
					final EditText editTranslation = (EditText) textEntryView.findViewById(R.id.translation);

					// The tablet and phone dialogs differ only in the phone one having a title.
					if (LanguageCoach.getInstance().isTablet())
					{
						return new AlertDialog.Builder(getActivity())
								.setView (textEntryView)
								.setPositiveButton (R.string.btn_ok,
										new DialogInterface.OnClickListener()
										{
											@Override public void onClick(DialogInterface dialog, int whichButton)
											{
												// The word field goes to text and the translation
												// field to phrase; saveWord stores them in columns
												// text and source.
												userPhrase.text = editWord.getEditableText().toString();
												userPhrase.phrase = editTranslation.getEditableText().toString();

												// The editor is found by FragmentPhrasesEditor.TAG,
												// so it must have been added to the fragment manager
												// under that tag.
												FragmentPhrasesEditor fragment = (FragmentPhrasesEditor) getFragmentManager().findFragmentByTag(FragmentPhrasesEditor.TAG);
												fragment.saveWord ();
											}
										})
								.setNegativeButton (R.string.btn_cancel, null)
								.create();
					}
					else
					{
						return new AlertDialog.Builder(getActivity())
								.setTitle (R.string.label_phrase)
								.setView (textEntryView)
								.setPositiveButton (R.string.btn_ok,
										new DialogInterface.OnClickListener()
										{
											@Override public void onClick(DialogInterface dialog, int whichButton)
											{
												userPhrase.text = editWord.getEditableText().toString();
												userPhrase.phrase = editTranslation.getEditableText().toString();

												FragmentPhrasesEditor fragment = (FragmentPhrasesEditor) getFragmentManager().findFragmentByTag(FragmentPhrasesEditor.TAG);
												fragment.saveWord ();
											}
										})
								.setNegativeButton (R.string.btn_cancel, null)
								.create();
					}
				// Any other id produces no dialog.
				default: return (null);
			}
		}
	}
}

/*
 * Shows a searchable list of phrases from the current language's database and lets the user tick
 * phrases into the user's own dictionary database. onCreateView builds the list and search field;
 * onActivityCreated sends a title to the host activity, creates the Lang and calls setup, which
 * rebuilds the whole list and is called again by the text watcher as the search text changes. Each
 * row's ticked state comes from the codes already stored for the current locale, and a tap on a
 * row inserts or deletes that phrase in the user database straight away. setup needs the views
 * from onCreateView and the lang from onActivityCreated.
 */
package info.telsavo.LanguageCoach;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import info.telsavo.LanguageCoach.classes.Lang;
import info.telsavo.LanguageCoach.classes.LanguageCoach;
import info.telsavo.LanguageCoach.classes.Phrase;
import info.telsavo.LanguageCoach.util.DatabaseHelper;
import info.telsavo.LanguageCoach.util.IConstants;

import java.util.ArrayList;

/**
 * Фрагмент - выбор слов или фраз в пользовательский словарь
 */
public class FragmentPhraseSelect extends Fragment implements IConstants {
	/** Тег фрагмента */
	public static final String TAG = "FragmentPhraseSelect";
	/** Лимит вывода результатов поиска */
	private static final int SEARCH_LIMIT = 150;

	/** Слушатель событий фрагмента */
	private OnActionListener actionListener;
	/** Объект текущего языка */
	private Lang lang;
	/** Список фраз */
	private ArrayList<Phrase> phrasesList;
	/** Список слов */
	private ListView objectsListView;
	/** Поле ввода для поиска */
	private EditText search;
	/** Подвал поиска */
	private View footerView;

	/** Слушатель событий фрагмента */
	public interface OnActionListener {

		/** При нажатии на кнопку */
		public void OnAction(Bundle args);
	}

	/** Обработчик изменения значения */
	private TextWatcher searchWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
			// Lengths 1 and 2 leave the list as it is; an empty field reloads the unfiltered list,
			// and three or more characters reload it filtered.
			if (s.toString().length() >= 3 || s.toString().length() == 0) {
				setup();
			}
		}
	};

	/** Обработчик нажатия кнопки в поле */
	private TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the Enter key is handled, and it just hides the soft keyboard; returning true
			// consumes it, while any other action returns false and gets the default handling.
			if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				return true;
			}
			return false;
		}
	};

	/** Обработчик подключения к Activity */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Заголовок
		Bundle args = new Bundle();
		args.putString("action", "title");
		args.putString("title", getString(R.string.label_phrase));
		// The host activity receives the title through the listener stored in onAttach, so
		// onAttach must have run first.
		actionListener.OnAction(args);
		// Язык
		lang = new Lang(getActivity(), LanguageCoach.getInstance().getLocale(), LanguageCoach.getInstance().getPath());
		// Список
		setup();
	}

	/** Слушатель для fragment-to-activity коммуникации */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnActionListener, otherwise attaching fails with a
			// ClassCastException.
			actionListener = (OnActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Parent must implement On...SelectedListener");
		}
		// Retaining the instance keeps fields such as phrasesList and lang across configuration
		// changes.
		setRetainInstance(true);
	}

	/** Содание внешнего вида */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.phrase_select, container, false);
		footerView = getActivity().getLayoutInflater().inflate(R.layout.item_search_footer, null);
		objectsListView = (ListView) view.findViewById(R.id.wordsListView);
		search = (EditText) view.findViewById(R.id.search);
		search.setOnEditorActionListener(searchActionListener);
		search.addTextChangedListener(searchWatcher);
		return view;
	}

	/** Подготовка словаря */
	public void setup() {
		// The footer is removed first so that repeated calls never add it twice; it is added back
		// below only when the result hits the limit.
		objectsListView.removeFooterView(footerView);
		ArrayList<String> buf = new ArrayList<String>();
		phrasesList = new ArrayList<Phrase>();
		// запрашиваем массив кодов уже отмеченных слов
		SQLiteDatabase db = DatabaseHelper.getReadableDatabase(CUSTOM_DB);
		// A null database skips the lookup, and every phrase is then shown unticked.
		if (db != null) {
			Cursor cursor = db.rawQuery("SELECT code FROM phrases WHERE locale = ?", new String[] {
					LanguageCoach.getInstance().getLocale() });
			// buf collects the codes already saved in the user dictionary for the current locale;
			// it is used below to set each phrase's ticked state.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
				buf.add(cursor.getString(0));
			cursor.close();
			db.close();
		}
		// строим список
		db = DatabaseHelper.getReadableDatabase(lang.dbName);
		if (db != null) {
			String code = null;
			String[] queryArgs = null;
			String q = "SELECT _id, code, text, source FROM PHRASES WHERE nesting = 3 ";
			// The filter matches the typed text anywhere in the text or source column; for example
			// "cat" becomes the pattern "%cat%" for both.
			if (search.getEditableText().toString().length() >= 3) {
				code = search.getEditableText().toString();
				q += " AND (text LIKE ? OR source LIKE ?) ";
				queryArgs = new String[] { "%" + code + "%", "%" + code + "%" };
			}
			// The query always ends in LIMIT 150, filtered or not.
			q += "LIMIT " + SEARCH_LIMIT;
			Cursor cursor = db.rawQuery(q, queryArgs);
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
				phrasesList.add(new Phrase(cursor.getString(0), cursor.getString(1), cursor.getString(2),
						cursor.getString(3), buf.contains(cursor.getString(1))));
			cursor.close();
			db.close();
			// Exactly SEARCH_LIMIT rows means the result was cut off, so the footer is shown;
			// fewer rows mean the whole result fits.
			if (phrasesList.size() == SEARCH_LIMIT)
				objectsListView.addFooterView(footerView);
			objectsListView.setAdapter(new DataAdapter());
		}
	}

	/** Обработчик нажатия на строку */
	private View.OnClickListener rowClickListener = new View.OnClickListener() {
		public void onClick(View row) {
			// holder.id is the list position written by getView, so recycled rows always point at
			// the phrase they currently show.
			ViewHolder holder = (ViewHolder) row.getTag();
			SQLiteDatabase db = DatabaseHelper.getWritableDatabase(CUSTOM_DB);
			if (db != null) {
				// Toggles the phrase: a ticked one is deleted by code and locale, an unticked one
				// is inserted with code, text, locale and source, and the tick image is updated to
				// match.
				if (phrasesList.get(holder.id).isSelected) // если отмечено
															// удаляем
				{
					phrasesList.get(holder.id).isSelected = false;
					holder.check.setImageResource(R.drawable.check_off);
					db.delete("PHRASES", "code = ? AND locale = ?", new String[] { phrasesList.get(holder.id).code, LanguageCoach.getInstance().getLocale() });
				} else // иначе добавляем
				{
					phrasesList.get(holder.id).isSelected = true;
					holder.check.setImageResource(R.drawable.check_on);
					ContentValues params = new ContentValues();
					params.put("code", phrasesList.get(holder.id).code);
					params.put("text", phrasesList.get(holder.id).text);
					params.put("locale", LanguageCoach.getInstance().getLocale());
					params.put("source", phrasesList.get(holder.id).phrase);
					db.insert("PHRASES", null, params);
				}
				db.close();
			}
		}
	};

	/** Элементы списка */
	static class ViewHolder {
		/** Номер */
		int id;
		/** Фраза */
		TextView text1;
		/** Перевод */
		TextView text2;
		/** Флаг отметки */
		ImageView check;
	}

	/** Адаптер для списка */
	class DataAdapter extends ArrayAdapter<Phrase> {
		DataAdapter() {
			super(getActivity(), R.layout.item_phrase_select, phrasesList);
		}

		@Override
		public View getView(int pos, View row, ViewGroup parent) {
			// Rows are reused: a new row is inflated and given its holder and click listener only
			// once, and later calls just rebind the holder's views.
			ViewHolder holder;
			// первый вызов?
			if (row == null) {
				holder = new ViewHolder();
				// получаем ссылку на layout
				row = getActivity().getLayoutInflater().inflate(R.layout.item_phrase_select, parent, false);
				// запоминаем ссылки на элементы строки
				holder.text1 = (TextView) row.findViewById(R.id.text1);
				holder.text2 = (TextView) row.findViewById(R.id.text2);
				holder.check = (ImageView) row.findViewById(R.id.check);
				row.setTag(holder);
				// назначаем обработчик нажатия на строку
				row.setOnClickListener(rowClickListener);
			} else
				holder = (ViewHolder) row.getTag();
			Phrase phrase = phrasesList.get(pos);
			// текст
			holder.id = pos;
			holder.text1.setText(phrase.phrase);
			holder.text2.setText(phrase.text);
			holder.check.setImageResource(phrase.isSelected ? R.drawable.check_on : R.drawable.check_off);
			return row;
		}
	}

	/** Завершаем выбор слов или фраз */
	public void actionFinishSelect() {
		// Leaves the selection by simulating the back button; all choices are already saved row by
		// row.
		getActivity().onBackPressed();
	}
}

/*
 * Lists the learnable languages from a local user database and lets the user download, cancel,
 * open or delete each one. setup() rebuilds the lists from LANGUAGES and LOCALES, marking each
 * entry by whether its versioned file exists. If the saved UI locale differs from the current one,
 * it then rewrites the phrase sources of every installed database in a background task. Otherwise
 * it only finishes downloads still named with ".done". Download progress and completion arrive
 * through OnAction from the shared data loader, and completion starts the same background setup
 * for that language. langList is shared by the adapter, the click handlers, those callbacks and
 * the background task, and setup() needs onCreateView's views and onActivityCreated's settings
 * first.
 */
package info.telsavo.LanguageCoach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import info.telsavo.LanguageCoach.classes.Lang;
import info.telsavo.LanguageCoach.classes.LanguageCoach;
import info.telsavo.LanguageCoach.util.DataLoader;
import info.telsavo.LanguageCoach.util.DatabaseHelper;
import info.telsavo.LanguageCoach.util.IConstants;
import info.telsavo.LanguageCoach.util.UserDatabaseHelper;
import info.telsavo.LanguageCoach.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The LANG_ and ACTION_ constants used below come through IConstants. DataLoader.OnActionListener
 * lets the data loader report download progress and completion to OnAction.
 */
public class FragmentLangAll extends Fragment implements IConstants, DataLoader.OnActionListener {
	public final static String TAG = "FragmentLangAll"; 

	/**
	 * Dialog ids stored in AlertDialogFragment's arguments, where onCreateDialog picks the dialog
	 * by comparing against these values.
	 */
	private static final int DIALOG_FIRST = 1;
	private static final int DIALOG_CONN_FAIL = 2;
	private static final int DIALOG_CONN_FAIL_EXIT = 3;
	private static final int DIALOG_DELETE = 4;
	private static final int DIALOG_SD_FREESPACE_FAIL = 5;
	
	private UserDatabaseHelper localDbHelper;
	/**
	 * Backing list of the adapter and the list that positions, button tags and progress indexes
	 * all refer to.
	 */
	private ArrayList<Lang> langList;
	/**
	 * Holds separately constructed Lang objects for installed languages, so state changes made on
	 * them during langFixAll do not reach the rows shown from langList.
	 */
	private ArrayList<Lang> langListInstalled;
	/**
	 * Entry chosen by the last load click or long press; deleteLang works on it after the dialog
	 * confirms.
	 */
	private Lang selectedLang;
	private ListView langListView;
	private ProgressBar progress;
	/**
	 * Read by langFix on the background thread: true means the installed file itself is
	 * reprocessed, false means a downloaded ".done" file is renamed first.
	 */
	private boolean isFixAll;
	private OnActionListener actionListener;
	private SharedPreferences settings;
	private String defaultLocale;
	/**
	 * Two-letter UI locale set by setupLocalLang; getView uses it to right-align the size text for
	 * Arabic and Hebrew.
	 */
	private String locale;
	private int filter;
	
	/**
	 * Caches a row's child views in its tag so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder{
		ImageView picture;
		ImageView arrow;
		TextView text1;
		TextView text2;
		TextView btnAction;
		View layoutProgress;
		ProgressBar progressBar;
		TextView progressText;
		int id;
	}
	
	/**
	 * Wraps langList itself, so sorting or changing entries followed by invalidateViews redraws
	 * the rows without new data.
	 */
	class LangAdapter extends ArrayAdapter<Lang>{
		
		LangAdapter(){
			super(getActivity(), R.layout.item_lang, langList);
		}
		
		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			ViewHolder h;
			
			if(cv == null){
				cv = getActivity().getLayoutInflater().inflate(R.layout.item_lang, parent, false);
				
				h = new ViewHolder();
				h.text1 = (TextView) cv.findViewById(R.id.text1);
				h.text2 = (TextView) cv.findViewById(R.id.text2);
				h.picture = (ImageView) cv.findViewById(R.id.picture);
				h.arrow = (ImageView) cv.findViewById(R.id.arrow);
				h.btnAction = (TextView) cv.findViewById(R.id.btnAction);
				h.layoutProgress = cv.findViewById(R.id.layoutProgress);
				h.progressBar = (ProgressBar) cv.findViewById(R.id.progressBar);
				h.progressText = (TextView) cv.findViewById(R.id.progressText);
				cv.setTag(h);
			}else{
				h = (ViewHolder) cv.getTag(); 
			}
			
			Lang l = langList.get(position);
			
			h.id = position;
			h.text1.setText(l.lang);
			h.picture.setImageBitmap(l.flag);
			
			h.btnAction.setOnClickListener(btnLoadClick);
			// The click handler parses this tag back into an index into langList. This works
			// because the list is sorted before each new adapter is attached.
			h.btnAction.setTag(position);
			// A recycled row may come from one that was installing, whose button is disabled.
			h.btnAction.setEnabled(true);

			if(l.state == Lang.STATE_READY){
				h.text2.setVisibility(View.GONE);
				h.btnAction.setVisibility(View.GONE);
				h.layoutProgress.setVisibility(View.GONE);
				h.arrow.setVisibility(View.VISIBLE);
			}else if(l.state == Lang.STATE_LOAD){
				h.layoutProgress.setVisibility(View.GONE);
				
				h.text2.setVisibility(View.VISIBLE);
				h.text2.setText(l.sizeText);
				if(locale.equals("ar") || locale.equals("he")){
					h.text2.setGravity(Gravity.RIGHT);
				}
				h.btnAction.setVisibility(View.VISIBLE);
				h.btnAction.setText(R.string.btn_load);
				h.arrow.setVisibility(View.GONE);
			}else if(l.state == Lang.STATE_DEFAULT){
				h.layoutProgress.setVisibility(View.GONE);
				
				h.text2.setVisibility(View.VISIBLE);
				h.text2.setText(l.sizeText);
				if(locale.equals("ar") || locale.equals("he")){
					h.text2.setGravity(Gravity.RIGHT);
				}
				h.btnAction.setVisibility(View.VISIBLE);
				h.btnAction.setText(l.price);
				h.arrow.setVisibility(View.GONE);
			}else if(l.state == Lang.STATE_LOADING){
				h.text2.setVisibility(View.GONE);
				h.layoutProgress.setVisibility(View.VISIBLE);
				h.btnAction.setVisibility(View.VISIBLE);
				h.btnAction.setText(R.string.dialog_cancel);
				// For example, 42 fills the bar to 42 and shows "42%".
				h.progressBar.setProgress(l.downloadedPercent);
				h.progressText.setText(String.valueOf(l.downloadedPercent)+"%");
			}else if(l.state == Lang.STATE_INSTALLING){
				h.text2.setVisibility(View.GONE);
				h.layoutProgress.setVisibility(View.VISIBLE);
				h.btnAction.setVisibility(View.VISIBLE);
				h.btnAction.setText(R.string.dialog_cancel);
				h.btnAction.setEnabled(false);
				h.progressBar.setProgress(100);
				h.progressText.setText(R.string.language_setup);
			}

			return cv;
		}
	}
	
	public interface OnActionListener {
		public void OnAction(Bundle args);
	}

	private View.OnClickListener btnLoadClick = new View.OnClickListener(){
		@SuppressLint("NewApi")
		public void onClick(View view) {
			
			// Only LOAD, DEFAULT and LOADING rows reach here, since READY rows hide the button and
			// INSTALLING rows disable it.
			int pos = Integer.parseInt(view.getTag().toString());
			
			//если спиннер
			if(langList.get(pos).state == Lang.STATE_LOADING){
				// Setting the state back to LOAD before removing the task makes the redraw show
				// the load button again. The loader task is found by the entry's url.
				langList.get(pos).state = Lang.STATE_LOAD;
				
				//отменить загрузку
				LanguageCoach.getInstance().getDataLoader().removeTask(langList.get(pos).url);
				langListView.invalidateViews();
			}else{			
				if(!Util.checkNetwork(getActivity())){
					showAlertDialog(DIALOG_CONN_FAIL);
				}else{
					// A LOAD or DEFAULT row starts a download, but only when the network check
					// passes; otherwise the connection error dialog is shown.
					selectedLang = langList.get(pos);
					selectedLang.state = Lang.STATE_LOADING;
					
					//добавить задание в очередь
					LanguageCoach.getInstance().getDataLoader().addTask(selectedLang.dbName, LanguageCoach.getInstance().getPath() + selectedLang.dbName, selectedLang.url, selectedLang.size);
					
					// Re-sorts and attaches a fresh adapter so the row switches to its LOADING
					// layout at once.
					displayLanguages();
				}
			}
		}
	};
	
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        
        // A non-Activity context is rejected outright. An Activity that does not implement
        // OnActionListener fails the cast below.
        if(!(context instanceof Activity)){
            throw new RuntimeException("Fragment not implemented in context");
        }
        
        Activity activity = (Activity) context;
        
        try {
        	
            actionListener = (OnActionListener)activity;
            
        } catch (ClassCastException e){
            throw new ClassCastException("Parent must implement On...SelectedListener");
        }
		// This helper opens the local database read by setupLocalLang and langFix.
		localDbHelper = new UserDatabaseHelper(activity);
		// The retained fragment keeps its fields across configuration changes, which is why
		// onActivityCreated creates the lists only when they are still null.
		setRetainInstance(true);
    }

	private AdapterView.OnItemClickListener langClick = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View v, int position,long id){
			
			// The footer comes after all rows, so its position equals langList.size(). Where no
			// footer was added, no position reaches this value.
			if (position == langList.size()) {
				//footer -> Open website
				Intent i = new Intent(Intent.ACTION_VIEW, Uri
						.parse(getString(R.string.info_site_url)));
				startActivity(i);
			} else if (langList.get(position).state == Lang.STATE_READY) {
				// Only installed (READY) rows open. The app switches to that language's locale,
				// then asks the host to show achievements.
				LanguageCoach.getInstance().setLocale(langList.get(position).locale);
				Bundle args = new Bundle();
				args.putInt("action", ACTION_ACHIEVEMENTS);
				actionListener.OnAction(args);
			}
		}
	};
	
	private AdapterView.OnItemLongClickListener langLongClick = new AdapterView.OnItemLongClickListener(){
		public boolean onItemLongClick(AdapterView<?> parent, View v,
				int position, long id) {
		    // The footer position is excluded, and only languages whose file exists offer
		    // deletion. Returning true consumes the press so no click follows.
		    if(position < langList.size()){
		    	if(langList.get(position).exists){
	        		selectedLang = langList.get(position);
	        		
				    showAlertDialog(DIALOG_DELETE, filter);
	        		
	        		return true;
	        	}
			}		
		
			return false;
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.lang_all, vg, false);
		
		langListView = (ListView)v.findViewById(R.id.langListView);
		langListView.setOnItemClickListener(langClick);
		langListView.setOnItemLongClickListener(langLongClick);
		progress = (ProgressBar)v.findViewById(R.id.progress);
		
		// LANG_AVAILABLE shows available languages and LANG_INSTALLED installed ones. LANG_ALL keeps
		// the layout's own caption.
		filter = getArguments().getInt("filter");
		
		if(filter == LANG_AVAILABLE || filter == LANG_INSTALLED){
			TextView caption = (TextView)v.findViewById(R.id.caption);
			caption.setText(filter == LANG_AVAILABLE ? R.string.lang_available : R.string.lang_installed);
		}
    	
    	//footer view with link to web site	    	
    	View footerView = getActivity().getLayoutInflater().inflate(R.layout.item_lang_footer, null);			
	    // Tablets show the website footer only on the installed list (LANG_INSTALLED); phones always
	    // show it.
	    if(LanguageCoach.getInstance().isTablet()){
	    	if(filter == LANG_INSTALLED){
			   	langListView.addFooterView(footerView);
	    	}
	    }else{					    
	    	langListView.addFooterView(footerView);
	    }
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

    	//настройка
    	settings = getActivity().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
    	// setup() compares this saved value with the current UI locale to decide whether every
    	// installed database must be reprocessed.
    	defaultLocale = settings.getString("locale", null);
		
    	if(defaultLocale == null){
    		//первый запуск приложения
    		saveDefaultLocale();
    	}
    	
    	//показываем окно с подсказкой, только один раз 
    	if(!settings.getBoolean("dialog_delete_lang", false)){
    		// The flag is stored right after showing the hint, so the hint appears on the first
    		// visit only.
    		showAlertDialog(DIALOG_FIRST);
    		
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putBoolean("dialog_delete_lang", true);
    		editor.apply();
    	}
    	
		//Show title
		Bundle bundle = new Bundle();
		bundle.putInt("action", ACTION_SET_TITLE);
		bundle.putString("title", getString(R.string.languages));
		// The host activity sets its title from this bundle.
		actionListener.OnAction(bundle);
		
		if(langList == null){
			langList = new ArrayList<Lang>();
			langListInstalled = new ArrayList<Lang>();
		}
		
		setup();
	}

	@Override
	public void onResume() {
        super.onResume();

        if(LanguageCoach.getInstance().getDataLoader() != null){
        	// Registration lasts from onResume to onPause, so OnAction runs only while this
        	// fragment is resumed.
        	LanguageCoach.getInstance().getDataLoader().addCallback(this);
	    }
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
        
        if(LanguageCoach.getInstance().getDataLoader() != null)LanguageCoach.getInstance().getDataLoader().removeCallback(this);
	}
	
	private void displayLanguages(){
		// Sorting before the adapter is attached keeps row positions, button tags and langList
		// indexes in the same order.
		Collections.sort(langList);
		progress.setVisibility(View.GONE);
		langListView.setVisibility(View.VISIBLE);
		
		langListView.setAdapter(new LangAdapter());
	}

	/**
	 * With fix-all off, a finished download named dbName plus ".done" is renamed to dbName and
	 * opened. If that file is absent, nothing happens. With fix-all on, the existing dbName file
	 * is opened directly.
	 */
	private void langFix(Lang l){
		SQLiteDatabase trgtDb = null;
		
		if(!isFixAll){
			File dstFile = new File(LanguageCoach.getInstance().getPath() + l.dbName + ".done");
			if(dstFile.exists()){
				dstFile.renameTo(new File(LanguageCoach.getInstance().getPath() + l.dbName));
				trgtDb = DatabaseHelper.getWritableDatabase(l.dbName);
			}
		}else{
			//db exists
			File dstFile = new File(LanguageCoach.getInstance().getPath() + l.dbName);
			if(dstFile.exists()){
				trgtDb = DatabaseHelper.getWritableDatabase(l.dbName);
			}
		}
		
		if(trgtDb != null){
			// The transaction is committed by setTransactionSuccessful and endTransaction after
			// the loop, before the database is closed.
			trgtDb.beginTransaction();
			
			SQLiteDatabase srcDb = localDbHelper.getReadableDatabase();
			
	        // Copies each phrase's text from the local PHRASES column named by the current UI
	        // locale into the language database's "source" column, matched by code. It runs in one
	        // transaction, so the language database is updated all at once. Codes missing from the
	        // target update no rows. The string comes through the list's view, as this runs in the
	        // background and the user may have left the screen meanwhile.
	        Cursor cursor = srcDb.rawQuery("SELECT code, " + langListView.getContext().getString(R.string.locale) + " FROM PHRASES", null);
	        ContentValues cv = new ContentValues();
	        
	        // On an empty result moveToFirst leaves the cursor after the last row, so the loop
	        // does nothing and the transaction commits with no changes.
	        cursor.moveToFirst();
	        while (!cursor.isAfterLast()) {
	        	cv.clear();
	        	cv.put("source", cursor.getString(1));
	        	trgtDb.update("PHRASES", cv, "code = ?", new String[]{cursor.getString(0)});
	
	            cursor.moveToNext();
	        }
	        cursor.close();
			
			srcDb.close();
			trgtDb.setTransactionSuccessful();
			trgtDb.endTransaction();
			trgtDb.close();
			
			// The entry becomes READY, with its file in place, only when a target database was
			// opened; otherwise its state is left unchanged.
			l.state = Lang.STATE_READY;
			l.exists = true;
		}
	}
	
	private void langFixAll(){
		// Copies the installed entries into an array for the task's varargs; the loop's j always
		// equals i.
		Lang[] langs = new Lang[langListInstalled.size()];
		for (int i = 0, j = 0; i < langListInstalled.size(); i++, j++)langs[j] = langListInstalled.get(i);

		// Set before execute, so every langFix call in this task takes the fix-all branch.
		isFixAll = true;
		new AsyncLangSetup().execute(langs);
	}
	
	//настройка локалей
	private class AsyncLangSetup extends AsyncTask<Lang, Void, Boolean>{
		protected Boolean doInBackground(Lang... langs) {
			
			for (int i = 0; i < langs.length; i++) {
				// Runs on the background thread, one language after another.
				langFix(langs[i]);
			}

			if(langs.length > 0){
				// Storing the current locale only after at least one database was rewritten means
				// that, with none installed, the saved locale stays unchanged.
				saveDefaultLocale();
			}
			
			return true;
		}
	
		@Override
		protected void onPostExecute(Boolean result) {
			// A screen that the user has left shows nothing; its next setup() lists the languages.
			if(!isAdded()) return;
			Collections.sort(langList);
			
			//обновить исходную локаль
			if(filter == LANG_ALL){
				getActivity().runOnUiThread(new Runnable() {
				     public void run() {
				    	 langListView.invalidateViews();
				     }
				});				
			}else if(filter == LANG_AVAILABLE){
				// For LANG_AVAILABLE the lists are rebuilt, so a newly installed language leaves
				// the available list. The installed list fragment, found by its tag, is then asked
				// to refresh as well.
				setupLocalLang();
				
				getActivity().runOnUiThread(new Runnable() {
				     public void run() {
				    	 langListView.invalidateViews();
				     }
				});
				
				//Обновляем фрагмент со списком локалей
	            Fragment fragmentLangInst = (FragmentLangAllInst) getActivity().getSupportFragmentManager().findFragmentByTag("FragmentLangAllInst");
	            
	            if(fragmentLangInst != null){
	            	//обновим список
	            	((FragmentLangAllInst)fragmentLangInst).setup();
	            }
				
			}
			
			// Hides the progress spinner and attaches a fresh adapter over the sorted list.
			displayLanguages();
		}
	}
	
	//расставляем признаки загруженности и загрузки и формируем список из таблицы LANGUAGES
	private void setupLocalLang(){
		// All entries are rebuilt as new Lang objects, so states set earlier on old entries, such
		// as LOADING, are dropped.
		langList.clear();
		langListInstalled.clear();
		
		SQLiteDatabase db = localDbHelper.getReadableDatabase();
		File cFile;
		
		locale = getString(R.string.locale);
		// A regional locale such as "pt_BR" is cut to "pt" for the LIKE patterns below.
		if(locale.contains("_"))locale = locale.substring(0, 2);
		String url;
		
		int spinnerSize = LanguageCoach.getInstance().getFlagSize();
		// Skips languages whose code starts with the UI locale and takes each name from the
		// LOCALES row for the UI locale. With locale "en", both patterns are "en%". DISTINCT
		// removes duplicate rows from the join.
		Cursor cursor = db.rawQuery("SELECT DISTINCT t1.locale, t2.text, t1.flag, t1.size, t1.version " +
									" FROM LANGUAGES t1" +
									" JOIN LOCALES t2" +
									" ON t1.locale = t2.lang" +
									" WHERE " +
									" t1.locale NOT LIKE ?" +
									" AND t2.locale LIKE ?", new String[]{locale + "%", locale + "%"});

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// A language is installed when the file named by its code and version exists, for
			// example code "de" with version 3 gives "de.3" under the app path. The download url
			// uses the same suffix.
			cFile = new File(LanguageCoach.getInstance().getPath() + cursor.getString(0) + "." + cursor.getInt(4));
			url = getString(R.string.url) + cursor.getString(0) + "." + cursor.getString(4);

			// Only LANG_ALL and LANG_AVAILABLE fill the lists here. LANG_ALL puts every language in
			// langList and copies installed ones into langListInstalled. LANG_AVAILABLE splits them
			// between the two lists.
			if(filter == LANG_ALL){
				langList.add(new Lang(cursor.getString(0), cursor.getString(1), cursor.getBlob(2), cursor.getInt(3), cursor.getInt(4), cFile.exists(), url, Util.convertSize(getActivity(), cursor.getInt(3)), spinnerSize));
				
				if(cFile.exists()){
					langListInstalled.add(new Lang(cursor.getString(0), cursor.getString(1), cursor.getBlob(2), cursor.getInt(3), cursor.getInt(4), cFile.exists(), url, Util.convertSize(getActivity(), cursor.getInt(3)), spinnerSize));
				}
			}else if(filter == LANG_AVAILABLE){
				if(!cFile.exists()){
					langList.add(new Lang(cursor.getString(0), cursor.getString(1), cursor.getBlob(2), cursor.getInt(3), cursor.getInt(4), cFile.exists(), url, Util.convertSize(getActivity(), cursor.getInt(3)), spinnerSize));
				}else{
					langListInstalled.add(new Lang(cursor.getString(0), cursor.getString(1), cursor.getBlob(2), cursor.getInt(3), cursor.getInt(4), cFile.exists(), url, Util.convertSize(getActivity(), cursor.getInt(3)), spinnerSize));
				}
			}
			
			cursor.moveToNext();
		}
		
		cursor.close();
		db.close();
		
		for (Lang l : langList) {
			// Every entry the Lang constructor did not make READY becomes LOAD, so no other state
			// survives a rebuild.
			if(l.state != Lang.STATE_READY)l.state = Lang.STATE_LOAD;
		}
	}

	private void saveDefaultLocale(){
		// commit writes the value before returning; this method is called both on the UI thread
		// and from the background task.
		defaultLocale = langListView.getContext().getString(R.string.locale);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("locale", defaultLocale);
		editor.commit();
	}
	
	/**
	 * Deletes only the file named dbName and its journal, then rebuilds and redraws the lists so
	 * the language shows as not installed.
	 */
	private void deleteLang(){
		//delete file
		new File(LanguageCoach.getInstance().getPath() + selectedLang.dbName).delete();
		
		//delete journal file
		File journal = new File(LanguageCoach.getInstance().getPath() + selectedLang.dbName + "-journal");
		if(journal.exists())journal.delete();
		
		setupLocalLang();
		displayLanguages();
	}
	
	private void showAlertDialog(int id){
		DialogFragment dhelp = AlertDialogFragment.newInstance(id, 0);
	    // Not cancelable, so the dialog closes only through its buttons.
	    dhelp.setCancelable(false);
	    dhelp.show(getFragmentManager(), "dialog");
	}
	
	private void showAlertDialog(int id, int filter){
		DialogFragment dhelp = AlertDialogFragment.newInstance(id, filter);
	    dhelp.setCancelable(false);
	    dhelp.show(getFragmentManager(), "dialog");
	}
	
	public void setup(){
		// The spinner stays until displayLanguages runs, either below or in the background task's
		// onPostExecute.
		progress.setVisibility(View.VISIBLE);
		langListView.setVisibility(View.GONE);

		setupLocalLang();
		
		// defaultLocale is non-null here because onActivityCreated saves it on first launch. For
		// example, with "en" saved and the UI now in "de", every installed database is
		// reprocessed.
		if(!defaultLocale.equals(getString(R.string.locale))){
			langFixAll();
		}else{
			for (Lang l : langList) {
				// finish setup of downloaded files still marked ".done"
				File file = new File(LanguageCoach.getInstance().getPath() + l.dbName + ".done");

				if(file.exists()){
					// An earlier fix of every language may have left fix-all mode on.
					isFixAll = false;
					// Each pending ".done" file gets its own task, while the list is shown right
					// away.
					new AsyncLangSetup().execute(l);
				}
			}
			
			displayLanguages();
		}
	}

	@Override
	public void OnAction(Bundle data) {
		
		String finish = data.getString("finish");
		
		if(finish != null && !getActivity().isFinishing()){
			for (Lang lang : langList) {
				if(lang.url != null && lang.url.equals(finish)){
					lang.exists = false;
					lang.isLoading = false;
					// Marks the entry INSTALLING, which the row shows as a full bar with a
					// disabled cancel. The background setup then renames and fills the ".done"
					// file.
					lang.isInstalling = true;
					lang.state = Lang.STATE_INSTALLING;
					// Must be false so langFix looks for the ".done" file instead of an installed
					// one.
					isFixAll = false;
					
					//Start setup local db
					new AsyncLangSetup().execute(lang);
					
					break;
				}
			}
			
			getActivity().runOnUiThread(new Runnable() {
			     public void run() {
			    	 langListView.invalidateViews();
			     }
			});
			
			return;
		}
		int downloadedPercent = data.getInt("percent");
		String dbName = data.getString("name");
		// index ends as the matched entry's position in langList, or the list size when no entry
		// matches.
		int index = 0;
		
		//Update langAll listView
		if(langList != null){
			for (Lang l : langList) {
				if(l.dbName.equals(dbName)){
					// The first progress report for an entry switches it to LOADING; later reports
					// only update the percentage.
					if(!l.isLoading){
						l.isLoading = true;
						l.state = Lang.STATE_LOADING;
					}

					l.downloadedPercent = downloadedPercent;
					break;
				}
				index++;
			}

			// Until the first displayLanguages there is no adapter and no row to update.
			if(langListView.getAdapter() == null)return;
			
			int first = langListView.getFirstVisiblePosition();
			int last = langListView.getLastVisiblePosition();
			int i = first;
			
			// Only a visible row is redrawn. getChildAt takes an index relative to the first
			// visible row: with first = 3 and index = 5 it is child 2, which getView rebinds in
			// place.
			for(i = first; i <= last; i++) {
			    if(index == i) {
			    	try {
				    	final int row = i;
						getActivity().runOnUiThread(new Runnable() {
						     public void run() {
							    View view = langListView.getAdapter().getView(row, langListView.getChildAt(row - first), langListView);
							    view.invalidate();
						     }
						});
			    	} catch (NullPointerException e) {
		    			// If getActivity() is null because the fragment has detached, the
		    			// NullPointerException just ends the update.
		    			return;
			    	}
			        return;
			    }
			}
		}//end if
	}
	
    /**
     * Static and public so the framework can recreate the dialog. The id travels in the arguments
     * for that reason, and only the id is stored.
     */
    public static class AlertDialogFragment extends DialogFragment{
    	public static AlertDialogFragment newInstance(int id, int filter) {
    		AlertDialogFragment frag = new AlertDialogFragment();
            Bundle args = new Bundle();

            args.putInt("id", id);

            frag.setArguments(args);           
            
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        	// An id matching none of the branches below returns null.
        	int id = this.getArguments().getInt("id");
        	
        	if(id == DIALOG_SD_FREESPACE_FAIL){
				return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_error)
				.setMessage(R.string.dialog_sd_freespace_fail)
				.setNeutralButton(R.string.dialog_close, null)
				.create();
        	}else if(id == DIALOG_CONN_FAIL){
				return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_error)
				.setMessage(R.string.dialog_conn_fail)
				.setNeutralButton(R.string.dialog_close, null)
				.create();
        	}else if(id == DIALOG_CONN_FAIL_EXIT){
				return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_error)
				.setMessage(R.string.dialog_conn_fail)
				.setNeutralButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Closing this variant also finishes the hosting activity.
						getActivity().finish();
					}
				})
				.create();
	        }else if(id == DIALOG_FIRST){
	        	return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_hint)
				.setMessage(R.string.dialog_lang_delete)
				.setNeutralButton(R.string.dialog_close, null)
				.create();
	        }else if(id == DIALOG_DELETE){
				return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.menu_delete)
				.setMessage(R.string.dialog_delete)
				.setPositiveButton(R.string.dialog_continue,  new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
						//delete lang
						((FragmentLangAll) getFragmentManager().findFragmentByTag("FragmentLangAll")).deleteLang();
					}			
				})
				.setNegativeButton(R.string.dialog_cancel, null)	                
				.create();
	        }

	        return null;
        }
    }
}

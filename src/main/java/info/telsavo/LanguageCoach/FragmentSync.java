/*
 * Lets the user sync their own phrases for one downloaded language with a server. The user enters
 * a login and password, picks a language and picks a mode. A tap on sync starts SyncTask. In the
 * background it reads the locale's rows from the custom database, posts them with the credentials,
 * and may write the returned rows back in one transaction. onPostExecute shows the outcome and, on
 * success, saves the credentials in the SETTINGS preferences. onResume reads those credentials to
 * prefill the form, picks which controls to show, and rebuilds the language spinner through
 * langSetup. Registration is handed to the host activity through OnActionListener.
 */
package info.telsavo.LanguageCoach;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import info.telsavo.LanguageCoach.classes.LanguageCoach;
import info.telsavo.LanguageCoach.util.DatabaseHelper;
import info.telsavo.LanguageCoach.util.IConstants;
import info.telsavo.LanguageCoach.util.UserDatabaseHelper;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentSync extends Fragment implements IConstants {
	public static final String TAG = "FragmentSync";
	private TextView btnSync,btnReset,btnReg;
	private View layoutReg;
	private OnActionListener actionListener;
	private EditText editLogin, editPasswd;
	private TextView textSyncRes;
	private Spinner spinnerLang;
	private RadioGroup rgType;
	/**
	 * Parallel lists filled by langSetup. The spinner position indexes both: langList holds the
	 * display names shown, and localeList holds the locale codes sent to the server.
	 */
	private ArrayList<String> langList,localeList;

	/**
	 * Implemented by the host activity, which receives bundles whose "action" key is an ACTION_
	 * code such as ACTION_REG or ACTION_SET_TITLE.
	 */
	public interface OnActionListener {
		void OnAction(Bundle data);
	}
	
	private View.OnClickListener buttonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Buttons are told apart by their view tag, so the layout must tag them "sync", "reg"
			// or "reset"; any other tag does nothing.
			String tag=v.getTag().toString();
			if(tag.equals("sync")) {
				// Both fields need at least 3 characters, and a downloaded language must be chosen.
				// Otherwise the tap is ignored without any message.
				if (editLogin.getText().length()<3 || editPasswd.getText().length()<3 || spinnerLang.getSelectedItemPosition()<0) return;
				RadioButton radioButton = (RadioButton) rgType.findViewById(rgType.getCheckedRadioButtonId());
				// The mode is the checked button's position in the group. 0 uploads, then replaces
				// the local rows with the server's. 1 only uploads. 2 uploads nothing and adds the
				// server's rows to the local ones.
				int sync=rgType.indexOfChild(radioButton);
				new SyncTask().execute(editLogin.getText().toString(), editPasswd.getText().toString(), localeList.get(spinnerLang.getSelectedItemPosition()), String.valueOf(sync));
			} else if(tag.equals("reg")) {
				Bundle args = new Bundle();
				args.putInt("action", ACTION_REG);
				actionListener.OnAction(args);
			} else if(tag.equals("reset")) {
				// Reset forgets the saved credentials and brings back the registration block, the
				// same state onResume shows when no login is saved.
				SharedPreferences.Editor editPref = getActivity().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit();
				editPref.remove("sync_login");
				editPref.remove("sync_passwd");
				editPref.commit();

				editLogin.setText("");
				editPasswd.setText("");
				layoutReg.setVisibility(View.VISIBLE);
				btnReset.setVisibility(View.GONE);
				textSyncRes.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Returns 1 on success and -1 when the server's JSON has an "error" key. It returns 0 when the
	 * custom database can't be opened, the HTTP status is not successful or any exception is
	 * thrown. onPostExecute turns each code into a message.
	 */
	class SyncTask extends AsyncTask<String, Void, Integer> {		
		private String login, passwd;
		@Override
		protected Integer doInBackground(String... m) {
			login=m[0];
			passwd=m[1];
			String locale=m[2];
			String syncParam=m[3];
			SQLiteDatabase db = DatabaseHelper.getWritableDatabase(CUSTOM_DB);
		 	// Without the custom database nothing is sent to the server.
		 	if(db==null) return 0;
			String customData = "";
		 	Cursor cur;
			// Modes 0 and 1 send the locale's rows as a JSON array of four-item arrays: code,
			// source, text, level. For example, one row gives [["3.1","src","txt","2"]]. In mode 2
			// the codes field stays empty.
			if(syncParam.equals("0") || syncParam.equals("1")) {
				cur = db.rawQuery("SELECT code, source, text, level FROM PHRASES WHERE locale = ?", new String[]{locale});
				cur.moveToFirst();
				JSONArray jsonArr = new JSONArray();
				while(cur.isAfterLast()==false)
				{
					JSONArray jsonItem = new JSONArray();
					jsonItem.put(cur.getString(0));
					jsonItem.put(cur.getString(1));
					jsonItem.put(cur.getString(2));
					jsonItem.put(cur.getString(3));
					jsonArr.put(jsonItem);
					cur.moveToNext();
				}
				cur.close();
				customData = jsonArr.toString();
			}

			OkHttpClient client = new OkHttpClient();
			FormBody formbody = new FormBody.Builder()
					.add("login", m[0])
					.add("passwd", m[1])
					.add("lang", locale)
					.add("sync", syncParam)
					.add("codes", customData)
					.build();
			// The view's context, as the user may have left the screen, and the fragment with it.
			String url = textSyncRes.getContext().getString(R.string.url_sync);
			Request request = new Request.Builder().url(url).post(formbody).build();
			try (Response response = client.newCall(request).execute()) {
				if (!response.isSuccessful()) return 0;
				String syncData = response.body().string();
				// The body is URL-decoded before it is parsed as a JSON object, and it must be one
				// object or the parse throws and 0 is returned.
				syncData = URLDecoder.decode(syncData, "UTF-8");
				JSONObject jsonObj = new JSONObject(syncData);
				if(jsonObj.has("error")) return -1;

				if(syncParam.equals("0") || syncParam.equals("2")) {
					// Mode 0 replaces the locale's rows. Mode 2 inserts without deleting first. Both
					// apply whole or not at all.
					db.beginTransaction();
					if(syncParam.equals("0")) db.execSQL("DELETE FROM PHRASES WHERE locale = ?", new String[]{locale});
					ContentValues cv = new ContentValues(); ;
					JSONArray jsonArr = jsonObj.getJSONArray("data");
					for (int i = 0; i < jsonArr.length(); i++) {
						cv.clear();
						// Each row from the server's "data" array is stored under the locale
						// chosen on screen, whatever it holds.
						cv.put("locale", m[2]);
						cv.put("code", jsonArr.getJSONArray(i).getString(0));
						cv.put("source", jsonArr.getJSONArray(i).getString(1));
						cv.put("text", jsonArr.getJSONArray(i).getString(2));
						cv.put("level", jsonArr.getJSONArray(i).getString(3));
						db.insert("PHRASES", null, cv);
					}
					db.setTransactionSuccessful();
				}
			} catch(Exception e) {
				return 0;
			} finally {
				// Ending a transaction that was never marked successful rolls it back. So a
				// failure partway through the insert loop also undoes mode 0's delete.
				if(db.inTransaction()) db.endTransaction();
				db.close();
			}
			return 1;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabled until onPostExecute, so a second sync can't be started while one is
			// running.
			btnSync.setEnabled(false);
			layoutReg.setVisibility(View.GONE);
			textSyncRes.setVisibility(View.VISIBLE);
		}
		@Override
		protected void onPostExecute(Integer result) {
			if(result==0) {
				textSyncRes.setText(R.string.sync_error);
			} else if(result==-1) {
				textSyncRes.setText(R.string.auth_error);
			} else if(result==1) {
				textSyncRes.setText(R.string.sync_done);
				// The credentials kept are the ones that were sent, and they are kept even if the
				// user has left the screen.
				SharedPreferences.Editor editPref = textSyncRes.getContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit();
				editPref.putString("sync_login", login);
				editPref.putString("sync_passwd", passwd);
				editPref.commit();
			}
			btnSync.setEnabled(true);
		}
	}
	
	private void langSetup() {
		langList=new ArrayList<String>();
		localeList=new ArrayList<String>();

		// The app's own language, cut to its first two letters when it has a region part. For
		// example, "pt_BR" becomes "pt".
		String device_locale=getString(R.string.locale);
		if(device_locale.contains("_")) device_locale=device_locale.substring(0,2);

		UserDatabaseHelper dbHelper = new UserDatabaseHelper(getActivity());
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// Finds every language other than the app's own, named by its LOCALES text written in the
		// app's language, along with its version.
		Cursor cur = db.rawQuery("SELECT DISTINCT t1.locale, t2.text, t1.version  FROM LANGUAGES t1 JOIN LOCALES t2 ON t1.locale = t2.lang " +
									 "WHERE t1.locale NOT LIKE ? AND t2.locale LIKE ?", new String[]{device_locale+"%", device_locale+"%"});
		cur.moveToFirst();
		while(cur.isAfterLast()==false) {
			// A language is offered only if its file exists, named locale.version right after the
			// app path. For example, locale "de" at version 3 needs "<path>de.3".
			String local_file = LanguageCoach.getInstance().getPath()+cur.getString(0)+"."+cur.getInt(2);
			if(new File(local_file).exists()) {
				localeList.add(cur.getString(0));
				langList.add(cur.getString(1));
			}
			cur.moveToNext();
		}
		cur.close();
		db.close();
	}
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this fragment instance across configuration changes instead of recreating it.
		setRetainInstance(true);
		Bundle args = new Bundle();
		args.putInt("action", ACTION_SET_TITLE);
		args.putString("title", getString(R.string.sync));
		// Asks the host to show this screen's title.
		actionListener.OnAction(args);
	}
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				actionListener = (OnActionListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException("Parent must implement On...SelectedListener");
			}
		} 
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.sync, container, false);
		
		editLogin = (EditText) v.findViewById(R.id.editLogin);
		editPasswd = (EditText) v.findViewById(R.id.editPasswd);
		textSyncRes = (TextView) v.findViewById(R.id.textSyncRes);
		btnSync = (TextView) v.findViewById(R.id.btnSync);
		btnSync.setOnClickListener(buttonClick);
		btnReset = (TextView) v.findViewById(R.id.btnReset);
		btnReset.setOnClickListener(buttonClick);
		btnReg = (TextView) v.findViewById(R.id.btnReg);
		btnReg.setOnClickListener(buttonClick);
		rgType = (RadioGroup) v.findViewById(R.id.radioGroup);
		layoutReg = v.findViewById(R.id.layoutReg);
		spinnerLang = (Spinner) v.findViewById(R.id.spinnerLang);

		return v;
	}
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences sp = getActivity().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		editLogin.setText(sp.getString("sync_login",""));
		editPasswd.setText(sp.getString("sync_passwd",""));
		// A saved login hides the registration block. Without one, the reset button is hidden
		// instead, since there is nothing to forget.
		if(sp.getString("sync_login","").length()>0) {
			layoutReg.setVisibility(View.GONE);
		} else {
			btnReset.setVisibility(View.GONE);
		}

		// Rebuilt on every resume, so languages downloaded in the meantime appear in the spinner.
		langSetup();

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, langList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerLang.setAdapter(adapter);
	}
}

/*
 * Lists the top-level themes of the current language that have content at the level given in the
 * arguments, plus a user dictionary entry, and passes taps to the host activity. setup reads
 * themes from the language database, builds their previews from the images database, and appends
 * the user entry when the custom database opens. It then binds DataAdapter to the shared
 * themeList. A tap on a row sends ACTION_PHRASES or ACTION_GROUPS with a theme code. The learn
 * button sends ACTION_LEARN. Every bundle carries the "level" argument, which must be present.
 */
package info.telsavo.LanguageCoach;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.telsavo.LanguageCoach.classes.Lang;
import info.telsavo.LanguageCoach.classes.LanguageCoach;
import info.telsavo.LanguageCoach.classes.Theme;
import info.telsavo.LanguageCoach.util.DatabaseHelper;
import info.telsavo.LanguageCoach.util.IConstants;

import java.util.ArrayList;

public class FragmentThemes extends Fragment implements IConstants {
	public static final String TAG = "FragmentThemes";
	private ArrayList<Theme> themeList;
	private ListView objectListView;
	private String appLocale;
	/**
	 * Set when no built-in theme was found. The learn button then sends a null code instead of
	 * "0".
	 */
	private boolean onlyCustom;
	private OnActionListener actionListener;

	public interface OnActionListener {
		void OnAction(Bundle data);
	}
	
	private AdapterView.OnItemClickListener objectClick = new AdapterView.OnItemClickListener() {		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {			
			Bundle args = new Bundle();
			// A null code opens phrases with no theme code. Theme "15" goes straight to the
			// phrases of "15.1" instead of a group list. Every other theme opens its groups.
			if(themeList.get(position).code==null) {
				args.putInt("action", ACTION_PHRASES);
				args.putString("code", null);
			} else if(themeList.get(position).code.equals("15")) {
				args.putInt("action", ACTION_PHRASES);
				args.putString("code", "15.1");
			} else {
				args.putInt("action", ACTION_GROUPS);
				args.putString("code", themeList.get(position).code);
			}
			args.putInt("level", getArguments().getInt("level"));
			actionListener.OnAction(args);			
		}
	};

	
	private void setup() {
		Resources resources = getResources();
		appLocale = getString(R.string.locale);
		int previewSize = LanguageCoach.getInstance().getPreviewSize();

		Lang mLang=new Lang(getActivity(), LanguageCoach.getInstance().getLocale(), LanguageCoach.getInstance().getPath());

		themeList.clear();

		// Each database may fail to open and come back null; the checks below depend on that.
		SQLiteDatabase imDB = DatabaseHelper.getReadableDatabase(LanguageCoach.getInstance().getImagesDatabase());
		SQLiteDatabase mDB = DatabaseHelper.getReadableDatabase(mLang.dbName);
		SQLiteDatabase dbUser = DatabaseHelper.getReadableDatabase(CUSTOM_DB);

		// If either database is missing, no built-in themes are listed.
		if(mDB!=null && imDB!=null) {
			// A nesting-1 row is listed only if some nesting-3 row at the chosen level falls under
			// it by code prefix. For example, theme "3" counts "3.2.1" through LIKE '3.%', but not
			// "30.1.1".
			Cursor cur = mDB.rawQuery("SELECT code, source FROM PHRASES t1 WHERE nesting = 1 AND (" +
					"SELECT COUNT(*) FROM PHRASES WHERE nesting = 3 AND level = ? AND code LIKE t1.code || '.%') > 0", new String[]{String.valueOf(getArguments().get("level"))});
			cur.moveToFirst();
			while(cur.isAfterLast()==false)
			{
				themeList.add(new Theme(imDB, resources, cur.getString(0), cur.getString(1), previewSize));
				cur.moveToNext();
            }
            cur.close();
		}
		// Each database that opened is closed.
		if(mDB!=null) mDB.close();
		if(imDB!=null) imDB.close();
		// Checked before the user entry is added, so that entry never counts as a built-in theme.
		if(themeList.size()==0) onlyCustom=true;
		if(dbUser!=null) {
			// Appended last, so whenever the custom database opens, the user dictionary is the
			// list's final row.
			themeList.add(new Theme(getString(R.string.user_dict), resources, R.drawable.ic_wordbook_user, previewSize));
			dbUser.close();
		}
		objectListView.setAdapter(new DataAdapter());
	}
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = new Bundle();
		args.putInt("action", ACTION_SET_TITLE);
		args.putString("title", getString(R.string.themes));
		actionListener.OnAction(args);
		
		// Created here before setup, which clears it, fills it and binds the adapter to it.
		themeList=new ArrayList<Theme>();
		setup();
	}
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity){
			Activity activity = (Activity) context;
			try {
				actionListener = (OnActionListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException("Parent must implement On...SelectedListener");
			}
		} else {
			throw new RuntimeException("Fragment not implemented in context");
		}
		// Keeps themeList and onlyCustom across configuration changes along with the instance.
		setRetainInstance(true);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.themes, container, false);

		objectListView = (ListView) v.findViewById(R.id.themesListView);
		objectListView.setOnItemClickListener(objectClick);

		v.findViewById(R.id.btnLearn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putInt("action", ACTION_LEARN);
				args.putInt("level", getArguments().getInt("level"));
				args.putString("code", onlyCustom ? null : "0");
				actionListener.OnAction(args);
			}
		});

		return v;
	}
	
	/**
	 * Stored as the tag of each inflated row, so recycled rows skip the findViewById lookup.
	 */
	static class ViewHolder {
		int id;
		TextView text;
	}
	class DataAdapter extends ArrayAdapter<Theme> {
		 DataAdapter() {
			// Backed by themeList itself, so rows appear in the order setup added them.
			super(getActivity(), R.layout.item_theme, themeList);
	    }	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {		      
	    	ViewHolder holder;
	    	if (convertView == null) {
	    		convertView = getActivity().getLayoutInflater().inflate(R.layout.item_theme, parent, false);
	    		holder = new ViewHolder();
	    		holder.text = (TextView) convertView.findViewById(R.id.text);
	    		convertView.setTag(holder);
	    	} else {
	    		holder = (ViewHolder) convertView.getTag();
	    	}

	    	Theme th = themeList.get(position);
	    	holder.id = position;
	    	holder.text.setText(th.theme);
			// right-to-left locales get the arrow on the other side
			if(appLocale.equals("ar") || appLocale.equals("he")) {
				holder.text.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.arrow_left), null, th.picture,null);
			} else {
				holder.text.setCompoundDrawablesWithIntrinsicBounds(th.picture, null, getResources().getDrawable(R.drawable.arrow_right),null);
			}
			return convertView;
	    }
	}
}

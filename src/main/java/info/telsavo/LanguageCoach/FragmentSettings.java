/*
 * Shows the settings screen, whose two rows share one click listener that turns the tapped row
 * into an action bundle for the host activity. The host must implement OnActionListener; onAttach
 * stores it, and onActivityCreated uses it once more to set the screen title.
 */
package info.telsavo.LanguageCoach;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.telsavo.LanguageCoach.util.IConstants;

/**
 * Settings: the rows open the interface language (action 28) and sync (action 33).
 */
public class FragmentSettings extends Fragment implements IConstants {
	public static final String TAG = "FragmentSettings";

	private OnActionListener actionListener;

	public interface OnActionListener {
		void OnAction(Bundle args);
	}

	private View.OnClickListener rowClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle args = new Bundle();
			// Only the language and sync rows are wired to this listener, so any id other than
			// layoutLang means the sync row.
			args.putInt("action", v.getId() == R.id.layoutLang ? ACTION_SELECT_LANG : ACTION_SYNC);
			actionListener.OnAction(args);
		}
	};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (!(context instanceof Activity)) {
			throw new RuntimeException("Fragment not implemented in context");
		}

		try {
			actionListener = (OnActionListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException("Parent must implement On...SelectedListener");
		}
		// The fragment object survives activity recreation, but onAttach runs again and stores the
		// new activity as the listener.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.settings, container, false);
		v.findViewById(R.id.layoutLang).setOnClickListener(rowClick);
		v.findViewById(R.id.layoutSync).setOnClickListener(rowClick);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = new Bundle();
		args.putInt("action", ACTION_SET_TITLE);
		args.putString("title", getString(R.string.settings));
		actionListener.OnAction(args);
	}
}

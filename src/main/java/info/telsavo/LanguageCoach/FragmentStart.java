package info.telsavo.LanguageCoach;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.telsavo.LanguageCoach.util.IConstants;
import info.telsavo.LanguageCoach.util.UserDatabaseHelper;

import java.util.Locale;

/**
 * The first screen. It puts the bundled database in place, applies the interface language the
 * user chose in FragmentLangSelect, then asks the host for the language list.
 */
public class FragmentStart extends Fragment implements IConstants {
	public static final String TAG = "FragmentStart";

	private OnActionListener actionListener;

	public interface OnActionListener {
		void OnAction(Bundle args);
	}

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
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.start, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		new UserDatabaseHelper(getActivity()).checkDatabase(getActivity());

		// The choice is saved by FragmentLangSelect and applied the same way it applies it there.
		SharedPreferences settings = getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", 0);
		String locale = settings.getString("user_locale", null);

		if (locale != null) {
			Configuration conf = getResources().getConfiguration();
			conf.locale = new Locale(locale);
			getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
		}

		Bundle args = new Bundle();
		args.putInt("action", ACTION_SHOW_LANG);
		actionListener.OnAction(args);
	}
}

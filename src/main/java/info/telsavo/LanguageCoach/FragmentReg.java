/*
 * Collects a login, password, first and last name and a news opt-in, checks them when the register
 * view is tapped, and sends them through HttpSend to the registration URL from a RegTask off the
 * main thread. The server's reply picks the confirmation or error text shown under the form, and
 * the register view stays disabled while a request runs. The host activity must implement
 * OnActionListener: onAttach stores it and onActivityCreated uses it to set the screen title.
 */
package info.telsavo.LanguageCoach;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import info.telsavo.LanguageCoach.util.HttpSend;
import info.telsavo.LanguageCoach.util.IConstants;

/**
 * Registers the account that FragmentSync signs in with. The login is an e-mail address, the
 * conditions must be accepted, and the server answers "OK" when the account was made.
 */
public class FragmentReg extends Fragment implements IConstants {
	public static final String TAG = "FragmentReg";

	private OnActionListener actionListener;
	private EditText editLogin, editPasswd, editFirstName, editLastName;
	private CheckBox checkCondition, checkNews;
	private TextView btnReg, textRegRes;

	public interface OnActionListener {
		void OnAction(Bundle args);
	}

	/**
	 * If the conditions are unchecked or the login or password is under three characters, the tap
	 * returns before the result text is made visible, so the user sees no message. For example, a
	 * login of "ab" does nothing.
	 */
	private View.OnClickListener regClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The same minimum lengths as sync asks for.
			if (!checkCondition.isChecked() || editLogin.getText().length() < 3 || editPasswd.getText().length() < 3) return;
			textRegRes.setVisibility(View.VISIBLE);
			if (!Patterns.EMAIL_ADDRESS.matcher(editLogin.getText()).matches()) {
				textRegRes.setText(R.string.reg_error_email);
				return;
			}
			// The five strings go in the order doInBackground reads them by index: login,
			// password, first name, last name, then the news flag as "1" or "0".
			new RegTask().execute(editLogin.getText().toString(), editPasswd.getText().toString(),
					editFirstName.getText().toString(), editLastName.getText().toString(), checkNews.isChecked() ? "1" : "0");
		}
	};

	class RegTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			// Disabling the view on the main thread before the request stops a second tap from
			// starting another registration until onPostExecute enables it again.
			btnReg.setEnabled(false);
		}

		@Override
		protected String doInBackground(String... m) {
			HttpSend send = new HttpSend(getString(R.string.url_reg));
			send.add("login", m[0]);
			send.add("passwd", m[1]);
			send.add("fname", m[2]);
			send.add("lname", m[3]);
			send.add("news", m[4]);
			return send.sendGet();
		}

		@Override
		protected void onPostExecute(String result) {
			// Only an exact "OK" counts as success; any other reply, such as "ok" or "OK\n", shows
			// the error text.
			textRegRes.setText(result.equals("OK") ? R.string.reg_confirm : R.string.reg_error);
			btnReg.setEnabled(true);
		}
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
		// Retaining the instance keeps the fragment object across activity recreation, while
		// onAttach and onCreateView still run again for the new activity.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.reg, container, false);
		editLogin = (EditText) v.findViewById(R.id.editLogin);
		editPasswd = (EditText) v.findViewById(R.id.editPasswd);
		editFirstName = (EditText) v.findViewById(R.id.editFirstName);
		editLastName = (EditText) v.findViewById(R.id.editLastName);
		checkCondition = (CheckBox) v.findViewById(R.id.checkCondition);
		checkNews = (CheckBox) v.findViewById(R.id.checkNews);
		textRegRes = (TextView) v.findViewById(R.id.textRegRes);
		btnReg = (TextView) v.findViewById(R.id.btnReg);
		btnReg.setOnClickListener(regClick);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = new Bundle();
		args.putInt("action", ACTION_SET_TITLE);
		args.putString("title", getString(R.string.reg));
		actionListener.OnAction(args);
	}
}

/*
 * Shows a menu of learning modes for one lesson and reports the user's choice to the host activity
 * as a Bundle through OnActionListener. onAttach takes the host as the listener, and this must
 * happen before onCreateView, which immediately sends a title action. Each mode row gets a shared
 * touch listener that recolours its two text children, and a click listener that turns the row's
 * numeric tag into an action code. Tag 0 opens a context menu that offers list or random order
 * instead. Rows that custom lessons (no "code" argument) cannot use are hidden, and the host can
 * raise two fixed, non-cancelable error dialogs.
 */
package info.telsavo.LanguageCoach;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.telsavo.LanguageCoach.util.IConstants;

public class FragmentLearnSelect extends Fragment implements IConstants {

	public final static String TAG = "FragmentLearnSelect";

// DIALOGS
	private final static int DIALOG_3_PHRASES = 0;
	/**
	 * Dialog ids are stored in the dialog fragment's arguments and matched in
	 * AlertDialogFragment.onCreateDialog, so they only need to differ from each other.
	 */
	private final static int DIALOG_NO_PHRASES = 1;
	
// INTERFACE
	private OnActionListener actionListener;
	/**
	 * Implemented by the host activity; the bundles sent here carry an "action" key from
	 * IConstants plus keys such as level, code, sort or title.
	 */
	public	interface OnActionListener {
		public void OnAction(Bundle args);		// run on interface implementation
	}

// METHODS
	private void showAlertDialog(int id) {
		// The dialog is rebuilt from its id argument, and setCancelable(false) means back presses
		// and outside touches don't dismiss it; only its close button does.
		DialogFragment dialog = AlertDialogFragment.newInstance(id);
		dialog.setCancelable(false);
		dialog.show(getFragmentManager(), "dialog");
	}

	/**
	 * Public entry points for the host; each maps to a dialog id handled in AlertDialogFragment.
	 */
	public void dialogNoPhrases() {
		showAlertDialog(DIALOG_NO_PHRASES);
	}

	public void dialogThreePhrases() {
		showAlertDialog(DIALOG_3_PHRASES);
	}

//****************************************************************
//	INTERFACE
//****************************************************************

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Ensure the parent activity implements the interface
		try {
			// The cast is the check: a host that doesn't implement OnActionListener fails here
			// rather than later, on the title update or the first click.
			actionListener = (OnActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Parent must implement On...SelectedListener");
		}
		// Retaining keeps this instance, with its arguments, across configuration changes;
		// onAttach runs again with the new activity and replaces the listener.
		setRetainInstance(true);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Bundle args;
		// Both menu items send the lesson's level and code with ACTION_LEARN_AV and differ only in
		// "sort", "list" or "rand"; other items go to the superclass, which returns false.
		switch (item.getItemId()) {
			case R.id.item_list:
				args = new Bundle();
				args.putInt("level", getArguments().getInt("level"));
				args.putString("code", getArguments().getString("code"));
				args.putString("sort", "list");
				args.putInt("action", ACTION_LEARN_AV);
				actionListener.OnAction(args);
				return true;
			case R.id.item_rand:
				args = new Bundle();
				args.putInt("level", getArguments().getInt("level"));
				args.putString("code", getArguments().getString("code"));
				args.putString("sort", "rand");
				args.putInt("action", ACTION_LEARN_AV);
				actionListener.OnAction(args);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu comes from the host activity's inflater and is shown for the view registered in
		// onCreateView.
		MenuInflater menuInf = getActivity().getMenuInflater();
		menuInf.inflate(R.menu.menu_av_learn, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.learn_select, container, false);

		// One touch listener serves every row: it assumes the touched view is a LinearLayout whose
		// first two children are TextViews, sets both to one colour on press, and gives them two
		// different colours on release or cancel.
		View.OnTouchListener l = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					LinearLayout layout = (LinearLayout) v;
					((TextView)layout.getChildAt(0)).setTextColor(0xFFCCCCCC);
					((TextView)layout.getChildAt(1)).setTextColor(0xFFCCCCCC);
				}
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					LinearLayout layout = (LinearLayout) v;
					((TextView)layout.getChildAt(0)).setTextColor(0xFF222222);
					((TextView)layout.getChildAt(1)).setTextColor(0xFF666666);
				}
				// Returning false leaves the event unconsumed, so the view's own click handling
				// still runs and buttonClickListener fires.
				return false;
			}
		};

		View.OnClickListener buttonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args;
				// Each row's tag must be numeric; a missing or non-numeric tag throws here.
				int n = Integer.parseInt(v.getTag().toString());
				if (n == 0) {
					// Tag 0 opens the context menu whose items onContextItemSelected handles.
					getActivity().openContextMenu(v);
				} else {	// levels 1 - 8
					args = new Bundle();
					args.putInt("level", getArguments().getInt("level"));
					args.putString("code", getArguments().getString("code"));
					// Tags 1 to 8 map to ACTION_LEARN_1 to ACTION_LEARN_8; any other number sends
					// the bundle without an "action" key.
					switch (n) {
					case 1: args.putInt("action", ACTION_LEARN_1); break;
					case 2: args.putInt("action", ACTION_LEARN_2); break;
					case 3: args.putInt("action", ACTION_LEARN_3); break;
					case 4: args.putInt("action", ACTION_LEARN_4); break;
					case 5: args.putInt("action", ACTION_LEARN_5); break;
					case 6: args.putInt("action", ACTION_LEARN_6); break;
					case 7: args.putInt("action", ACTION_LEARN_7); break;
					case 8: args.putInt("action", ACTION_LEARN_8); break;
					}
					actionListener.OnAction(args);
				}
			}
		};

		// Every row gets both listeners: the touch listener only recolours, and the click listener
		// decides the action.
		v.findViewById(R.id.layoutLearnAv)	.setOnTouchListener(l);
		v.findViewById(R.id.layoutLearnAv)	.setOnClickListener(buttonClickListener);
		v.findViewById(R.id.layoutLearn1)	.setOnTouchListener(l);
		v.findViewById(R.id.layoutLearn1)	.setOnClickListener(buttonClickListener);
		v.findViewById(R.id.layoutLearn2)	.setOnTouchListener(l);
		v.findViewById(R.id.layoutLearn2)	.setOnClickListener(buttonClickListener);
		v.findViewById(R.id.layoutLearn3)	.setOnTouchListener(l);
		v.findViewById(R.id.layoutLearn3)	.setOnClickListener(buttonClickListener);
		v.findViewById(R.id.layoutLearn4)	.setOnTouchListener(l);
		v.findViewById(R.id.layoutLearn4)	.setOnClickListener(buttonClickListener);
		v.findViewById(R.id.layoutLearn5)	.setOnTouchListener(l);
		v.findViewById(R.id.layoutLearn5)	.setOnClickListener(buttonClickListener);
		v.findViewById(R.id.layoutLearn6)	.setOnTouchListener(l);
		v.findViewById(R.id.layoutLearn6)	.setOnClickListener(buttonClickListener);
		v.findViewById(R.id.layoutLearn7)	.setOnTouchListener(l);
		v.findViewById(R.id.layoutLearn7)	.setOnClickListener(buttonClickListener);
		v.findViewById(R.id.layoutLearn8)	.setOnTouchListener(l);
		v.findViewById(R.id.layoutLearn8)	.setOnClickListener(buttonClickListener);

		// The title is reported each time the view is created, so the host's title follows this
		// screen after recreation too.
		Bundle args = new Bundle();
		args.putInt("action", ACTION_SET_TITLE);
		args.putString("title", getString(R.string.learn_select));
		actionListener.OnAction(args);
		
		// A null "code" marks a custom lesson, so the label and row for av, 2, 4, 5, 6 and 8 are
		// hidden, leaving modes 1, 3 and 7.
		if (getArguments().getString("code") == null) {	// custom lesson
			v.findViewById(R.id.textLearnAv).setVisibility(View.GONE);	// text
			v.findViewById(R.id.layoutLearnAv).setVisibility(View.GONE);
			v.findViewById(R.id.textLearn2).setVisibility(View.GONE);	// text
			v.findViewById(R.id.layoutLearn2).setVisibility(View.GONE);
			v.findViewById(R.id.textLearn4).setVisibility(View.GONE);	// text
			v.findViewById(R.id.layoutLearn4).setVisibility(View.GONE);
			v.findViewById(R.id.textLearn5).setVisibility(View.GONE);	// text
			v.findViewById(R.id.layoutLearn5).setVisibility(View.GONE);
			v.findViewById(R.id.textLearn6).setVisibility(View.GONE);	// text
			v.findViewById(R.id.layoutLearn6).setVisibility(View.GONE);
			v.findViewById(R.id.textLearn8).setVisibility(View.GONE);	// text
			v.findViewById(R.id.layoutLearn8).setVisibility(View.GONE);
		}
		// Registering lets openContextMenu on this row show menu_av_learn.
		registerForContextMenu(v.findViewById(R.id.layoutLearnAv));

		return v;
	}


//****************************************************************
//	DIALOG
//****************************************************************

public static class AlertDialogFragment extends DialogFragment {

	/**
	 * The id travels in the arguments Bundle, so a dialog recreated by the FragmentManager still
	 * knows which message to build.
	 */
	public static AlertDialogFragment newInstance(int id) {
		AlertDialogFragment f = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putInt("id", id);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int id = getArguments().getInt("id");
		// Both ids build an error-titled dialog with one close button whose null listener just
		// dismisses it; only the message differs.
		switch (id) {
		case DIALOG_3_PHRASES:
			return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_error)
			.setMessage(R.string.dialog_exercise_3phrases)
			.setNeutralButton(R.string.dialog_close, null)
			.create();
		case DIALOG_NO_PHRASES:
			return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_error)
			.setMessage(R.string.dialog_exercise_no_phrases)
			.setNeutralButton(R.string.dialog_close, null)
			.create();
		default:
			return null;
		}
	}
}

}

/*
 * Runs a letter-guessing drill in which each exercise shows a phrase and hides a one-word answer
 * as asterisks, uncovered by typing letters with five misses allowed. setup runs from
 * onActivityCreated, after onCreateView has bound the views, and loads the exercise list once from
 * the custom or course database. The retained instance keeps that list and progress, so later
 * setup calls only redraw. Typed letters flow from textWatcher to checkResult, which reveals
 * matches, counts misses and raises a result dialog. Dialog buttons find this fragment by TAG and
 * call continueExercise, and the title and finish go to the host through OnActionListener.
 */
package info.telsavo.LanguageCoach;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import info.telsavo.LanguageCoach.classes.Exercise;
import info.telsavo.LanguageCoach.classes.Lang;
import info.telsavo.LanguageCoach.classes.LanguageCoach;
import info.telsavo.LanguageCoach.util.DatabaseHelper;
import info.telsavo.LanguageCoach.util.IConstants;
import info.telsavo.LanguageCoach.util.ILearn;
import info.telsavo.LanguageCoach.util.Util;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

public class FragmentLearnSeven extends Fragment implements
	IConstants, ILearn {

	public final static String TAG = "FragmentLearnSeven";

	/**
	 * Dialog ids passed to AlertDialogFragment; any id other than the first three builds the end
	 * dialog.
	 */
	private final static int DIALOG_CORRECT = 0;
	private final static int DIALOG_ERROR = 1;
	private final static int DIALOG_ERROR_EXT = 2;
	private final static int DIALOG_END = 3;

	private int						level;
	/**
	 * Indexes exerciseList; it may equal size() after the last exercise, when only the end dialog
	 * remains.
	 */
	private int						currentExerciseNum;
	private Exercise				currentExercise;
	private ArrayList<Exercise>		exerciseList;
	/**
	 * Starts at 5 for each new exercise and drops by one per missed letter; at 0 the exercise
	 * fails.
	 */
	private int						errorsCount;
	/**
	 * Counters for the end summary; skipped exercises add to neither.
	 */
	private int						numCorrectAnswers;
	private int						numErrorAnswers;
	private EditText				userText;
	private TextView				userTextVisible;
	private TextView				exerciseText;
	private TextView				errorsLeft;
	private TextView				title;
	/**
	 * Mirrors correctAnswerText position by position, with '*' where the letter is still hidden;
	 * setup keeps only answers made wholly of \w characters, so '*' never clashes with a real
	 * letter.
	 */
	private char[]					userInput;
	private String					correctAnswerText;

	private OnActionListener actionListener;
	public	interface OnActionListener {
		public void OnAction(Bundle args);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The hardware volume keys then adjust the music stream while this screen is in front.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// setup needs the views bound in onCreateView, which has run by this point.
		setup();
	}

//****************************************************************
//	INTERFACE
//****************************************************************

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (!(context instanceof Activity))
			throw new RuntimeException("Fragment not implemented in context");
		Activity activity = (Activity) context;

		// Ensure the parent activity implements the interface
		try {
			actionListener = (OnActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Parent must implement On...SelectedListener");
		}
		// Retaining keeps exerciseList, the counters and userInput across recreation, and setup
		// relies on this to restore rather than reload.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.learn_seven, container, false);

		v.findViewById(R.id.btnSkip).setOnTouchListener(Util.btnTouchListener);
		v.findViewById(R.id.btnSkip).setOnClickListener(skipClickListener);

		userText = (EditText) v.findViewById(R.id.userText);
		// The retained fragment keeps the letters found; a restored text would reach the watcher
		// as a new letter and be checked again.
		userText.setSaveEnabled(false);
		// Every edit passes through textWatcher, including the clear in displayExercise.
		userText.addTextChangedListener(textWatcher);
		userTextVisible = (TextView) v.findViewById(R.id.userTextVisible);

		exerciseText = (TextView) v.findViewById(R.id.exerciseText);
		errorsLeft = (TextView) v.findViewById(R.id.errorsLeft);

		// On tablets the title goes into this fragment's own TextView and a finish button is
		// shown; elsewhere title stays null and displayExercise sends the title to the host
		// instead.
		if (LanguageCoach.getInstance().isTablet()) {
			v.findViewById(R.id.layoutTitle).setVisibility(View.VISIBLE);
			title = (TextView) v.findViewById(R.id.title);
			v.findViewById(R.id.btnLearnFinish).setVisibility(View.VISIBLE);
			v.findViewById(R.id.btnLearnFinish).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					actionFinishLearn();
				}
			});
		}
		return v;
	}

	@Override
	public void actionFinishLearn() {
		showAlertDialog(DIALOG_END);
	}

//****************************************************************
//	METHODS
//****************************************************************

	private void checkResult(char inputChar) {
		// Two passes mark every match of the letter in lower and upper case. Example: answer
		// "Anna" shown as "****" and input 'a': the lowercase pass uncovers index 3 and the
		// uppercase pass index 0, giving "A**a"; then 'N' uncovers both n's, no '*' is left, and
		// the correct dialog opens. A letter already found counts as a hit again and costs
		// nothing, while an absent letter costs one error every time it is typed.
		char firstLetterLowercase = Character.toLowerCase(inputChar);
		int index = -1;
		boolean equal = false;
		do {
			index = correctAnswerText.indexOf(firstLetterLowercase, index+1);
			if (index!=-1) {
				userInput[index] = correctAnswerText.charAt(index);
				equal = true;
			}
		} while (index!=-1);
		char firstLetterUppercase = Character.toUpperCase(firstLetterLowercase);
		index = -1;
		do {
			index = correctAnswerText.indexOf(firstLetterUppercase, index+1);
			if (index!=-1) {
				userInput[index] = correctAnswerText.charAt(index);
				equal = true;
			}
		} while (index!=-1);
		// Only a miss changes the counter and redraws it.
		if (equal)
			userTextVisible.setText(new String(userInput));
		else {
			errorsCount--;
			errorsLeft.setText(String.format(getString(R.string.errors_left), errorsCount));
		}
		// At 0 the exercise fails; otherwise it is complete once no '*' is left.
		if (errorsCount != 0) {
			boolean unfinished = false;
			for (char n : userInput) {
				if (n == '*') {
					unfinished = true;
					break;
				}
			}
			if (!unfinished) {
				numCorrectAnswers++;
				showAlertDialog(DIALOG_CORRECT);
			}
		}
		else {
			numErrorAnswers++;
			// At level 0 the plain error dialog can only continue; higher levels get the dialog
			// that also offers a downgrade.
			if (level==0)
				showAlertDialog(DIALOG_ERROR);
			else
				showAlertDialog(DIALOG_ERROR_EXT);
		}
	}

	/**
	 * Used by Skip and by every dialog button except finish; stepping past the last exercise shows
	 * the end dialog instead of displaying another.
	 */
	private void continueExercise() {
		currentExerciseNum++;
		if (currentExerciseNum<exerciseList.size())
			displayExercise(false);
		else
			showAlertDialog(DIALOG_END);
	}

	/**
	 * LEVEL_DOWN moves the exercise down one level, LEVEL_UP moves it up one level, and anything else leaves it.
	 * Level 0 never reaches the downgrade because its error dialog offers no choice.
	 */
	private void continueExercise(int direction) {
		if (direction == LEVEL_DOWN) {			// downgrade
			currentExercise.update(level-1);
		} else if (direction == LEVEL_UP) {		// upgrade
			currentExercise.update(level +1);
		}
		continueExercise();
	}

	/**
	 * With restore true, the retained userInput and errorsCount are reused so a recreated view
	 * shows the same progress; with false, a fresh all-'*' mask and 5 errors are set. The title
	 * for the third of 10 exercises reads "3 <of> 10".
	 */
	private void displayExercise(boolean restore) {
		if (title!=null)
			title.setText(String.format(Locale.getDefault(), "%d %s %d", currentExerciseNum+1, getString(R.string.of), exerciseList.size()));
		else {
			Bundle args = new Bundle();
			args.putInt("action", ACTION_SET_TITLE);
			args.putString("title", (currentExerciseNum+1) + " " + getString(R.string.of) + " " + exerciseList.size());
			actionListener.OnAction(args);
		}

		currentExercise = exerciseList.get(currentExerciseNum);
		correctAnswerText = currentExercise.text;
		exerciseText.setText(currentExercise.phrase);

		if (!restore) {
			userInput = new char[correctAnswerText.length()];
			for (int i=0; i<userInput.length; i++)
				userInput[i] = '*';
			// Clearing the field shrinks the text, so beforeTextChanged sets grow to false and no
			// letter is checked.
			userText.setText("");
			errorsCount = 5;
		}
		userTextVisible.setText(new String(userInput));
		errorsLeft.setText(String.format(getString(R.string.errors_left), errorsCount));
	}

	/**
	 * Adds the downgrade question that the yes and no buttons of DIALOG_ERROR_EXT answer.
	 */
	private String getErrorExtMessage() {
		return 	getString(R.string.dialog_exercise_correct)
				+":\n"+ correctAnswerText
				+"\n\n"+ getString(R.string.dialog_exercise_downgrade);
	}

	private String getErrorMessage() {
		return 	getString(R.string.dialog_exercise_correct)
				+":\n"+ correctAnswerText;
	}

	/**
	 * Summary for the end dialog, built from the two counters.
	 */
	private String getFinishMessage() {
		return 	String.format(getString(R.string.dialog_exercise_end_correct), numCorrectAnswers)
				+"\n"+ String.format(getString(R.string.dialog_exercise_end_error), numErrorAnswers);
	}

	private void setup() {
		// exerciseList is null only on the first call for this instance; after recreation the
		// retained list skips loading.
		if (exerciseList == null) {
			String locale = LanguageCoach.getInstance().getLocale();
			String code;

			level = getArguments().getInt("level");
			code  = getArguments().getString("code");

			Lang lang = new Lang(getActivity(), locale, LanguageCoach.getInstance().getPath());
			exerciseList = new ArrayList<>();
			currentExerciseNum = 0;

			// Custom lessons read the custom database in random order for the current locale and
			// level.
			if (code == null) {			// custom phrases
				// matches() requires the whole cleaned text to be word characters, so "Hello!"
				// becomes "Hello" and is kept, while "Good morning" is skipped for its space.
				Pattern pattern = Pattern.compile("\\w+");		// word characters
				SQLiteDatabase dbCustom = DatabaseHelper.getReadableDatabase(CUSTOM_DB);	// phrases db
				Cursor cursor = dbCustom.rawQuery(
						"SELECT code, source, text FROM PHRASES WHERE locale = ? AND level = ? ORDER BY random()",
						new String[]{ locale, String.valueOf(level) });
				String text;
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					// Arabic text passes through Util.arabicString before cleaning.
					text = (locale.compareTo("ar")==0) ? Util.arabicString(cursor.getString(2)) : cursor.getString(2);
					// Only '!', '?' and '.' are stripped before the word check.
					text = text.replaceAll("[!?.]", "");
					if (pattern.matcher(text).matches()) {
						exerciseList.add(new Exercise(CUSTOM_DB, cursor.getString(0), cursor.getString(1), text));
					}
					cursor.moveToNext();
				}
				cursor.close();
				dbCustom.close();
			} else {					// course phrases
				String clause = "";
				String[] params = {String.valueOf(level)};
				// Code "0" takes every course phrase at this level; any other code adds a prefix
				// filter, so code "3" matches codes beginning with "3.".
				if (!code.equals("0")) {
					clause = "AND t1.code LIKE ? ";
					params = new String[]{String.valueOf(level), code+".%"};
				}
				Pattern pattern = Pattern.compile("\\w+");		// word characters
				SQLiteDatabase dbLocale = DatabaseHelper.getReadableDatabase(lang.dbName);
				String pathImages = String.format(Locale.getDefault(), "%s/%s", getActivity().getObbDir(), LanguageCoach.getInstance().getImagesDatabase());
				// The images database in the OBB directory is attached, so the join keeps only
				// phrases whose image1 is set.
				dbLocale.execSQL("ATTACH DATABASE '"+pathImages+"' as dbImages");
				Cursor cursor = dbLocale.rawQuery(
						"SELECT t1.code, t1.source, t1.text FROM phrases t1 " +
								"JOIN dbImages.images t2 ON t1.code = t2.code " +
								"WHERE t1.nesting = 3 AND t1.level = ? AND t2.image1 IS NOT NULL "+
								clause + "ORDER BY random()",
						params);
				String text;
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					text = locale.equals("ar")
							? Util.arabicString(cursor.getString(2))
							: cursor.getString(2);
					text = text.replaceAll("[!?.]", "");
					if (pattern.matcher(text).matches()) {
						exerciseList.add(new Exercise(lang.dbName, cursor.getString(0), cursor.getString(1), text));
					}
					cursor.moveToNext();
				}
				cursor.close();
				dbLocale.close();
			}
			// With nothing loaded, the host gets ACTION_NO_PHRASES and no exercise is displayed.
			if (exerciseList.size() == 0) {
				Bundle args = new Bundle();
				args.putInt("action", ACTION_NO_PHRASES);
				actionListener.OnAction(args);
			} else {
				// Brings up the soft keyboard and focuses userText, so typing reaches textWatcher.
				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				if (inputManager != null)
					inputManager.toggleSoftInput(0, 1);
				userText.requestFocus();
				displayExercise(false);
			}
		} else if (currentExerciseNum < exerciseList.size()) {
			// past the last exercise only the end dialog is left on screen
			displayExercise(true);
		}
	}

	/**
	 * Non-cancelable, so each dialog is left only through a button, and those buttons drive the
	 * next step.
	 */
	private void showAlertDialog(int id) {
		DialogFragment dialog = AlertDialogFragment.newInstance(id);
		dialog.setCancelable(false);
		dialog.show(getFragmentManager(), "dialog");
	}

//****************************************************************
//	LISTENERS
//****************************************************************

	private TextWatcher textWatcher = new TextWatcher() {
		// Set just before each change, so afterTextChanged only reacts when text was added.
		boolean	grow;

		@Override
		public void afterTextChanged(Editable s) {
			char lastChar;
			if (grow) {
				// The last character of the whole text is checked; the >= 'A' test drops digits,
				// spaces and punctuation that sort below 'A'.
				lastChar = s.toString().charAt(s.toString().length()-1);
				if (lastChar >= 'A')
					checkResult(lastChar);
			} 
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			grow = after > count;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	/**
	 * Skipping advances without touching either counter.
	 */
	private View.OnClickListener skipClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			continueExercise();
		}
	};

//****************************************************************
//	DIALOG
//****************************************************************

	public static class AlertDialogFragment extends DialogFragment {

		/**
		 * The id in the arguments survives recreation of the dialog.
		 */
		public static AlertDialogFragment newInstance(int id) {
			AlertDialogFragment f = new AlertDialogFragment();
			Bundle args = new Bundle();
			args.putInt("id", id);
			f.setArguments(args);
			return f;
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Buttons look the fragment up by TAG at click time, so the fragment must be added
			// under TAG, and the current retained instance is the one that continues.
			int id = getArguments().getInt("id");
			if (id == DIALOG_ERROR)
				return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_exercise_error)
				.setMessage(((FragmentLearnSeven)getFragmentManager().findFragmentByTag(TAG)).getErrorMessage())
				.setNeutralButton(R.string.dialog_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((FragmentLearnSeven)getActivity().getSupportFragmentManager().findFragmentByTag(TAG)).continueExercise();
					}
				})
				.create();
			else if (id == DIALOG_ERROR_EXT)
				return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_exercise_error)
				.setMessage(((FragmentLearnSeven)getFragmentManager().findFragmentByTag(TAG)).getErrorExtMessage())
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((FragmentLearnSeven)getFragmentManager().findFragmentByTag(TAG)).continueExercise(LEVEL_DOWN);
					}
				})
				.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((FragmentLearnSeven)getFragmentManager().findFragmentByTag(TAG)).continueExercise();
					}
				})
				.create();
			else if (id == DIALOG_CORRECT)
				return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_exercise_correct)
				.setMessage(R.string.dialog_exercise_update)
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					// Yes raises the exercise one level through continueExercise(LEVEL_UP); no
					// continues without changing it.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((FragmentLearnSeven)getFragmentManager().findFragmentByTag(TAG)).continueExercise(LEVEL_UP);
					}
				})
				.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((FragmentLearnSeven)getFragmentManager().findFragmentByTag(TAG)).continueExercise();
					}
				})
				.create();
			else
				return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_exercise_end)
				.setMessage(((FragmentLearnSeven)getFragmentManager().findFragmentByTag(TAG)).getFinishMessage())
				.setNeutralButton(R.string.btn_finish, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Finish reports ACTION_LEARN_FINISH to the host through the fragment's
						// listener.
						Bundle args = new Bundle();
						args.putInt("action", ACTION_LEARN_FINISH);
						((FragmentLearnSeven)getFragmentManager().findFragmentByTag(TAG)).actionListener.OnAction(args);
					}
				})
				.create();
		}
	}
}

/*
 * Runs a picture quiz: it loads phrases that have images from SQLite, shows one picture with three
 * radio-button answers and checks the user's choice. onAttach requires the host activity to
 * implement OnActionListener. onActivityCreated calls setup, which loads the list once; later
 * calls only redraw it. Confirm and the dialogs then advance through the list one exercise at a
 * time, optionally moving the word's level up or down, until the end dialog reports the counts.
 * The retained instance keeps the list, index, counters and chosen answers across view recreation,
 * and a MediaPlayer created in onStart plays the checked answer's sound.
 */
package info.telsavo.LanguageCoach;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import info.telsavo.LanguageCoach.classes.Exercise;
import info.telsavo.LanguageCoach.classes.Lang;
import info.telsavo.LanguageCoach.classes.LanguageCoach;
import info.telsavo.LanguageCoach.util.DatabaseHelper;
import info.telsavo.LanguageCoach.util.IConstants;
import info.telsavo.LanguageCoach.util.ILearn;
import info.telsavo.LanguageCoach.util.Util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * Quiz fragment whose dialogs reach it through the fragment manager under TAG, so it must be added
 * with that tag.
 */
public class FragmentLearnEight extends Fragment implements IConstants, ILearn {
	public static final String TAG = "FragmentLearnEight";
	/**
	 * Dialog ids read in onCreateDialog; any id other than the first three builds the end dialog.
	 */
	private static final int DIALOG_CORRECT = 0;
	private static final int DIALOG_ERROR = 1;
	private static final int DIALOG_ERROR_EXT = 2;
	private static final int DIALOG_END = 3;
	private int level;							// current user level for the category that we are learning
	private ArrayList<Exercise> exerciseList;	// dictionary words list
	private Exercise currentExercise;			// current dictionary word
	private int currentExerciseNum;				// current number of the dictionary word
	private int numCorrectAnswers;
	private int numErrorAnswers;
	private int correctAnswer;					// correct answer for exercise (0, 1 or 2)
	/**
	 * The three choices in radio-button order; kept so a recreated view shows the same choices and
	 * the same correctAnswer.
	 */
	private Exercise[] randomAnswers;
	private String correctAnswerText;
	private MediaPlayer player;
	/**
	 * Code of the answer whose sound is currently in the cache file.
	 */
	private String lastExerciseCode = "";
	private OnActionListener actionListener;
	private ScrollView scroll;
	private TextView title;
	private ImageView picture;
	private RadioGroup answers;
	private Button btnConfirm;
	private ImageButton btnPlay;

	private View.OnClickListener playClickListener = new View.OnClickListener() { public void onClick(View v) {
		playSound();
	}};
	
	private View.OnClickListener skipClickListener = new View.OnClickListener() { public void onClick(View v) {
		continueExercise();
	}};
	
	private View.OnClickListener confirmClickListener = new View.OnClickListener() { public void onClick(View v) {
		int i;
		// Finds the index of the checked radio button; if none is checked the loop ends with i at
		// 3.
		for (i=0; i<3; i++) {
			RadioButton rb = (RadioButton)answers.getChildAt(i);
			if (rb.isChecked())
				break;
		}
		// Without a checked button the first answer is judged, though Confirm stays disabled until
		// a choice is made.
		if (i >= 3)
			i = 0;
		if (correctAnswer == i) {								// если ответ правильный
			numCorrectAnswers++;
			showAlertDialog(DIALOG_CORRECT);
		}
		else {													// если ответ неправильный
			numErrorAnswers++;
			// Level 0 cannot be lowered, so only the plain error dialog is shown there; higher
			// levels are offered a downgrade.
			if (level == 0)
				showAlertDialog(DIALOG_ERROR);
			else
				showAlertDialog(DIALOG_ERROR_EXT);
		}
	}};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			Activity activity = (Activity)context;
			try { actionListener = (OnActionListener)activity; }
			catch (ClassCastException e) {
				throw new ClassCastException("Parent must implement On...SelectedListener");
			}
			// Retaining the instance keeps exerciseList non-null after a configuration change, so
			// setup redraws instead of reloading and reshuffling.
			setRetainInstance(true);
		}
		else
			throw new RuntimeException("Fragment not implemented in context");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.learn_eight, container, false);
		view.findViewById(R.id.btnSkip).setOnTouchListener(Util.btnTouchListener);
		view.findViewById(R.id.btnSkip).setOnClickListener(skipClickListener);
		btnConfirm = (Button)view.findViewById(R.id.btnConfirm);
		btnConfirm.setOnTouchListener(Util.btnTouchListener);
		btnConfirm.setOnClickListener(confirmClickListener);
		btnPlay = (ImageButton)view.findViewById(R.id.btnPlay);
		btnPlay.setOnTouchListener(Util.btnTouchListener);
		btnPlay.setOnClickListener(playClickListener);
		scroll = (ScrollView)view.findViewById(R.id.scroll);
		picture = (ImageView)view.findViewById(R.id.picture);
		answers = (RadioGroup)view.findViewById(R.id.answers);
		// Any checked radio button enables Confirm and Play; displayExercise turns them back off
		// for each new exercise.
		answers.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				((Button)view.findViewById(R.id.btnConfirm)).setEnabled(true);
				((Button)view.findViewById(R.id.btnConfirm)).setTextColor(Color.parseColor("#FFFFFFFF"));
				((ImageButton)view.findViewById(R.id.btnPlay)).setEnabled(true);
				((ImageButton)view.findViewById(R.id.btnPlay)).setAlpha(255);
			}
		});
		
		// Tablets show the "n of total" title inside the fragment; elsewhere title stays null and
		// displayExercise sends it to the host instead.
		if (LanguageCoach.getInstance().isTablet()) {
			view.findViewById(R.id.layoutTitle).setVisibility(View.VISIBLE);
			title = (TextView)view.findViewById(R.id.title);
			view.findViewById(R.id.btnLearnFinish).setVisibility(View.VISIBLE);
			view.findViewById(R.id.btnLearnFinish).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				actionFinishLearn();
			}});
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Routes the volume keys to the music stream that the MediaPlayer uses.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setup();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// A new player is created on every start and released in onStop. Clearing the code forces
		// the next play to rewrite the sound file.
		player = new MediaPlayer();
		lastExerciseCode = "";
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Pairs with the player created in onStart; the player cannot be used after this until the
		// next start.
		player.release();
	}

	@Override
	public void actionFinishLearn() {
		showAlertDialog(DIALOG_END);
	}
	
	/**
	 * Static so the system can recreate it; every button looks up the quiz fragment by TAG and
	 * calls back into it, always advancing or finishing.
	 */
	public static class AlertDialogFragment extends DialogFragment {
		public static AlertDialogFragment newInstance(int id) {
			AlertDialogFragment frag = new AlertDialogFragment();
			Bundle args = new Bundle();
			args.putInt("id", id);
			frag.setArguments(args);
			return frag;
		}
		@NonNull
		@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The dialog kind travels in the arguments so it survives recreation.
			int id = getArguments().getInt("id");
			if (id == DIALOG_ERROR)
				return new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_exercise_error)
						.setMessage(((FragmentLearnEight)getFragmentManager().findFragmentByTag(TAG)).getErrorMessage())
						.setNeutralButton(R.string.dialog_continue, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) {
							((FragmentLearnEight)getActivity().getSupportFragmentManager().findFragmentByTag(TAG)).continueExercise();
						}}).create();
			else if (id == DIALOG_ERROR_EXT)
				return new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_exercise_error)
						.setMessage(((FragmentLearnEight)getFragmentManager().findFragmentByTag(TAG)).getErrorExtMessage())
						.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) {
							((FragmentLearnEight)getFragmentManager().findFragmentByTag(TAG)).continueExercise(LEVEL_DOWN);
						}})
						.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) {
							((FragmentLearnEight)getFragmentManager().findFragmentByTag(TAG)).continueExercise();
						}}).create();
			else if (id == DIALOG_CORRECT)
				return new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_exercise_correct)
						.setMessage(R.string.dialog_exercise_update)
						.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) {
							((FragmentLearnEight)getFragmentManager().findFragmentByTag(TAG)).continueExercise(LEVEL_UP);
						}})
						.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) {
							((FragmentLearnEight)getFragmentManager().findFragmentByTag(TAG)).continueExercise();
						}}).create();
			else
				return new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_exercise_end)
						.setMessage(((FragmentLearnEight)getFragmentManager().findFragmentByTag(TAG)).getFinishMessage())
						.setNeutralButton(R.string.btn_finish, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) {
							// The finish button only reports ACTION_LEARN_FINISH to the host.
							Bundle b = new Bundle();
							b.putInt("action", ACTION_LEARN_FINISH);
							((FragmentLearnEight)getFragmentManager().findFragmentByTag(TAG)).actionListener.OnAction(b);
						}}).create();
		}
	}
	
	/**
	 * Loads the list only on the first call. Code "0" selects every level-matching phrase with an
	 * image; any other code matches sub-codes by prefix, e.g. "4" gives "4.%", which matches
	 * "4.12" but not "41.2". Rows come back in random order.
	 */
	private void setup() {
		if (exerciseList == null) {
			String locale = LanguageCoach.getInstance().getLocale();
			String code = getArguments().getString("code", "");
			level = getArguments().getInt("level");
			exerciseList = new ArrayList<>();
		
			String query;
			String params[];
			if (code.equals("0")) {
				query = "SELECT t1.code, t1.source, t1.text FROM phrases t1 JOIN dbImages.images t2 ON t1.code = t2.code WHERE t1.nesting = 3 AND t1.level = ? AND t2.image1 IS NOT NULL ORDER BY random()";
				params = new String[] {String.valueOf(level)};
			}
			else {
				query = "SELECT t1.code, t1.source, t1.text FROM phrases t1 JOIN dbImages.images t2 ON t1.code = t2.code WHERE t1.nesting = 3 AND t1.level = ? AND t2.image1 IS NOT NULL AND t1.code LIKE ? ORDER BY random()";
				params = new String[] {String.valueOf(level), code + ".%"};
			}
		
			Lang lang = new Lang(getActivity(), locale, LanguageCoach.getInstance().getPath());
			currentExerciseNum = 0;
			exerciseList.clear();
			SQLiteDatabase db = DatabaseHelper.getReadableDatabase(lang.dbName);
			String path = String.format(Locale.getDefault(), "%s/%s", getActivity().getObbDir(), LanguageCoach.getInstance().getImagesDatabase());
			// The images database is attached under the alias dbImages so the query can join
			// phrases to images and require image1.
			db.execSQL("ATTACH DATABASE '" + path + "' as dbImages");
			Cursor cursor = db.rawQuery(query, params);
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				String text = cursor.getString(2);
				// Arabic text passes through Util.arabicString before it is stored.
				if (locale.compareTo("ar") == 0)
					text = Util.arabicString(text);
				exerciseList.add(new Exercise(lang.dbName, cursor.getString(0), text, cursor.getString(1)));
			}
			cursor.close();
			db.close();
			// Three answers need at least three phrases; with fewer, the host gets
			// ACTION_3_PHRASES and nothing is displayed.
			if (exerciseList.size() < 3) {
				Bundle b = new Bundle();
				b.putInt("action", ACTION_3_PHRASES);
				actionListener.OnAction(b);
			}
			else
				displayExercise(false);
		}
		else if (currentExerciseNum < exerciseList.size()) // past the last exercise only the end dialog is left
			displayExercise(true);
	}
	
	/**
	 * With exactly three phrases the list order is used and correctAnswer is found by matching the
	 * phrase. The random loop is avoided there because only two indices other than the current one
	 * exist, so it could never collect three. With more phrases it draws three distinct indices
	 * other than the current one, then overwrites a random slot with the current exercise.
	 */
	public Exercise[] getRandomAnswers() {
		Exercise randomAnswers[] = new Exercise[3];
		if (exerciseList.size() == 3) {
			for (int i=0; i<exerciseList.size(); i++) {
				randomAnswers[i] = exerciseList.get(i);
				if (currentExercise.phrase.compareTo(randomAnswers[i].phrase) == 0)
					correctAnswer = i;
			}
		}
		else {
			int[] nums = {-1, -1, -1};
			Random random = new Random();
			int n = 0;
			while (n < 3) {
				int next = random.nextInt(exerciseList.size());
				// Excludes the current exercise so it appears only in the slot chosen below.
				if (next == currentExerciseNum) continue;
			
				boolean containsNum = false;
				for (int i=0; i<3; i++)
					if (nums[i] == next) {
						containsNum = true;
						break;
					}
				if (!containsNum) {
					nums[n] = next;
					randomAnswers[n] = exerciseList.get(nums[n]);
					n++;
				}
			}
			// Example: list of 10, current 4, drawn 7, 2, 9, last = 1 gives [entry 7, current,
			// entry 9] and correctAnswer 1.
			int last = random.nextInt(3);
			randomAnswers[last] = currentExercise;
			correctAnswer = last;
		}
		correctAnswerText = currentExercise.phrase;
		return randomAnswers;
	}
	
	/**
	 * When flipped is true the view is being rebuilt, so the stored randomAnswers and
	 * correctAnswer are reused rather than redrawn.
	 */
	private void displayExercise(boolean flipped) {
		scroll.scrollTo(0, 0);
		currentExercise = exerciseList.get(currentExerciseNum);
		if (title != null) {
			title.setText(String.format(Locale.getDefault(), "%d %s %d", currentExerciseNum+1, getString(R.string.of), exerciseList.size()));
		}
		else {
			Bundle b = new Bundle();
			b.putInt("action", ACTION_SET_TITLE);
			b.putString("title", (currentExerciseNum+1) + " " + getString(R.string.of) + " " + exerciseList.size());
			actionListener.OnAction(b);
		}
		// If the images database cannot be opened, the previous picture is left in place.
		SQLiteDatabase db = DatabaseHelper.getReadableDatabase(LanguageCoach.getInstance().getImagesDatabase());
		if (db != null) {
			picture.setImageBitmap(currentExercise.getPicture(db));
			db.close();
		}
		if (!flipped)
			randomAnswers = getRandomAnswers();
		for (int i=0; i<3; i++) {
			RadioButton rb = (RadioButton)answers.getChildAt(i);
			rb.setText(randomAnswers[i].phrase);
		}
		// Clearing the check fires the checked-change listener, which enables the buttons, so the
		// disabling below must come after it.
		answers.clearCheck();
		btnConfirm.setTextColor(Color.parseColor("#88FFFFFF"));
		btnConfirm.setEnabled(false);
		btnPlay.setEnabled(false);
		btnPlay.setAlpha(90);
	}
	
	/**
	 * After the last exercise the index is left past the end, and setup then skips redrawing.
	 */
	private void continueExercise() {
		currentExerciseNum++;
		if (currentExerciseNum < exerciseList.size()) {
			displayExercise(false);
		} else {
			showAlertDialog(DIALOG_END);
		}
	}

	// LEVEL_DOWN lowers the word's level, LEVEL_UP raises it
	private void continueExercise(int direction) {
		// Any other direction value just advances without changing the level.
		if(direction == LEVEL_DOWN)
			currentExercise.update(level - 1);
		else if(direction == LEVEL_UP)
			currentExercise.update(level + 1);
		continueExercise();
	}

	/**
	 * Plays the sound of the checked answer, or of the first one if none is checked.
	 */
	private void playSound() {
		int i;
		for (i=0; i<3; i++) {
			RadioButton rb = (RadioButton)answers.getChildAt(i);
			if (rb.isChecked())
				break;
		}
		if (i >= 3)
			i = 0;
		boolean flag = false;
		// The cache file is rewritten only when the chosen answer differs from the one written
		// last; otherwise the file already on disk is replayed.
		if (!lastExerciseCode.equals(randomAnswers[i].code)) {
			// With no sound or a failed write, flag stays false, nothing plays and
			// lastExerciseCode is kept, so the next tap tries again.
			byte[] sound = randomAnswers[i].getSound();
			if (sound != null) {
				try (FileOutputStream fos = new FileOutputStream(getActivity().getCacheDir() + "/sound.dat")) {
					fos.write(sound);
					flag = true;
				} catch (IOException ignored) {
				}
			}
			if (flag)
				lastExerciseCode = randomAnswers[i].code;
		}
		else flag = true;
		if (flag) {
			try (FileInputStream fis = new FileInputStream(getActivity().getCacheDir() + "/sound.dat")) {
				// Reset is needed because the player may still hold a previous data source.
				player.reset();
				player.setDataSource(fis.getFD());
				player.prepare();
				player.start();
			} catch (IOException e) {
				// Any failure to open, prepare or start playback only shows a short error toast.
				Toast.makeText(getContext(), R.string.dialog_error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The error dialog shows the correct phrase saved by getRandomAnswers.
	 */
	private String getErrorMessage() {
		String message = getString(R.string.dialog_exercise_correct) + ":\n" + correctAnswerText;
		return message;
	}

	private String getErrorExtMessage() {
		String message = getString(R.string.dialog_exercise_correct) + ":\n" + correctAnswerText +
				"\n\n" + getString(R.string.dialog_exercise_downgrade);
		return message;
	}

	private String getFinishMessage() {
		// Each count fills a format string taken from the resources.
		String messageCorrect = String.format(getString(R.string.dialog_exercise_end_correct), numCorrectAnswers);
		String messageError = String.format(getString(R.string.dialog_exercise_end_error), numErrorAnswers);
		return messageCorrect + "\n" + messageError;
	}

	private void showAlertDialog(int id) {
		DialogFragment dlg = AlertDialogFragment.newInstance(id);
		// Not cancelable, so the user must press a button and the quiz always moves on.
		dlg.setCancelable(false);
		dlg.show(getFragmentManager(), "dialog");
	}
	
	/**
	 * Host callback; the action id is sent in the bundle under "action", sometimes with extra keys
	 * such as "title".
	 */
	public interface OnActionListener { void OnAction(Bundle arguments); }
}

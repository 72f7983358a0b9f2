/*
 * A multiple-choice phrase quiz. On first setup it loads a randomly ordered list of phrases for
 * one level, either from the custom phrase database or from the language database joined with an
 * attached images database. It then shows each phrase's text and picture with three radio-button
 * answers. Confirming scores the choice and opens a dialog; the dialog's buttons may move the
 * exercise up or down a level and then advance to the next exercise. The dialogs find this
 * fragment by TAG and call back into it, and the retained instance lets the list and counters
 * survive activity recreation. Sound is written to a cache file and played through a MediaPlayer
 * that is created in onStart and released in onStop.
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

public class FragmentLearnOne extends Fragment implements IConstants, ILearn {
	/**
	 * Only the dialog id is kept in the arguments, so the system can rebuild the dialog. Its
	 * message text and button actions come from the host fragment looked up by TAG, so that
	 * fragment must have been added under TAG.
	 */
	public static class AlertDialogFragment extends DialogFragment {
		public static AlertDialogFragment newInstance(int id) {
			AlertDialogFragment fr = new AlertDialogFragment();
			Bundle args = new Bundle();
			args.putInt("id", id);
			fr.setArguments(args);
			return fr;
		}

		@Override
		public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
			DialogInterface.OnClickListener listener;
			// Id 1 is a plain wrong answer and id 2 is a wrong answer with a level-down offer. Id
			// 0 is a right answer with a level-up offer, and any other id, such as DIALOG_END or
			// the 3 from actionFinishLearn, ends the session.
			int id = getArguments().getInt("id");
			if (id == 1) {
				return new AlertDialog.Builder(getActivity())
						.setTitle(R.string.dialog_exercise_error)
						.setMessage(((FragmentLearnOne) getFragmentManager().findFragmentByTag(TAG)).getErrorMessage())
						.setNeutralButton(R.string.dialog_continue,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										((FragmentLearnOne) getActivity().getSupportFragmentManager().findFragmentByTag(TAG)).continueExercise();
									}
								}
						)
						.create();
			} else if (id == 2) {
				return new AlertDialog.Builder(getActivity())
						.setTitle(R.string.dialog_exercise_error)
						.setMessage(((FragmentLearnOne) getFragmentManager().findFragmentByTag(TAG)).getErrorExtMessage())
						.setPositiveButton(R.string.btn_yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										((FragmentLearnOne) getFragmentManager().findFragmentByTag(TAG)).continueExercise(LEVEL_DOWN);
									}
								}
						)
						.setNegativeButton(R.string.btn_no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										((FragmentLearnOne) getFragmentManager().findFragmentByTag(TAG)).continueExercise();
									}
								}
						)
						.create();
			} else if (id == 0) {
				return new AlertDialog.Builder(getActivity())
						.setTitle(R.string.dialog_exercise_correct)
						.setMessage(R.string.dialog_exercise_update)
						.setPositiveButton(R.string.btn_yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										((FragmentLearnOne) getFragmentManager().findFragmentByTag(TAG)).continueExercise(LEVEL_UP);
									}
								}
						)
						.setNegativeButton(R.string.btn_no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										((FragmentLearnOne) getFragmentManager().findFragmentByTag(TAG)).continueExercise();
									}
								}
						)
						.create();
			}  else {
				// Finishing is not handled here; ACTION_LEARN_FINISH is passed to the host
				// activity through the fragment's listener.
				listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Bundle b = new Bundle();
						b.putInt("action", ACTION_LEARN_FINISH);
						((FragmentLearnOne) getFragmentManager().findFragmentByTag(TAG)).actionListener.OnAction(b);
					}
				};
				return new AlertDialog.Builder(getActivity())
						.setTitle(R.string.dialog_exercise_end)
						.setMessage(((FragmentLearnOne) getFragmentManager().findFragmentByTag(TAG)).getFinishMessage())
						.setNeutralButton(R.string.btn_finish, listener)
						.create();
			}
		}
	}

	private static final int DIALOG_CORRECT = 0;
	private static final int DIALOG_ERROR = 1;
	private static final int DIALOG_ERROR_EXT = 2;
	private static final int DIALOG_END = 3;
	/**
	 * Both counters run over the whole session and feed getFinishMessage. level is the level the
	 * exercises were loaded for, and the new level for update is taken from it.
	 */
	private int numCorrectAnswers, numErrorAnswers, level;
	public static final String TAG = "FragmentLearnOne";
	/**
	 * Holds the code of the exercise whose sound is currently in the cache file, so replaying the
	 * same exercise skips rewriting it.
	 */
	private String lastExerciseCode = "";
	private OnActionListener actionListener;
	private ArrayList<Exercise> exerciseList;
	private TextView text1;
	private TextView title;
	private ImageView picture;
	private ImageButton btnPlay;
	private Button btnConfirm;
	private RadioGroup answers;
	private MediaPlayer player;
	private int currentExerciseNum;
	private Exercise currentExercise;
	private String correctAnswerText;
	private Lang lang;
	/**
	 * Index, from 0 to 2, of the radio button that holds the right phrase; it is set by
	 * getRandomAnswers.
	 */
	private int correctAnswer;
	/**
	 * Kept across recreation so a resumed exercise shows the same answers in the same order.
	 */
	private String[] randomAnswers;
	private ScrollView scroll;
	private View.OnClickListener playClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			playSound();
		}
	};
	private View.OnClickListener skipClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			continueExercise();
		}
	};
	private View.OnClickListener confirmClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int i;
			boolean isChecked = false;
			// Only the first three children are checked. If none is checked, the loop ends with i
			// at 3 and the lines below treat the answer as the first option.
			for (i=0; i<3; i++) {
				RadioButton rb = (RadioButton) answers.getChildAt(i);
				if (rb.isChecked()) {
					isChecked = true;
					break;
				}
			}
			if (!isChecked) {
				i = 0;
			}
			if (correctAnswer == i) {
				numCorrectAnswers++;
				showAlertDialog(DIALOG_CORRECT);
			} else {
				numErrorAnswers++;
				// At level 0 the plain error dialog is shown, without the offer to move the
				// exercise down a level.
				if (level == 0) {
					showAlertDialog(DIALOG_ERROR);
				} else {
					showAlertDialog(DIALOG_ERROR_EXT);
				}
			}
		}
	};

	// LEVEL_DOWN moves the exercise one level down, LEVEL_UP one level up
	private void continueExercise(int direction) {
		// The new level is relative to the session level, not to the exercise's own. Any other
		// direction value only advances.
		if (direction == LEVEL_DOWN) {
			currentExercise.update(level-1);
		} else if (direction == LEVEL_UP) {
			currentExercise.update(level+1);
		}
		continueExercise();
	}
	
	private void continueExercise() {
		// After the last exercise currentExerciseNum equals the list size. setup relies on this on
		// resume, so it does not try to display a nonexistent exercise.
		currentExerciseNum++;
		if (currentExerciseNum < exerciseList.size()) {
			displayExercise(false);
		} else {
			showAlertDialog(DIALOG_END);
		}
	}

	// isResume keeps the answers drawn before instead of drawing new ones
	private void displayExercise(boolean isResume) {
		// Each exercise starts scrolled to the top, even when the previous one was scrolled down.
		scroll.scrollTo(0, 0);
		currentExercise = exerciseList.get(currentExerciseNum);
		// The title view exists only on tablets; elsewhere the same text is sent to the activity
		// as ACTION_SET_TITLE. For the third of ten exercises it reads "3", the "of" string, then
		// "10".
		if (title != null)
			title.setText(String.format(Locale.getDefault(), "%d %s %d", currentExerciseNum + 1, getString(R.string.of), exerciseList.size()));
		else {
			Bundle b = new Bundle();
			b.putInt("action", ACTION_SET_TITLE);
			b.putString("title", (currentExerciseNum + 1) + " " + getString(R.string.of) + " " + exerciseList.size());
			actionListener.OnAction(b);
		}
		// The images database is opened and closed for each exercise. An exercise with no code
		// gets its picture cleared so the previous image does not linger.
		if (currentExercise.code != null) {
			SQLiteDatabase db = DatabaseHelper.getReadableDatabase(LanguageCoach.getInstance().getImagesDatabase());
			if (db != null) {
				picture.setImageBitmap(currentExercise.getPicture(db));
				db.close();
			}
		} else {
			picture.setImageBitmap(null);
		}
		text1.setText(currentExercise.text);
		if (!isResume) {
			randomAnswers = getRandomAnswers();
		}
		for (int i=0; i<3; i++) {
			RadioButton rb = (RadioButton) answers.getChildAt(i);
			rb.setText(randomAnswers[i]);
		}
		// clearCheck fires the checked-change listener, which enables confirm. Confirm must
		// therefore be disabled after this call, or it would stay enabled with nothing selected.
		answers.clearCheck();
		btnConfirm.setTextColor(Color.parseColor("#88FFFFFF"));
		btnConfirm.setEnabled(false);
		// User phrases have no playable sound, so play is disabled and dimmed to alpha 90 of 255.
		btnPlay.setEnabled(!currentExercise.isUserPhrase);
		btnPlay.setAlpha(currentExercise.isUserPhrase ? 90 : 255);
	}

	private void setup() {
		// setup runs on every onActivityCreated, but the retained list is loaded only once. Later
		// calls just redraw the current exercise.
		if (exerciseList == null) {
			String selectedLocale = LanguageCoach.getInstance().getLocale();
			level = getArguments().getInt("level");
			String code = getArguments().getString("code");
			lang = new Lang(getActivity(), LanguageCoach.getInstance().getLocale(), LanguageCoach.getInstance().getPath());
			exerciseList = new ArrayList<>();
			currentExerciseNum = 0;
			// A null code selects the user's own phrases for the locale and level. Otherwise only
			// nesting-3 phrases from the language database that have an image are used.
			if (code == null) {
				SQLiteDatabase db = DatabaseHelper.getReadableDatabase(CUSTOM_DB);
				Cursor cursor = db.rawQuery("SELECT code, source, text FROM phrases WHERE locale = ? AND level = ? ORDER BY random()", new String[]{selectedLocale, String.valueOf(level)});
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					// Arabic text is passed through Util.arabicString before it is stored in the
					// exercise.
					String text = selectedLocale.compareTo("ar") == 0 ? Util.arabicString(cursor.getString(2)) : cursor.getString(2);
					exerciseList.add(new Exercise(CUSTOM_DB, cursor.getString(0), cursor.getString(1), text));
				}
				cursor.close();
				db.close();
			} else {
				String statement = "";
				String[] args = {String.valueOf(level)};
				// Code "0" means no topic filter. Any other code keeps phrases whose code starts
				// with it and a dot; for example "4" matches "4.1" and "4.12" but not "41.2".
				if (!code.equals("0")) {
					statement = "AND t1.code LIKE ? ";
					args = new String[]{String.valueOf(level), code + ".%"};
				}
				SQLiteDatabase db = DatabaseHelper.getReadableDatabase(lang.dbName);
				// The images database in the OBB directory is attached as dbImages so the query
				// can join on code and require a non-null image1.
				db.execSQL("ATTACH DATABASE '" + String.format(Locale.getDefault(), "%s/%s", getActivity().getObbDir(), LanguageCoach.getInstance().getImagesDatabase()) + "' as dbImages");
				Cursor cursor = db.rawQuery("SELECT t1.code, t1.source, t1.text FROM phrases t1 JOIN dbImages.images t2 ON t1.code = t2.code " + "WHERE t1.nesting = 3 AND t1.level = ? AND t2.image1 IS NOT NULL " + statement + "ORDER BY random()", args);
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					String text = selectedLocale.compareTo("ar") == 0 ? Util.arabicString(cursor.getString(2)) : cursor.getString(2);
					exerciseList.add(new Exercise(lang.dbName, cursor.getString(0), cursor.getString(1), text));
				}
				cursor.close();
				db.close();
			}
			// Three distinct answers need at least three phrases. With fewer, the activity is told
			// through ACTION_3_PHRASES and nothing is displayed.
			if (exerciseList.size() < 3) {
				Bundle b = new Bundle();
				b.putInt("action", ACTION_3_PHRASES);
				actionListener.OnAction(b);
			} else {
				displayExercise(false);
			}
		} else if (currentExerciseNum < exerciseList.size()) {
			// past the last exercise only the end dialog is left on screen
			displayExercise(true);
		}
	}

	private void showAlertDialog(int id) {
		DialogFragment newFragment = AlertDialogFragment.newInstance(id);
		newFragment.setCancelable(false);
		newFragment.show(getFragmentManager(), "dialog");
	}

	@Override
	public void actionFinishLearn() {
		showAlertDialog(3);
	}

	/**
	 * With exactly three exercises, the answers are the three phrases in list order and the
	 * correct index is found by matching text. Otherwise, three distinct indices other than the
	 * current one are drawn, retrying a slot with i-- on a clash; then a random slot is
	 * overwritten with the correct phrase. For example, with five exercises and current 2, the
	 * draws 4, 2, 0, 4, 1 give [p4,p0,p1]; correctAnswer 1 then gives [p4,p2,p1]. Lists of four or
	 * more always have three other indices, so the retries end.
	 */
	public String[] getRandomAnswers() {
		String[] answersArray = new String[3];
		int i;
		if (exerciseList.size() == 3) {
			for (i=0; i<exerciseList.size(); i++) {
				answersArray[i] = exerciseList.get(i).phrase;
				if (currentExercise.phrase.compareTo(answersArray[i]) == 0) {
					correctAnswer = i;
				}
			}
		} else {
			int n;
			int[] randomNums = {-1,-1,-1};
			boolean flag;
			Random rand = new Random();
			for (i=0; i<3; i++) {
				n = rand.nextInt(exerciseList.size());
				if (n != currentExerciseNum) {
					flag = false;
					for (int j = 0; j < 3; j++) {
						if (randomNums[j] == n) {
							flag = true;
							break;
						}
					}
					if (!flag) {
						randomNums[i] = n;
						answersArray[i] = exerciseList.get(n).phrase;
					} else {
						i--;
					}
				} else {
					i--;
				}
			}
			correctAnswer = rand.nextInt(3);
			answersArray[correctAnswer] = currentExercise.phrase;
		}
		// Saved for the error dialogs, which show the right phrase after a wrong answer.
		correctAnswerText = currentExercise.phrase;
		return answersArray;
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The hardware volume keys then control the music stream, which the MediaPlayer uses by
		// default.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setup();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be an Activity that implements OnActionListener, because setup,
		// displayExercise and the end dialog all report through it.
		if (!(context instanceof Activity)) {
			throw new RuntimeException("Fragment not implemented in context");
		}
		Activity activity = (Activity) context;
		try {
			actionListener = (OnActionListener) activity;
		} catch(ClassCastException e) {
			throw new ClassCastException(("Parent must implement On...SelectedListener"));
		}
		// The retained instance keeps exerciseList, the counters and randomAnswers when the
		// activity is recreated, which is what setup's resume branch depends on.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.learn_one, container, false);
		v.findViewById(R.id.btnSkip).setOnTouchListener(Util.btnTouchListener);
		v.findViewById(R.id.btnSkip).setOnClickListener(skipClickListener);
		btnConfirm = (Button) v.findViewById(R.id.btnConfirm);
		btnConfirm.setOnTouchListener(Util.btnTouchListener);
		btnConfirm.setOnClickListener(confirmClickListener);
		btnPlay = (ImageButton) v.findViewById(R.id.btnPlay);
		btnPlay.setOnTouchListener(Util.btnTouchListener);
		btnPlay.setOnClickListener(playClickListener);
		scroll = (ScrollView) v.findViewById(R.id.scroll);
		text1 = (TextView) v.findViewById(R.id.text1);
		text1.setTypeface(LanguageCoach.getInstance().getFont());
		picture = (ImageView) v.findViewById(R.id.picture);
		answers = (RadioGroup) v.findViewById(R.id.answers);
		answers.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				btnConfirm.setEnabled(true);
				btnConfirm.setTextColor(Color.parseColor("#FFFFFFFF"));
			}
		});
		// Tablets show the exercise counter and a finish button inside the fragment; on other
		// devices title stays null and the counter goes to the activity.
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
	public void onStart() {
		super.onStart();
		// A new player each start pairs with the release in onStop.
		player = new MediaPlayer();
		lastExerciseCode = ""; // empty code forces the sound to be written again before playing
	}

	private String getErrorMessage() {
		return getString(R.string.dialog_exercise_correct) + ":\n" + correctAnswerText;
	}

	private String getErrorExtMessage() {
		return getString(R.string.dialog_exercise_correct) + ":\n" + correctAnswerText + "\n\n" + getString(R.string.dialog_exercise_downgrade);
	}

	private String getFinishMessage() {
		// The two format strings each take one count, giving the right total on the first line and
		// the wrong total on the second.
		return String.format(getString(R.string.dialog_exercise_end_correct), numCorrectAnswers) + "\n" + String.format(getString(R.string.dialog_exercise_end_error), numErrorAnswers);
	}

	private void playSound() {
		boolean isDone = true;
		// The sound is fetched and written only when the exercise has changed since the last
		// write. A missing sound leaves isDone false, so nothing plays.
		if (!lastExerciseCode.equals(currentExercise.code)) {
			isDone = false;
			byte[] sound = currentExercise.getSound(lang.dbName);
			if (sound != null) {
				try (FileOutputStream outputStream = new FileOutputStream(getActivity().getCacheDir() + "/sound.dat")) {
					outputStream.write(sound);
					isDone = true;
				} catch (IOException e) {
					// isDone stays false, nothing is played
				}
			}
			// Recorded only when the sound was written, so the file of another exercise is never
			// played for this one.
			if (isDone)
				lastExerciseCode = currentExercise.code;
		}
		if (isDone) {
			try (FileInputStream file = new FileInputStream(getActivity().getCacheDir() + "/sound.dat")) {
				// reset returns the player to the idle state, which setDataSource requires when
				// the player still holds the previous sound.
				player.reset();
				player.setDataSource(file.getFD());
				player.prepare();
				player.start();
			} catch (IOException e) {
				Toast.makeText(getContext(), R.string.dialog_error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Releases the player made in onStart; the next onStart creates a fresh one.
		player.release();
	}

	/**
	 * Each Bundle carries an "action" key: ACTION_SET_TITLE with a "title" string,
	 * ACTION_3_PHRASES, or ACTION_LEARN_FINISH.
	 */
	public interface OnActionListener {
		void OnAction(Bundle b);
	}
}

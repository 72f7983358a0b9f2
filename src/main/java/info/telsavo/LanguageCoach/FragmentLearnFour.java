/*
 * Runs a picture-choice quiz: phrases of one level, and optionally of one topic, are loaded in
 * random order, and for each phrase the user picks which of three pictures matches it. setup fills
 * exerciseList once, displayExercise shows the item at currentExerciseNum, and getRandomAnswers
 * fills the three pictures and sets correctAnswer. The confirm button scores the choice against
 * correctAnswer and opens a non-cancelable AlertDialogFragment. That dialog finds this fragment
 * again by TAG and calls continueExercise, which can also change the phrase's level before
 * advancing. Titles, the too-few-phrases case and finishing are passed to the host activity
 * through OnActionListener bundles keyed by "action".
 */
package info.telsavo.LanguageCoach;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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
 * The instance is retained across configuration changes, so the exercise list, position, counters
 * and chosen pictures survive activity recreation.
 */
public class FragmentLearnFour extends Fragment implements IConstants, ILearn {

	public static final String TAG = "FragmentLearnFour";

	/**
	 * Ids passed to AlertDialogFragment.newInstance; onCreateDialog builds the end dialog for any
	 * id other than the first three.
	 */
	private static final int DIALOG_CORRECT = 0;
	private static final int DIALOG_ERROR = 1;
	private static final int DIALOG_ERROR_EXT = 2;
	private static final int DIALOG_END = 3;

	public interface OnActionListener {
		void OnAction(Bundle args);
	}
	/**
	 * The host activity; onAttach fails if the activity does not implement OnActionListener.
	 */
	private OnActionListener actionListener;
	
	/**
	 * Phrase of the current exercise, kept for the error dialog text.
	 */
	private String correctAnswerText;
	/**
	 * Slot 0 to 2 of the matching picture, compared with the checked radio button on confirm.
	 */
	private int correctAnswer;
	/**
	 * Level from the fragment arguments; error dialogs offer a downgrade only when it is above 0,
	 * and level changes are written as this value plus or minus one.
	 */
	private int level;
	private int numCorrectAnswers;
	private int numErrorAnswers;
	/**
	 * Index into exerciseList; it equals the list size after the last exercise, when only the end
	 * dialog is left.
	 */
	private int currentExerciseNum;
	private Exercise currentExercise;
	/**
	 * Three pictures for the current exercise, kept so a restored view shows the same choices.
	 */
	private Bitmap[] randomAnswers;
	private MediaPlayer player;
	
	private TextView title, text1;
	private ImageView picture1, picture2, picture3;
	private RadioButton answer1, answer2, answer3;
	private Button btnConfirm;
	private ArrayList<Exercise> exerciseList;
	/**
	 * Code of the exercise whose sound was last written to the cache file; playSound rewrites the
	 * file only when this differs.
	 */
	private String lastExerciseCode = "";
	private ScrollView scroll;
	private LinearLayout answerLayout1, answerLayout2, answerLayout3;
	private View headerText;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			Activity a = (Activity) context;
			try {
				actionListener = (OnActionListener) a;
			} 
			catch (ClassCastException e) { throw new ClassCastException("Parent must implement On...SelectedListener"); }
		}
		else
			throw new RuntimeException("Fragment not implemented in context");
		// Needed because setup relies on exerciseList staying non-null across recreation to avoid
		// reloading and reshuffling.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		View v = inflater.inflate(R.layout.learn_four, container, false);
		
		v.findViewById(R.id.btnSkip).setOnTouchListener(Util.btnTouchListener);
		v.findViewById(R.id.btnSkip).setOnClickListener(skipClickListener);

		btnConfirm = (Button) v.findViewById(R.id.btnConfirm);
		btnConfirm.setOnTouchListener(Util.btnTouchListener);
		btnConfirm.setOnClickListener(confirmClickListener);

		ImageButton btnPlay = (ImageButton) v.findViewById(R.id.btnPlay);
		btnPlay.setOnTouchListener(Util.btnTouchListener);
		btnPlay.setOnClickListener(playClickListener);
		
		scroll = (ScrollView) v.findViewById(R.id.scroll);
		headerText = v.findViewById(R.id.textHeader);
		
		answer1 = (RadioButton) v.findViewById(R.id.answer1);
		answer2 = (RadioButton) v.findViewById(R.id.answer2);
		answer3 = (RadioButton) v.findViewById(R.id.answer3);
		answer1.setOnCheckedChangeListener(answerRadioChangeListener);
		answer2.setOnCheckedChangeListener(answerRadioChangeListener);
		answer3.setOnCheckedChangeListener(answerRadioChangeListener);
		
		picture1 = (ImageView) v.findViewById(R.id.picture1);
		picture2 = (ImageView) v.findViewById(R.id.picture2);
		picture3 = (ImageView) v.findViewById(R.id.picture3);
		picture1.setOnClickListener(answerClickListener);
		picture2.setOnClickListener(answerClickListener);
		picture3.setOnClickListener(answerClickListener);
		
		answerLayout1 = (LinearLayout) v.findViewById(R.id.answerLayout1);
		answerLayout2 = (LinearLayout) v.findViewById(R.id.answerLayout2);
		answerLayout3 = (LinearLayout) v.findViewById(R.id.answerLayout3);

		text1 = (TextView) v.findViewById(R.id.text1);
		text1.setTypeface(LanguageCoach.getInstance().getFont());
		
		// Only tablets show an in-layout title and finish button; otherwise title stays null and
		// displayExercise sends the title to the activity instead.
		if (LanguageCoach.getInstance().isTablet()) {
			v.findViewById(R.id.layoutTitle).setVisibility(View.VISIBLE);
			title = (TextView) v.findViewById(R.id.title);
			v.findViewById(R.id.btnLearnFinish).setVisibility(View.VISIBLE);
			v.findViewById(R.id.btnLearnFinish).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					actionFinishLearn();
				}
			});
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Makes the hardware volume keys control the music stream used by the MediaPlayer.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setup();
	}

	@Override
	public void onStart() {
		super.onStart();
		// A new player is created on every start and released in onStop. The cache file is
		// rewritten on the first play after each start.
		player = new MediaPlayer();
		// Clearing the code forces playSound to rewrite the cache file on the first play after
		// each start.
		lastExerciseCode = "";
	}

	@Override
	public void onStop() {
		super.onStop();
		// The player is released here and rebuilt in onStart, so playSound always uses a live
		// player while the fragment is started.
		player.release();
	}

	private View.OnClickListener playClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			playSound();
		}
	};
	
	/**
	 * Tapping a picture checks its radio button; the view tags "picture1" to "picture3" pick which
	 * one.
	 */
	private View.OnClickListener answerClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String tag = v.getTag().toString();
			if (tag.compareTo("picture1") == 0)
				answer1.setChecked(true);
			if (tag.compareTo("picture2") == 0)
				answer2.setChecked(true);
			if (tag.compareTo("picture3") == 0)
				answer3.setChecked(true);
		}
	};
	
	/**
	 * Makes the three radio buttons act as one choice by clearing all of them and then restoring
	 * the state of the one that changed.
	 */
	private CompoundButton.OnCheckedChangeListener answerRadioChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Any change enables confirm; displayExercise disables it again only after it clears
			// the buttons.
			btnConfirm.setEnabled(true);
			btnConfirm.setTextColor(Color.WHITE);
			answer1.setChecked(false);
			answer2.setChecked(false);
			answer3.setChecked(false);
			buttonView.setChecked(isChecked);
		}
	};
	
	private View.OnClickListener skipClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			continueExercise();
		}
	};
	
	private View.OnClickListener confirmClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Defaults to slot 0, so the first answer is assumed when neither the second nor the
			// third button is checked.
			int answer = 0;

			if (answer2.isChecked())
				answer = 1;
			else if (answer3.isChecked())
				answer = 2;

			if (correctAnswer == answer) {
				numCorrectAnswers++;
				// show message
				showAlertDialog(DIALOG_CORRECT);
			}
			else {
				// On a wrong answer the header and the two other answer rows are hidden, leaving
				// only the correct picture visible while the dialog shows; for example
				// correctAnswer 2 hides rows 1 and 2 and leaves row 3.
				headerText.setVisibility(View.GONE);
				if (correctAnswer == 0) {
					answerLayout2.setVisibility(View.GONE);
					answerLayout3.setVisibility(View.GONE);
				}
				else if (correctAnswer == 1) {
					answerLayout1.setVisibility(View.GONE);
					answerLayout3.setVisibility(View.GONE);
				}
				else {
					answerLayout1.setVisibility(View.GONE);
					answerLayout2.setVisibility(View.GONE);
				}
				// At level 0 there is no lower level, so the plain error dialog offers only
				// continue.
				numErrorAnswers++;
				if (level == 0) 
					showAlertDialog(DIALOG_ERROR);
				else
					showAlertDialog(DIALOG_ERROR_EXT);
			}

		}
	};
	
	private void setup() {
		// Loads the list only on first setup; after recreation the existing list and pictures are
		// shown again.
		if (exerciseList == null) {
			String locale = LanguageCoach.getInstance().getLocale();
			String topic = getArguments().getString("code", "");
			level = getArguments().getInt("level");
			exerciseList = new ArrayList<>();
			
			String topicSub = "";
			String[] args = new String[1];
			args[0] = String.valueOf(level);
			// A topic code other than "0" adds a filter on child codes: topic "4" matches codes
			// like "4.1", and the argument array grows to two values to match the extra
			// placeholder.
			if (!topic.equals("0")) {
				topicSub = "AND t1.code LIKE ? ";
				args = new String[2];
				args[0] = String.valueOf(level);
				args[1] = topic + ".%";
			}
			
			Lang lang = new Lang(getActivity(), locale, LanguageCoach.getInstance().getPath());
			exerciseList.clear();
			currentExerciseNum = 0;

			SQLiteDatabase db = DatabaseHelper.getReadableDatabase(lang.dbName);
			// The images database lives in the app's OBB directory and is attached as dbImages so
			// the phrase query can join on it and keep only phrases that have a first image.
			String imagesDb = String.format(Locale.getDefault(),"%s/%s", getActivity().getObbDir(), LanguageCoach.getInstance().getImagesDatabase());
			db.execSQL("ATTACH DATABASE '" + imagesDb + "' as dbImages");
			Cursor c = db.rawQuery(
					"SELECT t1.code, t1.source, t1.text FROM phrases t1 JOIN dbImages.images t2 ON t1.code = t2.code " +
					"WHERE t1.nesting = 3 AND t1.level = ? AND t2.image1 IS NOT NULL " +
					topicSub + "ORDER BY random()", args);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String phrase = c.getString(2);
				// Arabic phrases are passed through Util.arabicString before they are stored.
				if (locale.compareTo("ar") == 0)
					phrase = Util.arabicString(phrase);
				exerciseList.add(new Exercise(lang.dbName, c.getString(0), c.getString(1), phrase));
				c.moveToNext();
			}
			c.close();
			db.close();
						
			// Three distinct pictures are needed per question, so with fewer than three phrases
			// the activity is told with ACTION_3_PHRASES and nothing is displayed.
			if (exerciseList.size() < 3) {
				Bundle args_ = new Bundle();
				args_.putInt("action", ACTION_3_PHRASES);
				actionListener.OnAction(args_);
			} 
			else 
				displayExercise(false);
		}
		else if (currentExerciseNum < exerciseList.size()) // past the last exercise only the end dialog is left
			displayExercise(true);
	}

	/**
	 * With isStateRestore true the stored randomAnswers and correctAnswer are reused; otherwise
	 * new pictures are drawn.
	 */
	private void displayExercise(boolean isStateRestore) {
		scroll.scrollTo(0, 0);
		currentExercise = exerciseList.get(currentExerciseNum);
		// The title reads "n of total" with n one-based, so index 0 of 10 phrases shows as 1 of
		// 10.
		if (title != null)
			title.setText(String.format(Locale.getDefault(),"%d %s %d", currentExerciseNum + 1, getString(R.string.of), exerciseList.size()));
		else {
			Bundle args = new Bundle();
			args.putInt("action", ACTION_SET_TITLE);
			args.putString("title", (currentExerciseNum + 1) + " " + getString(R.string.of) + " " + exerciseList.size());
			actionListener.OnAction(args);
		}
		text1.setText(currentExercise.text);
		
		if (!isStateRestore)
			randomAnswers = getRandomAnswers();

		picture1.setImageBitmap(randomAnswers[0]);
		picture2.setImageBitmap(randomAnswers[1]);
		picture3.setImageBitmap(randomAnswers[2]);
		// Unchecking may run the radio listener and enable confirm, so the disable below must come
		// after these calls.
		answer1.setChecked(false);
		answer2.setChecked(false);
		answer3.setChecked(false);
		answerLayout1.setVisibility(View.VISIBLE);
		answerLayout2.setVisibility(View.VISIBLE);
		answerLayout3.setVisibility(View.VISIBLE);
		headerText.setVisibility(View.VISIBLE);
		// Semi-transparent white marks confirm as disabled until an answer is chosen.
		btnConfirm.setTextColor(Color.parseColor("#88FFFFFF"));
		btnConfirm.setEnabled(false);
	}

	/**
	 * Opens the images database, fills three picture slots, sets correctAnswer and
	 * correctAnswerText, and closes the database; if the database cannot be opened, the array
	 * stays all null and both fields keep their previous values.
	 */
	public Bitmap[] getRandomAnswers() {
		Bitmap[] images = new Bitmap[3];

		SQLiteDatabase db = DatabaseHelper.getReadableDatabase(LanguageCoach.getInstance().getImagesDatabase());
		if (db != null) {
			int i;
			// With exactly three phrases every picture is used in list order, and the slot whose
			// phrase equals the current one is correct.
			if (exerciseList.size() == 3) {
				for (i = 0; i < exerciseList.size(); i++) {
					images[i] = exerciseList.get(i).getPicture(db);
					if (currentExercise.phrase.equals(exerciseList.get(i).phrase))
						correctAnswer = i;
				}
			}
			else {
				// Otherwise three distinct indices other than the current one are drawn, with -1
				// meaning an empty slot; this needs at least four phrases, which setup guarantees
				// here.
				int[] x = { -1, -1, -1 };
				int n = 0;
				int j;
				Random r = new Random();
				while (n < 3) {
					int next = r.nextInt(exerciseList.size());
					// Skipping the current index keeps the correct picture out of the distractors.
					if (next == currentExerciseNum)
						continue;
					boolean isExists = false;
					for (j = 0; j < 3; j++)
						if (x[j] == next)
							isExists = true;
					if (!isExists) {
						x[n] = next;
						images[n] = exerciseList.get(next).getPicture(db);
						n++;
					}
				}
				// One of the three distractors is then overwritten by the current picture at a
				// random slot; for example, with five phrases, current 2 and draws 4, 0 and 1, a
				// correct slot of 1 gives pictures 4, current and 1, and correctAnswer 1.
				int correctPosition = r.nextInt(3);
				images[correctPosition] = currentExercise.getPicture(db);
				correctAnswer = correctPosition;
			}
			correctAnswerText = currentExercise.phrase;
			db.close();
		}
		return images;
	}

	private String getErrorMessage() {
		return getString(R.string.dialog_exercise_correct) + ":\n" + correctAnswerText;
	}

	private String getErrorExtMessage() {
		return getString(R.string.dialog_exercise_correct) + ":\n" + correctAnswerText + "\n\n" + getString(R.string.dialog_exercise_downgrade);
	}

	/**
	 * Fills the two format strings with the running correct and error counts.
	 */
	private String getFinishMessage() {
		return String.format(getString(R.string.dialog_exercise_end_correct), numCorrectAnswers) + "\n" +
		String.format(getString(R.string.dialog_exercise_end_error), numErrorAnswers);
	}

	/**
	 * Writes the current sound to sound.dat in the cache directory and plays it from there.
	 */
	private void playSound() {
		boolean isReady = true;

		// lastExerciseCode is updated only after a successful write, so a missing sound or a
		// failed write is retried on the next press and plays nothing this time.
		if (!lastExerciseCode.equals(currentExercise.code)) {
			byte[] sound = currentExercise.getSound();
			if (sound != null) {
				try (FileOutputStream fos = new FileOutputStream(getActivity().getCacheDir() +"/sound.dat")) {
					fos.write(sound);
				} catch (IOException e) {
					isReady = false;
				}
			} 
			else
				isReady = false;
			if (isReady)
				lastExerciseCode = currentExercise.code;
		}

		if (isReady) {
			try (FileInputStream fis = new FileInputStream(getActivity().getCacheDir() +"/sound.dat")) {
				// Reset lets one player take a new data source on each press; prepare is
				// synchronous, so start follows at once.
				player.reset();
				player.setDataSource(fis.getFD());
				player.prepare();
				player.start();
			} catch (IOException e) {
				Toast.makeText(getContext(), R.string.dialog_error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Moves to the next exercise or, after the last one, shows the end dialog with the totals.
	 */
	private void continueExercise() {
		currentExerciseNum++;
		if (currentExerciseNum < exerciseList.size())
			displayExercise(false);
		else
			showAlertDialog(DIALOG_END);
	}

	// LEVEL_DOWN lowers the exercise level, LEVEL_UP raises it
	private void continueExercise(int direction) {
		// Any other value only advances.
		if (direction == LEVEL_DOWN)
			currentExercise.update(level - 1);
		else if (direction == LEVEL_UP)
			currentExercise.update(level + 1);
		// The level change is applied to the exercise being left, before the index moves on.
		continueExercise();
	}

	/**
	 * The dialog cannot be cancelled, so the user must press a button, and each button drives the
	 * next step of the quiz.
	 */
	private void showAlertDialog(int id) {
		DialogFragment alertDialog = FragmentLearnFour.AlertDialogFragment.newInstance(id);
		alertDialog.setCancelable(false);
		alertDialog.show(getFragmentManager(), "dialog");
	}

	/**
	 * Static nested dialog with an empty constructor so the framework can recreate it; each button
	 * looks up the quiz fragment by TAG, so the quiz must have been added with that tag.
	 */
	public static class AlertDialogFragment extends DialogFragment {
		
		public AlertDialogFragment() {
			
		}
		
		public static AlertDialogFragment newInstance(int id) {
			AlertDialogFragment frag = new AlertDialogFragment();
			Bundle args = new Bundle();
			args.putInt("id", id);
			frag.setArguments(args);
			return frag;
		}
		
		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Correct offers yes to raise the level or no to just continue, error offers continue,
			// extended error offers yes to lower the level or no, and any other id shows the
			// totals with a finish button.
			int dialog_id = getArguments().getInt("id");
			
			if (dialog_id == DIALOG_ERROR)
				return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_exercise_error)
				.setMessage(
						((info.telsavo.LanguageCoach.FragmentLearnFour) getFragmentManager().findFragmentByTag(
								info.telsavo.LanguageCoach.FragmentLearnFour.TAG)).getErrorMessage())
								.setNeutralButton(R.string.dialog_continue, new Dialog.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										info.telsavo.LanguageCoach.FragmentLearnFour fragment = (info.telsavo.LanguageCoach.FragmentLearnFour) 
										getActivity().getSupportFragmentManager().findFragmentByTag(TAG);
										fragment.continueExercise();
									}
								}).create();
			else if (dialog_id == DIALOG_ERROR_EXT)
				return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_exercise_error)
				.setMessage(
						((info.telsavo.LanguageCoach.FragmentLearnFour) getFragmentManager().findFragmentByTag(
								info.telsavo.LanguageCoach.FragmentLearnFour.TAG)).getErrorExtMessage())
								.setPositiveButton(R.string.btn_yes, new Dialog.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										info.telsavo.LanguageCoach.FragmentLearnFour fragment = (info.telsavo.LanguageCoach.FragmentLearnFour) 
										getFragmentManager().findFragmentByTag(info.telsavo.LanguageCoach.FragmentLearnFour.TAG);
										fragment.continueExercise(LEVEL_DOWN);
									}
								}).setNegativeButton(R.string.btn_no, new Dialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								info.telsavo.LanguageCoach.FragmentLearnFour fragment = (info.telsavo.LanguageCoach.FragmentLearnFour) 
								getFragmentManager().findFragmentByTag(
										info.telsavo.LanguageCoach.FragmentLearnFour.TAG);
								fragment.continueExercise();
							}
						}).create();
			else if (dialog_id == DIALOG_CORRECT)
				return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_exercise_correct)
				.setMessage(R.string.dialog_exercise_update)
				.setPositiveButton(R.string.btn_yes, new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						info.telsavo.LanguageCoach.FragmentLearnFour fragment = (info.telsavo.LanguageCoach.FragmentLearnFour) 
						getFragmentManager().findFragmentByTag(info.telsavo.LanguageCoach.FragmentLearnFour.TAG);
						fragment.continueExercise(LEVEL_UP);
					}
				})
				.setNegativeButton(R.string.btn_no, new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						info.telsavo.LanguageCoach.FragmentLearnFour fragment = (info.telsavo.LanguageCoach.FragmentLearnFour) 
						getFragmentManager().findFragmentByTag(info.telsavo.LanguageCoach.FragmentLearnFour.TAG);
						fragment.continueExercise();
					}
				})
				.create();
			else
				return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_exercise_end)
				.setMessage(
						((info.telsavo.LanguageCoach.FragmentLearnFour) getFragmentManager().findFragmentByTag(
								info.telsavo.LanguageCoach.FragmentLearnFour.TAG)).getFinishMessage())
								.setNeutralButton(R.string.btn_finish, new Dialog.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Finishing is passed to the host activity through the
										// quiz fragment's listener with ACTION_LEARN_FINISH.
										Bundle args = new Bundle();
										args.putInt("action", ACTION_LEARN_FINISH);
										info.telsavo.LanguageCoach.FragmentLearnFour fragment = (info.telsavo.LanguageCoach.FragmentLearnFour) 
										getFragmentManager().findFragmentByTag(info.telsavo.LanguageCoach.FragmentLearnFour.TAG);
										fragment.actionListener.OnAction(args);
									}
								}).create();
		}
	};
	
	/**
	 * Ends the quiz early by showing the end dialog with the counts so far; the tablet finish
	 * button calls it too.
	 */
	@Override
	public void actionFinishLearn() {
		showAlertDialog(DIALOG_END);
	}
}

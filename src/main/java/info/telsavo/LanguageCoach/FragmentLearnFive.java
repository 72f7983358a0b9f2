/*
 * A quiz screen that plays one phrase's sound and asks the learner to pick the matching picture
 * out of three. On the first setup it loads, in random order, the phrases at the given level that
 * have an image. It does this by joining the language database with an attached images database.
 * Confirming compares the checked radio position with correctAnswer and opens a non-cancelable
 * dialog, whose buttons find this fragment by TAG to advance, change the exercise level or finish.
 * The instance is retained, so the list, position, counters and drawn pictures survive view
 * recreation and are shown again. The host activity receives title, too-few-phrases and finish
 * requests through OnActionListener.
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

public class FragmentLearnFive extends Fragment implements ILearn, IConstants {

	public static final String TAG = "FragmentLearnFive";
	/**
	 * Dialog ids stored in AlertDialogFragment arguments; onCreateDialog treats DIALOG_END and any
	 * other unmatched id as the summary dialog.
	 */
	private static final int DIALOG_CORRECT = 0;
	private static final int DIALOG_ERROR = 1;
	private static final int DIALOG_ERROR_EXT = 2;
	private static final int DIALOG_END = 3;
	/**
	 * currentExerciseNum indexes exerciseList and may reach its size once the last exercise is
	 * done; correctAnswer is the 0 to 2 slot of the right picture in randomAnswers.
	 */
	private int currentExerciseNum, level, correctAnswer, numCorrectAnswers, numErrorAnswers;
	/**
	 * Code of the exercise whose sound was last written to the cache file, so replaying the same
	 * exercise skips rewriting it.
	 */
	private String lastExerciseCode = "", correctAnswerText;
	private ArrayList<Exercise> exerciseList;
	/**
	 * The three pictures on screen, kept so a recreated view can show the same layout that
	 * correctAnswer refers to.
	 */
	private Bitmap[] randomAnswers;
	/**
	 * Created in onStart and released in onStop, so it is only usable between those calls.
	 */
	private MediaPlayer player;
	private Exercise currentExercise;
	private View headerText;
	private TextView title;
	private ImageView picture1, picture2, picture3;
	private RadioButton answer1, answer2, answer3;
	private Button btnConfirm;
	private LinearLayout answerLayout1, answerLayout2, answerLayout3;
	private ScrollView scroll;
    private OnActionListener actionListener;

	private View.OnClickListener playClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			playSound();
		}
	};
	
	/**
	 * A tap on a picture checks the radio button of the same slot, and the radio listener below
	 * then handles the exclusive selection.
	 */
	private View.OnClickListener answerClickListener = new View.OnClickListener() {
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
	 * The final setChecked runs after the nested callbacks that the three clears trigger, so the
	 * touched button ends in the state it was changed to. The other buttons end unchecked. Confirm
	 * is enabled on any change, even an uncheck.
	 */
	private CompoundButton.OnCheckedChangeListener answerRadioChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			btnConfirm.setEnabled(true);
			btnConfirm.setTextColor(Color.WHITE);
			answer1.setChecked(false);
			answer2.setChecked(false);
			answer3.setChecked(false);
			buttonView.setChecked(isChecked);
		}
	};
	
	/**
	 * Skipping advances without counting the exercise as correct or wrong.
	 */
	private View.OnClickListener skipClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			continueExercise();
		}
	};

	private View.OnClickListener confirmClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Maps the checked radio to slot 0, 1 or 2; with none checked the value stays 0, but
			// confirm stays disabled until a radio changes.
			int answer = 0;
			if (answer2.isChecked())
				answer = 1;
			else if (answer3.isChecked())
				answer = 2;
			if (correctAnswer == answer) {
				numCorrectAnswers++;
				showAlertDialog(DIALOG_CORRECT);
			} else {
				// Hides the header and both wrong slots so only the correct picture stays visible
				// behind the dialog; displayExercise makes them visible again.
				headerText.setVisibility(View.GONE);
				if (correctAnswer == 0) {
					answerLayout2.setVisibility(View.GONE);
					answerLayout3.setVisibility(View.GONE);
				} else if (correctAnswer == 1) {
					answerLayout1.setVisibility(View.GONE);
					answerLayout3.setVisibility(View.GONE);
				} else {
					answerLayout1.setVisibility(View.GONE);
					answerLayout2.setVisibility(View.GONE);
				}
				numErrorAnswers++;
				// At level 0 the wrong-answer dialog only continues; above it, the extended dialog
				// also offers lowering the level.
				if (level == 0)
					showAlertDialog(DIALOG_ERROR);
				else
					showAlertDialog(DIALOG_ERROR_EXT);
			}
		}
	};

	/**
	 * Shared by skip and the dialog buttons; after the last exercise the index equals the list
	 * size, which setup checks to avoid redisplaying.
	 */
	private void continueExercise() {
		currentExerciseNum++;
		if (currentExerciseNum < exerciseList.size())
			displayExercise(false);
		else
			showAlertDialog(DIALOG_END);
	}

	/**
	 * LEVEL_UP raises the exercise level and LEVEL_DOWN lowers it; any other value leaves it unchanged. The
	 * exercise advances in every case.
	 */
	private void continueExercise(int direction) {
		// The new level is derived from the session level read from the arguments, e.g. level 2
		// gives 1 on LEVEL_DOWN and 3 on LEVEL_UP.
		if (direction == LEVEL_DOWN)
			currentExercise.update(level - 1);
		else if (direction == LEVEL_UP)
			currentExercise.update(level + 1);
		continueExercise();
	}

	/**
	 * With random true the stored pictures and correctAnswer are reused; with false a new set is
	 * drawn for the current exercise.
	 */
	private void displayExercise(boolean random) {
		scroll.scrollTo(0, 0);
		currentExercise = exerciseList.get(currentExerciseNum);
		// The title view only exists on tablets; otherwise the "n of total" text goes to the host
		// as an ACTION_SET_TITLE request.
		if (title != null) {
			String number = String.format(Locale.getDefault(), "%d %s %d", currentExerciseNum + 1,
					getString(R.string.of), exerciseList.size());
			title.setText(number);
		} else {
			Bundle args = new Bundle();
			args.putInt("action", ACTION_SET_TITLE);
			args.putString("title", (currentExerciseNum + 1) + " " + getString(R.string.of) + " " + exerciseList.size());
			actionListener.OnAction(args);
		}
		if (!random)
			randomAnswers = getRandomAnswers();
		picture1.setImageBitmap(randomAnswers[0]);
		picture2.setImageBitmap(randomAnswers[1]);
		picture3.setImageBitmap(randomAnswers[2]);
		answer1.setChecked(false);
		answer2.setChecked(false);
		answer3.setChecked(false);
		answerLayout1.setVisibility(View.VISIBLE);
		answerLayout2.setVisibility(View.VISIBLE);
		answerLayout3.setVisibility(View.VISIBLE);
		headerText.setVisibility(View.VISIBLE);
		// Confirm starts dimmed and disabled until the learner checks a radio.
		btnConfirm.setTextColor(Color.parseColor("#88FFFFFF"));
		btnConfirm.setEnabled(false);
	}
	
	/**
	 * Message of the extended wrong-answer dialog; correctAnswerText is set when the pictures are
	 * drawn.
	 */
	private String getErrorExtMessage() {
		return getString(R.string.dialog_exercise_correct) + ":\n" + correctAnswerText + "\n\n"
				+ getString(R.string.dialog_exercise_downgrade);
	}

	private String getErrorMessage() {
		return getString(R.string.dialog_exercise_correct) + ":\n" + correctAnswerText;
	}

	/**
	 * Each resource string is used as a format with one count, correct answers first and wrong
	 * answers second.
	 */
	private String getFinishMessage() {
		return String.format(getString(R.string.dialog_exercise_end_correct), numCorrectAnswers)
				+ "\n" + String.format(getString(R.string.dialog_exercise_end_error), numErrorAnswers);
	}

	/**
	 * Writes the current exercise's sound bytes to sound.dat in the cache directory only when the
	 * exercise changed, then plays that file. If the bytes are null or the write fails, nothing
	 * plays and lastExerciseCode is left alone, so the next tap tries the write again.
	 */
	private void playSound() {
		boolean status = true;
		if (lastExerciseCode.equals(currentExercise.code) == false) {
			byte[] b = currentExercise.getSound();
			if (b != null) {
				try (FileOutputStream fos = new FileOutputStream(getActivity().getCacheDir() + "/sound.dat")) {
					fos.write(b);
				} catch (IOException e) {
					status = false;
				}
			} else
				status = false;
			if (status)
				lastExerciseCode = currentExercise.code;
		}
		if (status) {
			try (FileInputStream fis = new FileInputStream(getActivity().getCacheDir() + "/sound.dat")) {
				// reset returns the reused player to its idle state, which setDataSource requires
				// before loading the new file.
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
	 * The list is built only on the first call; on later calls, for a retained instance with a new
	 * view, the current exercise is just redrawn.
	 */
	private void setup() {
		if (exerciseList == null) {
			String selectedLangCode = LanguageCoach.getInstance().getLocale();
			String startCode = getArguments().getString("code", "");
			level = getArguments().getInt("level");
			String selection = "";
			String[] args = new String[]{ String.valueOf(level) };
			// A start code of "0" takes every phrase of the level; any other code matches its
			// children, e.g. "4" gives the pattern "4.%", matching "4.1" or "4.12".
			if (startCode.equals("0") == false) {
				selection = "AND t1.code LIKE ? ";
				args = new String[]{ String.valueOf(level), startCode + ".%" };
			}
			exerciseList = new ArrayList<>();
			Lang lang = new Lang(getActivity(), selectedLangCode, LanguageCoach.getInstance().getPath());
			exerciseList.clear();
			currentExerciseNum = 0;
			SQLiteDatabase db = DatabaseHelper.getReadableDatabase(lang.dbName);
			// The images database is attached as dbImages so the query can drop phrases whose
			// image1 is null.
			db.execSQL("ATTACH DATABASE '" + String.format(Locale.getDefault(), "%s/%s", getActivity().getObbDir(),
					LanguageCoach.getInstance().getImagesDatabase()) + "' as dbImages");
			Cursor c = db.rawQuery("SELECT t1.code, t1.source, t1.text " +
					"FROM phrases t1 JOIN dbImages.images t2 ON t1.code = t2.code " +
					"WHERE t1.nesting = 3 AND t1.level = ? AND t2.image1 IS NOT NULL " + selection + "ORDER BY random()", args);
			c.moveToFirst();
			while (c.isAfterLast() == false) {
				String phrase;
				// Arabic phrases go through Util.arabicString before being stored in the exercise.
				if (selectedLangCode.compareTo("ar") == 0)
					phrase = Util.arabicString(c.getString(2));
				else
					phrase = c.getString(2);
				exerciseList.add(new Exercise(lang.dbName, c.getString(0), c.getString(1), phrase));
				c.moveToNext();
			}
			c.close();
			db.close();
			// Three different pictures are needed, so with fewer phrases the host receives
			// ACTION_3_PHRASES and no exercise is shown.
			if (exerciseList.size() < 3) {
				Bundle args2 = new Bundle();
				args2.putInt("action", ACTION_3_PHRASES);
				actionListener.OnAction(args2);
			} else
				displayExercise(false);
		} else if (currentExerciseNum < exerciseList.size()) {
			// Second pass after recreation: reuse the stored pictures so the layout and
			// correctAnswer stay in step. Past the last exercise only the end dialog is left.
			displayExercise(true);
		}
	}

	/**
	 * Not cancelable, so the dialog is only left through a button, and each button advances or
	 * finishes.
	 */
	private void showAlertDialog(int id) {
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(id);
		dialog.setCancelable(false);
		dialog.show(getFragmentManager(), "dialog");
	}

	@Override
	public void actionFinishLearn() {
		showAlertDialog(DIALOG_END);
	}

	/**
	 * Hilfsklasse zur Darstellung eines Alert-Dialogs
	 */
	public static class AlertDialogFragment extends DialogFragment {

		/**
		 * The id is kept in the arguments so the system can rebuild the dialog after recreation.
		 */
		public static AlertDialogFragment newInstance(int id) {
			AlertDialogFragment dialog = new AlertDialogFragment();
			Bundle args = new Bundle();
			args.putInt("id", id);
			dialog.setArguments(args);
			return dialog;
		}

		@NonNull
        @Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Each message and button looks up the quiz fragment by TAG when it runs, so the
			// fragment must be added under TAG.
			int id = getArguments().getInt("id");
			if (id == DIALOG_ERROR) {
				// Triggered when the exercise was answered wrong
				return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dialog_exercise_error)
					.setMessage(((FragmentLearnFive) getFragmentManager().findFragmentByTag(TAG)).getErrorMessage())
					.setNeutralButton(R.string.dialog_continue, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((FragmentLearnFive) getActivity().getSupportFragmentManager()
									.findFragmentByTag(TAG)).continueExercise();
						}
				    })
				    .create();
			} else if (id == DIALOG_ERROR_EXT) {
				// Triggered when the exercise was answered wrong above level zero
				return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dialog_exercise_error)
					.setMessage(((FragmentLearnFive) getFragmentManager().findFragmentByTag(TAG)).getErrorExtMessage())
					.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((FragmentLearnFive) getFragmentManager().findFragmentByTag(TAG)).continueExercise(LEVEL_DOWN);
						}
					})
					.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((FragmentLearnFive) getFragmentManager().findFragmentByTag(TAG)).continueExercise();
						}
					})
				    .create();
			} else if (id == DIALOG_CORRECT) {
				// Triggered when the exercise was answered correct
				return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dialog_exercise_correct)
					.setMessage(R.string.dialog_exercise_update)
					.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((FragmentLearnFive) getFragmentManager().findFragmentByTag(TAG)).continueExercise(LEVEL_UP);
						}
					})
					.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((FragmentLearnFive) getFragmentManager().findFragmentByTag(TAG)).continueExercise();
						}
					})
				    .create();
			} else {
				// Otherwise display a summary
				return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dialog_exercise_end)
					.setMessage(((FragmentLearnFive) getFragmentManager().findFragmentByTag(TAG)).getFinishMessage())
					.setNeutralButton(R.string.btn_finish, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The finish request is forwarded to the host through the fragment's
							// listener.
							Bundle args = new Bundle();
							args.putInt("action", ACTION_LEARN_FINISH);
							((FragmentLearnFive) getFragmentManager().findFragmentByTag(TAG)).actionListener.OnAction(args);
						}
				    })
				    .create();
			}
		}
	}

	/**
	 * With exactly three exercises, all three pictures are shown in list order and the slot whose
	 * phrase equals the current one is correct. Otherwise it draws three distinct indexes other
	 * than the current one and overwrites a random slot with the current picture. For example,
	 * with five exercises, current 2, and draws 4, 2, 0, 4, 1, the slots are {4, 0, 1}. A result
	 * of 1 then gives [pic4, current, pic1] with correctAnswer 1.
	 */
	public Bitmap[] getRandomAnswers() {
		Bitmap[] list = new Bitmap[3];
		SQLiteDatabase db = DatabaseHelper.getReadableDatabase(LanguageCoach.getInstance().getImagesDatabase());
		// If the images database cannot be opened, the three slots stay null and correctAnswer and
		// correctAnswerText keep their previous values.
		if (db != null) {
			if (exerciseList.size() == 3) {
				// Display all items
				for (int i = 0; i < exerciseList.size(); i++) {
					list[i] = exerciseList.get(i).getPicture(db);
					if (currentExercise.phrase.equals(exerciseList.get(i).phrase))
						correctAnswer = i;
				}
			} else {
				// -1 marks an empty slot and can never equal a drawn index.
				int[] random = new int[]{ -1, -1, -1 };
				Random rand = new Random();
				for (int i = 0; i < 3;) {
					int index = rand.nextInt(exerciseList.size());
					// The current exercise is excluded here because its picture is placed
					// afterwards into the slot chosen by result.
					if (index != currentExerciseNum) {
						boolean found = false;
						for (int q = 0; q < 3; q++)
							if (random[q] == index) {
								found = true;
								break;
							}
						if (!found) {
							random[i] = index;
							list[i] = exerciseList.get(index).getPicture(db);
							i++;
						}
					}
				}
				int result = rand.nextInt(3);
				list[result] = currentExercise.getPicture(db);
				correctAnswer = result;
			}
			correctAnswerText = currentExercise.phrase;
			db.close();
		}
		return list;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setup();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host must be an Activity that implements OnActionListener, since every title,
		// too-few-phrases and finish request goes through it.
		if (!(context instanceof Activity)) {
            throw new RuntimeException("Fragment not implemented in context");
        }

        Activity activity = (Activity) context;
        try {
            actionListener = (OnActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Parent must implement On...SelectedListener");
        }

		// The retained instance keeps its fields across activity recreation, while onCreateView
		// still runs again and rebinds every view field.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.learn_five, container, false);
		view.findViewById(R.id.btnSkip).setOnTouchListener(Util.btnTouchListener);
		view.findViewById(R.id.btnSkip).setOnClickListener(skipClickListener);
		btnConfirm = view.findViewById(R.id.btnConfirm);
		btnConfirm.setOnTouchListener(Util.btnTouchListener);
		btnConfirm.setOnClickListener(confirmClickListener);
		ImageButton btnPlay = view.findViewById(R.id.btnPlay);
		btnPlay.setOnTouchListener(Util.btnTouchListener);
		btnPlay.setOnClickListener(playClickListener);
		scroll = view.findViewById(R.id.scroll);
		headerText = view.findViewById(R.id.textHeader);
		answer1 = view.findViewById(R.id.answer1);
		answer2 = view.findViewById(R.id.answer2);
		answer3 = view.findViewById(R.id.answer3);
		answer1.setOnCheckedChangeListener(answerRadioChangeListener);
		answer2.setOnCheckedChangeListener(answerRadioChangeListener);
		answer3.setOnCheckedChangeListener(answerRadioChangeListener);
		picture1 = view.findViewById(R.id.picture1);
		picture2 = view.findViewById(R.id.picture2);
		picture3 = view.findViewById(R.id.picture3);
		picture1.setOnClickListener(answerClickListener);
		picture2.setOnClickListener(answerClickListener);
		picture3.setOnClickListener(answerClickListener);
		answerLayout1 = view.findViewById(R.id.answerLayout1);
		answerLayout2 = view.findViewById(R.id.answerLayout2);
		answerLayout3 = view.findViewById(R.id.answerLayout3);
		// Tablets show an in-layout title and a finish button that opens the summary dialog; on
		// other devices the title goes to the host.
		if (LanguageCoach.getInstance().isTablet()) {
			view.findViewById(R.id.layoutTitle).setVisibility(View.VISIBLE);
			title = view.findViewById(R.id.title);
			view.findViewById(R.id.btnLearnFinish).setVisibility(View.VISIBLE);
			view.findViewById(R.id.btnLearnFinish).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					actionFinishLearn();
				}
			});
		}
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// A fresh player for each start, paired with the release in onStop; clearing the code
		// makes the first play rewrite the sound file.
		player = new MediaPlayer();
		lastExerciseCode = "";
	}

	/**
	 * The player created in onStart is released here.
	 */
	@Override
	public void onStop() {
		super.onStop();
		player.release();
	}

	/**
	 * Receives action bundles keyed "action"; ACTION_SET_TITLE also carries a "title" string.
	 */
	public interface OnActionListener {
		void OnAction(Bundle vars);
	}
}

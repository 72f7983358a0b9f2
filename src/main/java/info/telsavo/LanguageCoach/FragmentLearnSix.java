/*
 * A listen-and-type exercise screen. It loads a shuffled set of phrases from the language
 * database, filtered by level and an optional code prefix and joined with an attached images
 * database, then plays each phrase's sound and grades the typed answer by character overlap. setup
 * runs from onActivityCreated and builds the list only once; since the instance is retained, a
 * recreated view reuses the list and redisplays the current exercise. Confirm counts the answer as
 * correct or wrong and opens a non-cancelable dialog; the nested dialog fragment finds this
 * fragment by TAG and calls continueExercise, which advances the index and finally opens the end
 * dialog. The host activity must implement OnActionListener and must add this fragment under TAG
 * for the dialog callbacks to reach it.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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

public class FragmentLearnSix extends Fragment implements IConstants, ILearn
{
	public static final String TAG = "FragmentLearnSix";
	/**
	 * Dialog ids are stored in AlertDialogFragment's arguments and read back in onCreateDialog;
	 * any id other than the first three falls through to the end dialog.
	 */
	private static final int DIALOG_CORRECT = 0;
	private static final int DIALOG_ERROR = 1;
	private static final int DIALOG_ERROR_EXT = 2;
	private static final int DIALOG_END = 3;

	public interface OnActionListener 
	{
		void OnAction(Bundle bundle);
	}

	/**
	 * Set to the host activity in onAttach; it receives the title, too-few-phrases and finish
	 * actions as bundles.
	 */
	private OnActionListener actionListener;
	private Exercise currentExercise;
	/**
	 * Code of the exercise whose sound is in the cache file sound.dat; an empty value means
	 * nothing is cached yet, so the next play writes the file.
	 */
	private String lastExerciseCode = "";
	private ArrayList<Exercise> exerciseList;
	/**
	 * Read from the arguments in setup; used to select phrases and as the base for the level
	 * change of plus or minus one. At 0, a wrong answer gets the plain error dialog with no
	 * downgrade offer.
	 */
	private int level;
	private TextView title;			// Планшет!
	private Button btnConfirm;

	private MediaPlayer player;
	private EditText userText;									// Поле ввода текста
	/**
	 * These counters appear in the finish message; setup builds the list only once, so nothing
	 * resets them.
	 */
	private int numErrorAnswers;
	private int numCorrectAnswers;
	private int currentExerciseNum;								// Номер текущего упражнения (0..exerciseList.size()-1)
	/**
	 * Copy of the current exercise's text, used both for grading and for the error dialogs.
	 */
	private String correctAnswerText;

	// Показать текущее упражнение
	private void displayExercise(boolean repeat)
	{
		// Indexes the list directly, so callers must keep currentExerciseNum below the list size;
		// continueExercise and setup check this first.
		currentExercise = exerciseList.get(currentExerciseNum);
		correctAnswerText = currentExercise.text;

		// Tablets show the counter in their own title row; on phones the same text goes to the
		// host as ACTION_SET_TITLE. For example, the third of ten exercises shows 3, the "of"
		// string, then 10.
		if(title != null)												// Планшет
			title.setText(String.format(Locale.getDefault(), "%d %s %d", (currentExerciseNum + 1), getString(R.string.of), exerciseList.size()));
		else
		{
			Bundle bundle = new Bundle();
			bundle.putInt("action", ACTION_SET_TITLE);
			bundle.putString("title", (currentExerciseNum + 1) + " " + getString(R.string.of) + " " + exerciseList.size());
			actionListener.OnAction(bundle);
		}

		// repeat is true only when a retained fragment redisplays after its view is recreated, and
		// then the field's text is not cleared.
		if(!repeat)
			userText.setText("");
	}

	// Продолжить упражнения
	private void continueExercise()
	{
		// The index is incremented first; after the last exercise it equals the list size, the end
		// dialog opens, and setup will not redisplay.
		currentExerciseNum++;
		if(currentExerciseNum < exerciseList.size())
			displayExercise(false);
		else
			showAlertDialog(DIALOG_END);
	}

	// Продолжить упражнения
	private void continueExercise(int direction)
	{
		// Yes in the extended error dialog lowers the exercise level by one. Yes in the correct
		// dialog raises it by one. Every other path only moves on without
		// updating.
		if(direction == LEVEL_DOWN)
			currentExercise.update(level - 1);						// Если неправильно и нажали ДА
		else if(direction == LEVEL_UP)
			currentExercise.update(level + 1);						// Если правильно и нажали ДА

		continueExercise();
	}

	private String getErrorMessage()
	{
		return getString(R.string.dialog_exercise_correct) + ":" + "\n" + correctAnswerText;
	}

	private String getErrorExtMessage()
	{
		return getString(R.string.dialog_exercise_correct) + ":" + "\n" + correctAnswerText + "\n\n" + getString(R.string.dialog_exercise_downgrade);
	}

	private String getFinishMessage()
	{
		// Each format string takes one integer count.
		return String.format(getString(R.string.dialog_exercise_end_correct), numCorrectAnswers) + "\n" +
			   String.format(getString(R.string.dialog_exercise_end_error), numErrorAnswers);
	}

	// Процент совпадения
	private float getOverlap(String user, String correct)
	{
		// Compares position by position after lowercasing and removing . , ! and ?; past the end
		// of the shorter string the padding "@" is used, so missing or extra characters count as
		// mismatches. Example: "Helo" against "Hello!" gives "helo" against "hello"; h, e and l
		// match, then o/l and @/o do not, so the result is 3/5 = 60. A single dropped character
		// shifts every later position. If both strings are empty after stripping, 0/0 gives NaN,
		// which fails the 80 check.
		float matching = 0;
		String char1, char2;

		user = user.toLowerCase(Locale.getDefault()).replaceAll("[.,!?]", "");
		correct = correct.toLowerCase(Locale.getDefault()).replaceAll("[.,!?]", "");

		int length = Math.max(user.length(), correct.length());
		for(int i = 0; i < length; i++)
		{
			if(user.length() > i)
				char1 = user.substring(i, i + 1);
			else
				char1 = "@";
			if(correct.length() > i)
				char2 = correct.substring(i, i + 1);
			else
				char2 = "@";

			if(char1.equals(char2))
				matching++;
		}

		return (matching/(float)length) * 100;
	}

	// Проиграть запись
	private void playSound()
	{
		// Replays the cached file when it already holds this exercise's sound; otherwise writes
		// the exercise's bytes there first. A null sound or a failed write plays nothing and shows
		// no message.
		if(lastExerciseCode.equals(currentExercise.code))
		{
			try(FileInputStream fis = new FileInputStream(getActivity().getCacheDir() + "/sound.dat"))
			{
				// reset clears the previous source so setDataSource can be called again; prepare
				// runs synchronously before start.
				player.reset();
				player.setDataSource(fis.getFD());
				player.prepare();
				player.start();
			}
			catch(IOException e)
			{
				Toast.makeText(getContext(), R.string.dialog_error, Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			boolean write = true;
			// getSound may return null, which leaves write false.
			byte[] buffer = currentExercise.getSound();

			if(buffer != null)
			{
				try(FileOutputStream fos = new FileOutputStream(getActivity().getCacheDir() + "/sound.dat"))
				{
					fos.write(buffer);
				}
				catch(IOException e)
				{
					write = false;
				}
			}
			else
				write = false;

			if(write)
			{
				// The code is recorded only when the file was written, so a later replay for this
				// exercise takes the read-only branch.
				lastExerciseCode = currentExercise.code;

				try(FileInputStream fis = new FileInputStream(getActivity().getCacheDir() + "/sound.dat"))
				{
					player.reset();
					player.setDataSource(fis.getFD());
					player.prepare();
					player.start();
				} catch(IOException e)
				{
					Toast.makeText(getContext(), R.string.dialog_error, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	// Кнопка озвучивания
	private View.OnClickListener playClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			playSound();
		}
	};

	// Контроль кнопки ПОДТВЕРДИТЬ
	private TextWatcher textWatcher = new TextWatcher()
	{
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after)		{}
		@Override public void onTextChanged(CharSequence s, int start, int before, int count)			{}

		@Override
		public void afterTextChanged(Editable edit)
		{
			String str = edit.toString();

			// Confirm is enabled only while the field has text; 0x88FFFFFF is white at about half
			// opacity for the disabled look.
			if(str.length() > 0)
			{
				btnConfirm.setEnabled(true);
				btnConfirm.setTextColor(Color.WHITE);
			}
			else
			{
				btnConfirm.setEnabled(false);
				btnConfirm.setTextColor(0x88FFFFFF);	// TODO из xml цвета
			}
		}
	};

	// Кнопка ПРОПУСТИТЬ
	private View.OnClickListener skipClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Skip moves on without counting the answer and without changing the level.
			continueExercise();
		}
	};

	// Кнопка ПОДТВЕРДИТЬ
	private View.OnClickListener confirmClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			float overlap = getOverlap(userText.getText().toString(), correctAnswerText);

			// Using the example above, 60 percent is below this threshold and counts as wrong.
			if(overlap >= 80)						// 80%
			{
				// правильно
				numCorrectAnswers++;
				showAlertDialog(DIALOG_CORRECT);
			}
			else
			{
				// неправильно
				numErrorAnswers++;

				// Level 0 cannot go lower, so only the dialog with no downgrade offer is shown.
				if(level == 0)
					showAlertDialog(DIALOG_ERROR);
				else
					showAlertDialog(DIALOG_ERROR_EXT);
			}
		}
	};

	private void showAlertDialog(int id)
	{
		DialogFragment dlgFragment = AlertDialogFragment.newInstance(id);
		// The dialog cannot be dismissed, so the user must press a button, and its callback is the
		// only way on to the next exercise.
		dlgFragment.setCancelable(false);
		dlgFragment.show(getFragmentManager(), "dialog");
	}

	// Обеспечивает связь с Activity
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// The context must be an Activity that also implements OnActionListener, or attaching
		// fails with an exception.
		if(!(context instanceof Activity))
			throw new RuntimeException("Fragment not implemented in context");
		Activity parent = (Activity)context;

		// This makes sure that the host activity has implemented the callback interface
		// If not, it throws an exception
		try
		{
			actionListener = (OnActionListener)parent;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException("Parent must implement On...SelectedListener");
		}

		// The retained instance keeps the list, index and counters across configuration changes,
		// which lets setup take its redisplay branch.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View mainView = inflater.inflate(R.layout.learn_six, container, false);

		mainView.findViewById(R.id.btnSkip).setOnTouchListener(Util.btnTouchListener);
		mainView.findViewById(R.id.btnSkip).setOnClickListener(skipClickListener);

		btnConfirm = (Button)mainView.findViewById(R.id.btnConfirm);
		btnConfirm.setOnTouchListener(Util.btnTouchListener);
		btnConfirm.setOnClickListener(confirmClickListener);

		ImageButton imageBtn = (ImageButton)mainView.findViewById(R.id.btnPlay);
		imageBtn.setOnTouchListener(Util.btnTouchListener);
		imageBtn.setOnClickListener(playClickListener);

		userText = (EditText) mainView.findViewById(R.id.userText);
		userText.requestFocus();
		userText.addTextChangedListener(textWatcher);

		// Only tablets get the visible title row and finish button; on phones the host supplies
		// the title and calls actionFinishLearn from ILearn.
		if(LanguageCoach.getInstance().isTablet())			// Планшет
		{
			mainView.findViewById(R.id.layoutTitle).setVisibility(View.VISIBLE);
			title = (TextView)mainView.findViewById(R.id.title);

			mainView.findViewById(R.id.btnLearnFinish).setVisibility(View.VISIBLE);
			mainView.findViewById(R.id.btnLearnFinish).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					actionFinishLearn();
				}
			});
		}

		return mainView;
	}

	@Override
	public void actionFinishLearn()
	{
		// Ends the session at any point by showing the end dialog with the counts so far.
		showAlertDialog(DIALOG_END);
	}

	// Заполнить список из базы
	private void setup()
	{
		// A retained instance already has its list, so the database is queried only on the first
		// call.
		if(exerciseList == null)		// Сделать выборку: уровень + фильтр
		{
			String locale = LanguageCoach.getInstance().getLocale();
			String filterCode = getArguments().getString("code", "");
			level = getArguments().getInt("level");

			exerciseList = new ArrayList<>();

			String filter = "";
			String[] selectionArgs = new String[]{
					String.valueOf(level)
			};

			// A code of "0" means no filter; any other code keeps only phrase codes beginning with
			// that code and a dot. For example, "12" matches "12.3".
			if(!filterCode.equals("0"))
			{
				filter = "AND t1.code LIKE ? ";
				selectionArgs = new String[]{
						String.valueOf(level),
						filterCode + ".%"
				};
			}

			Cursor cursor;
			Lang lang = new Lang(getActivity(), locale, LanguageCoach.getInstance().getPath());

			exerciseList.clear();
			currentExerciseNum = 0;

			SQLiteDatabase db = DatabaseHelper.getReadableDatabase(lang.dbName);

			// Подключаем базу с картинками
			String dbImages = String.format(Locale.getDefault(), "%s/%s", getActivity().getObbDir(), LanguageCoach.getInstance().getImagesDatabase());
			// The images database sits in the OBB directory and is attached under the alias
			// dbImages, so the query can join phrases with their images.
			db.execSQL("ATTACH DATABASE '" + dbImages + "' as dbImages");

			// Выборка фраз для упражнений
			cursor = db.rawQuery("SELECT t1.code, t1.source, t1.text FROM phrases t1 " +
									"JOIN dbImages.images t2 ON t1.code = t2.code " +
								 "WHERE t1.nesting = 3 AND t1.level = ? AND t2.image1 IS NOT NULL " + filter +
								 "ORDER BY random()", selectionArgs);

			for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
			{
				String text;

				// Arabic text goes through Util.arabicString before storage; other locales keep
				// the raw text.
				if(locale.compareTo("ar") == 0)
					text = Util.arabicString(cursor.getString(2));
				else
					text = cursor.getString(2);

				exerciseList.add(new Exercise(lang.dbName, cursor.getString(0), cursor.getString(1), text));
			}

			cursor.close();
			db.close();

			// With fewer than three phrases no exercise is shown; the host gets ACTION_3_PHRASES
			// instead.
			if(exerciseList.size() < 3)
			{
				Bundle bundle = new Bundle();
				bundle.putInt("action", ACTION_3_PHRASES);
				actionListener.OnAction(bundle);
			}
			else
				displayExercise(false);
		}
		else if (currentExerciseNum < exerciseList.size()) // past the last exercise only the end dialog is left
			displayExercise(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// While this screen is shown, the volume keys control the music stream that the player
		// uses.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setup();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The player lives from onStart to onStop. lastExerciseCode is cleared so the first play
		// after starting rewrites sound.dat.
		player = new MediaPlayer();
		lastExerciseCode = "";
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The keyboard is toggled on every resume for the field that was focused in onCreateView.
		InputMethodManager imm = ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
		if(imm != null)
			imm.toggleSoftInput(0, 1);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// The player is released here and recreated in onStart, so it is usable only between those
		// two calls.
		player.release();
	}

	/**
	 * A static nested dialog that the system can recreate. It stores only the dialog id in its
	 * arguments and reaches the exercise fragment through the fragment manager by TAG.
	 */
	public static class AlertDialogFragment extends DialogFragment
	{
		public static AlertDialogFragment newInstance(int id)
		{
			AlertDialogFragment fragment = new AlertDialogFragment();

			Bundle bundle = new Bundle();
			bundle.putInt("id", id);
			fragment.setArguments(bundle);

			return fragment;
		}

		@Override
		@NonNull
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			int id = getArguments().getInt("id");

			if (id == DIALOG_ERROR)
			{
				// After a wrong answer at level 0, the only choice is to continue, with no level
				// change.
				return new AlertDialog.Builder(getActivity())
						.setTitle(R.string.dialog_exercise_error)
						.setMessage(((FragmentLearnSix)getFragmentManager().findFragmentByTag(TAG)).getErrorMessage())
						.setNeutralButton(R.string.dialog_continue,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										((FragmentLearnSix)getActivity().getSupportFragmentManager().findFragmentByTag(TAG)).continueExercise();
									}
								})
						.create();
			}

			if (id == DIALOG_ERROR_EXT)
			{
				// Yes lowers this exercise's level by one; No moves on without a change.
				return new AlertDialog.Builder(getActivity())
						.setTitle(R.string.dialog_exercise_error)
						.setMessage(((FragmentLearnSix)getFragmentManager().findFragmentByTag(TAG)).getErrorExtMessage())
						.setPositiveButton(R.string.btn_yes,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										((FragmentLearnSix)getFragmentManager().findFragmentByTag(TAG)).continueExercise(LEVEL_DOWN);
									}
								})
						.setNegativeButton(R.string.btn_no,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										((FragmentLearnSix)getFragmentManager().findFragmentByTag(TAG)).continueExercise();
									}
								})
						.create();
			}

			if (id == DIALOG_CORRECT)
			{
				// After a correct answer, Yes raises this exercise's level by one; No moves on
				// without a change.
				return new AlertDialog.Builder(getActivity())
						.setTitle(R.string.dialog_exercise_correct)
						.setMessage(R.string.dialog_exercise_update)
						.setPositiveButton(R.string.btn_yes,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										((FragmentLearnSix)getFragmentManager().findFragmentByTag(TAG)).continueExercise(LEVEL_UP);
									}
								})
						.setNegativeButton(R.string.btn_no,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										((FragmentLearnSix)getFragmentManager().findFragmentByTag(TAG)).continueExercise();
									}
								})
						.create();
			}

			// The end dialog is the default branch and offers only Finish.
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dialog_exercise_end)
					.setMessage(((FragmentLearnSix)getFragmentManager().findFragmentByTag(TAG)).getFinishMessage())
					.setNeutralButton(R.string.btn_finish,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									Bundle bundle = new Bundle();
									// Finish does not close the screen itself; it sends
									// ACTION_LEARN_FINISH to the host through the exercise
									// fragment's listener.
									bundle.putInt("action", ACTION_LEARN_FINISH);			 											//	TODO  обработка можно сделать и прямо здесь !!!
									((FragmentLearnSix)getFragmentManager().findFragmentByTag(TAG)).actionListener.OnAction(bundle);
								}
							})
					.create();

		}

	}
}

/*
 * Runs a multiple-choice quiz in which each exercise's text is shown with three candidate phrases,
 * one of them correct. On activity creation, setup reads matching phrases in random order from the
 * language database, joined to an attached images database. displayExercise then fills the radio
 * buttons from getRandomAnswers, and the confirm button scores the choice and opens a
 * non-cancelable dialog. Each dialog button goes back to continueExercise, optionally moving the
 * exercise a level up or down, until the list runs out and the end dialog hands
 * ACTION_LEARN_FINISH to the host. The fragment is retained across configuration changes, so its
 * list, index and answer order survive a screen rotation.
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

public class FragmentLearnTwo extends Fragment implements IConstants, ILearn {

    /**
     * Implemented by the host activity; every request to it is a Bundle whose "action" int selects
     * what to do: finish, set the title, or report too few phrases.
     */
    public interface OnActionListener {
        void OnAction(Bundle data);
    }

    /**
     * Builds each quiz dialog from the id stored in its arguments, so a recreated dialog rebuilds
     * the same content; it reaches the quiz through the fragment registered under TAG.
     */
    public static class AlertDialogFragment extends DialogFragment {

        public static AlertDialogFragment newInstance(int ID) {
            AlertDialogFragment frag = new AlertDialogFragment();

            Bundle args = new Bundle();
            args.putInt("id", ID);
            frag.setArguments(args);

            return frag;
        }

        @NonNull
        public Dialog onCreateDialog (Bundle savedInstanceState) {

            // Any id other than the three tested below, in practice DIALOG_END, falls through to
            // the final summary dialog.
            int id = getArguments().getInt("id");
            Dialog alert = null;

            if (id == DIALOG_ERROR) {
                alert = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_exercise_error)
                        .setMessage(((FragmentLearnTwo) getFragmentManager().findFragmentByTag(TAG)).getErrorMessage())
                        .setNeutralButton(R.string.dialog_continue, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ((FragmentLearnTwo) getActivity().getSupportFragmentManager().findFragmentByTag(TAG)).continueExercise();
                            }
                        }).create();

            } else if (id == DIALOG_ERROR_EXT) {
                alert = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_exercise_error)
                        .setMessage(((FragmentLearnTwo) getFragmentManager().findFragmentByTag(TAG)).getErrorExtMessage())
                        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ((FragmentLearnTwo) getFragmentManager().findFragmentByTag(TAG)).continueExercise(LEVEL_DOWN);
                            }
                        }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ((FragmentLearnTwo) getFragmentManager().findFragmentByTag(TAG)).continueExercise();
                            }
                        }).create();

            } else if (id == DIALOG_CORRECT) {
                alert = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_exercise_correct)
                        .setMessage(R.string.dialog_exercise_update)
                        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ((FragmentLearnTwo) getFragmentManager().findFragmentByTag(TAG)).continueExercise(LEVEL_UP);
                            }
                        }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ((FragmentLearnTwo) getFragmentManager().findFragmentByTag(TAG)).continueExercise();
                            }
                        }).create();

            } else {
                alert = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_exercise_end)
                        .setMessage(((FragmentLearnTwo) getFragmentManager().findFragmentByTag(TAG)).getFinishMessage())
                        .setNeutralButton(R.string.btn_finish, new DialogInterface.OnClickListener() {
                            // Only this button ends the session; all other buttons lead back into
                            // continueExercise.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Bundle data = new Bundle();
                                data.putInt("action", ACTION_LEARN_FINISH);
                                ((FragmentLearnTwo) getFragmentManager().findFragmentByTag(TAG))
                                        .actionListener.OnAction(data);
                            }
                        }).create();
            }

            return alert;
        }

    }

    public static final String TAG = "FragmentLearnTwo";
    /**
     * Dialog ids passed through AlertDialogFragment arguments.
     */
    private static final int DIALOG_CORRECT = 0;
    private static final int DIALOG_ERROR = 1;
    private static final int DIALOG_ERROR_EXT = 2;
    private static final int DIALOG_END = 3;

    private OnActionListener actionListener;

    private ArrayList<Exercise> exerciseList;
    private Exercise currentExercise;
    private int currentExerciseNum;

    private String correctAnswerText;
    /**
     * Kept between displays so a rotated screen shows the same three choices in the same order.
     */
    private String[] randomAnswers;
    /**
     * Level read from the fragment arguments when the list is built; it is the base for level-up
     * and level-down moves.
     */
    private int level;
    /**
     * Index, 0 to 2, of the radio button that holds the correct phrase; set by getRandomAnswers.
     */
    private int correctAnswer;
    private int numCorrectAnswers;
    private int numErrorAnswers;

    private ScrollView scroll;
    private TextView text1;
    private TextView title;
    private RadioGroup answers;
    private Button btnConfirm;

    private MediaPlayer player;
    /**
     * Code of the exercise whose sound is already cached in sound.dat; empty means nothing is
     * cached yet for this player.
     */
    private String lastExerciseCode = "";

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
            // Starts at 0, but the confirm button is enabled only after a radio button is checked,
            // so a real choice is always found.
            int userAnswer = 0;

            for (int i = 0; i < 3; i++) { // для каждого варианта ответа проверить, отмечен ли он
                RadioButton answer = (RadioButton) answers.getChildAt(i);
                if (answer.isChecked()) {
                    userAnswer = i;
                    break;
                }
            }

            if (correctAnswer == userAnswer) {
                numCorrectAnswers++;
                showAlertDialog(DIALOG_CORRECT);
            } else {
                numErrorAnswers++;
                // At level 0 no downgrade is offered, so continueExercise(LEVEL_DOWN) is reached only when
                // level is at least 1.
                if (level == 0)
                    showAlertDialog(DIALOG_ERROR);
                else
                    showAlertDialog(DIALOG_ERROR_EXT);
            }
        }
    };

    /**
     * Advances to the next exercise, or shows the end dialog after the last one; for a list of 10,
     * the call made while index 9 is shown moves the index to 10 and ends the quiz.
     */
    private void continueExercise() {
        currentExerciseNum++;
        if (currentExerciseNum < exerciseList.size())
            displayExercise(false);
        else {
            showAlertDialog(DIALOG_END);
        }
    }

    /**
     * LEVEL_DOWN lowers the exercise by one level after a wrong answer, and LEVEL_UP raises it
     * after a correct one. Any other value only advances.
     */
    private void continueExercise(int direction) {
        // The new level is computed from the session level, not read from the exercise, so a wrong
        // answer at level 2 sends it to level 1.
        if (direction == LEVEL_DOWN)
            currentExercise.update(level - 1);
        else if (direction == LEVEL_UP)
            currentExercise.update(level + 1);

        continueExercise();
    }

    /**
     * Passing true reuses the stored answer order; after a rotation this keeps correctAnswer
     * matching the buttons on screen.
     */
    private void displayExercise(boolean saveRandKey) {

        scroll.scrollTo(0, 0); // scroll to TOP

        currentExercise = exerciseList.get(currentExerciseNum);

        // Only tablet layouts bind title; on phones the text goes to the host instead, e.g. index
        // 0 of 10 gives "1 of 10" with the localized word.
        if (title != null)
            title.setText(String.format(Locale.getDefault(), "%d %s %d", (currentExerciseNum + 1), getString(R.string.of), exerciseList.size()));
        else {
            Bundle data = new Bundle();
            data.putInt("action", ACTION_SET_TITLE);
            data.putString("title", (currentExerciseNum + 1) + " " + getString(R.string.of) + " " + exerciseList.size());
            actionListener.OnAction(data);
        }

        text1.setText(currentExercise.text);

        if (!saveRandKey)
            randomAnswers = getRandomAnswers();

        for (int i = 0; i < 3; i++) { // присвоить рандомные ответы RadioButton в виде текста
            RadioButton answer = (RadioButton) answers.getChildAt(i);
            answer.setText(randomAnswers[i]);
        }

        // Clearing the check leaves no answer selected, so the confirm button, disabled just
        // below, waits for a new choice.
        answers.clearCheck();

        btnConfirm.setTextColor(Color.parseColor("#88FFFFFF")); // disabled button
        btnConfirm.setEnabled(false);

    }

    private String getErrorMessage() {
        return getString(R.string.dialog_exercise_correct) + ":\n" +
                correctAnswerText;
    }

    private String getErrorExtMessage() {
        return getString(R.string.dialog_exercise_correct) + ":\n" +
                correctAnswerText + "\n\n" +
                getString(R.string.dialog_exercise_downgrade);
    }

    private String getFinishMessage() {
        return String.format(getString(R.string.dialog_exercise_end_correct), numCorrectAnswers) + "\n" +
                String.format(getString(R.string.dialog_exercise_end_error), numErrorAnswers);
    }

    /**
     * Writes the exercise's sound bytes to a single cache file, then plays that file; a second tap
     * on the same exercise reuses the file without rewriting it.
     */
    private void playSound() {
        // Использует MediaPlayer и звуковой файл в кэше

        boolean loaded = true; // звуковой файл загружен

        // если на экране новое упражнение (text), то загрузить в кэш его звуковой файл
        if (!lastExerciseCode.equals(currentExercise.code)) {

            // When there are no sound bytes, nothing plays and no message is shown.
            byte[] soundBinary = currentExercise.getSound();

            if (soundBinary != null) {
                try (FileOutputStream fileOutputStream = new FileOutputStream(getActivity().getCacheDir() + "/sound.dat")) { // запись файла

                    fileOutputStream.write(soundBinary);
                } catch (IOException e) {
                    loaded = false;
                }

            } else
                loaded = false;

            // The code is recorded only after a successful write, so a failed write is retried on
            // the next tap.
            if (loaded)
                lastExerciseCode = currentExercise.code;
        }

        if (loaded) { // если загрузка аудио файла прошла успешно
            try (FileInputStream fileInputStream = new FileInputStream(getActivity().getCacheDir() + "/sound.dat")) { // чтение файла

                // reset returns the player to its idle state so a new data source can be set even
                // if a sound is still playing.
                player.reset();

                player.setDataSource(fileInputStream.getFD());
                player.prepare();
                player.start();

                // The stream is closed once setDataSource has returned, because the player uses
                // its own copy of the descriptor.
            } catch (IOException e) {
                // A failure to read, prepare or start the file shows a short error toast instead
                // of playing.
                Toast.makeText(getContext(), R.string.dialog_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds the exercise list once per retained instance; when the list already exists, as after
     * a rotation, it only redraws the current exercise.
     */
    private void setup() {

        if (exerciseList == null) { // если список упражнений не существует - создать его

            String language = LanguageCoach.getInstance().getLocale();

            Bundle args = getArguments();
            // A code of "0" means no code filter; any other value matches phrase codes that start
            // with it followed by a dot, e.g. "12" matches "12.5".
            String filter = args.getString("code", "");  // фильтр поиска по коду
            level = args.getInt("level"); // уровень фразы

            exerciseList = new ArrayList<>();

            String key2 = "";
            // The query's bind arguments must line up with its placeholders: level first, then the
            // optional LIKE pattern.
            String[] keyArgs = { String.valueOf(level) };

            if (!filter.equals("0")) {
                key2 = "AND t1.code LIKE ? ";
                keyArgs = new String[]{String.valueOf(level), filter + ".%"};
            }

            Lang lang = new Lang(getActivity(), language, LanguageCoach.getInstance().getPath());

            exerciseList.clear();

            currentExerciseNum = 0; // обнулить текущий номер упражнения

            SQLiteDatabase db = DatabaseHelper.getReadableDatabase(lang.dbName);
            // The images database is attached so the query can keep only phrases that have a first
            // image.
            db.execSQL("ATTACH DATABASE '" + String.format(Locale.getDefault(), "%s/%s", getActivity().getObbDir(), LanguageCoach.getInstance().getImagesDatabase()) + "' as dbImages");

            // Random ordering shuffles the exercises once here; the same order is then kept for
            // the whole session.
            Cursor cursor = db.rawQuery("SELECT t1.code, t1.source, t1.text " +

                                        "FROM phrases t1 " +
                                        "JOIN dbImages.images t2 ON t1.code = t2.code " +
                                        "WHERE t1.nesting = 3 AND " +
                                        "t1.level = ? AND " +
                                        "t2.image1 IS NOT NULL " + key2 +
                                        "ORDER BY random()", keyArgs);

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                String userSource;

                // Arabic text is passed through Util.arabicString before it is stored in the
                // exercise.
                if (language.compareTo("ar") == 0)
                    userSource = Util.arabicString(cursor.getString(2));
                else
                    userSource = cursor.getString(2);

                exerciseList.add(new Exercise(lang.dbName, cursor.getString(0), cursor.getString(1), userSource));

                cursor.moveToNext();
            }

            cursor.close();
            db.close();

            // At least three phrases are needed to fill three answer choices, so with fewer the
            // host is told and nothing is displayed.
            if (exerciseList.size() < 3) {
                Bundle data = new Bundle();
                data.putInt("action", ACTION_3_PHRASES);
                actionListener.OnAction(data);
            }
            else
                displayExercise(false);

        } else if (currentExerciseNum < exerciseList.size()) // если фрагмент сохранён (при повороте экрана)
            displayExercise(true);
    }

    /**
     * The dialog cannot be dismissed with the back key or an outside tap, so the quiz only moves
     * on through one of its buttons.
     */
    private void showAlertDialog(int id) {
        DialogFragment dialog = AlertDialogFragment.newInstance(id);
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "dialog");
    }

    // Возвращает массив из 3 случайных ответов на основе массива Exercise, в которых правильный ответ находится в произвольной позиции
    public String[] getRandomAnswers() {

        String[] result = new String[3];

        // With exactly three phrases the choices are the whole list in its shuffled order, and the
        // correct index is wherever the current phrase sits; if two phrases are equal, the last
        // match wins.
        if (exerciseList.size() == 3) {

            for (int i = 0; i < exerciseList.size(); i++) {
                result[i] = exerciseList.get(i).phrase;
                if (currentExercise.phrase.compareTo(result[i]) == 0)
                    correctAnswer = i;
            }

        } else {
            // With more than three phrases, three distinct indexes other than the current one are
            // drawn, and then one slot is overwritten with the current phrase.
            int existkey = -1; // номер случайного вопроса
            int[] excludekeys = new int[3];
            Random random = new Random();


            for (int i = 0; i <= 2; i++)
                excludekeys[i] = -1;

            for (int i = 0; i <= 2; i++) {
                do {
                    // The loop ends only after it draws an index that is not the current one and
                    // not already taken, so it needs at least four phrases; the list size here is
                    // four or more.
                    existkey = random.nextInt(exerciseList.size()); // ключ результата

                } while (existkey == currentExerciseNum || // не должен равняться текущему ключу;
                    exceptKey(existkey, excludekeys)); // не должен ранее использоваться;

                excludekeys[i] = existkey;
                result[i] = exerciseList.get(existkey).phrase;
            }

            // Присвоить текущий вопрос в массив
            int key = random.nextInt(3); // ключ, в котором будет размещен текущий вопрос

            result[key] = currentExercise.phrase;
            correctAnswer = key;
        }

        correctAnswerText = currentExercise.phrase;

        return result;
    }

    // проверить, использовался ли ключ ранее
    private static boolean exceptKey(int key, int[] keys) {
        // Unused slots hold -1, which never equals a real list index, so they never cause a false
        // match.
        for (int k : keys)
            if (k == key)
                return true;
        return false;
    }

    @Override
    public void actionFinishLearn() { // завершить обучение - показать итоговый диалог
        showAlertDialog(DIALOG_END);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Makes the hardware volume keys control the media stream that playSound uses.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC); // управление громкостью в режиме МЕДИА

        // Runs after the activity exists because setup needs getActivity() for the database paths
        // and the host listener.
        setup();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement OnActionListener; any other host stops attachment with
        // an exception.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            try {
                actionListener = (OnActionListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException("Parent must implement On...SelectedListener");
            }
        } else
            throw new RuntimeException("Fragment not implemented in context");

        // Retaining the instance keeps exerciseList non-null across rotation, which is how setup
        // tells a first start from a recreation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated again after each rotation, so every widget field and listener is
        // rebound here, while the quiz state stays in the retained fields.
        View view = inflater.inflate(R.layout.learn_two, container, false);

        view.findViewById(R.id.btnSkip).setOnTouchListener(Util.btnTouchListener); // отведения пальца от кнопки
        view.findViewById(R.id.btnSkip).setOnClickListener(skipClickListener); // обработчик при нажатии кнопки

        btnConfirm = (Button) view.findViewById(R.id.btnConfirm);
        btnConfirm.setOnTouchListener(Util.btnTouchListener); // отведения пальца от кнопки
        btnConfirm.setOnClickListener(confirmClickListener); // обработчик при нажатии кнопки

        ImageButton btnPlay = (ImageButton) view.findViewById(R.id.btnPlay);
        btnPlay.setOnTouchListener(Util.btnTouchListener); // отведения пальца от кнопки
        btnPlay.setOnClickListener(playClickListener); // обработчик при нажатии кнопки

        scroll = (ScrollView) view.findViewById(R.id.scroll);

        text1 = (TextView) view.findViewById(R.id.text1);
        text1.setTypeface(LanguageCoach.getInstance().getFont());

        answers = (RadioGroup) view.findViewById(R.id.answers);
        // Any check in the group enables confirming, and clearCheck in displayExercise resets it
        // for the next exercise.
        answers.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                btnConfirm.setEnabled(true); // если какой-либо вариант был отмечен - разрешить нажатие кнопки btnConfirm

                btnConfirm.setTextColor(Color.parseColor("#FFFFFFFF")); // normal button
            }
        });

        // Tablet layouts show their own title and finish button; phone layouts leave both to the
        // host.
        if (LanguageCoach.getInstance().isTablet()) {
            view.findViewById(R.id.layoutTitle).setVisibility(View.VISIBLE);
            title = (TextView) view.findViewById(R.id.title);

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

        // Created here and released in onStop, so playSound relies on the fragment being started.
        player = new MediaPlayer();
        // A fresh player has no cached sound linked to it, so the next playSound rewrites the
        // cache file.
        lastExerciseCode = ""; // сбросить код воспроизводимого звука
    }

    @Override
    public void onStop() {
        super.onStop();

        // The released player is not used again; onStart creates a new one.
        player.release();
    }

}

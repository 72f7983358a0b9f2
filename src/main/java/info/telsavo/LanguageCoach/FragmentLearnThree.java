/*
 * A picture-and-text multiple-choice exercise in which the user picks which of three phrases fits
 * the shown exercise. setup loads the exercises once in random order, from either the custom
 * database or the language database joined with the attached images database. displayExercise then
 * fills the views, and getRandomAnswers builds three choices with the right one at a random index.
 * Confirming compares the checked radio button with correctAnswer, counts the result and shows a
 * dialog whose buttons may change the exercise level before continueExercise advances; after the
 * last exercise an end dialog reports the counts. Dialogs find this fragment through TAG, and the
 * instance is retained, so the list, counters and choices survive view re-creation.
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
 * Constants used unqualified here, such as LEVEL_UP, LEVEL_DOWN, CUSTOM_DB and the ACTION_*
 * values, come from the implemented interfaces.
 */
public class FragmentLearnThree extends Fragment implements IConstants, ILearn {

    public static final  String TAG             = "FragmentLearnThree";
    /**
     * Dialog ids travel through the AlertDialogFragment arguments; in onCreateDialog any id other
     * than the first three falls through to the end dialog.
     */
    private static final int    DIALOG_CORRECT  = 0;
    private static final int    DIALOG_ERROR    = 1;
    private static final int    DIALOG_ERROR_EXT= 2;
    private static final int    DIALOG_END      = 3;

    private OnActionListener       actionListener;
    private Lang                   lang;
    private ArrayList <Exercise>   exerciseList;
    private Exercise               currentExercise;
    /**
     * Index from 0 to 2 into randomAnswers, and so into the radio group's children, of the choice
     * holding the current exercise.
     */
    private int                    correctAnswer;
    private String                 correctAnswerText;
    /**
     * Kept on the retained instance so that after view re-creation the same three choices, in the
     * same order, can be shown again.
     */
    private Exercise[]             randomAnswers;
    /**
     * At level 0 a wrong answer shows DIALOG_ERROR, with no offer to lower the level; at any other
     * level it shows DIALOG_ERROR_EXT.
     */
    private int                    level;
    private int                    numErrorAnswers;
    private int                    numCorrectAnswers;
    /**
     * Index into exerciseList; it becomes equal to the list size once the last exercise has been
     * passed.
     */
    private int                    currentExerciseNum;
    private Button                 btnConfirm;
    private ImageButton            btnPlay;
    private ScrollView             scroll;
    private TextView               title, text1;
    private ImageView              picture;
    private RadioGroup             answers;
    private MediaPlayer            player;

    /**
     * The host activity receives bundles with an "action" int, such as ACTION_SET_TITLE with a
     * "title" string, ACTION_3_PHRASES or ACTION_LEARN_FINISH; onAttach makes attaching fail if
     * the activity does not implement it.
     */
    public interface OnActionListener {
        void OnAction(Bundle bundle);
    }

// Events.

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
            // The radio group's children follow the order of randomAnswers, so the checked child's
            // index compares directly with correctAnswer; it stays 0 if no child is checked.
            int answer = 0;

            for (int i = 0; i < 3; i++)
                if (((RadioButton) answers.getChildAt(i)).isChecked()) {
                    answer = i;
                    break;
                }
            
            if(correctAnswer == answer) {
                numCorrectAnswers++;
                showAlertDialog(DIALOG_CORRECT);
            }
            else {
                numErrorAnswers++;
                showAlertDialog(level == 0? DIALOG_ERROR: DIALOG_ERROR_EXT);
            }
        }
    };

// Supplemental functions.

    private void continueExercise() {
        // After the last exercise the index equals the size, so only the end dialog follows, and
        // setup will not redisplay anything later.
        currentExerciseNum++;
        
        if(currentExerciseNum < exerciseList.size())
            displayExercise(false);
        else
            showAlertDialog(DIALOG_END);
    }

    private void continueExercise(int direction) {
        // LEVEL_DOWN lowers the exercise level after a wrong answer, and LEVEL_UP raises it after
        // a correct one. Any other value only advances.
        if(direction == LEVEL_DOWN) currentExercise.update(level - 1);
        else if(direction == LEVEL_UP) currentExercise.update(level + 1);

        continueExercise();
    }

    /**
     * With sameRandomAnswers true the existing choices and correctAnswer are reused, which setup
     * asks for when views are rebuilt mid-exercise.
     */
    private void displayExercise(boolean sameRandomAnswers) {
        scroll.scrollTo(0, 0);
        currentExercise = exerciseList.get(currentExerciseNum);

        /* When the title is shown in this fragment (tablets) it shows the number of the exercise,
        otherwise the number is passed to the activity. */

        if(title != null)
            title.setText(String.format(Locale.getDefault(),"%d %s %d",
                    currentExerciseNum + 1, getString(R.string.of), exerciseList.size()));
        else {
            Bundle bundle = new Bundle();
            bundle.putInt("action", ACTION_SET_TITLE);
            // For the first of ten exercises the title reads "1", the localized "of" word, then
            // "10".
            bundle.putString("title", currentExerciseNum + 1 +  " " + getString(R.string.of) +
                    " " + exerciseList.size());
            actionListener.OnAction(bundle);
        }

        // If the images database can't be opened, the picture view keeps whatever it showed
        // before.
        SQLiteDatabase db = DatabaseHelper.getReadableDatabase(LanguageCoach.getInstance().getImagesDatabase());

        if(db != null) {
            picture.setImageBitmap(currentExercise.getPicture(db));
            db.close();
        }

        text1.setText(currentExercise.text);

// The existing random set of answers is kept when asked for and already present.

        if(!sameRandomAnswers || randomAnswers == null)
            randomAnswers = getRandomAnswers();

        for (int i = 0; i < 3; i++)
            ((RadioButton) answers.getChildAt(i)).setText(randomAnswers[i].phrase);

        // clearCheck fires the checked-change listener, which enables confirm, so the lines below
        // must come after it to disable the button again.
        answers.clearCheck();
        btnConfirm.setTextColor(Color.parseColor("#88FFFFFF"));
        btnConfirm.setEnabled(false);
        btnPlay.setEnabled(false);
        // ImageView's int alpha runs from 0 to 255; 90 shows the play button dimmed until a
        // playable answer is checked.
        btnPlay.setAlpha(90);
    }

    private String getErrorExtMessage() {

        // Used when the level can be lowered: shows the right phrase and then asks whether to
        // downgrade.
        return getString(R.string.dialog_exercise_correct) + ":\n" + correctAnswerText + "\n\n" +
                getString(R.string.dialog_exercise_downgrade);
    }

    private String getErrorMessage() {

        return getString(R.string.dialog_exercise_correct) + ":\n" + correctAnswerText;
    }

    private String getFinishMessage() {

        // Each localized string takes one count, for example 7 correct and 3 errors.
        return String.format(getString(R.string.dialog_exercise_end_correct), numCorrectAnswers) +
                "\n" + String.format(getString(R.string.dialog_exercise_end_error), numErrorAnswers);
    }

    /**
     * Code of the answer whose sound is currently in sound.dat; the empty string means no sound
     * has been written since the last start.
     */
    private String lastExerciseCode = "";

    private void playSound() {
        // Same selection scan as in confirm; play is enabled only after a check, so an answer is
        // normally selected here.
        int answer = 0;

        for (int i = 0; i < 3; i++)
            if (((RadioButton) answers.getChildAt(i)).isChecked()) {
                answer = i;
                break;
            }
        
        boolean result = true;

        // sound.dat in the cache holds the sound of the last code written. It is rewritten only
        // when the selected answer's code differs. onStart clears lastExerciseCode so the file is
        // written again after a restart.
        if(!lastExerciseCode.equals(randomAnswers[answer].code)) {
            // A null result leaves result false, so nothing plays and lastExerciseCode is not
            // updated.
            byte[] data = randomAnswers[answer].getSound(lang.dbName);

            if(data != null) {
                try (FileOutputStream fos = new FileOutputStream(getActivity().getCacheDir() + "/sound.dat")) {
                    fos.write(data);
                } catch (IOException e) { result = false;}
            } else
                result = false;

            // Recorded only after a successful write, so a failed write is tried again on the next
            // press.
            if (result)
                lastExerciseCode = randomAnswers[answer].code;
        }

        if(result) {
            try (FileInputStream fis = new FileInputStream(getActivity().getCacheDir() + "/sound.dat")) {   // MediaPlayer play file from cache
                // reset returns the player to its idle state, which it must be in to take a new
                // data source after earlier playback.
                player.reset();
                player.setDataSource(fis.getFD());
                player.prepare();
                player.start();
            }
            catch (IOException e) {
                // Any I/O failure while reading the cached file or preparing playback ends in a
                // short toast rather than a crash.
                Toast.makeText(getContext(), R.string.dialog_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setup() {
        // exerciseList is null only on the first call; on a retained instance later calls just
        // redisplay the current exercise.
        if (exerciseList == null) {
            String localeCode = LanguageCoach.getInstance().getLocale();
            // The "code" argument selects the mode: null means custom phrases, "0" means every
            // language phrase, and any other value filters by code prefix.
            level = getArguments().getInt("level");
            String type = getArguments().getString("code");
            lang = new Lang(getActivity(), LanguageCoach.getInstance().getLocale(), LanguageCoach.getInstance().getPath());
            exerciseList = new ArrayList <>();
            currentExerciseNum = 0;
            SQLiteDatabase db;
            Cursor cursor;
            String text;

            if (type == null) {  // Custom mode.
                // Custom phrases are filtered by locale and level and shuffled by the query's
                // random order.
                db = DatabaseHelper.getReadableDatabase(CUSTOM_DB);

                cursor = db.rawQuery("SELECT code, source, text FROM phrases " +
                        "WHERE locale = ? AND level = ? ORDER BY random()", new String[] {localeCode, String.valueOf(level)});
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    // For the Arabic locale the text is passed through Util.arabicString before
                    // display.
                    if (localeCode.compareTo("ar") == 0)
                        text = Util.arabicString(cursor.getString(2));
                    else
                        text = cursor.getString(2);

                    exerciseList.add(new Exercise(CUSTOM_DB, cursor.getString(0), text, cursor.getString(1)));
                    cursor.moveToNext();
                }
                cursor.close();
                db.close();
            } else {   // Language mode.
                String           symbol = "";
                String []        args = new String[1];
                args[0] = String.valueOf(level);

                // For example, type "5" gives the pattern "5.%", which matches code "5.12" but not
                // "51.2".
                if (!type.equals("0")) {
                    symbol = "AND t1.code LIKE ? ";
                    args = new String[2];
                    args[0] = String.valueOf(level);
                    args[1] = type + ".%";
                }
                db = DatabaseHelper.getReadableDatabase(lang.dbName);

                // The images database is attached under the alias dbImages, so the query can join
                // on code and keep only nesting-3 phrases whose image1 is not null.
                db.execSQL("ATTACH DATABASE '" + String.format(Locale.getDefault(),"%s/%s",
                        getActivity().getObbDir(), LanguageCoach.getInstance().getImagesDatabase()) + "' as dbImages");
                cursor = db.rawQuery("SELECT t1.code, t1.source, t1.text FROM phrases t1 JOIN dbImages.images t2 " +
                        "ON t1.code = t2.code WHERE t1.nesting = 3 AND t1.level = ? AND t2.image1 IS NOT NULL " +
                        symbol + "ORDER BY random()", args);
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    if (localeCode.compareTo("ar") == 0)
                        text = Util.arabicString(cursor.getString(2));
                    else
                        text = cursor.getString(2);

                    exerciseList.add(new Exercise(lang.dbName, cursor.getString(0), text, cursor.getString(1)));
                    cursor.moveToNext();
                }
                cursor.close();
                db.close();
            }

            // Three choices need at least three exercises; with fewer, only ACTION_3_PHRASES is
            // sent and nothing is displayed.
            if (exerciseList.size() < 3) {

                Bundle bundle = new Bundle();
                bundle.putInt("action", ACTION_3_PHRASES);
                actionListener.OnAction(bundle);
            } else
                displayExercise(false);
        } else if (currentExerciseNum < exerciseList.size()) // past the last exercise only the end dialog is left
            displayExercise(true);
    }

    /**
     * Shows the end dialog immediately with the counts reached so far; the tablet finish button
     * calls this.
     */
    public void actionFinishLearn() {

        showAlertDialog(DIALOG_END);
    }

    /* Select several random exercises from an existing list and create a selection of three questions,
    one of which is true. */

    public Exercise[] getRandomAnswers() {
        Exercise[] result = new Exercise[3];

        // With exactly three exercises all of them become the choices in list order, and the
        // correct index is found by comparing phrases, so if phrases repeat the last matching
        // index wins.
        if(exerciseList.size() == 3) {

            for(int i = 0; i < exerciseList.size(); i++) {
                result[i] = exerciseList.get(i);

                if(currentExercise.phrase.compareTo(result[i].phrase) == 0)
                    correctAnswer = i;
            }
        }
        else {
            // -1 marks an empty slot and never equals a valid list index.
            int[] used = {-1, -1, -1};

            Random random = new Random();
            int index = 0;

// Pick three distinct random answers other than the current exercise.

            while(true) {
                boolean duple = false;
                // The loop ends only once three distinct indices other than currentExerciseNum
                // have been drawn, which needs at least four exercises; the size-3 branch above
                // covers the smallest allowed list. With exactly four, it draws the other three in
                // random order.
                int answer = random.nextInt(exerciseList.size());

                if(answer == currentExerciseNum) continue;

                for (int aUsed : used)
                    if (aUsed == answer) {
                        duple = true;
                        break;
                    }

                if(duple) continue;

                used[index] = answer;
                result[index] = exerciseList.get(answer);
                index++;

                if(index >= 3) break;
            }

// Add the correct answer to the position randomly in the answer list.

            correctAnswer = random.nextInt(3);
            // One of the three drawn exercises is overwritten; for example, if nextInt gives 1,
            // result[1] becomes the current exercise, leaving two distractors.
            result[correctAnswer] = currentExercise;
        }

        // Set in both branches; the error dialogs read it to show the right phrase.
        correctAnswerText = currentExercise.phrase;     // Save text of current true exercise.

        return result;
    }

// Lifecycle.

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // While this screen is shown, the volume keys adjust the music stream used for playback.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Runs once the views exist; after view re-creation on the retained instance it rebinds
        // the same exercise and choices to the new views.
        setup();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof Activity))
            throw new RuntimeException("Fragment not implemented in context");
        Activity activity = (Activity) context;

        try   {
            actionListener = (OnActionListener) activity;
        } catch (ClassCastException e)  {
            throw new ClassCastException("Parent must implement On...SelectedListener");
        }
        // Keeping the instance across configuration changes is what lets setup detect an earlier
        // load through exerciseList.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.learn_three, container, false);

        root.findViewById(R.id.btnSkip).setOnTouchListener(Util.btnTouchListener);
        // Skip moves to the next exercise without counting an answer or changing any level.
        root.findViewById(R.id.btnSkip).setOnClickListener(skipClickListener);

        btnConfirm = root.findViewById(R.id.btnConfirm);
        btnConfirm.setOnTouchListener(Util.btnTouchListener);
        btnConfirm.setOnClickListener(confirmClickListener);

        btnPlay = root.findViewById(R.id.btnPlay);
        btnPlay.setOnTouchListener(Util.btnTouchListener);
        btnPlay.setOnClickListener(playClickListener);

        scroll = root.findViewById(R.id.scroll);
        text1 = root.findViewById(R.id.text1);
        text1.setTypeface(LanguageCoach.getInstance().getFont());
        picture = root.findViewById(R.id.picture);
        answers = root.findViewById(R.id.answers);

        answers.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Confirm is enabled on any change, including the -1 that clearCheck reports;
                // displayExercise disables it again afterwards.
                btnConfirm.setEnabled(true);
                btnConfirm.setTextColor(Color.parseColor("#FFFFFFFF"));

                // -1 means the selection was cleared, so there is no answer whose sound could be
                // played.
                if(checkedId == -1)
                    return;
                int answer = 0;

                for (int i = 0; i < 3; i++)
                    if (((RadioButton) answers.getChildAt(i)).isChecked()) {
                        answer = i;
                        break;
                    }
                // Choices marked as user phrases have no playable sound, so the play button stays
                // disabled and dimmed for them.
                btnPlay.setEnabled(!randomAnswers[answer].isUserPhrase);
                btnPlay.setAlpha(randomAnswers[answer].isUserPhrase? 90: 255);
            }
        });

        // On tablets the title and finish button live in this layout; a non-null title makes
        // displayExercise write the count here instead of sending ACTION_SET_TITLE.
        if (LanguageCoach.getInstance().isTablet()) {
            root.findViewById(R.id.layoutTitle).setVisibility(View.VISIBLE);
            title = root.findViewById(R.id.title);
            root.findViewById(R.id.btnLearnFinish).setVisibility(View.VISIBLE);

            root.findViewById(R.id.btnLearnFinish).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionFinishLearn();
                }
            });
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh player is created on every start to pair with the release in onStop.
        player = new MediaPlayer();
        // A new player is created on every start and released in onStop. playSound relies on this
        // player being valid in between.
        lastExerciseCode = "";
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the player created in onStart; onStart creates a new one before the screen is
        // used again.
        player.release();
    }

    /**
     * Static so the framework can re-create it from its arguments; it rebuilds the dialog from the
     * "id" argument and finds the owning fragment by TAG for messages and button actions.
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
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int id = getArguments().getInt("id");

            // A wrong answer at level 0: a single button advances without changing the level.
            if(id == DIALOG_ERROR) {
                return new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_exercise_error)
                        .setMessage(((FragmentLearnThree)
                                getFragmentManager().findFragmentByTag(FragmentLearnThree.TAG)).getErrorMessage())
                        .setNeutralButton(R.string.dialog_continue, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ((FragmentLearnThree)
                                        getActivity().getSupportFragmentManager().findFragmentByTag(FragmentLearnThree.TAG))
                                            .continueExercise();
                            }
                       })
                        .create();
            } else if(id == DIALOG_ERROR_EXT)
                return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_exercise_error)
                    .setMessage(((FragmentLearnThree)
                            getFragmentManager().findFragmentByTag(FragmentLearnThree.TAG)).getErrorExtMessage())
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        // Yes lowers the exercise level by one before advancing; No only advances.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((FragmentLearnThree)
                                    getFragmentManager().findFragmentByTag(FragmentLearnThree.TAG)).continueExercise(LEVEL_DOWN);
                        }
                    })
                    .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((FragmentLearnThree)
                                    getFragmentManager().findFragmentByTag(FragmentLearnThree.TAG)).continueExercise();
                        }
                    })
                    .create();
            else if(id == DIALOG_CORRECT)
                return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_exercise_correct)
                    .setMessage(R.string.dialog_exercise_update)
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        // After a correct answer, Yes raises the exercise level by one before
                        // advancing; No only advances.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((FragmentLearnThree)
                                    getFragmentManager().findFragmentByTag(FragmentLearnThree.TAG)).continueExercise(LEVEL_UP);
                        }
                    })
                    .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((FragmentLearnThree)
                                    getFragmentManager().findFragmentByTag(FragmentLearnThree.TAG)).continueExercise();
                        }
                    })
                    .create();

            // Reached for DIALOG_END or any unknown id: shows both counts, and its button asks the
            // activity to finish with ACTION_LEARN_FINISH.
            return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_exercise_end)
                .setMessage(((FragmentLearnThree)
                        getFragmentManager().findFragmentByTag(FragmentLearnThree.TAG)).getFinishMessage())
                .setNeutralButton(R.string.btn_finish, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("action", ACTION_LEARN_FINISH);
                        ((FragmentLearnThree)
                            getFragmentManager().findFragmentByTag(FragmentLearnThree.TAG))
                                    .actionListener.OnAction(bundle);
                    }
                })
                .create();
        }
    }

    private void showAlertDialog(int id) {
        DialogFragment newFragment = AlertDialogFragment.newInstance(id);
        // Not cancelable, so the dialog closes only through its buttons, and those buttons are
        // what advance to the next exercise or finish.
        newFragment.setCancelable(false);
        newFragment.show(getFragmentManager(), "dialog");
    }
}

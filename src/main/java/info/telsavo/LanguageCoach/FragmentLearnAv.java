/*
 * Shows one phrase at a time with its translation and picture, and plays its recordings in a
 * repeating cycle. setup reads the matching phrases into objectsList once and starts a background
 * worker. The worker moves through a play state machine once a second. For the current phrase it
 * writes both recordings to cache files and plays them through one MediaPlayer. The next, previous
 * and play buttons change current, playStep and isPaused, which the worker and the player
 * callbacks also read, so moving to another phrase pauses and restarts the cycle at step 0.
 * onDestroy ends the worker loop, releases the player and deletes the files in the cache
 * directory.
 */
package info.telsavo.LanguageCoach;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import info.telsavo.LanguageCoach.R;
import info.telsavo.LanguageCoach.classes.Lang;
import info.telsavo.LanguageCoach.classes.LanguageCoach;
import info.telsavo.LanguageCoach.classes.Phrase;
import info.telsavo.LanguageCoach.util.Crypto;
import info.telsavo.LanguageCoach.util.DatabaseHelper;
import info.telsavo.LanguageCoach.util.IConstants;
import info.telsavo.LanguageCoach.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The host activity must implement OnActionListener; it receives a title update each time a phrase
 * is shown.
 */
public class FragmentLearnAv extends Fragment implements IConstants {
    public static final String TAG = "FragmentLearnAv";
    private OnActionListener actionListener;
    // Shared by the worker, the buttons and the player's callbacks, which run on different threads.
    private volatile boolean isRunning;
    private volatile boolean isPaused;
    /**
     * Becomes true once the target-language sound has finished for the current phrase, so its next
     * completion moves on to step 5.
     */
    private volatile boolean isOrigPlayed;
    /**
     * Index into objectsList of the phrase shown; both the buttons and the worker wrap it around
     * at the ends.
     */
    private volatile int current;
    /**
     * Step of the worker's state machine, from 0 to 5, as listed in doInBackground.
     */
    private volatile int playStep;
    // The worker starts no step before this time; a finished sound sets it for the pause after it.
    private volatile long waitUntil;
    private TextView targetPhrase;
    private TextView userPhrase;
    private ImageView picture;
    private MediaPlayer player;
    private View layoutNav;
    private View layoutContent;
    private ArrayList<Phrase> objectsList;
    /**
     * Passed to Crypto.decrypt for every sound blob.
     */
    private String key;
    private Lang targetLang;
    private Lang userLang;
    /**
     * tempFile1 holds the target-language sound and tempFile2 the user-language sound of the
     * phrase at current.
     */
    private File tempFile1;
    private File tempFile2;
    /**
     * When false, step 0 jumps straight to step 3, so only the target-language sound is played.
     */
    private boolean isPlayUserLang;
    /**
     * 90% of the app's picture size, passed to Phrase.getImage.
     */
    private int picSize;
    private ImageButton btnPlay;

    /**
     * Sends the host a title such as "3 of 20" (position 2 of 20 phrases, with "of" taken from
     * resources), fills both text views and loads the picture. The images database is opened and
     * closed on every call; if it cannot be opened, the previous picture stays.
     */
    private void displayWords(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("action", ACTION_SET_TITLE);
        bundle.putString("title", (position + 1) + " " + getString(R.string.of) + " " + objectsList.size());
        actionListener.OnAction(bundle);
        targetPhrase.setText(objectsList.get(position).phrase);
        userPhrase.setText(objectsList.get(position).text);
        SQLiteDatabase dbImages = DatabaseHelper.getReadableDatabase(LanguageCoach.getInstance().getImagesDatabase());
        if (dbImages != null) {
            Bitmap picMap = objectsList.get(position).getImage(dbImages, picSize);
            picture.setImageBitmap(picMap);
            dbImages.close();
        }
    }

    /**
     * Creates two new temp files in the cache directory and fills them for the phrase at current.
     * The user-language sound is written only when the target-language one was.
     */
    private void extractSounds() {
        try {
            tempFile1 = File.createTempFile("sound1", null, getActivity().getCacheDir());
            tempFile2 = File.createTempFile("sound2", null, getActivity().getCacheDir());
            if (saveSound(targetLang, tempFile1)) {
                saveSound(userLang, tempFile2);
            }
        } catch (IOException ignored) {
            // This runs on the worker, and a toast is shown from the main thread.
            picture.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(picture.getContext(), R.string.dialog_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Looks up the blob for the current phrase's code in this language's SOUNDS table, decrypts it
     * with key and writes the bytes to tempFile. Returns false when the database cannot be opened,
     * no row matches, decryption gives null or the write fails.
     */
    private boolean saveSound(Lang lang, File tempFile) {
        SQLiteDatabase dbSound = DatabaseHelper.getReadableDatabase(lang.dbName);
        if (dbSound != null) {
            byte[] soundBuffer = null;
            Cursor rsSound = dbSound.rawQuery("SELECT sound FROM SOUNDS WHERE code = ?",
                    new String[]{ objectsList.get(current).code }
            );
            // Only the first row is used if several rows share the code.
            if (rsSound.moveToFirst()) {
                soundBuffer = Crypto.decrypt(key, rsSound.getBlob(0));
            }
            rsSound.close();
            dbSound.close();
            if (soundBuffer == null) {
                return false;
            }
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                fos.write(soundBuffer);
                return true;
            } catch (IOException ignored) {
            }
        }
        return false;
    }

    /**
     * The fragment is retained, so objectsList survives rotation and the phrase query runs only on
     * the first call; later calls only redisplay the phrase at current. In both cases a non-empty
     * list starts a worker, and an empty list hides navigation and content.
     */
    private void setup() {
        SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName() +
                "_preferences", Context.MODE_PRIVATE);
        isPlayUserLang = prefs.getBoolean("systemPlayUserLang", true);
        // The "sort" argument value "rand" adds ORDER BY RANDOM() to the query.
        boolean shuffle = getArguments().getString("sort", "").equals("rand");
        picSize = (int)(LanguageCoach.getInstance().getPicSize() * 0.9f);
        if (objectsList == null) {
            String currentLocale = LanguageCoach.getInstance().getLocale();
            String code = getArguments().getString("code", "");
            key = LanguageCoach.getInstance().getKey();
            int level = getArguments().getInt("level");
            userLang = Main.getInstance().getUserLang();
            targetLang = new Lang(getActivity(), currentLocale, LanguageCoach.getInstance().getPath());
            objectsList = new ArrayList<Phrase>();
            SQLiteDatabase dbPhrases = DatabaseHelper.getReadableDatabase(targetLang.dbName);
            if (dbPhrases != null) {
                String selection = "";
                String limit[];
                // Code "0" takes every phrase of the level. Any other code takes phrases whose
                // code starts with that code and a dot, so "12" matches "12.3" but not "123".
                if (!code.equals("0")) {
                    selection += " AND t1.code LIKE ?";
                    limit = new String[] { String.valueOf(level), code + ".%"};
                } else {
                    limit = new String[] { String.valueOf(level) };
                }
                // ORDER BY has to be appended after the optional AND condition, because both go
                // after the WHERE clause.
                if (shuffle) {
                    selection += " ORDER BY RANDOM()";
                }
                // Attaches the images database from the OBB directory so that the join keeps only
                // phrases that have a first image.
                dbPhrases.execSQL("ATTACH DATABASE '" +
                        String.format(Locale.getDefault(), "%s/%s", getActivity().getObbDir(), LanguageCoach.getInstance().getImagesDatabase()) + "' as dbImages");
                String sql;
                // When the locale has no transcription data, an empty string fills the fourth
                // column, so both queries return the same four columns.
                if (!Util.hasTranscription(getActivity(), currentLocale)) {
                    sql = "SELECT t1.code, t1.source, t1.text, '' AS transcription FROM phrases t1 JOIN dbImages.images t2 ON t1.code = t2.code " +
                            "WHERE t1.nesting = 3 AND t1.level = ? AND t2.image1 IS NOT NULL";
                } else {
                    dbPhrases.execSQL("ATTACH DATABASE '" + getActivity().getDatabasePath("database.xmf") + "' as dbTs");
                    // Uses the ts_ru table when the app's own locale resource is "ru" and the
                    // learned locale is not "ua", and ts otherwise. The column named after the
                    // locale supplies the transcription, and the LEFT JOIN keeps phrases that have
                    // none.
                    String tsTable = String.format("dbTs.%s",
                            getString(R.string.locale).equals("ru") && !currentLocale.equals("ua") ? "ts_ru" : "ts");
                    sql = "SELECT t1.code, t1.source, t1.text, " + String.format("t2.%s", currentLocale) +
                            " AS transcription FROM PHRASES t1 LEFT JOIN " + tsTable +
                            " AS t2 ON t1.code = t2.code JOIN dbImages.images t3 ON t1.code = t3.code " +
                            "WHERE t1.nesting = 3 AND t1.level = ? AND t3.image1 IS NOT NULL";
                }
                // The bind values follow the order of the ? marks: the level first, then the code
                // pattern when one is used.
                Cursor rsWords = dbPhrases.rawQuery(sql + selection, limit);
                rsWords.moveToFirst();
                while (!rsWords.isAfterLast()) {
                    String text;
                    // Arabic text goes through Util.arabicString before it is stored.
                    if (currentLocale.compareTo("ar") == 0) {
                        text = Util.arabicString(rsWords.getString(2));
                    } else {
                        text = rsWords.getString(2);
                    }
                    objectsList.add(new Phrase(
                                    rsWords.getString(0),
                                    rsWords.getString(1),
                                    text,
                                    rsWords.getString(3)
                            )
                    );
                    rsWords.moveToNext();
                }
                rsWords.close();
                dbPhrases.close();
            }
        } else {
            // restore data after rotation
            displayWords(current);
        }
        if (objectsList.size() == 0) {
            layoutNav.setVisibility(View.GONE);
            layoutContent.setVisibility(View.GONE);
        } else {
            // isRunning must be set before execute, or the worker's loop would end at once.
            isRunning = true;
            new AsyncWorktask().execute();
        }
    }

    /**
     * Pauses and resets the state machine to step 0, so when play resumes the worker shows and
     * extracts the new phrase. A completion callback for a sound still playing then finds a
     * different step and does nothing. The index wraps: with 5 phrases, next from 4 goes to 0, and
     * previous from 0 goes to 4.
     */
    private void switchWord(boolean direction) {
        btnPlay.setImageResource(R.drawable.ic_play_ex);
        isPaused = true;
        // reset play
        playStep = 0;
        isOrigPlayed = false;
        if (direction) {
            current++;
        } else {
            current--;
        }
        if (current == objectsList.size()) {
            current = 0;
        } else if (current < 0) {
            current = objectsList.size() - 1;
        }
        displayWords(current);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Makes the volume keys control the media stream the player uses.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setup();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any context that is not an Activity, or does not implement OnActionListener, stops the
        // attach with an exception.
        if (!(context instanceof Activity)) {
            throw new RuntimeException("Fragment not implemented in context");
        }
        Activity activity = (Activity)context;
        try {
            actionListener = (OnActionListener) activity;
        } catch (ClassCastException ignored) {
            throw new ClassCastException("Parent must implement On...SelectedListener");
        }
        // Keeps this instance across configuration changes, together with its phrase list and
        // index.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.learn_av, container, false);
        layoutNav = view.findViewById(R.id.layoutNav);
        layoutContent = view.findViewById(R.id.layoutContent);
        targetPhrase = (TextView)view.findViewById(R.id.targetPhrase);
        userPhrase = (TextView)view.findViewById(R.id.userPhrase);
        picture = (ImageView)view.findViewById(R.id.picture);
        view.findViewById(R.id.btnNext).setOnTouchListener(Util.btnTouchListener);
        view.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchWord(true);
            }
        });
        view.findViewById(R.id.btnPrev).setOnTouchListener(Util.btnTouchListener);
        view.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchWord(false);
            }
        });
        btnPlay = (ImageButton)view.findViewById(R.id.btnPlay);
        btnPlay.setOnTouchListener(Util.btnTouchListener);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only flips isPaused. The worker sees the change on its next tick, up to a second
                // later, and pausing does not stop a sound that is already playing.
                if (isPaused) {
                    btnPlay.setImageResource(R.drawable.ic_pause);
                    isPaused = false;
                } else {
                    btnPlay.setImageResource(R.drawable.ic_play_ex);
                    isPaused = true;
                }
            }
        });
        // On tablets, a blank ARGB bitmap two thirds of the screen width and half its height goes
        // into the bg view; a 1200×1920 screen gives 800×960.
        if (LanguageCoach.getInstance().isTablet()) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            Bitmap showcaseBgBitmap = Bitmap.createBitmap(metrics.widthPixels / 3 * 2,
                    metrics.heightPixels / 2,
                    Bitmap.Config.ARGB_8888
            );
            ImageView img = (ImageView)view.findViewById(R.id.bg);
            img.setImageBitmap(showcaseBgBitmap);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The worker's loop ends after its current one-second sleep.
        isRunning = false;
        // The player is stopped while it is playing, and released in any case.
        if (player != null) {
            if (player.isPlaying())
                player.stop();
            player.release();
            player = null;
        }
        // Deletes every top-level file in the cache directory, which includes the temp sound
        // files.
        File[] tempFiles = getActivity().getCacheDir().listFiles();
        if (tempFiles != null) {
            for (File file : tempFiles) {
                file.delete();
            }
        }
    }

    /**
     * Deletes the previous phrase's sound files before extractSounds creates new ones, so they do
     * not pile up in the cache.
     */
    private void deleteAndReset() {
        if (tempFile1 != null) {
            tempFile1.delete();
            tempFile1 = null;
        }
        if (tempFile2 != null) {
            tempFile2.delete();
            tempFile2 = null;
        }
    }

    /**
     * A state machine ticked once a second. Steps 1 and 3 start asynchronous playback and leave
     * the state at 2 or 4, which have no branch, so the loop waits. The completion listeners then
     * move it on, unless a move to another phrase has reset the step meanwhile. UI changes go
     * through publishProgress so views are touched only on the main thread.
     */
    private class AsyncWorktask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the main thread with the index published at step 0.
            displayWords(values[0]);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Each worker starts from the first phrase.
            current = 0;
            playStep = 0;   // states:
                            // 0 - get next sound
                            // 1 - get user lang sound
                            // 2 - play user lang
                            // 3 - get target lang sound
                            // 4 - play target lang
                            // 5 - switch word
            player = new MediaPlayer();
            while (isRunning) {
                // While paused or waiting for waitUntil, a tick only sleeps.
                if (!isPaused && System.currentTimeMillis() >= waitUntil) {
                    if (playStep == 0) {
                        publishProgress(current);
                        deleteAndReset();
                        extractSounds();
                        playStep = isPlayUserLang ? 1 : 3;
                    } else if (playStep == 1) {   // get user lang sound
                        // The step is set to 2 before preparing, so the completion listener can
                        // recognise this playback. prepareAsync returns at once, and onPrepared
                        // starts the sound.
                        playStep = 2;
                        try (FileInputStream fis = new FileInputStream(tempFile2)) {
                            player.reset();
                            player.setDataSource(fis.getFD());
                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    if (playStep == 2) {
                                        waitUntil = System.currentTimeMillis() + 1500;
                                        playStep = 3;
                                    }
                                }
                            });
                            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer player) {
                                    player.start();
                                }
                            });
                            player.prepareAsync();
                        } catch (Exception ignored) {
                            // If the file cannot be opened or set as the data source, the worker
                            // goes straight to the target-language sound.
                            playStep = 3;
                        }
                    } else if (playStep == 3) {   // get target lang sound
                        // Step 4, like step 2, has no branch, so the loop idles until the
                        // completion listener moves it on.
                        playStep = 4;
                        try (FileInputStream fis = new FileInputStream(tempFile1)) {
                            player.reset();
                            player.setDataSource(fis.getFD());
                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    if (playStep != 4)
                                        return;
                                    // The target sound plays twice. The first completion schedules
                                    // a repeat 3 s later, and the second goes to step 5. With the
                                    // user language on, one phrase runs: user sound, about 1.5 s
                                    // pause, target sound, about 3 s pause, target sound.
                                    if (isOrigPlayed) {
                                        playStep = 5;
                                    } else {
                                        isOrigPlayed = true;
                                        waitUntil = System.currentTimeMillis() + 3000;
                                        playStep = 3;
                                    }
                                }
                            });
                            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer player) {
                                    player.start();
                                }
                            });
                            player.prepareAsync();
                        } catch (Exception ignored) {
                            // If the target sound fails, the worker skips to the next phrase.
                            playStep = 5;
                        }
                    } else if (playStep == 5) {   // switch word
                        // No waitUntil is set here, so the next phrase is shown on the following
                        // tick.
                        playStep = 0;
                        isOrigPlayed = false;
                        current++;
                        if (current == objectsList.size()) {
                            current = 0;
                        }
                    }
                }
                // Steps are only checked on this one-second tick, so a 1.5 s wait really lasts
                // between 1.5 and 2.5 s.
                try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
            }
            return true;
        }
    }

    /**
     * Receives bundles whose "action" entry says what to do, along with that action's data.
     */
    public interface OnActionListener {
        void OnAction(Bundle bundle);
    }
}

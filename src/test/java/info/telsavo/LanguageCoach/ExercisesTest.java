/*
 * Robolectric tests for the eight numbered exercises, each reached through the level row, Learn
 * and the exercise's tagged view. Answers come from the FRENCH map or from private fields read by
 * reflection, such as correctAnswer and correctAnswerText. Level changes are checked by counting
 * rows directly in the installed fr.1 database. Further tests cover a wrong answer moving a phrase
 * down, a level with too few or unsuitable phrases, and exercise state and end dialogs surviving
 * activity recreation.
 */
package info.telsavo.LanguageCoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import info.telsavo.LanguageCoach.classes.Exercise;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Each exercise is reached as the user reaches it: French installed, a level, Learn, its row. */
@RunWith(RobolectricTestRunner.class)
public class ExercisesTest {
	/**
	 * Holds each French and English pair in both directions, so get("pomme") gives "apple" and
	 * get("apple") gives "pomme". Because "orange" is the same in both languages, its two puts
	 * write one entry.
	 */
	static final Map<String, String> FRENCH = new HashMap<>();
	static {
		String[] pairs = {"pomme", "apple", "banane", "banana", "poire", "pear", "citron", "lemon", "orange", "orange",
				"prune", "plum", "eau", "water", "lait", "milk", "thé", "tea", "une tasse de café", "a cup of coffee",
				"jus", "juice", "vin", "wine"};
		for (int i = 0; i < pairs.length; i += 2) {
			FRENCH.put(pairs[i], pairs[i + 1]);
			FRENCH.put(pairs[i + 1], pairs[i]);
		}
	}

	/** Opens the exercise list of a level of French. */
	static Main learn(Main main, String level) throws Exception {
		Host.row((ListView) main.findViewById(R.id.achievementListView), level).performClick();
		Host.idle();
		main.findViewById(R.id.btnLearn).performClick();
		Host.idle();
		assertEquals("Exercises", Host.title(main));
		return main;
	}

	static Main exercise(Main main, int number) {
		// Exercises are found by a view tag holding their number as a string, so exercise 0 is the
		// view tagged "0".
		main.getWindow().getDecorView().findViewWithTag(String.valueOf(number)).performClick();
		Host.idle();
		return main;
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so a field declared in a
		// superclass is not found and the call throws.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static int levelCount(Main main, int level) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getFilesDir() + "/fr.1", null, SQLiteDatabase.OPEN_READONLY);
		// Counts the phrase rows with nesting 3 at one level, reading them from the database file
		// rather than from the screen.
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM PHRASES WHERE nesting = 3 AND level = ?", new String[] {String.valueOf(level)});
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	/** Checks the option whose text is the given one and confirms it. */
	static void answer(Main main, String text) {
		RadioGroup answers = (RadioGroup) main.findViewById(R.id.answers);
		// Clicks whichever of the three options has the given text; when none matches, nothing is
		// clicked before confirm runs.
		for (int i = 0; i < 3; i++) {
			RadioButton option = (RadioButton) answers.getChildAt(i);
			if (option.getText().toString().equals(text)) option.performClick();
		}
		confirm(main);
	}

	static void confirm(Main main) {
		assertTrue(main.findViewById(R.id.btnConfirm).isEnabled());
		main.findViewById(R.id.btnConfirm).performClick();
		Host.idle();
	}

	/** A right answer asks whether the phrase goes up a level; yes moves it. */
	static void rightMovesUp(Main main, int before) {
		assertEquals(main.getString(R.string.dialog_exercise_update), Host.message(Host.dialog()));
		Host.press(AlertDialog.BUTTON_POSITIVE);
		// before is the level-1 count ahead of the answer. Every caller passes 2, so a right
		// answer followed by yes must make that count 3.
		assertEquals(before + 1, levelCount(main, 1));
	}

	static String shown(Main main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	static RadioButton option(Main main, int i) {
		return (RadioButton) ((RadioGroup) main.findViewById(R.id.answers)).getChildAt(i);
	}

	@Test
	public void one_phraseAndPicture_chooseTheTranslation() throws Exception {
		Main main = exercise(learn(BrowseTest.french(), "New"), 1);
		assertEquals("1 of 10", Host.title(main));
		assertNotNull(((BitmapDrawable) ((ImageView) main.findViewById(R.id.picture)).getDrawable()).getBitmap());
		// text1 shows one side of a phrase, and the map gives the other side, which is the right
		// option.
		answer(main, FRENCH.get(shown(main, R.id.text1)));
		rightMovesUp(main, 2);
		assertEquals("2 of 10", Host.title(main));
	}

	@Test
	public void two_phrase_chooseTheTranslation() throws Exception {
		Main main = exercise(learn(BrowseTest.french(), "New"), 2);
		answer(main, FRENCH.get(shown(main, R.id.text1)));
		rightMovesUp(main, 2);
	}

	@Test
	public void three_translation_chooseThePhrase() throws Exception {
		Main main = exercise(learn(BrowseTest.french(), "New"), 3);
		answer(main, FRENCH.get(shown(main, R.id.text1)));
		rightMovesUp(main, 2);
	}

	@Test
	public void four_phrase_chooseThePicture() throws Exception {
		Main main = exercise(learn(BrowseTest.french(), "New"), 4);
		Fragment four = Host.top(main);
		int right = (Integer) field(four, "correctAnswer");
		int[] pictures = {R.id.picture1, R.id.picture2, R.id.picture3};
		for (int id : pictures) assertNotNull(((BitmapDrawable) ((ImageView) main.findViewById(id)).getDrawable()).getBitmap());
		// (right + 1) % 3 always picks a wrong picture; for example, right 2 gives index 0,
		// picture1.
		main.findViewById(pictures[(right + 1) % 3]).performClick();
		confirm(main);
		// a wrong pick leaves only the right picture in sight
		assertTrue(Host.message(Host.dialog()).startsWith(main.getString(R.string.dialog_exercise_correct) + ":\n"));
		int[] layouts = {R.id.answerLayout1, R.id.answerLayout2, R.id.answerLayout3};
		// After the wrong pick, only the answer layout at the right index is still shown. The
		// neutral button then moves on, so correctAnswer is read again for the new phrase.
		for (int i = 0; i < 3; i++) assertEquals(i == right, main.findViewById(layouts[i]).isShown());
		Host.press(AlertDialog.BUTTON_NEUTRAL);

		right = (Integer) field(four, "correctAnswer");
		main.findViewById(pictures[right]).performClick();
		confirm(main);
		rightMovesUp(main, 2);
	}

	@Test
	public void five_sound_chooseThePicture() throws Exception {
		Main main = exercise(learn(BrowseTest.french(), "New"), 5);
		main.findViewById(R.id.btnPlay).performClick();
		int right = (Integer) field(Host.top(main), "correctAnswer");
		((RadioButton) main.findViewById(new int[] {R.id.answer1, R.id.answer2, R.id.answer3}[right])).performClick();
		confirm(main);
		rightMovesUp(main, 2);

		// a phrase without a sound plays nothing, however often play is pressed
		SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getFilesDir() + "/fr.1", null, SQLiteDatabase.OPEN_READWRITE);
		// Deleting the SOUNDS rows of the current exercise's code leaves that phrase without a
		// sound. The media info provider counts every source handed to the player, and two presses
		// must leave the count at 0.
		db.delete("SOUNDS", "code = ?", new String[] {((Exercise) field(Host.top(main), "currentExercise")).code});
		db.close();
		int[] played = {0};
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played[0]++;
			return new ShadowMediaPlayer.MediaInfo(250, 0);
		});
		main.findViewById(R.id.btnPlay).performClick();
		main.findViewById(R.id.btnPlay).performClick();
		assertEquals(0, played[0]);
	}

	@Test
	public void six_sound_writeThePhrase() throws Exception {
		Main main = exercise(learn(BrowseTest.french(), "New"), 6);
		main.findViewById(R.id.btnPlay).performClick();
		// The answer is typed in upper case with a trailing "!" and is still taken as right. The
		// later "xyz" gets the dialog giving correctAnswerText.
		String phrase = (String) field(Host.top(main), "correctAnswerText");
		((EditText) main.findViewById(R.id.userText)).setText(phrase.toUpperCase() + "!");
		confirm(main);
		rightMovesUp(main, 2);

		((EditText) main.findViewById(R.id.userText)).setText("xyz");
		confirm(main);
		assertEquals(main.getString(R.string.dialog_exercise_correct) + ":\n" + field(Host.top(main), "correctAnswerText"),
				Host.message(Host.dialog()));
	}

	@Test
	public void seven_guessTheLettersOfTheWord() throws Exception {
		Main main = exercise(learn(BrowseTest.french(), "New"), 7);
		// Exercise seven on the New level gives 8 words rather than 10, and the hidden word starts
		// as one "*" per character.
		assertEquals("1 of 8", Host.title(main));
		String word = FRENCH.get(shown(main, R.id.exerciseText));
		EditText input = (EditText) main.findViewById(R.id.userText);
		assertEquals(word.replaceAll(".", "*"), shown(main, R.id.userTextVisible));
		// Typing each letter of the word in turn uncovers all of it and counts as a right answer.
		for (char letter : word.toCharArray()) input.append(String.valueOf(letter));
		Host.idle();
		assertEquals(word, shown(main, R.id.userTextVisible));
		rightMovesUp(main, 2);

		// five letters that the next word lacks end it as an error
		word = FRENCH.get(shown(main, R.id.exerciseText));
		int misses = 0;
		// Walks up from 'a', typing only letters the word lacks, until five misses; for "milk"
		// these are a, b, c, d and e.
		for (char letter = 'a'; misses < 5; letter++) {
			if (word.indexOf(letter) < 0) {
				input.append(String.valueOf(letter));
				misses++;
			}
		}
		Host.idle();
		assertEquals(main.getString(R.string.dialog_exercise_correct) + ":\n" + word, Host.message(Host.dialog()));
	}

	@Test
	public void eight_picture_chooseThePhrase() throws Exception {
		Main main = exercise(learn(BrowseTest.french(), "New"), 8);
		assertNotNull(((BitmapDrawable) ((ImageView) main.findViewById(R.id.picture)).getDrawable()).getBitmap());
		assertTrue(!main.findViewById(R.id.btnPlay).isEnabled());
		int right = (Integer) field(Host.top(main), "correctAnswer");
		option(main, right).performClick();
		assertTrue(main.findViewById(R.id.btnPlay).isEnabled());
		confirm(main);
		rightMovesUp(main, 2);
	}

	@Test
	public void aWrongAnswerAboveTheFirstLevelMovesThePhraseDown() throws Exception {
		Main main = exercise(learn(BrowseTest.french(), "New"), 1);
		answer(main, FRENCH.get(shown(main, R.id.text1)));
		// After one phrase moves up, finishing reports 1 right and 0 wrong and returns to
		// Achievements. Seen then holds 3 phrases, so its exercise shows 1 of 3.
		rightMovesUp(main, 2);
		shadowOf(main).clickMenuItem(R.id.menu_finish);
		Host.idle();
		assertEquals(main.getString(R.string.dialog_exercise_end_correct, 1) + "\n" + main.getString(R.string.dialog_exercise_end_error, 0),
				Host.message(Host.dialog()));
		Host.press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Achievements", Host.title(main));

		exercise(learn(main, "Seen"), 1);
		assertEquals("1 of 3", Host.title(main));
		String right = FRENCH.get(shown(main, R.id.text1));
		// Picks the first option that is not the right translation. The dialog must end with the
		// downgrade question, and yes brings the level-1 count back to 2.
		for (int i = 0; i < 3; i++) {
			if (!option(main, i).getText().toString().equals(right)) {
				answer(main, option(main, i).getText().toString());
				break;
			}
		}
		assertTrue(Host.message(Host.dialog()).endsWith(main.getString(R.string.dialog_exercise_downgrade)));
		Host.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, levelCount(main, 1));
	}

	@Test
	public void tooFewPhrasesReturnToTheExerciseList() throws Exception {
		// Seen has only two phrases, too few for exercise two, which shows the three-phrase
		// dialog; exercise seven still runs them, as 1 of 2.
		Main main = exercise(learn(BrowseTest.french(), "Seen"), 2);
		assertEquals(main.getString(R.string.dialog_exercise_3phrases), Host.message(Host.dialog()));
		Host.press(AlertDialog.BUTTON_NEUTRAL);
		exercise(main, 7);
		assertEquals("1 of 2", Host.title(main));
	}

	/** Each exercise turned at its end dialog keeps the dialog; seven keeps its misses when turned. */
	@Test
	public void turningTheScreenKeepsTheExerciseState() throws Exception {
		ActivityController<Main> controller = Host.launch();
		Host.install(controller.get(), "French");
		Host.clickRow((ListView) controller.get().findViewById(R.id.langListView), "French");
		// Runs all eight exercises through one activity controller, so each recreate replaces the
		// Main activity that the next round uses.
		for (int number = 1; number <= 8; number++) {
			Main main = exercise(learn(controller.get(), "New"), number);
			if (number == 7) {
				String word = FRENCH.get(shown(main, R.id.exerciseText));
				// The first letter from 'a' upward that the word lacks makes one miss, so after
				// recreation the errors-left text shows 4.
				char miss = 'a';
				while (word.indexOf(miss) >= 0) miss++;
				((EditText) main.findViewById(R.id.userText)).append(String.valueOf(miss));
				main = controller.recreate().get();
				Host.idle();
				assertEquals(main.getString(R.string.errors_left, 4), shown(main, R.id.errorsLeft));
			}
			// The title's last word is the count, so "1 of 10" gives 10, and skipping that many
			// times reaches the end dialog.
			for (int i = Integer.parseInt(Host.title(main).replaceAll(".* ", "")); i > 0; i--) {
				main.findViewById(R.id.btnSkip).performClick();
				Host.idle();
			}
			String end = Host.message(Host.dialog());
			// Recreating while the end dialog is up must show a dialog with the same message, and
			// its neutral button returns to Achievements.
			main = controller.recreate().get();
			Host.idle();
			assertEquals(end, Host.message(Host.dialog()));
			Host.press(AlertDialog.BUTTON_NEUTRAL);
			assertEquals("Achievements", Host.title(main));
		}
	}

	@Test
	public void noWordOfTheLevelSuitsTheLettersExercise() throws Exception {
		// No word of the Russian New level suits exercise seven, so the no-phrases dialog shows
		// and the screen stays on Exercises.
		Main main = exercise(learn(BrowseTest.open("Russian"), "New"), 7);
		assertEquals(main.getString(R.string.dialog_exercise_no_phrases), Host.message(Host.dialog()));
		assertEquals("Exercises", Host.title(main));
	}
}

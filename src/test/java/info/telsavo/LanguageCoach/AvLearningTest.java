/*
 * Robolectric tests that drive exercise zero of a level through the same clicks a user makes. The
 * exercise shows each phrase with its translation and picture and plays its sounds, in list order
 * or in random order. The tests use the helpers of ExercisesTest and BrowseTest and read the
 * private playStep field to follow playback.
 */
package info.telsavo.LanguageCoach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AvLearningTest {

	/**
	 * Wraps the reflection errors in an AssertionError so step can be called inside the conditions
	 * given to Host.waitFor without a throws clause.
	 */
	static int step(Fragment av) {
		try {
			return (Integer) ExercisesTest.field(av, "playStep");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void firstLoadsTheUsersOwnLanguageThenShowsAndPlaysEachPhrase() throws Exception {
		Main main = ExercisesTest.exercise(ExercisesTest.learn(BrowseTest.french(), "New"), 0);
		main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.item_list));
		Host.idle();
		assertEquals(main.getString(R.string.learn_av_text_full), ((TextView) main.findViewById(R.id.infoText)).getText().toString());
		main.findViewById(R.id.btnLoad).performClick();
		Host.waitFor(() -> Host.title(main).equals("1 of 10"));
		// The Load click must leave a file named en.1 in the files directory, beside the fr.1 that
		// ExercisesTest reads.
		assertTrue(new File(main.getFilesDir(), "en.1").exists());

		TextView phrase = (TextView) main.findViewById(R.id.targetPhrase);
		// FRENCH maps both ways, so looking up the shown French phrase gives the English text the
		// user row should hold.
		assertEquals(ExercisesTest.FRENCH.get(phrase.getText().toString()), ((TextView) main.findViewById(R.id.userPhrase)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) main.findViewById(R.id.picture)).getDrawable()).getBitmap());
		// both sounds of the phrase, the learned one and the user's own, are taken out to play
		try {
			Host.waitFor(() -> Arrays.stream(main.getCacheDir().listFiles()).filter(f -> f.length() > 0).count() == 2);
			for (File sound : main.getCacheDir().listFiles()) {
				assertArrayEquals("RIFF".getBytes(), Arrays.copyOf(Files.readAllBytes(sound.toPath()), 4));
			}

			// next while the user's own sound plays: when that sound ends, the new phrase still
			// starts from its first step, and the screen is not held up meanwhile
			Fragment av = Host.top(main);
			// Next is pressed while playStep is 2. After 300 ms of looper time the step must be
			// back at 0, and that idle must take under a second of real time.
			Host.waitFor(() -> step(av) == 2);
			Host.idle();
			main.findViewById(R.id.btnNext).performClick();
			assertEquals("2 of 10", Host.title(main));
			long start = System.nanoTime();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			assertTrue(System.nanoTime() - start < 1_000_000_000L);
			assertEquals(0, step(av));
			// Two Prev presses from phrase 2 go to 1 and then wrap round to the last, so the title
			// reads 10 of 10.
			main.findViewById(R.id.btnPrev).performClick();
			main.findViewById(R.id.btnPrev).performClick();
			assertEquals("10 of 10", Host.title(main));
		} finally {
			// leaving the screen ends its player, which would hold up the app's other background work
			main.onBackPressed();
			Host.idle();
		}
	}

	@Test
	public void aTranscribedLanguageShowsItsTranscriptionInRandomOrder() throws Exception {
		Main main = ExercisesTest.exercise(ExercisesTest.learn(BrowseTest.open("Russian"), "New"), 0);
		main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.item_rand));
		Host.idle();
		main.findViewById(R.id.btnLoad).performClick();
		Host.waitFor(() -> Host.title(main).equals("1 of 10"));
		try {
			// The pattern takes one or two words, a line break, then lower-case Latin letters and
			// spaces: the phrase with its transcription on the line below.
			assertTrue(((TextView) main.findViewById(R.id.targetPhrase)).getText().toString().matches("\\S+ ?\\S*\n[a-z ]+"));
		} finally {
			main.onBackPressed();
			Host.idle();
		}
	}
}

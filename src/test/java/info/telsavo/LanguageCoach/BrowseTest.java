/*
 * Robolectric tests of browsing an installed language: the achievement levels with their counts
 * and reset, the theme, group and phrase lists with pictures and sound, the paging viewer, and
 * transcriptions. Each test starts from open, which launches the app, installs the language and
 * taps its row, so every test begins on the French or Russian achievements screen.
 */
package info.telsavo.LanguageCoach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	/** Launches the app, installs a language and opens its achievements, as the user does. */
	static Main open(String language) throws Exception {
		// Host.launch gives an activity controller, and get returns its Main activity.
		Main main = Host.launch().get();
		Host.install(main, language);
		Host.clickRow((ListView) main.findViewById(R.id.langListView), language);
		return main;
	}

	static Main french() throws Exception {
		return open("French");
	}

	static ListView list(Main main, int id) {
		return (ListView) main.findViewById(id);
	}

	/**
	 * Finds the achievement row whose text matches the level and returns the text of its count
	 * view.
	 */
	static String count(Main main, String level) {
		return ((TextView) Host.row(list(main, R.id.achievementListView), level).findViewById(R.id.count)).getText().toString();
	}

	@Test
	public void achievementsCountEachLevelAndResetMovesAllToTheFirst() throws Exception {
		Main main = french();
		assertEquals("Achievements", Host.title(main));
		// French starts with 10 New, 2 Seen and 0 Learning phrases. Confirming the reset moves the
		// 2 Seen ones back, so New reads 12 and Seen reads 0.
		assertEquals("10", count(main, "New"));
		assertEquals("2", count(main, "Seen"));
		assertEquals("0", count(main, "Learning"));

		shadowOf(main).clickMenuItem(R.id.menu_achievements);
		Host.idle();
		assertEquals(main.getString(R.string.achievements_delete_confirm), Host.message(Host.dialog()));
		Host.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("12", count(main, "New"));
		assertEquals("0", count(main, "Seen"));
	}

	@Test
	public void themesGroupsAndPhrasesWithPicturesAndSound() throws Exception {
		Main main = french();
		Host.row(list(main, R.id.achievementListView), "New").performClick();
		Host.idle();
		assertEquals("Themes", Host.title(main));
		ListView themes = list(main, R.id.themesListView);
		// The two rows are the Food theme and My dictionary. The theme row carries its picture as
		// the left compound drawable, at index 0.
		assertEquals(2, themes.getCount());
		assertNotNull(((TextView) Host.row(themes, "Food")).getCompoundDrawables()[0]);
		Host.row(themes, "My dictionary");

		Host.clickRow(themes, "Food");
		assertEquals("Food", Host.title(main));
		ListView groups = list(main, R.id.objectsListView);
		assertEquals(2, groups.getCount());
		Host.clickRow(groups, "Fruit");

		assertEquals("Fruit", Host.title(main));
		ListView phrases = list(main, R.id.objectsListView);
		assertEquals(6, phrases.getCount());
		ImageView picture = (ImageView) Host.row(phrases, "pomme").findViewById(R.id.picture);
		assertTrue(Host.texts(Host.row(phrases, "pomme")).contains("apple"));
		assertNotNull(((BitmapDrawable) picture.getDrawable()).getBitmap());

		// Tapping a phrase picture writes its sound to sound.dat in the cache directory; the test
		// checks that the file begins with a RIFF header.
		picture.performClick();
		Host.idle();
		byte[] sound = Files.readAllBytes(new File(main.getCacheDir(), "sound.dat").toPath());
		assertArrayEquals("RIFF".getBytes(), Arrays.copyOf(sound, 4));
	}

	@Test
	public void viewerPagesThroughTheLessonFromTheTappedPhrase() throws Exception {
		Main main = french();
		Host.row(list(main, R.id.achievementListView), "New").performClick();
		Host.idle();
		Host.clickRow(list(main, R.id.themesListView), "Food");
		Host.clickRow(list(main, R.id.objectsListView), "Fruit");
		Host.clickRow(list(main, R.id.objectsListView), "poire");
		Host.waitFor(() -> Host.title(main).endsWith(" of 6"));
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// poire is the third of the six Fruit phrases, so the viewer opens at 3 of 6. Next moves
		// to 4 of 6, which is pager item 3 because pager items count from 0.
		assertEquals("3 of 6", Host.title(main));
		main.findViewById(R.id.btnNext).performClick();
		Host.idle();
		assertEquals("4 of 6", Host.title(main));
		assertEquals(3, pager.getCurrentItem());
		byte[] sound = Files.readAllBytes(new File(main.getCacheDir(), "sound.dat").toPath());
		assertArrayEquals("RIFF".getBytes(), Arrays.copyOf(sound, 4));
	}

	@Test
	public void transcriptionShowsUnderThePhrase() throws Exception {
		Main main = open("Russian");
		Host.row(list(main, R.id.achievementListView), "New").performClick();
		Host.idle();
		Host.clickRow(list(main, R.id.themesListView), "Food");
		Host.clickRow(list(main, R.id.objectsListView), "Fruit");
		ListView phrases = list(main, R.id.objectsListView);
		// The Russian row reads the phrase, its transcription and then the English translation,
		// each on its own line, and the viewer page shows the same three lines.
		assertTrue(Host.texts(Host.row(phrases, "яблоко")).startsWith("яблоко\nyabloko\napple"));

		Host.clickRow(phrases, "яблоко");
		Host.waitFor(() -> Host.title(main).endsWith(" of 6"));
		assertEquals("1 of 6", Host.title(main));
		assertTrue(Host.texts(main.findViewById(R.id.pager)).contains("яблоко\nyabloko\napple"));
	}
}

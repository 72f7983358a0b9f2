/*
 * Tests the user's dictionary of French, starting from BrowseTest.french and reaching the editor
 * through the "New" achievement and the "My dictionary" theme. Phrases enter it in two ways:
 * ticked in the picker opened from the add menu, or typed into the dialog of the add menu's other
 * item. Both land in custom.db, which the tests read or change directly. The picker marks each
 * phrase with a check_on or check_off icon, which check reads back as a resource id.
 */
package info.telsavo.LanguageCoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The user's own dictionary of French: its list, its editor and the picker from the wordbook. */
@RunWith(RobolectricTestRunner.class)
public class UserDictionaryTest {

	static Main editor() throws Exception {
		Main main = BrowseTest.french();
		Host.row((ListView) main.findViewById(R.id.achievementListView), "New").performClick();
		Host.idle();
		Host.clickRow((ListView) main.findViewById(R.id.themesListView), "My dictionary");
		assertEquals("My dictionary", Host.title(main));
		// The dictionary starts empty.
		assertTrue(main.findViewById(R.id.textEmpty).isShown());
		shadowOf(main).clickMenuItem(R.id.menu_edit);
		Host.idle();
		assertEquals("Edit my dictionary", Host.title(main));
		return main;
	}

	static void addFrom(Main main, int item) {
		shadowOf(main).clickMenuItem(R.id.menu_add);
		// The add menu is a context menu; its item is chosen by calling onMenuItemSelected with
		// that feature and the item id.
		main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(item));
		Host.idle();
	}

	static ListView list(Main main, int id) {
		return (ListView) main.findViewById(id);
	}

	/** Ticks a phrase in the picker opened from the editor and goes back to the editor. */
	static void pick(Main main, String phrase) {
		addFrom(main, R.id.item_from);
		Host.row(list(main, R.id.wordsListView), phrase).performClick();
		// Back returns from the picker to the editor.
		main.onBackPressed();
	}

	static int check(Main main, String phrase) {
		// The icon's drawable reports the resource it came from, check_on or check_off.
		return shadowOf(((ImageView) Host.row(list(main, R.id.wordsListView), phrase).findViewById(R.id.check)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void untickingInThePickerTakesThePhraseOutAgain() throws Exception {
		Main main = editor();
		addFrom(main, R.id.item_from);
		// The picker lists twelve phrases.
		assertEquals(12, list(main, R.id.wordsListView).getCount());
		Host.row(list(main, R.id.wordsListView), "pomme").performClick();
		Host.row(list(main, R.id.wordsListView), "poire").performClick();
		// the same phrase picked in the German dictionary stays there when French unticks it
		SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getFilesDir() + "/custom.db", null, SQLiteDatabase.OPEN_READWRITE);
		// Copies the poire row under locale "de" with the text "Birne", keeping its code and
		// source.
		db.execSQL("INSERT INTO PHRASES (code, locale, text, source) SELECT code, 'de', 'Birne', source FROM PHRASES WHERE text = 'poire'");
		Host.row(list(main, R.id.wordsListView), "poire").performClick();
		assertEquals(R.drawable.check_off, check(main, "poire"));
		// Unticking in French removed only the French row; the German copy stays.
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "PHRASES", "locale = 'de'"));
		db.close();
		main.onBackPressed();
		Host.idle();
		// Only pomme remains in the editor.
		assertEquals(1, list(main, R.id.objectsListView).getCount());

		addFrom(main, R.id.item_from);
		// The reopened picker shows the stored state.
		assertEquals(R.drawable.check_on, check(main, "pomme"));
		assertEquals(R.drawable.check_off, check(main, "poire"));
	}

	@Test
	public void theDictionaryShowsThePicturesOfPickedPhrases() throws Exception {
		Main main = editor();
		pick(main, "pomme");
		main.onBackPressed();
		Host.idle();
		assertEquals("My dictionary", Host.title(main));
		View row = Host.row(list(main, R.id.objectsListView), "pomme");
		// The row's picture must hold a bitmap.
		assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.picture)).getDrawable()).getBitmap());
	}

	static void addOwn(Main main, String word, String translation) {
		// The own-word item opens a dialog with word and translation fields; the positive button
		// saves them.
		addFrom(main, R.id.item_my);
		AlertDialog dialog = Host.dialog();
		((EditText) dialog.findViewById(R.id.word)).setText(word);
		((EditText) dialog.findViewById(R.id.translation)).setText(translation);
		Host.press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void theUsersOwnWordsHaveTheirOwnExercises() throws Exception {
		Main main = editor();
		addOwn(main, "chien", "dog");
		addOwn(main, "chat", "cat");
		addOwn(main, "oiseau", "bird");
		main.onBackPressed();
		Host.idle();
		assertEquals(3, list(main, R.id.objectsListView).getCount());
		main.findViewById(R.id.btnLearn).performClick();
		Host.idle();
		// With three entries, layoutLearn2 stays hidden and layoutLearn3 shows.
		assertFalse(main.findViewById(R.id.layoutLearn2).isShown());
		assertTrue(main.findViewById(R.id.layoutLearn3).isShown());

		ExercisesTest.exercise(main, 1);
		assertEquals("1 of 3", Host.title(main));
		String word = ((TextView) main.findViewById(R.id.text1)).getText().toString();
		// The shown word decides which translation is right.
		String translation = word.equals("chien") ? "dog" : word.equals("chat") ? "cat" : "bird";
		ExercisesTest.answer(main, translation);
		Host.press(AlertDialog.BUTTON_POSITIVE);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getFilesDir() + "/custom.db", null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT level FROM PHRASES WHERE text = ?", new String[] {word});
		c.moveToFirst();
		// After one right answer, the word's level in custom.db reads 1.
		assertEquals(1, c.getInt(0));
		c.close();
		db.close();
	}

	@Test
	public void tappingAnEntryOpensItInTheViewerAmongTheUsersOwn() throws Exception {
		Main main = editor();
		pick(main, "pomme");
		Host.idle();
		addOwn(main, "chien", "dog");
		// pomme from the picker plus chien typed in.
		assertEquals(2, list(main, R.id.objectsListView).getCount());

		Host.clickRow(list(main, R.id.objectsListView), "chien");
		// The viewer's title counts the dictionary's entries; chien comes second of the two.
		Host.waitFor(() -> Host.title(main).endsWith(" of 2"));
		assertEquals("2 of 2", Host.title(main));
		assertTrue(Host.texts(main.findViewById(R.id.pager)).contains("chien\ndog"));
	}
}

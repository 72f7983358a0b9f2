/*
 * Checks the settings screen, reached through the menu_default_lang item: its way to the interface
 * language and sync screens, and that choosing or resetting the interface language finishes Main
 * and starts it anew. restart follows that hand-over by building the new Main from the intent the
 * old one started. source reads the installed French database to see that its source texts follow
 * the chosen language.
 */
package info.telsavo.LanguageCoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static Main openSettings(Main main) {
		shadowOf(main).clickMenuItem(R.id.menu_default_lang);
		Host.idle();
		return main;
	}

	private static String source(Main main, String code) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getFilesDir() + "/fr.1", null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT source FROM PHRASES WHERE code = ?", new String[] {code});
		c.moveToFirst();
		String source = c.getString(0);
		c.close();
		db.close();
		return source;
	}

	/** Follows action 29: the old Main finishes and the new one starts from its intent. */
	private static Main restart(Main main) throws Exception {
		// The old Main must be finishing and must have started a new one marked with the "restart"
		// extra.
		assertTrue(main.isFinishing());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertTrue(next.getBooleanExtra("restart", false));
		Main restarted = Robolectric.buildActivity(Main.class, next).setup().get();
		// The new Main counts as ready once its title is set and its language list shows.
		Host.waitFor(() -> Host.title(restarted).length() > 0 && restarted.findViewById(R.id.langListView).isShown());
		return restarted;
	}

	@Test
	public void settingsLeadToTheInterfaceLanguageAndToSync() throws Exception {
		Main main = openSettings(Host.launch().get());
		assertEquals("Settings", Host.title(main));
		main.findViewById(R.id.layoutLang).performClick();
		Host.idle();
		assertEquals("Interface language", Host.title(main));
		main.onBackPressed();
		Host.idle();
		main.findViewById(R.id.layoutSync).performClick();
		Host.idle();
		assertEquals("Synchronisation", Host.title(main));
	}

	@Test
	public void chosenInterfaceLanguageRestartsTheAppInItAndResetReturns() throws Exception {
		Main main = Host.launch().get();
		Host.install(main, "French");
		assertEquals("Fruit", source(main, "1.1"));
		openSettings(main).findViewById(R.id.layoutLang).performClick();
		Host.idle();
		// The row for German carries the tag "de"; btnSelect then applies it.
		main.getWindow().getDecorView().findViewWithTag("de").performClick();
		main.findViewById(R.id.btnSelect).performClick();
		Host.idle();

		Main german = restart(main);
		assertEquals("Sprachen", Host.title(german));
		ListView list = (ListView) german.findViewById(R.id.langListView);
		// Host.row fails if no row holds the German name of French.
		Host.row(list, "Französisch");
		// The source texts change only after the restart, "Fruit" becoming "Obst", so this waits.
		Host.waitFor(() -> "Obst".equals(source(german, "1.1")));
		// a new process starts in the phone's own language, then takes the choice again
		RuntimeEnvironment.setQualifiers("en");
		Main started = Host.launch().get();
		// A fresh process with English qualifiers still shows German, so the choice is stored and
		// taken again at start.
		assertEquals("Sprachen", Host.title(started));

		openSettings(started).findViewById(R.id.layoutLang).performClick();
		Host.idle();
		// btnReset returns to the phone's language, here English, with another restart.
		started.findViewById(R.id.btnReset).performClick();
		Host.idle();
		Main english = restart(started);
		assertEquals("Languages", Host.title(english));
		Host.waitFor(() -> "Fruit".equals(source(english, "1.1")));
	}
}

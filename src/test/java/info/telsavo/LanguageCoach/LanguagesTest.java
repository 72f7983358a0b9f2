/*
 * Drives the language list as a user would: each test launches Main through Host, presses a row's
 * action button found by the language's name, then waits on what the download leaves in
 * getFilesDir(). The checks read those files directly: a growing "ru.1.tmp" part while loading, a
 * "fr.1.done" file before the installed database "fr.1" appears, and the installed database
 * itself, opened read-only with SQLite. Host.waitFor carries each wait, so a step that never
 * happens fails as a timeout after ten seconds.
 */
package info.telsavo.LanguageCoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LanguagesTest {

	/** The text of a phrase of the installed French and its source text, as installing copies it. */
	static String phrase(Main main, String code) {
		// This only works once French is installed; if no row has the code, moveToFirst finds
		// nothing and getString throws.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getFilesDir() + "/fr.1", null, SQLiteDatabase.OPEN_READONLY);
		// Joins the text and the source text with a space, so the phrase "pomme" with source
		// "apple" reads "pomme apple", as the tests expect.
		Cursor c = db.rawQuery("SELECT text || ' ' || source FROM PHRASES WHERE code = ?", new String[] {code});
		c.moveToFirst();
		String phrase = c.getString(0);
		c.close();
		db.close();
		return phrase;
	}

	@Test
	public void downloadShowsProgressThenInstallsWithSourceTexts() throws Exception {
		Main main = Host.launch().get();
		ListView list = (ListView) main.findViewById(R.id.langListView);
		View button = Host.row(list, "French").findViewById(R.id.btnAction);
		assertEquals("Load", ((TextView) button).getText().toString());
		button.performClick();
		// The pattern takes "1%" up to "100%" and rejects "0%" or an empty text, so the row must
		// report real progress before the arrow shows.
		Host.waitFor(() -> ((TextView) Host.row(list, "French").findViewById(R.id.progressText)).getText().toString().matches("[1-9]\\d*%"));
		// The arrow appearing is the sign of a finished install, the same one Host.install waits
		// for.
		Host.waitFor(() -> Host.row(list, "French").findViewById(R.id.arrow).getVisibility() == View.VISIBLE);

		assertEquals("pomme apple", phrase(main, "1.1.1"));

		Host.clickRow(list, "French");
		assertEquals("Achievements", Host.title(main));
	}

	@Test
	public void cancelKeepsThePartThatLoadResumes() throws Exception {
		Main main = Host.launch().get();
		ListView list = (ListView) main.findViewById(R.id.langListView);
		Host.row(list, "Russian").findViewById(R.id.btnAction).performClick();
		File part = new File(main.getFilesDir(), "ru.1.tmp");
		// Waiting for the first bytes makes the cancel fall in the middle of the download.
		Host.waitFor(() -> part.length() > 0);
		View button = Host.row(list, "Russian").findViewById(R.id.btnAction);
		assertEquals("Cancel", ((TextView) button).getText().toString());
		button.performClick();
		Host.idle();
		assertEquals("Load", ((TextView) Host.row(list, "Russian").findViewById(R.id.btnAction)).getText().toString());
		// Lets anything still writing the part finish, so the length read next is the one that
		// stays.
		Host.pause(300);
		long kept = part.length();
		// The part must be kept, neither deleted nor complete: it is longer than zero and shorter
		// than the file the stub server serves.
		assertTrue(kept > 0 && kept < new File("stubs/content/lang/ru.1").length());

		Host.install(main, "Russian");
		// the part and the rest make the whole file again: every page reads back
		SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getFilesDir() + "/ru.1", null, SQLiteDatabase.OPEN_READONLY);
		// integrity_check gives the single row "ok" only when every page of the joined file is
		// sound.
		Cursor c = db.rawQuery("PRAGMA integrity_check", null);
		c.moveToFirst();
		assertEquals("ok", c.getString(0));
		c.close();
		c = db.rawQuery("SELECT COUNT(*) FROM SOUNDS", null);
		c.moveToFirst();
		// The whole SOUNDS table must read back, twelve rows.
		assertEquals(12, c.getInt(0));
		c.close();
		db.close();
	}

	@Test
	public void aFailedDownloadDoesNotHoldUpTheOnesQueuedBehindIt() throws Exception {
		ActivityController<Main> controller = Host.launch();
		// the catalogue names a German file that the server does not have
		SQLiteDatabase db = SQLiteDatabase.openDatabase(controller.get().getDatabasePath("database.xmf").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// With version 9 the list asks for a German file that the server lacks; the files here are
		// named by locale and version, as "fr.1" and "ru.1".
		db.execSQL("UPDATE LANGUAGES SET version = 9 WHERE locale = 'de'");
		db.close();
		// Recreating Main makes the list read the changed catalogue.
		Main main = controller.recreate().get();
		Host.idle();
		Host.row((ListView) main.findViewById(R.id.langListView), "German").findViewById(R.id.btnAction).performClick();
		// German's failing download is queued ahead of French, so this install finishing within
		// the wait is the proof.
		Host.install(main, "French");
	}

	@Test
	public void leavingWhileALanguageInstallsStillInstallsIt() throws Exception {
		ActivityController<Main> controller = Host.launch();
		Main main = controller.get();
		// other background work of the app holds the installation up until the user has left
		CountDownLatch busy = new CountDownLatch(1);
		// This task blocks AsyncTask's serial executor until the latch drops, so any work the app
		// queues there waits behind it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		Host.row((ListView) main.findViewById(R.id.langListView), "French").findViewById(R.id.btnAction).performClick();
		// The ".done" file appears while the executor is still held, so the download itself
		// finishes before the user leaves.
		Host.waitFor(() -> new File(main.getFilesDir(), "fr.1.done").exists());
		main.onBackPressed();
		// Main is torn down fully before the held work is released.
		controller.pause().stop().destroy();
		busy.countDown();
		Host.waitFor(() -> new File(main.getFilesDir(), "fr.1").exists());
		// Gives the install time to finish writing after the file first shows.
		Host.pause(300);
		assertEquals("pomme apple", phrase(main, "1.1.1"));
	}

	@Test
	public void withoutNetworkLoadShowsTheConnectionDialog() throws Exception {
		Main main = Host.launch().get();
		// A null active network is how the connectivity manager reports no connection.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ListView list = (ListView) main.findViewById(R.id.langListView);
		Host.row(list, "French").findViewById(R.id.btnAction).performClick();
		Host.idle();
		assertEquals(main.getString(R.string.dialog_conn_fail), Host.message(Host.dialog()));
		// No part file means the download never began.
		assertFalse(new File(main.getFilesDir(), "fr.1.tmp").exists());
	}

	@Test
	public void longPressDeletesAnInstalledLanguage() throws Exception {
		Main main = Host.launch().get();
		Host.install(main, "French");
		ListView list = (ListView) main.findViewById(R.id.langListView);
		View row = Host.row(list, "French");
		// The long-press listener is called directly with the row's position; the id passed is 0.
		list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
		Host.idle();
		assertEquals(main.getString(R.string.dialog_delete), Host.message(Host.dialog()));
		Host.press(AlertDialog.BUTTON_POSITIVE);
		// After confirming, the database file is gone and the row offers Load again.
		assertFalse(new File(main.getFilesDir(), "fr.1").exists());
		assertEquals("Load", ((TextView) Host.row(list, "French").findViewById(R.id.btnAction)).getText().toString());
	}
}

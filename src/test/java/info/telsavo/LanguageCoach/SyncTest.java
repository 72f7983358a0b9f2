/*
 * Exercises registration and sync against the account server, through the screens reached from
 * settings. register and sync fill the forms, press the button and wait until it is enabled again,
 * which marks the request's end, then return the result text. dictionary changes and reads the
 * French rows of custom.db directly, so each test can stage local rows, sync and compare. Logins
 * carry System.nanoTime, so every run makes fresh accounts on a server that keeps them, since Host
 * starts it once per run.
 */
package info.telsavo.LanguageCoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	/**
	 * Sets the field's text directly, with no typing or focus.
	 */
	static void type(Main main, int id, String text) {
		((EditText) main.findViewById(id)).setText(text);
	}

	static String shown(Main main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	static Main openSync(Main main) {
		shadowOf(main).clickMenuItem(R.id.menu_default_lang);
		Host.idle();
		main.findViewById(R.id.layoutSync).performClick();
		Host.idle();
		return main;
	}

	/** Registers through the registration screen that sync leads to, and comes back to sync. */
	static String register(Main main, String login, String passwd) throws Exception {
		// On the sync screen btnReg leads to registration; the registration screen uses the same
		// id for its submit button, pressed below.
		main.findViewById(R.id.btnReg).performClick();
		Host.idle();
		assertEquals("Registration", Host.title(main));
		type(main, R.id.editLogin, login);
		type(main, R.id.editPasswd, passwd);
		type(main, R.id.editFirstName, "Ann");
		type(main, R.id.editLastName, "Lee");
		main.findViewById(R.id.checkCondition).performClick();
		main.findViewById(R.id.btnReg).performClick();
		// Registration is done when the button is usable again and a result shows; an empty result
		// means it is still waiting.
		Host.waitFor(() -> main.findViewById(R.id.btnReg).isEnabled() && !shown(main, R.id.textRegRes).isEmpty());
		String result = shown(main, R.id.textRegRes);
		main.onBackPressed();
		Host.idle();
		return result;
	}

	static String sync(Main main, String login, String passwd, int mode) throws Exception {
		type(main, R.id.editLogin, login);
		type(main, R.id.editPasswd, passwd);
		// mode is the id of a radio button that chooses how to sync.
		main.findViewById(mode).performClick();
		main.findViewById(R.id.btnSync).performClick();
		Host.waitFor(() -> main.findViewById(R.id.btnSync).isEnabled());
		return shown(main, R.id.textSyncRes);
	}

	static List<String> dictionary(Main main, String change) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getFilesDir() + "/custom.db", null, SQLiteDatabase.OPEN_READWRITE);
		// A null change only reads.
		if (change != null) db.execSQL(change);
		List<String> rows = new ArrayList<>();
		// Each row reads "code source text level", sorted by code, for example "1.1.1 apple pomme
		// 2".
		Cursor c = db.rawQuery("SELECT code || ' ' || source || ' ' || text || ' ' || level FROM PHRASES WHERE locale = 'fr' ORDER BY code", null);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) rows.add(c.getString(0));
		c.close();
		db.close();
		return rows;
	}

	@Test
	public void registrationChecksTheFormAndMakesTheAccountOnce() throws Exception {
		Main main = openSync(Host.launch().get());
		String login = "reg" + System.nanoTime() + "@example.org";
		// A malformed address, then a first registration, then the same login again with another
		// password: error, confirmation, error.
		assertEquals(main.getString(R.string.reg_error_email), register(main, "not an address", "secret"));
		assertEquals(main.getString(R.string.reg_confirm), register(main, login, "secret"));
		assertEquals(main.getString(R.string.reg_error), register(main, login, "other"));

		// with no language downloaded there is nothing to sync, and Sync does nothing
		type(main, R.id.editLogin, login);
		type(main, R.id.editPasswd, "secret");
		// Without an installed language the press changes nothing and the button stays enabled.
		main.findViewById(R.id.btnSync).performClick();
		Host.idle();
		assertTrue(main.findViewById(R.id.btnSync).isEnabled());
	}

	@Test
	public void aSyncThatEndsAfterTheUserLeftStillKeepsTheLogin() throws Exception {
		Main main = Host.launch().get();
		Host.install(main, "French");
		openSync(main);
		String login = "left" + System.nanoTime() + "@example.org";
		register(main, login, "secret");
		type(main, R.id.editLogin, login);
		type(main, R.id.editPasswd, "secret");
		main.findViewById(R.id.btnSync).performClick();
		// The user leaves at once, so the sync must still finish and store the login.
		main.onBackPressed();
		SharedPreferences settings = main.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		// The login lands under "sync_login" in the SETTINGS preferences.
		Host.waitFor(() -> login.equals(settings.getString("sync_login", null)));
	}

	@Test
	public void syncUploadsDownloadsAndMergesTheDictionaryOfTheAccount() throws Exception {
		Main main = Host.launch().get();
		Host.install(main, "French");
		openSync(main);
		// The registration link shows until a sync succeeds.
		assertTrue(main.findViewById(R.id.layoutReg).isShown());
		String login = "sync" + System.nanoTime() + "@example.org";
		assertEquals(main.getString(R.string.reg_confirm), register(main, login, "secret"));

		dictionary(main, "INSERT INTO PHRASES (code, locale, text, source, level) VALUES ('1.1.1', 'fr', 'pomme', 'apple', 2)");
		// As the next steps show, this radio2 sync puts the local row on the account: after the
		// table is emptied, a radio3 sync brings it back.
		assertEquals("Synchronised", sync(main, login, "secret", R.id.radio2));
		assertFalse(main.findViewById(R.id.layoutReg).isShown());

		dictionary(main, "DELETE FROM PHRASES");
		assertEquals("Synchronised", sync(main, login, "secret", R.id.radio3));
		assertEquals(List.of("1.1.1 apple pomme 2"), dictionary(main, null));

		dictionary(main, "INSERT INTO PHRASES (code, locale, text, source, level) VALUES ('1.1.3', 'fr', 'poire', 'pear', 0)");
		// A radio1 sync adds pear to the account while keeping apple, so the next download returns
		// both.
		assertEquals("Synchronised", sync(main, login, "secret", R.id.radio1));
		dictionary(main, "DELETE FROM PHRASES");
		sync(main, login, "secret", R.id.radio3);
		assertEquals(List.of("1.1.1 apple pomme 2", "1.1.3 pear poire 0"), dictionary(main, null));

		// A wrong password and an unknown login give the same auth_error text.
		assertEquals(main.getString(R.string.auth_error), sync(main, login, "wrong", R.id.radio3));
		assertEquals(main.getString(R.string.auth_error), sync(main, "nobody@example.org", "secret", R.id.radio3));

		// another device left a row of the account short: the merge fails and the local rows stay
		HttpURLConnection other = (HttpURLConnection) new URL(main.getString(R.string.url_sync)).openConnection();
		other.setDoOutput(true);
		other.getOutputStream().write(("login=" + URLEncoder.encode(login, "UTF-8") + "&passwd=secret&lang=fr&sync=1&codes="
				+ URLEncoder.encode("[[\"1.1.5\"]]", "UTF-8")).getBytes("UTF-8"));
		// Reading the response sends the request to the server.
		other.getInputStream().close();
		// With the short row on the account, the merge fails with sync_error.
		assertEquals(main.getString(R.string.sync_error), sync(main, login, "secret", R.id.radio1));
		assertEquals(List.of("1.1.1 apple pomme 2", "1.1.3 pear poire 0"), dictionary(main, null));
	}
}

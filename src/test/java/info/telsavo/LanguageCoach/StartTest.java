/*
 * Checks the first screen after launch: the title, the dialog shown at start, the list of
 * languages and the options menu, then the About screen with its year and link.
 */
package info.telsavo.LanguageCoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsIntoTheLanguageList() throws Exception {
		Main main = Host.launch().get();
		assertEquals("Languages", Host.title(main));
		// A dialog shows at start, with the dialog_lang_delete text.
		assertEquals(main.getString(R.string.dialog_lang_delete), Host.message(Host.dialog()));
		ListView list = (ListView) main.findViewById(R.id.langListView);
		// Three language rows plus one more entry that getCount includes.
		assertEquals(3 + 1, list.getCount());
		// Name, then size, one text per line.
		assertTrue(Host.texts(Host.row(list, "French")).startsWith("French\n68.0 KB\n"));
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals("About", menu.findItem(R.id.menu_info).getTitle().toString());
		assertEquals("Settings", menu.findItem(R.id.menu_default_lang).getTitle().toString());
	}

	@Test
	public void infoShowsTheYearAndOpensTheSite() throws Exception {
		Main main = Host.launch().get();
		shadowOf(main).clickMenuItem(R.id.menu_info);
		Host.idle();
		assertEquals("About", Host.title(main));
		// The about text must end with the current year.
		assertTrue(((TextView) main.findViewById(R.id.about)).getText().toString().endsWith(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
		main.findViewById(R.id.layoutSite).performClick();
		// The site link starts an ACTION_VIEW intent with the about_url address.
		Intent site = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(main.getString(R.string.about_url), site.getDataString());
	}
}

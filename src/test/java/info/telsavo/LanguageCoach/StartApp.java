package info.telsavo.LanguageCoach;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Main started by its launcher intent under Robolectric, with the stub server up and
 * the expansion file where the store puts it (see Host). Prints what the first screen holds.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Main main = Host.launch().get();
		System.out.println("Title: " + Host.title(main));
		ListView list = (ListView) main.findViewById(R.id.langListView);
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			System.out.println("Language: " + Host.texts(list.getAdapter().getView(i, null, list)).trim().replace('\n', ' '));
		}
	}
}

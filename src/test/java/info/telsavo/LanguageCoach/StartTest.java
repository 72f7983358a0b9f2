package info.telsavo.LanguageCoach;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsIntoTheLanguageList() throws Exception {
		Main main = Host.launch().get();
		TextView title = (TextView) main.getActionBar().getCustomView().findViewById(R.id.title);
		assertEquals("Languages", title.getText().toString());
		ListView list = (ListView) main.findViewById(R.id.langListView);
		assertEquals(3 + 1, list.getCount());
	}
}

/*
 * Runs the app under large landscape qualifiers, where Main shows available languages on the left
 * and installed ones on the right. Installing moves a language across the panes; opening it hides
 * the right pane and shows achievements. Learning then runs in LearnSelectTablet, which the test
 * builds itself from the intent Main starts, since Robolectric records started activities without
 * running them. Main is paused and resumed around it, as on the phone.
 */
package info.telsavo.LanguageCoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A large screen: two panes, and the exercises in an activity of their own. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class TabletTest {

	@Test
	public void twoPanesThenLearningInItsOwnActivity() throws Exception {
		ActivityController<Main> controller = Host.launch();
		Main main = controller.get();
		View right = main.findViewById(R.id.fragmentContainerRight);
		assertTrue(right.isShown());
		ListView available = (ListView) main.findViewById(R.id.fragmentContainer).findViewById(R.id.langListView);
		ListView installed = (ListView) right.findViewById(R.id.langListView);
		assertEquals("Available languages", ((TextView) main.findViewById(R.id.fragmentContainer).findViewById(R.id.caption)).getText().toString());
		// Footer views count in the adapter, so they are subtracted: no language is installed yet.
		assertEquals(0, installed.getAdapter().getCount() - installed.getFooterViewsCount());

		Host.row(available, "French").findViewById(R.id.btnAction).performClick();
		// The install is done when the right list gains one row.
		Host.waitFor(() -> installed.getAdapter().getCount() - installed.getFooterViewsCount() == 1);
		assertFalse(Host.texts(available).contains("French"));

		Host.clickRow(installed, "French");
		assertEquals("Achievements", Host.title(main));
		assertFalse(right.isShown());
		Host.row((ListView) main.findViewById(R.id.achievementListView), "New").performClick();
		Host.idle();
		main.findViewById(R.id.btnLearn).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(LearnSelectTablet.class.getName(), intent.getComponent().getClassName());

		controller.pause();
		LearnSelectTablet learning = Robolectric.buildActivity(LearnSelectTablet.class, intent).setup().get();
		Host.idle();
		// The exercise with tag "1"; its title counts ten questions.
		learning.getWindow().getDecorView().findViewWithTag("1").performClick();
		Host.idle();
		TextView title = (TextView) learning.findViewById(R.id.title);
		assertEquals("1 of 10", title.getText().toString());
		// ExercisesTest.FRENCH maps the shown word to its translation; the matching option among
		// the three is chosen.
		String translation = ExercisesTest.FRENCH.get(((TextView) learning.findViewById(R.id.text1)).getText().toString());
		RadioGroup answers = (RadioGroup) learning.findViewById(R.id.answers);
		for (int i = 0; i < 3; i++) {
			RadioButton option = (RadioButton) answers.getChildAt(i);
			if (option.getText().toString().equals(translation)) option.performClick();
		}
		learning.findViewById(R.id.btnConfirm).performClick();
		Host.idle();
		// The negative button of the result dialog goes on to the next question.
		Host.press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("2 of 10", title.getText().toString());
		learning.findViewById(R.id.btnLearnFinish).performClick();
		Host.idle();
		// The neutral button of the finish dialog ends the activity.
		Host.press(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(learning.isFinishing());

		controller.resume();
		Host.idle();
		assertEquals("Achievements", Host.title(main));

		// too few phrases for an exercise: back to the list of exercises, which says why
		Host.row((ListView) main.findViewById(R.id.achievementListView), "Seen").performClick();
		Host.idle();
		main.findViewById(R.id.btnLearn).performClick();
		learning = Robolectric.buildActivity(LearnSelectTablet.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Host.idle();
		learning.getWindow().getDecorView().findViewWithTag("2").performClick();
		Host.idle();
		assertEquals(main.getString(R.string.dialog_exercise_3phrases), Host.message(Host.dialog()));
		// The exercise list stays on top.
		assertTrue(Host.top(learning) instanceof FragmentLearnSelect);
	}
}

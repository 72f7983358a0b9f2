package info.telsavo.LanguageCoach;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import info.telsavo.LanguageCoach.classes.LanguageCoach;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the host's part, as the phone and the store do: the stub server up, the pictures'
 * expansion file in getObbDir(), sound that plays; then Main started by its launcher intent.
 */
public class Host {
	static final int PORT = 8765;
	static final String OBB = "main.1.info.telsavo.LanguageCoach.obb";

	/** Starts stubs/server.py once for the whole run, unless one already answers. */
	static synchronized void startServer() throws Exception {
		if (answers()) return;
		Process server = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(PORT)).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		for (int i = 0; i < 100 && !answers(); i++) Thread.sleep(100);
		if (!answers()) throw new IllegalStateException("stubs/server.py did not start");
	}

	private static boolean answers() {
		try (Socket s = new Socket("localhost", PORT)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The phone's side of a fresh start: the server, the expansion file, sound, a new process. */
	static void prepare() throws Exception {
		startServer();
		// The phone's shared storage, where the store puts expansion files.
		ShadowEnvironment.addExternalDir("sdcard");
		Application app = RuntimeEnvironment.getApplication();
		Files.copy(new File("stubs/content/" + OBB).toPath(), new File(app.getObbDir(), OBB).toPath(), StandardCopyOption.REPLACE_EXISTING);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
		// A new process starts without the settings holder that the previous one made.
		Field instance = LanguageCoach.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	static ActivityController<Main> launch() throws Exception {
		prepare();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("info.telsavo.LanguageCoach");
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent).setup();
		idle();
		return controller;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background work and the main looper run until the condition holds (10 s at most). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** Lets time pass with the main looper running, as on the phone. */
	static void pause(int millis) throws InterruptedException {
		for (int i = 0; i < millis / 10; i++) {
			idle();
			Thread.sleep(10);
		}
	}

	static String title(Main main) {
		return ((TextView) main.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
	}

	static Fragment top(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	/** The row of a list whose text holds the given text, laid out as the list shows it. */
	static View row(ListView list, String text) {
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
		}
		throw new AssertionError(text + " not in " + texts(list));
	}

	static void clickRow(ListView list, String text) {
		View row = row(list, text);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Every text that a view and its children show, one per line. */
	static String texts(View view) {
		if (view instanceof TextView) return ((TextView) view).getText() + "\n";
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return all.toString();
	}

	/** The dialog on top, as the user sees it. */
	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Presses a button of the dialog on top and lets the app react. */
	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** Downloads and installs a language through the list's load button, as the user does. */
	static void install(Main main, String language) throws Exception {
		ListView list = (ListView) main.findViewById(R.id.langListView);
		row(list, language).findViewById(R.id.btnAction).performClick();
		waitFor(() -> row(list, language).findViewById(R.id.arrow).getVisibility() == View.VISIBLE);
	}
}

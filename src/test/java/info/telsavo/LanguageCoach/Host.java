package info.telsavo.LanguageCoach;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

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
}

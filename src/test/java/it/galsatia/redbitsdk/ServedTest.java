/*
 * The base for the SDK's Robolectric tests. Before each test it starts a StudioServer over a fresh
 * temporary folder and makes AsyncTask run inline. After each test it stops the server and resets
 * Parse, so the next application start can initialize it again. Subclasses publish responses by
 * writing files under that folder with serve and serveImage, then drive the UI with tap and idle.
 */
package it.galsatia.redbitsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.parse.ParseReset;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import backend.StudioServer;

/**
 * Starts the studio server's replacement on this test's own data folder, and runs the SDK's
 * background tasks in order, one after another, as AsyncTask's serial executor does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServedTest {

	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	private StudioServer server;

	@Before
	public void startServer() throws Exception {
		server = new StudioServer(data.getRoot());
		// Runnable::run executes each task's background work on the submitting thread, so a test
		// only has to idle the main looper for the results to land.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		server.stop();
		ParseReset.destroy();
	}

	/** Serves body at path. */
	protected void serve(String path, String body) throws IOException {
		File file = new File(data.getRoot(), path);
		// Creates the folders the path names, so nested paths work in a fresh folder.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), body.getBytes("UTF-8"));
	}

	/** Serves the image of stubs/backend's data at the same path. */
	protected void serveImage(String path) throws IOException {
		File file = new File(data.getRoot(), path);
		file.getParentFile().mkdirs();
		// REPLACE_EXISTING lets a test overwrite an image already served. The source path is
		// relative, so it resolves against the working directory.
		Files.copy(new File("stubs/backend/data", path).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** A single tap, confirmed once the double-tap timeout has passed. */
	protected static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The up event comes 50 ms after the down, short enough to count as a tap rather than a
		// press.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	protected static void idle() {
		// Runs what is already due on the main looper without moving the clock, so delayed posts
		// stay pending.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

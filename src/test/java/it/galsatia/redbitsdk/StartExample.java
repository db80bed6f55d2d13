/*
 * Seeds two preference times an hour in the past, starts the launcher activity the manifest names,
 * calls its checkSplash and lets five simulated seconds pass on the main looper. The server stops
 * before the printing, which only reads state: the children of the content frame, the latest
 * dialog still showing, and the rb_ keys of two preference files.
 */
package it.galsatia.redbitsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.parse.ParseReset;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import backend.StudioServer;

/**
 * Starts the app as its user does, on a later day, against the studio server's replacement
 * serving stubs/backend/data, and prints what is on screen: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartExample {

	@After
	public void resetParse() {
		ParseReset.destroy();
	}

	@Test
	public void start() throws Exception {
		StudioServer server = new StudioServer(new File("stubs/backend/data"));
		// Every AsyncTask's background work then runs on the thread that executes it, so only the
		// main looper needs advancing afterwards.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Context app = RuntimeEnvironment.getApplication();

		// The game was last started an hour ago.
		long anHourAgo = System.currentTimeMillis() / 1000 - 3600;
		// commit, unlike apply, writes before returning, so both values are stored before the
		// activity is built.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("rb_lastInternalPopupRequestDate", anHourAgo)
				.putLong("rb_lastInternalInterstitialRequestDate", anHourAgo).commit();

		// This is null when the manifest declares no launcher activity, and the next line then
		// fails with a NullPointerException.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, post-create, resume and visible before returning.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// getMethod sees only public methods, so a launcher without a public no-argument
		// checkSplash throws NoSuchMethodException here.
		launcher.getMethod("checkSplash").invoke(activity);
		// Runs every main-looper message due within five seconds of simulated time, delayed ones
		// included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		server.stop();

		System.out.println("Started " + launcher.getSimpleName() + " on a " + activity.getResources().getDisplayMetrics().widthPixels
				+ " x " + activity.getResources().getDisplayMetrics().heightPixels + " px screen; on screen:");
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			View view = content.getChildAt(i);
			// Children of the content frame carry FrameLayout.LayoutParams; a width or height of
			// -1 means MATCH_PARENT and -2 means WRAP_CONTENT.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
			System.out.println("  " + view.getClass().getSimpleName() + " at " + params.leftMargin + "," + params.topMargin
					+ " size " + params.width + " x " + params.height + (view.getTag() != null ? " tag " + view.getTag() : ""));
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("  dialog \"" + shadowOf(dialog).getTitle() + "\": " + shadowOf(dialog).getMessage());
		printRbValues("default preferences", PreferenceManager.getDefaultSharedPreferences(app));
		printRbValues("Cocos2dxPrefsFile", app.getSharedPreferences("Cocos2dxPrefsFile", 0));
	}

	private static void printRbValues(String name, SharedPreferences prefs) {
		System.out.println(name + ":");
		// The TreeMap copy sorts the keys, so they print in a fixed order; only keys with the rb_
		// prefix print.
		for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(prefs.getAll()).entrySet())
			if (entry.getKey().startsWith("rb_")) System.out.println("  " + entry.getKey() + " = " + entry.getValue());
	}
}

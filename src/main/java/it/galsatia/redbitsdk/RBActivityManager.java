/*
 * Carries the SDK's share of a host activity's lifecycle, with the host forwarding each callback.
 * onCreate builds the RBIabManager and starts the remote config fetch and the app buttons, onStart
 * runs the popup and interstitial checks, and onStop schedules the reminders. While the splash is
 * shown, the app buttons wait until a child tagged splash leaves the content view. Sign-in results
 * go into the preferences the Cocos side reads. The interstitial flag and the measured screen size
 * stay in this object for the tasks that are handed it.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * One per host activity: the activity forwards its lifecycle here, and this starts the SDK's
 * background tasks and keeps the state they share.
 */
public class RBActivityManager {

	private final Activity activity;
	private RBIabManager iabManager = null;
	private boolean popupDisplayed = false;
	private boolean interstitialDisplayed = false;
	/**
	 * Zero until setRealDeviceSizeInPixels runs, and read back by getScreenWidthPixel and
	 * getScreenHeightPixel.
	 */
	private int screenWidthPixel;
	private int screenHeightPixel;

	private RBActivityManager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * A new manager on every call, so each host activity keeps its own flags and nothing is shared
	 * between activities.
	 */
	public static RBActivityManager instantiate(Activity activity) {
		return new RBActivityManager(activity);
	}

	public Activity getActivity() {
		return activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		// The activity's content FrameLayout holds the splash, and the listener below watches it
		// for child removals.
		final FrameLayout layout = (FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content);

		// getIabManager returns null until onCreate has run.
		iabManager = new RBIabManager(activity);

		// Runs on every create, so the config is fetched again each time the activity is rebuilt.
		new RBUtils.RBRemoteConfigTask().execute(activity);

		// The app buttons wait until the splash has left the content view.
		if (!isSplashOnScreen()) new RBUtils.RBAppButtons().execute(this);
		else layout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

			@Override
			public void onChildViewAdded(View parent, View child) {
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
				if ("splash".equals(child.getTag())) {
					// Unregistered before the task starts, so a later removal of another
					// splash-tagged view can't start the buttons a second time.
					layout.setOnHierarchyChangeListener(null);
					new RBUtils.RBAppButtons().execute(RBActivityManager.this);
				}
			}
		});
	}

	public void onNewIntent(Intent intent) {
		// Stores the new intent so later getIntent calls see it instead of the one that first
		// started the activity.
		activity.setIntent(intent);
	}

	public void onStart() {
		// Both checks run again each time the activity comes back into view.
		new RBUtils.PopupCheckTask().execute(this);
		new RBUtils.InternalInterstitialTask().execute(this);
	}

	public void onResume() {
	}

	public void onPause() {
	}

	// Reminders count from when the player leaves the game.
	public void onStop() {
		RBUtils.scheduleLocalNotifications(activity);
	}

	public void onDestroy() {
	}

	public void onSignInSucceeded() {
		setSignedIn(true);
	}

	public void onSignInFailed() {
		setSignedIn(false);
	}

	// The game scene reads the rb_ values from the Cocos preferences.
	private void setSignedIn(boolean signedIn) {
		SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		// commit writes synchronously, so the value is stored before this returns.
		prefs.edit().putBoolean("rb_signedIn", signedIn).commit();
	}

	public void setPopupDisplayed(boolean newValue) {
		popupDisplayed = newValue;
	}

	public void setInterstitialDisplayed(boolean newValue) {
		interstitialDisplayed = newValue;
	}

	public boolean isInterstitialOnScreen() {
		return interstitialDisplayed;
	}

	public int getScreenWidth() {
		// getMetrics leaves out the system decorations, so this can be smaller than the real size
		// that setRealDeviceSizeInPixels records.
		return getMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return getMetrics().heightPixels;
	}

	private DisplayMetrics getMetrics() {
		// A fresh DisplayMetrics on each call, so the values follow rotation.
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	public void setRealDeviceSizeInPixels() {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		screenWidthPixel = dm.widthPixels;
		screenHeightPixel = dm.heightPixels;
	}

	public int getScreenWidthPixel() {
		return screenWidthPixel;
	}

	public int getScreenHeightPixel() {
		return screenHeightPixel;
	}

	public boolean isSplashOnScreen() {
		// Searches the whole decor view, so a splash placed anywhere in the window counts.
		return activity.getWindow().getDecorView().findViewWithTag("splash") != null;
	}

	public RBIabManager getIabManager() {
		return iabManager;
	}
}

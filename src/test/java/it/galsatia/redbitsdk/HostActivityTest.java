/*
 * Drives the three host activities through Robolectric: the Cocos one, the Cocos game one with
 * GameHelper sign-in, and the Unity one. The tests cover the content layout and splash, the
 * two-second splash timing, and screen metrics. They also cover sign-in results reaching the Cocos
 * preferences, alert dialogs, activity results, and the interstitial flag each activity's manager
 * keeps. Every test builds its activities with setup, so onCreate through onResume have already
 * run.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import it.galsatia.redbitsdk.basegameutils.GameHelper;

import java.time.Duration;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class HostActivityTest extends ServedTest {

	/**
	 * Moves the paused main looper's clock forward and runs whatever falls due on the way.
	 */
	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void cocosActivityLaysSplashOverGlView() {
		RedBitCocosActivity activity = Robolectric.buildActivity(RedBitCocosActivity.class).setup().get();
		FrameLayout content = activity.findViewById(android.R.id.content);

		// The GL view comes first, and the splash is laid over it as the last child.
		assertEquals(2, content.getChildCount());
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertEquals("splash", content.getChildAt(1).getTag());
		assertTrue(activity.isSplashOnScreen());
	}

	@Test
	public void gameActivitySetsUpGameHelper() {
		RedBitCocosGameActivity activity = Robolectric.buildActivity(RedBitCocosGameActivity.class).setup().get();
		FrameLayout content = activity.findViewById(android.R.id.content);

		assertSame(activity.gHelper, activity.getGameHelper());
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertEquals("splash", content.getChildAt(1).getTag());
	}

	@Test
	public void unityActivityRunsThroughLifecycle() {
		ActivityController<RedBitUnityPlayerNativeActivity> controller =
				Robolectric.buildActivity(RedBitUnityPlayerNativeActivity.class).setup();
		// Pausing and then stopping reaches RBActivityManager.onStop.
		controller.pause().stop();

		// onStop reached the manager, which scheduled the reminders.
		AlarmManager alarms = (AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE);
		// Three reminders, one for each interval that RBUtilsTest checks.
		assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());
		controller.destroy();
	}

	@Test
	public void checkSplashKeepsSplashForTwoSeconds() throws Exception {
		RedBitCocosActivity activity = Robolectric.buildActivity(RedBitCocosActivity.class).setup().get();
		View splash = activity.findViewById(android.R.id.content).findViewWithTag("splash");
		// The splash handles the touch itself and returns true.
		assertTrue(splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));

		activity.checkSplash();
		// After two calls, the splash still stays until two seconds have passed and then goes.
		activity.checkSplash();
		idleFor(1500);
		assertTrue(activity.isSplashOnScreen());
		idleFor(500);
		// 1500 plus 500 ms makes the two seconds, at which point the splash leaves its parent.
		assertFalse(activity.isSplashOnScreen());
		assertNull(splash.getParent());
		// Removing a splash that is already removed must not throw.
		activity.removeSplash();

		RedBitCocosGameActivity game = Robolectric.buildActivity(RedBitCocosGameActivity.class).setup().get();
		// Real time, not looper time: two real seconds after creation, checkSplash removes the
		// splash at once without idling.
		Thread.sleep(2000);
		game.checkSplash();
		assertFalse(game.isSplashOnScreen());
		// A call with no splash left must not throw.
		game.checkSplash();
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void screenMetricsOfEachActivity() {
		RedBitCocosActivity cocos = Robolectric.buildActivity(RedBitCocosActivity.class).setup().get();
		RedBitCocosGameActivity game = Robolectric.buildActivity(RedBitCocosGameActivity.class).setup().get();
		RedBitUnityPlayerNativeActivity unity = Robolectric.buildActivity(RedBitUnityPlayerNativeActivity.class).setup().get();

		// 360 dp at xxhdpi, three pixels per dp, is 1080 px; 640 dp is 1920 px.
		assertEquals(1080, cocos.getScreenWidth());
		assertEquals(1920, game.getScreenHeight());
		assertEquals(1080, unity.getScreenWidth());
		// 1080 x 1920 px at 480 dpi: 2.25 by 4 inches.
		assertEquals(4.59, cocos.getScreenInches(), 0.01);
		assertEquals(4.59, game.getScreenInches(), 0.01);
		assertEquals(4.59, unity.getScreenInches(), 0.01);
	}

	@Test
	public void activityResultReachesGameHelperFirst() {
		final int[] seen = new int[2];
		RedBitCocosGameActivity game = Robolectric.buildActivity(RedBitCocosGameActivity.class).setup().get();
		// Replaces the helper so that the result it receives can be recorded.
		game.gHelper = new GameHelper(game, RedBitCocosGameActivity.CLIENT_GAMES) {
			@Override
			public void onActivityResult(int requestCode, int responseCode, Intent intent) {
				seen[0] = requestCode;
				seen[1] = responseCode;
			}
		};
		Intent request = new Intent("sign-in");
		// Request code 9001 must arrive at the helper unchanged.
		game.startActivityForResult(request, 9001);
		shadowOf(game).receiveResult(request, Activity.RESULT_CANCELED, new Intent());
		assertEquals(9001, seen[0]);
		assertEquals(Activity.RESULT_CANCELED, seen[1]);
	}

	@Test
	public void signInFailureReachesManagerWhenOnline() {
		RedBitCocosGameActivity game = Robolectric.buildActivity(RedBitCocosGameActivity.class).setup().get();
		SharedPreferences prefs = game.getSharedPreferences("Cocos2dxPrefsFile", 0);
		// Seeded with true so the test can see the sign-in failure overwrite it.
		prefs.edit().putBoolean("rb_signedIn", true).commit();
		game.enableDebugLog(true);
		game.enableDebugLog(true, "tag");

		// Sign-in fails here, and the failure reaches RBActivityManager.onSignInFailed, which
		// writes false.
		game.beginUserInitiatedSignIn();
		assertFalse(prefs.getBoolean("rb_signedIn", true));
		assertTrue(game.hasSignInError());
		assertNotNull(game.getSignInError());
		assertFalse(game.isSignedIn());
		assertNull(game.getApiClient());
		assertNull(game.getInvitationId());

		prefs.edit().putBoolean("rb_signedIn", true).commit();
		// Reseeded, so a false value afterwards shows that signOut or reconnectClient wrote it
		// again.
		game.signOut();
		game.reconnectClient();
		assertFalse(prefs.getBoolean("rb_signedIn", true));
	}

	@Test
	public void signInMakesNoAttemptOffline() {
		RedBitCocosGameActivity game = Robolectric.buildActivity(RedBitCocosGameActivity.class).setup().get();
		// A null active network makes the device look offline.
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		game.beginUserInitiatedSignIn();
		assertFalse(game.hasSignInError());
		// No attempt was made, so neither success nor failure reached the preferences.
		assertFalse(game.getSharedPreferences("Cocos2dxPrefsFile", 0).contains("rb_signedIn"));
	}

	@Test
	public void showAlertShowsDialogs() {
		RedBitCocosGameActivity game = Robolectric.buildActivity(RedBitCocosGameActivity.class).setup().get();

		// The one-argument form sets only the message.
		game.showAlert("Sign-in failed");
		assertEquals("Sign-in failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The two-argument form takes a title and then a message.
		game.showAlert("Play Games", "Try again later");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Play Games", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void managerKeepsInterstitialFlag() {
		RedBitCocosActivity cocos = Robolectric.buildActivity(RedBitCocosActivity.class).setup().get();
		RedBitUnityPlayerNativeActivity unity = Robolectric.buildActivity(RedBitUnityPlayerNativeActivity.class).setup().get();

		cocos.setPopupDisplayed(true);
		cocos.setInterstitialDisplayed(true);
		// Each activity owns a separate manager, and each flag is read back from the manager it
		// was set on.
		unity.setInterstitialDisplayed(true);
		assertTrue(cocos.isInterstitialOnScreen());
		assertTrue(unity.isInterstitialOnScreen());
		unity.setInterstitialDisplayed(false);
		assertFalse(unity.isInterstitialOnScreen());
	}
}

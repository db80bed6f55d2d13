package it.galsatia.redbitsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.FrameLayout;

import com.parse.ParseReset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityStartTest {

	@After
	public void resetParse() {
		ParseReset.destroy();
	}

	@Test
	public void cocosActivityLaysSplashOverGlView() {
		RedBitCocosActivity activity = Robolectric.buildActivity(RedBitCocosActivity.class).setup().get();
		FrameLayout content = activity.findViewById(android.R.id.content);

		assertEquals(2, content.getChildCount());
		assertTrue(content.getChildAt(0) instanceof RBActivityManager.Cocos2dxGLSurfaceView);
		assertEquals("splash", content.getChildAt(1).getTag());
		assertTrue(activity.isSplashOnScreen());
	}

	@Test
	public void gameActivitySetsUpGameHelper() {
		RedBitCocosGameActivity activity = Robolectric.buildActivity(RedBitCocosGameActivity.class).setup().get();
		FrameLayout content = activity.findViewById(android.R.id.content);

		assertSame(activity.gHelper, activity.getGameHelper());
		assertTrue(content.getChildAt(0) instanceof RBActivityManager.Cocos2dxGLSurfaceView);
		assertEquals("splash", content.getChildAt(1).getTag());
	}

	@Test
	public void unityActivityRunsThroughLifecycle() {
		ActivityController<RedBitUnityPlayerNativeActivity> controller =
				Robolectric.buildActivity(RedBitUnityPlayerNativeActivity.class).setup();
		controller.pause().stop();

		// onStop reached the manager, which scheduled the reminders.
		AlarmManager alarms = (AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE);
		assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());
		controller.destroy();
	}
}

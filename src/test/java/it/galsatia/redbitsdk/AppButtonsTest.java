/*
 * Checks the app buttons against a served feed of four entries: an installed package, the same
 * uninstalled app twice, and one more uninstalled app. Icons are served for the uninstalled apps.
 * The feed position and the visible screen size go into the Cocos preferences. One test follows a
 * Cocos activity, where the buttons wait for the splash to go. The other follows a Unity activity,
 * where the buttons appear at once and a tap opens the store and logs a tracking hit.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.analytics.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppButtonsTest extends ServedTest {

	private static String button(String app) {
		return "{\"package_name\":\"it.ixnolix." + app + "\",\"link_icona\":\"https://cloud.gamestudio.example/product/generic/icon_"
				+ app + ".png\",\"link_store\":\"market://details?id=it.ixnolix." + app + "\",\"ifa_key\":\"" + app + "\"}";
	}

	@Before
	public void serveButtons() throws Exception {
		serveImage("product/generic/icon_rewired.png");
		serveImage("product/generic/icon_offgrid.png");
		// The installed app gets an empty icon, and it gets no button.
		serve("product/generic/icon_installed.png", "");
		serve("product/generic/app_buttons.php", "{\"status\":\"OK\",\"data\":[" + button("installed") + ","
				+ button("rewired") + "," + button("offgrid") + "," + button("rewired") + "]}");
		// Registering this package makes the first feed entry count as installed.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "it.ixnolix.installed";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
		// Position and visible size in game units, which the placement scales to real pixels.
		RuntimeEnvironment.getApplication().getSharedPreferences("Cocos2dxPrefsFile", 0).edit()
				.putFloat("rb_appButtonsPositionX", 200).putFloat("rb_visibleScreenWidth", 480)
				.putFloat("rb_appButtonsPositionY", 700).putFloat("rb_visibleScreenHeight", 800).commit();
	}

	private static int left(View view) {
		return ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin;
	}

	private static int top(View view) {
		return ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin;
	}

	@Test
	public void placesTwoButtonsOfAppsNotInstalledOnceSplashIsGone() {
		RedBitCocosActivity activity = Robolectric.buildActivity(RedBitCocosActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		idle();
		// Only the GL view and the splash are present, because the buttons are held back while the
		// splash is on screen.
		assertEquals(2, content.getChildCount());

		activity.removeSplash();
		idle();
		// The splash is gone and two buttons are added; the installed app and the repeated entry
		// add none.
		assertEquals(3, content.getChildCount());
		View first = content.getChildAt(1);
		View second = content.getChildAt(2);
		// 1080 x 1920 px: buttons 120 px wide, 27 px apart, at x 200 of 480 and y 700 of 800.
		assertEquals(120, first.getLayoutParams().width);
		// 200 of 480 scaled to 1080 px is 450, and 450 less half the 120 px width is 390; 537 is
		// 390 plus 120 plus the 27 px gap.
		assertEquals(390, left(first));
		// 700 of 800, counted up from the bottom of 1920 px, is 240 from the top, and 240 less 60
		// is 180.
		assertEquals(180, top(first));
		assertEquals(537, left(second));
		assertEquals(180, top(second));

		// Static calls, which reach the placed buttons without going through the activity.
		RBUtils.RBAppButtons.hideButtons();
		assertEquals(View.GONE, first.getVisibility());
		assertEquals(View.GONE, second.getVisibility());
		RBUtils.RBAppButtons.showButtons();
		assertEquals(View.VISIBLE, second.getVisibility());
	}

	@Test
	public void tapTracksAndOpensStoreLink() {
		ShadowLog.clear();
		RedBitUnityPlayerNativeActivity activity = Robolectric.buildActivity(RedBitUnityPlayerNativeActivity.class).setup().get();
		idle();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// With no GL view or splash, the content holds just the buttons in feed order, so index 1
		// is the second uninstalled app.
		View offgrid = content.getChildAt(1);

		tap(offgrid);

		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=it.ixnolix.offgrid", opened.getDataString());
		// The newest tracker log line is the hit the tap sent.
		String hit = ShadowLog.getLogsForTag(Tracker.TAG).get(ShadowLog.getLogsForTag(Tracker.TAG).size() - 1).msg;
		assertEquals(true, hit.contains("ea=From Unplugged to offgrid"));
		assertEquals(true, hit.contains("ec=App Buttons"));
	}
}

/*
 * Checks the internal interstitial task that a Unity activity runs on start. When the last request
 * is old enough, it fetches the served data, shows the image across the whole content view, and
 * stores the data. A tap on the image opens its link, and a close button is added after
 * dismiss_min_interval seconds. A first run only records the request time. A recent request reuses
 * the stored data without fetching.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class InternalInterstitialTaskTest extends ServedTest {

	private static final String IMAGE = "product/generic/interstitial.png";
	private static final String DATA = "{\"image_url\":\"https://cloud.gamestudio.example/" + IMAGE
			+ "\",\"link\":\"http://example.org/promo\",\"dismiss_min_interval\":3,\"date\":\"2026-12-16\"}";

	/**
	 * Default shared preferences, where the task keeps its request time and its cached data; this
	 * is not the Cocos file the app buttons read.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void serveImage() throws Exception {
		serveImage(IMAGE);
	}

	private void lastRequestSecondsAgo(long seconds) {
		// Stored in Unix seconds, as the current time less the given age.
		prefs.edit().putLong("rb_lastInternalInterstitialRequestDate", System.currentTimeMillis() / 1000 - seconds).commit();
	}

	private ViewGroup startGame() {
		RedBitUnityPlayerNativeActivity activity = Robolectric.buildActivity(RedBitUnityPlayerNativeActivity.class).setup().get();
		idle();
		return activity.findViewById(android.R.id.content);
	}

	@Test
	public void showsFetchedInterstitialWithCloseButtonAfterMinimumInterval() throws Exception {
		serve("product/generic/internal_interstitial.php", "{\"status\":\"OK\",\"data\":" + DATA + "}");
		lastRequestSecondsAgo(3600);
		ViewGroup content = startGame();

		// Unity adds no content views of its own, so the only child is the interstitial.
		assertEquals(1, content.getChildCount());
		ImageView image = (ImageView) content.getChildAt(0);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, image.getLayoutParams().width);
		assertEquals("http://example.org/promo", new org.json.JSONObject(prefs.getString("rb_lastInternalInterstitialLocalData", "")).getString("link"));

		// tap also idles 500 ms, and that time counts toward the close button's delay.
		tap(image);
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("http://example.org/promo", opened.getDataString());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// 500 ms from the tap plus 2000 ms is 2.5 s, which is under the 3 s dismiss_min_interval,
		// so there is no close button yet.
		assertEquals(1, content.getChildCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// 3.5 s is past the 3 s interval, so the close button is added as the second child.
		assertEquals(2, content.getChildCount());

		content.getChildAt(1).performClick();
		// Closing removes both the image and the button.
		assertEquals(0, content.getChildCount());
	}

	@Test
	public void firstRunOnlyRecordsTheDate() throws Exception {
		serve("product/generic/internal_interstitial.php", "{\"status\":\"OK\",\"data\":" + DATA + "}");
		ViewGroup content = startGame();

		// No request time was stored, so nothing is shown even though data is served.
		assertEquals(0, content.getChildCount());
		assertTrue(prefs.getLong("rb_lastInternalInterstitialRequestDate", 0) > 0);
	}

	@Test
	public void reusesCachedDataWithinTenSeconds() throws Exception {
		// This test serves no data, so the image can only come from the stored copy, because the
		// request was only 5 seconds ago.
		prefs.edit().putString("rb_lastInternalInterstitialLocalData", DATA).commit();
		lastRequestSecondsAgo(5);
		ViewGroup content = startGame();

		assertEquals(1, content.getChildCount());
	}
}

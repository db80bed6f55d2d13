/*
 * Checks the remote config task an activity starts in onCreate. It copies interstitial_delay and
 * interstitial_frequency into the default preferences as rb_interstitialDelay and
 * rb_interstitialFrequency. It falls back to 0.5 and 300 when nothing is served. It keeps the
 * stored values when the response status isn't OK.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RemoteConfigTaskTest extends ServedTest {

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private void startGame() {
		// create alone is enough, because onCreate starts the fetch.
		Robolectric.buildActivity(RedBitCocosGameActivity.class).create();
		idle();
	}

	@Test
	public void storesFetchedValues() throws Exception {
		serve("product/generic/remote_config.php", "{\"status\":\"OK\",\"interstitial_delay\":0.7,\"interstitial_frequency\":200}");
		startGame();
		assertEquals(0.7f, prefs.getFloat("rb_interstitialDelay", 0), 0);
		assertEquals(200f, prefs.getFloat("rb_interstitialFrequency", 0), 0);
	}

	@Test
	public void storesDefaultsOnlyWhenNoneAreStored() {
		// Nothing is served, so the defaults are written.
		startGame();
		assertEquals(0.5f, prefs.getFloat("rb_interstitialDelay", 0), 0);
		assertEquals(300f, prefs.getFloat("rb_interstitialFrequency", 0), 0);
	}

	@Test
	public void keepsStoredValuesWhenStatusIsNotOk() throws Exception {
		// Stored first, so the test can see that the KO response does not overwrite them.
		prefs.edit().putFloat("rb_interstitialDelay", 0.8f).putFloat("rb_interstitialFrequency", 120f).commit();
		serve("product/generic/remote_config.php", "{\"status\":\"KO\",\"interstitial_delay\":0.7,\"interstitial_frequency\":200}");
		startGame();
		assertEquals(0.8f, prefs.getFloat("rb_interstitialDelay", 0), 0);
		assertEquals(120f, prefs.getFloat("rb_interstitialFrequency", 0), 0);
		System.out.println("CLOCK " + System.currentTimeMillis() + " real " + java.time.Instant.now());
	}
}

/*
 * Checks what the start of RedBitApp leaves behind. There is exactly one tracker hit, a screen
 * view named start that carries the app name and version. There is also a current Parse
 * installation.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.analytics.Tracker;
import com.parse.ParseInstallation;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class RedBitAppTest extends ServedTest {

	@Test
	public void startBuildsTrackerAndSavesParseInstallation() {
		RedBitApp app = (RedBitApp) RuntimeEnvironment.getApplication();

		List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag(Tracker.TAG);
		assertEquals(1, hits.size());
		assertTrue(hits.get(0).msg.contains("t=screenview"));
		assertTrue(hits.get(0).msg.contains("sc=start"));
		assertTrue(hits.get(0).msg.contains("an=Unplugged"));
		assertTrue(hits.get(0).msg.contains("av=1.0"));
		assertNotNull(ParseInstallation.getCurrentInstallation());

		// getGlobalTracker returns one cached tracker and sends no further hit, so the count stays
		// at 1.
		assertNotNull(app.getGlobalTracker());
		assertSame(app.getGlobalTracker(), app.getGlobalTracker());
		assertEquals(1, ShadowLog.getLogsForTag(Tracker.TAG).size());
	}
}

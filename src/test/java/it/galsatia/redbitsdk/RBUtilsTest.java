/*
 * Tests the static helpers of RBUtils: reminder alarms and the notification they post, screenshot
 * sharing, alerts, opening URLs, package-name checks and formatting, safe file writes, XOR
 * encoding, and cross-promotion tracking.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class RBUtilsTest extends ServedTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void remindersFireAt30And90And168HoursAndPostNotification() throws Exception {
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Scheduled twice, and the second call replaces the first set, leaving three alarms rather
		// than six.
		RBUtils.scheduleLocalNotifications(app);
		// Taken between the two calls, so rounding to whole hours absorbs the few milliseconds
		// either way.
		long start = System.currentTimeMillis();
		RBUtils.scheduleLocalNotifications(app);

		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
		assertEquals(3, alarms.size());
		long[] hours = new long[3];
		// For example, an alarm 108,000,000 ms after start divides to 30.0 and rounds to 30 hours.
		for (int i = 0; i < 3; i++) hours[i] = Math.round((alarms.get(i).getTriggerAtMs() - start) / 3600000.0);
		// Sorted so that the order of the scheduled alarm list doesn't matter.
		java.util.Arrays.sort(hours);
		assertEquals("[30, 90, 168]", java.util.Arrays.toString(hours));

		// Firing the alarm's PendingIntent delivers it to AlarmReceiver once the main looper runs.
		alarms.get(0).operation.send();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		// The title is the app name string, and the text comes from the alarm's alarm_message
		// extra.
		assertEquals("Unplugged", shadowOf(posted.get(0)).getContentTitle().toString());
		assertEquals("Come back playing Unplugged!", shadowOf(posted.get(0)).getContentText().toString());
		posted.get(0).contentIntent.send();
		// The notification opens the package's launch activity, which is the Cocos game activity
		// here.
		assertEquals(RedBitCocosGameActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shareScreenshotAttachesFileOnlyWhenItExists() throws Exception {
		RedBitCocosGameActivity game = Robolectric.buildActivity(RedBitCocosGameActivity.class).setup().get();
		// With no screenshot file, the share intent carries only a subject and text.
		RBUtils.shareScreenshot(game, "I scored 120", "Unplugged");
		// The started activity is a chooser that wraps the share intent in EXTRA_INTENT.
		Intent share = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Unplugged", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I scored 120", share.getStringExtra(Intent.EXTRA_TEXT));
		assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

		// The file is looked for as exports/screenshot.png under the app's files folder.
		File exports = new File(game.getFilesDir(), "exports");
		exports.mkdirs();
		Files.write(new File(exports, "screenshot.png").toPath(), new byte[] {1});
		RBUtils.shareScreenshot(game, "I scored 120", "Unplugged");
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// An existing file is attached as a content URI from the package's file provider, not as a
		// file path.
		assertEquals(Uri.parse("content://it.ixnolix.unplugged.fileprovider/exports/screenshot.png"), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void alertAndUrl() {
		RedBitCocosActivity activity = Robolectric.buildActivity(RedBitCocosActivity.class).setup().get();
		RBUtils.displayAlert(activity, "Title", "Message");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Started from the application context, so FLAG_ACTIVITY_NEW_TASK must be set.
		RBUtils.openUrl(app, "http://example.org/");
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://example.org/", opened.getDataString());
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void packageNames() {
		// Checked against the package manager: the app itself is installed and the other package
		// is not.
		assertTrue(RBUtils.checkInstalledApp(app, app.getPackageName()));
		assertFalse(RBUtils.checkInstalledApp(app, "it.ixnolix.rewired"));
		// From these cases: three segments drop the first two, more segments join the rest without
		// dots, and two segments stay as they are.
		assertEquals("rewired", RBUtils.formatPackageName("it.ixnolix.rewired"));
		assertEquals("rewiredlite", RBUtils.formatPackageName("it.ixnolix.rewired.lite"));
		assertEquals("ixnolix.rewired", RBUtils.formatPackageName("ixnolix.rewired"));
	}

	@Test
	public void safeWriteToFileWritesWholeFileOrFails() throws Exception {
		File file = new File(app.getFilesDir(), "score.txt");
		assertTrue(RBUtils.safeWriteToFile(app, "120", file.getPath()));
		assertEquals("120", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// A path below a regular file can't be created, so the write reports false.
		assertFalse(RBUtils.safeWriteToFile(app, "120", new File(file, "below-a-file").getPath()));
	}

	@Test
	public void xorEncodeRoundTrip() {
		// Encoding and decoding with the same key invert each other, and the encoded form no
		// longer shows the plain text.
		String encoded = RBUtils.XOREncode("score=120", "key");
		assertFalse(encoded.contains("score"));
		assertEquals("score=120", RBUtils.XORDecode(encoded, "key"));
	}

	@Test
	public void crossPromotionEventNamesDestination() {
		ShadowLog.clear();
		// An empty package puts the category name into the event action, while a package puts its
		// formatPackageName form there.
		RBUtils.trackCrossPromotion(app, "More Games", "");
		RBUtils.trackCrossPromotion(app, "App Buttons", "it.ixnolix.rewired");
		List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag(Tracker.TAG);
		assertTrue(hits.get(0).msg.contains("ea=From Unplugged to More Games"));
		assertTrue(hits.get(1).msg.contains("ea=From Unplugged to rewired"));
		assertTrue(hits.get(1).msg.contains("ec=App Buttons"));
	}
}

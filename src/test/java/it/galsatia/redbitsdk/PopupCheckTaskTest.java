/*
 * Checks the update popup task that a Unity activity runs on start. The served response's ONETIME,
 * OK, CANCEL and DELAY strings switch its behaviour. The dialog shows the title and message,
 * records the response's DATA value, and its OK button opens URL in a view intent. The stored
 * request time limits checks to one every five minutes, and a first run only records that time. A
 * one-time popup shows only when the stored date differs from DATA, and a non-zero DELAY holds the
 * dialog back by that many seconds.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PopupCheckTaskTest extends ServedTest {

	private static final String POPUP = "product/checkver.php";

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * Builds a response with STATUS 1 and the given strings; OK and CANCEL set to 1 or 0 decide
	 * which buttons are shown.
	 */
	private static String popup(String oneTime, String ok, String cancel, String delay) {
		return "{\"status\":\"OK\",\"data\":{\"STATUS\":\"1\",\"DATA\":\"2026-12-16\",\"ONETIME\":\"" + oneTime
				+ "\",\"OK\":\"" + ok + "\",\"CANCEL\":\"" + cancel + "\",\"DELAY\":\"" + delay
				+ "\",\"TITLE\":\"New version\",\"TXT\":\"Update now\",\"URL\":\"http://example.org/update\"}}";
	}

	private void lastRequestSecondsAgo(long seconds) {
		// Unix seconds, as the current time less the given age.
		prefs.edit().putLong("rb_lastInternalPopupRequestDate", System.currentTimeMillis() / 1000 - seconds).commit();
	}

	private void startGame() {
		// setup runs onStart, which starts the popup check.
		Robolectric.buildActivity(RedBitUnityPlayerNativeActivity.class).setup();
		idle();
	}

	@Test
	public void showsPopupWithOkThatOpensUrl() throws Exception {
		serve(POPUP, popup("0", "1", "1", "0"));
		lastRequestSecondsAgo(3600);
		startGame();

		// getLatestDialog stays null when this test has shown no dialog.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// A dialog's window needs the activity's token: with none, a device refuses to show it.
		assertNotNull(dialog.getWindow().getAttributes().token);
		assertEquals("New version", shadowOf(dialog).getTitle().toString());
		assertEquals("Update now", shadowOf(dialog).getMessage().toString());
		// CANCEL 1 shows the negative button.
		assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
		// The response's DATA value is stored as the last popup date, which the one-time rule
		// compares against.
		assertEquals("2026-12-16", prefs.getString("lastPopupDate", ""));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets any work the click posted run before the test looks for the started activity.
		idle();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://example.org/update", opened.getDataString());
	}

	@Test
	public void firstRunOnlyRecordsTheDate() throws Exception {
		serve(POPUP, popup("0", "1", "1", "0"));
		startGame();

		assertNull(ShadowAlertDialog.getLatestDialog());
		// A stamp within five seconds of now shows that it was set during this run.
		assertTrue(System.currentTimeMillis() / 1000 - prefs.getLong("rb_lastInternalPopupRequestDate", 0) < 5);
	}

	@Test
	public void checksAtMostOnceEveryFiveMinutes() throws Exception {
		serve(POPUP, popup("0", "1", "1", "0"));
		// 299 s is one second short of five minutes, so no check is made.
		lastRequestSecondsAgo(299);
		startGame();

		assertNull(ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void showsOneTimePopupOncePerDate() throws Exception {
		serve(POPUP, popup("1", "1", "0", "0"));
		// The stored date equals DATA, so the one-time popup is skipped.
		prefs.edit().putString("lastPopupDate", "2026-12-16").commit();
		lastRequestSecondsAgo(3600);
		startGame();
		assertNull(ShadowAlertDialog.getLatestDialog());

		// A different stored date lets the same popup show on the next launch.
		prefs.edit().putString("lastPopupDate", "2026-12-15").commit();
		startGame();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
		// CANCEL 0 hides the negative button.
		assertEquals(false, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
	}

	@Test
	public void showsPopupAfterDelay() throws Exception {
		serve(POPUP, popup("0", "0", "1", "2"));
		lastRequestSecondsAgo(3600);
		startGame();
		// Nothing is shown yet, because DELAY 2 postpones the dialog.
		assertNull(ShadowAlertDialog.getLatestDialog());

		// Two seconds of looper time bring the delayed dialog up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// A delayed dialog must still be tied to the activity's window.
		assertNotNull(dialog.getWindow().getAttributes().token);
		assertEquals(false, dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
	}
}

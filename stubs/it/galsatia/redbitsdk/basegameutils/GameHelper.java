/*
 * Stand-in for the Play Games sign-in helper: no games service is reachable here, so every
 * sign-in attempt fails, records why and tells the listener.
 */
package it.galsatia.redbitsdk.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	public static class SignInFailureReason {
		private final String message;

		public SignInFailureReason(String message) {
			this.message = message;
		}

		@Override
		public String toString() {
			return "SignInFailureReason(" + message + ")";
		}
	}

	private final Activity activity;
	private GameHelperListener listener;
	private SignInFailureReason signInFailureReason;

	public GameHelper(Activity activity, int clientsToUse) {
		this.activity = activity;
	}

	public void enableDebugLog(boolean enabled) {
	}

	public void setMaxAutoSignInAttempts(int max) {
	}

	public void setup(GameHelperListener listener) {
		this.listener = listener;
	}

	public void onStop() {
	}

	public void onActivityResult(int requestCode, int responseCode, android.content.Intent intent) {
	}

	/**
	 * Always null here, whereas the Play Games helper returns the GoogleApiClient that its setup
	 * builds.
	 */
	public GoogleApiClient getApiClient() {
		return null;
	}

	public boolean isSignedIn() {
		return false;
	}

	/**
	 * Fails at once, before returning, where the Play Games helper starts connecting and reports
	 * the outcome later.
	 */
	public void beginUserInitiatedSignIn() {
		failSignIn();
	}

	public void reconnectClient() {
		failSignIn();
	}

	public void signOut() {
	}

	public Dialog makeSimpleDialog(String text) {
		return new AlertDialog.Builder(activity).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
	}

	public Dialog makeSimpleDialog(String title, String text) {
		return new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
				.setNeutralButton(android.R.string.ok, null).create();
	}

	public String getInvitationId() {
		return null;
	}

	public boolean hasSignInError() {
		return signInFailureReason != null;
	}

	public SignInFailureReason getSignInError() {
		return signInFailureReason;
	}

	private void failSignIn() {
		signInFailureReason = new SignInFailureReason("no games service reachable");
		if (listener != null) listener.onSignInFailed();
	}
}

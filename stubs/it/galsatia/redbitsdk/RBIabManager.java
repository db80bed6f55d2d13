/*
 * Stand-in for the in-app billing manager: no store is reachable and nothing is bought here, so
 * no activity result is ever one of its purchases.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.content.Intent;

public class RBIabManager {

	public RBIabManager(Activity activity) {
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}

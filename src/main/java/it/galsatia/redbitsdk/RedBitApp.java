/*
 * Sets up app-wide services once, when the application process is created. It builds a Google
 * Analytics tracker and sends an opening screen view that starts a new session. It then starts the
 * Parse back end and saves this device's installation record in the background. getGlobalTracker
 * rebuilds the tracker if it is still null.
 */
package it.galsatia.redbitsdk;

import android.app.Application;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

public class RedBitApp extends Application {
	
	/**
	 * Shared by every caller of getGlobalTracker. It stays null until initAnalytics runs.
	 */
	private Tracker globalTracker = null;
    
	public void initAnalytics()
	{
		Logger lg = GoogleAnalytics.getInstance(this).getLogger();
		// Only error-level analytics messages are logged.
		lg.setLogLevel(Logger.LogLevel.ERROR);

		globalTracker = GoogleAnalytics.getInstance(this).newTracker("YOUR_GA_TRACKING_ID");
		
		globalTracker.setScreenName("Home Screen");
		
		// This fallback is reported as the app version if the package lookup fails.
		String appver = "redBitSDK:: error";
		try {
			appver = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			RBUtils.debugLog("RedBitApp:: AppName not found");
			e.printStackTrace();
		}
		
		globalTracker.setAppVersion(appver);
		globalTracker.setAppName("Unplugged");
		
		// setNewSession makes this first screen view open a fresh analytics session.
		globalTracker.send(new HitBuilders.ScreenViewBuilder().setNewSession().build());
	}



  @Override
  public void onCreate() {    
    super.onCreate();
    
   initAnalytics(); 
    
    // Initialize Parse back-end connection
    Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
    
    // The save runs asynchronously. The callback only logs the outcome, so a failed save does not
    // stop startup.
    ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {

		@Override
		public void done(ParseException exception) {
			if (exception == null) RBUtils.debugLog("RedBitApp:: Parse Installation successfully saved"); 
			else RBUtils.debugLog("RedBitApp:: Parse Installation save error: " + exception.getMessage());
			
		}
	});
  }
  
  // Android analytics getters
  public Tracker getGlobalTracker() {
	   // The tracker is built lazily here if it was never initialised.
	   if (globalTracker == null) {
		   initAnalytics();
	   }
	   return globalTracker;
	}

  
}

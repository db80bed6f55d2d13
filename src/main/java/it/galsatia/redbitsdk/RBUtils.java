/*
 * Provides helpers for a game: an installed-app check, atomic file writes, screenshot sharing,
 * alerts, opening links, analytics events and reminder alarms, plus four AsyncTasks that talk to a
 * server. Each task's doInBackground builds a URL, mostly through requestQuery, and fetches JSON
 * with requestJSON off the main thread. Its onPostExecute then runs on the UI thread and adds
 * views over the activity content, shows a dialog or writes preferences. The tasks share state
 * through default SharedPreferences keys: request timestamps, cached interstitial data, and
 * interstitial delay and frequency. RBAppButtons keeps the views it creates in a static list that
 * hideButtons and showButtons act on, and XOREncode and XORDecode pair a repeating-key XOR with
 * Base64.
 */
package it.galsatia.redbitsdk;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v4.util.AtomicFile;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.codec.binary.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers never need an instance; the nested tasks are started with
 * execute and pass their manager or context as the only parameter.
 */
public class RBUtils {

	// Logging is disabled in this build.
	public static void debugLog(String message)
	{
	}
	
	/**
	 * The package manager either returns info or throws NameNotFoundException, and the exception
	 * is read as not installed; RBAppButtons uses this to leave out apps the user already has.
	 */
	public static boolean checkInstalledApp(Context context, String package_name)
	{
		PackageManager pm = context.getPackageManager();
		try
		{
			pm.getPackageInfo(package_name, PackageManager.GET_ACTIVITIES);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}
		return true;
	}
	
	// Drops the first two segments of a package name and joins the rest.
	public static String formatPackageName(String pkgName)
	{
		// Example: "com.example.puzzle.free" has four segments and becomes "puzzlefree", because
		// the kept segments are joined with no separator; "com.example" or an empty string has
		// fewer than three segments and comes back unchanged.
		String segments[] = pkgName.split("\\.");
		
		if(segments.length>=3){
			
			StringBuilder newName = new StringBuilder();
			
			for(int i=2; i<segments.length; i++)
			{
				newName.append(segments[i]);
			}
		
			return newName.toString();
		}
		else return pkgName;

		
	}
	
	/**
	 * AtomicFile writes to a separate stream and replaces the target only in finishWrite, so after
	 * failWrite discards a partial write the previous content stays in place. filename is used as
	 * a path exactly as given, text is encoded with the platform default charset, and any
	 * exception gives false.
	 */
	public static boolean safeWriteToFile(Context context, String text, String filename){
		FileOutputStream fos = null;
		RBUtils.debugLog("safeWriteToFile: " + filename + " - text: " + text);
		
		AtomicFile atomicFile = new AtomicFile(new File(filename));
		
		try{
			fos = atomicFile.startWrite();
			fos.write(text.getBytes());
			atomicFile.finishWrite(fos);
			return true;
		} 
		catch (IOException e) {
			atomicFile.failWrite(fos);
			RBUtils.debugLog("RBUtils::safeWriteToFile safeWriteToFile exception: " + e.getMessage());
			return false;
		}
		catch(Exception e){
			atomicFile.failWrite(fos);
			RBUtils.debugLog("RBUtils::safeWriteToFile safeWriteToFile exception: " + e.getMessage());
			return false;
		}

	}
	
	public static void shareScreenshot(Context context, String shareBodyText, String subject){
		
		// The screenshot must already be written to exports/screenshot.png under internal storage;
		// if it is there, it is attached as a content URI from the FileProvider whose authority is
		// the package name plus ".fileprovider", which must be declared for that folder. Without
		// the file, only the subject and text are shared.
		File imagePath = new File(context.getFilesDir(), "exports");
		File newFile = new File(imagePath, "screenshot.png");
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		
		sharingIntent.setType("image/*");
		
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBodyText);
		
		if (newFile.exists()) {
			String authority = context.getPackageName() + ".fileprovider";
			Uri uri = FileProvider.getUriForFile(context, authority, newFile);
			sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
		}
		
		// The chooser is started without FLAG_ACTIVITY_NEW_TASK, so context has to be an Activity.
		context.startActivity(Intent.createChooser(sharingIntent, "Share your score with"));
	}
	
	public static void displayAlert(Context context, String title, String message)
	{
		// AlertDialog needs an Activity context to show; the OK button has no listener and only
		// dismisses the dialog.
		AlertDialog.Builder bld = new AlertDialog.Builder(context);
	    bld.setTitle(title);
	    bld.setMessage(message);
	    bld.setNeutralButton("OK", null);
	    AlertDialog alert = bld.create();
	    alert.show();
	}
	
	public static void openUrl(Context context, String url)
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// FLAG_ACTIVITY_NEW_TASK lets the viewer start from any Context, including the application
		// context the tasks below pass in.
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(browserIntent);  
	}
	
	public static void trackCrossPromotion(Context context, String category, String destination)
	{
		// A new tracker is built on every call; the event action reads "From <app_name> to
		// <destination>" and the label is empty.
		Tracker tracker = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-X");
		
		tracker.setScreenName("Home Screen");
		
		String trackDestination = "More Games";
		
		// An empty destination is reported as "More Games"; any other passes through
		// formatPackageName, so an already joined name with no dots stays as it is.
		if(!destination.isEmpty()) trackDestination = formatPackageName(destination);
		
		
		tracker.send(new HitBuilders.EventBuilder()
	    			.setCategory(category)
	    			.setAction("From " + context.getResources().getString(R.string.app_name) + " to " + trackDestination)
	    			.setLabel("")
	    			.build());
		
	}
	
	// Schedules three reminder notifications, 168, 30 and 90 hours from now.
	public static void scheduleLocalNotifications(Context context){
		
		Calendar myCal = Calendar.getInstance();
		myCal.setTimeInMillis(System.currentTimeMillis());
		// 168 hours is seven days from the current time.
		myCal.add(Calendar.HOUR, 168);
		
		Intent iAlarm = new Intent(context, AlarmReceiver.class);
		// Each alarm gets its own action, and PendingIntent matching compares the action, so the
		// three intents stay separate although all use request code 0.
		iAlarm.setAction(context.getPackageName() + ".offlinebroadcast");
		iAlarm.putExtra("alarm_message", "Come back playing Unplugged!");
		
		Calendar myCal2 = Calendar.getInstance();
		myCal2.setTimeInMillis(System.currentTimeMillis());
		myCal2.add(Calendar.HOUR, 30);
		
		Intent iAlarm2 = new Intent(context, AlarmReceiver.class);
		iAlarm2.setAction(context.getPackageName() + ".offlinebroadcast2");
		iAlarm2.putExtra("alarm_message", "Come back playing Unplugged!");
		
		Calendar myCal3 = Calendar.getInstance();
		myCal3.setTimeInMillis(System.currentTimeMillis());
		myCal3.add(Calendar.HOUR, 90);
		
		Intent iAlarm3 = new Intent(context, AlarmReceiver.class);
		iAlarm3.setAction(context.getPackageName() + ".offlinebroadcast3");
		iAlarm3.putExtra("alarm_message", "Come back playing Unplugged!");

		AlarmManager alarmMngr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		// FLAG_UPDATE_CURRENT returns the existing PendingIntent for the same action, and cancel
		// drops an alarm set by an earlier call, so each call restarts all three countdowns from
		// now.
		PendingIntent piAlarm = PendingIntent.getBroadcast(context, 0, iAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMngr.cancel(piAlarm);
		
		PendingIntent piAlarm2 = PendingIntent.getBroadcast(context, 0, iAlarm2, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMngr.cancel(piAlarm2);
		
		PendingIntent piAlarm3 = PendingIntent.getBroadcast(context, 0, iAlarm3, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMngr.cancel(piAlarm3);

		// RTC alarms fire by wall-clock time but do not wake a sleeping device; delivery waits
		// until the device wakes.
		alarmMngr.set(AlarmManager.RTC, myCal.getTimeInMillis(), piAlarm);
		alarmMngr.set(AlarmManager.RTC, myCal2.getTimeInMillis(), piAlarm2);
		alarmMngr.set(AlarmManager.RTC, myCal3.getTimeInMillis(), piAlarm3);
	}
	
	// The query that tells the studio's server which app, version, language and screen ask.
	private static String requestQuery(Context context, String os)
	{
		// getLanguage gives the ISO 639 language code and getISO3Country the three-letter country
		// code; like every value here, they are appended without URL encoding.
		String language = Locale.getDefault().getLanguage();
    	String country = Locale.getDefault().getISO3Country();
    	String versionName = "";
    	try {
			// If the lookup fails, versionName stays empty and the query carries "&v=" with no
			// value.
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e1) {		
		}
      
    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); 
    		
    	DisplayMetrics metrics = new DisplayMetrics(); 
    	
    	Display display = wm.getDefaultDisplay(); 
    	// width and height are the default display's size in pixels as getMetrics reports it for
    	// the current orientation.
    	display.getMetrics(metrics); 
    	
    	int width = metrics.widthPixels;
    	int height = metrics.heightPixels;
    	
    	// The result starts with "?", so it must be appended to a base URL that has no query
    	// string of its own.
    	return "?os=" + os + "&c=" + "NPLXXX" + "&v=" +
	      versionName + "&l=" + language + "&sdk_ver=" + "1.1.2" + "&country=" + country + "&w=" + width + "&h=" + height;
	}
	
	// GETs the url and reads the studio server's answer as JSON.
	private static JSONObject requestJSON(String urlrequest) throws Exception
	{
		// This makes a blocking network call, and every caller uses it from doInBackground;
		// network failures and bodies that are not a JSON object throw, and the callers catch
		// them.
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet request = new HttpGet(urlrequest);
			
		HttpResponse response = httpclient.execute(request);
		HttpEntity entity = response.getEntity();
		
		InputStreamReader reader =new InputStreamReader(entity.getContent());
		BufferedReader br=new BufferedReader(reader);
		StringBuilder sb=new StringBuilder();
		String line="";
		// readLine drops the line breaks, which JSON parsing does not need.
		while ((line=br.readLine())!=null) {
			sb.append(line);
		}
						
		return new JSONObject(sb.toString());
	}
	
	/**
	 * Fetches cross-promotion entries and places at most two icons over the game view. execute
	 * must receive one RBActivityManager; doInBackground stores it in manager for onPostExecute
	 * and inflateImage.
	 */
	public static class RBAppButtons extends AsyncTask<RBActivityManager, Void, ArrayList<RBAppButtons.AppButton>>  {

		RBActivityManager manager;
		class AppButton
		{
			/**
			 * map holds the four string fields of one server entry; icon holds the downloaded
			 * bitmap or stays null.
			 */
			public HashMap<String, String> map = new HashMap<String, String>();
			public Bitmap icon;
			
			public AppButton(JSONObject jsonObject)
			{
				// The keys are copied in order, so a missing key stops the copy there and the keys
				// after it stay unset.
				try 
				{
					map.put("package_name", jsonObject.getString("package_name"));
					map.put("link_icona", jsonObject.getString("link_icona"));
					map.put("link_store", jsonObject.getString("link_store"));
					map.put("ifa_key", jsonObject.getString("ifa_key"));
				}
				catch (JSONException e) 
				{
					RBUtils.debugLog("RBUtils::AppButton " + e.getMessage());
				}
				
				try 
				{
					// The icon is downloaded in the constructor, so each entry costs one request
					// on the background thread. If the download fails, icon stays null and the
					// button still appears, without an image.
					icon = loadRemoteImage(map.get("link_icona"));
				}
				catch (ClientProtocolException e) 
				{
					RBUtils.debugLog("RBUtils::AppButton " + e.getMessage());
				} 
				catch (IOException e) 
				{
					RBUtils.debugLog("RBUtils::AppButton " + e.getMessage());
				}
			}
		}

		/**
		 * This list is static and shared by all RBAppButtons instances; each doInBackground
		 * replaces it, so hideButtons and showButtons only reach the views from the latest task.
		 */
		private static ArrayList<ImageView> buttonList;

		
		/**
		 * The views are hidden, not removed, so showButtons can bring them back.
		 */
		public static void hideButtons() {
			
			for (ImageView view : buttonList) {
				view.setVisibility(View.GONE);
			}
			
		}
		
		public static void showButtons() {
			
			for (ImageView view : buttonList) {
				view.setVisibility(View.VISIBLE);
			}
			
		}


		@Override
		protected ArrayList<AppButton> doInBackground(RBActivityManager... params) {
			
			manager = params[0];
			
			// The list is replaced before the request, so views from an earlier task fall out of
			// reach even when this request fails.
			buttonList = new ArrayList<ImageView>();

	    	String urlrequest = "https://cloud.gamestudio.example/product/generic/app_buttons.php";
	    	
	    	urlrequest = urlrequest + requestQuery(manager.getActivity().getApplicationContext(), "AND");
	    	
			try
			{
				JSONObject json = requestJSON(urlrequest);
				
				// Any other status, or any exception, ends in null, and onPostExecute then does
				// nothing.
				if(json.getString("status").equals("OK"))
				{
					JSONArray data = json.getJSONArray("data");
					ArrayList<AppButton> buttons = new ArrayList<AppButton>();
					
					for(int i=0; i<data.length(); i++)
					{
						buttons.add(new AppButton(data.getJSONObject(i)));
					}
					
					return buttons;
				}
			}
			catch(Exception e)
			{
				RBUtils.debugLog("RBUtils::RBAppButtons.doInBackground " + e.getMessage());
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(ArrayList<AppButton> result) {
			// This runs on the UI thread, after doInBackground has set manager.
			if(result!=null)
			{
				
				ArrayList<AppButton> buttonsToShow = new ArrayList<AppButton>();
				
				for(AppButton btn : result)
				{
					// Apps already installed are filtered out here, on the UI thread, using the
					// package_name from each entry.
					if(!RBUtils.checkInstalledApp(manager.getActivity().getApplicationContext(), btn.map.get("package_name"))) 
						buttonsToShow.add(btn);
					
				}
				
				// Example: if the server lists three apps and one is installed, two are shown; if
				// only one is not installed, one is shown; if none is left, nothing is shown.
				int numOfAppToShow = 2;
				
				if(buttonsToShow.size()<2) numOfAppToShow = buttonsToShow.size();
				
				// While the splash is on screen, nothing is added and the fetched buttons are
				// dropped rather than kept for later.
				if (!manager.isSplashOnScreen()) {

					for(int i=0; i<numOfAppToShow; i++)
					{
						inflateImage(buttonsToShow.get(i), i);
					}
					
				}
				
			}
			
		}
		
		private void inflateImage(final AppButton button, int order)
		{
			// android.R.id.content is the FrameLayout holding the activity's own content, so views
			// added to it lie over the game.
			final FrameLayout layout = (FrameLayout) manager.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
			
			// The position and visible-area values come as floats from "Cocos2dxPrefsFile"; when
			// they are absent, the defaults below are derived from the screen size.
			SharedPreferences prefs = manager.getActivity().getApplicationContext().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);

			
			// Example on a 1080x1920 screen with nothing stored: buttonY is 1080/5 = 216 and
			// buttonX is 1080/25 = 43, since the integer division truncates before the value
			// widens to float.
			int buttonY = (int)prefs.getFloat("rb_appButtonsPositionY", manager.getScreenWidth()/5);
			int buttonX = (int)prefs.getFloat("rb_appButtonsPositionX", manager.getScreenWidth()/25);

			int visibleScreenHeight = (int) prefs.getFloat("rb_visibleScreenHeight", manager.getScreenHeight());
			int visibleScreenWidth = (int) prefs.getFloat("rb_visibleScreenWidth", manager.getScreenWidth());


			// For a width of 1080, the gap between buttons is 27 and the square side computed
			// below is 1080/9 = 120.
			int separatorOffset = manager.getScreenWidth()/40;

			ImageView imageView;
			int width = manager.getScreenWidth()/9;
			
			FrameLayout.LayoutParams framelayout_params = new FrameLayout.LayoutParams(width, width, Gravity.NO_GRAVITY);

			// Maps the position stored by the game scene to screen pixels.
			float posy = (manager.getScreenHeight()*(visibleScreenHeight - buttonY))/visibleScreenHeight - width/2;
			float posx = (manager.getScreenWidth()*buttonX)/visibleScreenWidth - width/2;

			// Continuing the example: posy = 1920*(1920-216)/1920 - 60 = 1644, so a Y measured
			// from the bottom becomes a top margin, and posx = 1080*43/1080 - 60 = -17.
			// Subtracting half the side centres the icon on the point, and the second button
			// (order 1) moves right by 120 + 27, to 130.
			if(order == 0) framelayout_params.setMargins((int) posx, (int) posy, 0, 0);
			else framelayout_params.setMargins((int) posx + width*order + separatorOffset*order, (int) posy, 0, 0);

			imageView =  new ImageView(manager.getActivity().getApplicationContext());

			imageView.setLayoutParams(framelayout_params);

			imageView.setImageBitmap(button.icon);

			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			final GestureDetector gestureDetector = new GestureDetector(manager.getActivity().getApplicationContext(), new GestureDetector.SimpleOnGestureListener() {

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {

					// For analytics, the joined package name is used when package_name is not
					// empty, and the raw store link otherwise; trackCrossPromotion applies
					// formatPackageName again, which leaves a name without dots unchanged.
					String trackDestination = button.map.get("link_store");

					if (!button.map.get("package_name").isEmpty()) {
						trackDestination = formatPackageName(button.map.get("package_name"));
					}

					RBUtils.trackCrossPromotion(manager.getActivity().getApplicationContext(), "App Buttons", trackDestination);

					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(button.map.get("link_store")));
					browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The link is opened from the application context, which works only because
					// FLAG_ACTIVITY_NEW_TASK is set above.
					manager.getActivity().getApplicationContext().startActivity(browserIntent);
					return true;
				}					

			});
			imageView.setOnTouchListener(new OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {						
					// Touches go through the GestureDetector, so only a single tap that it
					// confirms is not part of a double tap opens the store.
					return gestureDetector.onTouchEvent(event);
				}
			});

			layout.addView(imageView);
			// Raising the view after adding it keeps the icon above views added to the content
			// layout earlier.
			imageView.bringToFront();
			// Recording the view here is what lets hideButtons and showButtons reach it later.
			buttonList.add(imageView);

		}
		
		/**
		 * The entity is buffered fully before decoding; the result is null when BitmapFactory
		 * cannot decode the body.
		 */
		private Bitmap loadRemoteImage(String url) throws ClientProtocolException, IOException
		{
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			HttpResponse response = httpclient.execute(request);
			HttpEntity entity = response.getEntity();
			BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);	
			InputStream iStream = bufferedEntity.getContent();
			Bitmap image = BitmapFactory.decodeStream(iStream);
			return image;
		}
	   
	}
	
	
	
	/**
	 * Decides whether to show a full-screen interstitial. doInBackground fetches the interstitial
	 * JSON or reuses the cached copy and downloads its image into image, and onPostExecute shows
	 * the interstitial only when both are present.
	 */
	static public class InternalInterstitialTask extends AsyncTask<RBActivityManager, Void, JSONObject> {

		RBActivityManager manager;
		private Bitmap image;

		@Override
		protected JSONObject doInBackground(RBActivityManager... params) {
			manager = params[0];
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(manager.getActivity().getApplicationContext());
			
			final long lastRequestDate = settings.getLong("rb_lastInternalInterstitialRequestDate", 0);
			// Stored and compared times are in seconds.
			long now = System.currentTimeMillis()/1000;
			
			// The first run only records the request date.
			if(lastRequestDate==0)
			{
				SharedPreferences.Editor editor = settings.edit();
				
				editor.putLong("rb_lastInternalInterstitialRequestDate", now);
			
				editor.commit();

				return null;
			}
			
			// Within 10 seconds of the last request the cached data is reused.
			if(now-lastRequestDate<=10)
			{
				// This cached JSON is written only after an OK response, further down.
				String lastResponse = settings.getString("rb_lastInternalInterstitialLocalData", "");
				JSONObject interstitialData = null;
				
				if(lastResponse.length()>0)
				{
					try
					{
						interstitialData = new JSONObject(lastResponse);
						// The image is downloaded again even for cached data, because image lives
						// only in this task instance.
						loadRemoteImage(interstitialData.getString("image_url"));
					}
					catch(Exception e)
					{
						return null;
					}
				}
				
				// If no data is cached, this returns null and nothing is shown.
				return interstitialData;
				
			}
		
	    	String urlrequest = "https://cloud.gamestudio.example/product/generic/internal_interstitial.php";
	    	
	    	urlrequest = urlrequest.replace("{{APPNAME}}", "NPLXXX");
	    	
	    	urlrequest = urlrequest + requestQuery(manager.getActivity().getApplicationContext(), "AND");
	    	
			JSONObject json = null;
			
			try
			{
				json = requestJSON(urlrequest);
				
				if(json == null) return null;
				
				// The displayed flag is set for any parsed response, before the status is checked.
				manager.setInterstitialDisplayed(true);
					
				try
				{
					String status = json.getString("status");
					
					if(status.equals("OK"))
					{
						
 						JSONObject interstitialData = json.getJSONObject("data");
						
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("rb_lastInternalInterstitialLocalData", interstitialData.toString());
						// The request date moves only on an OK response, so the 10-second reuse
						// window counts from the last successful fetch.
						editor.putLong("rb_lastInternalInterstitialRequestDate", now);
						editor.commit();
					
						loadRemoteImage(interstitialData.getString("image_url"));
			
 						return interstitialData;
					}
				}
				catch(Exception e)
				{
					RBUtils.debugLog("RBUtils::InternalInterstitialTask.doInBackground " + e.getMessage());
					return null;
				}
				
				
			}
			catch(Exception e)
			{
				RBUtils.debugLog("RBUtils::InternalInterstitialTask.doInBackground " + e.getMessage());
			}
			
			return null;
			
			
		}
		
		@Override
		protected void onPostExecute(JSONObject response) {
			
			// Nothing is shown when doInBackground returned null or the image did not decode.
			if(response == null) return;
			
			try {
				
				if(image ==null) return;
				
				final String urlToOpen = response.getString("link");
				// dismiss_min_interval is in seconds. If link, dismiss_min_interval or date is
				// missing, a JSONException is thrown and nothing is shown or stored.
				int closeDelay = response.getInt("dismiss_min_interval");
				String currentDate = response.getString("date");
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(manager.getActivity().getApplicationContext());
				String lastInterstitialDate = settings.getString("rb_lastInterstitialDate", "");
				
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("rb_lastInterstitialDate", currentDate);
				editor.commit();
				
				final FrameLayout layout = (FrameLayout) manager.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);

				// The image covers the whole content area, and CENTER_CROP fills it, cropping
				// whatever overflows.
				FrameLayout.LayoutParams framelayout_params =
		                new FrameLayout.LayoutParams(
		                		RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
				
				final ImageView interstitialImage = new ImageView(manager.getActivity().getApplicationContext());
				interstitialImage.setLayoutParams(framelayout_params);
				interstitialImage.setImageBitmap(image);
				interstitialImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
					
				// Only a confirmed single tap on the image opens "link" in a viewer, through the
				// same FLAG_ACTIVITY_NEW_TASK route used for the app buttons.
				final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

	    			@Override
	    			public boolean onSingleTapConfirmed(MotionEvent e) {

	    				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
	    				browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    				manager.getActivity().getApplicationContext().startActivity(browserIntent);
	    				return true;
	    			} 

	    		});
	    		
				interstitialImage.setOnTouchListener(new OnTouchListener() {

				
					public boolean onTouch(View v, MotionEvent event) 
					{
						return gestureDetector.onTouchEvent(event);
					}
				});
					
				
				
				layout.addView(interstitialImage);
				interstitialImage.bringToFront();
				
				final float scale = manager.getActivity().getApplicationContext().getResources().getDisplayMetrics().density;
				// This converts 40 dp to pixels, rounding to the nearest: at density 2.0 it gives
				// 40*2 + 0.5 = 80.5, which becomes 80 px; at density 1.5 it gives 60.5, which
				// becomes 60 px.
				int pixels = (int) (40.0f * scale + 0.5f);
				
				FrameLayout.LayoutParams framelayout_params2 =
		                new FrameLayout.LayoutParams(pixels, pixels, Gravity.RIGHT);
									
				final ImageView closeButton = new ImageView(manager.getActivity().getApplicationContext());
				closeButton.setLayoutParams(framelayout_params2);
				closeButton.setImageResource(R.drawable.rb_close);
				closeButton.bringToFront();				

				closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					
					// Removing both the image and the button returns the layout to its state
					// before the interstitial.
					layout.removeView(interstitialImage);
					layout.removeView(view);
				}
				});
					
				// The close button only appears after the minimum display interval.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						
						// The Handler was created in onPostExecute on the UI thread, so this runs
						// there. Added after the image, the button is drawn above it; with
						// dismiss_min_interval 3, it appears after 3000 ms.
						layout.addView(closeButton);
							
					}
				}, ((long)closeDelay*1000));
					
			} 
			catch (JSONException e) {
				RBUtils.debugLog("RBUtils::InternalInterstitialTask.onPostExecute " + e.getMessage());
			}
			
		
			
		}
		
		/**
		 * Sets the image field instead of returning a value; image is null when the body does not
		 * decode.
		 */
		private void loadRemoteImage(String url) throws ClientProtocolException, IOException
		{
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			HttpResponse response = httpclient.execute(request);
			HttpEntity entity = response.getEntity();
			BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);	
			InputStream iStream = bufferedEntity.getContent();
			image = BitmapFactory.decodeStream(iStream);
		}
	   
	}
	
	/**
	 * Asks the checkver endpoint whether a popup is due for this app and version, and shows it as
	 * an AlertDialog with the title, text, buttons and delay taken from "data".
	 */
	static public class PopupCheckTask extends AsyncTask<RBActivityManager, Void, JSONObject> 
	{

		RBActivityManager manager;
		
		@Override
		protected JSONObject doInBackground(RBActivityManager... params) {
			
			manager = params[0];
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(manager.getActivity().getApplicationContext());
			
			// rb_lastInternalPopupRequestDate moves forward only when a popup is shown, so while
			// none is shown, every run after the first five minutes makes a request.
			final long lastRequestDate = settings.getLong("rb_lastInternalPopupRequestDate", 0);
			long now = System.currentTimeMillis()/1000;
			
			// The first run only records the request date.
			if(lastRequestDate==0)
			{
				SharedPreferences.Editor editor = settings.edit();
				
				editor.putLong("rb_lastInternalPopupRequestDate", now);
				
				editor.commit();

				return null;
			}
			
			// Checks at most once every five minutes.
			if(now-lastRequestDate<=5*60) return null;
			
			
			String versionName="";
				
			try {
				versionName = manager.getActivity().getApplicationContext().getPackageManager().getPackageInfo(manager.getActivity().getApplicationContext().getPackageName(), 0).versionName;
			} catch (NameNotFoundException e1) {		
			}
				
				
			// This URL is built by hand rather than through requestQuery and carries only the os,
			// name and version.
			String urlrequest = "https://cloud.gamestudio.example/product/checkver.php?os=" + "AND" + "&n=" + "NPLXXX" + "&v=" + versionName;
					
			JSONObject json = null;
			
			try
			{
				// Any failure is swallowed and gives null, and onPostExecute then does nothing.
				json = requestJSON(urlrequest);
				
			}
			catch(Exception e)
			{
				
			}
			
			return json;
			

		}
		

		
		@Override
		protected void onPostExecute(JSONObject response) {
			if(response!=null)
			{
				
				// The displayed flag is set for any non-null response, whether or not a dialog
				// follows.
				manager.setPopupDisplayed(true);
				
				try 
				{
					String status = response.getString("status");
					
					if(status.equals("OK"))
					{
						JSONObject jObj = response.getJSONObject("data");
						// Only STATUS "1" goes on to a popup; any other value ends here.
						String stat = jObj.getString("STATUS");
						
						if(stat.equals("1"))
						{
							
     						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(manager.getActivity().getApplicationContext());
     						String lastPopupDate = settings.getString("lastPopupDate", "");
     						
							String date = jObj.getString("DATA");
							String oneTime = jObj.getString("ONETIME");
							final String ok = jObj.getString("OK");
							final String cancel = jObj.getString("CANCEL");
							// DELAY is a number of seconds held as text, so "2.5" becomes 2500 ms
							// below; text that is not a number throws NumberFormatException, which
							// the generic catch takes, and nothing is shown.
							float delay = Float.parseFloat(jObj.getString("DELAY"));
							final String title = jObj.getString("TITLE");
							
							final String text = jObj.getString("TXT");
							
							final String url = jObj.getString("URL");
							
							boolean doShow = false;
							
							// A one-time popup is shown only once per date.
							if(!oneTime.equals("1")) doShow = true;
							else
							{
								if(oneTime.equals("1") && !lastPopupDate.equals(date))
								{
									doShow = true;
								}
							}
							
							if(doShow)
							{
								
								
								// A delay of zero or less shows the dialog at once, on the UI
								// thread.
								if(delay>0)
								{
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
					
			   							@Override
										public void run() {
			   								
			   								// The dialog is built with the activity itself, as
			   								// AlertDialog needs. The OK button opens URL and is
			   								// added only when OK is "1"; CANCEL only dismisses and
			   								// is added only when CANCEL is "1".
			   								AlertDialog.Builder bld = new AlertDialog.Builder(manager.getActivity());
			   				     			bld.setTitle(title);
			   				     			bld.setMessage(text);
			   				     			
			   				     			if(ok.equals("1"))
			   				     			{
			   				     				bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			   					     				public void onClick(DialogInterface dialog, int id) {
			   					     					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			   					     					browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			   					     					manager.getActivity().getApplicationContext().startActivity(browserIntent);
			   					                     }
			   					                });
			   				     			}
			   				     		
			   				     			if(cancel.equals("1"))
			   				     			{
			   				     				bld.setNegativeButton("CANCEL", null);
			   				     			}
			   								
			   				     			AlertDialog alert = bld.create();
			   				     			alert.show();
			   				     			
										}
									}, (long)(delay*1000));
								}
								else
								{
									AlertDialog.Builder bld = new AlertDialog.Builder(manager.getActivity());
		   				     		bld.setTitle(title);
		   				     		bld.setMessage(text);
		   				     			
		   				     		if(ok.equals("1"))
		   				     		{
		   				     			bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		   					     			public void onClick(DialogInterface dialog, int id) {
		   					     				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		   					     				browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		   					     				manager.getActivity().getApplicationContext().startActivity(browserIntent);
		   					         		}
		   					            });
		   				     		}
		   				     		
		   				     		if(cancel.equals("1"))
		   				     		{
		   				     			bld.setNegativeButton("CANCEL", null);
		   				     		}
									   				     			
		   				     		AlertDialog alert = bld.create();
		   				     		alert.show();
								}
								
								// The popup date and request time are saved as soon as the dialog
								// is shown or scheduled, not when a delayed dialog actually
								// appears.
								long now = System.currentTimeMillis()/1000;
								
								SharedPreferences.Editor editor = settings.edit();
								
								editor.putString("lastPopupDate", date);
								editor.putLong("rb_lastInternalPopupRequestDate", now);
								
								editor.commit();

	   						}
						}
					}
				} 
				catch (JSONException e) 
				{
					RBUtils.debugLog("RBUtils::onPostExecute PopupCheckTask: " + e.getMessage());
				}
				catch (Exception e) 
				{
					RBUtils.debugLog("RBUtils::onPostExecute PopupCheckTask: " + e.getMessage());
				} 
			}
			
		}

	}
	
	/**
	 * Fetches the interstitial delay and frequency and stores them as rb_interstitialDelay and
	 * rb_interstitialFrequency in the default preferences; execute takes one Context, which is
	 * kept for onPostExecute.
	 */
	static public class RBRemoteConfigTask extends AsyncTask<Context, Void, JSONObject> 
	{

		private Context context;

		@Override
		protected JSONObject doInBackground(Context... params) {
			
			context = params[0];
			
			
			SharedPreferences packagePrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
			float interstitial_delay = packagePrefs.getFloat("rb_interstitialDelay", 0);
			float interstitial_frequency = packagePrefs.getFloat("rb_interstitialFrequency", 0);
			
			// Stores default interstitial settings when none are set.
			if(interstitial_delay == 0 || interstitial_frequency == 0)
			{
				// If either value is zero, both are reset to 0.5 and 300 together, so a zero the
				// server stored is replaced on the next run.
				SharedPreferences.Editor editor = packagePrefs.edit();
			
				editor.putFloat("rb_interstitialDelay", 0.5f);
				editor.putFloat("rb_interstitialFrequency", 300f);
			
				editor.commit();
			}
			
	    	String urlrequest = "https://cloud.gamestudio.example/product/generic/remote_config.php";

	    	// The os value passed here is "and".
	    	urlrequest = urlrequest + requestQuery(context, "and");
	    	
			try
			{
				// Network or parse errors give null, which onPostExecute ignores.
				return requestJSON(urlrequest);
					
			}
			catch(Exception e)
			{
				
			}
			
			return null;

		}
		

		
		@Override
		protected void onPostExecute(JSONObject response) {
			try
			{
				if(response == null) return;
				else
				{
					
					String status = response.getString("status");
					
					if(status.equals("OK"))
					{
									
						// A missing or non-numeric field throws JSONException before anything is
						// written, so the previous values stay.
						float interstitial_delay = (float) response.getDouble("interstitial_delay");
						
						float interstitial_frequency = (float) response.getDouble("interstitial_frequency");
						
						SharedPreferences packagePrefs = PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor editor = packagePrefs.edit();
						
						editor.putFloat("rb_interstitialDelay", interstitial_delay);
						editor.putFloat("rb_interstitialFrequency", interstitial_frequency);
						
						editor.commit();
					
					}
				}
			}
			catch(JSONException e)
			{
				RBUtils.debugLog("RBUtils::RBRemoteConfigTask.onPostExecute " + e.getMessage());
			}
		}

	}
	
	
	private static byte[] base64Decode(String data) {
		return Base64.decodeBase64(data);
	}

	private static String base64Encode(byte[] data) {
		return Base64.encodeBase64String(data);
	}

	// XORs each byte with the key, repeating the key as needed.
	private static byte[] xorWithKey(byte[] a, byte[] key) {
		// Example: with a 3-byte key, byte index 4 uses key[1]; a byte of 65 with a key byte of 32
		// gives 97. Applying the same key twice returns the input, and a key with no bytes makes i
		// % key.length throw ArithmeticException.
		byte[] out = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			out[i] = (byte) (a[i] ^ key[i % key.length]);
		}
		return out;
	}

	public static String XOREncode(String in, String key){
		// The input is turned into bytes with the default charset, XORed, then Base64 encoded so
		// the result is printable text.
		return base64Encode(xorWithKey(in.getBytes(), key.getBytes()));
	}

	public static String XORDecode(String in, String key){
		// Reverses XOREncode: Base64 decode, XOR with the same key, then build a String in the
		// default charset; only the key used for encoding gives back the original text.
		return new String(xorWithKey(base64Decode(in), key.getBytes()));
	}

}

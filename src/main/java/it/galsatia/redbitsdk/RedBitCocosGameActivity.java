package it.galsatia.redbitsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.common.api.GoogleApiClient;

import it.galsatia.redbitsdk.basegameutils.GameHelper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Same splash and lifecycle forwarding as RedBitCocosActivity, plus a GameHelper for Play Games
 * sign-in. The activity is its own GameHelperListener.
 */
public class RedBitCocosGameActivity extends Cocos2dxActivity implements GameHelper.GameHelperListener {

	 private static final String TAG = "rbdebug";
	// We expose these constants here because we don't want users of this class
	// to have to know about GameHelper at all.
	public static final int CLIENT_GAMES = 1;
	/**
	 * The flags are bits and combine with |, e.g. CLIENT_GAMES | CLIENT_PLUS = 3. CLIENT_ALL = 15
	 * sets the low four bits.
	 */
	public static final int CLIENT_PLUS = 2;
	public static final int CLIENT_APPSTATE = 4;
	public static final int CLIENT_ALL = 15;

	/**
	 * Only games is requested unless a subclass changes this before the helper is built.
	 */
	protected int mRequestedClients = CLIENT_GAMES;
	public GameHelper gHelper;
	
	
	public RedBitCocosGameActivity()
	{
		
	}
	
	/**
	 * Android creates activities through the no-argument constructor, so this one applies only
	 * when a subclass calls super(flags).
	 */
	public RedBitCocosGameActivity(int requestedClients)
	{
	     setRequestedClients(requestedClients);
	}
	
   /**
     * Sets the requested clients. The preferred way to set the requested clients is
     * via the constructor, but this method is available if for some reason your code
     * cannot do this in the constructor. This must be called before onCreate or getGameHelper()
     * in order to have any effect.
     *
     * @param requestedClients A combination of the flags CLIENT_GAMES, CLIENT_PLUS
     *         and CLIENT_APPSTATE, or CLIENT_ALL to request games, plus, and app state.
     */
    protected void setRequestedClients(int requestedClients) {
        mRequestedClients = requestedClients;
    }

    /**
     * The helper is built once. mRequestedClients is read only at that moment, so later changes to
     * it have no effect. mDebugLog is also applied here, and auto sign-in is limited to one
     * attempt.
     */
    public GameHelper getGameHelper() {
        if (gHelper == null) {
            gHelper = new GameHelper(this, mRequestedClients);
            gHelper.enableDebugLog(mDebugLog);
            gHelper.setMaxAutoSignInAttempts(1);
        }
        return gHelper;
    }
	
    protected boolean mDebugLog = false;
    
    private RBActivityManager activityManager = null;
    
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // request an 8-bit stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RBUtils.debugLog("RedBitCocosGameActivity::onCreate");
        
        // pass on to the GameHelper
        if (gHelper == null) {
            getGameHelper();
        }
        // setup registers this activity as the listener. It needs gHelper to be non-null, which
        // the call above guarantees.
        gHelper.setup(this);
        
        
        // The splash covers android.R.id.content until removeSplash takes it out. Touches on it
        // are consumed.
        FrameLayout layout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        FrameLayout.LayoutParams framelayout_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER);
        splash = new ImageView(this);
        splash.setLayoutParams(framelayout_params);
        splash.setImageResource(R.drawable.splash);
        splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splash.setTag("splash");
        splash.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// swallow touches while the splash is shown
				return true;
			}
		});
        layout.addView(splash);
        splash.bringToFront();
        // Reference time for the two-second minimum in checkSplash.
        startTime = System.currentTimeMillis();
       
        
       // The manager is created last. Every forwarding method below dereferences it, so they rely
       // on onCreate having run.
       activityManager = RBActivityManager.instantiate(this);
       activityManager.onCreate(savedInstanceState);
    }
    
    @Override
   protected void onNewIntent(Intent intent) {
    	activityManager.onNewIntent(intent);
   }
   
   @Override
   protected void onStart() {
   	super.onStart();
   	RBUtils.debugLog("RedBitCocosGameActivity::onStart");
   		activityManager.onStart();
   }
   

   @Override
   @SuppressLint("NewApi")
   protected void onResume() {
   	super.onResume();
   	RBUtils.debugLog("RedBitCocosGameActivity::onResume");
   	activityManager.onResume();
   }
   
   @Override
   protected void onPause() {
   	super.onPause();
   	RBUtils.debugLog("RedBitCocosGameActivity::onPause");
   	activityManager.onPause();
   }
   
   @Override
   protected void onStop() {
   	super.onStop();
   	RBUtils.debugLog("RedBitCocosGameActivity::onStop");
        if (gHelper != null) gHelper.onStop();
   	activityManager.onStop();
   }
   
   @Override
   protected void onDestroy() {
   	super.onDestroy();
   	RBUtils.debugLog("RedBitCocosGameActivity::onDestroy");
   	activityManager.onDestroy();
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode,
           Intent data) {
   	// GameHelper sees every result first, so sign-in resolution results reach it whatever the
   	// billing manager does with them.
   	RBUtils.debugLog("RedBitCocosGameActivity::onActivityResult("+requestCode+","+resultCode+","+data+")");
       
   	// pass on the activity result to the helper for handling
       if (gHelper != null)gHelper.onActivityResult(requestCode, resultCode, data);
       // The billing manager gets the result unless it is absent or reports the result unhandled.
       if(activityManager.getIabManager() == null || !activityManager.getIabManager().handleActivityResult(requestCode, resultCode, data)) {
       	RBUtils.debugLog("onActivityResult not handled by iabManager passing to super class");
           super.onActivityResult(requestCode, resultCode, data);       	
       }
       
   }
   
   private ImageView splash;
   private long startTime;
   
   /**
    * Does nothing once splash is null, so repeated or delayed calls are harmless. It removes a
    * view, so it must run on the UI thread.
    */
   public void removeSplash() {
	   if(splash!=null) {
		   ViewGroup parentViewGroup = (ViewGroup) splash.getParent();
		   parentViewGroup.removeView(splash);
		   splash=null;
	   }
   }
   
   // keeps the splash on screen for at least 2 seconds after onCreate
   public void checkSplash() {
	   if(splash!=null) {
		   long currentTime = System.currentTimeMillis();
		   // Example: 500 ms after onCreate, removal is posted 1500 ms later. At 2000 ms or more
		   // it happens at once. The Handler posts to the calling thread's Looper.
		   if(currentTime - startTime < 2000) {
			   new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						removeSplash();
						
					}
				},  2000 - (currentTime - startTime));
		   }
		   else removeSplash();
	   }
   }
   
   public boolean isSplashOnScreen()
   {
	   return splash != null;
   }
   
   
	// PlayGamesApi handler
	public void onSignInFailed() {
		activityManager.onSignInFailed();
	}	

	public void onSignInSucceeded() {
		activityManager.onSignInSucceeded();
	}
	
	public void setPopupDisplayed(boolean newValue)
	{
		activityManager.setPopupDisplayed(newValue);
	}
	
	public void setInterstitialDisplayed(boolean newValue)
	{
		activityManager.setInterstitialDisplayed(newValue);
	}
	
	public int getScreenWidth()
	{
		return activityManager.getScreenWidth();
	}
	
	public int getScreenHeight()
	{
		return activityManager.getScreenHeight();
	}
	
	/**
	 * Diagonal = sqrt((w/xdpi)^2 + (h/ydpi)^2). Example: 1080 x 1920 px at 480 dpi gives 2.25 and
	 * 4.0 inches, about 4.59. setRealDeviceSizeInPixels is called before the pixel getters are
	 * read.
	 */
	public double getScreenInches()
	{
		activityManager.setRealDeviceSizeInPixels();

		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);

	    double x = Math.pow(activityManager.getScreenWidthPixel()/dm.xdpi,2);
	    double y = Math.pow(activityManager.getScreenHeightPixel()/dm.ydpi,2);

	    double screenInches = Math.sqrt(x+y);
	    
	    return screenInches;
	}
	
	public boolean isInterstitialOnScreen()
	{
		return activityManager.isInterstitialOnScreen();
	}

	
	    // Access methods to GameHelper. 
	    /**
	     * Returns the GoogleApiClient object. In order to use this, you must
	     * call getGameHelper() to get the GameHelper object first.
	     *
	     * @return The GoogleApiClient object, or null if not initialized, or not
	     *         logged in.
	     */
	    protected GoogleApiClient getApiClient() {
	        // These wrappers return a neutral value, or do nothing, when gHelper is null.
	        return gHelper != null ? gHelper.getApiClient() : null;
	    }

	    /**
	     * Returns whether or not the user is signed in. This method is a simple
	     * wrapper around calling GameHelper.isSignedIn().
	     *
	     * @return true if the user is signed in, false otherwise.
	     */
	    protected boolean isSignedIn() {
	        return gHelper != null ? gHelper.isSignedIn() : false;
	    }

	    /**
	     * Checks that the user's device has a network connection, after which
	     * the available clients will be notified that they should connect.
	     * This simple wrapper method is most useful as a response to clicks on
	     * a sign-in button in response to {@link #onSignInSucceeded()} and
	     * {@link #onSignInFailed()}.
	     */
	    protected void beginUserInitiatedSignIn() {
	        ConnectivityManager cm = (ConnectivityManager)
	                getSystemService(Context.CONNECTIVITY_SERVICE);
	        // getActiveNetworkInfo returns null when no network is active. Offline, this method
	        // does nothing and no sign-in callback fires.
	        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	        boolean isConnected = activeNetwork != null &&
	                activeNetwork.isConnectedOrConnecting();
	        if (isConnected && gHelper != null)
	            gHelper.beginUserInitiatedSignIn();
	    }

	    /**
	     * Sign out and disconnect from the APIs.
	     */
	    protected void signOut() {
	        if (gHelper != null) gHelper.signOut();
	    }

	    /**
	     * Show an alert dialog with a specific message and no title. You may
	     * call this if you want to use your own "contact support" message
	     * when an error occurs.
	     * @param message The message to display.
	     */
	    protected void showAlert(String message) {
	        if (gHelper != null) gHelper.makeSimpleDialog(message).show();
	    }

	    /**
	     * Show an alert dialog with a specific message and title. You may
	     * call this if you want to use your own "contact support" message
	     * when an error occurs.
	     * @param title The title of the dialog
	     * @param message The message to display.
	     */
	    protected void showAlert(String title, String message) {
	        if (gHelper != null) gHelper.makeSimpleDialog(title, message).show();
	    }

	    /**
	     * Enable debug logging.
	     *
	     * @param enabled True if logging should be enabled, false if not.
	     */
	    protected void enableDebugLog(boolean enabled) {
	        // The flag is kept so a helper built later by getGameHelper picks it up. An existing
	        // helper is updated directly.
	        mDebugLog = enabled;
	        if (gHelper != null) {
	            gHelper.enableDebugLog(enabled);
	        }
	    }

	    /**
	     * Enable debug logging. This method logs passed string to log console with warning level.
	     *
	     * @param enabled True if logging should be enabled, false if not.
	     * @param tag String with tag to show in log console.
	     * @deprecated Use {@link #enableDebugLog(boolean)}
	     */
	    @Deprecated
	    protected void enableDebugLog(boolean enabled, String tag) {
	        // The tag argument is ignored. The warning always goes out under TAG.
	        Log.w(TAG, "RedBitCocosGameActivity.enabledDebugLog(bool,String) is deprecated. Use enableDebugLog(boolean)");
	        enableDebugLog(enabled);
	    }

	    /**
	     * Get the invitation ID if we are running in the context of an invitation
	     * via the "play with friends" functionality. You should call this from your
	     * onStart() or onResume().
	     * @return The invitation ID, if there is one, or an empty string if the
	     *         helper is not initialized.
	     */
	    protected String getInvitationId() {
	        return gHelper != null ? gHelper.getInvitationId() : "";
	    }

	    /**
	     * Reconnect the API client. This will trigger a connection to the Game Services.
	     * Useful to call when the user decides to "sign out" and thus disconnects from the
	     * services, and then chooses to sign in again (like clicking on a "sign in" button).
	     */
	    protected void reconnectClient() {
	        if (gHelper != null) gHelper.reconnectClient();
	    }

	    /**
	     * Returns true if the sign-in has failed and there is an error. When an error
	     * occurs, there may be a user-friendly error message, returned by
	     * {@link #getSignInError()}. If there is no such message, the error message
	     * is null.
	     * @return true if sign in failed and there is an error,
	     * false if sign in succeeded or is still in progress.
	     */
	    protected boolean hasSignInError() {
	        return gHelper != null ? gHelper.hasSignInError() : false;
	    }

	    /**
	     * If {@link #hasSignInError()} returns true, this returns the error that
	     * caused the sign in to fail. You may call this method to get an error
	     * message to show to the user, if you wish.
	     * @return The error that caused sign in to fail, or null if there isn't one.
	     */
	    protected GameHelper.SignInFailureReason getSignInError() {
	        return gHelper != null ? gHelper.getSignInError() : null;
	    }
	
	

}

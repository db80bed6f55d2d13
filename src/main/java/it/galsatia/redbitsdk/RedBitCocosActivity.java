/*
 * Cocos2d-x host activity. When created, it lays a splash image over the game view; the splash
 * blocks touches until checkSplash or removeSplash takes it away. Lifecycle callbacks, new intents
 * and screen queries are forwarded to an RBActivityManager built in onCreate. Activity results go
 * to that manager's in-app billing manager when it has one. The manager is only assigned in
 * onCreate, so every other forwarding method relies on onCreate having run first.
 */
package it.galsatia.redbitsdk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class RedBitCocosActivity extends Cocos2dxActivity{
	
	private RBActivityManager activityManager = null;
	
	
    /**
     * The EGL config asks for RGB565 colour, no alpha, a 16-bit depth buffer and an 8-bit stencil
     * buffer.
     */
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
        
        // android.R.id.content is the FrameLayout that holds the activity's content, so a
        // MATCH_PARENT child added here covers the game surface.
        FrameLayout layout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        FrameLayout.LayoutParams framelayout_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER);
        splash = new ImageView(this);
        splash.setLayoutParams(framelayout_params);
        splash.setImageResource(R.drawable.splash);
        splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splash.setTag("splash");
        // Returning true consumes every touch, so no input reaches the game view while the splash
        // is attached.
        splash.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// swallow touches while the splash is shown
				return true;
			}
		});
        layout.addView(splash);
        splash.bringToFront();
        // checkSplash measures the minimum splash time from this timestamp.
        startTime = System.currentTimeMillis();
       
        
       // The manager is created after the splash is added and is handed the same saved state.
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
   	// requestCode, resultCode and the intent are logged before routing.
   	RBUtils.debugLog("RedBitCocosGameActivity::onActivityResult("+requestCode+","+resultCode+","+data+")");
       
   	
       // pass on the activity result to the in-app billing manager for handling
       
       if(activityManager.getIabManager() == null || !activityManager.getIabManager().handleActivityResult(requestCode, resultCode, data)) {
       	// This branch runs when there is no billing manager, or when it did not handle this
       	// request, so the base class gets the result.
       	RBUtils.debugLog("onActivityResult not handled by iabManager passing to super class");
           super.onActivityResult(requestCode, resultCode, data);       	
       }
       
   }
   
   private ImageView splash;
   private long startTime;
   
   public void removeSplash() {
	   // The null check makes removal idempotent. Both the delayed runnable and a direct call may
	   // reach here, and only the first one removes the view.
	   if(splash!=null) {
		   ViewGroup parentViewGroup = (ViewGroup) splash.getParent();
		   parentViewGroup.removeView(splash);
		   splash=null;
	   }
   }
   
   // keeps the splash on screen for at least 2 seconds after onCreate
   public void checkSplash() {
	   // Example: called 500 ms after onCreate, removal is posted with a 1500 ms delay. Called at
	   // 2500 ms, the splash is removed at once. Once the splash is gone, this does nothing.
	   if(splash!=null) {
		   long currentTime = System.currentTimeMillis();
		   if(currentTime - startTime < 2000) {
			   // new Handler() binds to the calling thread's Looper, so this must be called on a
			   // thread that has one. Removal touches views, so that is normally the UI thread.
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
	   // Stays true from onCreate until removeSplash detaches the image.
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
	
	public double getScreenInches()
	{
		// The manager's pixel dimensions are refreshed before they are read below.
		activityManager.setRealDeviceSizeInPixels();

		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);

	    // The diagonal in inches is sqrt((w/xdpi)² + (h/ydpi)²). Example: 1080×1920 px at 440 dpi
	    // gives 2.455² + 4.364² ≈ 25.07, which is about 5.0 inches.
	    double x = Math.pow(activityManager.getScreenWidthPixel()/dm.xdpi,2);
	    double y = Math.pow(activityManager.getScreenHeightPixel()/dm.ydpi,2);

	    double screenInches = Math.sqrt(x+y);
	    
	    return screenInches;
	}
	
	public boolean isInterstitialOnScreen()
	{
		return activityManager.isInterstitialOnScreen();
	}
	

}

/*
 * Unity native-player host activity. It forwards the same lifecycle callbacks and screen queries
 * to an RBActivityManager, as the Cocos activity does, but has no splash overlay and no sign-in
 * callbacks. onActivityResult only logs the result.
 */
package it.galsatia.redbitsdk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.unity3d.player.UnityPlayerNativeActivity;

public class RedBitUnityPlayerNativeActivity extends UnityPlayerNativeActivity{

	private RBActivityManager activityManager = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RBUtils.debugLog("RedBitCocosGameActivity::onCreate");
        
       // Every later lifecycle and query method dereferences activityManager, so they all depend
       // on this assignment in onCreate.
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
   	// The result is logged and not passed on to any other handler here.
   	RBUtils.debugLog("RedBitCocosGameActivity::onActivityResult("+requestCode+","+resultCode+","+data+")");
	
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
		// Pixel dimensions are refreshed first so the size below uses current values.
		activityManager.setRealDeviceSizeInPixels();

		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);

	    // Each axis is converted to inches by dividing its pixels by that axis's dpi. The diagonal
	    // is then found with Pythagoras: for example, 720×1280 px at 320 dpi gives about 2.25² +
	    // 4² ≈ 21.06, which is roughly 4.6 inches.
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

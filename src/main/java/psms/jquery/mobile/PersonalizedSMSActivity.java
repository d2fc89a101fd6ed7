/*
 * Hosts the web interface: locks portrait, sets a splash screen, loads the bundled index.html with
 * a 2000 ms value, and starts the scheduler service by its action inside this app's package.
 */
package psms.jquery.mobile;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import com.phonegap.DroidGap;

public class PersonalizedSMSActivity extends DroidGap {    
   	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.setIntegerProperty("splashscreen", R.drawable.splashscreen);
		super.loadUrl("file:///android_asset/www/index.html", 2000); 
		
		Intent intent = new Intent("com.xx.xx.Test");
		intent.setPackage(getPackageName());
		startService(intent);
	}
   	
	/**
	 * Back reloads the start page instead of leaving the activity; other keys keep their default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	super.loadUrl("file:///android_asset/www/index.html");
	    	return true;
	    }
		return super.onKeyDown(keyCode, event);
	}

}

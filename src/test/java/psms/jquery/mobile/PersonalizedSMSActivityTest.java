/*
 * Checks what launching PersonalizedSMSActivity leaves: a portrait screen, the start page loaded,
 * a splash over it that goes between 1800 and 2000 ms, a started service resolving to
 * PSMSScheduleSMSSender, and Back reloading the start page.
 */
package psms.jquery.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class PersonalizedSMSActivityTest extends PhoneTestCase {
	static final String START_PAGE = "file:///android_asset/www/index.html";

	@Test
	public void startShowsSplashOverPageAndStartsScheduler() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(START_PAGE, shadowOf(activity.appView).getLastLoadedUrl());

		// Child 0 of the content view is the WebView that DroidGap.onCreate sets; child 1 is the
		// splash that loadUrl(url, time) adds over it.
		ImageView splash = (ImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
		assertEquals(R.drawable.splashscreen, shadowOf(splash.getDrawable()).getCreatedFromResId());
		ShadowLooper.idleMainLooper(1800, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, splash.getVisibility());
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, splash.getVisibility());

		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(PSMSScheduleSMSSender.class.getName(), activity.getPackageManager().resolveService(service, 0).serviceInfo.name);
	}

	@Test
	public void backKeyReloadsStartPage() {
		// Loading about:blank first means the start page can be the last URL afterwards only if
		// Back loaded it again.
		activity.appView.loadUrl("about:blank");
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(START_PAGE, shadowOf(activity.appView).getLastLoadedUrl());
	}
}

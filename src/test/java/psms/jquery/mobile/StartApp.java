/*
 * Prints, with no assertions, what a user meets on start: the launcher's activity, the loaded page
 * and its title, the splash before and after 2 s, and the toast from the scheduler service. dbPSMS
 * is laid before the service is created and started, and the service runs for one second before it
 * is destroyed.
 */
package psms.jquery.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, with Robolectric as the phone: the activity as the launcher builds it, the service
 * that it asks for, and what a user sees. Run it with mvn -B test -Dtest=StartApp.
 */
public class StartApp extends PhoneTestCase {

	@Test
	public void start() throws Exception {
		System.out.println("Launcher opens: " + activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
		System.out.println("Page in the WebView: " + shadowOf(activity.appView).getLastLoadedUrl() + ", "
				+ new Scanner(activity.getAssets().open("www/index.html")).findWithinHorizon("<title>.*</title>", 0));
		View splash = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
		System.out.println("Splash: " + (splash.getVisibility() == View.VISIBLE ? "shown" : "gone"));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		System.out.println("Splash after 2 s: " + (splash.getVisibility() == View.VISIBLE ? "shown" : "gone"));

		// The page opens dbPSMS when it loads; no JavaScript runs here, so it is laid as the WebView does.
		layDbPSMS();
		ServiceController<PSMSScheduleSMSSender> service =
				Robolectric.buildService(PSMSScheduleSMSSender.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		Thread.sleep(1000);
		service.destroy();
	}
}

// Stand-in for PhoneGap 1.x's com.phonegap.DroidGap, which no registry serves: an activity whose
// content is a WebView, with the splash screen and the bridge from the page to the plug-ins
// registered in res/xml/plugins.xml. Only the members that this app calls.
package com.phonegap;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.phonegap.api.Plugin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

public class DroidGap extends Activity {
	public WebView appView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appView = new WebView(this);
		WebSettings settings = appView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDatabaseEnabled(true);
		// The WebView keeps its WebSQL databases in app_database, where the plug-ins read them.
		settings.setDatabasePath(getDir("database", MODE_PRIVATE).getPath());
		appView.addJavascriptInterface(new Bridge(), "PhoneGapBridge");
		setContentView(appView);
	}

	public void setIntegerProperty(String name, int value) {
		getIntent().putExtra(name, value);
	}

	public void loadUrl(String url) {
		appView.loadUrl(url);
	}

	/** Loads url while the "splashscreen" drawable covers the page for time ms. */
	public void loadUrl(String url, int time) {
		final ImageView splash = new ImageView(this);
		splash.setImageResource(getIntent().getIntExtra("splashscreen", 0));
		splash.setScaleType(ImageView.ScaleType.FIT_XY);
		addContentView(splash, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		loadUrl(url);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				splash.setVisibility(View.GONE);
			}
		}, time);
	}

	/** The page's window.PhoneGapBridge, which phonegap.js calls. */
	public class Bridge {
		/** Each service's plug-in, created on its first call and kept for the page's life. */
		private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();

		/** Runs the plug-in registered as service and returns its result as JSON. */
		@JavascriptInterface
		public String exec(String service, String action, String callbackId, String args) throws Exception {
			Plugin plugin = plugins.get(service);
			if (plugin == null) {
				String className = null;
				XmlResourceParser xml = getResources().getXml(getResources().getIdentifier("plugins", "xml", getPackageName()));
				for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
					if (event == XmlPullParser.START_TAG && service.equals(xml.getAttributeValue(null, "name"))) {
						className = xml.getAttributeValue(null, "value");
					}
				}
				xml.close();
				plugin = (Plugin) Class.forName(className).newInstance();
				plugin.ctx = DroidGap.this;
				plugins.put(service, plugin);
			}
			return plugin.execute(action, new JSONArray(args), callbackId).toJSONString();
		}
	}
}

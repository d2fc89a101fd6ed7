// Stand-in for PhoneGap 1.x's com.phonegap.api.Plugin, which no registry serves:
// only the members that this app calls.
package com.phonegap.api;

import android.app.Activity;

import org.json.JSONArray;

public abstract class Plugin {
	/** The activity that runs the page; DroidGap's bridge sets it before execute. */
	public Activity ctx;

	public abstract PluginResult execute(String action, JSONArray args, String callbackId);
}

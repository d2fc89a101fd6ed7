// Stand-in for PhoneGap 1.x's com.phonegap.api.PluginResult, which no registry serves:
// only the members that this app calls.
package com.phonegap.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lacking PhoneGap's five exception statuses, INVALID_ACTION through ERROR number 2–4 here, not
 * 7–9.
 */
public class PluginResult {
	// The status number is the position here, so OK is 1.
	public enum Status { NO_RESULT, OK, INVALID_ACTION, JSON_EXCEPTION, ERROR }

	private final Status status;
	private final Object message;

	public PluginResult(Status status) {
		this(status, (Object) null);
	}

	public PluginResult(Status status, String message) {
		this(status, (Object) message);
	}

	public PluginResult(Status status, JSONObject message) {
		this(status, (Object) message);
	}

	private PluginResult(Status status, Object message) {
		this.status = status;
		this.message = message;
	}

	public int getStatus() {
		return status.ordinal();
	}

	/** What the bridge hands the page: {"status": number, "message": the message or null}. */
	public String toJSONString() throws JSONException {
		return new JSONObject().put("status", getStatus()).put("message", message == null ? JSONObject.NULL : message).toString();
	}
}

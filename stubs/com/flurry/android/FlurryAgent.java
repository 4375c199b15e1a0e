package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics service, which is not on this host: it keeps the three
 * static calls that the app makes and only logs them.
 */
public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	/**
	 * The key is ignored and nothing is sent here, whereas Flurry's agent starts a reporting
	 * session with it.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session started for " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session ended for " + context.getClass().getSimpleName());
	}

	public static void logEvent(String event) {
		Log.d(TAG, "event: " + event);
	}
}

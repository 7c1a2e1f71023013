// Stand-in for the host app's plug-in SDK (served nowhere): the host's logger, written here to
// android.util.Log. A lower level is more severe: 100 an error, 400 information, 500 and up detail.
package com.melleno.selene.plugin;

import android.util.Log;

public final class PLogger {

	private static final String TAG = "PLogger";

	private PLogger() {
	}

	public static void Log(int level, int code, String message) {
		int priority = level <= 200 ? Log.ERROR : level <= 300 ? Log.WARN : level <= 400 ? Log.INFO : Log.DEBUG;
		Log.println(priority, TAG, code + " " + message);
	}

	public static void logStackTrace(Exception e) {
		Log.e(TAG, e.toString(), e);
	}
}

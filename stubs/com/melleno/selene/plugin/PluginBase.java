// Stand-in for the host app's plug-in SDK (served nowhere): the base class of a plug-in that the
// host loads. The host hands in its Context with setContext, then calls the four abstract methods.
package com.melleno.selene.plugin;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PluginBase {

	private static Context context;

	public static Context getContext() {
		return context;
	}

	/** Called by the host before it calls the plug-in. */
	public static void setContext(Context hostContext) {
		context = hostContext;
	}

	/** Turns the path of a page's file into a Uri that the ContentResolver opens. */
	public static Uri getFileProvider(String data) throws PluginException {
		File file = new File(data);
		if (!file.isFile()) {
			throw new PluginException("file not found: " + data);
		}
		return Uri.fromFile(file);
	}

	public abstract boolean canExec(String func);

	public abstract Object exec(String func, JSONArray args);

	public abstract String getType();

	public abstract JSONObject getConfig();
}

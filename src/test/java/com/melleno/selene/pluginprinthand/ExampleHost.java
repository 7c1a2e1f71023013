package com.melleno.selene.pluginprinthand;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the host app's part under Robolectric. Loads the plug-in with the application
 * Context, runs one function and prints what comes back.
 * Usage: mvn -q test-compile exec:java -Dexec.args="<function> '<JSON array of args>'"
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

	public static void main(String[] args) {
		// The test runs in Robolectric's own class loader: the arguments cross over as properties.
		System.setProperty("example.func", args[0]);
		System.setProperty("example.args", args.length > 1 ? args[1] : "[]");
		Result result = JUnitCore.runClasses(ExampleHost.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Application application = RuntimeEnvironment.getApplication();
		PluginPrintHand.setContext(application);
		PluginPrintHand plugin = new PluginPrintHand();

		String func = System.getProperty("example.func");
		System.out.println("getType: " + plugin.getType());
		System.out.println("getConfig: " + plugin.getConfig());
		System.out.println("canExec(" + func + "): " + plugin.canExec(func));
		try {
			System.out.println("exec: " + plugin.exec(func, new JSONArray(System.getProperty("example.args"))));
		} catch (RuntimeException e) {
			System.out.println("exec threw: " + e);
		}

		Intent started = Shadows.shadowOf(application).getNextStartedActivity();
		if (started == null) {
			return;
		}
		System.out.println("started: " + started);
		Uri uri = started.getData();
		if (uri != null && "content".equals(uri.getScheme())) {
			// Plays the PrintHand viewer: saves what the URI serves in the current directory.
			File saved = new File(uri.getLastPathSegment()).getAbsoluteFile();
			try (InputStream in = application.getContentResolver().openInputStream(uri)) {
				Files.copy(in, saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			System.out.println("viewer saved: " + saved);
		}
	}
}

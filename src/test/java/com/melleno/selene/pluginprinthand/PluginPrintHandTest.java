/*
 * Drives PluginPrintHand under Robolectric through the calls the host makes (getType, getConfig,
 * canExec, exec) and checks what they return. A job's progress is read back from the PrintStatus
 * log tag, where the stub AbstractPrinter writes one line per status, and launched activities are
 * read from the shadow Application. setUp gives each test a fresh plug-in, context and storage
 * folder. tearDown clears the static context so it cannot leak into the next test.
 */
package com.melleno.selene.pluginprinthand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PluginPrintHandTest {

	private static final String PAGE = "{\"data\": \"src/test/resources/page.png\"}";
	/**
	 * These are the arguments of PrinterHandlePrintData as the tests build them: job id 9, the
	 * array of pages, then the settings object with the copy count.
	 */
	private static final String ONE_COPY = "[9, [" + PAGE + "], {\"printQty\": 1}]";

	private Application application;
	private PluginPrintHand plugin;

	@Before
	public void setUp() {
		application = RuntimeEnvironment.getApplication();
		PluginPrintHand.setContext(application);
		plugin = new PluginPrintHand();
		// PrintHand and FileProvider keep the first job's folder; each test has its own.
		ReflectionHelpers.setField(PrintHand.instance(), "storagePath", null);
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
	}

	@After
	public void tearDown() {
		PluginPrintHand.setContext(null);
	}

	private List<String> statuses() {
		List<String> lines = new ArrayList<>();
		// Only lines under PrintStatus count, so PLogger output under its own tag does not mix in.
		// The trim drops the trailing space that a status without a message leaves:
		// updateStatus(42, CANCEL) logs "job 42 PRINT_STATUS_CANCEL ".
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PrintStatus")) {
			lines.add(item.msg.trim());
		}
		return lines;
	}

	private Object print(String args) throws Exception {
		return plugin.exec("PrinterHandlePrintData", new JSONArray(args));
	}

	@Test
	public void registersAsPrinter() throws Exception {
		assertEquals("Printer", plugin.getType());
		JSONObject config = plugin.getConfig();
		assertEquals("PrintHand", config.getString("printType"));
		assertEquals(3400, config.getInt("printHeight"));
		assertEquals(2480, config.getInt("printWidth"));
		assertTrue(config.getBoolean("printHasSettings"));
	}

	@Test
	public void canExecOnlyItsFourFunctions() {
		for (String func : new String[] {"PrinterGetDests", "PrinterLaunchSettings", "PrinterCancel", "PrinterHandlePrintData"}) {
			assertTrue(func, plugin.canExec(func));
		}
		assertFalse(plugin.canExec("PrinterPrint"));
	}

	@Test(expected = UnsupportedOperationException.class)
	public void unknownFunctionThrows() {
		plugin.exec("PrinterPrint", new JSONArray());
	}

	@Test
	public void getDestsListsTheDevice() throws Exception {
		assertEquals("[\"PrintHandDevice\"]", plugin.exec("PrinterGetDests", new JSONArray()).toString());
	}

	@Test
	public void launchSettingsStartsPrinterSetup() {
		assertNotNull(plugin.exec("PrinterLaunchSettings", new JSONArray()));
		Intent started = shadowOf(application).getNextStartedActivity();
		assertEquals("com.dynamixsoftware.printhand.action.printersetup", started.getAction());
	}

	@Test
	public void cancelReportsTheJob() throws Exception {
		assertEquals(false, plugin.exec("PrinterCancel", new JSONArray("[42]")));
		assertEquals(List.of("job 42 PRINT_STATUS_CANCEL"), statuses());

		assertEquals(false, plugin.exec("PrinterCancel", new JSONArray()));
		// With no job id in the arguments, cancel still answers false but logs no second status.
		assertEquals(1, statuses().size());
	}

	@Test
	public void printDataHandsPrintHandAPdfOfEveryCopy() throws Exception {
		assertNotNull(print("[9, [" + PAGE + "," + PAGE + "], {\"printQty\": 2, \"printOrient\": true}]"));

		Intent viewer = shadowOf(application).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("com.dynamixsoftware.printhand", viewer.getPackage());
		PdfReader pdf = new PdfReader(application.getContentResolver().openInputStream(viewer.getData()));
		// Two pages times printQty 2 gives four PDF pages.
		assertEquals(4, pdf.getNumberOfPages());
		// printOrient true is expected to give a landscape page.
		assertTrue(pdf.getPageSizeWithRotation(1).getWidth() > pdf.getPageSizeWithRotation(1).getHeight());

		List<String> statuses = statuses();
		// There are six lines: START, one UPDATE per page of each copy (2 × 2 = 4), then FINISH,
		// so index 4 is the last UPDATE, for copy 2, page 2.
		assertEquals(6, statuses.size());
		assertEquals("job 9 PRINT_STATUS_START", statuses.get(0));
		assertTrue(statuses.get(4).startsWith("job 9 PRINT_STATUS_UPDATE {\"copy\":2,\"qty\":2,\"page\":2"));
		assertEquals("job 9 PRINT_STATUS_FINISH", statuses.get(5));
	}

	@Test
	public void printDataWithoutQuantityEndsInError() throws Exception {
		assertNull(print("[9, [" + PAGE + "], {}]"));
		// Without printQty the job returns null and reports a single ERROR instead of START.
		assertEquals(List.of("job 9 PRINT_STATUS_ERROR failed to get required keys from config"), statuses());
	}

	@Test
	public void printDataWithoutContextIsRefused() throws Exception {
		PluginPrintHand.setContext(null);
		// With no context, exec answers false and reports no status at all, not even START.
		assertEquals(false, print(ONE_COPY));
		assertTrue(statuses().isEmpty());
	}

	@Test
	public void belowApi29TheStoragePermissionDecides() throws Exception {
		int sdk = Build.VERSION.SDK_INT;
		// This forces the pre-29 path, where the storage permission is checked; the finally block
		// restores the real value so later tests see it.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
		try {
			shadowOf(application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			assertEquals(false, printOnWorker());
			// A denied permission is expected to stop the job before its first status.
			assertTrue(statuses().isEmpty());
			shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			assertNotNull(printOnWorker());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	/** The permission check posts to the main Looper and waits, so exec runs on another thread. */
	private Object printOnWorker() throws Exception {
		FutureTask<Object> task = new FutureTask<>(() -> print(ONE_COPY));
		new Thread(task).start();
		// Idling the main Looper lets the check that the worker posted run while the worker waits
		// for it; the short sleep keeps this loop from spinning.
		while (!task.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return task.get();
	}

	@Test
	public void printDataFallsBackToPremiumApp() throws Exception {
		ComponentName premium = new ComponentName("com.dynamixsoftware.printhand.premium", "Viewer");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, "application/pdf");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(application.getPackageManager()).addActivityIfNotPresent(premium);
		shadowOf(application.getPackageManager()).addIntentFilterForActivity(premium, filter);
		// With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
		// no registered activity handles. So the launch aimed at the standard package fails, and
		// the plug-in is expected to retry with the premium one.
		shadowOf(application).checkActivities(true);

		assertNotNull(print(ONE_COPY));
		assertEquals("com.dynamixsoftware.printhand.premium", shadowOf(application).getNextStartedActivity().getPackage());
	}

	@Test
	public void nextJobRemovesOnlyPdfsOlderThanFiveMinutes() throws Exception {
		File folder = new File(application.getExternalFilesDir(null), "PDF");
		folder.mkdirs();
		File old = new File(folder, "old.pdf");
		File recent = new File(folder, "recent.pdf");
		assertTrue(old.createNewFile() && recent.createNewFile());
		// 301000 ms is five minutes and one second, just past the limit; 240000 ms is four
		// minutes, inside it.
		old.setLastModified(System.currentTimeMillis() - 301000);
		recent.setLastModified(System.currentTimeMillis() - 240000);

		print(ONE_COPY);
		assertFalse(old.exists());
		assertTrue(recent.exists());
	}
}

package com.melleno.selene.pluginprinthand;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melleno.selene.plugin.PLogger;
import com.melleno.selene.plugin.PluginBase;
import com.intentfilter.androidpermissions.PermissionManager;
import com.intentfilter.androidpermissions.models.DeniedPermissions;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes four functions: PrinterGetDests, PrinterLaunchSettings, PrinterCancel and
 * PrinterHandlePrintData. canExec returns false for any other name, and exec throws for it.
 */
public class PluginPrintHand extends PluginBase {

	/**
	 * The exec thread waits on this object and the main-thread callbacks notify it. Never reassign
	 * it, because the waiter and the notifier must synchronize on the same instance.
	 */
	private static Boolean permissionLock = false; // permission lock to be used with wait and notify
    /**
     * Set by the denial callback on the main thread and read by exec once the wait returns.
     */
    private Boolean permissionDenied;

	private static final int BUILD_VERSION_M = Build.VERSION_CODES.M; //23
	private static final int BUILD_VERSION_10 = Build.VERSION_CODES.Q; //29

	/**
	 * Expects the job id at index 0, the page array at index 1 and the config object at index 2.
	 * Any failure is logged and yields null.
	 */
	private PendingIntent handlePrintData(JSONArray data) {
		try {
			long jobid = data.getLong(0);
			JSONArray pages = data.getJSONArray(1);
			JSONObject config = data.getJSONObject(2);
			return PrintHand.instance().printFiles(this.getContext(),jobid,pages,config);

		} catch (Exception e) {
			Log.d("IntentAPI","!!! print fail" + e.toString());
			PLogger.logStackTrace(e);
		}
		return null;
	}

	/**
	 * Checks if the current app has been granted the given permissions
	 * @param context - Context of the application
	 * @param permissions - the list of permissions to be granted
	 * @return true if permissions have been granted, otherwise return false
	 */
	private boolean hasPermissions(Context context, String[] permissions) {
		int res;

		//No need to check permission when the system OS version is less than 23
		if (Build.VERSION.SDK_INT < BUILD_VERSION_M) {
			return true;
		}

		//Check if the context or permission is null
		if (context == null || permissions == null) {
			// A null context or permission list counts as granted.
			return true;
		}

		//Check the permission
		for (String perms : permissions){
			res = context.checkSelfPermission(perms);
			if (res != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean canExec(String func) {
		if (func.equals("PrinterGetDests")) {
			PLogger.Log(500, 100047,"canExec::PrinterGetDests");
			return true;
		} else if (func.equals("PrinterLaunchSettings")) {
			PLogger.Log(500, 100047,"canExec::PrinterLaunchSettings");
			return true;
		} else if (func.equals("PrinterCancel")) {
			PLogger.Log(500, 100047,"canExec::PrinterCancel");
			return true;
		} else if (func.equals("PrinterHandlePrintData")) {
			PLogger.Log(500, 100047,"canExec::PrinterHandlePrintData");
			return true;
		}

		PLogger.Log(100,100047,"PrinterGetDests::unknown func:" + func);
		return false;
	}

	@Override
	public Object exec(String func, final JSONArray args) {

		if (func.equals("PrinterGetDests")) {
			PLogger.Log(500, 100047,"PrinterGetDests");
			return PrintHand.instance().printerDests();
		} else if (func.equals("PrinterLaunchSettings")) {
			PLogger.Log(500, 100047,"PrinterLaunchSettings");
			return PrintHand.instance().launchSettings(getContext());
		} else if (func.equals("PrinterCancel")) {
			PLogger.Log(500, 100047,"PrinterCancel");
			try {
				long jobId = args.getLong(0);
				return PrintHand.instance().cancelPrint(jobId);
			} catch (JSONException e) {
				return false;
			}
		} else if (func.equals("PrinterHandlePrintData")) {
			PLogger.Log(500, 100047,"PrinterHandlePrintData");

			// Without a context the permission check cannot run, so the job is refused with false.
			final Context context = PluginPrintHand.getContext();

			if (context == null){
				PLogger.Log(500, 100047,"PrinterHandlePrintData :: Context is null, cannot check permission.");
				return false;
			}

			// Reset on every call so that a denial from an earlier job does not block this one.
			permissionDenied = false; // no permission is denied yet

			// List of permissions required
			final String[] requiredPermissions = new String[]{
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
			};

			final PermissionManager permissionManager = PermissionManager.getInstance(context);
			Handler handler = new Handler(Looper.getMainLooper());

			// The storage permission request runs only below API 29. From 29 on, printing proceeds
			// directly with permissionDenied still false.
			if (Build.VERSION.SDK_INT < BUILD_VERSION_10) {
				Runnable permissionRunnable = new Runnable() {
					@Override
					public void run() {
						if (!hasPermissions(context, requiredPermissions)) {
							permissionManager.checkPermissions(Arrays.asList(requiredPermissions), new PermissionManager.PermissionRequestListener() {

										@Override
										public void onPermissionGranted() {
											PLogger.Log(500, 100047,"onPermissionGranted :: Storage permission granted");
			
											//Unlock the permissionLock - the callback has been completed so resume permissionLock.wait() below
											synchronized(permissionLock) {
												permissionLock.notify();
											}
										}

										@Override
										public void onPermissionDenied(DeniedPermissions deniedPermissions) {
											PLogger.Log(100,100047, "onPermissionDenied: the DeniedPermissions are : " + deniedPermissions.toString());
											permissionDenied = true;
											
											//Unlock the permissionLock - the callback has been completed so resume permissionLock.wait() below
											synchronized(permissionLock) {
												permissionLock.notify();
											}
										}

									}
							);

						} else { // Permissions already granted
							//Unlock the permissionLock so permissionLock.wait() below resumes
							synchronized(permissionLock) {
								permissionLock.notify();
							}
						}
					}
				};

				try {
					// Block the calling thread while waiting for permission request callback
					synchronized(permissionLock) {
						// Wait for the listener to be finished
						handler.post(permissionRunnable);
						// This wait has no timeout. It returns only after one of the three notify
						// branches runs, or when the thread is interrupted.
						permissionLock.wait();
					}

				} catch (InterruptedException e) {
					PLogger.logStackTrace(e);
					// An interrupted wait refuses the job without printing.
					return false;
				}
			}

			// Only proceed if permission has been granted
			if (!permissionDenied) {
				return handlePrintData(args);
			} else {
				PLogger.Log(100,100047, "PrinterHandlePrintData :: Cannot print due to storage permission not granted");
				return false;
			}

		} else {
			throw new UnsupportedOperationException("Not supported by this plugin - func:" + func);
		}
	}

	@Override
	public String getType() {
		return "Printer";
	}

	@Override
	public JSONObject getConfig() {
		JSONObject retValue = new JSONObject();
		try {
			retValue.put("printClass","Other");
			retValue.put("printType","PrintHand");
			retValue.put("printPrintType",0);
			retValue.put("printHeight",PrintHand.instance().getHeight());
			retValue.put("printWidth",PrintHand.instance().getWidth());
			retValue.put("printOptions",new JSONObject());
			retValue.put("printHasSettings",true);
		} catch (JSONException e) {
			// A failed put still returns whatever keys were added before it.
			PLogger.Log(400,100047,"getConfig:: failed to put config");
		}
		
		return retValue;
	}
}

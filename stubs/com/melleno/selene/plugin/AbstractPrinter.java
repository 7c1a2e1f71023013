// Stand-in for the host app's plug-in SDK (served nowhere): a printer reports each job's status to
// the host. Here the report is a line in android.util.Log under the tag "PrintStatus".
package com.melleno.selene.plugin;

import android.util.Log;

import org.json.JSONObject;

public abstract class AbstractPrinter {

	protected void updateStatus(long jobid, PrintStatus status) {
		updateStatus(jobid, status, "");
	}

	protected void updateStatus(long jobid, PrintStatus status, JSONObject detail) {
		updateStatus(jobid, status, detail.toString());
	}

	protected void updateStatus(long jobid, PrintStatus status, String message) {
		Log.i("PrintStatus", "job " + jobid + " " + status + " " + message);
	}
}

// Stand-in for the android-permissions library (no version on Maven Central). There is no dialog
// to show here: it answers from what Context.checkSelfPermission grants.
package com.intentfilter.androidpermissions;

import android.content.Context;
import android.content.pm.PackageManager;

import com.intentfilter.androidpermissions.models.DeniedPermissions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PermissionManager {

	public interface PermissionRequestListener {
		void onPermissionGranted();

		void onPermissionDenied(DeniedPermissions deniedPermissions);
	}

	private final Context context;

	private PermissionManager(Context context) {
		this.context = context;
	}

	public static PermissionManager getInstance(Context context) {
		return new PermissionManager(context);
	}

	public void checkPermissions(Collection<String> permissions, PermissionRequestListener listener) {
		List<String> denied = new ArrayList<>();
		for (String permission : permissions) {
			if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				denied.add(permission);
			}
		}
		// Missing permissions are reported at once on this thread, whereas the library first asks
		// the user and answers later.
		if (denied.isEmpty()) {
			listener.onPermissionGranted();
		} else {
			listener.onPermissionDenied(new DeniedPermissions(denied));
		}
	}
}

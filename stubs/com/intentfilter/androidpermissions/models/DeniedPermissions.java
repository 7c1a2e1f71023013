// Stand-in for the android-permissions library (no version on Maven Central): the permissions
// that a request did not get.
package com.intentfilter.androidpermissions.models;

import java.util.List;

public class DeniedPermissions {

	private final List<String> permissions;

	public DeniedPermissions(List<String> permissions) {
		this.permissions = permissions;
	}

	@Override
	public String toString() {
		return permissions.toString();
	}
}

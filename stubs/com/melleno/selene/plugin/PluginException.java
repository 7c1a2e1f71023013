// Stand-in for the host app's plug-in SDK (served nowhere): the exception of a failed SDK call.
package com.melleno.selene.plugin;

public class PluginException extends Exception {

	public PluginException(String message) {
		super(message);
	}
}

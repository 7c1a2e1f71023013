// Stand-in for the host app's plug-in SDK (served nowhere): the statuses of a print job.
package com.melleno.selene.plugin;

public enum PrintStatus {
	PRINT_STATUS_START,
	PRINT_STATUS_UPDATE,
	PRINT_STATUS_FINISH,
	PRINT_STATUS_CANCEL,
	PRINT_STATUS_ERROR
}

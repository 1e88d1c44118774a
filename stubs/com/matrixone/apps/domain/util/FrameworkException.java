// Stand-in for the host kernel's framework exception, thrown by MyAppsMigration_mxJPO.
package com.matrixone.apps.domain.util;

public class FrameworkException extends Exception {

	public FrameworkException(String message) {
		super(message);
	}

	public FrameworkException(Exception cause) {
		super(cause.getMessage(), cause);
	}
}

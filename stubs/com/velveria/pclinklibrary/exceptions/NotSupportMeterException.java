/*
 * Stand-in for the meter library: NotSupportMeterException. Unchecked, as the app's catch blocks need.
 */
package com.velveria.pclinklibrary.exceptions;

public class NotSupportMeterException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NotSupportMeterException() {
		super("The meter is not supported.");
	}
}

/*
 * Stand-in for the meter library: MeterCmdWrongException. Unchecked, as the app's catch blocks need.
 */
package com.velveria.pclinklibrary.exceptions;

public class MeterCmdWrongException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MeterCmdWrongException() {
		super("The meter answered with a wrong command.");
	}
}

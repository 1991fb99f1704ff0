/*
 * Stand-in for the meter library: ExceedRetryTimesException. Unchecked, as the app's catch blocks need.
 */
package com.velveria.pclinklibrary.exceptions;

public class ExceedRetryTimesException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ExceedRetryTimesException() {
		super("The command was retried too many times.");
	}
}

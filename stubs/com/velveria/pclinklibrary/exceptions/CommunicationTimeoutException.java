/*
 * Stand-in for the meter library: CommunicationTimeoutException. Unchecked, as the app's catch blocks need.
 */
package com.velveria.pclinklibrary.exceptions;

public class CommunicationTimeoutException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CommunicationTimeoutException() {
		super("The meter did not answer in time.");
	}
}

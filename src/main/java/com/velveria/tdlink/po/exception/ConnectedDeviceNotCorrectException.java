/*
 * Unchecked exception for when the connected meter differs from the meter chosen in settings; it
 * carries a fixed message and no other state.
 */
package com.velveria.tdlink.po.exception;

public class ConnectedDeviceNotCorrectException extends RuntimeException {

	private static final long serialVersionUID = 5046671185256764853L;

	public ConnectedDeviceNotCorrectException() {
		super("connected meter is not the same in setting function.");
	}
}

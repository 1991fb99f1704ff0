/*
 * Unchecked exception for a missing network connection, holding only a fixed message.
 */
package com.velveria.tdlink.po.exception;

public class NoInternetException extends RuntimeException {
	private static final long serialVersionUID = -4367686906003892334L;

	public NoInternetException() {
        super("No Internet Exception");
    }
}

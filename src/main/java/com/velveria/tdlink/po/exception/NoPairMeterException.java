/*
 * Unchecked exception for when no paired meter is available, holding only a fixed message.
 */
package com.velveria.tdlink.po.exception;

public class NoPairMeterException extends RuntimeException {

	private static final long serialVersionUID = 1588355691711556733L;

	public NoPairMeterException() {
        super("no pair meter exception.");
    }
}

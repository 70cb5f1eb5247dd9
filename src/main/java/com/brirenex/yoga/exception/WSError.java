package com.brirenex.yoga.exception;

/**
 * Wraps a failure of a call to the server. It is a checked Throwable but not an Exception, so a
 * catch of Exception does not take it.
 */
public class WSError extends Throwable {

	private static final long serialVersionUID = 1L;

	public WSError(Throwable cause) {
		super(cause);
	}
}

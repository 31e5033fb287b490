/*
 * Checked exception carrying only a message, which the test expects when the processor refuses the
 * token.
 */
package com.drarenor.queue.exceptions;

public class TokenVerificationFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public TokenVerificationFailedException(String message) {
		super(message);
	}
}

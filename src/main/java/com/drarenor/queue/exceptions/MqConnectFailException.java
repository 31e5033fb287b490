/*
 * Checked exception carrying a message and the cause of a failed MQ connection.
 */
package com.drarenor.queue.exceptions;

public class MqConnectFailException extends Exception {

	private static final long serialVersionUID = 1L;

	public MqConnectFailException(String message, Throwable cause) {
		super(message, cause);
	}
}

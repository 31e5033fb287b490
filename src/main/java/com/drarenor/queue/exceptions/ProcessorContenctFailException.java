/*
 * Checked exception for a failed call to the processor, with or without the underlying cause.
 */
package com.drarenor.queue.exceptions;

public class ProcessorContenctFailException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProcessorContenctFailException(String message) {
		super(message);
	}

	public ProcessorContenctFailException(String message, Throwable cause) {
		super(message, cause);
	}
}

package com.drarenor.app.queue;

/**
 * <code> Receiver of the messages sent to a registered saas </code>
 */
public interface DWQueueReceiver {

	/**
	 * handle a message
	 *
	 * @param message
	 *            message
	 * @return the reply sent back to the sender
	 */
	String execute(String message);
}

package com.drarenor.processor.model;

/**
 * <code> A registered AP with the message counts of its queue </code>
 */
public class RegisterDetailAP extends RegisterAP {

	/**
	 * Integer, unlike the int in QueueDetailInfo, so an absent count stays null.
	 */
	private Integer messages;

	private Integer messagesReady;

	private Integer messagesUnacknowledged;
}

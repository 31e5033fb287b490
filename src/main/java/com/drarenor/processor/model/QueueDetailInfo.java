package com.drarenor.processor.model;

import com.google.gson.annotations.SerializedName;

/**
 * <code> A queue as the MQ management API lists it, with its message counts </code>
 */
public class QueueDetailInfo extends QueueInfo {

	private int messages;

	/**
	 * The management API names these fields in snake_case and SerializedName maps them; messages
	 * already matches.
	 */
	@SerializedName("messages_ready")
	private int messagesReady;

	@SerializedName("messages_unacknowledged")
	private int messagesUnacknowledged;

	public int getMessages() {
		return messages;
	}

	public int getMessagesReady() {
		return messagesReady;
	}

	public int getMessagesUnacknowledged() {
		return messagesUnacknowledged;
	}
}

package com.drarenor.processor.model;

/**
 * <code> A queue as the MQ management API lists it </code>
 */
public class QueueInfo {

	private String name;

	/**
	 * A count of 0 means that no consumer reads this queue.
	 */
	private int consumers;

	public String getName() {
		return name;
	}

	public int getConsumers() {
		return consumers;
	}
}

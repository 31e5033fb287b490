package com.drarenor.processor.model;

/**
 * <code> The MQ that the processor names for a saas </code>
 */
public class MqInfo {

	private String mqHost;

	/**
	 * Integer, so an absent port stays null rather than 0.
	 */
	private Integer mqAmqpPort;

	private Integer mqAmqpSslPort;

	public String getMqHost() {
		return mqHost;
	}

	public Integer getMqAmqpPort() {
		return mqAmqpPort;
	}

	public Integer getMqAmqpSslPort() {
		return mqAmqpSslPort;
	}
}

package com.drarenor.processor.model;

/**
 * <code> A registered AP as the processor answers queryRegister; isOnline is left out by QUERY_ONLINE_REGISTER </code>
 */
public class RegisterAP {

	private String tenantId;

	private String gatewayId;

	private String gatewayName;

	private String apName;

	/**
	 * Boolean, so it stays null when the answer leaves isOnline out.
	 */
	private Boolean isOnline;
}

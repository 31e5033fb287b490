/*
 * Answer to a connection request: the success flag, a message on failure, and the named MQ's host
 * and ports.
 */
package com.drarenor.processor.http.model;

import com.drarenor.processor.model.MqInfo;

public class SaasConnectionResponseBody {

	private boolean success;

	private String message;

	private MqInfo mqInfo;

	public boolean getSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public MqInfo getMqInfo() {
		return mqInfo;
	}
}

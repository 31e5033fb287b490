/*
 * Holds a queryRegister answer: success flag, matching APs (with isOnline unless only online ones
 * were asked for), or the error text.
 */
package com.drarenor.processor.http.model;

import java.util.List;

import com.drarenor.processor.model.RegisterAP;

public class QueryRegisterResponseBody {

	private boolean success;

	private List<RegisterAP> apList;

	private String errorMessage;

	public boolean getSusccess() {
		return success;
	}

	public List<RegisterAP> getApList() {
		return apList;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}

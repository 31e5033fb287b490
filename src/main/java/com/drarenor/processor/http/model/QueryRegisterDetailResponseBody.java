/*
 * Holds a detailed queryRegister answer: success flag, matching APs with their queue counts, or
 * the error text; it has getters only.
 */
package com.drarenor.processor.http.model;

import java.util.List;

import com.drarenor.processor.model.RegisterDetailAP;

public class QueryRegisterDetailResponseBody {

	private boolean success;

	private List<RegisterDetailAP> apList;

	private String errorMessage;

	public boolean getSusccess() {
		return success;
	}

	public List<RegisterDetailAP> getApList() {
		return apList;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}

/*
 * Write-only body carrying the token of a saas info request.
 */
package com.drarenor.processor.http.model;

public class SaasInfoRequestBody {

	private String token;

	public void setToken(String token) {
		this.token = token;
	}
}

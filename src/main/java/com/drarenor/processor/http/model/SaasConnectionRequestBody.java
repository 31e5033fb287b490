/*
 * Write-only body carrying the token of a connection request.
 */
package com.drarenor.processor.http.model;

public class SaasConnectionRequestBody {

	private String token;

	public void setToken(String token) {
		this.token = token;
	}
}

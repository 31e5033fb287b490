/*
 * Request body of queryRegister: a tenant, an AP name and which APs to list. It has setters only,
 * and its field names are the keys MqProcessorStub reads.
 */
package com.drarenor.processor.http.model;

import com.drarenor.processor.enums.QueryRegisterEnum;

public class QueryRegisterRequestBody {

	private String tenantId;

	private String apName;

	private QueryRegisterEnum queryRegisterEnum;

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public void setApName(String apName) {
		this.apName = apName;
	}

	public void setQueryRegisterEnum(QueryRegisterEnum queryRegisterEnum) {
		this.queryRegisterEnum = queryRegisterEnum;
	}
}

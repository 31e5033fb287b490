package com.drarenor.queue;

/**
 * <code> Names on RabbitMQ of a tenant's gateway AP </code>
 * <p>
 * One topic exchange per tenant. A queue <code>tenantId.gatewayId.gatewayName.apName.queue</code> is bound to the
 * wildcard topic, which catches the publish key of its tenant and gateway; a gateway binds the tenant topic (a
 * broadcast to the tenant) and the AP topic (a broadcast to one AP) too.
 */
public class RabbitmqTopicSupporter {

	private String tenantId;

	private String gatewayId;

	private String gatewayName;

	private String apName;

	public RabbitmqTopicSupporter(String tenantId, String gatewayId, String gatewayName, String apName) {
		this.tenantId = tenantId;
		this.gatewayId = gatewayId;
		this.gatewayName = gatewayName;
		this.apName = apName;
	}

	public String getExchangeName() {
		return tenantId + ".exchange";
	}

	/**
	 * @return the topic of the tenant's gateway: tenantId.gatewayId
	 */
	public String getMainTopic() {
		return tenantId + "." + gatewayId;
	}

	/**
	 * @return the routing key of a message sent to the tenant's gateway
	 */
	public String getPublishKey() {
		return getMainTopic();
	}

	public String getWildcardTopic() {
		// In a topic key, "#" matches zero or more words, so t1.g1.# also catches t1.g1 itself,
		// which is the publish key.
		return getMainTopic() + ".#";
	}

	public String getTenantTopic() {
		return tenantId + ".broadcast";
	}

	public String getApTopic() {
		// With tenant t1 and AP ap1 this gives t1.broadcast.ap1; a dot inside apName adds words to
		// the key.
		return getTenantTopic() + "." + apName;
	}

	public String getQueueName() {
		// With t1, g1, dap and ap1 this gives t1.g1.dap.ap1.queue; a null part becomes "null".
		return String.join(".", tenantId, gatewayId, gatewayName, apName, "queue");
	}
}

/*
 * Reuses one ConnectionFactory for both connections, switching its virtual host between them, so
 * the queue side lives on the tenant's vhost while replies and sendToSaas requests go out on /.
 * Deliveries are auto-acked and recorded before any reply, and a message that isn't JSON goes into
 * the reply as a plain string. close only aborts the connections, so the durable queue and its
 * bindings stay on the broker.
 */
package com.drarenor.stubs;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import com.drarenor.queue.RabbitmqTopicSupporter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

/**
 * <code> STAND-IN for a tenant's gateway, another program </code>: declares its queue on <code>tenantId_vhost</code>
 * as RabbitmqTopicSupporter names it, bound to the wildcard, tenant and AP topics, keeps what it receives and
 * answers each message to its replyTo on vhost / with <code>{"gatewayId":..,"apName":..,"received":message}</code>.
 * It can also send a message to a registered saas and wait for the answer.
 * <p>
 * Start: <code>mvn -q exec:java -Dexec.mainClass=com.drarenor.stubs.GatewayStub -Dexec.args="TENANT_ID GATEWAY_ID GATEWAY_NAME AP_NAME [MQ_HOST AMQP_PORT USER PASSWORD]"</code>
 */
public class GatewayStub {

	private final String tenantId;
	private final String gatewayId;
	private final String apName;
	private final Connection tenantConnection;
	private final Connection saasConnection;
	private final List<String> received = new CopyOnWriteArrayList<>();

	public GatewayStub(String mqHost, int amqpPort, String userName, String password, String tenantId, String gatewayId,
			String gatewayName, String apName) throws Exception {
		this.tenantId = tenantId;
		this.gatewayId = gatewayId;
		this.apName = apName;
		ConnectionFactory tFactory = new ConnectionFactory();
		tFactory.setHost(mqHost);
		tFactory.setPort(amqpPort);
		tFactory.setUsername(userName);
		tFactory.setPassword(password);
		tFactory.setVirtualHost(tenantId + "_vhost");
		tenantConnection = tFactory.newConnection();
		tFactory.setVirtualHost("/");
		saasConnection = tFactory.newConnection();

		RabbitmqTopicSupporter tTopicSupporter = new RabbitmqTopicSupporter(tenantId, gatewayId, gatewayName, apName);
		String tQueue = tTopicSupporter.getQueueName();
		Channel tChannel = tenantConnection.createChannel();
		Channel tReplyChannel = saasConnection.createChannel();
		tChannel.exchangeDeclare(tTopicSupporter.getExchangeName(), BuiltinExchangeType.TOPIC, true);
		tChannel.queueDeclare(tQueue, true, false, false, null);
		for (String tTopic : new String[] { tTopicSupporter.getWildcardTopic(), tTopicSupporter.getTenantTopic(),
				tTopicSupporter.getApTopic() }) {
			tChannel.queueBind(tQueue, tTopicSupporter.getExchangeName(), tTopic);
		}
		tChannel.basicConsume(tQueue, true, new DefaultConsumer(tChannel) {
			@Override
			public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
					throws java.io.IOException {
				String tMessage = new String(body, StandardCharsets.UTF_8);
				received.add(tMessage);
				System.out.println("received: " + tMessage);
				if (properties.getReplyTo() != null) {
					AMQP.BasicProperties tProps = new AMQP.BasicProperties.Builder()
							.correlationId(properties.getCorrelationId()).build();
					tReplyChannel.basicPublish("", properties.getReplyTo(), tProps,
							reply(tMessage).getBytes(StandardCharsets.UTF_8));
				}
			}
		});
	}

	private String reply(String message) {
		JsonObject tReply = new JsonObject();
		tReply.addProperty("gatewayId", gatewayId);
		tReply.addProperty("apName", apName);
		try {
			tReply.add("received", JsonParser.parseString(message));
		} catch (RuntimeException e) {
			tReply.addProperty("received", message);
		}
		return tReply.toString();
	}

	public List<String> getReceived() {
		return received;
	}

	/**
	 * send a message to the saas registered with saasGatewayId, the reply queue on this tenant's vhost
	 *
	 * @return its answer, or null after the timeout
	 */
	public String sendToSaas(String saasGatewayId, String message, long timeoutMillis) throws Exception {
		Channel tReplyChannel = tenantConnection.createChannel();
		Channel tChannel = saasConnection.createChannel();
		try {
			String tReplyTo = tReplyChannel.queueDeclare().getQueue();
			BlockingQueue<String> tAnswer = new ArrayBlockingQueue<>(1);
			tReplyChannel.basicConsume(tReplyTo, true,
					(tag, delivery) -> tAnswer.offer(new String(delivery.getBody(), StandardCharsets.UTF_8)), tag -> {
					});
			RabbitmqTopicSupporter tTopicSupporter = new RabbitmqTopicSupporter(tenantId, saasGatewayId, null, null);
			AMQP.BasicProperties tProps = new AMQP.BasicProperties.Builder().correlationId(UUID.randomUUID().toString())
					.replyTo(tReplyTo).headers(Collections.singletonMap("tenantId", tenantId)).build();
			tChannel.basicPublish(tTopicSupporter.getExchangeName(), tTopicSupporter.getPublishKey(), tProps,
					message.getBytes(StandardCharsets.UTF_8));
			return tAnswer.poll(timeoutMillis, TimeUnit.MILLISECONDS);
		} finally {
			tReplyChannel.abort();
			tChannel.abort();
		}
	}

	public void close() {
		tenantConnection.abort();
		saasConnection.abort();
	}

	public static void main(String[] args) throws Exception {
		new GatewayStub(MqProcessorStub.arg(args, 4, "127.0.0.1"), Integer.parseInt(MqProcessorStub.arg(args, 5, "5672")),
				MqProcessorStub.arg(args, 6, "guest"), MqProcessorStub.arg(args, 7, "guest"), args[0], args[1], args[2], args[3]);
		System.out.println("gateway stand-in: queue " + new RabbitmqTopicSupporter(args[0], args[1], args[2], args[3]).getQueueName());
	}
}

package com.drarenor.queue;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

/**
 * <code> Base of the MQ clients: processor url, MQ account and connections, retry settings, heartbeat </code>
 */
public abstract class Client {

	/**
	 * heartbeat interval, in milliseconds
	 */
	protected static final long HEARTBEAT_INTERVAL = 3000L;

	/**
	 * Processor url, http://host/ (:8080 after an IP)
	 */
	protected static String processorUrl;

	/**
	 * 重試次數
	 */
	protected int retryTimes = 3;

	/**
	 * 重試間隔, in milliseconds
	 */
	protected long retryInterval = 5000L;

	protected String mqHost;

	protected Integer mqAmqpPort;

	protected Integer mqAmqpSslPort;

	protected String mqUserName;

	protected String mqPassword;

	private ScheduledExecutorService heartbeatExecutorService;

	/**
	 * processorUrl is static, so all clients share whichever host was set last.
	 */
	protected static void setProcessorUrl(String host) {
		processorUrl = "http://" + host + (host.matches("(\\d{1,3}\\.){3}\\d{1,3}") ? ":8080" : "") + "/";
	}

	protected void setProp(String host, Integer amqpPort, Integer amqpSslPort, String userName, String password) {
		this.mqHost = host;
		this.mqAmqpPort = amqpPort;
		this.mqAmqpSslPort = amqpSslPort;
		this.mqUserName = userName;
		this.mqPassword = password;
	}

	/**
	 * @param vhost
	 *            MQ virtual host
	 * @return a new connection to the MQ, over TLS when only the SSL port is known
	 */
	protected Connection getConnection(String vhost) throws Exception {
		ConnectionFactory tFactory = new ConnectionFactory();
		tFactory.setHost(mqHost);
		// The plain AMQP port wins when both are set; with neither, the factory's default port is
		// used without TLS.
		if (mqAmqpPort != null) {
			tFactory.setPort(mqAmqpPort);
		} else if (mqAmqpSslPort != null) {
			tFactory.setPort(mqAmqpSslPort);
			tFactory.useSslProtocol();
		}
		tFactory.setUsername(mqUserName);
		tFactory.setPassword(mqPassword);
		tFactory.setVirtualHost(vhost);
		// the heartbeat recovers connections, channels and consumers
		tFactory.setAutomaticRecoveryEnabled(false);
		// Each call opens a new connection, which the caller must close.
		return tFactory.newConnection();
	}

	/**
	 * run doHeartbeat every HEARTBEAT_INTERVAL, started once
	 */
	protected synchronized void enableHeartbeat() {
		// A repeated call does nothing, so each client runs at most one heartbeat thread.
		if (heartbeatExecutorService == null) {
			heartbeatExecutorService = Executors.newSingleThreadScheduledExecutor();
			// With a fixed delay, a slow doHeartbeat pushes the next run back instead of
			// overlapping it. If doHeartbeat throws, all later runs are suppressed, so it must
			// catch its own errors.
			heartbeatExecutorService.scheduleWithFixedDelay(this::doHeartbeat, HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL,
					TimeUnit.MILLISECONDS);
		}
	}

	protected synchronized void disableHeartbeat() {
		if (heartbeatExecutorService != null) {
			// shutdownNow interrupts a running doHeartbeat; the null lets enableHeartbeat start a
			// new executor later.
			heartbeatExecutorService.shutdownNow();
			heartbeatExecutorService = null;
		}
	}

	/**
	 * recover what the client has lost
	 */
	protected abstract void doHeartbeat();
}

/*
 * Abstract base for a SaaS-side message-queue client: static init factories fetch broker
 * credentials from the processor over HTTP, decrypt them, and pass host, ports and credentials to
 * setProp before returning a SaasClientImpl. setProcessorUrl must run before getSaasInfo and the
 * polling loops, because all of them build request URLs from processorUrl. When standby is
 * enabled, one background loop keeps the class-wide circuit breaker state in step with the
 * processor. While that breaker is not CLOSED, messagePolling fetches messages over HTTP, runs
 * each through the registered receiver and posts the result back. Sending, registering and
 * querying are left to subclasses, which can use publishMessage for confirmed, retried publishing
 * and close to abort every connection.
 */
package com.drarenor.queue.saas;

import com.drarenor.app.queue.DWQueueReceiver;
import com.drarenor.processor.enums.HttpMethod;
import com.drarenor.processor.http.model.SaasConnectionRequestBody;
import com.drarenor.processor.http.model.SaasConnectionResponseBody;
import com.drarenor.processor.http.model.SaasInfoRequestBody;
import com.drarenor.processor.model.MqInfo;
import com.drarenor.processor.polling.CircuitBreaker;
import com.drarenor.queue.Client;
import com.drarenor.queue.HttpUtil;
import com.drarenor.queue.RabbitmqTopicSupporter;
import com.drarenor.queue.RsaUtil;
import com.drarenor.queue.TokenUtil;
import com.drarenor.queue.exceptions.MqConnectFailException;
import com.drarenor.queue.exceptions.ProcessorContenctFailException;
import com.drarenor.queue.exceptions.TokenVerificationFailedException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.codec.Charsets;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * <code> MQ client for Saas </code>
 */
public abstract class SaasClient extends Client {

	private static final Log log = LogFactory.getLog(SaasClient.class);
	/**
	 * 匹配queue name格式，tenantId = 函数参数 .环境 .queueN 假设环境为系统环境(env)，META-INF/system.properties中配置 env=sm
	 */
	protected static final String QUEUE_REGEX = "%s\\.\\w+\\.[^\\.]+\\.%s\\.queue";
	/**
	 * Same shape as QUEUE_REGEX without the trailing ".queue": after String.format with two values
	 * a and b it matches "a.<word chars>.<segment without dots>.b", with the values inserted as
	 * regex text rather than quoted.
	 */
	protected static final String CONSUMER_TAG_REGEX = "%s\\.\\w+\\.[^\\.]+\\.%s";	
	protected static final Pattern IP = Pattern.compile("^((([0-9]{1,3}\\.){3})[0-9]{1,3})$");

	/**
	 * shared gson instance
	 */
	protected static final Gson GSON = new Gson();

	/**
	 * Processor host
	 */
	protected String mqpHost;
	
	protected URL url;

	/**
	 * MQ host, connection of saas for publish
	 */
	protected Connection saasConnection;

	/**
	 * MQ Host, connection of tenant register
	 */
	protected Map<String, Connection> tenantConnectionMap = new HashMap<>();

    /**
     * Whether to enable polling middleware mode.
     */
    protected static boolean standby = false;

    /**
     * saasCircuitBreaker default CLOSED
     */
    protected static CircuitBreaker saasCircuitBreaker = CircuitBreaker.CLOSED;

    /**
     * Class-wide single-thread executor for the circuit-breaker polling loop; because that loop
     * never returns, its one thread stays busy for the life of the executor.
     */
    protected static ExecutorService circuitBreakerPollingExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Per-instance executor for messagePolling; the polling task shuts it down when the breaker
     * closes, and messagePolling replaces it with a new one if it finds it shut down.
     */
    protected ExecutorService messagePollingExecutorService = Executors.newSingleThreadExecutor();

    /**
     * tenantId
     */
    protected String tenantId;
    /**
     * gatewayId
     */
    protected String gatewayId;
    /**
     * gatewayName
     */
    protected String gatewayName;
    /**
     * apName
     */
	protected String apName;

	/**
	 * Handler whose execute result becomes the reply posted back during message polling; a null
	 * result is sent as an empty string.
	 */
	protected DWQueueReceiver receiver;

    /**
     * Callback passed to the timeout-aware onSend overloads, called with a gateway id.
     */
    public interface TimeoutCallback {
		void onCallback(String gatewayId);
	}

	/**
	 * Callback passed to onSend overloads, called with a message string.
	 */
	public interface CompleteCallback {
		void onCallback(String message);
	}

	/**
	 * URL scheme used by the deprecated init overloads.
	 */
	public enum Protocol {
		HTTP, HTTPS;

		@Override
		public String toString() {
			// Lowercases the constant name so it can be passed as the scheme to java.net.URL, e.g.
			// HTTPS becomes "https".
			return super.toString().toLowerCase();
		}
	}

	/**
	 * 初始化MQ server连接
	 *
	 * @param processorHost
	 *            mqp host
	 * @param mqHost
	 *            MQ host
	 * @param mqUserName
	 *            MQ username
	 * @param mqPassword
	 *            MQ password
	 * @return SaasClient instance
	 */
	@Deprecated
	public static SaasClient init(String processorHost, String mqHost, String mqUserName, String mqPassword) {
		// Passes no protocol or ports, so the chain defaults to HTTP, builds the URL without a
		// port and uses 3 attempts 5000 ms apart.
		return init(null, processorHost, mqHost, null, null, mqUserName, mqPassword, false);
	}

	@Deprecated
	public static SaasClient init(String processorHost, String mqHost, String mqUserName, String mqPassword, boolean standby) {
		// Same defaults as above, with the standby flag passed through.
		return init(null, processorHost, mqHost, null, null, mqUserName, mqPassword, standby);
	}

	/**
	 * 初始化启用重试機制
	 *
	 * @param processorHost
	 *            mqp host
	 * @param mqHost
	 *            MQ host
	 * @param mqUserName
	 *            MQ username
	 * @param mqPassword
	 *            MQ password
	 * @param retryTimes
	 *            重試次數
	 * @param retryInterval
	 *            重試間隔
	 * @return SaasClient instance
	 */
	@Deprecated
	public static SaasClient init(String processorHost, String mqHost, String mqUserName, String mqPassword, Integer retryTimes,
                                  Long retryInterval) {
		// Passes the retry values through with null protocol and ports.
		return init(null, processorHost, mqHost, null, null, mqUserName, mqPassword, retryTimes, retryInterval, false);
	}

	@Deprecated
	public static SaasClient init(String processorHost, String mqHost, String mqUserName, String mqPassword, Integer retryTimes,
								  Long retryInterval, boolean standby) {
		return init(null, processorHost, mqHost, null, null, mqUserName, mqPassword, retryTimes, retryInterval, standby);
	}

	@Deprecated
	public static SaasClient init(Protocol protocol, String processorHost, String mqHost, Integer mqPort, Integer mqpPort,
                                  String mqUserName, String mqPassword) {
		// Default retry policy: 3 attempts, 5 * 1000 = 5000 ms between them.
		return init(protocol, processorHost, mqHost, mqPort, mqpPort, mqUserName, mqPassword, 3, 5 * 1000L, false);
	}

	@Deprecated
	public static SaasClient init(Protocol protocol, String processorHost, String mqHost, Integer mqPort, Integer mqpPort,
								  String mqUserName, String mqPassword, boolean standby) {
		return init(protocol, processorHost, mqHost, mqPort, mqpPort, mqUserName, mqPassword, 3, 5 * 1000L, standby);
	}

	@Deprecated
	public static SaasClient init(Protocol protocol, String processorHost, String mqHost, Integer mqPort, Integer mqpPort,
                                  String mqUserName, String mqPassword, int retryTimes, long retryInterval) {
		return init(protocol, processorHost, mqHost, mqPort, mqpPort, mqUserName, mqPassword, retryTimes, retryInterval, false);
	}

	@Deprecated
	public static SaasClient init(Protocol protocol, String processorHost, String mqHost, Integer mqPort, Integer mqpPort,
                                  String mqUserName, String mqPassword, int retryTimes, long retryInterval, boolean standby) {

		// Any failure, including the credential fetch giving up after its last retry, is printed
		// and rethrown inside a RuntimeException, so these deprecated overloads declare no checked
		// exceptions.
		try {
			SaasClient instance = new SaasClientImpl();

			// Stored before any publishing so publishMessage retries with these values.
			instance.retryTimes = retryTimes;
			instance.retryInterval = retryInterval;

			// Must come before getSaasInfo, which builds its request URL from processorUrl;
			// processorHost feeds only this call, while url is built from mqHost.
			setProcessorUrl(processorHost);

			if (protocol == null) {
				protocol = Protocol.HTTP;
			}

			if (mqpPort != null) {
				if (isIpPattern(mqHost)) {
					instance.url = new URL(protocol.toString(), mqHost, mqpPort, "/api");
				} else {
					instance.url = new URL(protocol.toString(), mqHost, "/api");
				}
			} else {
				instance.url = new URL(protocol.toString(), mqHost, "/api");
			}

			// The credential fetch retries up to retryTimes; the password it returns is still
			// Base64 text after RSA decryption and is decoded once more below.
			AbstractMap.SimpleEntry<String, String> entry = getSaasInfo(retryTimes,retryInterval);
			String username = entry.getKey();
			String password = entry.getValue();

			// The username and the Base64-decoded password go to setProp together with the broker
			// host and port.
			instance.setProp(mqHost, mqPort, mqPort, username, new String(Base64.decodeBase64(password)));

            // Standby must be set first, because saasCircuitBreakerPolling returns at once when it
            // is false.
            setStandby(standby);

            saasCircuitBreakerPolling();

			return instance;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

    /**
     * Polling is only started when standby is true
     *
     * @param standby true: enable standby polling;  false: disable it
     */
	protected static void setStandby(boolean standby) {
        // Class-wide: the latest init call decides standby for every instance, including whether
        // messagePolling does anything.
        SaasClient.standby = standby;
    }

    /**
     * Cyclic thread
     */
	protected static void saasCircuitBreakerPolling() {
        // not standby
        if (!standby) {
            return;
        }

        // Endless loop: each round reports the current breaker state to the processor and adopts
        // the state it answers with. It has no pause of its own, so the pace is set by how long
        // each request takes.
        Runnable circuitBreakerPollingTask = new Runnable() {

            @Override
            public void run() {
                while (true) {
                    try {

                        // A new token for each round, URL-encoded because it goes into the query
                        // string.
                        String token = TokenUtil.get();

                        String encodeToken = URLEncoder.encode(token, StandardCharsets.UTF_8.toString());

                        String url = processorUrl + "api/polling/circuitbreaker?status=" + saasCircuitBreaker.value() + "&token=" + encodeToken;

                        RequestConfig defaultRequestConfig = RequestConfig.custom().build();

                        // try-with-resources closes the response every round, whatever the status.
                        try (CloseableHttpResponse response = HttpUtil.executHttpRequest(defaultRequestConfig, url, HttpMethod.GET)) {

                            int statusCode = response.getStatusLine().getStatusCode();

                            // 204 leaves the state unchanged; 200 carries a JSON object whose
                            // "circuitBreaker" field names the new state; other codes are only
                            // logged.
                            switch (statusCode) {
                                case HttpStatus.SC_NO_CONTENT:
                                    break;
                                case HttpStatus.SC_OK:
                                    HttpEntity httpEntity = response.getEntity();
                                    String responseString = EntityUtils.toString(httpEntity);

                                    Type type = new TypeToken<Map<String, String>>() {
                                    }.getType();
                                    Map<String, String> map = GSON.fromJson(responseString, type);

                                    String circuitBreakerString = map.get("circuitBreaker");

                                    CircuitBreaker circuitBreaker = CircuitBreaker.fromString(circuitBreakerString);
                                    // Only a change is logged and stored; messagePolling reads the
                                    // stored value to decide whether to keep running.
                                    if (!saasCircuitBreaker.equals(circuitBreaker)) {
                                        log.warn("[circuitBreakerPolling] " + saasCircuitBreaker + " -> " + circuitBreaker);
                                        saasCircuitBreaker = circuitBreaker;
                                    }

                                    break;
                                default:
                                    log.warn("[circuitBreakerPolling] Unexpected status code: " + statusCode);
                            }
                        } catch (Exception e) {
                            // Errors are logged and the while loop continues, so a failed request
                            // never ends polling.
                            log.error("[circuitBreakerPolling] message: " + e.getMessage(), e);
                        }

                    } catch (Exception e) {
                        log.error("[circuitBreakerPolling] message: " + e.getMessage(), e);
                    }
                }
            }
        };

        // Re-created only if the static field is null; it is otherwise created when the class
        // loads.
        if (circuitBreakerPollingExecutorService == null) {
            circuitBreakerPollingExecutorService = Executors.newSingleThreadExecutor();
        }

        circuitBreakerPollingExecutorService.execute(circuitBreakerPollingTask);
    }

    /**
     * The cyclic thread runs while the circuit breaker is not CLOSED
     */
    protected void messagePolling() {
        // not standby
        if (!standby) {
            return;
        }

        // Runs until the breaker is CLOSED: each round asks the processor for one message for this
        // client's publish key and tenant, handles it, and posts the result.
        Runnable messagePollingTask = new Runnable() {

            @Override
            public void run() {

                while (true) {

                	// circuit breaker is closed
                    if (CircuitBreaker.CLOSED.equals(saasCircuitBreaker)) {
                        // Shutting down its own executor lets the next messagePolling call see
                        // isShutdown and create a new one.
                        messagePollingExecutorService.shutdown();
                        return;
                    }

                    try {
                        String token = TokenUtil.get();

                        String encodeToken = URLEncoder.encode(token, StandardCharsets.UTF_8.toString());

                        // The publish key is rebuilt each round from the four identity fields held
                        // by this instance.
                        RabbitmqTopicSupporter topicSupporter = new RabbitmqTopicSupporter(tenantId, gatewayId, gatewayName, apName);
                        String publishKey = topicSupporter.getPublishKey();

                        String messagePollingUrl = processorUrl + "api/polling/message?publishKey=" + publishKey + "&token=" + encodeToken + "&tenantId=" + tenantId;

                        RequestConfig defaultRequestConfig = RequestConfig.custom().build();
                        try (CloseableHttpResponse messagePollingResponse = HttpUtil.executHttpRequest(defaultRequestConfig, messagePollingUrl, HttpMethod.GET)) {

                            int statusCode = messagePollingResponse.getStatusLine().getStatusCode();

                            // 204 means no message is waiting; 200 carries a JSON object with
                            // "uuid" and "message"; other codes are logged at info level and the
                            // loop continues.
                            switch (statusCode) {
                                case HttpStatus.SC_NO_CONTENT:
                                    break;
                                case HttpStatus.SC_OK:

                                    HttpEntity httpEntity = messagePollingResponse.getEntity();
                                    String messageString = EntityUtils.toString(httpEntity);
                                    
                                    Type type = new TypeToken<Map<String, String>>() {
                                    }.getType();
                                    Map<String, String> messageMap = GSON.fromJson(messageString, type);

                                    String uuid = messageMap.get("uuid");
                                    String message = messageMap.get("message");

                                    // The receiver runs on its own short-lived thread, and
                                    // shutdown lets that thread exit after the task. future.get
                                    // blocks this loop until the result is ready, so messages are
                                    // handled one at a time. An exception from the receiver comes
                                    // out of get as ExecutionException and is caught below, so no
                                    // reply is posted for that message.
                                    ExecutorService receiverExecutorService = Executors.newSingleThreadExecutor();
                                    Future<String> future = receiverExecutorService.submit(() -> {
                                    	return Objects.toString(receiver.execute(message), "");
                                    });

                                    receiverExecutorService.shutdown();

                                    String result = future.get();

                                    // The reply carries the uuid received with the message, the
                                    // tenant id, the receiver result and a new token.
                                    String responseUrl = processorUrl + "api/standby/response";

                                    String responseToken = TokenUtil.get();
                                    
                                    Map<String, String> response = new HashMap<>();
                                    response.put("tenantId", tenantId);
                                    response.put("uuid", uuid);
                                    response.put("response", result);
                                    response.put("token", responseToken);

                                    String responseString = GSON.toJson(response);

                                    // Closed at once because the reply body is not read.
                                    HttpUtil.executHttpRequest(responseUrl, HttpMethod.POST, responseString).close();

                                    break;
                                default:
                                    log.info("[messagePolling] Unexpected status code: " + statusCode);
                            }
                        } catch (Exception e) {
                            log.error("[messagePolling] message: " + e.getMessage(), e);
                        }

                    } catch (Exception e) {
                        log.error("[messagePolling] message: " + e.getMessage(), e);
                    }
                }

            }
        };

        // A previous run may have shut the executor down when the breaker closed; a new one is
        // needed because a shut-down executor rejects new tasks.
        if (messagePollingExecutorService == null || messagePollingExecutorService.isShutdown()) {
            messagePollingExecutorService = Executors.newSingleThreadExecutor();
        }

        messagePollingExecutorService.execute(messagePollingTask);
    }

	/**
	 * 初始化MQ server连接
	 *
	 * @param mqpHost
	 *            mqp host
	 */
	public static SaasClient init(String mqpHost, String token) throws ProcessorContenctFailException, TokenVerificationFailedException {
		// Token-based init with the default 3 attempts, 5000 ms apart, and standby off.
		return init(mqpHost, token, 3, 5 * 1000L, false);
	}

	public static SaasClient init(String mqpHost, String token, boolean standby) throws ProcessorContenctFailException, TokenVerificationFailedException {
		return init(mqpHost, token, 3, 5 * 1000L, standby);
	}

	public static SaasClient init(String mqpHost, String token, int retryTimes, long retryInterval) throws ProcessorContenctFailException, TokenVerificationFailedException {
		return init(mqpHost, token, retryTimes, retryInterval, false);
	}

	/**
	 * Verifies the token with the processor, fetches the SaaS credentials, and configures the
	 * instance from the broker host and ports in the processor's reply.
	 */
	public static SaasClient init(String mqpHost, String token, int retryTimes, long retryInterval, boolean standby)
			throws ProcessorContenctFailException, TokenVerificationFailedException {

		SaasClient instance = new SaasClientImpl();

		instance.mqpHost = mqpHost;

		String tProcessorHost = instance.mqpHost;

		if (isIpPattern(tProcessorHost)) {
			tProcessorHost += ":8080";
		}

		setProcessorUrl(mqpHost);

		String tURL = "http://" + tProcessorHost + "/api/saasConnecation";
		SaasConnectionRequestBody tRequestBody = new SaasConnectionRequestBody();
		tRequestBody.setToken(token);
		try {
			// One attempt with no retry; any failure other than token rejection, including a
			// non-200 status, ends up as ProcessorContenctFailException.
			CloseableHttpResponse tResponse = HttpUtil.executHttpRequest(tURL, HttpMethod.POST, GSON.toJson(tRequestBody));

			try {
				if (tResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new ProcessorContenctFailException(
							"Connect to MQ processor failed:" + tURL + ":" + tResponse.toString());
				}
				String tResponseBody = EntityUtils.toString(tResponse.getEntity(), Charsets.UTF_8);

				SaasConnectionResponseBody tSaasConnectionResponseBody = GSON.fromJson(tResponseBody,
						SaasConnectionResponseBody.class);
				// A reply with success false means the token was refused; that exception passes
				// through the outer catch unchanged.
				if (!tSaasConnectionResponseBody.getSuccess()) {
					throw new TokenVerificationFailedException(tSaasConnectionResponseBody.getMessage());
				}

				// Credentials come from a separate call that retries, while host and ports come
				// from the MqInfo in the connection reply.
				AbstractMap.SimpleEntry<String, String> entry = getSaasInfo(retryTimes, retryInterval);
				String username = entry.getKey();
				String password = entry.getValue();


				MqInfo tMqInfo = tSaasConnectionResponseBody.getMqInfo();

				instance.setProp(tMqInfo.getMqHost(), tMqInfo.getMqAmqpPort(), tMqInfo.getMqAmqpSslPort(), username,
						new String(Base64.decodeBase64(password)));

			} finally {
				// Closed even when an exception is thrown above.
				if (tResponse != null) {
					tResponse.close();
				}
			}
		} catch (TokenVerificationFailedException e) {
			throw e;
		} catch (Exception e) {
			throw new ProcessorContenctFailException(e.getMessage(), e);
		}

		// Retry settings are stored only after setup succeeds; getSaasInfo receives them as
		// arguments instead.
		instance.retryTimes = retryTimes;
		instance.retryInterval = retryInterval;

        setStandby(standby);

        saasCircuitBreakerPolling();

		return instance;
	}

	/**
	 * 查詢租戶註冊狀態
	 *
	 * @param tenantId
	 *            tenant Id
	 * @param apName
	 *            ap name
	 * @return true is registered ,Otherwise is false
	 */
	@Deprecated
	public abstract String queryRegister(String tenantId, String apName, QueryRegisterEnum queryType, boolean detail)
			throws ProcessorContenctFailException, MqConnectFailException;

	/**
	 * Overload that takes the QueryRegisterEnum from com.drarenor.processor.enums, rather than the
	 * unqualified QueryRegisterEnum used by the deprecated one.
	 */
	public abstract String queryRegister(String tenantId, String apName, com.drarenor.processor.enums.QueryRegisterEnum queryType, boolean detail)
			throws ProcessorContenctFailException, MqConnectFailException;

	@Deprecated
	public abstract String queryRegister(String tenantId, String apName, QueryRegisterEnum queryType)
            throws ProcessorContenctFailException, MqConnectFailException;

	/**
	 * Same query without the detail flag, using the com.drarenor.processor.enums type.
	 */
	public abstract String queryRegister(String tenantId, String apName, com.drarenor.processor.enums.QueryRegisterEnum queryType)
			throws ProcessorContenctFailException, MqConnectFailException;

	/**
	 * send direct message and return inVoke result
	 *
	 * @param gatewayId
	 *            gateway Id
	 * @param message
	 *            message
	 * @return invoke的返回值
	 * @throws Exception
	 *             do
	 */
	public abstract String onSyncSend(String tenantId, String gatewayId, String message, boolean timeoutMark) throws Exception;

	public abstract String onSyncSend(String tenantId, String gatewayId, String message, Integer timeout, TimeUnit timeUnit, boolean timeoutMark) throws Exception;

	public abstract String onSyncSend(String tenantId, String gatewayId, String message) throws Exception;

	public abstract String onSyncSend(String tenantId, String gatewayId, String message, Integer timeout, TimeUnit timeUnit) throws Exception;

	/**
	 * 发送消息至specific上
	 *
	 * @param gatewayId
	 *            gain gateway Id
	 * @param message
	 *            message
	 * @throws Exception
	 *             do
	 */
	public abstract void onSend(String tenantId, String gatewayId, String message) throws Exception;

	/**
	 * 发送消息至specific上
	 *
	 * @param gatewayId
	 *            gain gateway Id
	 * @param message
	 *            message
	 * @param completeCallback
	 *            done callback
	 * @throws Exception
	 *             do
	 */
	public abstract void onSend(String tenantId, String gatewayId, String message, CompleteCallback completeCallback)
			throws Exception;

	/**
	 * 发送消息至specific上
	 *
	 * @param gatewayId
	 *            gain gateway Id
	 * @param message
	 *            message
	 * @param timeoutCallback
	 *            time out callback
	 * @param timeout
	 *            timeout
	 * @param timeUnit
	 *            timeUnit
	 * @throws Exception
	 *             do
	 */
	public abstract void onSend(String tenantId, String gatewayId, String message, TimeoutCallback timeoutCallback, Integer timeout, TimeUnit timeUnit)
			throws Exception;

	/**
	 * 发送消息至specific上
	 *
	 * @param gatewayId gain gateway Id
	 * @param message message
	 * @param completeCallback done callback
	 * @param timeoutCallback time out callback
	 * @param timeout timeout
	 * @param timeUnit timeUnit
	 * @throws Exception do
	 */
	public abstract void onSend(String tenantId, String gatewayId, String message, CompleteCallback completeCallback,
                                TimeoutCallback timeoutCallback, Integer timeout, TimeUnit timeUnit) throws Exception;

	/**
	 * 向flow type為standard的specific廣播
	 *
	 * @param tenantId
	 *            tenantId
	 * @param message
	 *            message
	 * @throws Exception
	 *             do
	 */
	public abstract void onStandardBroadcast(String tenantId, String message) throws Exception;

	/**
	 * seed specific message
	 *
	 * @param tenantId
	 * @param apName
	 * @param message
	 * @throws Exception
	 */
	public abstract void onStandardBroadcast(String tenantId, String apName, String message) throws Exception;

	/**
	 * register saas
	 *
	 * @param tenantId
	 * @param gatewayId
	 * @param gatewayName
	 * @param apName
	 * @param receiver
	 * @throws Exception
	 */
	public abstract void registerSaas(String tenantId, String gatewayId, String gatewayName, String apName, DWQueueReceiver receiver) throws Exception;

	/**
	 * Aborts rather than closes the connections; each abort sits in its own try, so one failure is
	 * logged and the remaining connections are still aborted.
	 */
	public void close() {
		disableHeartbeat();
		if (saasConnection != null) {
			try {
				saasConnection.abort();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		for (Connection tConnection : tenantConnectionMap.values()) {
			try {
				tConnection.abort();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Publishes one message with publisher confirms, opening a new channel for each attempt. With
	 * retryTimes 3, the first two failures log a warning and sleep retryInterval, and the third
	 * rethrows the last exception. If retryTimes is zero or less, the count never equals it and
	 * attempts continue.
	 */
	protected void publishMessage(Connection connection, String exchangeName, String routingKey,
                                  AMQP.BasicProperties props, String message) throws Exception {

		int count = 0;
		while (true) {
			Channel tChannel = null;
			try {
				tChannel = connection.createChannel();
				// Confirm mode makes waitForConfirmsOrDie block until the broker acknowledges and
				// throw if it nacks, so reaching break means the broker accepted the message.
				tChannel.confirmSelect();
				// The body is sent as UTF-8 bytes.
				tChannel.basicPublish(exchangeName, routingKey, props, message.getBytes("UTF-8"));
				tChannel.waitForConfirmsOrDie();
				break;
			} catch (Exception e) {
				count++;
				if (count == retryTimes) {
					throw e;
				} else {
					log.warn("Publish message failed,retry");
				}
				try {
					// An interrupt during the pause is logged and the loop goes on to the next
					// attempt.
					Thread.sleep(retryInterval);
				} catch (InterruptedException e1) {
					log.debug(e.getMessage(), e);
				}
			} finally {
				// The channel is aborted after every attempt, successful or not, because nothing
				// reuses it.
				if (tChannel != null) {
					try {
						tChannel.abort();
					} catch (Exception ignore) {
						log.debug(ignore.getMessage(), ignore);
					}
				}
			}
		}
	}

	/**
	 * Throws NullPointerException for a null host, since Pattern.matcher needs a non-null input.
	 */
	protected static boolean isIpPattern(String host) {
		return SaasClient.IP.matcher(host).matches();
	}

	/**
	 * Fetches the SaaS MQ username and password from the processor, retrying up to retryTimes with
	 * a fixed 5000 ms pause between attempts.
	 */
	private static AbstractMap.SimpleEntry<String, String> getSaasInfo(int retryTimes, long retryInterval) throws Exception {
        // The token is fetched once, before the loop, so every retry sends the same request body.
        String token = TokenUtil.get();
	    SaasInfoRequestBody saasInfoRequestBody = new SaasInfoRequestBody();
	    saasInfoRequestBody.setToken(token);

		// Relies on processorUrl having been set by setProcessorUrl.
		String tURL = processorUrl+"api/saasinfo";

		String tJson = GSON.toJson(saasInfoRequestBody);

		int count = 0;
		log.info("Connection to MQ Processor get saas info");
		while(true) {
			try {
				CloseableHttpResponse tResponse = HttpUtil.executHttpRequest(tURL, HttpMethod.POST, tJson);
				try {
					// A non-200 status is thrown inside the loop, so it counts as a failed attempt
					// and is retried.
					if (tResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new ProcessorContenctFailException(tResponse.toString());
					}


					String tResFromMqp = EntityUtils.toString(tResponse.getEntity());
					// A missing username or password field makes get return null and the call
					// throw, which also counts as a failed attempt.
					JsonObject tJsonObject = new JsonParser().parse(tResFromMqp).getAsJsonObject();
					String username = tJsonObject.get("username").getAsString();
					String password = tJsonObject.get("password").getAsString();

                    String saasInfoPrivateKey = PrivateKeyUtil.getSaasInfoPrivateKey();

                    // The password arrives as Base64 of RSA ciphertext: it is Base64-decoded, then
                    // decrypted with the SaaS private key, and the callers decode the resulting
                    // string as Base64 once more.
                    byte[] base64PasswordBytes = password.getBytes();
                    byte[] passwordBytes = java.util.Base64.getDecoder().decode(base64PasswordBytes);
                    byte[] secretKeyBytes = RsaUtil.decrypt(passwordBytes, saasInfoPrivateKey);

                    // Decoded with the platform default charset, as getBytes above also uses.
                    password = new String(secretKeyBytes);

					return new AbstractMap.SimpleEntry<>(username, password);
				} finally {
					if (tResponse != null) {
						tResponse.close();
					}
				}
			} catch (Exception e) {
				count++;
				// With retryTimes 3, attempts one and two log and wait, and attempt three throws
				// with the last cause attached.
				if (count == retryTimes) {
					throw new ProcessorContenctFailException(
							"Connect to MQ processor get saas info failed:" + tURL, e);
				} else {
					log.warn("Connect to MQ processor get saas info failed:" + tURL + ",retry");
				}
				try {
					// An interrupt is printed and the loop continues to the next attempt.
					Thread.sleep(5000L);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}

	}

}

/*
 * Routes on the path after /api/, reading parameters from a JSON body for POST and from the query
 * string otherwise, and turns any exception into a 500 carrying the exception text. queryRegister
 * and saasConnecation are answered without checking the signed token; every other path first needs
 * a token whose signature verifies with the saas info public key and whose time is within five
 * minutes of now. polling/circuitbreaker and polling/message hold the request for up to two
 * seconds and answer 204 when nothing comes. A standby/request waits under a fresh uuid, for the
 * timeout it was given, for a standby/response carrying that uuid, and answers 504 otherwise.
 */
package com.drarenor.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

import com.drarenor.processor.enums.HttpMethod;
import com.drarenor.processor.model.QueueDetailInfo;
import com.drarenor.processor.polling.CircuitBreaker;
import com.drarenor.queue.HttpUtil;
import com.drarenor.queue.RsaUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * <code> STAND-IN for the MQ processor, which can't be had here </code>: an HTTP server serving the endpoints that
 * the library calls. It accepts the token it was started with, names its RabbitMQ, hands out the MQ account (the
 * password encrypted with the saas info public key), answers queryRegister from RabbitMQ's management API, holds
 * a circuit breaker state that its starter (a line OPEN or CLOSED on its input) or a test sets, and relays the
 * standby requests to the receiver polling their publish key.
 * <p>
 * Start: <code>mvn -q exec:java -Dexec.mainClass=com.drarenor.stubs.MqProcessorStub -Dexec.args="PORT TOKEN [MQ_HOST AMQP_PORT MANAGEMENT_PORT USER PASSWORD]"</code>
 */
public class MqProcessorStub {

	/**
	 * public half of PrivateKeyUtil's key, X.509, Base64
	 */
	private static final String SAAS_INFO_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyhgaEyqmzTDlJbD9mTsDCKBS1LJlCFdGBjkowHu5LugfQVGEaoIqb/TAipmnr3Ff8VIzAlJ1tWXQxNE+Uk15mcd7VqAQ7ySvaVpJot73DbIUI2AmssT0mju5BC6UgepGZzRJInJcf5avKs2FaLegzxTnX4Vo3a40X0QFwGXPqJXRANfV814zBU277l16I/33TawFCzVPZYiM4f9zqM2Np+wt0+xsg7QIBm7EZZ+kaA28uiONMiayPHKsyjUMHYXmfxXpvH87lUiiAkbVxf8X0Ef8BhV4kf3Lfx6dqAY+DGcWh5nVz/tVM4ppylytaMv66iXTFN4MzkbbaOY0p7DJAwIDAQAB";

	/**
	 * how long a poll is held before 204, and how old a token may be, in milliseconds
	 */
	private static final long HOLD = 2000L;
	private static final long TOKEN_AGE = 5 * 60 * 1000L;

	private static final Gson GSON = new Gson();
	private static final Type MAP_TYPE = new TypeToken<Map<String, String>>() {
	}.getType();

	private final HttpServer server;
	private final String token;
	private final String mqHost;
	private final int amqpPort;
	private final int managementPort;
	private final String mqUserName;
	private final String mqPassword;
	private final PublicKey publicKey;

	private CircuitBreaker circuitBreaker = CircuitBreaker.CLOSED;

	/**
	 * publishKey: the standby requests waiting for its receiver; uuid: where the answer goes
	 */
	private final Map<String, BlockingQueue<Map<String, String>>> requests = new ConcurrentHashMap<>();
	private final Map<String, BlockingQueue<String>> responses = new ConcurrentHashMap<>();

	public MqProcessorStub(int port, String token, String mqHost, int amqpPort, int managementPort, String mqUserName,
			String mqPassword) throws Exception {
		this.token = token;
		this.mqHost = mqHost;
		this.amqpPort = amqpPort;
		this.managementPort = managementPort;
		this.mqUserName = mqUserName;
		this.mqPassword = mqPassword;
		this.publicKey = KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(SAAS_INFO_PUBLIC_KEY)));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/api/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public synchronized void setCircuitBreaker(CircuitBreaker circuitBreaker) {
		this.circuitBreaker = circuitBreaker;
		notifyAll();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/api/".length());
		Map<String, String> params = new HashMap<>();
		try {
			if ("POST".equals(exchange.getRequestMethod())) {
				params = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), MAP_TYPE);
			} else if (exchange.getRequestURI().getRawQuery() != null) {
				for (String tPair : exchange.getRequestURI().getRawQuery().split("&")) {
					String[] tParts = tPair.split("=", 2);
					params.put(tParts[0], URLDecoder.decode(tParts[1], "UTF-8"));
				}
			}
			if (path.startsWith("queryRegister")) {
				reply(exchange, 200, GSON.toJson(queryRegister(params, path.endsWith("/detail"))));
			} else if (path.equals("saasConnecation")) {
				Map<String, Object> tAnswer = new HashMap<>();
				tAnswer.put("success", token.equals(params.get("token")));
				if (token.equals(params.get("token"))) {
					Map<String, Object> tMqInfo = new HashMap<>();
					tMqInfo.put("mqHost", mqHost);
					tMqInfo.put("mqAmqpPort", amqpPort);
					tAnswer.put("mqInfo", tMqInfo);
				} else {
					tAnswer.put("message", "Token verification failed");
				}
				reply(exchange, 200, GSON.toJson(tAnswer));
			} else if (!verify(params.get("token"))) {
				reply(exchange, 401, "{\"message\":\"invalid token\"}");
			} else if (path.equals("saasinfo")) {
				Cipher tCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				tCipher.init(Cipher.ENCRYPT_MODE, publicKey);
				byte[] tPassword = Base64.getEncoder().encode(mqPassword.getBytes(StandardCharsets.UTF_8));
				Map<String, String> tAnswer = new HashMap<>();
				tAnswer.put("username", mqUserName);
				tAnswer.put("password", Base64.getEncoder().encodeToString(tCipher.doFinal(tPassword)));
				reply(exchange, 200, GSON.toJson(tAnswer));
			} else if (path.equals("polling/circuitbreaker")) {
				String tState = circuitBreakerAfter(params.get("status"));
				reply(exchange, tState == null ? 204 : 200, tState == null ? null : "{\"circuitBreaker\":\"" + tState + "\"}");
			} else if (path.equals("standby/request")) {
				String tUuid = UUID.randomUUID().toString();
				BlockingQueue<String> tResponse = new ArrayBlockingQueue<>(1);
				responses.put(tUuid, tResponse);
				params.put("uuid", tUuid);
				requestsOf(params.get("publishKey")).offer(params);
				String tTimeout = params.get("timeout");
				String tAnswer = tResponse.poll("null".equals(tTimeout) ? Long.MAX_VALUE : Long.parseLong(tTimeout), TimeUnit.MILLISECONDS);
				responses.remove(tUuid);
				reply(exchange, tAnswer == null ? 504 : 200, tAnswer == null ? "{\"message\":\"timeout\"}" : tAnswer);
			} else if (path.equals("polling/message")) {
				Map<String, String> tRequest = requestsOf(params.get("publishKey")).poll(HOLD, TimeUnit.MILLISECONDS);
				reply(exchange, tRequest == null ? 204 : 200, tRequest == null ? null
						: "{\"uuid\":\"" + tRequest.get("uuid") + "\",\"message\":" + GSON.toJson(tRequest.get("message")) + "}");
			} else if (path.equals("standby/response")) {
				BlockingQueue<String> tResponse = responses.get(params.get("uuid"));
				if (tResponse != null) {
					tResponse.offer(params.get("response"));
				}
				reply(exchange, 200, "{\"success\":true}");
			} else {
				reply(exchange, 404, "{\"message\":\"not found\"}");
			}
		} catch (Exception e) {
			reply(exchange, 500, GSON.toJson(e.toString()));
		}
	}

	private BlockingQueue<Map<String, String>> requestsOf(String publishKey) {
		return requests.computeIfAbsent(publishKey, k -> new LinkedBlockingQueue<>());
	}

	/**
	 * @return the state once it differs from the client's, or null when it stays the same a while
	 */
	private synchronized String circuitBreakerAfter(String status) throws InterruptedException {
		long tEnd = System.currentTimeMillis() + HOLD;
		while (circuitBreaker.value().equals(status) && System.currentTimeMillis() < tEnd) {
			wait(Math.max(1, tEnd - System.currentTimeMillis()));
		}
		return circuitBreaker.value().equals(status) ? null : circuitBreaker.value();
	}

	/**
	 * the APs registered on RabbitMQ, as the library's own management path computes them
	 */
	private Map<String, Object> queryRegister(Map<String, String> request, boolean detail) throws Exception {
		String tTenantId = request.get("tenantId");
		String tApName = request.get("apName");
		boolean tOnline = "QUERY_ONLINE_REGISTER".equals(request.get("queryRegisterEnum"));
		String tUrl = "http://" + mqHost + ":" + managementPort + "/api/queues/" + (tTenantId == null ? "" : tTenantId + "_vhost");
		Map<String, Object> tAnswer = new HashMap<>();
		try (CloseableHttpResponse tResponse = HttpUtil.executHttpRequest(tUrl, HttpMethod.GET,
				new UsernamePasswordCredentials(mqUserName, mqPassword))) {
			String tBody = EntityUtils.toString(tResponse.getEntity(), StandardCharsets.UTF_8);
			tAnswer.put("success", tResponse.getStatusLine().getStatusCode() == 200);
			if (tResponse.getStatusLine().getStatusCode() != 200) {
				tAnswer.put("errorMessage", tBody);
				return tAnswer;
			}
			String tRegex = String.format("%s\\.\\w+\\.[^\\.]+\\.%s\\.queue", tTenantId == null ? "\\w+" : tTenantId,
					tApName == null ? "\\w+" : tApName);
			List<Map<String, Object>> tApList = new ArrayList<>();
			for (QueueDetailInfo tQueue : GSON.<List<QueueDetailInfo>>fromJson(tBody, new TypeToken<List<QueueDetailInfo>>() {
			}.getType())) {
				if (!tQueue.getName().matches(tRegex) || (tOnline && tQueue.getConsumers() == 0)) {
					continue;
				}
				String[] tParts = tQueue.getName().split("\\.");
				Map<String, Object> tAp = new HashMap<>();
				tAp.put("tenantId", tParts[0]);
				tAp.put("gatewayId", tParts[1]);
				tAp.put("gatewayName", tParts[2]);
				tAp.put("apName", tParts[3]);
				if (!tOnline) {
					tAp.put("isOnline", tQueue.getConsumers() > 0);
				}
				if (detail) {
					tAp.put("messages", tQueue.getMessages());
					tAp.put("messagesReady", tQueue.getMessagesReady());
					tAp.put("messagesUnacknowledged", tQueue.getMessagesUnacknowledged());
				}
				tApList.add(tAp);
			}
			tAnswer.put("apList", tApList);
		}
		return tAnswer;
	}

	/**
	 * a TokenUtil token: a recent time, signed with the saas info private key
	 */
	private boolean verify(String token) {
		try {
			String[] tParts = token.split("\\.");
			Signature tSignature = Signature.getInstance(RsaUtil.SIGNATURE_ALGORITHM);
			tSignature.initVerify(publicKey);
			tSignature.update(tParts[0].getBytes(StandardCharsets.UTF_8));
			return tSignature.verify(Base64.getDecoder().decode(tParts[1]))
					&& Math.abs(System.currentTimeMillis() - Long.parseLong(tParts[0])) < TOKEN_AGE;
		} catch (Exception e) {
			return false;
		}
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] tBytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body == null ? -1 : tBytes.length);
		try (OutputStream tOut = exchange.getResponseBody()) {
			tOut.write(tBytes);
		}
	}

	public static void main(String[] args) throws Exception {
		MqProcessorStub tStub = new MqProcessorStub(Integer.parseInt(args[0]), args[1], arg(args, 2, "127.0.0.1"),
				Integer.parseInt(arg(args, 3, "5672")), Integer.parseInt(arg(args, 4, "15672")), arg(args, 5, "guest"),
				arg(args, 6, "guest"));
		System.out.println("MQ processor stand-in on http://localhost:" + tStub.getPort() + "/api/ (type OPEN or CLOSED to set the circuit breaker)");
		BufferedReader tIn = new BufferedReader(new InputStreamReader(System.in));
		for (String tLine; (tLine = tIn.readLine()) != null;) {
			tStub.setCircuitBreaker(CircuitBreaker.fromString(tLine.trim()));
		}
	}

	static String arg(String[] args, int index, String defaultValue) {
		return args.length > index ? args[index] : defaultValue;
	}
}

package com.drarenor.queue.saas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.drarenor.processor.enums.QueryRegisterEnum;
import com.drarenor.processor.polling.CircuitBreaker;
import com.drarenor.queue.exceptions.TokenVerificationFailedException;
import com.drarenor.stubs.GatewayStub;
import com.drarenor.stubs.MqProcessorStub;
import com.google.gson.JsonParser;

/**
 * What SaasClient does, against the real RabbitMQ (.ci/rabbitmq) and the stand-ins of stubs/.
 */
public class SaasClientTest {

	private static final String TOKEN = "test-token";
	/**
	 * Keeps the last eight digits of the millis clock, and Long.toString drops leading zeros: a
	 * clock ending in 00012345 gives "12345", so GATEWAY is "g12345" and AP is "ap12345". The
	 * suffix keeps queues left on the broker by other runs from matching the exact lists asserted
	 * below.
	 */
	private static final String RUN = Long.toString(System.currentTimeMillis() % 100000000L);
	private static final String TENANT = "t1";
	private static final String GATEWAY = "g" + RUN;
	private static final String AP = "ap" + RUN;

	private static MqProcessorStub processor;
	private static GatewayStub gateway;
	private static String mqpHost;
	private static SaasClient client;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which getPort reads back. guest/guest is both
		// the account the processor hands out and the one it uses for the management API on 15672.
		processor = new MqProcessorStub(0, TOKEN, "127.0.0.1", 5672, 15672, "guest", "guest");
		// Client.setProcessorUrl appends :8080 only to a dotted IPv4 host, so "localhost:<port>"
		// keeps the processor's own port.
		mqpHost = "localhost:" + processor.getPort();
		// The online gateway: its queue t1.g<RUN>.dap.ap<RUN>.queue keeps a consumer for the whole
		// class, and the send and broadcast tests check its received list.
		gateway = new GatewayStub("127.0.0.1", 5672, "guest", "guest", TENANT, GATEWAY, "dap", AP);
		// a registered gateway that is offline
		new GatewayStub("127.0.0.1", 5672, "guest", "guest", TENANT, "h" + RUN, "dmp", AP).close();
		// Shared by the query, send, callback and broadcast tests. Other tests make their own
		// clients, so closing those leaves this one running.
		client = SaasClient.init(mqpHost, TOKEN);
		// the management API counts the gateway's consumer a moment later
		await(() -> client.queryRegister(TENANT, AP, QueryRegisterEnum.QUERY_ONLINE_REGISTER).contains(GATEWAY));
	}

	@AfterClass
	public static void stop() {
		// close only aborts the gateway's connections, so its durable queue stays on the broker
		// and is listed as offline afterwards.
		client.close();
		gateway.close();
	}

	@Test
	public void initWithTokenReadsTheMqAccountAndRefusedTokenFails() throws Exception {
		// A client of its own, so closing it at the end doesn't touch the shared client.
		SaasClient tClient = SaasClient.init(mqpHost, TOKEN);
		// This two-argument onSend takes no callback; the test only checks that the gateway
		// received the text.
		tClient.onSend(TENANT, GATEWAY, "{\"init\":1}");
		// await returns false instead of throwing after about ten seconds, so a lost message fails
		// this assertion.
		assertTrue(await(() -> gateway.getReceived().contains("{\"init\":1}")));
		// the plain send's reply channel, the connection's first, is closed again
		assertNotNull(tClient.saasConnection.createChannel(1));
		tClient.close();
		try {
			// MqProcessorStub's saasConnecation endpoint answers success false with "Token
			// verification failed" for any token but its own. The test expects init to raise that
			// text as TokenVerificationFailedException.
			SaasClient.init(mqpHost, "wrong-token", 1, 10L);
			fail();
		} catch (TokenVerificationFailedException e) {
			assertEquals("Token verification failed", e.getMessage());
		}
	}

	@Test
	public void deprecatedInitQueriesTheManagementApi() throws Exception {
		// This older init names the protocol, MQ host, AMQP and management ports and an account
		// itself. The assertions below expect the same AP lists that the processor path gives.
		SaasClient tClient = SaasClient.init(SaasClient.Protocol.HTTP, mqpHost, "127.0.0.1", 5672, 15672, "unused", "unused", 1, 10L);
		// The online gateway comes first because assertJson compares arrays in order. The
		// deprecated enum must list both gateways, each with isOnline.
		assertJson("[" + ap(GATEWAY, "dap", ",\"isOnline\":true") + "," + ap("h" + RUN, "dmp", ",\"isOnline\":false") + "]",
				tClient.queryRegister(TENANT, AP, com.drarenor.queue.saas.QueryRegisterEnum.QUERY_REGISTER));
		// With detail true and only online APs, each entry carries the three queue counts and no
		// isOnline. The counts are 0 because the gateway auto-acks every delivery.
		assertJson("[" + ap(GATEWAY, "dap", ",\"messages\":0,\"messagesReady\":0,\"messagesUnacknowledged\":0") + "]",
				tClient.queryRegister(TENANT, AP, QueryRegisterEnum.QUERY_ONLINE_REGISTER, true));
		// nosuch_vhost doesn't exist, so the management API answers 404. The test expects that
		// error back as a JSON object starting with status_code 404.
		assertTrue(tClient.queryRegister("nosuch", null, QueryRegisterEnum.QUERY_REGISTER).startsWith("{\"status_code\":404,"));
		tClient.close();
	}

	@Test
	public void queryRegisterThroughTheProcessor() throws Exception {
		// The same list as through the older init, this time with the processor computing it.
		assertJson("[" + ap(GATEWAY, "dap", ",\"isOnline\":true") + "," + ap("h" + RUN, "dmp", ",\"isOnline\":false") + "]",
				client.queryRegister(TENANT, AP, com.drarenor.queue.saas.QueryRegisterEnum.QUERY_REGISTER));
		// A null tenant makes the processor list /api/queues/ over every vhost, with \w+ in the
		// tenant's place of its name pattern, so only the AP name selects. Online-only leaves out
		// isOnline, which gives ap(..., "").
		assertJson("[" + ap(GATEWAY, "dap", "") + "]", client.queryRegister(null, AP, QueryRegisterEnum.QUERY_ONLINE_REGISTER));
		assertJson("[" + ap(GATEWAY, "dap", ",\"messages\":0,\"messagesReady\":0,\"messagesUnacknowledged\":0") + "]",
				client.queryRegister(TENANT, AP, QueryRegisterEnum.QUERY_ONLINE_REGISTER, true));
		// MqProcessorStub never produces this text, so the assertion expects SaasClient itself to
		// answer when neither filter is set.
		assertEquals("{\"message\":\"at least one of tenantId or apName needs to be set\"}",
				client.queryRegister(null, null, QueryRegisterEnum.QUERY_REGISTER));
	}

	@Test
	public void onSyncSendGetsTheReplyOrTimesOut() throws Exception {
		// The gateway's reply {"gatewayId":…,"apName":…,"received":{"n":1}} comes back as the
		// single detail entry of a result-true answer.
		assertJson("{\"result\":true,\"detail\":[{\"gatewayId\":\"" + GATEWAY + "\",\"apName\":\"" + AP + "\",\"received\":{\"n\":1}}]}",
				client.onSyncSend(TENANT, GATEWAY, "{\"n\":1}", 10, TimeUnit.SECONDS));
		// Nothing is bound to the key t1.nobody, so no reply arrives within 1 second. With the
		// trailing true, the timeout answer adds "timeout":true, and its topic is that
		// tenant.gateway key.
		assertJson("{\"topic\":\"t1.nobody\",\"result\":false,\"timeout\":true,\"message\":\"m\",\"detail\":[]}",
				client.onSyncSend(TENANT, "nobody", "m", 1, TimeUnit.SECONDS, true));
		// Without the flag, the same timeout answer has no timeout field.
		assertJson("{\"topic\":\"t1.nobody\",\"result\":false,\"message\":\"m\",\"detail\":[]}",
				client.onSyncSend(TENANT, "nobody", "m", 1, TimeUnit.SECONDS));
	}

	@Test
	public void onSendCallsBackOnReplyAndOnTimeout() throws Exception {
		// Capacity 2 holds both callbacks. If a callback never comes, poll gives null after 10 s
		// and assertJson then throws inside JsonParser instead of comparing.
		BlockingQueue<String> tResults = new ArrayBlockingQueue<>(2);
		client.onSend(TENANT, GATEWAY, "{\"n\":2}", tResults::offer);
		assertJson("{\"result\":true,\"detail\":[{\"gatewayId\":\"" + GATEWAY + "\",\"apName\":\"" + AP + "\",\"received\":{\"n\":2}}]}",
				tResults.poll(10, TimeUnit.SECONDS));
		// The callback form with a 1 second timeout hands the same timeout answer to the callback
		// instead of returning it.
		client.onSend(TENANT, "nobody", "m", tResults::offer, 1, TimeUnit.SECONDS);
		assertJson("{\"topic\":\"t1.nobody\",\"result\":false,\"message\":\"m\",\"detail\":[]}", tResults.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void broadcastReachesTheTenantAndTheAp() throws Exception {
		// The gateway queue binds t1.g<RUN>.#, t1.broadcast and t1.broadcast.ap<RUN>. The
		// tenant-wide and own-AP broadcasts must arrive, and the one for AP "other" must not.
		client.onStandardBroadcast(TENANT, "{\"all\":" + RUN + "}");
		client.onStandardBroadcast(TENANT, "other", "{\"other\":" + RUN + "}");
		client.onStandardBroadcast(TENANT, AP, "{\"ap\":" + RUN + "}");
		// Only the last broadcast is awaited. The next two checks run at once, so they take the
		// earlier send as delivered by then and the "other" one as never coming.
		assertTrue(await(() -> gateway.getReceived().contains("{\"ap\":" + RUN + "}")));
		assertTrue(gateway.getReceived().contains("{\"all\":" + RUN + "}"));
		assertFalse(gateway.getReceived().contains("{\"other\":" + RUN + "}"));
	}

	@Test
	public void registeredSaasAnswersTheGateway() throws Exception {
		// The saas answers {"saas":message}. Its gateway id saas<RUN> is the gateway id that
		// gateway.sendToSaas builds its routing key on t1.exchange from.
		SaasClient tClient = register("saas");
		// sendToSaas gives null when no answer comes within 10000 ms, which fails the equality.
		assertEquals("{\"saas\":{\"q\":1}}", gateway.sendToSaas("saas" + RUN, "{\"q\":1}", 10000L));
		tClient.close();
	}

	@Test
	public void standbyGoesThroughTheProcessorWhileTheCircuitBreakerIsOpen() throws Exception {
		// This client is made through init's three-argument form with true and answers sb<RUN>
		// with {"standby":message}.
		SaasClient tClient = SaasClient.init(mqpHost, TOKEN, true);
		tClient.registerSaas(TENANT, "sb" + RUN, "demo", "sap", message -> "{\"standby\":" + message + "}");
		// setCircuitBreaker wakes the processor's held polling/circuitbreaker request, so clients
		// can see OPEN before the 2000 ms hold ends.
		processor.setCircuitBreaker(CircuitBreaker.OPEN);
		try {
			// saasCircuitBreaker is static, one value for every SaasClient in the JVM. That is why
			// the finally block puts the processor back to CLOSED before other tests run.
			assertTrue(await(() -> SaasClient.saasCircuitBreaker == CircuitBreaker.OPEN));
			// The test expects the shared client's send to go through the processor's standby
			// request, and this client's answer to come back as the detail entry.
			assertJson("{\"result\":true,\"detail\":[{\"standby\":{\"s\":1}}]}",
					client.onSyncSend(TENANT, "sb" + RUN, "{\"s\":1}", 15, TimeUnit.SECONDS));
			BlockingQueue<String> tResults = new ArrayBlockingQueue<>(1);
			// The callback form must deliver the same kind of answer through the processor.
			client.onSend(TENANT, "sb" + RUN, "{\"s\":2}", tResults::offer);
			assertJson("{\"result\":true,\"detail\":[{\"standby\":{\"s\":2}}]}", tResults.poll(15, TimeUnit.SECONDS));
			// the processor's answer {"standby":a b} can't be read: the caller gets the timeout's answer
			String tFailed = "{\"topic\":\"t1.sb" + RUN + "\",\"result\":false,\"message\":\"a b\",\"detail\":[]}";
			assertJson(tFailed, client.onSyncSend(TENANT, "sb" + RUN, "a b", 2, TimeUnit.SECONDS));
			client.onSend(TENANT, "sb" + RUN, "a b", tResults::offer, 2, TimeUnit.SECONDS);
			assertJson(tFailed, tResults.poll(15, TimeUnit.SECONDS));
		} finally {
			processor.setCircuitBreaker(CircuitBreaker.CLOSED);
		}
		// Waiting for CLOSED keeps later tests from starting while the shared static state is
		// still OPEN.
		assertTrue(await(() -> SaasClient.saasCircuitBreaker == CircuitBreaker.CLOSED));
		tClient.close();
	}

	@Test
	public void heartbeatRecoversALostConnection() throws Exception {
		SaasClient tClient = register("hb");
		// abort closes the saas connection at once. Client.getConnection turns automatic recovery
		// off, so the test expects Client's heartbeat, every 3000 ms, to bring the consumer back.
		tClient.saasConnection.abort();
		// 15000 ms spans several heartbeat rounds before sendToSaas gives up with null.
		assertEquals("{\"hb\":{\"q\":2}}", gateway.sendToSaas("hb" + RUN, "{\"q\":2}", 15000L));
		tClient.close();
	}

	@Test
	public void closeStopsTheHeartbeatAndTheConnections() throws Exception {
		SaasClient tClient = register("cl");
		// Sending to TENANT first gives the client a tenant connection for the last assertion to
		// find; without it, the map lookup could give null.
		tClient.onSend(TENANT, GATEWAY, "{\"close\":1}");
		tClient.close();
		// 4000 ms is longer than one 3000 ms heartbeat interval, so a heartbeat still running
		// after close would have had a round to reopen a connection.
		Thread.sleep(4000L);
		assertFalse(tClient.saasConnection.isOpen());
		assertFalse(tClient.tenantConnectionMap.get(TENANT).isOpen());
	}

	/**
	 * a client registered as a saas that answers {"name": message}
	 */
	private static SaasClient register(String name) throws Exception {
		// name plus RUN, for example "hb12345", is the gateway id the saas registers, and the
		// tests pass that same id to sendToSaas.
		SaasClient tClient = SaasClient.init(mqpHost, TOKEN);
		tClient.registerSaas(TENANT, name + RUN, "demo", "sap", message -> "{\"" + name + "\":" + message + "}");
		return tClient;
	}

	/**
	 * more starts with a comma or is empty. For example, ap("g12345", "dap", "") gives
	 * {"tenantId":"t1","gatewayId":"g12345","gatewayName":"dap","apName":"ap12345"}.
	 */
	private static String ap(String gatewayId, String gatewayName, String more) {
		return "{\"tenantId\":\"t1\",\"gatewayId\":\"" + gatewayId + "\",\"gatewayName\":\"" + gatewayName + "\",\"apName\":\"" + AP
				+ "\"" + more + "}";
	}

	/**
	 * Compares parsed JSON trees, so key order and whitespace don't matter but array order does.
	 * The failure message shows both strings.
	 */
	private static void assertJson(String expected, String actual) {
		assertEquals(expected + " / " + actual, JsonParser.parseString(expected), JsonParser.parseString(actual));
	}

	/**
	 * Checks up to 100 times, 100 ms apart (about ten seconds), then evaluates once more and
	 * returns that result. Exceptions from the condition propagate.
	 */
	private static boolean await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100L);
		}
		return condition.call();
	}
}

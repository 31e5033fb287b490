package com.drarenor.example;

import java.util.concurrent.TimeUnit;

import com.drarenor.processor.enums.QueryRegisterEnum;
import com.drarenor.queue.saas.SaasClient;

/**
 * <code> The README's example: a SaaS program using the client </code>
 * <p>
 * Run: <code>mvn -q exec:java -Dexec.mainClass=com.drarenor.example.Example -Dexec.args="MQP_HOST TOKEN"</code>
 */
public class Example {

	/**
	 * args[0] is the processor host and args[1] the token; with fewer arguments this throws before
	 * anything connects.
	 */
	public static void main(String[] args) throws Exception {
		SaasClient tClient = SaasClient.init(args[0], args[1]);

		tClient.registerSaas("tt", "saas1", "demo", "sap", message -> "{\"handled\":" + message + "}");

		// Blocks for up to 10 seconds waiting for a reply from gateway g1.
		System.out.println("reply: " + tClient.onSyncSend("tt", "g1", "{\"hello\":\"gateway\"}", 10, TimeUnit.SECONDS));
		System.out.println("registered: " + tClient.queryRegister("tt", null, QueryRegisterEnum.QUERY_REGISTER));
		tClient.onStandardBroadcast("tt", "{\"notice\":\"to every AP of tt\"}");

		tClient.close();
		// the client's worker threads end only a minute after their last task
		System.exit(0);
	}
}

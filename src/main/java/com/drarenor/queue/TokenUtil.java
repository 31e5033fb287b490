package com.drarenor.queue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.drarenor.queue.saas.PrivateKeyUtil;

/**
 * <code> The token of the requests to the processor: the current time, signed with the saas info private key </code>
 */
public class TokenUtil {

	/**
	 * @return <code>millis.signature</code>, the signature in Base64
	 */
	public static String get() throws Exception {
		// The signed text is the decimal millisecond count itself. Standard Base64 has no dots, so
		// the token splits at its single dot.
		String tTime = String.valueOf(System.currentTimeMillis());
		byte[] tSignature = RsaUtil.sign(tTime.getBytes(StandardCharsets.UTF_8), PrivateKeyUtil.getSaasInfoPrivateKey());
		return tTime + "." + Base64.getEncoder().encodeToString(tSignature);
	}
}

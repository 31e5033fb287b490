/*
 * Decrypts and signs with an RSA private key given as Base64 text of its PKCS#8 encoding. The key
 * is decoded again on every call.
 */
package com.drarenor.queue;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * <code> RSA with a Base64 PKCS#8 private key </code>
 */
public class RsaUtil {

	/**
	 * Public so that a verifier, such as MqProcessorStub.verify, checks signatures with the same
	 * algorithm.
	 */
	public static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	public static byte[] decrypt(byte[] data, String privateKey) throws Exception {
		// PKCS#1 padding must match the encrypting side, as in MqProcessorStub's saasinfo password
		// encryption; doFinal throws on other padding or another key.
		Cipher tCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		tCipher.init(Cipher.DECRYPT_MODE, toPrivateKey(privateKey));
		return tCipher.doFinal(data);
	}

	public static byte[] sign(byte[] data, String privateKey) throws Exception {
		Signature tSignature = Signature.getInstance(SIGNATURE_ALGORITHM);
		tSignature.initSign(toPrivateKey(privateKey));
		tSignature.update(data);
		return tSignature.sign();
	}

	private static PrivateKey toPrivateKey(String privateKey) throws Exception {
		// The basic Base64 decoder throws IllegalArgumentException on line breaks or PEM headers
		// in the key text.
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
	}
}

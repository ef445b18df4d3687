package com.lordanix.csso.agent.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class Signature {

	/**
	 * Triple-DES (ECB, PKCS5 padding) with the 24-byte key over the MD5 digest of the UTF-8 bytes
	 * of data, in Base64 without line breaks.
	 */
	public static String doSign(String data, String key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "DESede"));
		byte[] digest = DigestUtils.md5(data.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeBase64String(cipher.doFinal(digest));
	}
}

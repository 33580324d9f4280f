package com.evravan.utils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the login for AUTHENTICATEENC: AES/CBC/PKCS5Padding with the key "HSTouchLoginKey1",
 * a random 16-byte IV written before the cipher text, the whole in Base64.
 */
public class aes {
	public static String encryptAsBase64(byte[] data) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("HSTouchLoginKey1".getBytes("US-ASCII"), "AES"), new IvParameterSpec(iv));
		byte[] enc = cipher.doFinal(data);
		byte[] out = new byte[iv.length + enc.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(enc, 0, out, iv.length, enc.length);
		return android.util.Base64.encodeToString(out, android.util.Base64.NO_WRAP);
	}
}

package com.lanvovik.apapoc.internal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords kept in the preferences: AES/GCM with a random IV, stored as Base64 text
 * (IV first). An empty text stays empty both ways.
 */
public class ApaEncryptDecrypt {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final SecureRandom random = new SecureRandom();

	private static SecretKeySpec key() throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest("APAPoC.preferences".getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	/** Returns the Base64 text of the encrypted password, as bytes. */
	public static byte[] apaEncrypt(String text) throws Exception {
		if (text.length() == 0) return new byte[0];
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] stored = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
		return Base64.getEncoder().encode(stored);
	}

	/** Returns the password from the text apaEncrypt made; other text throws. */
	public static String apaDecrypt(String text) throws Exception {
		if (text.length() == 0) return "";
		byte[] stored = Base64.getDecoder().decode(text);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, stored, 0, IV_LENGTH));
		return new String(cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH), StandardCharsets.UTF_8);
	}
}

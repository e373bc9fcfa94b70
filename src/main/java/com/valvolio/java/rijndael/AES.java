package com.valvolio.java.rijndael;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (Rijndael) for short strings: the safebox password and the names of the files in the
 * safebox. The key string is turned into a 256-bit key by SHA-256 and the IV by MD5, so the same
 * key string and text always give the same result and the same key string reads it back.
 * encode/decode give Base64 text; encode4Filename/decode4Filename give URL-safe Base64 without
 * padding, which holds only letters, digits, '-' and '_' and so is a valid file name.
 */
public class AES {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static final String CHARSET = "UTF-8";

	private static final int FILENAME_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	/**
	 * Encrypts data; returns null for null data.
	 */
	public static String encode(String key, String data) throws InvalidKeyException {
		if (data == null)
			return null;
		return Base64.encodeToString(crypt(Cipher.ENCRYPT_MODE, key, bytes(data)), Base64.NO_WRAP);
	}

	/**
	 * Reads back what encode wrote with the same key; null for null data or text that was not
	 * written with this key.
	 */
	public static String decode(String key, String data) throws InvalidKeyException {
		if (data == null)
			return null;
		try {
			return string(crypt(Cipher.DECRYPT_MODE, key, Base64.decode(data, Base64.NO_WRAP)));
		} catch (IllegalArgumentException e) {
			// not Base64, or not a whole number of blocks
			return null;
		}
	}

	/**
	 * The encrypted form of name, usable as a file name.
	 */
	public static String encode4Filename(String key, String name) {
		if (name == null)
			return null;
		try {
			return Base64.encodeToString(crypt(Cipher.ENCRYPT_MODE, key, bytes(name)), FILENAME_FLAGS);
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * The real name of a file named by encode4Filename. A plain extension after the encoded part
	 * (".jpg" in "Xy3_a.jpg", as the safebox writes file names) is kept; a name that was not
	 * written with this key is returned as it is.
	 */
	public static String decode4Filename(String key, String name) {
		if (name == null)
			return null;
		// the encoded part holds no '.', so what follows the first one is the plain extension
		int dot = name.indexOf('.');
		String encoded = dot < 0 ? name : name.substring(0, dot);
		String ext = dot < 0 ? "" : name.substring(dot);
		try {
			String plain = string(crypt(Cipher.DECRYPT_MODE, key, Base64.decode(encoded,
					FILENAME_FLAGS)));
			return plain == null ? name : plain + ext;
		} catch (IllegalArgumentException e) {
			return name;
		} catch (InvalidKeyException e) {
			return name;
		}
	}

	/**
	 * Runs the cipher; null when the data does not decrypt (wrong key or damaged text).
	 */
	private static byte[] crypt(int mode, String key, byte[] data) throws InvalidKeyException {
		if (key == null || key.length() == 0)
			throw new InvalidKeyException("empty key");
		if (data == null)
			return null;
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, new SecretKeySpec(digest("SHA-256", key), "AES"),
					new IvParameterSpec(digest("MD5", key)));
			return cipher.doFinal(data);
		} catch (InvalidKeyException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			if (mode == Cipher.ENCRYPT_MODE)
				throw new IllegalStateException(e);
			return null;
		}
	}

	private static byte[] digest(String algorithm, String key) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance(algorithm).digest(bytes(key));
	}

	private static byte[] bytes(String s) {
		try {
			return s.getBytes(CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String string(byte[] b) {
		if (b == null)
			return null;
		try {
			return new String(b, CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}

package obbetra.fpuemclgs.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Triple DES (DESede) decryption in CBC mode with PKCS5 padding, as the server encrypts the shop's
 * feature names and the content of the licence file.
 */
public class Des3 {

	/**
	 * Decrypts data, base64 ciphertext, with the app's own key and iv. That key is not part of
	 * this source tree and none is made here, so nothing is decoded: the result is always null.
	 */
	public static String des3DecodeCBC(String data) {
		return des3DecodeCBC(null, null, data);
	}

	/**
	 * Decrypts data, base64 ciphertext, with a 24-byte key and an 8-byte iv. Null when the key or
	 * iv is missing or the data does not decrypt with them.
	 */
	public static String des3DecodeCBC(byte[] key, byte[] iv, String data) {
		if (key == null || iv == null || data == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE,
					SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key)),
					new IvParameterSpec(iv));
			return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}

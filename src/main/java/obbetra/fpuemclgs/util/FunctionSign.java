package obbetra.fpuemclgs.util;

import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

/**
 * Checks the RSA signatures the server puts on the data it sends (the licence file).
 */
public class FunctionSign {

	/**
	 * True when sign (base64) is a SHA1withRSA signature of content (UTF-8) made with the private
	 * key of the public key given by its base64 modulus and exponent. Any bad input gives false.
	 */
	public static boolean verifySignature(String modulus, String exponent,
			String content, String sign) {
		try {
			BigInteger m = new BigInteger(1, Base64.decode(modulus, Base64.DEFAULT));
			BigInteger e = new BigInteger(1, Base64.decode(exponent, Base64.DEFAULT));
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new RSAPublicKeySpec(m, e));
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(key);
			signature.update(content.getBytes("UTF-8"));
			return signature.verify(Base64.decode(sign, Base64.DEFAULT));
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
}

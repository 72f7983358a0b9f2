package info.telsavo.LanguageCoach.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the sounds of a language file. A blob is a 16-byte IV followed by AES/CBC/PKCS5 cipher
 * text, keyed by the first 16 bytes of the SHA-256 of the key string.
 */
public class Crypto {

	/**
	 * Returns null when the blob cannot be decrypted with this key.
	 */
	public static byte[] decrypt(String key, byte[] data) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hash, 0, 16, "AES"), new IvParameterSpec(data, 0, 16));
			return cipher.doFinal(data, 16, data.length - 16);
		} catch (Exception e) {
			return null;
		}
	}
}

/*
 * Encrypts or decrypts a whole buffer in one doFinal call, with the key stretched to 24 bytes.
 */
package android.taobao.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 3DES (DESede/ECB/PKCS5Padding) 加解密. 密钥取 keyBytes 的前 24 字节, 不足时循环补足.
 */
public class DESede {
	public static byte[] encryptMode(byte[] keyBytes, byte[] src) throws Exception {
		return run(Cipher.ENCRYPT_MODE, keyBytes, src);
	}

	public static byte[] decryptMode(byte[] keyBytes, byte[] src) throws Exception {
		return run(Cipher.DECRYPT_MODE, keyBytes, src);
	}

	private static byte[] run(int mode, byte[] keyBytes, byte[] src) throws Exception {
		byte[] key = new byte[24];
		for (int i = 0; i < key.length; i++) {
			// Wraps around keyBytes, which must not be empty: 16 bytes k0..k15 become k0..k15 then
			// k0..k7, and bytes past 24 are ignored.
			key[i] = keyBytes[i % keyBytes.length];
		}
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key)));
		// PKCS5 padding always adds 1 to 8 bytes, so 10 plaintext bytes give 16 and 16 give 24;
		// decrypting a length that is not a multiple of 8 throws.
		return cipher.doFinal(src);
	}
}

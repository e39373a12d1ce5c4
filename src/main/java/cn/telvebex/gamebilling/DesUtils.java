package cn.telvebex.gamebilling;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES encryption under a text key. The key's bytes fill an 8-byte DES key; the rest stays zero.
 */
public class DesUtils {

	private SecretKeySpec mKey;

	public DesUtils(String key) {
		byte[] k = new byte[8];
		byte[] b = key.getBytes();
		System.arraycopy(b, 0, k, 0, Math.min(b.length, k.length));
		mKey = new SecretKeySpec(k, "DES");
	}

	public byte[] encrypt(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, mKey);
		return cipher.doFinal(data);
	}
}

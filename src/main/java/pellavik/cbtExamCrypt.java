/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using one fixed key
 * and IV held in the class. Both directions go through doCipher, which reports any failure, such
 * as bad padding on decrypt, as an empty array instead of throwing.
 */
package pellavik;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 試験コンテンツの暗号・復号(AES/CBC/PKCS5Padding)
 */
public class cbtExamCrypt {
	// 暗号キーと初期ベクトル
	private static final byte[] KEY = "pellavik-cbt-key".getBytes();
	private static final byte[] IV = "pellavik-cbt-iv0".getBytes();

	/**
	 * 暗号化する
	 *
	 * @param data 平文
	 * @return 暗号文(失敗時は空配列)
	 */
	public static byte[] encbycbc(byte[] data) {
		return doCipher(Cipher.ENCRYPT_MODE, data);
	}

	/**
	 * 復号する
	 *
	 * @param data 暗号文
	 * @return 平文(失敗時は空配列)
	 */
	public static byte[] decbycbc(byte[] data) {
		return doCipher(Cipher.DECRYPT_MODE, data);
	}

	/**
	 * A new Cipher on each call, since Cipher objects are not thread-safe.
	 */
	private static byte[] doCipher(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
			return cipher.doFinal(data);
		} catch (Exception e) {
			return new byte[0];
		}
	}
}

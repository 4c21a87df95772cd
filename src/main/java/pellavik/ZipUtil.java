/*
 * Decodes standard Base64 to UTF-8 text; invalid input throws IllegalArgumentException.
 */
package pellavik;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ZipUtil {
	/**
	 * Base64文字列を復号する
	 */
	public static String decodeBase64Str(String str) {
		return new String(Base64.getDecoder().decode(str), StandardCharsets.UTF_8);
	}
}

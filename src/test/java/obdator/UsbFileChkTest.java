/*
 * Tests UsbFileChk against a cbt/public/chkFileList JSON array under a temporary user.dir. Each
 * entry gives a path, the expected size, an encryption flag and, for encrypted files, the size
 * expected after decryption. UsbCheak returns "OK" or an error text naming each failing path with
 * its check, and UsbCheakEnd then reports the overall result as a boolean.
 */
package obdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pellavik.cbtExamCrypt;

class UsbFileChkTest {
	@TempDir
	Path dir;
	final String userDir = System.getProperty("user.dir");

	@AfterEach
	void restore() {
		System.setProperty("user.dir", userDir);
	}

	/**
	 * Every value, the sizes included, is written as a JSON string.
	 */
	private String entry(String path, long size, String flg, long encSize) {
		return "{\"filepath\":\"" + path + "\",\"filesize\":\"" + size + "\",\"cryptFlg\":\"" + flg
				+ "\",\"encryptsize\":\"" + encSize + "\"}";
	}

	// mainと同じ順に呼ぶ
	private String[] check() {
		UsbFileChk usbChk = new UsbFileChk();
		// UsbCheak must run before UsbCheakEnd, and both go on one instance, so the end result
		// belongs to the check just made.
		String processResult = usbChk.UsbCheak();
		return new String[] { processResult, usbChk.UsbCheakEnd() + "" };
	}

	@Test
	void allEntriesMatch() throws Exception {
		System.setProperty("user.dir", dir.toString());
		Files.createDirectories(dir.resolve("cbt/public"));
		Files.write(dir.resolve("cbt/plain.txt"), "abc".getBytes());
		// Ten plain bytes are encrypted with cbtExamCrypt, so "filesize" is the encrypted length
		// while "encryptsize" is 10, the decrypted length.
		byte[] enc = cbtExamCrypt.encbycbc("0123456789".getBytes());
		Files.write(dir.resolve("cbt/enc.bin"), enc);
		// One path has a leading slash and one does not, and both must resolve under user.dir.
		Files.write(dir.resolve("cbt/public/chkFileList"), ("[" + entry("/cbt/plain.txt", 3, "0", 0) + ","
				+ entry("cbt/enc.bin", enc.length, "1", 10) + "]").getBytes());

		String[] res = check();
		assertEquals("OK", res[0]);
		assertEquals("true", res[1]);
	}

	@Test
	void missingWrongSizeAndUndecryptableFilesAreReported() throws Exception {
		System.setProperty("user.dir", dir.toString());
		Files.createDirectories(dir.resolve("cbt/public"));
		Files.write(dir.resolve("cbt/plain.txt"), "abc".getBytes());
		// Thirty-two zero bytes pass the on-disk size check but are expected to fail the size
		// check after decryption.
		Files.write(dir.resolve("cbt/enc.bin"), new byte[32]);
		Files.write(dir.resolve("cbt/public/chkFileList"), ("[" + entry("/cbt/none.txt", 1, "0", 0) + ","
				+ entry("/cbt/plain.txt", 4, "0", 0) + "," + entry("/cbt/enc.bin", 32, "1", 10) + ",]").getBytes());

		String[] res = check();
		assertTrue(res[0].startsWith(UsbFileChk.errorDisp));
		assertTrue(res[0].contains("/cbt/none.txt:存在チェック"));
		assertTrue(res[0].contains("/cbt/plain.txt:サイズチェック"));
		assertTrue(res[0].contains("/cbt/enc.bin:複号後サイズチェック"));
		assertEquals("false", res[1]);
	}

	@Test
	void unreadableListFails() throws Exception {
		System.setProperty("user.dir", dir.toString());
		// No list file is written, so reading it fails and the text ends with the list path and
		// the read-check label.
		String[] res = check();
		assertTrue(res[0].endsWith("/cbt/public/chkFileList:読込チェック"));
		assertFalse(Boolean.parseBoolean(res[1]));
	}
}

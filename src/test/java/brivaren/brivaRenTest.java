/*
 * Runs brivaRen.main with user.dir pointed at a temporary directory, so the tool reads cbt/data
 * and writes cbt/ecnData for argument "0" or cbt/decData for argument "1". A round trip checks
 * that the encrypted files differ from the input and that decrypting them restores the exact
 * bytes, including a file in a subdirectory. A missing argument, any other argument, or a missing
 * data directory must create no output directory.
 */
package brivaren;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class brivaRenTest {
	@TempDir
	Path dir;
	/**
	 * Captured when the test instance is built, before any test changes it, so restore can put it
	 * back.
	 */
	final String userDir = System.getProperty("user.dir");

	@AfterEach
	void restore() {
		// user.dir is JVM-wide, and leaving the temporary path would redirect every later test
		// that resolves relative paths.
		System.setProperty("user.dir", userDir);
	}

	@Test
	void encryptsTheTreeAndDecryptsItBack() throws Exception {
		System.setProperty("user.dir", dir.toString());
		byte[] a = "hello".getBytes();
		byte[] b = new byte[300];
		Arrays.fill(b, (byte) 7);
		// The nested file checks that subdirectories are mirrored into the output tree.
		Files.createDirectories(dir.resolve("cbt/data/sub"));
		Files.write(dir.resolve("cbt/data/a.txt"), a);
		Files.write(dir.resolve("cbt/data/sub/b.bin"), b);

		brivaRen.main(new String[] { "0" });
		byte[] encB = Files.readAllBytes(dir.resolve("cbt/ecnData/sub/b.bin"));
		assertFalse(Arrays.equals(b, encB));
		assertFalse(Arrays.equals(a, Files.readAllBytes(dir.resolve("cbt/ecnData/a.txt"))));

		// The encrypted output is copied back into cbt/data because the decrypt run with "1" reads
		// from the same input directory.
		Files.write(dir.resolve("cbt/data/sub/b.bin"), encB);
		Files.write(dir.resolve("cbt/data/a.txt"), Files.readAllBytes(dir.resolve("cbt/ecnData/a.txt")));
		brivaRen.main(new String[] { "1" });
		assertArrayEquals(a, Files.readAllBytes(dir.resolve("cbt/decData/a.txt")));
		assertArrayEquals(b, Files.readAllBytes(dir.resolve("cbt/decData/sub/b.bin")));
	}

	@Test
	void noOrOtherArgumentWritesNothing() throws Exception {
		System.setProperty("user.dir", dir.toString());
		Files.createDirectories(dir.resolve("cbt/data"));
		Files.write(dir.resolve("cbt/data/a.txt"), "x".getBytes());
		brivaRen.main(new String[0]);
		brivaRen.main(new String[] { "2" });
		// Only "data" remains under cbt, so neither call created ecnData or decData.
		assertTrue(Arrays.equals(new String[] { "data" }, new File(dir.toFile(), "cbt").list()));
	}

	@Test
	void missingDataDirectoryEndsWithoutOutput() {
		System.setProperty("user.dir", dir.toString());
		brivaRen.main(new String[] { "0" });
		assertFalse(new File(dir.toFile(), "cbt/ecnData").exists());
	}
}

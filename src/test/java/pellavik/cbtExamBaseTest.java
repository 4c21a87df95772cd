/*
 * Checks cbtRLWExam helpers that need no server or window: JSON reading, file writes at an offset,
 * query splitting and {{key}} filling.
 */
package pellavik;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class cbtExamBaseTest {
	final cbtRLWExam base = new cbtRLWExam();

	@Test
	@SuppressWarnings("unchecked")
	void jsonToMapReadsNestedObjectsArraysAndTrailingCommas() {
		// Arrays come back as maps keyed "0", "1", numbers come back as strings, and trailing
		// commas are accepted; text that is not JSON gives an empty map.
		HashMap<String, Object> map = base.jsonToMap("{\"U1\":{\"result\":{\"1\":{\"result\":\"false\",},}},"
				+ "\"list\":[{\"n\":1},\"b\"],}");
		Map<String, Object> res = (Map<String, Object>) ((Map<String, Object>) map.get("U1")).get("result");
		assertEquals("false", ((Map<String, Object>) res.get("1")).get("result"));
		Map<String, Object> list = (Map<String, Object>) map.get("list");
		assertEquals("1", ((Map<String, Object>) list.get("0")).get("n"));
		assertEquals("b", list.get("1"));
		assertEquals(0, base.jsonToMap("not json").size());
	}

	@Test
	void writeFileKeepsTheOffsetAndReturnsTheLength(@TempDir Path dir) {
		String path = dir.resolve("sub/ans").toString();
		assertEquals(6, base.writeFile(path, false, "abc,d,"));
		assertEquals(9, base.writeFile(path, true, "ef,"));
		// Offset 4 keeps "abc," and drops everything after the new text, so "abc,d,ef," becomes
		// "abc,xy" and 4 + 2 = 6 is returned; the sub folder did not exist, so the first write had
		// to create it.
		assertEquals(6, base.writeFile(path, 4, "xy"));
		assertEquals("abc,xy", base.readFile(path));
	}

	@Test
	void textParamsAndPlaceholders() {
		// Values stay URL-encoded, "[]" stays in the key, and an empty value gives "".
		HashMap<String, String> mParam = base.getTextParamArray("bType=lock&resume[]=B1-101&empty=&x=a%20b");
		assertEquals("lock", mParam.get("bType"));
		assertEquals("B1-101", mParam.get("resume[]"));
		assertEquals("", mParam.get("empty"));
		assertEquals("a%20b", mParam.get("x"));
		// The unknown {{none}} becomes empty, and "$1" is put in literally rather than read as a
		// regex group.
		assertEquals("<b>$1 lock</b>[]", base.setReplaceKeyWithParam("<b>{{y}} {{bType}}</b>[{{none}}]",
				new HashMap<String, String>(Map.of("bType", "lock", "y", "$1"))));
	}
}

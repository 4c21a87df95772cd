/*
 * Stand-in for the exam organisation's servers (login API, main server, admin API, upload
 * storage), which cannot be had here. One small HTTP server on 127.0.0.1 that does the work on
 * its own data: candidates from DATA_DIR/candidates.txt (id,password,exam_set_id,apply_id,
 * exam_year,exam_kaiji,exemption_flag), resend flags from DATA_DIR/resend.txt (comma-joined ids);
 * access tokens, runtime keys, statuses, notifications, uploads and RLW answers are kept in memory.
 *
 * Run: java stubs/java/stubs/ExamServer.java PORT DATA_DIR   (e.g. 18080 stubs/server)
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ExamServer {
	private final File dataDir;
	private final int port;
	private final Set<String> tokens = new HashSet<String>();
	private final Map<String, byte[]> runtimeKeys = new HashMap<String, byte[]>();
	// loginId/bookletName -> {interviewId, statusCode}
	private final Map<String, String[]> statuses = new HashMap<String, String[]>();
	// every saved status, in order: "loginId statusCode interviewId"
	public final List<String> statusLog = new ArrayList<String>();
	public final List<String> notifications = new ArrayList<String>();
	public final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	public final List<Map<String, String>> rlwAnswers = new ArrayList<Map<String, String>>();

	private ExamServer(int port, File dataDir) {
		this.port = port;
		this.dataDir = dataDir;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("ExamServer on 127.0.0.1:" + args[0]);
	}

	public static ExamServer start(int port, File dataDir) throws IOException {
		ExamServer srv = new ExamServer(port, dataDir);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			try {
				srv.handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				srv.reply(ex, 500, "{}");
			}
		});
		server.start();
		return srv;
	}

	private synchronized void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		if (ex.getRequestMethod().equals("PUT") && path.startsWith("/upload/")) {
			uploads.put(path.substring("/upload/".length()), body);
			reply(ex, 200, "");
			return;
		}
		Map<String, String> f = parseForm(ex.getRequestHeaders().getFirst("Content-Type"), body);
		if (f == null) {
			reply(ex, 400, "{}");
			return;
		}
		System.out.println(path + " " + f.keySet());
		if (path.startsWith("/login/")) {
			reply(ex, 200, login(f));
			return;
		}
		switch (path) {
		case "/api/accessToken":
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			reply(ex, 200, json("accessToken", token));
			return;
		case "/api/runtimeKey":
			byte[] key = new byte[16];
			new SecureRandom().nextBytes(key);
			String keyId = UUID.randomUUID().toString();
			runtimeKeys.put(keyId, key);
			reply(ex, 200, json("runtimeKey", Base64.getEncoder().encodeToString(key), "keyId", keyId));
			return;
		case "/api/notificationResponse":
			notifications.add("flags " + f.get("user_id") + " " + f.get("exam_completion_api_notification") + " "
					+ f.get("data_trans_api_notification"));
			reply(ex, 200, "{\"apiNotificationResult\":{\"0\":\"R0000\"}}");
			return;
		case "/rlw/answer":
			rlwAnswers.add(f);
			reply(ex, 200, json("responsCode", "I0001"));
			return;
		}
		if (!tokens.contains(ex.getRequestHeaders().getFirst("accessToken"))) {
			reply(ex, 406, "{}");
			return;
		}
		switch (path) {
		case "/api/getExamStatus":
			String[] st = statuses.get(f.get("loginId") + "/" + f.get("bookletName"));
			if (st == null) {
				reply(ex, 200, json("interviewId", "NA", "statusCode", "NA"));
			} else {
				reply(ex, 200, json("interviewId", st[0].equals("") ? "NA" : st[0], "statusCode", st[1]));
			}
			return;
		case "/api/saveExamStatus":
			statuses.put(f.get("loginId") + "/" + f.get("bookletName"),
					new String[] { f.get("interviewId"), f.get("statusCode") });
			statusLog.add(f.get("loginId") + " " + f.get("statusCode") + " " + f.get("interviewId"));
			reply(ex, 200, json("resultCode", "0000"));
			return;
		case "/api/resendFlagOnExamIdList":
			reply(ex, 200, json("ExamIdData", readData("resend.txt").trim()));
			return;
		case "/api/getUploadUrl":
			String s3Path = UUID.randomUUID() + "/" + f.get("file_name");
			reply(ex, 200, json("api_type", "lambda", "upload_url", "http://127.0.0.1:" + port + "/upload/" + s3Path,
					"s3_path", s3Path));
			return;
		case "/api/answerReceive":
			reply(ex, 200, json("upload_result", uploads.containsKey(f.get("upload_s3_path")) ? "0000" : "9999"));
			return;
		case "/api/usbLog":
			reply(ex, 200, json("logResult", uploads.containsKey(f.get("upload_s3_path")) ? "L0000" : "L0011"));
			return;
		}
		reply(ex, 404, "{}");
	}

	/**
	 * kind "login" checks id and password (decrypted with the runtime key); the other kinds record
	 * the notification for the candidate.
	 */
	private String login(Map<String, String> f) throws IOException {
		String[] cand = null;
		for (String line : readData("candidates.txt").split("\n")) {
			String[] c = line.trim().split(",");
			if (c.length == 7 && c[0].equals(f.get("login_id"))) {
				cand = c;
			}
		}
		boolean ok = cand != null;
		if (ok && "login".equals(f.get("kind"))) {
			ok = cand[1].equals(decrypt(f.get("password"), f.get("key_id")));
			if (ok) {
				return json("result", "1", "loginCode", "I0001", "exam_set_id", cand[2], "apply_id", cand[3],
						"exam_year", cand[4], "exam_kaiji", cand[5], "exemption_flag", cand[6]);
			}
		} else if (ok) {
			notifications.add(f.get("kind") + " " + f.get("login_id"));
			return json("result", "1", "loginCode", "I0001");
		}
		return json("result", "0", "loginCode", "E0001", "result_message_code", "E0001", "result_message",
				"login id or password is wrong");
	}

	private String decrypt(String encPass, String keyId) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(runtimeKeys.get(keyId), "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(encPass)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private String readData(String name) throws IOException {
		File file = new File(dataDir, name);
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	/**
	 * Multipart (the parts written by writeFormParam) or URL-encoded form fields; null for a
	 * multipart body without its closing boundary.
	 */
	private static Map<String, String> parseForm(String contentType, byte[] body) {
		Map<String, String> f = new HashMap<String, String>();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		if (contentType != null && contentType.contains("boundary=")) {
			String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
			if (!text.contains(boundary + "--")) {
				return null;
			}
			for (String part : text.split(boundary)) {
				int head = part.indexOf("\r\n\r\n");
				int name = part.indexOf("name=\"");
				if (head < 0 || name < 0 || name > head) {
					continue;
				}
				String value = part.substring(head + 4);
				f.put(part.substring(name + 6, part.indexOf('"', name + 6)),
						value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
			}
		} else {
			for (String pair : text.split("&")) {
				int idx = pair.indexOf('=');
				if (idx > 0) {
					f.put(pair.substring(0, idx), URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return f;
	}

	private static String json(String... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			sb.append(i > 0 ? "," : "").append('"').append(kv[i]).append("\":\"")
					.append(kv[i + 1] == null ? "" : kv[i + 1].replace("\\", "\\\\").replace("\"", "\\\""))
					.append('"');
		}
		return sb.append("}").toString();
	}

	private void reply(HttpExchange ex, int code, String text) throws IOException {
		byte[] out = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}
}

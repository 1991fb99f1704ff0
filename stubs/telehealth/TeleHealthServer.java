/*
 * Stand-in for the telehealth server the app uploads records to (TeleHealthService). It serves
 * the app's upload requests on 127.0.0.1: one POST per record, body JSON (or, when started with a
 * site's key, Base64 of the JSON encrypted with AES/ECB/PKCS5Padding), answer HTTP 200 with JSON
 * {"result": code, "dataSysId": id}. Codes are the app's TDLinkEnum.UploadStatusEnum values.
 */
package telehealth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps every record it receives, answers Successful with a data sys id of its own (a counter)
 * for a device id it has an account for and NoMappingAccount for any other; a body it cannot
 * decrypt or parse gets DecryptionFail or ParsingContentFail. setFailStatus makes it answer that
 * HTTP status instead.
 * <p>
 * As a program: {@code java telehealth.TeleHealthServer port [key|-] [deviceIds...]} with the key
 * as 32 hex digits ("-" for none) and android-all on the classpath (org.json).
 */
public class TeleHealthServer {
	public static final String RESULT_SUCCESSFUL = "200";
	public static final String RESULT_NO_MAPPING_ACCOUNT = "2002";
	public static final String RESULT_PARSING_CONTENT_FAIL = "4005";
	public static final String RESULT_DECRYPTION_FAIL = "4008";

	private final HttpServer mServer;
	private final byte[] mKey;
	private final Set<String> mAccounts = new HashSet<String>();
	private final List<JSONObject> mRecords = new ArrayList<JSONObject>();
	private int mLastDataSysId;
	private int mFailStatus;

	/**
	 * @param port
	 *            0 takes any free port (see getPort)
	 * @param key
	 *            the site's 128-bit key, or null for plain bodies
	 * @param deviceIds
	 *            device ids the server has accounts for
	 */
	public TeleHealthServer(int port, byte[] key, String... deviceIds) throws IOException {
		mKey = key;
		mAccounts.addAll(Arrays.asList(deviceIds));
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** The URL to give the app (upload screen "other" URL, TELEHEALTH_URL or a site row). */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/DeliverData/GatewayAPI.aspx";
	}

	public synchronized void addAccount(String deviceId) {
		mAccounts.add(deviceId);
	}

	/** A status other than 0 (e.g. 500) is answered to every request from now on; 0 answers normally. */
	public synchronized void setFailStatus(int status) {
		mFailStatus = status;
	}

	/**
	 * Records received so far, in order, each as sent plus the "result" (and "dataSysId") it was
	 * answered.
	 */
	public synchronized List<JSONObject> getRecords() {
		return new ArrayList<JSONObject>(mRecords);
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) != -1) {
			body.write(buffer, 0, n);
		}
		in.close();

		int status = 200;
		JSONObject answer = new JSONObject();
		try {
			if (mFailStatus != 0) {
				status = mFailStatus;
				answer.put("result", String.valueOf(mFailStatus));
			} else {
				answer = answerRecord(body.toByteArray());
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}

		byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private JSONObject answerRecord(byte[] body) throws JSONException {
		JSONObject answer = new JSONObject();
		JSONObject record;
		try {
			String text = new String(body, StandardCharsets.UTF_8);
			if (mKey != null) {
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mKey, "AES"));
				text = new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
			}
			record = new JSONObject(text);
		} catch (Exception e) {
			answer.put("result", mKey != null ? RESULT_DECRYPTION_FAIL : RESULT_PARSING_CONTENT_FAIL);
			return answer;
		}

		if (mAccounts.contains(record.optString("deviceId", null))) {
			mLastDataSysId++;
			answer.put("result", RESULT_SUCCESSFUL);
			answer.put("dataSysId", String.valueOf(mLastDataSysId));
			record.put("dataSysId", String.valueOf(mLastDataSysId));
		} else {
			answer.put("result", RESULT_NO_MAPPING_ACCOUNT);
		}
		record.put("result", answer.getString("result"));
		mRecords.add(record);
		return answer;
	}

	/**
	 * port [key|-] [deviceIds...]: key as 32 hex digits, "-" for plain bodies.
	 */
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		byte[] key = null;
		if (args.length > 1 && !"-".equals(args[1])) {
			key = new byte[args[1].length() / 2];
			for (int i = 0; i < key.length; i++) {
				key[i] = (byte) Integer.parseInt(args[1].substring(i * 2, i * 2 + 2), 16);
			}
		}
		String[] deviceIds = args.length > 2 ? Arrays.copyOfRange(args, 2, args.length) : new String[0];
		TeleHealthServer server = new TeleHealthServer(port, key, deviceIds);
		server.start();
		System.out.println("telehealth stand-in on " + server.getUrl());
	}
}

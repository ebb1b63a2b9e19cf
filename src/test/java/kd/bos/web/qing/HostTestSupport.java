/*
 * Shared JUnit base that runs one embedded Jetty host per test class and talks to it over HTTP.
 * startHost picks a free port and a new temporary file folder once. Before each test, freshData
 * reloads test-data.json and registers a new QingService over it, so each test starts from the
 * same data and may change it freely. The helpers open connections without following redirects,
 * which lets tests read a 302's Location and its query parameters, and they build multipart
 * uploads by hand.
 */
package kd.bos.web.qing;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.kingdee.bos.qing.util.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kd.bos.web.qing.standin.QingService;
import kd.bos.web.qing.standin.WebHost;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/** Starts the web host stand-in with fresh test data before each test, and asks it over HTTP. */
abstract class HostTestSupport {
	static Server server;
	static String base;
	JSONObject data;

	@BeforeAll
	static void startHost() throws Exception {
		// A new temporary folder per test class; the file tests read it back through
		// qing.file.dir.
		System.setProperty("qing.file.dir", Files.createTempDirectory("qing-test").toString());
		// Port 0 lets Jetty take any free port; the service registered here is replaced before
		// each test.
		server = WebHost.start(0, new QingService(new JSONObject()));
		// The real port is read back from the first connector.
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/qing/";
	}

	@AfterAll
	static void stopHost() throws Exception {
		server.stop();
	}

	@BeforeEach
	void freshData() throws IOException {
		try (InputStream in = HostTestSupport.class.getResourceAsStream("/test-data.json")) {
			data = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
		}
		WebHost.register(new QingService(data));
	}

	static HttpURLConnection get(String pathAndQuery) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
		// Redirects are not followed, so the 302 and its Location stay visible to the test.
		connection.setInstanceFollowRedirects(false);
		return connection;
	}

	/** The redirect of an entrance. */
	static String location(String pathAndQuery) throws IOException {
		HttpURLConnection connection = get(pathAndQuery);
		// Any other status fails the test, naming the path and the status it got.
		if (connection.getResponseCode() != 302) {
			throw new AssertionError(pathAndQuery + " answered " + connection.getResponseCode());
		}
		return connection.getHeaderField("Location");
	}

	static String param(String url, String name) {
		return URLUtil.getUrlParam(url, name);
	}

	static byte[] body(HttpURLConnection connection) throws IOException {
		// HttpURLConnection throws from getInputStream on an error status, which fails the calling
		// test.
		try (InputStream in = connection.getInputStream()) {
			return readAll(in);
		}
	}

	static String text(String pathAndQuery) throws IOException {
		return new String(body(get(pathAndQuery)), StandardCharsets.UTF_8);
	}

	/** A multipart form with one part for each file name and content. */
	static JSONObject upload(String... namesAndContents) throws IOException {
		// Setting doOutput on this connection makes HttpURLConnection send a POST to upload.do.
		HttpURLConnection connection = get("upload.do");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream out = connection.getOutputStream()) {
			// Arguments come in name and content pairs, and each pair is written as one part named
			// file.
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + namesAndContents[i]
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + namesAndContents[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
			}
			// The closing boundary ends the form.
			out.write("--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		return JSON.parseObject(new String(body(connection), StandardCharsets.UTF_8));
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Copies until read returns -1 at the end of the stream.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}

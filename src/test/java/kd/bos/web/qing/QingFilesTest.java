/*
 * Checks uploading and file serving through QingAction over HTTP. An upload answers JSON whose
 * data is the stored file name, and the load entrances return those bytes with a content type
 * chosen by file extension or by entrance. Refused uploads answer with errorCode 1003, the code of
 * FileUploadFailException.
 */
package kd.bos.web.qing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Upload and the file entrances of QingAction, requested through the web host stand-in. */
class QingFilesTest extends HostTestSupport {
	/**
	 * Uploads one file and returns the name it was stored under.
	 */
	private static String stored(String fileName, String content) throws Exception {
		JSONObject answer = upload(fileName, content);
		return answer.getString("data");
	}

	@Test
	void uploadStoresTheFirstFileOnly() throws Exception {
		// The folder is counted before the upload, so one new file shows that the second part was
		// not stored.
		File folder = new File(System.getProperty("qing.file.dir"));
		int before = folder.list().length;
		String name = upload("report.csv", "a,b\n1,2", "second.csv", "ignored").getString("data");
		assertTrue(name.endsWith(".csv"), name);
		assertEquals(before + 1, folder.list().length);
		assertEquals("a,b\n1,2", text("download.do?fileName=" + name));
	}

	@Test
	void uploadRefusesEmptyAndRunnableFiles() throws Exception {
		// Mixed case, script, page and shell names are all refused by extension.
		for (String fileName : new String[] { "page.JSP", "script.js", "index.html", "run.sh" }) {
			JSONObject answer = upload(fileName, "content");
			assertEquals(1003, answer.getIntValue("errorCode"), fileName);
		}
		// An empty part is refused for its size, with its own message.
		JSONObject answer = upload("empty.txt", "");
		assertEquals(1003, answer.getIntValue("errorCode"));
		assertEquals("The uploaded file is empty", answer.getString("errorMessage"));
	}

	@Test
	void downloadStreamsTheStoredBytes() throws Exception {
		// A non-ASCII character shows that the bytes come back unchanged as UTF-8.
		String name = stored("data.bin", "bytes \u00e9");
		HttpURLConnection connection = get("download.do?fileName=" + name);
		assertArrayEquals("bytes \u00e9".getBytes(StandardCharsets.UTF_8), body(connection));
		assertEquals("application/octet-stream", connection.getContentType());
	}

	@Test
	void imagesCarryAnImageContentType() throws Exception {
		String name = stored("chart.png", "png-bytes");
		HttpURLConnection connection = get("loadImg.do?fileName=" + name);
		assertEquals("image/png", connection.getContentType());
		assertEquals("png-bytes", new String(body(connection), StandardCharsets.UTF_8));

		// lapp-thumbnail serves the stored image itself.
		connection = get("loadLappImg.do?fileType=lapp-thumbnail&fileName=" + name);
		assertEquals("image/png", connection.getContentType());
		assertEquals("png-bytes", new String(body(connection), StandardCharsets.UTF_8));

		// Plain thumbnail answers 200 with an empty body for the same file.
		connection = get("loadLappImg.do?fileType=thumbnail&fileName=" + name);
		assertEquals(200, connection.getResponseCode());
		assertEquals(0, body(connection).length);
	}

	@Test
	void fontLibraryFilesCarryTheirContentType() throws Exception {
		HttpURLConnection connection = get("loadFontFile.do?fileName=" + stored("font.woff2", "font-bytes"));
		assertEquals("font/woff2", connection.getContentType());
		assertEquals("font-bytes", new String(body(connection), StandardCharsets.UTF_8));

		connection = get("loadFontLibCss.do?fileName=" + stored("fonts.css", "@font-face{}"));
		assertTrue(connection.getContentType().startsWith("text/css"));
		assertEquals("@font-face{}", new String(body(connection), StandardCharsets.UTF_8));

		// A .txt file served through loadFontLibJs still gets the JavaScript type, so here the
		// type follows the entrance and not the name.
		connection = get("loadFontLibJs.do?fileName=" + stored("fonts.txt", "var f;"));
		assertTrue(connection.getContentType().startsWith("application/javascript"));
		assertEquals("var f;", new String(body(connection), StandardCharsets.UTF_8));
	}
}

/*
 * Calls QingExportImportApi directly, without HTTP, against a QingService registered in WebHost
 * with a chosen theme list. Each test gets a new file folder, three themes and a signed-in
 * session, and useThemes replaces the data partway through a test to set up an import target. The
 * tests cover filtered, paged listing; exporting the chosen themes in the requested order; and
 * importing an export larger than 2 MiB from both an ordinary stream and one that reports nothing
 * available and reads at most 1000 bytes at a time.
 */
package kd.bos.web.qing.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.web.qing.standin.QingService;
import kd.bos.web.qing.standin.WebHost;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** QingExportImportApi against the analysis service stand-in, as the host calls it. */
class QingExportImportApiTest {
	private final QingExportImportApi api = new QingExportImportApi();

	@BeforeEach
	void setUp() throws IOException {
		// A new folder for every test, set before any API call.
		System.setProperty("qing.file.dir", Files.createTempDirectory("qing-api").toString());
		useThemes("[{\"themeID\":\"theme1\",\"themeName\":\"Sales by region\",\"themeType\":\"subject\"},"
				+ "{\"themeID\":\"theme2\",\"themeName\":\"Sales by month\",\"themeType\":\"subject\"},"
				+ "{\"themeID\":\"theme3\",\"themeName\":\"Stock dashboard\",\"themeType\":\"dashboard\"}]");
		// Signing in gives RequestContext.get() a user, whose id the first listing uses.
		WebHost.signIn("session");
	}

	private static void useThemes(String themes) {
		JSONObject data = new JSONObject();
		data.put("themes", JSON.parseArray(themes));
		WebHost.register(new QingService(data));
	}

	private List<Map<String, String>> themeList(Map<String, Object> page) {
		return (List<Map<String, String>>) page.get("themeList");
	}

	@Test
	void listFiltersAndPages() throws Exception {
		// themeName matches part of the name, so both Sales themes match, and an unknown filter
		// name is ignored rather than matching nothing.
		Map<String, String> filters = new HashMap<>();
		filters.put("themeName", "Sales");
		filters.put("unknownFilter", "dropped");
		// With page 2 and size 1 the page holds the second match, theme2, while total still counts
		// both matches.
		Map<String, Object> page = api.loadSubject(RequestContext.get().getUserId(), 2, 1, filters);
		assertEquals(2, page.get("total"));
		assertEquals(2, page.get("page"));
		assertEquals(1, page.get("size"));
		assertEquals("theme2", themeList(page).get(0).get("themeID"));
		assertEquals("Sales by month", themeList(page).get(0).get("themeName"));

		// Filters combine, so Sales names of type dashboard match nothing.
		filters.put("themeType", "dashboard");
		assertEquals(0, api.loadSubject("user1", 1, 10, filters).get("total"));
		// A themeID filter on its own finds the dashboard theme.
		filters = Collections.singletonMap("themeID", "theme3");
		assertEquals(1, api.loadSubject("user1", 1, 10, filters).get("total"));
	}

	@Test
	void exportWritesTheChosenThemes() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The export follows the requested order, theme3 before theme1, under the key
		// qingThemeExport.
		api.exportSubject("user1", Arrays.asList("theme3", "theme1"), out);
		JSONArray exported = JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("qingThemeExport");
		assertEquals(2, exported.size());
		assertEquals("Stock dashboard", exported.getJSONObject(0).getString("themeName"));
		assertEquals("theme1", exported.getJSONObject(1).getString("themeID"));

		// One unknown id fails the whole export, with that id in the message.
		Exception e = assertThrows(Exception.class, () -> api.exportSubject("user1", Arrays.asList("theme1", "nope"), new ByteArrayOutputStream()));
		assertEquals("No theme nope", e.getMessage());
	}

	@Test
	void importUploadsInPiecesAndAddsTheThemes() throws Exception {
		// A name of about 2.5 million characters makes the export pass 2 MiB, as asserted below.
		StringBuilder longName = new StringBuilder();
		while (longName.length() < 2_500_000) {
			longName.append("Long theme name ");
		}
		useThemes("[{\"themeID\":\"big\",\"themeName\":\"" + longName + "\",\"themeType\":\"subject\"}]");
		ByteArrayOutputStream export = new ByteArrayOutputStream();
		api.exportSubject("user1", Collections.singletonList("big"), export);
		assertTrue(export.size() > 2 * 1048576);

		// The import target holds one other theme, so the imported theme is listed second.
		useThemes("[{\"themeID\":\"theme1\",\"themeName\":\"Sales by region\",\"themeType\":\"subject\"}]");
		api.importSubject("user1", new ByteArrayInputStream(export.toByteArray()));
		List<Map<String, String>> themes = themeList(api.loadSubject("user1", 1, 10, new HashMap<String, String>()));
		assertEquals(2, themes.size());
		assertEquals(longName.toString(), themes.get(1).get("themeName"));

		// A network stream: nothing counted as available, and short reads.
		useThemes("[]");
		api.importSubject("user1", new FilterInputStream(new ByteArrayInputStream(export.toByteArray())) {
			@Override
			public int available() {
				return 0;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Caps every read at 1000 bytes.
				return super.read(b, off, Math.min(len, 1000));
			}
		});
		assertEquals(longName.toString(), themeList(api.loadSubject("user1", 1, 10, new HashMap<String, String>())).get(0).get("themeName"));

		// Content that is not an export fails with its own message, while an empty stream fails
		// with an IOException.
		Exception e = assertThrows(Exception.class, () -> api.importSubject("user1", new ByteArrayInputStream("not an export".getBytes(StandardCharsets.UTF_8))));
		assertEquals("The file is not a theme export", e.getMessage());
		assertThrows(IOException.class, () -> api.importSubject("user1", new ByteArrayInputStream(new byte[0])));
	}
}

// Stand-in for the analysis service "QingService" that the web actions ask through the host's
// service dispatch. It answers from a JSON data file (stubs/sample-data.json shows its keys) held
// in memory, and keeps its themes there. Answers are UTF-8 JSON bytes {"data": ...}, or
// {"errorCode", "errorMessage", "errorStackMessage"} on failure. The licence check always refuses.
package kd.bos.web.qing.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kingdee.bos.qing.common.framework.web.ServerFileAccesser;
import com.kingdee.bos.qing.filesystem.manager.model.QingTempFileType;
import com.kingdee.bos.qing.util.StringUtils;
import com.kingdee.bos.qing.util.URLUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class QingService {
	public static final int LICENSE_REFUSED = 2001;
	public static final int THEME_NOT_FOUND = 2002;
	public static final int NOT_AN_EXPORT = 2003;

	private static final String EXPORT_MARK = "qingThemeExport";

	private final JSONObject data;

	public QingService(JSONObject data) {
		this.data = data;
	}

	public QingService(File dataFile) throws IOException {
		this(JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)));
	}

	private static byte[] ok(Object value) {
		return ServerFileAccesser.dataAnswer(value);
	}

	private static byte[] error(int errorCode, String errorMessage) {
		JSONObject answer = new JSONObject();
		answer.put("errorCode", errorCode);
		answer.put("errorMessage", errorMessage);
		answer.put("errorStackMessage", "QingService: " + errorMessage);
		return answer.toJSONString().getBytes(StandardCharsets.UTF_8);
	}

	public Boolean isFileUpgrading() {
		return data.getBooleanValue("upgrading");
	}

	public byte[] checkLicense(String licenseType, Map<String, String> params) {
		return error(LICENSE_REFUSED, "No licence for " + licenseType + " is held here");
	}

	// A new token for each light-app visit.
	public byte[] getLappContextToken(String appType) {
		JSONObject lapp = data.getJSONObject("lappContext");
		JSONObject answer = new JSONObject();
		answer.put("lappHomePageUrl", lapp.getString("lappHomePageUrl"));
		answer.put("token", UUID.randomUUID().toString());
		answer.put("datacenterUUID", lapp.getString("datacenterUUID"));
		return ok(answer);
	}

	// The private cloud's address for the request, carrying its appType and requestUrl.
	public byte[] doLappPrivateInfo(Map<String, String[]> params) {
		String url = data.getString("lappPrivateUrl");
		for (String name : new String[] { "appType", "requestUrl" }) {
			if (params.get(name) != null) {
				url = URLUtil.appendParamToUrl(url, name, params.get(name)[0]);
			}
		}
		return ok(url);
	}

	// A card control reference without a publish is invalid.
	public synchronized byte[] clearInvalidCardCtrlRef() {
		JSONArray refs = data.getJSONArray("cardCtrlRefs");
		int before = refs.size();
		refs.removeIf(ref -> StringUtils.isBlank(((JSONObject) ref).getString("publishId")));
		return ok(before - refs.size());
	}

	public synchronized Map<String, String> getRefInfoByRefId(String ctrlRefId) {
		return findRef("ctrlRefId", ctrlRefId, null, null);
	}

	public synchronized Map<String, String> getRefInfoByCtrlId(String formId, String ctrlId) {
		return findRef("formId", formId, "ctrlId", ctrlId);
	}

	private Map<String, String> findRef(String key, String value, String otherKey, String otherValue) {
		for (Object item : data.getJSONArray("cardCtrlRefs")) {
			JSONObject ref = (JSONObject) item;
			if (ref.getString(key).equals(value) && (otherKey == null || ref.getString(otherKey).equals(otherValue))) {
				Map<String, String> refInfo = new HashMap<>();
				ref.forEach((name, field) -> refInfo.put(name, String.valueOf(field)));
				return refInfo;
			}
		}
		return null;
	}

	public byte[] checkMapPermission() {
		return permission("checkMapPermission");
	}

	public byte[] checkHandOverManagePermission() {
		return permission("checkHandOverManagePermission");
	}

	public byte[] checkMacroPermission(Map<String, String> params) {
		return permission("checkMacroPermission");
	}

	public byte[] checkDBManagePermission(Map<String, String> params) {
		return permission("checkDBManagePermission");
	}

	public byte[] checkFontLibManagePermission(Map<String, String> params) {
		return permission("checkFontLibManagePermission");
	}

	private byte[] permission(String name) {
		return ok(data.getJSONObject("permissions").getBooleanValue(name));
	}

	// Adds the preset package's themes to the themes.
	public synchronized byte[] importPreset() {
		JSONArray presets = data.getJSONArray("presets");
		if (presets == null) {
			throw new IllegalStateException("No preset package to import");
		}
		for (Object preset : presets) {
			data.getJSONArray("themes").add(new JSONObject((JSONObject) preset));
		}
		return ok(presets.size());
	}

	// Filters by themeID and themeType (equal) and themeName (contained); page counts from 1.
	public synchronized byte[] loadSubject(String userId, int page, int size, Map<String, String> filters) {
		JSONArray matched = new JSONArray();
		for (Object item : data.getJSONArray("themes")) {
			JSONObject theme = (JSONObject) item;
			String name = filters.get("themeName");
			if (matches(filters.get("themeID"), theme.getString("themeID")) && matches(filters.get("themeType"), theme.getString("themeType"))
					&& (name == null || theme.getString("themeName").contains(name))) {
				matched.add(theme);
			}
		}
		int from = Math.min(Math.max(page - 1, 0) * size, matched.size());
		JSONObject answer = new JSONObject();
		answer.put("page", page);
		answer.put("size", size);
		answer.put("total", matched.size());
		answer.put("themeList", new JSONArray(matched.subList(from, Math.min(from + size, matched.size()))));
		return ok(answer);
	}

	private static boolean matches(String filter, String value) {
		return filter == null || filter.equals(value);
	}

	// Writes the chosen themes to an export file and answers its name.
	public synchronized byte[] exportSubject(String userId, List<String> ids) throws IOException {
		JSONArray chosen = new JSONArray();
		for (String id : ids) {
			JSONObject theme = findTheme(id);
			if (theme == null) {
				return error(THEME_NOT_FOUND, "No theme " + id);
			}
			chosen.add(theme);
		}
		JSONObject export = new JSONObject();
		export.put(EXPORT_MARK, chosen);
		String fileName = UUID.randomUUID() + ".json";
		Files.write(ServerFileAccesser.getFile(QingTempFileType.EXPORT, fileName).toPath(), export.toJSONString().getBytes(StandardCharsets.UTF_8));
		return ok(fileName);
	}

	// Reads an uploaded export file back into the themes; a theme of the same id is replaced.
	public synchronized byte[] importSubject(String userId, String fileName) throws IOException {
		JSONArray imported;
		try {
			imported = JSON.parseObject(new String(Files.readAllBytes(ServerFileAccesser.getFile(null, fileName).toPath()), StandardCharsets.UTF_8)).getJSONArray(EXPORT_MARK);
		} catch (RuntimeException e) {
			imported = null;
		}
		if (imported == null) {
			return error(NOT_AN_EXPORT, "The file is not a theme export");
		}
		JSONArray themes = data.getJSONArray("themes");
		for (Object item : imported) {
			themes.remove(findTheme(((JSONObject) item).getString("themeID")));
			themes.add(item);
		}
		return ok(imported.size());
	}

	private JSONObject findTheme(String themeID) {
		for (Object item : data.getJSONArray("themes")) {
			if (((JSONObject) item).getString("themeID").equals(themeID)) {
				return (JSONObject) item;
			}
		}
		return null;
	}
}

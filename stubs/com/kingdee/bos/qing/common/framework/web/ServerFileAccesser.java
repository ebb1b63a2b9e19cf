// Stand-in for the analysis framework's file store: one folder on disk, named by the setting
// qing.file.dir (default: qing-files under the system's temp folder). A QingTempFileType is a
// sub-folder of it; files without a type lie in the folder itself.
package com.kingdee.bos.qing.common.framework.web;

import com.alibaba.fastjson.JSONObject;
import com.kingdee.bos.qing.common.context.QingContext;
import com.kingdee.bos.qing.filesystem.manager.model.QingTempFileType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

public class ServerFileAccesser {
	public static File getFile(QingTempFileType type, String fileName) {
		File folder = new File(System.getProperty("qing.file.dir", new File(System.getProperty("java.io.tmpdir"), "qing-files").getPath()));
		if (type != null) {
			folder = new File(folder, type.name().toLowerCase(Locale.ROOT));
		}
		folder.mkdirs();
		return new File(folder, fileName);
	}

	public static byte[] uploadPiece(QingContext context, String appId, String fileNameKey, byte[] piece, int index) throws IOException {
		Files.write(getFile(null, fileNameKey + ".part" + index).toPath(), piece);
		return null;
	}

	public static byte[] combineUpload(QingContext context, String appId, String fileNameKey, int count) throws IOException {
		try (OutputStream out = Files.newOutputStream(getFile(null, fileNameKey).toPath())) {
			for (int index = 1; index <= count; index++) {
				File piece = getFile(null, fileNameKey + ".part" + index);
				Files.copy(piece.toPath(), out);
				Files.delete(piece.toPath());
			}
		}
		return dataAnswer(fileNameKey);
	}

	// A successful answer, {"data": value}, as UTF-8 JSON bytes.
	public static byte[] dataAnswer(Object value) {
		JSONObject answer = new JSONObject();
		answer.put("data", value);
		return answer.toJSONString().getBytes(StandardCharsets.UTF_8);
	}

	public static void loadFile(QingContext context, String appId, String fileName, QingTempFileType type, OutputStream out) throws IOException {
		Files.copy(getFile(type, fileName).toPath(), out);
	}
}

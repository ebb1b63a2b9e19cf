// Stand-in for the analysis framework's web action base: page URLs for redirects, JSON answers,
// multipart uploads and streaming of stored files (the file folder of ServerFileAccesser).
package com.kingdee.bos.qing.common.framework.web;

import com.alibaba.fastjson.JSONObject;
import com.kingdee.bos.qing.common.context.QingContext;
import com.kingdee.bos.qing.common.exception.AbstractQingException;
import com.kingdee.bos.qing.common.exception.IntegratedRuntimeException;
import com.kingdee.bos.qing.util.URLUtil;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public abstract class AbstractQingAction {
	private static final String FILE_NAME = "fileName";

	public interface ISafetyURL {
		void appendParamToUrl(String name, String value);

		void sendRedirect(HttpServletResponse response) throws IOException;
	}

	private static class SafetyURL implements ISafetyURL {
		private String url;

		SafetyURL(String url) {
			this.url = url;
		}

		@Override
		public void appendParamToUrl(String name, String value) {
			url = URLUtil.appendParamToUrl(url, name, value);
		}

		@Override
		public void sendRedirect(HttpServletResponse response) throws IOException {
			response.sendRedirect(url);
		}
	}

	protected abstract String getAppID();

	protected ISafetyURL createSafetyURL(HttpServletRequest request, String title, String targetURL) {
		return createSafetyURL(request, title, targetURL, null);
	}

	// The page lies beside the action's own URL, or under path when one is given.
	protected ISafetyURL createSafetyURL(HttpServletRequest request, String title, String targetURL, String path) {
		String base = path;
		if (base == null) {
			String uri = request.getRequestURI();
			base = uri.substring(0, uri.lastIndexOf('/') + 1);
		} else if (!base.endsWith("/")) {
			base = base + "/";
		}
		ISafetyURL safetyURL = new SafetyURL(base + targetURL);
		if (title != null) {
			safetyURL.appendParamToUrl("title", title);
		}
		return safetyURL;
	}

	protected void writeSuccessJsonResponse(byte[] data, HttpServletResponse response, boolean flush) throws IOException {
		response.setContentType("application/json;charset=UTF-8");
		response.getOutputStream().write(data);
		if (flush) {
			response.flushBuffer();
		}
	}

	protected void writeErrorJsonResponse(Exception e, HttpServletResponse response) throws IOException {
		AbstractQingException qingException = e instanceof AbstractQingException ? (AbstractQingException) e : new IntegratedRuntimeException(e);
		JSONObject answer = new JSONObject();
		answer.put("errorCode", qingException.getErrorCode());
		answer.put("errorMessage", qingException.getMessage());
		writeSuccessJsonResponse(answer.toJSONString().getBytes(StandardCharsets.UTF_8), response, true);
	}

	protected List<FileItem> getFileItem(HttpServletRequest request) throws FileUploadException {
		return new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
	}

	// Stores the item under a new name that keeps its extension, and answers {"data": name}.
	protected void protectedUpload(QingContext context, String appId, FileItem fileItem, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String name = UUID.randomUUID().toString();
		String original = fileItem.getName();
		if (original != null && original.lastIndexOf('.') >= 0) {
			name += original.substring(original.lastIndexOf('.'));
		}
		Files.copy(fileItem.getInputStream(), ServerFileAccesser.getFile(null, name).toPath());
		writeSuccessJsonResponse(ServerFileAccesser.dataAnswer(name), response, true);
	}

	protected void protectedDownload(QingContext context, String appId, HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setHeader("Content-Disposition", "attachment; filename=\"" + request.getParameter(FILE_NAME) + "\"");
		streamFile(context, appId, request, response, "application/octet-stream");
	}

	protected void protectedLoadImg(QingContext context, String appId, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String contentType = URLConnection.guessContentTypeFromName(request.getParameter(FILE_NAME));
		streamFile(context, appId, request, response, contentType == null ? "image/png" : contentType);
	}

	protected void loadFontFile(QingContext context, String appId, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String fileName = request.getParameter(FILE_NAME);
		streamFile(context, appId, request, response, "font/" + fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
	}

	protected void loadFontLibCss(QingContext context, String appId, HttpServletRequest request, HttpServletResponse response) throws IOException {
		streamFile(context, appId, request, response, "text/css;charset=UTF-8");
	}

	protected void loadFontLibJs(QingContext context, String appId, HttpServletRequest request, HttpServletResponse response) throws IOException {
		streamFile(context, appId, request, response, "application/javascript;charset=UTF-8");
	}

	private void streamFile(QingContext context, String appId, HttpServletRequest request, HttpServletResponse response, String contentType) throws IOException {
		response.setContentType(contentType);
		ServerFileAccesser.loadFile(context, appId, request.getParameter(FILE_NAME), null, response.getOutputStream());
	}
}

/*
 * Shared base for Qing web actions: calls to the analysis microservice, redirects to error pages,
 * upload checks and licence checks. handlerQingMServiceDispatcher decodes the service's UTF-8 JSON
 * answer into a map. On any exception it logs the failure and returns a map with errorCode,
 * errorMessage and errorStackMessage, so failures come back in the map and are not thrown. Every
 * licence check passes a licence type and a parameter map through that same call to the
 * QingService checkLicense method. The exception handlers log, wrap a non-Qing exception to get a
 * code, and redirect through createSafetyURL with the code and message as query parameters; an
 * IOException during the redirect is only logged.
 */
package kd.bos.web.qing;

import com.kingdee.bos.qing.common.exception.AbstractQingException;
import com.kingdee.bos.qing.common.exception.IntegratedRuntimeException;
import com.kingdee.bos.qing.common.exception.QingLicenseException;
import com.kingdee.bos.qing.common.framework.web.AbstractQingAction;
import com.kingdee.bos.qing.util.JsonUtil;
import com.kingdee.bos.qing.util.LogUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.web.qing.exception.FileUploadFailException;
import kd.bos.web.qing.exception.RemoteCallFailException;
import kd.bos.web.qing.i18n.Messages;
import kd.bos.web.qing.impl.QingMServiceDispatcher;

import org.apache.commons.fileupload.FileItem;

/**
 * Qing的Action公共部分: 服务调用, 错误页面, 上传校验和license校验
 */
@SuppressWarnings("unchecked")
public abstract class QingSharedAction extends AbstractQingAction {
	/**
	 * Service and method that askLicense calls on every licence check.
	 */
	private static final String QING_SERVICE = "QingService";

	private static final String CHECK_LICENSE_METHOD = "checkLicense";

	/**
	 * Default error page returned by getQingErrorUrl; handlerError, handlerException and
	 * handlerExceptionForClosable redirect there, so a subclass that overrides getQingErrorUrl
	 * moves all three.
	 */
	private static final String QING_ERROR_HTML = "qing-error.html";

	/**
	 * These keys name the fields of the failure map and the query parameters of the error page,
	 * and askLicense reads the same keys back from a service answer.
	 */
	private static final String ERROR_CODE = "errorCode";

	private static final String ERROR_MESSAGE = "errorMessage";

	/**
	 * Put only into the failure map; no redirect in this class sends it to the error page.
	 */
	private static final String ERROR_STACK_MESSAGE = "errorStackMessage";

	// Files that a server or a browser would run are not taken as uploads.
	private static final Set<String> RUNNABLE_EXTENSIONS = new HashSet<>(Arrays.asList("jsp", "jspx", "php", "asp",
			"aspx", "cgi", "exe", "bat", "cmd", "sh", "jar", "class", "war", "html", "htm", "xhtml", "js", "svg"));

	/**
	 * 调用微服务, 返回解码后的JSON; 调用失败时返回带errorCode, errorMessage, errorStackMessage的map
	 */
	protected final Map<String, Object> handlerQingMServiceDispatcher(String appId, String serviceName, String methodName, Object[] params) {
		try {
			// The answer is cast to byte[], so an answer of another type fails the cast and a null
			// answer fails in new String; the catch below turns both into an error map like any
			// other failure.
			byte[] result = (byte[]) QingMServiceDispatcher.dispatch(appId, serviceName, methodName, params);
			// Callers must inspect the returned map, because a failure is reported through the
			// error keys rather than thrown.
			return JsonUtil.decodeFromString(new String(result, StandardCharsets.UTF_8), Map.class);
		} catch (Exception e) {
			doLogException(e);
			// Wrapping gives the failure code 1002 and the cause's message, whatever the original
			// exception was.
			AbstractQingException qingException = new RemoteCallFailException(e);
			// The full stack trace is rendered as text so that it can travel in the map.
			StringWriter stack = new StringWriter();
			e.printStackTrace(new PrintWriter(stack));
			Map<String, Object> errorMap = new HashMap<>(3);
			errorMap.put(ERROR_CODE, qingException.getErrorCode());
			errorMap.put(ERROR_MESSAGE, qingException.getMessage());
			errorMap.put(ERROR_STACK_MESSAGE, stack.toString());
			return errorMap;
		}
	}

	/**
	 * Overridable error page; handlerExceptionWithErrorURL bypasses it with the caller's own URL.
	 */
	protected String getQingErrorUrl() {
		return QING_ERROR_HTML;
	}

	/**
	 * With a null message the redirect carries only errorCode.
	 */
	protected final void handlerError(HttpServletRequest request, HttpServletResponse response, String errorCode) {
		handlerError(request, response, errorCode, null);
	}

	/**
	 * Unlike sendErrorPage, this neither logs nor wraps anything: the caller's code string is sent
	 * as given.
	 */
	protected final void handlerError(HttpServletRequest request, HttpServletResponse response, String errorCode, String errorMessage) {
		try {
			ISafetyURL safetyURL = createSafetyURL(request, getErrorTitle(), getQingErrorUrl());
			safetyURL.appendParamToUrl(ERROR_CODE, errorCode);
			if (errorMessage != null) {
				safetyURL.appendParamToUrl(ERROR_MESSAGE, errorMessage);
			}
			safetyURL.sendRedirect(response);
		} catch (IOException e) {
			LogUtil.error(e.getMessage(), e);
		}
	}

	/**
	 * Redirects to the default error page without the closable flag.
	 */
	protected final void handlerException(HttpServletRequest request, HttpServletResponse response, Throwable e) {
		sendErrorPage(request, response, getQingErrorUrl(), e, false);
	}

	/**
	 * 错误页面可关闭
	 */
	protected final void handlerExceptionForClosable(HttpServletRequest request, HttpServletResponse response, Throwable e) {
		sendErrorPage(request, response, getQingErrorUrl(), e, true);
	}

	/**
	 * Same as handlerException but to a page the caller chooses.
	 */
	protected final void handlerExceptionWithErrorURL(HttpServletRequest request, HttpServletResponse response, String errorURL, Throwable e) {
		sendErrorPage(request, response, errorURL, e, false);
	}

	// The exception is logged first; one that is not a Qing exception is wrapped to get a code.
	private void sendErrorPage(HttpServletRequest request, HttpServletResponse response, String errorURL, Throwable e, boolean closable) {
		doLogException(e);
		AbstractQingException qingException = e instanceof AbstractQingException ? (AbstractQingException) e : new IntegratedRuntimeException(e);
		try {
			ISafetyURL safetyURL = createSafetyURL(request, getErrorTitle(), errorURL);
			// The numeric code is turned into text here, whereas handlerError already receives its
			// code as text.
			safetyURL.appendParamToUrl(ERROR_CODE, String.valueOf(qingException.getErrorCode()));
			safetyURL.appendParamToUrl(ERROR_MESSAGE, qingException.getMessage());
			// Only handlerExceptionForClosable passes true, adding closable=true to the URL.
			if (closable) {
				safetyURL.appendParamToUrl("closable", "true");
			}
			safetyURL.sendRedirect(response);
		} catch (IOException e1) {
			LogUtil.error(e1.getMessage(), e1);
		}
	}

	/**
	 * Title for the error page; getMLS returns the given text unchanged.
	 */
	private String getErrorTitle() {
		return Messages.getMLS("errorPage", "错误页面", Messages.ProjectName.QING_SHARED_WEBACTIONS);
	}

	/**
	 * Public and not final, so a subclass can change how every failure seen by
	 * handlerQingMServiceDispatcher and sendErrorPage is logged.
	 */
	public void doLogException(Throwable e) {
		LogUtil.error(e.getMessage(), e);
	}

	/**
	 * 跳转到页面, 带上请求的全部参数
	 */
	protected final void dispatcherToUrl(HttpServletRequest request, HttpServletResponse response, String htmlName) throws IOException {
		// A plain page redirect carries no title.
		ISafetyURL safetyURL = createSafetyURL(request, null, htmlName);
		// Every value of a repeated parameter is appended, so ?a=1&a=2 reaches the page with both
		// values.
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			for (String value : entry.getValue()) {
				safetyURL.appendParamToUrl(entry.getKey(), value);
			}
		}
		safetyURL.sendRedirect(response);
	}

	/**
	 * The size is checked first, so an empty file is refused as empty whatever its name.
	 */
	protected final void checkUploadFile(FileItem fileItem) throws FileUploadFailException {
		if (fileItem.getSize() <= 0) {
			throw new FileUploadFailException("The uploaded file is empty");
		}
		// String.valueOf turns a null name into the text null instead of throwing; lower-casing in
		// the root locale lets PAGE.JSP match jsp.
		String name = String.valueOf(fileItem.getName()).toLowerCase(Locale.ROOT);
		// The extension is the text after the last dot: report.csv gives csv and passes, a.tar.sh
		// gives sh and is refused, and a name without a dot is compared whole because lastIndexOf
		// gives -1, so a file named sh is refused.
		if (RUNNABLE_EXTENSIONS.contains(name.substring(name.lastIndexOf('.') + 1))) {
			throw new FileUploadFailException("This kind of file may not be uploaded: " + fileItem.getName());
		}
	}

	/**
	 * App licence for this action's own app id, with no extra parameters.
	 */
	protected final void checkLicense() throws QingLicenseException {
		askLicense(getAppID(), "app", new HashMap<String, String>());
	}

	/**
	 * The publish licence is checked against the given app id rather than getAppID().
	 */
	protected final void checkLicenseForPublish(String appId, String publishId) throws QingLicenseException {
		Map<String, String> params = new HashMap<>();
		params.put("publishId", publishId);
		askLicense(appId, "publish", params);
	}

	protected final void checkLicenseForEmbeded(String billFormId, String pageId, String ctrKey) throws QingLicenseException {
		Map<String, String> params = new HashMap<>();
		params.put("billFormId", billFormId);
		params.put("pageId", pageId);
		params.put("ctrKey", ctrKey);
		askLicense(getAppID(), "embedded", params);
	}

	protected final void checkLicenseForPush(String pushTarget, String configId) throws QingLicenseException {
		Map<String, String> params = new HashMap<>();
		params.put("pushTarget", pushTarget);
		params.put("configId", configId);
		askLicense(getAppID(), "push", params);
	}

	/**
	 * The report and modeler checks use fixed app ids instead of getAppID().
	 */
	protected final void checkQingReportLicense() throws QingLicenseException {
		askLicense("qing_rpt", "app", new HashMap<String, String>());
	}

	protected final void checkQingModelerLicense() throws QingLicenseException {
		askLicense("qing_modeler", "app", new HashMap<String, String>());
	}

	protected final void checkQingGPTLicense() throws QingLicenseException {
		askLicense(getAppID(), "gpt", new HashMap<String, String>());
	}

	// Only an answer whose data is true grants the licence; any other answer, a failed call
	// included, is a refusal carrying the answer's code and message.
	private void askLicense(String appId, String licenseType, Map<String, String> params) throws QingLicenseException {
		Map<String, Object> result = handlerQingMServiceDispatcher(appId, QING_SERVICE, CHECK_LICENSE_METHOD, new Object[] { licenseType, params });
		if (!Boolean.TRUE.equals(result.get("data"))) {
			// For a failed call the map holds 1002 from RemoteCallFailException, so that code
			// reaches the exception.
			Object errorCode = result.get(ERROR_CODE);
			// A missing or non-numeric errorCode becomes 0, and a missing message becomes the text
			// null through String.valueOf.
			throw new QingLicenseException(String.valueOf(result.get(ERROR_MESSAGE)), errorCode instanceof Number ? ((Number) errorCode).intValue() : 0);
		}
	}
}

/*
 * Routes Qing web entry requests. Most public entrance methods first stop through isUpgrading when
 * a file upgrade is running. They then run license, replicated-login and permission checks and
 * query QingService through QingMServiceDispatcher or handlerQingMServiceDispatcher. Each ends by
 * building an ISafetyURL to an HTML page, appending query parameters and redirecting to it. Remote
 * results come back as UTF-8 JSON bytes or decoded maps, and any map holding an "errorCode" key is
 * treated as a failure and sent to handlerError or to a page-specific error redirect. The only
 * shared mutable state is the static presetCacheMap used by syncExecutePresetPkg.
 */
package kd.bos.web.qing;

import com.kingdee.bos.qing.common.context.QingContext;
import com.kingdee.bos.qing.common.exception.AbstractQingException;
import com.kingdee.bos.qing.common.exception.IntegratedRuntimeException;
import com.kingdee.bos.qing.common.exception.QingLicenseException;
import com.kingdee.bos.qing.common.framework.web.AbstractQingAction.ISafetyURL;
import com.kingdee.bos.qing.common.framework.web.dependency.QingWebRequestDispatcher;
import com.kingdee.bos.qing.response.ResponseErrorWrap;
import com.kingdee.bos.qing.util.JsonUtil;
import com.kingdee.bos.qing.util.LogUtil;
import com.kingdee.bos.qing.util.SphixUtil;
import com.kingdee.bos.qing.util.StringUtils;
import com.kingdee.bos.qing.util.SystemPropertyUtil;
import com.kingdee.bos.qing.util.URLUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.mservice.qingshared.common.context.QingIntegratedContext;
import kd.bos.mservice.qingshared.common.login.LoginUtil;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.web.qing.exception.FileUploadFailException;
import kd.bos.web.qing.exception.RemoteCallFailException;
import kd.bos.web.qing.i18n.Messages;
import kd.bos.web.qing.impl.QingMServiceDispatcher;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.bouncycastle.crypto.InvalidCipherTextException;

/**
 * Qing的所有Action请求入口
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class QingAction extends QingSharedAction {
	// Fallback app id passed to the dispatchers whenever the request's appID parameter is absent
	// or, after getCurrentAppId or isUpgrading, is not one of the app ids those methods keep.
	private static final String DEFAULT_APP_ID = "qing";
	// Name of the request parameter that selects the target app. doCommonEntrance and
	// openExtReport also append it to the redirect so the loaded page knows its app.
	private static final String APP_ID = "appID";
	private static final String APP_TYPE = "appType";
	private static final String QING_WEBACTIONS = "qing-webactions";
	// Used as a cardScene value. doDevCtrlCardEntrance sets it for desktop control cards, and
	// doEditSquareAndAnalysisCardEntrance tests for it to choose its control-specific parameters.
	private static final String DEV_CTRL = "devctrl";
	private static final String CTR_KEY = "ctrKey";
	// Serves both as the request parameter that marks a mobile control and as the cardScene value
	// sent for a mobile control that is not full screen.
	private static final String MOBILE_CTRL = "mobileCtrl";
	private static final String QING_ANALYSIS_CONTROL = "qingAnalysisControl";

	// formType value appended by both embedded entrances, the view one and the control one.
	private static final String QING_VIEW_VALUE = "qingView";

	private static final String QING_VIEW_ID = "qingAnalysisView";

	private static final String PAGE_ID = "pageId";

	private static final String FROM_PAGE_CLIENT_ID = "fromPageClientId";

	private static final String CURRENT_PAGE_CLIENT_ID = "currentPageClientId";

	private static final String CHECK_THEME_PERMISSION = "checkThemePermission";

	private static final String IS_ANONYMOUS_VIEW = "isAnonymousView";

	private static final String BIZ_TAG = "bizTag";

	private static final String THEME_NAME = "themeName";

	private static final String CARD_SCENE = "cardScene";

	private static final String SCHEMA_ADDITIONAL_TAG = "schemaAdditionalTag";

	// Differs from THEME_ID only in letter case. The theme square, analysis and edit-card flows
	// use this "themeId" spelling, while doDataModelingEntrance reads "themeID".
	private static final String THEME_Id = "themeId";

	// The "themeID" spelling, read and forwarded only by doDataModelingEntrance.
	private static final String THEME_ID = "themeID";

	private static final String HAS_MAIN_VIEW = "hasMainView";

	private static final String QING_HOME_PAGE_ID = "qingHomePage";

	private static final String SUBSCRIBE_KEY = "subscribeKey";

	private static final String SINGLE_SELECT = "singleSelect";

	private static final String SUPPORT_DSB = "supportDsb";
	
	private static final String FROM_PAGE_ID = "fromPageId";
	
	// Redirect parameter that carries a session identifier. The lightapp and extreport flows fill
	// it from RequestContext's global session id.
	private static final String ACCESS_TOKEN = "access_token";
	
	private static final String REFERENCE = "ref";

	// Key read from the dashboard reference info, forwarded unchanged to the dashboard analysis
	// page.
	private static final String REFERENCE_UUID = "refUid";
	
	private static final String DSB_PUBLISH_ID = "dsbPublishId";
	
	// Key in the dashboard reference info whose value is forwarded as SCHEMA_TAG.
	private static final String REF_PK = "refPK";
	
	private static final String SCHEMA_TAG = "schemaTag";
	
	private static final String CHECK_MAP_PERMISSION = "checkMapPermission";
	
	private static final String MAP_HOME_PAGE_ID = "mapLibHomePage";
	
	private static final String MAP_ID = "mapId";
	
	private static final String IS_USER = "isUser";
	
	private static final String FILE_NAME = "fileName";
	
	private static final String DO_IMPORT = "doImport";
	
	private static final String IMPORT_QHF_ID = "importQHF";
	
	private static final String SCENE_TYPE = "sceneType";

	private static final String DASHBOARD_UNIQUE_ID = "dashboardUniqueId";
	
	private static final String ERROR_PAGE_ID = "errorPage";
	
	private static final String DOC_ID_TYPE = "docIdType";

	private static final String DOC_TYPE = "docType";

	private static final String PRODUCT_ID = "productId";

	private static final String MANAGE_TYPE = "manageType";

	private static final String PUBLISH_TARGET_TYPE = "publishTargetType";

	private static final String CARD_ID = "cardId";

	private static final String PUBLISH_NAME = "publishName";

	private static final String PUBLISH_ID = "publishId";

	private static final String CARD_NAME = "cardName";

	private static final String PUBLISH_SOURCE_TYPE = "publishSourceType";
	
	private static final String QING_ANALYSIS_CENTER_ID = "qingAnalysisCenter";
	
	private static final String EMAIL_TIMED_PUSH_SCENE = "timedPush";
	
	private static final String QING_NOCODE_CARD_ID = "qingNocodeCard";
	
	private static final String QING_CARDS_SETTING_ID = "qingAnalysisCardConfiguration";
	
	private static final String QING_ANALYSIS_CARDS_ID = "qingAnalysisCard";

    private static final String QING_ANALYSIS_ID = "analysisId";
	
	private static final String REFRESH = "refresh";
	
	private static final String PORTRAIT = "portrait";

	private static final String PUSH_TARGET = "pushTarget";
	
	private static final String CONFIG_ID = "configId";
	
	// schemaType name sent for push schema code "0", from either the lightapp or the email push
	// target.
	private static final String LONGER = "longer";
	
	// schemaType name sent for lightapp push schema code "1".
	private static final String SQUARE = "square";

	// Plays two roles: it is compared against publishSourceType values, and it is the schemaType
	// name for dashboard pushes.
	private static final String DASHBOARD = "dashboard";
	
	private static final String DASHBOARD_ID = "dsbId";
	
	private static final String SUBJECT = "subject";
	
	private static final String BILL = "bill";
	
	private static final String BILL_FORM_ID = "billFormId";

	private static final String EXTREPORT = "extreport";
	
	// App id of the report module. The dispatchers use it as a target, isUpgrading and
	// getCurrentAppId keep it, and the extreport pages receive it as appID.
	private static final String QING_REPORT_APPID = "qing_rpt";
	
	// Second app id that getCurrentAppId keeps as is. doCommonEntrance maps it to the modeler
	// license check alone.
	private static final String QING_MODELER_APPID = "qing_modeler";

	private static final String EXTREPORT_ID = "extReportId";

	private static final String EXTREPORT_PAGE_ID = "extPageId";
	private static final String EXTREPORT_NAME = "extReportName";


	private static final String IS_QINGREPORT_IN_DSB = "isQingreportInDsb";
	
	private static final String EXHIBITION_SCENE = "exhibitionScene";
	
	// Passed through from the request to the extreport card page unchanged.
	private static final String HYPER_LINK_LEVEL = "hyperlinkLevel";
	
	private static final String HAS_SCHEME_EDIT_PERM = "hasSchemeEditPerm";
	
	private static final String EXTREPORT_WIDGET_ID = "extreportWidgetId";
	
	private static final String IS_FULL_SCREEN = "isFullScreen";

	private static final String QING_LIGHTAPP_HTML = "qing-lightapp.html";

	private static final String LIGHTAPP_RESOURCE_ID = "lightapp";
	
	private static final String LAPP_ID = "lappId";
	
	private static final String LAPP_USER_TYPE = "lappUserType";
	
	private static final String QING_LAPP_CARDS_ID = "qingLightAPPCard";

	private static final String HAVE_TO_CARRY_DATA = "haveToCarryData";
	
	private static final String IS_PRESET = "isPreset";
	
	private static final String FORM_TYPE = "formType";
	
	private static final String SCHEMA_TYPE = "schemaType";
	
	private static final String SCHEMA_ID = "schemaId";

	// Name of the remote QingService method that isUpgrading calls. It returns a Boolean.
	private static final String IS_FILE_UPGRADING = "isFileUpgrading";

	// Error code that handlerError receives when isUpgrading detects an upgrade in progress.
	private static final String UPGRADING = "upgrading";

	private static final String SHARING_TARGET_ID = "sharingTargetId";

	private static final String LAPP_HOME_PAGE_URL = "lappHomePageUrl";

	private static final String DINGDING_OFFLINE = "dingdingoffline";

	// Value of the lowercase "apptype" parameter that doLappEntrance checks when it decides
	// whether to serve the lightapp home page.
	private static final String DINGDING = "dd";

	private static final String DINGDING_ORIENTATION = "dd_orientation";

	private static final String YZJ_PORTAL = "yzjPortal";

	private static final String IS_MOBILE = "isMobile";

	private static final String LAPP = "lapp";

	private static final String EMAIL = "email";

	private static final String LAPP_TIMED_PUSH = "lappTimedPush";

	private static final String PUSH_TARGET_TYPE = "pushTargetType";
	
	private static final String EMAIL_TIMED_PUSH = "emailTimedPush";
	
	// Lowercase "apptype". This is a separate request parameter from APP_TYPE ("appType"), and
	// only doLappEntrance reads it.
	private static final String DING_DING_APP_TYPE = "apptype";
	
	/**
	 * 轻应用类型，appType为空时使用
	 */
	private static final String QING_APP_TYPE = "qingAppType";

	/**
	 * 是否轻应用首页
	 */
	private static final String QING_LIGHT_APP_HOME_PAGE = "qingLightAppHomePage";

	private static final String QING_GALLERY_CLOUD_HTML = "qing-gallery.html";

	private static final String QING_GALLERY_CLOUD_ENTRANCE_HTML = "qing-gallery-entrance.html";

	private static final String GALLERY_IS_GROUP = "isGroup";
	
	private static final String IS_GALLERY_ENTRANCE = "isEntrance";
	
	private static final String GALLERY_RESOURCE_ID = "resourceId";
	
	private static final String GALLERY_NAME = "name";

	// Default gallery API host, used only when the QING_GALLERY_URL_KEY system property is unset.
	private static final String QING_GALLERY_URL = "https://portal.example/qing-gallery/";

	private static final String QING_GALLERY_URL_KEY = "qing.gallery.apiserver";

	private static final String GALLERY_HOME_URL = "galleryUrl";
	
	private static final String AI_ANALYSIS_ENTRANCE_KEY = "qing.ai.analysis.enable";
	
	private static final String CARD_CTRL_REF = "ctrlRefId";

	private static final String DEV_CTRL_ID = "ctrlId";
	
	private static final String DEV_FORM_ID = "formId";

	private static final String CARD_CTRL_PAGE_ID = "cardCtrlPageId";
	
	private static final String HAS_CUSTOM_SCHEMA = "hasCustomSchema";
	
	private static final String CARD_CTRL = "cardctrl";
	
	/**
	 * 控件设计时,schemaAdditionalTag设为空.
	 */
	private static final String DESIGN_TIME = "designTime";
	
	private static final String CTRL_NAME = "ctrlName";
	
	// cardScene value sent for a mobile control that is opened with fullScreen=true.
	private static final String MOBILE_CTRL_FULLSCREEN = "mobileCtrl_FullScreen";
	
	private static final String FULLSCREEN = "fullScreen";
	
	private static final String PARENT_PAGEID = "parentPageId";
	
	private static final String TITLE = "title";
	
	private static final String SKIN = "skin";
	
	private static final String IS_HYPER_LINK = "isHyperlink";

	// Request parameter that doThemeManageEntrance copies to the theme manage page unchanged.
	private static final String DEFAULT = "default";
	/**
	 * 当前时间参数
	 */
	private static final String TIME = "time";

	private static final String TAG = "tag";

	private static final String TAG_ID = "tagId";
	/**
	 * 轻应用首页token参数
	 */
	private static final String TOKEN = "token";
	/**
	 * 数据中心存储ID
	 */
	private static final String DATACENTERUUID = "datacenterUUID";
	/**
	 * 编码后访问令牌的参数名
	 */
	private static final String TOKEN_PREFIX = "kdedcba";
	/**
	 * 远程调用
	 */
	private static final String REMOTE_METHOD = "rm";
	/**
	 * 视图编号
	 */
	private static final String VIEW = "view";
	/**
	 * 加密的分享校验参数
	 */
	private static final String LICENSE = "li";

	private static final String DPI = "dpi";

	private static final String FID = "fid";

	// Literal strings that client pages can send in place of a missing value. hasCustomSchema and
	// doDevCtrlCardEntrance treat them like an empty value.
	private static final String UNDEFINED = "undefined";
	
	private static final String TRUE = "true";
	
	private static final String FALSE = "false";
	
	private static final String ERROR_MESSAGE = "errorMessage";
	
	private static final String NULL = "null";
	
	// Default host for official articles, used when QING_ARTICLE_URL_KEY is not set as a system
	// property.
	private static final String QING_ARTICLE_URL = "https://portal.example";

	private static final String QING_ARTICLE_URL_KEY = "qing.article.apiserver";
	
	private static final String PARAM_VALUES = "paramValues";

	private static final String PARAM_CACHE_ID = "paramCacheId";
	
	private static final String METRIC_LIB_ID = "metricLibId";
	
	private static final String REFTYPE = "refType";
	
	private static final String WIDGET_BIZ_ID = "widgetBizId";
	
	private static final String WORKBENCH_ID = "workbenchId";
	
	private static final String OPEN_FROM = "openFrom";
	
	// Names of remote QingService methods, passed as the method argument to the dispatchers.
	private static final String DELETE_PUBLISH_INFO_METHOD = "deletePublishInfo";
	
	private static final String INIT_EXTREPORT_METHOD = "initExtReport";
	
	private static final String GET_RUNTIME_PUBLISH_INFO_FOR_LAPPDSB = "getRuntimePublishInfoForLappDsb";
	
	private static final String GET_RUNTIME_PUBLISH_INFO = "getRuntimePublishInfo";
	
	private static final String GET_PUBLISH_INFO_FOR_EDIT_SCHEMA_METHOD = "getPublishInfoForEditSchema";
	
	private static final String GET_LAPP_CONTEXT_TOKEN = "getLappContextToken";
	
	private static final String CHECK_LAPP_PUSH_OWNERSHIP_METHOD = "checkLappPushOwnership";
	
	private static final String CHECK_EMAIL_PUSH_OWNERSHIP_METHOD = "checkEmailPushOwnership";
	
	private static final String CHECK_MACRO_PERMISSION_METHOD = "checkMacroPermission";
	
	private static final String CHECK_HANDOVER_MANAGE_PERMISSION_METHOD = "checkHandOverManagePermission";
	
	private static final String CHECK_DBMANAGE_PERMISSION_METHOD  = "checkDBManagePermission";
	
	private static final String CHECK_FONT_LIBRARY_PERMISSION_METHOD = "checkFontLibManagePermission";
	
	private static final String GET_PUBLISH_DSB_REF_INFO_METHOD  = "getPublishDsbRefInfo";

	// Looks up the reference info for a control reference id. doDevCtrlCardEntrance reads
	// publishId, ctrlId and formId from the result.
	private static final String GET_REF_INFO_BY_REFID = "getRefInfoByRefId";
	// Looks up reference info by form id and control id. The result must contain ctrlRefId, or the
	// edit entrance reports UNSET_CARD_SOURCE.
	private static final String GET_CARD_CTRL_REF_INFO_BY_CTRLID = "getRefInfoByCtrlId";

	private static final String CLEAR_INVALID_CARD_CTRL_REF = "clearInvalidCardCtrlRef";

	// Method name sent to the report runtime through synDispatcher to store parameter values and
	// get back a cache id.
	private static final String CACHE_PARAM_VALUES = "cacheParamValues";

	private static final String LOAD_CARD_INFO = "loadCardInfo";

	// Error code for a card control that has no data source reference, or whose reference cannot
	// be resolved.
	private static final String UNSET_CARD_SOURCE = "unsetCardSource";

	// Skin value forced onto mobile card redirects in doCardEntrance.
	private static final String IERP_BLUE = "ierp_blue";

	// Always sent as "true" by the edit entrances, so the opened page takes its first data load
	// from the cache.
	private static final String IS_FIRST_FROM_CACHE = "isFirstFromCache";

	// Grid container identifiers, passed only to the square edit page when the card is not a
	// control card.
	private static final String GRID_CONTAINER_PAGE_ID = "gridContainerPageId";

	private static final String GRID_CONTAINER_CARD_ID = "gridContainerCardId";

	private static final String QING_THEME_ANALYSIS_HTML = "qing-theme-analysis.html";

	private static final String QING_THEME_SQUARE_HTML = "qing-theme-square.html";
	
	private static final String QING_THEME_DASHBOARD_HTML = "qing-theme-dashboard.html";

	private static final String QING_THEME_MANAGE_HTML = "qing-theme-manage.html";

	private static final String QING_ANALYSISCENTER_HTML = "qing-analysiscenter.html";
	
	private static final String QING_DB_MANAGE_HTML = "qing-db-manage.html";

	private static final String QING_CARD_SELECT_HTML = "qing-cardselect.html";

	private static final String QING_CARD_ERROR_HTML = "qing-card-error.html";

	private static final String QING_CARD_DSB_HTML = "qing-card-dsb.html";

	private static final String QING_CARD_HTML = "qing-card.html";

	private static final String QING_CARD_SQUARE_HTML = "qing-card-square.html";

	private static final String QING_CARD_ANALYSIS_HTML = "qing-card-analysis.html";

	private static final String QING_EMBEDDED_VIEW_HTML = "qing-embedded-view.html";
	
	private static final String QING_EMBEDDED_CTRL_HTML = "qing-embedded-ctrl.html";

	private static final String QING_DATA_MODELING_HTML = "qing-data-modeling.html";

	private static final String QING_PUBLISH_EMAIL_ANALYSIS_HTML = "qing-publish-email-analysis.html";

	private static final String QING_PUBLISH_DASHBOARD_HTML = "qing-publish-dashboard.html";

	private static final String QING_PUBLISH_ANALYSIS_HTML = "qing-publish-analysis.html";

	private static final String QING_PUBLISH_EDITCONTENT_HTML = "qing-publish-editcontent.html";
	
	private static final String QING_PUBLISH_DASHBOARD_ANALYSIS_HTML = "qing-publish-dashboard-analysis.html";
	
	private static final String QING_MAP_MANAGE_HTML = "qing-map-manage.html";
	
	private static final String QING_MAP_DESIGNER_HTML = "qing-map-designer.html";
	
	private static final String QING_QHF_DM_HTML = "qing-qhf-dm.html";
	
	private static final String QING_QHF_HTML = "qing-qhf.html";
	
	private static final String QING_QHF_PUBLISHED_DSB_ANALYSIS_HTML = "qing-qhf-published-dsb-analysis.html";

	private static final String QING_MANAGEMENT_HAND_OVER_HTML = "qing-management-hand-over.html";
	
    private static final String EXTREPORT_RUNTIME_HTML = "extreport-runtime.html";

    private static final String EXTREPORT_RUNTIME_HTML_CARD = "extreport-runtime-card.html";

	private static final String QING_MACRO_DESIGNER_HTML = "qing-macro-designer.html";
	
	private static final String QING_IMAGE_LIBRARY_HTML = "qing-image-library.html";

	private static final String QING_ACCESSANALYSIS_HTML = "qing-accessanalysis.html";

	private static final String QING_RESOURCE_STATISTICS_HTML = "qing-resource-statistics.html";

	private static final String QING_FONT_LIBRARY_HTML = "qing-font-library.html";

	private static final String QING_FONT_LIBRARY_DETAIL = "qing-font-library-detail.html";

	private static final String QING_WORKBENCH_HTML = "qing-workbench.html";

	private static final String QING_WORKBENCH_WIDGET_ANALYSIS_HTML = "qing-workbench-widget-analysis.html";
	
	private static final String QING_METRIC_SQUARE_HTML = "qing-metric-square.html";
	
	// 用于存已经预设过数据的租户空间账号以判断不再进行数据导入，存储结构为：tenantId-accountId:status
	private static Map<String, String> presetCacheMap = new ConcurrentHashMap<>(16);

	// Same value as DEFAULT_APP_ID. It is returned by getAppID and used as the service app for the
	// preset import.
	private static final String QING_APP_ID = "qing";

	// Prefix of presetCacheMap keys. For tenant "t1" and account "a1" the key is
	// "Qing.Preset.Finished" followed by "t1-a1".
	private static final String CACHE_KEY_FINISHED = "Qing.Preset.Finished";

	// Marker stored in presetCacheMap once importPreset has returned without an exception.
	private static final String STATUS_FINISHED = "FINISHED";

	// Reports the fixed "qing" app id. This does not depend on the request's appID parameter.
	@Override
	protected String getAppID() {
		return QING_APP_ID;
	}

	/**
	 * 判断qing中是否在升级状态
	 * @param request
	 * @param response
	 * @return
	 */
	private boolean isUpgrading(HttpServletRequest request, HttpServletResponse response){
		// Only qing_rpt is kept. Any other value, including qing_modeler and null, falls back to
		// "qing", which differs from getCurrentAppId.
		String appId = request.getParameter(QingAction.APP_ID);
		if(appId == null || !QING_REPORT_APPID.equals(appId)){
			appId = QingAction.DEFAULT_APP_ID;
		}
		// The remote result is cast and unboxed, so the service must return a non-null Boolean.
		boolean isFileUpgrading = (Boolean)QingMServiceDispatcher.dispatch(appId, "QingService", QingAction.IS_FILE_UPGRADING, new Object[0]);
		if(isFileUpgrading){
			// The error response is written here. Callers must return at once when this method
			// yields true, because the response is already committed.
			handlerError(request, response, QingAction.UPGRADING);
			return true;
		}
		return false;
	}
	
	
	// Keeps qing_rpt and qing_modeler as they are and maps null or any other value to "qing". For
	// example, "abc" becomes "qing" and "qing_modeler" is unchanged. Null is safe because the
	// equals calls are made on the constants.
	private String getCurrentAppId(String appId){
		boolean isOtherAppId = !QING_REPORT_APPID.equals(appId) && !QING_MODELER_APPID.equals(appId);
		if(appId == null || isOtherAppId){
			appId = QingAction.DEFAULT_APP_ID;
		}
		return appId;
	}

	/**
	 * 处理文件上传
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public void upload(HttpServletRequest request, HttpServletResponse response)
			throws IOException, FileUploadException, FileUploadFailException {
		try {
			QingContext qingContext = new QingIntegratedContext();

			// Parses the multipart request into its items. Parsing failures surface as the
			// FileUploadException handled below.
			List<FileItem> fileItems = getFileItem(request);

			String appId = getCurrentAppId(request.getParameter(APP_ID));

			// Only the first uploaded item is processed; any further items are ignored, and an
			// empty upload writes nothing.
			if (!fileItems.isEmpty()) {
				FileItem fileItem = fileItems.get(0);
				// Validation runs before protectedUpload, so a rejected file never reaches
				// storage.
				checkUploadFile(fileItem);
				protectedUpload(qingContext, appId, fileItem, request, response);
			}
		} catch (IOException e) {
			// IOException, FileUploadException and FileUploadFailException each become a JSON
			// error body instead of propagating to the servlet container.
			writeErrorJsonResponse(e, response);
		} catch (FileUploadException e) {
			writeErrorJsonResponse(e, response);
		} catch (FileUploadFailException e) {
			writeErrorJsonResponse(e, response);
		}
	}

	/**
	 * 处理图片加载
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public void loadImg(HttpServletRequest request, HttpServletResponse response) throws IOException {
		QingContext qingContext = new QingIntegratedContext();

		// Always serves images for the default "qing" app, whatever appID the request carries.
		protectedLoadImg(qingContext, DEFAULT_APP_ID, request, response);
	}

	/**
	 * 处理通用文件下载
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public void download(HttpServletRequest request, HttpServletResponse response) throws IOException {
		QingContext qingContext = new QingIntegratedContext();

		// Like loadImg, it is fixed to the default app id.
		protectedDownload(qingContext, DEFAULT_APP_ID, request, response);
	}

	/**
	 * 处理轻应用入口
	 * 
	 * @param request
	 * @param response
	 */
	public void doLappPreviewEntrance(HttpServletRequest request, HttpServletResponse response) {
		// Forwards straight to the lightapp page with no license or login check of its own. The
		// only gate is the upgrade check.
		if(isUpgrading(request, response)){
			return;
		}

		try {
			dispatcherToUrl(request, response, QING_LIGHTAPP_HTML);
		} catch (Exception e) {
			handlerException(request, response, e);
		}
	}

	/**
	 * 处理轻应用入口
	 * 
	 * @param request
	 * @param response
	 */
	public void doLappEntrance(HttpServletRequest request, HttpServletResponse response) {
		if(isUpgrading(request, response)){
			return;
		}

		//private编辑方式，跳过分发
		if(isLappPrivateEntrance(request)){
			// Accounts listed for private lightapp handling skip the whole dispatch path below.
			doLappPrivateEntrance(request, response);
			return;
		}

		String appType = request.getParameter(APP_TYPE);
		String sharingTargetId = request.getParameter(SHARING_TARGET_ID);
		String dingdingAppType = request.getParameter(DING_DING_APP_TYPE);
		String qingLightAppHomePage = request.getParameter(QING_LIGHT_APP_HOME_PAGE);
		String qingAppType = request.getParameter(QING_APP_TYPE);

		// qingAppType stands in for appType only when appType is blank.
		if(StringUtils.isBlank(appType) && StringUtils.isNotBlank(qingAppType)){
			appType = qingAppType;
		}
		boolean isQingLightAppHomePage = false;

		// A request with the DINGDING apptype and no sharing target is always sent to the home
		// page with appType forced to DINGDING_OFFLINE. Otherwise the home-page flag is set only
		// by qingLightAppHomePage=true.
		if(DINGDING.equals(dingdingAppType) && StringUtils.isBlank(sharingTargetId)){
			appType = DINGDING_OFFLINE;
			isQingLightAppHomePage = true;
		}else {
			isQingLightAppHomePage = TRUE.equals(qingLightAppHomePage);
		}
		
		if(isQingLightAppHomePage){
			try {
				// The service returns a map whose "data" entry holds the home page URL, a token
				// and the datacenter UUID. These are appended to that URL in that order, together
				// with appType.
				Map<String, Object> resultMap = handlerQingMServiceDispatcher(DEFAULT_APP_ID, "QingService", GET_LAPP_CONTEXT_TOKEN, new Object[] { appType});
                Map<String,String> data = (Map<String,String>)resultMap.get("data");
                String redirect = data.get(LAPP_HOME_PAGE_URL);
                redirect = URLUtil.appendParamToUrl(redirect, APP_TYPE, appType);
                redirect = URLUtil.appendParamToUrl(redirect, TOKEN, data.get(TOKEN));
                redirect = URLUtil.appendParamToUrl(redirect, DATACENTERUUID, data.get(DATACENTERUUID));
                // Uses a plain sendRedirect to the URL the service built, not an ISafetyURL.
                response.sendRedirect(redirect);
			} catch (IOException e) {
				// Only IOException is caught here. Any other failure from the dispatcher
				// propagates out of the method.
				LogUtil.error(e.getMessage(), e);
			}
		}else{
			// The publish license is checked by default. Only a li value that passes the test
			// below skips it.
			boolean checkForShare = true;

			String analysisId = request.getParameter(QING_ANALYSIS_ID);

			String li = request.getParameter(LICENSE);
			if (li != null) {
				try {
					// An InvalidCipherTextException from this call sends the request to
					// handlerException and ends it.
					li = SphixUtil.aa(li);
					// The license check is skipped only when the transformed li begins with the
					// analysisId parameter and ends with "f".
					if (li.startsWith(analysisId) && li.endsWith("f")) {
						checkForShare = false;
					}
				} catch (InvalidCipherTextException e) {
					handlerException(request, response, e);
					return;
				}
			}

			try {
				String fId = request.getParameter(PUBLISH_ID);
				if (checkForShare) {
					checkLicenseForPublish(DEFAULT_APP_ID, fId);
				}	
				
				String remoteMethod = request.getParameter(REMOTE_METHOD);
				String view = request.getParameter(VIEW);
				// rm=dpi turns the request into a delete of the publish info with target type "2".
				// The raw service result is written as a JSON success and nothing is redirected.
				if (DPI.equals(remoteMethod)) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put(FID, fId);
					params.put(PUBLISH_TARGET_TYPE, "2");
					byte[] result = (byte[])QingMServiceDispatcher.dispatch(DEFAULT_APP_ID, "QingService", QingAction.DELETE_PUBLISH_INFO_METHOD, new Object[] { params });
					writeSuccessJsonResponse(result, response, true);
					return;
				}

				HashMap<String, String> params = new HashMap<String, String>();
				params.put(PUBLISH_ID, fId);
				// "shared" is "true" whenever li is non-blank, whether or not it passed the test
				// above.
				params.put("shared", String.valueOf(StringUtils.isNotBlank(li)));
				byte[] result = (byte[])QingMServiceDispatcher.dispatch(DEFAULT_APP_ID, "QingService", QingAction.GET_RUNTIME_PUBLISH_INFO_FOR_LAPPDSB, new Object[] { params });

				// The service reply is UTF-8 JSON. An "errorCode" key is decoded again as
				// ResponseErrorWrap to get a typed code and message.
				String res = new String(result, Charset.forName("utf-8"));
				Map<String,Object> resultMap = (Map<String,Object>)JsonUtil.decodeFromString(res, Map.class);
				if(resultMap.containsKey("errorCode")){
					ResponseErrorWrap responseErrorWrap = JsonUtil.decodeFromString(res, ResponseErrorWrap.class);
					this.handlerError(request, response, String.valueOf(responseErrorWrap.getErrorCode()), responseErrorWrap.getErrorMessage());
				} else {
					Map<String,Object> data = (Map<String,Object>)resultMap.get("data");
					// "data" must contain publishName and publishSourceType. If either is missing,
					// toString throws, and handlerLappException catches it.
					String publishName = data.get(PUBLISH_NAME).toString();
					String title = Messages.getMLS(LIGHTAPP_RESOURCE_ID, "移动轻应用-", Messages.ProjectName.QING_WEBACTIONS);
					ISafetyURL safetyURL = this.createLappSafetyURL(request, title + publishName, QING_LIGHTAPP_HTML);
					// A fresh random tag is created for each open, so two opens of the same
					// publish do not share client state.
					safetyURL.appendParamToUrl(TAG, UUID.randomUUID().toString());
					safetyURL.appendParamToUrl(PUBLISH_ID, fId);
					safetyURL.appendParamToUrl(BIZ_TAG, fId);
					safetyURL.appendParamToUrl(QING_ANALYSIS_ID, analysisId);
					safetyURL.appendParamToUrl(REFRESH,request.getParameter(REFRESH));
					safetyURL.appendParamToUrl(PORTRAIT,request.getParameter(PORTRAIT));
					safetyURL.appendParamToUrl(ACCESS_TOKEN,request.getParameter(ACCESS_TOKEN));
					String publishSourceType = data.get(PUBLISH_SOURCE_TYPE).toString();
					// publishSourceType is forwarded only for dashboard publishes.
					if (DASHBOARD.equals(publishSourceType)) {
						safetyURL.appendParamToUrl(PUBLISH_SOURCE_TYPE,publishSourceType);
					}
					// 请求参数
					if (!StringUtils.isEmpty(sharingTargetId)) {
						safetyURL.appendParamToUrl(SHARING_TARGET_ID, sharingTargetId);
					}
					if (!StringUtils.isEmpty(view)) {
						safetyURL.appendParamToUrl(VIEW, view);
					}
					if (!StringUtils.isEmpty(appType)) {
						safetyURL.appendParamToUrl(APP_TYPE, appType);
					}
					String ddOrientation = request.getParameter(DINGDING_ORIENTATION);
					if(StringUtils.isNotBlank(ddOrientation)){
						safetyURL.appendParamToUrl(DINGDING_ORIENTATION, ddOrientation);
					}

					// Adds the current global session id as access_token, after the request's own
					// access_token value added above.
					safetyURL.appendParamToUrl(ACCESS_TOKEN, RequestContext.get().getGlobalSessionId());
                    safetyURL.appendParamToUrl(TIME, request.getParameter(TIME));
                    safetyURL.appendParamToUrl(YZJ_PORTAL, request.getParameter(YZJ_PORTAL));
					safetyURL.sendRedirect(response);
				}
			} catch (Exception e) {
				// Errors here go to the lightapp error page through handlerLappException, not the
				// normal error page.
				handlerLappException(request, response, e);
			}
		}
	}

	/**
	 * 处理选卡管理入口
	 * 
	 * @param request
	 * @param response
	 */
	public void doCardSelectEntrance(HttpServletRequest request, HttpServletResponse response) {
		if(isUpgrading(request, response)){
			return;
		}
		
		try {
			ISafetyURL safetyURL = createSafetyURL(request,
					Messages.getMLS(QING_CARDS_SETTING_ID, "轻分析卡片配置", Messages.ProjectName.QING_WEBACTIONS), QING_CARD_SELECT_HTML);
			// singleSelect and supportDsb are copied from the request unchanged, so they may be
			// null.
			safetyURL.appendParamToUrl(SINGLE_SELECT, request.getParameter(SINGLE_SELECT));
			safetyURL.appendParamToUrl(SUPPORT_DSB, request.getParameter(SUPPORT_DSB));
			safetyURL.sendRedirect(response);
		} catch (Exception e) {
			handlerException(request, response, e);
		}
	}
	
	// Runs the preset import at most once per tenant and account pair in this JVM after it
	// succeeds. It does nothing when either id is missing from the request context.
	public void syncExecutePresetPkg() {
		RequestContext requestContext = RequestContext.get();
		
		String accountId = requestContext.getAccountId();
		String tenantId = requestContext.getTenantId();
		if (tenantId == null || accountId == null) {
			return;
		}
		String finishedCacheKey = CACHE_KEY_FINISHED + tenantId + "-" + accountId;
		if (null != finishedCacheKey) {
			String status = presetCacheMap.get(finishedCacheKey);
			// A key already marked FINISHED skips the remote call.
			if (STATUS_FINISHED.equals(status)) {
				return;
			}
			try {
				DispatchServiceHelper.invokeBOSService(QING_APP_ID, "QingService", "importPreset");
				// The key is marked finished only after importPreset returns normally. An
				// exception falls to the catch, which clears the key so a later call retries.
				presetCacheMap.put(finishedCacheKey, STATUS_FINISHED);
			} catch (Exception e) {
				//导入过程中出现异常时重置该Key,等待之后的调用重新执行.
				presetCacheMap.remove(finishedCacheKey);
			}
		}
	}

	/**
	 * 处理卡片入口
	 * 
	 * @param request
	 * @param response
	 */
	public void doCardEntrance(HttpServletRequest request, HttpServletResponse response) {
		if(isUpgrading(request, response)){
			return;
		}

		// The raw request name is kept so that error pages raised before the publish lookup still
		// show a card name.
		String cardName = request.getParameter(CARD_NAME);

		try {
			String isMobile = request.getParameter(IS_MOBILE);

			String publishId = request.getParameter(PUBLISH_ID);

			// The license check runs before the login check and the publish lookup. A failure
			// lands in the catch block and shows the card error page.
			checkLicenseForPublish(DEFAULT_APP_ID, publishId);

			//校验租户空间和账号id
			LoginUtil.checkReplicatedLogin(new QingIntegratedContext());

			Map<String, Object> resultMap = this.handlerQingMServiceDispatcher(DEFAULT_APP_ID, "QingService", GET_RUNTIME_PUBLISH_INFO, new Object[] { publishId });
			String title = Messages.getMLS(QING_ANALYSIS_CARDS_ID, "轻分析卡片-", Messages.ProjectName.QING_WEBACTIONS);
			// Errors from the service are shown on the card error page, not through handlerError,
			// so the card container still renders.
			if (resultMap.containsKey("errorCode")) {
				ISafetyURL safetyURL = this.createSafetyURL(request, title + cardName, QING_CARD_ERROR_HTML);
				safetyURL.appendParamToUrl(TAG, UUID.randomUUID().toString());
				safetyURL.appendParamToUrl("errorCode", resultMap.get("errorCode").toString());
				safetyURL.appendParamToUrl(CARD_NAME, cardName);
				safetyURL.sendRedirect(response);
				return;
			}

			ISafetyURL safetyURL = null;
			Map<String,Object> data = (Map<String,Object>)resultMap.get("data");
			// The published name replaces the request name and is then Base64-encoded, so the card
			// name in titles and parameters is in encoded form from here on.
			cardName = data.get(PUBLISH_NAME).toString();
			String publishSourceType = data.get(PUBLISH_SOURCE_TYPE).toString();
			String publishTargetType = data.get(PUBLISH_TARGET_TYPE).toString();
			String haveToCarryData = data.get(HAVE_TO_CARRY_DATA).toString();
			String isPreset = data.get(IS_PRESET).toString();
			cardName = StringUtils.encodeToBase64String(cardName);
			// Dashboard publishes open the dashboard card page. Otherwise isMobile picks the page:
			// a missing or non-"true" value parses as false and gives the desktop card page, and
			// "true" gives the lightapp page with view "10".
			if (DASHBOARD.equals(publishSourceType)) {
				safetyURL = this.createSafetyURL(request, cardName, QING_CARD_DSB_HTML);
				safetyURL.appendParamToUrl(PUBLISH_ID, publishId);
				safetyURL.appendParamToUrl(PUBLISH_TARGET_TYPE, publishTargetType);
				safetyURL.appendParamToUrl(HAVE_TO_CARRY_DATA, haveToCarryData);
				safetyURL.appendParamToUrl(IS_PRESET, isPreset);
				safetyURL.appendParamToUrl(CARD_NAME, cardName);
			} else if (!Boolean.parseBoolean(isMobile)) {
				safetyURL = this.createSafetyURL(request, title + cardName, QING_CARD_HTML);
				String tag = UUID.randomUUID().toString();
				safetyURL.appendParamToUrl(TAG, tag);
				safetyURL.appendParamToUrl(PUBLISH_ID, publishId);
				safetyURL.appendParamToUrl(BIZ_TAG, publishId);	
				String cardId = request.getParameter(CARD_ID);
				// On the desktop card the schema additional tag is the request's cardId. Together
				// with BIZ_TAG=publishId, this keys per-card schema storage.
				safetyURL.appendParamToUrl(SCHEMA_ADDITIONAL_TAG, cardId);
				safetyURL.appendParamToUrl(CARD_NAME, cardName);
			} else {
				safetyURL = this.createLappSafetyURL(request, title + cardName, QING_LIGHTAPP_HTML);
				safetyURL.appendParamToUrl(TAG, UUID.randomUUID().toString());
				safetyURL.appendParamToUrl(PUBLISH_ID, publishId);
				safetyURL.appendParamToUrl(BIZ_TAG, publishId);	
				safetyURL.appendParamToUrl(SKIN, IERP_BLUE);
				safetyURL.appendParamToUrl(VIEW, "10");
				safetyURL.appendParamToUrl(CARD_NAME, cardName);
				// Mobile cards additionally carry the session id as an encoded token, built by
				// EncryptAccessTokenURLAppender.
				EncryptAccessTokenURLAppender.appendParamToUrl(safetyURL);
			}
			
			safetyURL.sendRedirect(response);

		} catch (Exception e) {
			ISafetyURL safetyURL = this.createSafetyURL(request, cardName, QING_CARD_ERROR_HTML);
			if (!(e instanceof AbstractQingException)) {
				// Non-Qing exceptions are wrapped so that an error code is always available. The
				// cardName shown is either the request's name or the encoded published name,
				// depending on where the failure happened.
				e = new RemoteCallFailException(e);
			}
			safetyURL.appendParamToUrl("errorCode", "" + ((AbstractQingException) e).getErrorCode());
			safetyURL.appendParamToUrl(ERROR_MESSAGE, e.getMessage());
			safetyURL.appendParamToUrl(CARD_NAME, cardName);
			try {
				safetyURL.sendRedirect(response);
			} catch (IOException e1) {
				// If even the error redirect fails, the failure is only logged, because nothing
				// more can be sent.
				LogUtil.error(e1.getMessage(), e1);
			}
		}
	}
	
	public void doDevCtrlCardEntrance(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if(isUpgrading(request, response)){
			return;
		}
		
		// The control name from the request serves as the card name in titles and error pages.
		String cardName = request.getParameter(CTRL_NAME);
		
		try {
			// The replicated-login check applies to desktop controls only. A missing mobileCtrl
			// parses as false, so the check runs.
			boolean mobileCtrl = Boolean.parseBoolean(request.getParameter(MOBILE_CTRL));
			if(!mobileCtrl){
				LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
			}
			
			//对无效的卡片控件引用进行清理
			QingMServiceDispatcher.dispatch(DEFAULT_APP_ID, "QingService", CLEAR_INVALID_CARD_CTRL_REF, new Object[]{});
			
			String ctrlRefId = request.getParameter(CARD_CTRL_REF);
			String title = Messages.getMLS(QING_ANALYSIS_CARDS_ID, "轻分析卡片-", Messages.ProjectName.QING_WEBACTIONS);
			// An empty ctrlRefId, or the literal strings "undefined" or "null", means the control
			// has no card source, and the card error page reports UNSET_CARD_SOURCE.
			if (StringUtils.isEmpty(ctrlRefId) || UNDEFINED.equals(ctrlRefId) || NULL.equals(ctrlRefId)) {
				ISafetyURL safetyURL = this.createSafetyURL(request, title, QING_CARD_ERROR_HTML);
				safetyURL.appendParamToUrl("errorCode", UNSET_CARD_SOURCE);
				safetyURL.sendRedirect(response);
				return;
			}
			
			Map<String, String> refInfo = (Map<String, String>)QingMServiceDispatcher.dispatch(DEFAULT_APP_ID, "QingService", GET_REF_INFO_BY_REFID, new Object[] { ctrlRefId });
			// A reference id that resolves to nothing is reported the same way as a missing one.
			if(refInfo == null || refInfo.isEmpty()){
				ISafetyURL safetyURL = this.createSafetyURL(request, title, QING_CARD_ERROR_HTML);
				safetyURL.appendParamToUrl("errorCode", UNSET_CARD_SOURCE);
				safetyURL.sendRedirect(response);
				return;
			}
			
			String publishId = refInfo.get(PUBLISH_ID);
			String ctrlId = refInfo.get(DEV_CTRL_ID);
			String formId = refInfo.get(DEV_FORM_ID);
			
			// The publish license is checked only after the reference resolves, because the
			// publish id comes from the reference info, not the request.
			checkLicenseForPublish(DEFAULT_APP_ID, publishId);

			Map<String, Object> resultMap = this.handlerQingMServiceDispatcher(DEFAULT_APP_ID, "QingService", GET_RUNTIME_PUBLISH_INFO, new Object[] { publishId });
			ISafetyURL safetyURL = null;
			
			if (resultMap.containsKey("errorCode")) {
				safetyURL = this.createSafetyURL(request, title + cardName, QING_CARD_ERROR_HTML);
				safetyURL.appendParamToUrl(TAG, UUID.randomUUID().toString());
				safetyURL.appendParamToUrl("errorCode", resultMap.get("errorCode").toString());
				safetyURL.appendParamToUrl(CARD_NAME, cardName);
				safetyURL.sendRedirect(response);
				return;
			}
			
			safetyURL = this.createSafetyURL(request, title + cardName, QING_CARD_HTML);
			String tag = UUID.randomUUID().toString();
			safetyURL.appendParamToUrl(TAG, tag);
			safetyURL.appendParamToUrl(PUBLISH_ID, publishId);
			// Here the Base64 card name comes from the raw ctrlName parameter, not from publish
			// data.
			safetyURL.appendParamToUrl(CARD_NAME, StringUtils.encodeToBase64String(cardName));
			safetyURL.appendParamToUrl(CARD_CTRL_REF, ctrlRefId);
			safetyURL.appendParamToUrl(HAS_CUSTOM_SCHEMA, request.getParameter(HAS_CUSTOM_SCHEMA));
			safetyURL.appendParamToUrl(CTRL_NAME, request.getParameter(CTRL_NAME));
			String bizTag = request.getParameter(BIZ_TAG);
			if(StringUtils.isEmpty(bizTag)){
				// A bizTag from the request wins. Otherwise it is derived from the publish, form
				// and control ids, see getCardCtrlSchemaBizTag.
				bizTag = this.getCardCtrlSchemaBizTag(publishId, formId, ctrlId, request);
			}
			safetyURL.appendParamToUrl(BIZ_TAG, bizTag);
			
			// Mobile controls get only a cardScene value. Desktop controls also get
			// schemaAdditionalTag, taken from the request or derived, and hasMainView.
			if(mobileCtrl){
				boolean fullScreen = Boolean.parseBoolean(request.getParameter(FULLSCREEN));
				if(fullScreen){
					safetyURL.appendParamToUrl(CARD_SCENE, MOBILE_CTRL_FULLSCREEN);
				}else{
					safetyURL.appendParamToUrl(CARD_SCENE, MOBILE_CTRL);
				}
			}else{
				safetyURL.appendParamToUrl(CARD_SCENE, DEV_CTRL);
				String schemaAdditionalTag = request.getParameter(SCHEMA_ADDITIONAL_TAG);
				if(StringUtils.isEmpty(schemaAdditionalTag)){
					schemaAdditionalTag = this.getCardCtrlSchemaAdditionalTag(formId, ctrlId, request);
				}
				safetyURL.appendParamToUrl(SCHEMA_ADDITIONAL_TAG, schemaAdditionalTag);
				
				safetyURL.appendParamToUrl(HAS_MAIN_VIEW, request.getParameter(HAS_MAIN_VIEW));
			}
			
			String pageId = request.getParameter(PAGE_ID);
			
			// When the host page supplies a pageId, the reference id doubles as the message node
			// id for the page's messaging.
			if(StringUtils.isNotEmpty(pageId)){
				safetyURL.appendParamToUrl("qingMsgNodeId", ctrlRefId);
			}
			
			String parentPageId = request.getParameter(PARENT_PAGEID);
			if(StringUtils.isNotEmpty(parentPageId)){
				safetyURL.appendParamToUrl(PARENT_PAGEID, parentPageId);
			}
			
			safetyURL.sendRedirect(response);
		} catch (Exception e) {
			ISafetyURL safetyURL = this.createSafetyURL(request, cardName, QING_CARD_ERROR_HTML);
			if (!(e instanceof AbstractQingException)) {
				e = new RemoteCallFailException(e);
			}
			safetyURL.appendParamToUrl("errorCode", "" + ((AbstractQingException) e).getErrorCode());
			safetyURL.appendParamToUrl(ERROR_MESSAGE, e.getMessage());
			safetyURL.appendParamToUrl(CARD_NAME, cardName);
			try {
				safetyURL.sendRedirect(response);
			} catch (IOException e1) {
				LogUtil.error(e1.getMessage(), e1);
			}
		}
	}

	/**
	 * 处理轻分析轻报编辑图表入口
	 * 
	 * @param request
	 * @param response
	 */
	public void doEditSquareCardEntrance(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Both edit entrances share one flow, and the page name decides which extra parameters are
		// appended.
		doEditSquareAndAnalysisCardEntrance(request, response, QING_CARD_SQUARE_HTML);
	}

	/**
	 * 处理轻分析轻报编辑图表入口
	 * 
	 * @param request
	 * @param response
	 */
	public void doEditAnalysisCardEntrance(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doEditSquareAndAnalysisCardEntrance(request, response, QING_CARD_ANALYSIS_HTML);
	}
	
	/**
	 * 轻分析轻报编辑图表
	 * 
	 * @param request
	 * @param response
	 * @param htmlName 需要加载的页面名称: qing-card-square.html/qing-card-analysis.html
	 */
	private void doEditSquareAndAnalysisCardEntrance(HttpServletRequest request, HttpServletResponse response, String htmlName) {
		if(isUpgrading(request, response)){
			return;
		}

		try {
			String publishId = request.getParameter(PUBLISH_ID);

			checkLicenseForPublish(DEFAULT_APP_ID, publishId);

			//校验租户空间和账号id
			LoginUtil.checkReplicatedLogin(new QingIntegratedContext());

			// A null return means an error page was already written, so nothing more may be sent.
			Map<String, Object> resultMap = getRuntimePublishInfoAndCheckPerm(request, response);
			if(null == resultMap){
				return;
			}

			Map<String, String> params = new HashMap<>();
			params.put(PUBLISH_ID, publishId);

			// A second lookup, loadCardInfo, supplies the theme and publish fields appended below.
			resultMap = this.handlerQingMServiceDispatcher(DEFAULT_APP_ID, "QingService", LOAD_CARD_INFO, new Object[] { params });
			if(resultMap.containsKey("errorCode")){
				String errorCode = resultMap.get("errorCode").toString();
				this.handlerError(request, response, errorCode, "");
				return;
			}

			Map<String,String> data = (Map<String,String>)resultMap.get("data");

			String title = request.getParameter(TITLE);
			ISafetyURL safetyURL = this.createSafetyURL(request, title, htmlName);
			// A tag sent by the caller is reused so the edit page can share state with it.
			// Otherwise a fresh UUID is used.
			String tag = request.getParameter(TAG);
			if(tag == null){
				tag = UUID.randomUUID().toString();
			}

			safetyURL.appendParamToUrl(TAG, tag);
			safetyURL.appendParamToUrl(PUBLISH_ID, publishId);

			String themeId = data.get(THEME_Id);
			String themeName = data.get(THEME_NAME);
			safetyURL.appendParamToUrl(THEME_Id, themeId);
			safetyURL.appendParamToUrl(THEME_NAME, themeName);

			String publishSourceType = data.get(PUBLISH_SOURCE_TYPE);
			safetyURL.appendParamToUrl(PUBLISH_SOURCE_TYPE, publishSourceType);
			
			String haveToCarryData = data.get(HAVE_TO_CARRY_DATA);
			safetyURL.appendParamToUrl(HAVE_TO_CARRY_DATA, haveToCarryData);

			String isPreset = data.get(IS_PRESET);
			safetyURL.appendParamToUrl(IS_PRESET, isPreset);

			// 标记是第一次从缓存中取数据，记为true
			safetyURL.appendParamToUrl(IS_FIRST_FROM_CACHE, TRUE);

			String cardScene =  request.getParameter(CARD_SCENE);

			// In the dev-control scene both pages copy bizTag and schemaAdditionalTag from the
			// request, and only the square page also gets the scene, cardCtrlPageId and
			// hasMainView. In any other scene bizTag is the publishId and the additional tag is
			// the cardId, with grid container ids added for the square page.
			if (DEV_CTRL.equals(cardScene)) {
				if(QING_CARD_SQUARE_HTML.equals(htmlName)){
					safetyURL.appendParamToUrl(CARD_SCENE, cardScene);
					safetyURL.appendParamToUrl(CARD_CTRL_PAGE_ID,  request.getParameter(CARD_CTRL_PAGE_ID));
					safetyURL.appendParamToUrl(HAS_MAIN_VIEW,  request.getParameter(HAS_MAIN_VIEW));
				}

				safetyURL.appendParamToUrl(BIZ_TAG, request.getParameter(BIZ_TAG));
				safetyURL.appendParamToUrl(SCHEMA_ADDITIONAL_TAG, request.getParameter(SCHEMA_ADDITIONAL_TAG));
			}else{
				if(QING_CARD_SQUARE_HTML.equals(htmlName)){
					String gridContainerPageId = request.getParameter(QingAction.GRID_CONTAINER_PAGE_ID);
					String gridContainerCardId = request.getParameter(QingAction.GRID_CONTAINER_CARD_ID);
					safetyURL.appendParamToUrl(QingAction.GRID_CONTAINER_PAGE_ID, gridContainerPageId);
					safetyURL.appendParamToUrl(QingAction.GRID_CONTAINER_CARD_ID, gridContainerCardId);
				}
				String cardId = request.getParameter(CARD_ID);
				
				safetyURL.appendParamToUrl(BIZ_TAG, publishId);
				
				safetyURL.appendParamToUrl(SCHEMA_ADDITIONAL_TAG, cardId);
			}

			safetyURL.sendRedirect(response);

		} catch (Exception e) {
			handlerException(request, response, e);
		}
	}
	
	// Returns "" when designTime is "true". Otherwise it builds the tag from the current context.
	// For form F, control C, tenant T, account A and user U, the result is "_cardctrl_F_C_T_A_U"
	// without a custom schema and "_T_A_U" with one.
	private String getCardCtrlSchemaAdditionalTag(String formId, String ctrlId, HttpServletRequest request){
		if(Boolean.parseBoolean(request.getParameter(DESIGN_TIME))){
			return "";
		}
		
		QingIntegratedContext qingContext = new QingIntegratedContext();

		StringBuilder sb = new StringBuilder();
		
		//控件只考虑新版schema的情况
		if (!this.hasCustomSchema(request)) {
			sb.append("_");
			sb.append(QingAction.CARD_CTRL);
			sb.append('_');
			sb.append(formId);
			sb.append('_');
			sb.append(ctrlId);
		}
		
		sb.append("_");
		sb.append(qingContext.getTenantId());

		sb.append('_');
		sb.append(qingContext.getAccountId());

		sb.append('_');
		sb.append(qingContext.getUserId());
		return sb.toString();
	}
	
	// Returns publishId unchanged unless a custom schema is flagged, in which case it gives
	// "P_cardctrl_F_C" for publish P, form F and control C. For the same hasCustomSchema value,
	// the form and control segment lands in exactly one of this tag and the additional tag.
	private String getCardCtrlSchemaBizTag(String publishId, String formId, String ctrlId, HttpServletRequest request){
		String bizTag = publishId;
		
		//控件只考虑新版schema的情况
		if (this.hasCustomSchema(request)) {
			StringBuilder sb = new StringBuilder();
			sb.append(bizTag);
			sb.append('_');
			sb.append(QingAction.CARD_CTRL);
			sb.append('_');
			sb.append(formId);
			sb.append('_');
			sb.append(ctrlId);
			bizTag = sb.toString();
		}
		return bizTag;
	}
	
	// True for any non-empty value except the exact strings "false", "undefined" and "null". The
	// comparison is case-sensitive, so "1", "TRUE" and "False" all count as true.
	private boolean hasCustomSchema(HttpServletRequest request){
		String hasCustomSchema = request.getParameter(HAS_CUSTOM_SCHEMA);
		return StringUtils.isNotEmpty(hasCustomSchema) && !FALSE.equals(hasCustomSchema) && !UNDEFINED.equals(hasCustomSchema) && !NULL.equals(hasCustomSchema);
	}

	/**
	 * 处理轻分析轻报编辑图表, 接收从AP的控件传入的参数.
	 * @param request
	 * @param response
	 */
	public void doEditCardCtrlAPEntrance(HttpServletRequest request, HttpServletResponse response) {
		if(isUpgrading(request, response)){
			return;
		}

		try {
			LoginUtil.checkReplicatedLogin(new QingIntegratedContext());

			String ctrlId = request.getParameter(DEV_CTRL_ID);
			String formId = request.getParameter(DEV_FORM_ID);
			// The control reference is looked up by form and control id, not by a reference id
			// sent from the client.
			Map<String, String> refInfos = (Map<String, String>)QingMServiceDispatcher.dispatch(DEFAULT_APP_ID, "QingService", GET_CARD_CTRL_REF_INFO_BY_CTRLID, new Object[] { formId, ctrlId });
			// A missing map, or a map without ctrlRefId, is reported as an unset card source.
			if (refInfos == null || StringUtils.isEmpty(refInfos.get(CARD_CTRL_REF))) {
				this.handlerError(request, response, QingAction.UNSET_CARD_SOURCE, "");
				return;
			}

			String publishId = refInfos.get(PUBLISH_ID);
			checkLicenseForPublish(DEFAULT_APP_ID, publishId);

			Map<String,Object> resultMap = this.handlerQingMServiceDispatcher(DEFAULT_APP_ID, "QingService", GET_RUNTIME_PUBLISH_INFO, new Object[] { publishId });


			if(resultMap.containsKey("errorCode")){
				String errorCode = resultMap.get("errorCode").toString();
				Object errMsgObj = resultMap.get(ERROR_MESSAGE);
				// A missing error message becomes "" rather than the text "null".
				String errMsg = errMsgObj == null ? "" : errMsgObj.toString();
				this.handlerError(request, response, errorCode, errMsg);
				return;
			}else{
				// The page title is the published name, taken from the "data" map of the publish
				// lookup.
				ISafetyURL safetyURL = this.createSafetyURL(request, (String) ((Map<String,Object>) resultMap.get("data")).get(PUBLISH_NAME),
						QING_CARD_SQUARE_HTML);
				String tag = request.getParameter(TAG);
				if (tag == null) {
					tag = UUID.randomUUID().toString();
				}

				safetyURL.appendParamToUrl(PUBLISH_ID, publishId);
				safetyURL.appendParamToUrl(BIZ_TAG, publishId);
				safetyURL.appendParamToUrl(IS_FIRST_FROM_CACHE, TRUE);
				safetyURL.appendParamToUrl(TAG, tag);
				safetyURL.appendParamToUrl(SCHEMA_ADDITIONAL_TAG, request.getParameter(SCHEMA_ADDITIONAL_TAG));
				// The resolved reference id is forwarded, so the page is tied to the stored
				// reference rather than to request input.
				safetyURL.appendParamToUrl(CARD_CTRL_REF, refInfos.get(CARD_CTRL_REF));

				String cardScene =  request.getParameter(CARD_SCENE);
				safetyURL.appendParamToUrl(CARD_SCENE, cardScene);
				safetyURL.sendRedirect(response);
			}
		} catch (Exception e) {
			handlerException(request, response, e);
		}
	}

	/**
	 * 轻分析视图入口
	 * 
	 * @param request
	 * @param response
	 */
	public void doQingViewEntrance(HttpServletRequest request, HttpServletResponse response) {
		if(isUpgrading(request, response)){
			return;
		}

		String billFormId;
		String pageId;
		try {
			LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
			billFormId = request.getParameter(BILL_FORM_ID);
			pageId = request.getParameter(PAGE_ID);
			// ctrKey is passed as null because a view is checked for its form and page only.
			checkLicenseForEmbeded(billFormId, pageId, null);
			
			String title = Messages.getMLS(QING_VIEW_ID, "轻分析视图-", Messages.ProjectName.QING_WEBACTIONS);
			ISafetyURL safetyURL = this.createSafetyURL(request, title + billFormId,
					QING_EMBEDDED_VIEW_HTML);
			safetyURL.appendParamToUrl(PAGE_ID, pageId);
			// The tag is the page id, not a random UUID, so reopening within the same page reuses
			// client state.
			safetyURL.appendParamToUrl(TAG, pageId);
			safetyURL.appendParamToUrl(BIZ_TAG, billFormId);
			safetyURL.appendParamToUrl(FORM_TYPE, QING_VIEW_VALUE);
			safetyURL.sendRedirect(response);

		} catch (Exception e) {
			// The closable variant is used for errors, as it is throughout the embedded and
			// management entrances.
			handlerExceptionForClosable(request, response, e);
		}
	}

	/**
	 * 轻分析控件入口
	 * 
	 * @param request
	 * @param response
	 */
	public void doQingControlEntrance(HttpServletRequest request, HttpServletResponse response) {
		if(isUpgrading(request, response)){
			return;
		}
		String billFormId;
		String schemaAdditionalTag;
		String pageId;
		String ctrKey;
		try {
			LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
			
			billFormId = request.getParameter(BILL_FORM_ID);
			schemaAdditionalTag = request.getParameter(SCHEMA_ADDITIONAL_TAG);

			pageId = request.getParameter(PAGE_ID);
			ctrKey = request.getParameter(CTR_KEY);
			// The license check includes the control key, and the same key is appended to the
			// title and to the redirect.
			checkLicenseForEmbeded(billFormId, pageId, ctrKey);
			
			String title = Messages.getMLS(QING_ANALYSIS_CONTROL, "轻分析控件-", Messages.ProjectName.QING_WEBACTIONS);
			ISafetyURL safetyURL = this.createSafetyURL(request, title + billFormId + "-" + ctrKey,
					QING_EMBEDDED_CTRL_HTML);
			safetyURL.appendParamToUrl(TAG, pageId);
			safetyURL.appendParamToUrl(PAGE_ID, pageId);
			safetyURL.appendParamToUrl(BIZ_TAG, billFormId);
			safetyURL.appendParamToUrl(SCHEMA_ADDITIONAL_TAG, schemaAdditionalTag);
			safetyURL.appendParamToUrl(FORM_TYPE, QING_VIEW_VALUE);
			safetyURL.appendParamToUrl(CTR_KEY, ctrKey);
			safetyURL.sendRedirect(response);

		} catch (Exception e) {
			handlerExceptionForClosable(request, response, e);
		}
	}

	// Performs a login check but no license check before opening the nocode card designer.
	public void doNocodecardDesignerEntrance(HttpServletRequest request, HttpServletResponse response) {
		if(isUpgrading(request, response)){
			return;
		}
		try {
			LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
			
			String cardId = request.getParameter(CARD_ID);
			String paramCacheId = request.getParameter(PARAM_CACHE_ID);
			String title = Messages.getMLS(QING_NOCODE_CARD_ID, "无代码统计卡片-", Messages.ProjectName.QING_WEBACTIONS);
			ISafetyURL safetyURL = this.createSafetyURL(request, title + cardId,
					"qing-nocode-card-designer.html");
			safetyURL.appendParamToUrl(CARD_ID, cardId);
			safetyURL.appendParamToUrl(PARAM_CACHE_ID,paramCacheId);
			String tag = request.getParameter(TAG);
			if (tag == null) {
				tag = UUID.randomUUID().toString();
			}
			safetyURL.appendParamToUrl(TAG, tag);
			// cardClientId is copied from the request as is.
			safetyURL.appendParamToUrl("cardClientId", request.getParameter("cardClientId"));
			
			safetyURL.sendRedirect(response);
		} catch (Exception e) {
			this.handlerExceptionForClosable(request, response, e);
		}
	}
	
	/**
	 * 主题管理入口
	 * 
	 * @param request
	 * @param response
	 */
	public void doThemeManageEntrance(HttpServletRequest request, HttpServletResponse response) {
		if(isUpgrading(request, response)){
			return;
		}
		
		try {
			// The Qing license is checked first. A failure skips the login check and goes to
			// handlerException.
			checkLicense();

			LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
			
			String defaultThemeGroupName = request.getParameter(DEFAULT);
			ISafetyURL safetyURL = this.createSafetyURL(request,
					Messages.getMLS(QING_HOME_PAGE_ID, "轻分析应用首页", Messages.ProjectName.QING_WEBACTIONS), QING_THEME_MANAGE_HTML);

			safetyURL.appendParamToUrl(DEFAULT, defaultThemeGroupName);

            String hasAIAnalysisEntrance;
            try {
				// A missing GPT license only hides the AI analysis entrance. An
				// AbstractQingException here turns into "false" instead of an error page.
				checkQingGPTLicense();
                hasAIAnalysisEntrance = TRUE;
            } catch (AbstractQingException e) {
                hasAIAnalysisEntrance = FALSE;
            }

            safetyURL.appendParamToUrl("hasAIAnalysisEntrance", hasAIAnalysisEntrance);
			safetyURL.sendRedirect(response);
		} catch (Exception e) {
			handlerException(request, response, e);
		}
	}

	/**
	 * 数据建模入口
	 *
	 * @param request
	 * @param response
	 */
	public void doDataModelingEntrance(HttpServletRequest request, HttpServletResponse response) {
		if(isUpgrading(request, response)){
			return;
		}
		
		try {
			checkLicense();

			LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
			
			String themeId = request.getParameter(THEME_ID);
			// The theme permission is checked remotely with the "themeID" parameter. The reply is
			// decoded from UTF-8 JSON, and an "errorCode" key means access is denied.
			byte[] result = (byte[])QingMServiceDispatcher.dispatch(DEFAULT_APP_ID, "QingService", CHECK_THEME_PERMISSION, new Object[] { themeId });
			String res = new String(result, Charset.forName("utf-8"));
			Map<String,Object> resultMap = (Map<String,Object>) JsonUtil.decodeFromString(res, Map.class);
			if(resultMap.containsKey("errorCode")){
				ResponseErrorWrap responseErrorWrap = JsonUtil.decodeFromString(res, ResponseErrorWrap.class);
				this.handlerError(request, response, String.valueOf(responseErrorWrap.getErrorCode()), responseErrorWrap.getErrorMessage());
			} else {
				String title = request.getParameter(TITLE);
				ISafetyURL safetyURL = this.createSafetyURL(request, title, QING_DATA_MODELING_HTML);
				// This reads the same "themeID" parameter as above, and it is forwarded to the
				// modeling page unchanged.
				String themeID = request.getParameter(THEME_ID);
				String isPreset = request.getParameter(IS_PRESET);
				safetyURL.appendParamToUrl(THEME_ID, themeID);
				safetyURL.appendParamToUrl(IS_PRESET, isPreset);
				safetyURL.sendRedirect(response);
			}
		} catch (Exception e) {
			handlerExceptionForClosable(request, response, e);
		}
	}
	
	public void doThemeAnalysisEntrance(HttpServletRequest request, HttpServletResponse response) {
		// Same flow as the theme square entrance, differing only in the page loaded.
		doThemeSquareAndAnalysisEntrance(request, response, QING_THEME_ANALYSIS_HTML);
	}
	
	public void doThemeSquareEntrance(HttpServletRequest request, HttpServletResponse response) {
		doThemeSquareAndAnalysisEntrance(request, response, QING_THEME_SQUARE_HTML);
	}

	// Needs both the Qing and the GPT license, then calls the helper directly so the Qing license
	// is not checked a second time.
	public void doThemeAIAnalysisEntrance(HttpServletRequest request, HttpServletResponse response) {
		if(isUpgrading(request, response)){
			return;
		}
		
		try {
			checkLicense();
			checkQingGPTLicense();

			doThemeSquareAndAnalysisEntranceWithoutLicense(request, response, "qing-theme-ai-analysis.html");
		} catch (Exception e) {
			handlerExceptionForClosable(request, response, e);
		}
	}

	// Wraps the shared theme flow with the upgrade gate and a Qing license check.
	private void doThemeSquareAndAnalysisEntrance(HttpServletRequest request, HttpServletResponse response, String htmlName) {
		if(isUpgrading(request, response)){
			return;
		}

		try {
			checkLicense();
			this.doThemeSquareAndAnalysisEntranceWithoutLicense(request, response, htmlName);
		} catch (Exception e) {
			handlerExceptionForClosable(request, response, e);
		}
	}
	
	// Checks replicated login and theme permission, then redirects. The caller must have checked
	// licenses already, since this helper checks none.
	private void doThemeSquareAndAnalysisEntranceWithoutLicense(HttpServletRequest request, HttpServletResponse response, String htmlName) throws QingLicenseException, IOException {
		LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
		
		String themeId = request.getParameter(THEME_Id);
		byte[] result = (byte[])QingMServiceDispatcher.dispatch(DEFAULT_APP_ID, "QingService", CHECK_THEME_PERMISSION, new Object[] { themeId });
		String res = new String(result, Charset.forName("utf-8"));
		Map<String,Object> resultMap = (Map<String,Object>) JsonUtil.decodeFromString(res, Map.class);
		if(resultMap.containsKey("errorCode")){
			ResponseErrorWrap responseErrorWrap = JsonUtil.decodeFromString(res, ResponseErrorWrap.class);
			this.handlerError(request, response, String.valueOf(responseErrorWrap.getErrorCode()), responseErrorWrap.getErrorMessage());
		} else {
			String title = request.getParameter(TITLE);
			ISafetyURL safetyURL = this.createSafetyURL(request, title, htmlName);

			// Each open gets a fresh tag, and the theme id doubles as the bizTag.
			String tag = UUID.randomUUID().toString();
			String themeName = request.getParameter(THEME_NAME);
			String isPreset = request.getParameter(IS_PRESET);
			safetyURL.appendParamToUrl(TAG, tag);
			safetyURL.appendParamToUrl(THEME_Id, themeId);
			safetyURL.appendParamToUrl(BIZ_TAG, themeId);
			safetyURL.appendParamToUrl(THEME_NAME, themeName);
			safetyURL.appendParamToUrl(IS_PRESET, isPreset);
			safetyURL.sendRedirect(response);
		}
	}
	
	/**
	 * 主题执行地址
	 */
	public void doDashboardEntrance(HttpServletRequest request, HttpServletResponse response) {
		if(isUpgrading(request, response)){
			return;
		}
		
		String dsbId = request.getParameter(DASHBOARD_ID);
		String isPreset = request.getParameter(IS_PRESET);
		try {
			checkLicense();
			LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
			
			// The dashboard id is validated through the same theme permission service used for
			// themes.
			byte[] result = (byte[])QingMServiceDispatcher.dispatch(DEFAULT_APP_ID, "QingService", CHECK_THEME_PERMISSION, new Object[] { dsbId });
			String res = new String(result, Charset.forName("utf-8"));
			Map<String,Object> resultMap = (Map<String,Object>) JsonUtil.decodeFromString(res, Map.class);
			if(resultMap.containsKey("errorCode")){
				ResponseErrorWrap responseErrorWrap = JsonUtil.decodeFromString(res, ResponseErrorWrap.class);
				this.handlerError(request, response, String.valueOf(responseErrorWrap.getErrorCode()), responseErrorWrap.getErrorMessage());
			}
			else{
				String title = request.getParameter(TITLE);
				ISafetyURL safetyURL = this.createSafetyURL(request, title, QING_THEME_DASHBOARD_HTML);
				safetyURL.appendParamToUrl(DASHBOARD_ID, dsbId);
				safetyURL.appendParamToUrl(IS_PRESET, isPreset);
				safetyURL.sendRedirect(response);
			}
		} catch (Exception e) {
			handlerExceptionForClosable(request, response, e);
		}
	}
	


	/**
	 * 处理分析中心入口
	 * 
	 * @param request
	 * @param response
	 */
	public void doAnalysisCenterEntrance(HttpServletRequest request, HttpServletResponse response) {
		if(isUpgrading(request, response)){
			return;
		}
		
		try {
			// Checks only replicated login, with no license check.
			LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
			
			ISafetyURL safetyURL = this.createSafetyURL(request,
					Messages.getMLS(QING_ANALYSIS_CENTER_ID, "轻分析中心", Messages.ProjectName.QING_WEBACTIONS), QING_ANALYSISCENTER_HTML);
			safetyURL.sendRedirect(response);
		} catch (Exception e) {
			handlerException(request, response, e);
		}
	}

	// ***************** 针对普通展现的发布 ********************************/

	/**
	 * 处理发布内容执行入口
	 * 
	 * @param request
	 * @param response
	 */
	public void doPublishEntrance(HttpServletRequest request, HttpServletResponse response) {
		if(isUpgrading(request, response)){
			return;
		}
		
		try {
			String publishId = request.getParameter(PUBLISH_ID);
			
			// The app id is normalised for the license check only. The later publish lookup reads
			// appID from the request itself.
			final String appId = getCurrentAppId(request.getParameter(APP_ID));
			
			checkLicenseForPublish(appId, publishId);
			//校验租户空间和账号id
			LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
			
			Map<String, Object> publishInfoMap = getRuntimePublishInfoAndCheckPerm(request, response);

			// A null publishInfoMap means an error was already written, and the redirect helper
			// then does nothing.
			sendRedirectToPublishEntrance(request, response, publishInfoMap);

		} catch (Exception e) {
			handlerException(request, response, e);
		}
	}
	
	public void doWorkbenchPublishEntrance(HttpServletRequest request, HttpServletResponse response) {
		if(isUpgrading(request, response)){
			return;
		}
		
		try {
			String publishId = request.getParameter(PUBLISH_ID);
			
			final String appId = getCurrentAppId(request.getParameter(APP_ID));
			
			checkLicenseForPublish(appId, publishId);
			//校验租户空间和账号id
			LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
			
			// Same as the normal publish entrance except for the workbench-specific lookup and
			// error page.
			Map<String, Object> publishInfoMap = getRuntimePublishInfoAndCheckPermForWorkbench(request, response);

			sendRedirectToPublishEntrance(request, response, publishInfoMap);

		} catch (Exception e) {
			// Failures go to the workbench error page, not the generic one.
			this.handlerExceptionWithErrorURL(request, response, "workbench-error.html", e);
		}
	}
	
    // Same as getRuntimePublishInfoAndCheckPerm, but a failed lookup goes to the workbench error
    // page. It still returns null after writing that error, and callers must then stop.
    private Map<String, Object> getRuntimePublishInfoAndCheckPermForWorkbench(HttpServletRequest request, HttpServletResponse response) {
        String publishId = request.getParameter(PUBLISH_ID);
        String appId = request.getParameter(APP_ID);
        if (appId == null) {
            appId = DEFAULT_APP_ID;
        }
        byte[] result = (byte[]) QingMServiceDispatcher.dispatch(appId, "QingService", GET_RUNTIME_PUBLISH_INFO, new Object[] { publishId });
        
        String res = new String(result, Charset.forName("utf-8"));
        Map<String, Object> resultMap = (Map<String, Object>) JsonUtil.decodeFromString(res, Map.class);
        if (resultMap.containsKey("errorCode")) {
            ResponseErrorWrap responseErrorWrap = JsonUtil.decodeFromString(res, ResponseErrorWrap.class);
            this.handlerErrorForWorkbench(request, response, String.valueOf(responseErrorWrap.getErrorCode()), responseErrorWrap.getErrorMessage());
            resultMap = null;
        }
        return resultMap;
    }
    
    // Builds the workbench error page with errorCode, errorMessage and the request's
    // publishSourceType. An IOException while redirecting is only logged.
    protected final void handlerErrorForWorkbench(HttpServletRequest request, HttpServletResponse response, String errorCode, String errorMessage) {
        try {
            String errorURL = "workbench-error.html";
            String title = Messages.getMLS(ERROR_PAGE_ID, "错误页面", Messages.ProjectName.QING_WEBACTIONS);
            ISafetyURL safetyURL = createSafetyURL(request, title, errorURL);
            safetyURL.appendParamToUrl("errorCode", errorCode);
            safetyURL.appendParamToUrl(ERROR_MESSAGE, errorMessage);
            safetyURL.appendParamToUrl(PUBLISH_SOURCE_TYPE, request.getParameter(PUBLISH_SOURCE_TYPE));
            safetyURL.sendRedirect(response);
        }
        catch (IOException e1) {
            LogUtil.error(e1.getMessage(), e1);
        }
    }

	// Checks the publish license but, unlike doPublishEntrance, runs no replicated-login check
	// before opening.
	public void doPublishedEmailEntrance(HttpServletRequest request, HttpServletResponse response) {
		if(isUpgrading(request, response)){
			return;
		}
		
		try {
			String publishId = request.getParameter(PUBLISH_ID);
			checkLicenseForPublish(DEFAULT_APP_ID, publishId);
			
			Map<String, Object> publishInfoMap = getRuntimePublishInfoAndCheckPerm(request, response);

			sendRedirectToPublishEntrance(request, response, publishInfoMap);
			
		} catch (Exception e) {
			this.handlerException(request, response, e);
		}
	}
	
	private void sendRedirectToPublishEntrance(HttpServletRequest request, HttpServletResponse response, Map<String, Object> publishInfoMap) throws Exception{
		if(null!=publishInfoMap){
			String publishId = request.getParameter(PUBLISH_ID);
			String timedPush = request.getParameter(EMAIL_TIMED_PUSH_SCENE);
			String openFrom = request.getParameter(OPEN_FROM);
			ISafetyURL safetyURL = null;
			
			// Each of these data keys must be present, because a missing one throws on toString
			// and the caller's exception handler takes over.
			Map<String,Object> data = (Map<String,Object>)publishInfoMap.get("data");

			String publishName = data.get(PUBLISH_NAME).toString();
			String publishSourceType = data.get(PUBLISH_SOURCE_TYPE).toString();
			String publishTargetType = data.get(PUBLISH_TARGET_TYPE).toString();
			String haveToCarryData = data.get(HAVE_TO_CARRY_DATA).toString();
			String isPreset = data.get(IS_PRESET).toString();
			String tagId = data.get(TAG_ID).toString();
			// Target type "6" sends subject and bill sources to the email analysis page, and
			// dashboards to the dashboard page with the anonymous-view flag. Any other source
			// leaves safetyURL null, so nothing is sent.
			if ("6".equals(publishTargetType)) {	// 邮件发布
				String isAnonymousView = data.get(IS_ANONYMOUS_VIEW).toString();
				if (SUBJECT.equals(publishSourceType) || BILL.equals(publishSourceType)) {
					safetyURL = this.createSafetyURL(request, publishName, QING_PUBLISH_EMAIL_ANALYSIS_HTML);
					safetyURL.appendParamToUrl(TAG, UUID.randomUUID().toString());
					safetyURL.appendParamToUrl(PUBLISH_ID, publishId);
					safetyURL.appendParamToUrl(BIZ_TAG, publishId);
					safetyURL.appendParamToUrl(PUBLISH_SOURCE_TYPE, publishSourceType);
					safetyURL.appendParamToUrl(HAVE_TO_CARRY_DATA, haveToCarryData);
					safetyURL.appendParamToUrl(IS_ANONYMOUS_VIEW, isAnonymousView);
					safetyURL.appendParamToUrl(EMAIL_TIMED_PUSH_SCENE, timedPush);
				} else if (DASHBOARD.equals(publishSourceType)) {
					safetyURL = this.createSafetyURL(request, publishName, QING_PUBLISH_DASHBOARD_HTML);
					safetyURL.appendParamToUrl(PUBLISH_ID, publishId);
					safetyURL.appendParamToUrl(PUBLISH_TARGET_TYPE, publishTargetType);
					safetyURL.appendParamToUrl(PUBLISH_SOURCE_TYPE, publishSourceType);
					safetyURL.appendParamToUrl(HAVE_TO_CARRY_DATA, haveToCarryData);
					safetyURL.appendParamToUrl(IS_ANONYMOUS_VIEW, isAnonymousView);
					safetyURL.appendParamToUrl(EMAIL_TIMED_PUSH_SCENE, timedPush);

				}
			} else {
				// For other target types: dashboards and subject or bill sources get their own
				// pages, and extreports are opened by openExtReport. That method does its own
				// redirect and leaves safetyURL null.
				if (DASHBOARD.equals(publishSourceType)) {
					safetyURL = this.createSafetyURL(request, publishName, QING_PUBLISH_DASHBOARD_HTML);
					safetyURL.appendParamToUrl(PUBLISH_ID, publishId);
					safetyURL.appendParamToUrl(PUBLISH_TARGET_TYPE, publishTargetType);
					safetyURL.appendParamToUrl(HAVE_TO_CARRY_DATA, haveToCarryData);
					safetyURL.appendParamToUrl(IS_PRESET, isPreset);
					safetyURL.appendParamToUrl(EMAIL_TIMED_PUSH_SCENE, timedPush);
				} else if (SUBJECT.equals(publishSourceType) || BILL.equals(publishSourceType)) {
					safetyURL = this.createSafetyURL(request, publishName, QING_PUBLISH_ANALYSIS_HTML);
					safetyURL.appendParamToUrl(TAG, UUID.randomUUID().toString());
					safetyURL.appendParamToUrl(PUBLISH_ID, publishId);
					safetyURL.appendParamToUrl(BIZ_TAG, publishId);
					safetyURL.appendParamToUrl(PUBLISH_SOURCE_TYPE, publishSourceType);
					safetyURL.appendParamToUrl(HAVE_TO_CARRY_DATA, haveToCarryData);
					safetyURL.appendParamToUrl(IS_PRESET, isPreset);
					safetyURL.appendParamToUrl(PUBLISH_TARGET_TYPE, publishTargetType);
					safetyURL.appendParamToUrl(EMAIL_TIMED_PUSH_SCENE, timedPush);
					safetyURL.appendParamToUrl(OPEN_FROM, openFrom);
				}else if (EXTREPORT.equals(publishSourceType)) {
					this.openExtReport(request, response, publishId, tagId, publishName, publishTargetType);
				}
			}
			// A null URL means either no branch matched or openExtReport already answered.
			if(safetyURL!=null){
				safetyURL.sendRedirect(response);
			}
		}
	}

	public void doExtreportEntrance(HttpServletRequest request, HttpServletResponse response) {
		String publishId = request.getParameter(PUBLISH_ID);
		String extReportId = request.getParameter(EXTREPORT_ID);
		String extReportName = request.getParameter(EXTREPORT_NAME);
		try {
            String publishTargetType = request.getParameter(PUBLISH_TARGET_TYPE);
            // With a publish target type the report is opened as a publish, and its report id is
            // replaced by the publish's tagId. Without one, only the report license is checked and
            // the ids come from the request.
            if(null != publishTargetType){
				final String appId = getCurrentAppId(request.getParameter(APP_ID));

				checkLicenseForPublish(appId, publishId);

				// The replicated-login check runs only when exhibitionScene is present and does
				// not contain "mobile".
				if (null == request.getParameter(EXHIBITION_SCENE)
						|| request.getParameter(EXHIBITION_SCENE).contains("mobile")) {
				} else {
					//校验租户空间和账号id
					LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
				}

				byte[] result = (byte[])QingMServiceDispatcher.dispatch(appId, "QingService", GET_RUNTIME_PUBLISH_INFO, new Object[] { publishId });
				String res = new String(result, Charset.forName("utf-8"));
				Map<String, Object> resultMap = (Map<String,Object>) JsonUtil.decodeFromString(res, Map.class);
				ISafetyURL safetyURL = null;
				if (resultMap.containsKey("errorCode")) {
					// Lookup errors go through handlerExtreportError, so card and widget scenes
					// keep their card layout.
					this.handlerExtreportError(request, response, extReportName, resultMap.get("errorCode").toString(), "");
					return;
				}
				Map<String,Object> data = (Map<String,Object>)resultMap.get("data");
				extReportId = data.get(TAG_ID).toString();
            } else {
                checkQingReportLicense();
            }
			openExtReport(request, response, publishId, extReportId, extReportName, publishTargetType);
		}catch (Exception e) {
			Exception exception = e;
			if (!(exception instanceof AbstractQingException)) {
				exception = new RemoteCallFailException(e);
			}
			// The error code comes from the Qing exception, which wraps the original if needed,
			// and feeds the extreport error page.
			String errorCode = String.valueOf(((AbstractQingException) exception).getErrorCode());
			this.handlerExtreportError(request, response, extReportName, errorCode, exception.getMessage());
		}
	}
	
	private void openExtReport(HttpServletRequest request, HttpServletResponse response, String publishId,
			String extReportId, String extReportName, String publishTargetType) {
		Map<String,String> parameters = new HashMap<>();
		// A missing or non-"true" isHyperlink parses as false and is sent as the literal "false".
		boolean isHyperlink = Boolean.parseBoolean(request.getParameter(IS_HYPER_LINK));
		String paramCacheId = request.getParameter(PARAM_CACHE_ID);
		String paramValues = request.getParameter(PARAM_VALUES);
		
		parameters.put(EXTREPORT_ID, extReportId);
		parameters.put(IS_HYPER_LINK, isHyperlink ? TRUE : FALSE);

		try {
			QingContext qingContext = new QingIntegratedContext();
			if(StringUtils.isNotBlank(paramValues)) {
				// Non-blank paramValues replace the request's paramCacheId with a freshly cached
				// id, and a failure there falls into the Throwable handler.
				paramCacheId = this.cacheParamValues(qingContext, paramValues);
			}
			// initExtReport and the redirect receive the id produced by cacheParamValues, else the
			// paramCacheId from the request.
			parameters.put(PARAM_CACHE_ID, paramCacheId);
			
			byte[] data = (byte[])QingWebRequestDispatcher.synDispatcher(qingContext, QING_REPORT_APPID,
					"/qing_rpt/runtime.do",INIT_EXTREPORT_METHOD, new Object[]{ parameters});
			// An empty reply counts as success. Only a Double "errorCode" stops the flow; for
			// example, 1001.0 becomes the code "1001".
			if (data != null && data.length > 0) {
				String res = new String(data, StandardCharsets.UTF_8);
				Map<String, Object> resultMap = (Map<String, Object>) JsonUtil.decodeFromString(res, Map.class);
				Object errCodeObj = resultMap.get("errorCode");
					if (errCodeObj instanceof  Double) {
					String errorCode = String.valueOf(((Double) errCodeObj).intValue());
					Object errorMsg = resultMap.get(ERROR_MESSAGE);
					this.handlerExtreportError(request, response, extReportName, errorCode, errorMsg == null ? "" : String.valueOf(errorMsg));
					return;
				}
			}

			// Any exhibitionScene value selects the card runtime page with the full parameter set.
			// Without one, the plain runtime page gets schemaBiztagId set to the publishId.
			if (null != request.getParameter(EXHIBITION_SCENE)) {
				ISafetyURL safetyURL = this.createSafetyURL(request, extReportName, EXTREPORT_RUNTIME_HTML_CARD);
				safetyURL.appendParamToUrl(EXHIBITION_SCENE, request.getParameter(EXHIBITION_SCENE));
				safetyURL.appendParamToUrl(PUBLISH_ID, publishId);
				safetyURL.appendParamToUrl(EXTREPORT_ID, extReportId);
				safetyURL.appendParamToUrl(EXTREPORT_NAME, extReportName);
				safetyURL.appendParamToUrl(PARAM_CACHE_ID, paramCacheId);
				safetyURL.appendParamToUrl(APP_ID, QING_REPORT_APPID);
				safetyURL.appendParamToUrl(PUBLISH_TARGET_TYPE, publishTargetType);
				safetyURL.appendParamToUrl(IS_HYPER_LINK, isHyperlink ? TRUE : FALSE);
				safetyURL.appendParamToUrl(HYPER_LINK_LEVEL, request.getParameter(HYPER_LINK_LEVEL));
				safetyURL.appendParamToUrl(EXTREPORT_WIDGET_ID, request.getParameter(EXTREPORT_WIDGET_ID));
				// A schemaBiztagId from the request is forwarded only when non-empty.
				String schemaBiztagId = request.getParameter("schemaBiztagId");
				if (!StringUtils.isEmpty(schemaBiztagId)) {
					safetyURL.appendParamToUrl("schemaBiztagId", schemaBiztagId);
				}
				
				if (StringUtils.isNotBlank(request.getParameter(IS_FULL_SCREEN))) {
					safetyURL.appendParamToUrl(IS_FULL_SCREEN, request.getParameter(IS_FULL_SCREEN));
				}
				
				// 有分享目标且仪表板发布目标类型为6时，禁用方案编辑
				String sharingTargetId = request.getParameter(SHARING_TARGET_ID);
				String dsbPublishTargetType = request.getParameter("dsbPublishTargetType");
				// The "6" here comes from the request's dsbPublishTargetType, not from the
				// report's own publishTargetType.
				if (!StringUtils.isEmpty(sharingTargetId) && "6".equals(dsbPublishTargetType)) {
					safetyURL.appendParamToUrl(HAS_SCHEME_EDIT_PERM, FALSE);
				}
				
				safetyURL.appendParamToUrl(ACCESS_TOKEN, RequestContext.get().getGlobalSessionId());
				
				safetyURL.appendParamToUrl(APP_TYPE, request.getParameter(APP_TYPE));
				
				safetyURL.sendRedirect(response);
			} else {
				ISafetyURL safetyURL = this.createSafetyURL(request, extReportName, EXTREPORT_RUNTIME_HTML);
				safetyURL.appendParamToUrl(PUBLISH_ID, publishId);
				safetyURL.appendParamToUrl(EXTREPORT_ID, extReportId);
				safetyURL.appendParamToUrl(PARAM_CACHE_ID, paramCacheId);
				safetyURL.appendParamToUrl(APP_ID, QING_REPORT_APPID);
				safetyURL.appendParamToUrl(PUBLISH_TARGET_TYPE, publishTargetType);
				safetyURL.appendParamToUrl("schemaBiztagId", publishId);
				safetyURL.sendRedirect(response);
			}
		} catch (Throwable e) {
			handlerException(request, response, e);
		}
	}

	/**
	 * 缓存参数
	 */
	private String cacheParamValues(QingContext qingContext, String paramValues) throws Exception {
		// Returns null for blank input or an empty reply. An error reply throws
		// AbstractQingException carrying the service code and message, and otherwise the "data"
		// string is the cache id.
		Map<String,String> parameters = new HashMap<String,String>(1);

		String paramCacheId = null;

		if(StringUtils.isNotBlank(paramValues)){
			parameters.put(PARAM_VALUES, paramValues);

			byte[] data = (byte[])QingWebRequestDispatcher.synDispatcher(qingContext, QING_REPORT_APPID,
					"/qing_rpt/runtime.do", CACHE_PARAM_VALUES, new Object[]{ parameters});
			if (data != null && data.length > 0) {
				Map<String, Object> resultMap = (Map<String, Object>) JsonUtil.decodeFromString(new String(data, StandardCharsets.UTF_8), Map.class);
				Object errCodeObj = resultMap.get("errorCode");
				// As in openExtReport, only a Double error code is recognised.
				if (errCodeObj instanceof Double) {
					int errorCode = ((Double) errCodeObj).intValue();
					String errorMsg = (String)resultMap.get(ERROR_MESSAGE);
					throw new AbstractQingException(errorMsg, errorCode);
				}
				paramCacheId = (String) resultMap.get("data");
			}
		}

		return paramCacheId;
	}
	
	/**
	 * 处理发布内容编辑入口
	 *
	 * @param request
	 * @param response
	 */
	public void doPublishContentEditEntrance(HttpServletRequest request, HttpServletResponse response) {
		if(isUpgrading(request, response)){
			return;
		}

		try {
			// Failures from license, login or remote calls inside the helper all reach
			// handlerException here.
			sendRedirectToPublishContentEditEntrance(request, response);
		} catch (Exception e) {
			this.handlerException(request, response, e);
		}
	}
	
	private void sendRedirectToPublishContentEditEntrance(HttpServletRequest request, HttpServletResponse response ) throws IOException, AbstractQingException{
		String publishId = request.getParameter(PUBLISH_ID);
		checkLicenseForPublish(DEFAULT_APP_ID, publishId);

		//校验租户空间和账号id
		LoginUtil.checkReplicatedLogin(new QingIntegratedContext());

		// Uses the edit-schema lookup, which returns schemaId and schemaType, rather than the
		// runtime publish info.
		byte[] result = (byte[])QingMServiceDispatcher.dispatch(DEFAULT_APP_ID, "QingService", GET_PUBLISH_INFO_FOR_EDIT_SCHEMA_METHOD, new Object[] { publishId });
		String res = new String(result, Charset.forName("utf-8"));
		Map<String, Object> resultMap = (Map<String, Object>) JsonUtil.decodeFromString(res, Map.class);
		if(resultMap.containsKey("errorCode")){
			ResponseErrorWrap responseErrorWrap = JsonUtil.decodeFromString(res, ResponseErrorWrap.class);
			this.handlerError(request, response, String.valueOf(responseErrorWrap.getErrorCode()), responseErrorWrap.getErrorMessage());
			return;
		}

		Map<String, String> publishInfo = (Map<String, String>)resultMap.get("data");
		String schemaId = publishInfo.get(SCHEMA_ID);
		String title = request.getParameter(TITLE);
		ISafetyURL safetyURL = this.createSafetyURL(request, title, QING_PUBLISH_EDITCONTENT_HTML);
		safetyURL.appendParamToUrl(TAG, UUID.randomUUID().toString());
		safetyURL.appendParamToUrl(PUBLISH_ID, publishId);
		// The edit page's bizTag is the schema id, not the publish id as on the runtime pages.
		safetyURL.appendParamToUrl(BIZ_TAG, schemaId);
		safetyURL.appendParamToUrl(SCHEMA_ID, schemaId);
		safetyURL.appendParamToUrl(SCHEMA_TYPE, publishInfo.get(SCHEMA_TYPE));
		safetyURL.appendParamToUrl(PUBLISH_SOURCE_TYPE, publishInfo.get(PUBLISH_SOURCE_TYPE));
		safetyURL.appendParamToUrl(PUBLISH_TARGET_TYPE, publishInfo.get(PUBLISH_TARGET_TYPE));

		//轻应用订阅调用
		safetyURL.appendParamToUrl(FROM_PAGE_ID, request.getParameter(FROM_PAGE_ID));
		safetyURL.appendParamToUrl(LAPP_ID, request.getParameter(LAPP_ID));
		safetyURL.appendParamToUrl(LAPP_USER_TYPE, request.getParameter(LAPP_USER_TYPE));
		safetyURL.appendParamToUrl(SUBSCRIBE_KEY, request.getParameter(SUBSCRIBE_KEY));
		// The caller's currentPageClientId is renamed to fromPageClientId, so the edit page can
		// address the page that opened it.
		safetyURL.appendParamToUrl(FROM_PAGE_CLIENT_ID, request.getParameter(CURRENT_PAGE_CLIENT_ID));

		safetyURL.appendParamToUrl(HAVE_TO_CARRY_DATA, publishInfo.get(HAVE_TO_CARRY_DATA));
		safetyURL.sendRedirect(response);
	}
	
	/**
	 * 处理定时推送内容编辑入口
	 *
	 * @param request
	 * @param response
	 */
	public void doTimedPushContentEditEntrance(HttpServletRequest request, HttpServletResponse response) {
		if(isUpgrading(request, response)){
			return;
		}
		
		try {
			String pushTarget = request.getParameter(PUSH_TARGET);
			String configId = request.getParameter(CONFIG_ID);

			// The license is checked by push target and config id, before the login check.
			checkLicenseForPush(pushTarget, configId);

			//校验租户空间和账号id
			LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
			
			sendRedirectToTimedPushContentEditEntrance(request, response);
		} catch (Exception e) {
			this.handlerException(request, response, e);
		}
	}
	
	private void sendRedirectToTimedPushContentEditEntrance(HttpServletRequest request, HttpServletResponse response ) throws IOException{
		String pushTarget = request.getParameter(PUSH_TARGET);
		String configId = request.getParameter(CONFIG_ID);
		
		String title = request.getParameter(TITLE);
		ISafetyURL safetyURL = this.createSafetyURL(request, title, QING_PUBLISH_EDITCONTENT_HTML);
		safetyURL.appendParamToUrl(TAG, UUID.randomUUID().toString());

		// An errorCode already present on the request short-circuits to the error page before any
		// ownership check.
		String error = request.getParameter("errorCode");
		if(!StringUtils.isBlank(error)){
			this.handlerError(request, response, error, "");
			return;
		}
		
		String schemaType = request.getParameter(SCHEMA_TYPE);
		// pushTarget must be present, since equals is called on it. A target other than lapp or
		// email skips ownership checks and forwards schemaType as received.
		if(pushTarget.equals(LAPP)){
			Map<String,Object> resultMap = this.handlerQingMServiceDispatcher(DEFAULT_APP_ID, "QingService", CHECK_LAPP_PUSH_OWNERSHIP_METHOD, new Object[] { configId });
			if(resultMap.containsKey("errorCode")){
				this.handlerError(request, response, resultMap.get("errorCode").toString(), "");
				return;
			}
			// The ownership flag is unboxed, so the service must return a non-null Boolean in
			// "data".
			Boolean haveAuthority = (Boolean)resultMap.get("data");
			if(!haveAuthority){
				this.handlerError(request, response, "noPermission", "");
				return;
			}
			safetyURL.appendParamToUrl(MANAGE_TYPE, LAPP_TIMED_PUSH);
			safetyURL.appendParamToUrl(PUSH_TARGET_TYPE, request.getParameter(PUSH_TARGET_TYPE));
			// Lightapp schema codes map "0" to longer, "1" to square and "2" to dashboard. Any
			// other code passes through unchanged.
			if ("0".equals(schemaType)) {
				schemaType = LONGER;
			} else if ("1".equals(schemaType)) {
				schemaType = SQUARE;
			} else if ("2".equals(schemaType)) {
				schemaType = DASHBOARD;
			}
		}else if(pushTarget.equals(EMAIL)){
			Map<String,Object> resultMap = this.handlerQingMServiceDispatcher(DEFAULT_APP_ID, "QingService", CHECK_EMAIL_PUSH_OWNERSHIP_METHOD, new Object[] { configId });
			if(resultMap.containsKey("errorCode")){
				this.handlerError(request, response, resultMap.get("errorCode").toString(), "");
				return;
			}
			Boolean haveAuthority = (Boolean)resultMap.get("data");
			if(!haveAuthority){
				this.handlerError(request, response, "noPermission", "");
				return;
			}
			safetyURL.appendParamToUrl(MANAGE_TYPE, EMAIL_TIMED_PUSH);
            // The publishSourceType parameter must be present here. A dashboard source forces the
            // dashboard schema type, and otherwise only "0" is mapped to longer.
            String publishSourceType = request.getParameter(PUBLISH_SOURCE_TYPE);
			safetyURL.appendParamToUrl(PUBLISH_SOURCE_TYPE, publishSourceType);
            if (publishSourceType.equals(DASHBOARD)) {
                schemaType = DASHBOARD;
            } else if ("0".equals(schemaType)) {
                schemaType = LONGER;
            }
		}
		safetyURL.appendParamToUrl(SCHEMA_TYPE, schemaType);
		safetyURL.appendParamToUrl(CONFIG_ID, configId);
		safetyURL.sendRedirect(response);
	}
	
	/**
	 * 主题执行地址
	 */
	public void doPublishedDashboardAnalysisEntrance(HttpServletRequest request, HttpServletResponse response) {
		if(isUpgrading(request, response)){
			return;
		}
		
		try {
			String dsbPublishId = request.getParameter(PUBLISH_ID);

			checkLicenseForPublish(DEFAULT_APP_ID, dsbPublishId);

			//校验租户空间和账号id
			LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
			
			Map<String, Object> resultMap = getRuntimePublishInfoAndCheckPerm(request, response);
			if(null == resultMap){
				return;
			}
			
			String ref = request.getParameter(REFERENCE);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(PUBLISH_ID, dsbPublishId);
			params.put(REFERENCE, ref);
			// Resolves the dashboard reference ref within the dashboard publish, giving the
			// referenced publish, theme and schema keys.
			resultMap = this.handlerQingMServiceDispatcher(DEFAULT_APP_ID, "QingService", GET_PUBLISH_DSB_REF_INFO_METHOD, new Object[] { params });
			
			if(resultMap.containsKey("errorCode")){
				String errorCode = resultMap.get("errorCode").toString();
				// On an error reply, errorMessage must also be present, since toString is called
				// on it.
				String errorMessage = resultMap.get(ERROR_MESSAGE).toString();
				this.handlerError(request, response, errorCode, errorMessage);
				return;
			}
			
			Map<String,String> data = (Map<String,String>)resultMap.get("data");

			String title = request.getParameter(TITLE);
			ISafetyURL safetyURL = this.createSafetyURL(request, title, QING_PUBLISH_DASHBOARD_ANALYSIS_HTML);
			String tag = request.getParameter(TAG);
			if(tag == null){
				tag = UUID.randomUUID().toString();
			}
			
			String refUid = data.get(REFERENCE_UUID);
			
			safetyURL.appendParamToUrl(TAG, tag);
			// dsbPublishId is the dashboard's id from the request. The publishId appended later is
			// the referenced publish taken from the reference data.
			safetyURL.appendParamToUrl(DSB_PUBLISH_ID, dsbPublishId);
			safetyURL.appendParamToUrl(REFERENCE, ref);
			safetyURL.appendParamToUrl(REFERENCE_UUID, refUid);
			
			String schemaTag = data.get(REF_PK);
			// The reference's refPK is forwarded as schemaTag.
			safetyURL.appendParamToUrl(SCHEMA_TAG, schemaTag);

			String themeId = data.get(THEME_Id);
			String themeName = data.get(THEME_NAME);
			safetyURL.appendParamToUrl(THEME_Id, themeId);
			safetyURL.appendParamToUrl(THEME_NAME, themeName);
			
			String bizTag = data.get(BIZ_TAG);
			safetyURL.appendParamToUrl(BIZ_TAG, bizTag);

			String publishSourceType = data.get(PUBLISH_SOURCE_TYPE);
			safetyURL.appendParamToUrl(PUBLISH_SOURCE_TYPE, publishSourceType);
			
			String haveToCarryData = data.get(HAVE_TO_CARRY_DATA);
			safetyURL.appendParamToUrl(HAVE_TO_CARRY_DATA, haveToCarryData);

			String isPreset = data.get(IS_PRESET);
			safetyURL.appendParamToUrl(IS_PRESET, isPreset);
			
			String publishTargetType = data.get(PUBLISH_TARGET_TYPE);
			safetyURL.appendParamToUrl(PUBLISH_TARGET_TYPE,publishTargetType);
			
			String publishId = data.get(PUBLISH_ID);
			safetyURL.appendParamToUrl(PUBLISH_ID,publishId);
			
			String timedPush = request.getParameter(EMAIL_TIMED_PUSH_SCENE);
			safetyURL.appendParamToUrl(EMAIL_TIMED_PUSH_SCENE, timedPush);

			safetyURL.appendParamToUrl(OPEN_FROM, request.getParameter(OPEN_FROM));
			
			safetyURL.sendRedirect(response);
		} catch (Exception e) {
			handlerException(request, response, e);
		}
	}
	
	public void doMapManageEntrance(HttpServletRequest request, HttpServletResponse response) {
		if(isUpgrading(request, response)){
			return;
		}

		// The map permission is checked before the license and login checks, and outside the try,
		// so exceptions from this call are not turned into error pages here.
		Map<String,Object> resultMap = this.handlerQingMServiceDispatcher(DEFAULT_APP_ID, "QingService", CHECK_MAP_PERMISSION, new Object[] { 
			});
		if(resultMap.containsKey("errorCode")){
			this.handlerError(request, response, resultMap.get("errorCode").toString(), "");
			return;
		}
		Boolean haveAuthority = (Boolean)resultMap.get("data");
		// The unboxing requires a non-null Boolean in "data".
		if(!haveAuthority){
			this.handlerError(request, response, "noPermission", "");
		}else{
			try {
				checkLicense();

				LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
				
				ISafetyURL safetyURL = this.createSafetyURL(request,
						Messages.getMLS(MAP_HOME_PAGE_ID, "地图库首页", Messages.ProjectName.QING_WEBACTIONS), QING_MAP_MANAGE_HTML);
				safetyURL.sendRedirect(response);
			} catch (Exception e) {
				handlerExceptionForClosable(request, response, e);
			}
		}
	}
	
	public void doMapDesignerEntrance(HttpServletRequest request, HttpServletResponse response) {
		if(isUpgrading(request, response)){
			return;
		}
		
		// mapId and isUser are read before the try and forwarded to the designer unchanged.
		String mapId = request.getParameter(MAP_ID);
		String isUser = request.getParameter(IS_USER);
		try {
			checkLicense();

			LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
			
			String title = request.getParameter(TITLE);
			ISafetyURL safetyURL = this.createSafetyURL(request, title, QING_MAP_DESIGNER_HTML);
			safetyURL.appendParamToUrl(MAP_ID, mapId);
			safetyURL.appendParamToUrl(IS_USER, isUser);
			
			safetyURL.sendRedirect(response);
		} catch (Exception e) {
			handlerExceptionForClosable(request, response, e);
		}
	}
	
	public void doImportQHFEntrance(HttpServletRequest request, HttpServletResponse response) {
		if(isUpgrading(request, response)){
			return;
		}

		try {
			checkLicense();
			
			String fileName = request.getParameter(FILE_NAME);
			// Performs the import of the named file and returns a tag and scene type for the
			// import page.
			Map<String,Object> resultMap = this.handlerQingMServiceDispatcher(DEFAULT_APP_ID, "QingService", DO_IMPORT, new Object[] { 
						fileName});

			if(resultMap.containsKey("errorCode")){
				String errorCode = resultMap.get("errorCode").toString();
				// String.valueOf turns a missing message into the text "null".
				String errorMessage = String.valueOf(resultMap.get(ERROR_MESSAGE));
				this.handlerError(request, response, errorCode, errorMessage);
			} else {
				Map<String, String> dataMap = (Map<String, String>)resultMap.get("data");
				ISafetyURL safetyURL = this.createSafetyURL(request,
						Messages.getMLS(IMPORT_QHF_ID, "全信息模板导入", Messages.ProjectName.QING_WEBACTIONS), QING_QHF_HTML);
				safetyURL.appendParamToUrl(TAG, dataMap.get(TAG));
				safetyURL.appendParamToUrl(SCENE_TYPE, dataMap.get(SCENE_TYPE));
				safetyURL.sendRedirect(response);
			}
		} catch (Exception e) {
			handlerException(request, response, e);
		}
	}
	
	public void doExhibitionQHFDmEntrance(HttpServletRequest request, HttpServletResponse response) {
		if(isUpgrading(request, response)){
			return;
		}

		try {
			checkLicense();
			// Only the license is checked before opening. The redirect helper forwards the
			// request's tag and title.
			sendRedirectToQHFDm(request, response);
		} catch (Exception e) {
			handlerException(request, response, e);
		}
	}
	
	public void doExhibitionQHFPublishedDsbAnalysisEntrance(HttpServletRequest request, HttpServletResponse response) {
		if(isUpgrading(request, response)){
			return;
		}

		try {
			checkLicense();
			
			// tag, dashboardUniqueId and ref are forwarded without any lookup or permission call.
			String tag = request.getParameter(TAG);
			String dashboardUniqueId = request.getParameter(DASHBOARD_UNIQUE_ID);
			String ref = request.getParameter(REFERENCE);
			
			String title = request.getParameter(TITLE);
			ISafetyURL safetyURL = this.createSafetyURL(request, title, QING_QHF_PUBLISHED_DSB_ANALYSIS_HTML);
			safetyURL.appendParamToUrl(TAG, tag);
			safetyURL.appendParamToUrl(DASHBOARD_UNIQUE_ID, dashboardUniqueId);
			safetyURL.appendParamToUrl(REFERENCE, ref);
			safetyURL.sendRedirect(response);
		} catch (Exception e) {
			handlerException(request, response, e);
		}
	}

	public void doManagementHandOverEntrance(HttpServletRequest request, HttpServletResponse response) {
		// The permission check runs before any upgrade or license check. doCommonEntrance performs
		// those afterwards.
		final String appId = getCurrentAppId(request.getParameter(APP_ID));
		Map<String, Object> resultMap = this.handlerQingMServiceDispatcher(appId, "QingService",
				CHECK_HANDOVER_MANAGE_PERMISSION_METHOD, new Object[] {});
		if (resultMap.containsKey("errorCode")) {
			this.handlerError(request, response, resultMap.get("errorCode").toString(), "");
			return;
		}
		Boolean haveAuthority = (Boolean) resultMap.get("data");
		if (!haveAuthority) {
			// The localized message comes from the shared web-actions bundle, not the Qing one.
			this.handlerError(request, response, "noHandOverPerm", Messages.getMLS("noHandOverPerm", "没有移交权限，请联系管理员分配权限", Messages.ProjectName.QING_SHARED_WEBACTIONS));
		} else {
			this.doCommonEntrance(request, response, QING_MANAGEMENT_HAND_OVER_HTML);
		}
	}

	/**
	 * 处理无代码统计卡片入口
	 *
	 * @param request
	 * @param response
	 */
	public void doNocodeCardEntrance(HttpServletRequest request, HttpServletResponse response) {

		if (isUpgrading(request, response)) {
			return;
		}

		String cardName = request.getParameter(CARD_NAME);
		String cardId = request.getParameter(CARD_ID);
		String cardScene = request.getParameter(CARD_SCENE);
		String title = Messages.getMLS(QING_NOCODE_CARD_ID, "无代码统计卡片-", Messages.ProjectName.QING_WEBACTIONS);
		// The URL is built outside the try. The catch appends error parameters to this same URL,
		// which already carries the card parameters, and redirects again.
		ISafetyURL safetyURL = this.createSafetyURL(request, title + cardName,
				"qing-nocode-card.html");
		safetyURL.appendParamToUrl(CARD_ID, cardId);
		safetyURL.appendParamToUrl(CARD_NAME, cardName);
		// cardScene is forwarded only when the parameter is present.
		if (cardScene != null) {
			safetyURL.appendParamToUrl(CARD_SCENE, cardScene);
		}
		try {
			String tag = UUID.randomUUID().toString();
			safetyURL.appendParamToUrl(TAG, tag);
			safetyURL.sendRedirect(response);
		}catch (Exception e) {
			Exception exception = e;
			if (!(e instanceof AbstractQingException)) {
				exception = new RemoteCallFailException(e);
			}
			safetyURL.appendParamToUrl("errorCode", "" + ((AbstractQingException) exception).getErrorCode());
			safetyURL.appendParamToUrl(ERROR_MESSAGE, exception.getMessage());
			safetyURL.appendParamToUrl(CARD_NAME, cardName);
			try {
				safetyURL.sendRedirect(response);
			} catch (IOException e1) {
				LogUtil.error(e1.getMessage(), e1);
			}
		}
	}

	private void sendRedirectToQHFDm(HttpServletRequest request, HttpServletResponse response ) throws IOException {
		String tag = request.getParameter(TAG);
		
		String title = request.getParameter(TITLE);
		// Redirects to the full-information template page with the request's tag and title. No
		// checks run here, so callers must check licenses first.
		ISafetyURL safetyURL = this.createSafetyURL(request, title, QING_QHF_DM_HTML);
		safetyURL.appendParamToUrl(TAG, tag);
		safetyURL.sendRedirect(response);
	}

	// Logs every failure, then redirects to the error page under the lightapp base URL. Non-Qing
	// errors are wrapped in IntegratedRuntimeException to get an error code, and an IOException on
	// that redirect is only logged.
	private final void handlerLappException(HttpServletRequest request, HttpServletResponse response, Throwable e) {
		LogUtil.error(e.getMessage(), e);
		try {
			String errorURL = getQingErrorUrl();

			ISafetyURL safetyURL = this.createLappSafetyURL(request, Messages.getMLS(ERROR_PAGE_ID, "错误页面", Messages.ProjectName.QING_WEBACTIONS), errorURL);
			if (!(e instanceof AbstractQingException)) {
				e = new IntegratedRuntimeException(e);
			}
			safetyURL.appendParamToUrl("errorCode", "" + ((AbstractQingException) e).getErrorCode());
			safetyURL.appendParamToUrl(ERROR_MESSAGE, e.getMessage());
			safetyURL.sendRedirect(response);
		} catch (IOException e1) {
			LogUtil.error(e1.getMessage(), e1);
		}
	}

	/**
	 * 获取发布运行时信息并检查权限
	 * @param request
	 * @param response
	 * @return
	 */
	private final Map<String, Object> getRuntimePublishInfoAndCheckPerm(HttpServletRequest request, HttpServletResponse response){
		// Returns the decoded lookup map, or null after writing an error page. Callers must stop
		// on null, because the response is already used. appID defaults to "qing" only when
		// absent.
		String publishId = request.getParameter(PUBLISH_ID);
		String appId = request.getParameter(APP_ID);
		if(appId == null){
			appId = DEFAULT_APP_ID;
		}

		byte[] result = (byte[])QingMServiceDispatcher.dispatch(appId, "QingService", GET_RUNTIME_PUBLISH_INFO, new Object[] { publishId });
		String res = new String(result, Charset.forName("utf-8"));
		Map<String, Object> resultMap = (Map<String,Object>)JsonUtil.decodeFromString(res, Map.class);
		if(resultMap.containsKey("errorCode")){
			ResponseErrorWrap responseErrorWrap = JsonUtil.decodeFromString(res, ResponseErrorWrap.class);
			this.handlerError(request, response, String.valueOf(responseErrorWrap.getErrorCode()), responseErrorWrap.getErrorMessage());
			resultMap = null;
		}
		return resultMap;
	}

	// Like createSafetyURL, but rooted at the path in the qing.lightapp.publishurl system
	// property.
	protected final ISafetyURL createLappSafetyURL(HttpServletRequest request, String title, String targetURL) {
		String path = System.getProperty("qing.lightapp.publishurl");
		return this.createSafetyURL(request, title, targetURL, path);
	}

	// Adds an encoded session token under the TOKEN_PREFIX parameter name to mobile card URLs.
	private static class EncryptAccessTokenURLAppender {
		/** 添加token */
		public static void appendParamToUrl(ISafetyURL baseURL) {
			try {
				String accessToken = RequestContext.get().getGlobalSessionId();
				// The token is the session id joined to the current millisecond time by "~~", then
				// Base64-encoded from UTF-8 bytes. For session "abc" at time 1000, "abc~~1000"
				// encodes to "YWJjfn4xMDAw".
				String value = accessToken + "~~" + System.currentTimeMillis();
				Base64.Encoder encoder = Base64.getEncoder();
				String encodeValue = encoder.encodeToString(value.getBytes("utf-8"));
				baseURL.appendParamToUrl(TOKEN_PREFIX, encodeValue);
			} catch (UnsupportedEncodingException e) {
				LogUtil.error(e.getMessage(), e);
			}
		}
	}

	public void doMacroDesignerEntrance(HttpServletRequest request, HttpServletResponse response) {
		final String appId = getCurrentAppId(request.getParameter(APP_ID));
		HashMap<String, String> params = new HashMap<String, String>();
		// The app id is passed both as dispatcher target and inside params, so the permission
		// service checks the right app.
		params.put(APP_ID, appId);
		Map<String,Object> resultMap = this.handlerQingMServiceDispatcher(appId, "QingService", CHECK_MACRO_PERMISSION_METHOD, new Object[] { params });
		if(resultMap.containsKey("errorCode")){
			this.handlerError(request, response, resultMap.get("errorCode").toString(), "");
			return;
		}
		Boolean haveAuthority = (Boolean)resultMap.get("data");
		// Without authority a "noPermission" error page is shown. With it, doCommonEntrance runs
		// its own upgrade, license and login checks.
		if(!haveAuthority){
			this.handlerError(request, response, "noPermission", "");
		}else{
			doCommonEntrance(request, response, QING_MACRO_DESIGNER_HTML);
		}
	}
	
	public void doResourceStatisticsEntrance(HttpServletRequest request, HttpServletResponse response) {
		if(isUpgrading(request, response)) {
			return;
	    }
		try {
			// Checks only the Qing license before opening resource statistics, with no login
			// check.
			checkLicense();
			String title = request.getParameter(TITLE);
			ISafetyURL safetyURL = this.createSafetyURL(request, title, QING_RESOURCE_STATISTICS_HTML);

			safetyURL.sendRedirect(response);
		} catch (Exception e) {
			handlerExceptionForClosable(request, response, e);
		}
	}
	
	public void doDBManageEntrance(HttpServletRequest request, HttpServletResponse response) {
		final String appId = getCurrentAppId(request.getParameter(APP_ID));
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(APP_ID, appId);
		// Same permission pattern as the macro designer, using the database-manage check.
		Map<String,Object> resultMap = this.handlerQingMServiceDispatcher(appId, "QingService", CHECK_DBMANAGE_PERMISSION_METHOD, new Object[] { params });
		if (resultMap.containsKey("errorCode")) {
			this.handlerError(request, response, resultMap.get("errorCode").toString(), "");
			return;
		}
		Boolean haveAuthority = (Boolean) resultMap.get("data");
		if (!haveAuthority) {
			this.handlerError(request, response, "noPermission", "");
		} else {
			doCommonEntrance(request, response, QING_DB_MANAGE_HTML);
		}
	}

	public void doImageLibEntrance(HttpServletRequest request, HttpServletResponse response) {
		// Adds no permission check of its own. doCommonEntrance applies the upgrade, license and
		// login checks.
		doCommonEntrance(request, response, QING_IMAGE_LIBRARY_HTML);
	}

	private void doCommonEntrance(HttpServletRequest request, HttpServletResponse response, String htmlName) {
		if (isUpgrading(request, response)) {
			return;
		}
		try {
			String appId = request.getParameter(APP_ID);
			// Only a blank appID becomes "qing". Unlike getCurrentAppId, other values are kept and
			// appended to the redirect as received.
			appId = StringUtils.isBlank(appId) ? DEFAULT_APP_ID : appId;
			// qing_rpt needs the report license and login, and qing_modeler only the modeler
			// license. Any other id needs the Qing license and login.
			if (QING_REPORT_APPID.equals(appId)) {
				checkQingReportLicense();
				//校验租户空间和账号id
				LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
			} else if (QING_MODELER_APPID.equals(appId)) {
				checkQingModelerLicense();
			} else {
				checkLicense();
				//校验租户空间和账号id
				LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
			}
			String title = request.getParameter(TITLE);
			ISafetyURL safetyURL = this.createSafetyURL(request, title, htmlName);
			
			// Only the hand-over page receives the pageId.
			if(QING_MANAGEMENT_HAND_OVER_HTML.equals(htmlName)) {
				String pageId = request.getParameter(PAGE_ID);
				safetyURL.appendParamToUrl(PAGE_ID, pageId);
			}
			
			safetyURL.appendParamToUrl(APP_ID, appId);
			safetyURL.sendRedirect(response);
		} catch (Exception e) {
			handlerExceptionForClosable(request, response, e);
		}
	}
	
	public void doGalleryEntrance(HttpServletRequest request, HttpServletResponse response) {
		
		if (isUpgrading(request, response)) {
			return;
		}

		try {
			checkLicense();

			

			String title = request.getParameter(TITLE);

			String isGroup = request.getParameter(GALLERY_IS_GROUP);

			String isEntrance = request.getParameter(IS_GALLERY_ENTRANCE);

			String resourceId = request.getParameter(GALLERY_RESOURCE_ID);
			
			String name = request.getParameter(GALLERY_NAME);

			// Any isEntrance value, even "false", selects the entrance page. Only a missing
			// parameter gives the normal gallery page.
			ISafetyURL safetyURL = this.createSafetyURL(request, title,
					isEntrance == null ? QING_GALLERY_CLOUD_HTML : QING_GALLERY_CLOUD_ENTRANCE_HTML);

			// The gallery host comes from a system property, with the built-in default as
			// fallback.
			safetyURL.appendParamToUrl(GALLERY_HOME_URL, SystemPropertyUtil.getString(QING_GALLERY_URL_KEY, QING_GALLERY_URL));

			safetyURL.appendParamToUrl(GALLERY_RESOURCE_ID, resourceId);

			safetyURL.appendParamToUrl(GALLERY_IS_GROUP, isGroup);
			
			if(StringUtils.isNotEmpty(name)){
				safetyURL.appendParamToUrl(GALLERY_NAME, name);
			}
			
			safetyURL.sendRedirect(response);

		} catch (Exception e) {
			handlerExceptionForClosable(request, response, e);
		}
	}
	
	public void doOfficialArticleEntrance(HttpServletRequest request, HttpServletResponse response) {
		if(isUpgrading(request, response)){
			return;
		}

		try {
			final String appID = request.getParameter(APP_ID);
			// qing_rpt needs the report license, and any other or missing appID needs the Qing
			// license.
			if (QING_REPORT_APPID.equals(appID)) {
				checkQingReportLicense();
			} else {
				checkLicense();
			}
			//校验租户空间和账号id
			LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
			
			String docIdType = request.getParameter(DOC_ID_TYPE);

			String docType = request.getParameter(DOC_TYPE);

			String host = SystemPropertyUtil.getString(QING_ARTICLE_URL_KEY, QING_ARTICLE_URL);

			// The article URL is built from the configured host plus a fixed path and sent as a
			// plain redirect, not through ISafetyURL.
			String articleUrl = host + "/qing-releasenote/officialArticleUrlEntrance.do";

			articleUrl = URLUtil.appendParamToUrl(articleUrl, DOC_ID_TYPE, docIdType);

			if (null != docType) {
				articleUrl = URLUtil.appendParamToUrl(articleUrl, DOC_TYPE, docType);
			}

			if (null != appID) {
				// The raw appID, when present, is forwarded as productId.
				articleUrl = URLUtil.appendParamToUrl(articleUrl, PRODUCT_ID, appID);
			}

			response.sendRedirect(articleUrl);
		} catch (Exception e) {
			handlerExceptionForClosable(request, response, e);
		}
	}
	
	private boolean isLappPrivateEntrance(HttpServletRequest request){
		String isQingLightAppShare = request.getParameter("qingLightAppShare");
		String publishId = request.getParameter(PUBLISH_ID);
		// The property holds a comma-separated list of account ids. Entries are compared exactly,
		// so spaces around commas prevent a match.
		String accountIdsStr = System.getProperty("qing.lightapp.private.accountids");
		boolean isPrivate = false;
		if(StringUtils.isNotBlank(accountIdsStr)){
			//此处为系统参数配置，标明需要不需要走轻应用私有化转发
			String[] accountIds = accountIdsStr.split(",");
			RequestContext requestContext = RequestContext.get();
			//当前登录账号在配置的账号列表中即可，支持单个或多个
			String currentAccountId = requestContext.getAccountId();
			for(String accountId : accountIds){
				if(currentAccountId.equals(accountId)){
					isPrivate = true;
				}
			}
		}
		
		// A listed account takes the private path only when no publishId is given or
		// qingLightAppShare is "true". For example, list "a1,a2", account "a2" and a blank
		// publishId give true.
		if(isPrivate && (StringUtils.isBlank(publishId) || TRUE.equals(isQingLightAppShare))){
			return true;
		}
		
		return false;
	}
	
	/**
	 * 轻应用独立走自己的云，跳过分发
	 * 
	 * @param request
	 * @param response
	 */
	private void doLappPrivateEntrance(HttpServletRequest request,
			HttpServletResponse response) {
		try{
			String appType = request.getParameter(APP_TYPE);
			// The full request URI and query are forwarded so the private service can rebuild the
			// share link.
			String requestUrl = request.getRequestURI() + "?" + request.getQueryString();
			
			// Any occurrence of the sharingTargetId text in the URL selects the sharing branch.
			if(requestUrl.contains(SHARING_TARGET_ID)){
				String li = request.getParameter(LICENSE);
				String analysisId = request.getParameter("id");
				li = SphixUtil.aa(li);
				// The transformed li must start with the "id" parameter. Otherwise an
				// InvalidCipherTextException is thrown and caught below, which gives the lightapp
				// error page.
				if (!li.startsWith(analysisId)) {
					throw new InvalidCipherTextException();
				} else {
					Map<String,String[]> parameterMap = new HashMap<String,String[]>();
					
					// The service path is sent Base64-encoded under "serviceType".
					String serviceType = StringUtils.encodeToBase64String("/sharing/getShareUrlById");
					parameterMap.put("serviceType", new String[]{serviceType});
					parameterMap.put("requestUrl", new String[]{requestUrl});
					if(StringUtils.isBlank(appType)){
						// A blank appType defaults to "yzj" for the private service only.
						appType = "yzj";
					}
					parameterMap.put(APP_TYPE, new String[]{appType});
					
					//返回跳转后的url
					Map<String, Object> resultMap = this.handlerQingMServiceDispatcher(DEFAULT_APP_ID, "QingService", "doLappPrivateInfo", new Object[] { parameterMap });
					String redirectUrl = (String)resultMap.get("data");

					// The service reports errors inside the returned URL. When the URL contains
					// "errorCode", that parameter is pulled out and shown on the error page.
					if(redirectUrl.contains("errorCode")){
						String errorCode = URLUtil.getUrlParam(redirectUrl, "errorCode");
						this.handlerError(request, response, errorCode);
						return;
					}
					
					response.sendRedirect(redirectUrl);
					return;
				}
			}
			
			String title = Messages.getMLS(LIGHTAPP_RESOURCE_ID, "移动轻应用-", Messages.ProjectName.QING_WEBACTIONS);
			String targetURL = "qing-lightapp-private.html";
			// Outside sharing, the private lightapp page is opened with appType and the global
			// session id.
			ISafetyURL safetyURL = this.createLappSafetyURL(request, title, targetURL);
			
			// 请求参数
			safetyURL.appendParamToUrl(APP_TYPE, appType);
			safetyURL.appendParamToUrl(ACCESS_TOKEN, RequestContext.get().getGlobalSessionId());
			
			safetyURL.sendRedirect(response);
		}catch (Exception e) {
			this.handlerLappException(request, response, e);
		}
	}

	public void doLappPrivateInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String,String[]> parameterMap = request.getParameterMap();
		// Passes the complete parameter map to the service and writes its raw bytes back as a JSON
		// success, with no checks of its own.
		byte[] result = (byte[])QingMServiceDispatcher.dispatch(DEFAULT_APP_ID, "QingService", "doLappPrivateInfo", new Object[] { parameterMap });
		//整体返回--流
		this.writeSuccessJsonResponse(result, response, true);
	}

	/**
	 * 处理轻应用缩略图加载
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public void loadLappImg(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String fileType = request.getParameter("fileType");
		// Only fileType lapp-thumbnail is served. Any other value returns without writing
		// anything.
		if("lapp-thumbnail".equals(fileType)){
			loadImg(request,response);
		}
	}
	
	/**
	 * 处理访问分析入口
	 * 
	 * @param request
	 * @param response
	 */
	public void doAccessAnalysisEntrance(HttpServletRequest request, HttpServletResponse response) {
		if(isUpgrading(request, response)){
			return;
		}
		
		try {
			// The Qing license and replicated login are both required before the access analysis
			// page opens.
			checkLicense();
			//校验租户空间和账号id
			LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
			
			String title = request.getParameter(TITLE);
			ISafetyURL safetyURL = this.createSafetyURL(request, title, QING_ACCESSANALYSIS_HTML);
			
			safetyURL.sendRedirect(response);
		} catch (Exception e) {
			handlerExceptionForClosable(request, response, e);
		}
	}

	private final void handlerExtreportError(HttpServletRequest request, HttpServletResponse response,String extReportName, String errorCode, String errorMessage) {
		try {
			String exhibitionScene = request.getParameter(EXHIBITION_SCENE);
			// A scene containing "widget" or "card", matched case-insensitively, keeps the error
			// inside the card runtime page. Otherwise handlerError is called, with the message
			// only when it is non-empty. errorMessage must not be null.
			if (exhibitionScene != null && (exhibitionScene.toLowerCase().contains("widget")
					|| exhibitionScene.toLowerCase().contains("card"))) {
				ISafetyURL safetyURL = this.createSafetyURL(request, extReportName, EXTREPORT_RUNTIME_HTML_CARD);
				safetyURL.appendParamToUrl(QingAction.APP_ID, QingAction.QING_REPORT_APPID);
				// The card name shown is the request's extReportName parameter, not the
				// extReportName argument.
				safetyURL.appendParamToUrl(QingAction.CARD_NAME, request.getParameter(QingAction.EXTREPORT_NAME));
				safetyURL.appendParamToUrl(QingAction.EXHIBITION_SCENE, request.getParameter(QingAction.EXHIBITION_SCENE));
				safetyURL.appendParamToUrl("errorCode", errorCode);
				safetyURL.appendParamToUrl(QingAction.ERROR_MESSAGE, errorMessage);
				String extreportWidgetId = request.getParameter(QingAction.EXTREPORT_WIDGET_ID);
				if (extreportWidgetId != null) {
					safetyURL.appendParamToUrl(QingAction.EXTREPORT_WIDGET_ID, extreportWidgetId);
				}
				safetyURL.sendRedirect(response);
			} else {
				if (!errorMessage.equals("")) {
					this.handlerError(request, response, errorCode, errorMessage);
				} else {
					this.handlerError(request, response, errorCode);
				}
			}
		} catch (IOException e1) {
			LogUtil.error(e1.getMessage(), e1);
		}
	}

	/**
     * 字体库入口
     */
	public void doFontLibEntrance(HttpServletRequest request, HttpServletResponse response) {
		final String appId = getCurrentAppId(request.getParameter(APP_ID));
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(APP_ID, appId);
		Map<String, Object> resultMap = this.handlerQingMServiceDispatcher(appId, "QingService", CHECK_FONT_LIBRARY_PERMISSION_METHOD, new Object[] { params });
		if (resultMap.containsKey("errorCode")) {
			// An error reply must carry errorStackMessage, since toString is called on it.
			this.handlerError(request, response, resultMap.get("errorCode").toString(), resultMap.get("errorStackMessage").toString());
			return;
		}

		Boolean isAuthorized = (Boolean) resultMap.get("data");
		if (isAuthorized) {
			this.doCommonEntrance(request, response, QING_FONT_LIBRARY_HTML);
		} else {
			// The permission failure message here is a fixed English text, not a localized one.
			this.handlerError(request, response, "noPermission", "Not font library manage permission...");
		}
	}

    /**
     * 字体详情
     */
    public void doFontLibDetail(HttpServletRequest request, HttpServletResponse response) {
        try{
            // Reads the parameter literally named "TITLE", not the lowercase "title" that the
            // TITLE constant names elsewhere.
            String title = request.getParameter("TITLE");
            String fontId = request.getParameter("fontId");
			ISafetyURL safetyURL = this.createSafetyURL(request, title, QING_FONT_LIBRARY_DETAIL);
            safetyURL.appendParamToUrl("fontId", fontId);
            safetyURL.sendRedirect(response);
        } catch (Exception e) {
			handlerExceptionForClosable(request, response, e);
		}
    }

	/**
	 * 处理加载字体文件
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public void loadFontFile(HttpServletRequest request, HttpServletResponse response) throws IOException {
		QingContext qingContext = new QingIntegratedContext();

		// Delegates to the inherited four-argument overload, always for the default app.
		loadFontFile(qingContext, DEFAULT_APP_ID, request, response);
	}

	/**
	 * 加载字体库css文件
	 */
	public void loadFontLibCss(HttpServletRequest request, HttpServletResponse response) throws IOException {
		QingContext qingContext = new QingIntegratedContext();

		// Same delegation pattern for the font library stylesheet.
		loadFontLibCss(qingContext, DEFAULT_APP_ID, request, response);
	}

	/**
	 * 加载字体库js文件
	 */
	public void loadFontLibJs(HttpServletRequest request, HttpServletResponse response) throws IOException {
		QingContext qingContext = new QingIntegratedContext();

		// Same delegation pattern for the font library script.
		loadFontLibJs(qingContext, DEFAULT_APP_ID, request, response);
	}
	
	public void doWorkbenchEntrance(HttpServletRequest request, HttpServletResponse response) {//data-workbench
		
		try {
			// Checks only replicated login, with no license check.
			LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
			String title = Messages.getMLS("dataWorkbench", "数据工作台", Messages.ProjectName.QING_WEBACTIONS);
			ISafetyURL safetyURL = this.createSafetyURL(request, title, QING_WORKBENCH_HTML);
			// The assistant entrance flag comes from the qing.ai.analysis.dev system property and
			// defaults to "false". The panel flag is always "true".
			safetyURL.appendParamToUrl("showAssistantEntrance", SystemPropertyUtil.getString("qing.ai.analysis.dev", FALSE));
			safetyURL.appendParamToUrl("showAssistantPanel", TRUE);
			safetyURL.sendRedirect(response);
		} catch (Exception e) {
			handlerExceptionForClosable(request, response, e);
		}
	}
	
	public void doMetricSquareEntrance(HttpServletRequest request, HttpServletResponse response) {
		try {
			// Only the Qing license is checked, and every open gets a fresh tag.
			checkLicense();
			String title = request.getParameter(TITLE);
			ISafetyURL safetyURL = this.createSafetyURL(request, title, QING_METRIC_SQUARE_HTML);
			safetyURL.appendParamToUrl(METRIC_LIB_ID, request.getParameter(METRIC_LIB_ID));
			safetyURL.appendParamToUrl(TAG, UUID.randomUUID().toString());
			safetyURL.sendRedirect(response);
		} catch (Exception e) {
			handlerException(request, response, e);
		}
	}
	
	public void doWorkbenchWidgetAnalysisEntrance(HttpServletRequest request, HttpServletResponse response) {
		try {
			checkLicense();
			LoginUtil.checkReplicatedLogin(new QingIntegratedContext());
			String refType = request.getParameter(REFTYPE);
			// Report and metric-library widgets also need the report or the modeler license, on
			// top of the Qing license checked above.
			if("appmenu_rpt".equals(refType) || "qingcenter_rpt".equals(refType)) {
				checkQingReportLicense();
			}
			//指标库执行地址应该是modeler
			if("metric_library".equals(refType)){
				checkQingModelerLicense();
			}
			String title = request.getParameter(TITLE);
			ISafetyURL safetyURL = this.createSafetyURL(request, title, QING_WORKBENCH_WIDGET_ANALYSIS_HTML);
			String widgetBizId = request.getParameter(WIDGET_BIZ_ID);
			// For Qing-backed refTypes the widget id is treated as a publish id, and its
			// publishSourceType is looked up and forwarded. An error reply shows the error page
			// and stops.
			if("appmenu_qing".equals(refType) || "card".equals(refType)||"qingcenter_qing".equals(refType)) {
				Map<String, Object> resultMap = this.handlerQingMServiceDispatcher(DEFAULT_APP_ID, "QingService", GET_RUNTIME_PUBLISH_INFO, new Object[] { widgetBizId });
				if (resultMap.containsKey("errorCode")) {
					String errorCode = resultMap.get("errorCode").toString();
					this.handlerError(request, response, errorCode, "");
					return;
				}
				Map<String,Object> data = (Map<String,Object>)resultMap.get("data");
				String publishSourceType = data.get(PUBLISH_SOURCE_TYPE).toString();
				safetyURL.appendParamToUrl(PUBLISH_SOURCE_TYPE, publishSourceType);
			}
			safetyURL.appendParamToUrl(REFTYPE, refType);
			safetyURL.appendParamToUrl(WIDGET_BIZ_ID, widgetBizId);
			safetyURL.appendParamToUrl(WORKBENCH_ID, request.getParameter(WORKBENCH_ID));
			safetyURL.appendParamToUrl(OPEN_FROM, request.getParameter(OPEN_FROM));
			
			String tag = request.getParameter(TAG);
			if (tag == null) {
				tag = UUID.randomUUID().toString();
			}
			safetyURL.appendParamToUrl(TAG, tag);
			// The widget id doubles as bizTag, and the caller's schemaAdditionalTag is forwarded
			// as is.
			safetyURL.appendParamToUrl(BIZ_TAG, widgetBizId);
			safetyURL.appendParamToUrl(SCHEMA_ADDITIONAL_TAG, request.getParameter(SCHEMA_ADDITIONAL_TAG));
			safetyURL.sendRedirect(response);
		} catch (Exception e) {
			handlerException(request, response, e);
		}
	}

	/**
	 * license权限不足给出错误信息，其他错误打印堆栈
	 * @param e
	 */
	public void doLogException(Throwable e) {
		// License failures are logged at info level with only the message. Every other throwable
		// is logged as an error with its stack trace.
		if (e instanceof QingLicenseException) {
			LogUtil.info("QingLicenseException occurred: "+ e.getMessage());
		} else {
			LogUtil.error(e.getMessage(), e);
		}
	}
}

/*
 * Drives the QingAction entrances over HTTP and checks where each redirect lands and with which
 * query parameters. Most cases expect the loaded data to refuse the licence, so a redirect to an
 * error page with the licence code shows that an entrance got as far as its licence check.
 * Individual tests then change the data or System properties to reach the upgrade, permission,
 * card-reference, private light-app and preset branches.
 */
package kd.bos.web.qing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The entrances of QingAction, requested through the web host stand-in. */
class QingActionTest extends HostTestSupport {
	/**
	 * Code expected on every licence-refusal page.
	 */
	private static final String LICENCE_CODE = "2001";

	/**
	 * System properties outlive a test, so each one a test sets is cleared here before it can
	 * change the routes of the next test.
	 */
	@AfterEach
	void clearSettings() {
		System.clearProperty("qing.lightapp.publishurl");
		System.clearProperty("qing.lightapp.private.accountids");
		System.clearProperty("qing.ai.analysis.dev");
		System.clearProperty("qing.tenantid");
	}

	/**
	 * Accepts the page with or without a query string, resolved against the host's /qing/ base.
	 */
	private static void assertPage(String location, String page) {
		assertTrue(location.startsWith(base + page + "?") || location.equals(base + page), location);
	}

	/**
	 * A refusal shows as the expected page, code 2001 and a message starting with "No licence for
	 * ".
	 */
	private static void assertLicenceRefused(String location, String page) {
		assertPage(location, page);
		assertEquals(LICENCE_CODE, param(location, "errorCode"), location);
		assertTrue(param(location, "errorMessage").startsWith("No licence for "), location);
	}

	@Test
	void upgradingFilesStopEveryGuardedEntranceOnTheErrorPage() throws Exception {
		// With the upgrading flag set, a guarded entrance stops at once: the request's own
		// parameters are dropped, the code is upgrading and the response body is empty.
		data.put("upgrading", true);
		HttpURLConnection connection = get("doCardSelectEntrance.do?singleSelect=true");
		assertEquals(302, connection.getResponseCode());
		String location = connection.getHeaderField("Location");
		assertPage(location, "qing-error.html");
		assertEquals("upgrading", param(location, "errorCode"));
		assertNull(param(location, "singleSelect"));
		assertEquals(0, body(connection).length);
	}

	@Test
	void lightAppHomePageCarriesTheServiceToken() throws Exception {
		// The home page goes to the light-app host with the request's appType first, then a
		// non-empty token and the data center id from the data.
		String location = location("doLappEntrance.do?qingLightAppHomePage=true&appType=yzj");
		assertTrue(location.startsWith("http://lapp.test/home.html?appType=yzj&token="), location);
		assertFalse(param(location, "token").isEmpty());
		assertEquals("dc-test", param(location, "datacenterUUID"));

		// qingAppType stands in for a blank appType; DingDing without a sharing target always goes home.
		assertEquals("q", param(location("doLappEntrance.do?qingLightAppHomePage=true&qingAppType=q"), "appType"));
		// Both apptype and appType are sent, and qingLightAppHomePage is false; the answer is
		// still a home redirect with a token, now with appType dingdingoffline.
		location = location("doLappEntrance.do?apptype=dd&appType=yzj&qingLightAppHomePage=false");
		assertEquals("dingdingoffline", param(location, "appType"));
		assertNotNull(param(location, "token"));
		// Adding a sharing target and a publish makes the same request reach the publish licence,
		// where it is refused.
		assertLicenceRefused(location("doLappEntrance.do?apptype=dd&sharingTargetId=s1&publishId=p1"), "qing-error.html");
	}

	@Test
	void lightAppPublishEndsOnTheLightAppErrorPageWithTheLicenceCode() throws Exception {
		// With a publish URL set, the licence refusal goes to the error page under that URL
		// instead of the local one.
		System.setProperty("qing.lightapp.publishurl", "http://lapp.test/pages");
		String location = location("doLappEntrance.do?publishId=p1&analysisId=a1");
		assertTrue(location.startsWith("http://lapp.test/pages/qing-error.html?"), location);
		assertEquals(LICENCE_CODE, param(location, "errorCode"));

		// The share parameter li is refused before any licence is asked.
		location = location("doLappEntrance.do?publishId=p1&analysisId=a1&li=anything");
		// This refusal goes to the local error page with code 1000 rather than the licence code.
		assertPage(location, "qing-error.html");
		assertEquals("1000", param(location, "errorCode"));
	}

	@Test
	void listedAccountTakesThePrivateLightAppRoute() throws Exception {
		// A comma-separated list without spaces sends this request to the private page.
		System.setProperty("qing.lightapp.private.accountids", "other,account1");
		HttpURLConnection connection = get("doLappEntrance.do?appType=yzj");
		String location = connection.getHeaderField("Location");
		assertPage(location, "qing-lightapp-private.html");
		assertEquals("yzj", param(location, "appType"));
		// The session id is the cookie value up to the first ';' or '.', so "JSESSIONID=abc.n1;
		// Path=/" gives abc, and the access token must start with it.
		String session = connection.getHeaderField("Set-Cookie").replaceAll("^JSESSIONID=([^;.]*).*$", "$1");
		assertTrue(param(location, "access_token").startsWith(session), location);

		// A listed account opening an unshared publish, or an account listed with a space, takes the normal route.
		assertLicenceRefused(location("doLappEntrance.do?publishId=p1"), "qing-error.html");
		System.setProperty("qing.lightapp.private.accountids", "other, account1");
		assertTrue(location("doLappEntrance.do?qingLightAppHomePage=true").startsWith("http://lapp.test/home.html?"));
	}

	@Test
	void lightAppPreviewAndPrivateInfo() throws Exception {
		// Preview passes publishId and view straight through to the light-app page.
		String location = location("doLappPreviewEntrance.do?publishId=p1&view=10");
		assertPage(location, "qing-lightapp.html");
		assertEquals("p1", param(location, "publishId"));
		assertEquals("10", param(location, "view"));

		// Private info answers with a JSON body instead of a redirect.
		assertEquals("{\"data\":\"http://private.test/share.html?appType=yzj\"}", text("doLappPrivateInfo.do?appType=yzj"));
	}

	@Test
	void cardSelection() throws Exception {
		// Both flags pass through unchanged, false included.
		String location = location("doCardSelectEntrance.do?singleSelect=true&supportDsb=false");
		assertPage(location, "qing-cardselect.html");
		assertEquals("true", param(location, "singleSelect"));
		assertEquals("false", param(location, "supportDsb"));
	}

	@Test
	void cardsAreBehindThePublishLicence() throws Exception {
		// A card refusal goes to the card error page and keeps cardName, while the two edit
		// entrances use the general page.
		String location = location("doCardEntrance.do?publishId=p1&cardName=Sales");
		assertLicenceRefused(location, "qing-card-error.html");
		assertEquals("Sales", param(location, "cardName"));
		assertLicenceRefused(location("doEditSquareCardEntrance.do?publishId=p1"), "qing-error.html");
		assertLicenceRefused(location("doEditAnalysisCardEntrance.do?publishId=p1"), "qing-error.html");
	}

	@Test
	void cardControlNeedsAKnownReference() throws Exception {
		// Each of these five reference values, from none at all to refStale, must end on
		// unsetCardSource.
		for (String ref : new String[] { "", "&ctrlRefId=undefined", "&ctrlRefId=null", "&ctrlRefId=unknown", "&ctrlRefId=refStale" }) {
			String location = location("doDevCtrlCardEntrance.do?ctrlName=c" + ref);
			assertPage(location, "qing-card-error.html");
			assertEquals("unsetCardSource", param(location, "errorCode"), ref);
		}
		assertEquals(1, data.getJSONArray("cardCtrlRefs").size(), "the reference without publish is cleared");
		// A reference the data knows gets past the reference check and reaches the licence.
		assertLicenceRefused(location("doDevCtrlCardEntrance.do?ctrlRefId=ref1&ctrlName=c"), "qing-card-error.html");

		// The editing entrance checks its control the same way but reports on the general error
		// page.
		String location = location("doEditCardCtrlAPEntrance.do?formId=form1&ctrlId=unknown");
		assertPage(location, "qing-error.html");
		assertEquals("unsetCardSource", param(location, "errorCode"));
		assertLicenceRefused(location("doEditCardCtrlAPEntrance.do?formId=form1&ctrlId=ctrl1"), "qing-error.html");
	}

	@Test
	void noCodeCards() throws Exception {
		// Scene, id and name pass through and a non-empty tag is added; without cardScene the
		// parameter is left out rather than sent empty.
		String location = location("doNocodeCardEntrance.do?cardId=c1&cardName=Orders&cardScene=mobile");
		assertPage(location, "qing-nocode-card.html");
		assertEquals("c1", param(location, "cardId"));
		assertEquals("Orders", param(location, "cardName"));
		assertEquals("mobile", param(location, "cardScene"));
		assertFalse(param(location, "tag").isEmpty());
		assertNull(param(location("doNocodeCardEntrance.do?cardId=c1"), "cardScene"));

		// The designer passes all four given values, including a tag the caller supplies.
		location = location("doNocodecardDesignerEntrance.do?cardId=c1&paramCacheId=pc&tag=t1&cardClientId=cc");
		assertPage(location, "qing-nocode-card-designer.html");
		assertEquals("c1", param(location, "cardId"));
		assertEquals("pc", param(location, "paramCacheId"));
		assertEquals("t1", param(location, "tag"));
		assertEquals("cc", param(location, "cardClientId"));
	}

	@Test
	void analysisCenterWorkbenchAndFontDetail() throws Exception {
		assertPage(location("doAnalysisCenterEntrance.do"), "qing-analysiscenter.html");

		// Without qing.ai.analysis.dev the assistant entrance is hidden.
		assertEquals("false", param(location("doWorkbenchEntrance.do"), "showAssistantEntrance"));
		// With the property set to true, both assistant flags become true.
		System.setProperty("qing.ai.analysis.dev", "true");
		String location = location("doWorkbenchEntrance.do");
		assertPage(location, "qing-workbench.html");
		assertEquals("true", param(location, "showAssistantEntrance"));
		assertEquals("true", param(location, "showAssistantPanel"));

		location = location("doFontLibDetail.do?fontId=f1");
		assertPage(location, "qing-font-library-detail.html");
		assertEquals("f1", param(location, "fontId"));
	}

	@Test
	void permissionComesBeforeTheLicence() throws Exception {
		// Each row lists the entrance, the permission key in the data and the expected code. Each
		// entrance is first refused at the licence, then set to fail its permission so that it
		// must end with the row's code, which shows that the permission check runs first.
		String[][] entrances = { { "doMapManageEntrance", "checkMapPermission", "noPermission" },
				{ "doManagementHandOverEntrance", "checkHandOverManagePermission", "noHandOverPerm" },
				{ "doMacroDesignerEntrance", "checkMacroPermission", "noPermission" },
				{ "doDBManageEntrance", "checkDBManagePermission", "noPermission" },
				{ "doFontLibEntrance", "checkFontLibManagePermission", "noPermission" } };
		for (String[] entrance : entrances) {
			assertLicenceRefused(location(entrance[0] + ".do"), "qing-error.html");
			data.getJSONObject("permissions").put(entrance[1], false);
			String location = location(entrance[0] + ".do");
			assertPage(location, "qing-error.html");
			assertEquals(entrance[2], param(location, "errorCode"), entrance[0]);
		}

		// A failed permission call ends on the error page with the failure's code and its stack.
		data.remove("permissions");
		String location = location("doFontLibEntrance.do");
		// 1002 is the code of RemoteCallFailException, and the message carries the stack text of
		// the failure.
		assertEquals("1002", param(location, "errorCode"));
		assertTrue(param(location, "errorMessage").contains("NullPointerException"), location);
	}

	@Test
	void licenceFirstEntrancesEndOnTheirErrorPage() throws Exception {
		// Each row pairs an entrance with the error page its licence refusal must reach; the
		// workbench publish and the dsbWidget external report use their own pages.
		String[][] entrances = { { "doQingViewEntrance.do?billFormId=b&pageId=p", "qing-error.html" },
				{ "doQingControlEntrance.do?billFormId=b&pageId=p&ctrKey=k", "qing-error.html" },
				{ "doThemeManageEntrance.do", "qing-error.html" }, { "doDataModelingEntrance.do?themeID=t", "qing-error.html" },
				{ "doThemeAnalysisEntrance.do?themeId=t", "qing-error.html" }, { "doThemeSquareEntrance.do?themeId=t", "qing-error.html" },
				{ "doThemeAIAnalysisEntrance.do?themeId=t", "qing-error.html" }, { "doDashboardEntrance.do?dsbId=d", "qing-error.html" },
				{ "doPublishEntrance.do?publishId=p", "qing-error.html" }, { "doWorkbenchPublishEntrance.do?publishId=p", "workbench-error.html" },
				{ "doPublishedEmailEntrance.do?publishId=p", "qing-error.html" }, { "doPublishContentEditEntrance.do?publishId=p", "qing-error.html" },
				{ "doTimedPushContentEditEntrance.do?pushTarget=lapp&configId=c", "qing-error.html" },
				{ "doPublishedDashboardAnalysisEntrance.do?publishId=p", "qing-error.html" },
				{ "doExtreportEntrance.do?extReportName=r&exhibitionScene=dsbWidget", "extreport-runtime-card.html" },
				{ "doExtreportEntrance.do?extReportName=r&exhibitionScene=mobile&publishTargetType=1", "qing-error.html" },
				{ "doMapDesignerEntrance.do?mapId=m", "qing-error.html" }, { "doImportQHFEntrance.do?fileName=f", "qing-error.html" },
				{ "doExhibitionQHFDmEntrance.do?tag=t", "qing-error.html" }, { "doExhibitionQHFPublishedDsbAnalysisEntrance.do?tag=t", "qing-error.html" },
				{ "doImageLibEntrance.do?appID=qing_rpt", "qing-error.html" }, { "doResourceStatisticsEntrance.do", "qing-error.html" },
				{ "doGalleryEntrance.do", "qing-error.html" }, { "doOfficialArticleEntrance.do", "qing-error.html" },
				{ "doAccessAnalysisEntrance.do", "qing-error.html" }, { "doMetricSquareEntrance.do", "qing-error.html" },
				{ "doWorkbenchWidgetAnalysisEntrance.do?refType=card", "qing-error.html" } };
		for (String[] entrance : entrances) {
			assertLicenceRefused(location(entrance[0]), entrance[1]);
		}
		// The dsbWidget external report also carries appID qing_rpt and the report name as
		// cardName.
		String location = location("doExtreportEntrance.do?extReportName=r&exhibitionScene=dsbWidget");
		assertEquals("qing_rpt", param(location, "appID"));
		assertEquals("r", param(location, "cardName"));
	}

	@Test
	void presetPackageIsImportedOncePerTenantAndAccount() throws Exception {
		// The tenant property keys the once-only import.
		System.setProperty("qing.tenantid", "tenantPreset");
		// With presets removed, the first run is expected to leave three themes.
		Object presets = data.remove("presets");
		get("syncExecutePresetPkg.do").getResponseCode();
		assertEquals(3, data.getJSONArray("themes").size());

		data.put("presets", presets);
		// After the presets are restored, two runs must add exactly one theme: the failed run did
		// not count as an import, and the second success is skipped.
		for (int i = 0; i < 2; i++) {
			assertEquals(200, get("syncExecutePresetPkg.do").getResponseCode());
		}
		assertEquals(4, data.getJSONArray("themes").size(), "tried again after the failure, then only once");

		// A new tenant imports again, bringing the count to five.
		System.setProperty("qing.tenantid", "tenantPreset2");
		get("syncExecutePresetPkg.do").getResponseCode();
		assertEquals(5, data.getJSONArray("themes").size());
	}

	@Test
	void licenceRefusalIsLoggedAtInfoOtherFailuresAsErrorsWithTheirStack() throws Exception {
		// Collects the records sent to the qing logger during two requests.
		List<LogRecord> records = new ArrayList<>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// The handler is removed in finally so that a failing request does not leave it on the
		// shared logger.
		Logger.getLogger("qing").addHandler(handler);
		try {
			location("doThemeManageEntrance.do");
			location("doLappEntrance.do?publishId=p1&analysisId=a1&li=anything");
		} finally {
			Logger.getLogger("qing").removeHandler(handler);
		}
		// Exactly two records: the licence refusal at INFO with no throwable, then the
		// share-parameter failure at SEVERE carrying its exception.
		assertEquals(2, records.size());
		LogRecord licence = records.get(0);
		assertEquals(Level.INFO, licence.getLevel());
		assertTrue(licence.getMessage().startsWith("QingLicenseException occurred: No licence"), licence.getMessage());
		assertNull(licence.getThrown());
		LogRecord cipher = records.get(1);
		assertEquals(Level.SEVERE, cipher.getLevel());
		assertEquals("No key for the share parameter", cipher.getThrown().getMessage());
	}
}

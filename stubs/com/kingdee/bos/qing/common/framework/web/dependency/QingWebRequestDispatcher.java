// Stand-in for the analysis framework's in-process web request dispatch: hands the call on to
// the host's service dispatch.
package com.kingdee.bos.qing.common.framework.web.dependency;

import com.kingdee.bos.qing.common.context.QingContext;

import kd.bos.servicehelper.DispatchServiceHelper;

public class QingWebRequestDispatcher {
	public static Object synDispatcher(QingContext context, String appId, String path, String methodName, Object[] params) {
		return DispatchServiceHelper.invokeBOSService(appId, "QingService", methodName, params);
	}
}

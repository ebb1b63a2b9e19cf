package kd.bos.web.qing.impl;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 轻分析微服务调用分发
 */
public class QingMServiceDispatcher {
	// The answer comes back as the service gave it: JSON bytes, a Boolean or a Map.
	public static Object dispatch(String appId, String serviceName, String methodName, Object[] params) {
		return DispatchServiceHelper.invokeBOSService(appId, serviceName, methodName, params);
	}
}

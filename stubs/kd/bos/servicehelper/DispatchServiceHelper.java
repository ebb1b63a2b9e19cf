// Stand-in for the host platform's service dispatch: calls a method of a service object that
// was registered under an app id and a service name (the web host stand-in registers the
// analysis service stand-in, kd.bos.web.qing.standin.QingService).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchServiceHelper {
	private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

	public static void register(String appId, String serviceName, Object service) {
		SERVICES.put(appId + "/" + serviceName, service);
	}

	public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
		Object service = SERVICES.get(appId + "/" + serviceName);
		if (service == null) {
			throw new IllegalStateException("No service " + serviceName + " for app " + appId);
		}
		for (Method method : service.getClass().getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
				try {
					return method.invoke(service, params);
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause.getMessage(), cause);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalStateException("No method " + methodName + " in service " + serviceName);
	}
}

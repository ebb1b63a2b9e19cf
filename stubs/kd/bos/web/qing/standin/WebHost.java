// Stand-in for the host platform's web server: an embedded servlet container that calls the
// QingAction method named by the path, /qing/<method>.do, with the request and response (or
// without parameters, as for syncExecutePresetPkg). Each request is signed in as the user of
// the settings qing.tenantid, qing.accountid and qing.userid, with the HTTP session id as
// global session id. The analysis service stand-in answers from the data file of the setting
// qing.data; the port is the setting qing.port.
package kd.bos.web.qing.standin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.web.qing.QingAction;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class WebHost {
	public static void main(String[] args) throws Exception {
		Server server = start(Integer.parseInt(System.getProperty("qing.port", "8080")),
				new QingService(new File(System.getProperty("qing.data", "stubs/sample-data.json"))));
		System.out.println("QingAction is served at http://localhost:" + server.getURI().getPort() + "/qing/<method>.do");
		server.join();
	}

	public static void register(QingService service) {
		for (String appId : new String[] { "qing", "qing_rpt", "qing_modeler" }) {
			DispatchServiceHelper.register(appId, "QingService", service);
		}
	}

	public static void signIn(String sessionId) {
		RequestContext.set(new RequestContext(System.getProperty("qing.tenantid", "tenant1"),
				System.getProperty("qing.accountid", "account1"), System.getProperty("qing.userid", "user1"), sessionId));
	}

	public static Server start(int port, QingService service) throws Exception {
		register(service);
		QingAction action = new QingAction();
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
				String path = request.getPathInfo();
				Method method = null;
				for (Method candidate : QingAction.class.getDeclaredMethods()) {
					Class<?>[] types = candidate.getParameterTypes();
					if (path != null && path.equals("/" + candidate.getName() + ".do") && Modifier.isPublic(candidate.getModifiers())
							&& (types.length == 0 || Arrays.equals(types, new Class<?>[] { HttpServletRequest.class, HttpServletResponse.class }))) {
						method = candidate;
					}
				}
				if (method == null) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				signIn(request.getSession(true).getId());
				try {
					method.invoke(action, method.getParameterCount() == 0 ? new Object[0] : new Object[] { request, response });
				} catch (InvocationTargetException e) {
					throw new ServletException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new ServletException(e);
				} finally {
					RequestContext.set(null);
				}
			}
		}), "/qing/*");
		Server server = new Server(new InetSocketAddress("localhost", port));
		server.setHandler(context);
		server.start();
		return server;
	}
}

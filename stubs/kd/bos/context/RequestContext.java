// Stand-in for the host platform's request context: the signed-in user of the running request,
// set by the web host stand-in (kd.bos.web.qing.standin.WebHost) for each request.
package kd.bos.context;

public class RequestContext {
	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

	private final String tenantId;
	private final String accountId;
	private final String userId;
	private final String globalSessionId;

	public RequestContext(String tenantId, String accountId, String userId, String globalSessionId) {
		this.tenantId = tenantId;
		this.accountId = accountId;
		this.userId = userId;
		this.globalSessionId = globalSessionId;
	}

	public static RequestContext get() {
		return CURRENT.get();
	}

	public static void set(RequestContext context) {
		CURRENT.set(context);
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getUserId() {
		return userId;
	}

	public String getGlobalSessionId() {
		return globalSessionId;
	}
}

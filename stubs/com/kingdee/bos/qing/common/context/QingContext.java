// Stand-in for the analysis framework's call context: who calls.
package com.kingdee.bos.qing.common.context;

public class QingContext {
	private final String tenantId;
	private final String accountId;
	private final String userId;

	public QingContext(String tenantId, String accountId, String userId) {
		this.tenantId = tenantId;
		this.accountId = accountId;
		this.userId = userId;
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
}

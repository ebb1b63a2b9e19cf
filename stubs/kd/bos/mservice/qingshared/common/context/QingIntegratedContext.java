// Stand-in for the host's analysis context: the signed-in user of the current request.
package kd.bos.mservice.qingshared.common.context;

import com.kingdee.bos.qing.common.context.QingContext;

import kd.bos.context.RequestContext;

public class QingIntegratedContext extends QingContext {
	public QingIntegratedContext() {
		super(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), RequestContext.get().getUserId());
	}
}

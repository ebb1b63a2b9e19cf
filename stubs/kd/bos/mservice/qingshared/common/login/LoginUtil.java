// Stand-in for the host's sign-in check: a context without tenant or account is refused.
package kd.bos.mservice.qingshared.common.login;

import com.kingdee.bos.qing.common.context.QingContext;
import com.kingdee.bos.qing.common.exception.QingLicenseException;
import com.kingdee.bos.qing.util.StringUtils;

public class LoginUtil {
	public static final int NOT_SIGNED_IN = 1001;

	public static void checkReplicatedLogin(QingContext context) throws QingLicenseException {
		if (StringUtils.isBlank(context.getTenantId()) || StringUtils.isBlank(context.getAccountId())) {
			throw new QingLicenseException("No tenant or account is signed in", NOT_SIGNED_IN);
		}
	}
}

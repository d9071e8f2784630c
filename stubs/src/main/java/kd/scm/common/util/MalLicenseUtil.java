// Stand-in for the mall licence server: always refuses.
package kd.scm.common.util;

import kd.bos.license.api.LicenseCheckResult;

public class MalLicenseUtil {

    private MalLicenseUtil() {
    }

    public static LicenseCheckResult check(String billFormId) {
        return new LicenseCheckResult(Boolean.FALSE, "未取得商城许可，无法使用该功能，请联系管理员。");
    }
}

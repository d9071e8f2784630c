// Replacement for the maker's library: operation-result check and number conversion.
package kd.scm.common.util;

import java.math.BigDecimal;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class CommonUtil {

    private CommonUtil() {
    }

    /** A failed operation aborts with its error and validation messages. */
    public static void check(OperationResult result) {
        if (result != null && !result.isSuccess()) {
            String msg = ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo());
            if (msg.isEmpty()) {
                msg = result.getMessage() == null ? "操作失败。" : result.getMessage();
            }
            throw new KDBizException(msg);
        }
    }

    /** null or blank gives 0. */
    public static BigDecimal getBigDecimalPro(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }
}

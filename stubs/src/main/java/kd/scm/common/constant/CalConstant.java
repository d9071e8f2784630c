// Replacement for the maker's library: calculation constants.
package kd.scm.common.constant;

import java.math.BigDecimal;

public class CalConstant {

    public static final BigDecimal BIGDECIMAL_ONEHUNDRED = new BigDecimal(100);

    private CalConstant() {
    }
}

// Replacement for the maker's library: price calculations from a price or tax price and a percentage tax rate.
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.scm.common.constant.CalConstant;

public class CalculateUtils {

    private CalculateUtils() {
    }

    /** price * (1 + taxRate/100) */
    public static BigDecimal calTaxPrice(BigDecimal price, BigDecimal taxRate, int scale) {
        BigDecimal hundred = CalConstant.BIGDECIMAL_ONEHUNDRED;
        return price.multiply(hundred.add(taxRate)).divide(hundred, scale, RoundingMode.HALF_UP);
    }

    /** taxPrice / (1 + taxRate/100): the tax is added on top of the price. */
    public static BigDecimal calPrice(BigDecimal taxPrice, BigDecimal taxRate, int scale) {
        BigDecimal hundred = CalConstant.BIGDECIMAL_ONEHUNDRED;
        return taxPrice.multiply(hundred).divide(hundred.add(taxRate), scale, RoundingMode.HALF_UP);
    }

    /** taxPrice * (1 - taxRate/100): the tax is part of the price (price-inclusive tax). */
    public static BigDecimal calPriceIsPriceInTax(BigDecimal taxRate, BigDecimal taxPrice, int scale) {
        BigDecimal hundred = CalConstant.BIGDECIMAL_ONEHUNDRED;
        return taxPrice.multiply(hundred.subtract(taxRate)).divide(hundred, scale, RoundingMode.HALF_UP);
    }
}

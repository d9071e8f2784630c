/*
 * Price type codes written to pricetype; the pool loader and setPriceType compare against getVal.
 */
package kd.scm.ent.business.prodrequest.enums;

/**
 * 价格类型: "A" 固定价格, "B" 阶梯价格.
 */
public enum EntPriceTypeEnum {
    FIXED_PRICE("A"),
    LADDER_PRICE("B");

    private final String val;

    EntPriceTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}

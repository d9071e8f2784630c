/*
 * Business type codes stored in the biztype field of the request header.
 */
package kd.scm.ent.business.prodrequest.enums;

/**
 * 上架申请业务类型: "1" 上架, "2" 下架.
 */
public enum EntBizTypeEnum {
    UPLOAD("1"),
    DOWNLOAD("2");

    private final String val;

    EntBizTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}

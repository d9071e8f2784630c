/*
 * Input for building one listing request from goods pools: the pool ids, whose order and repeats
 * decide the request rows, and the business type copied to the header.
 */
package kd.scm.ent.business.prodrequest.entity;

import java.util.List;

/**
 * 按商品池创建上架申请单的参数.
 */
public class EntCreateProdAuditByProdPoolParam {
    private List<Long> prodPoolIds;
    private String bizType;

    public List<Long> getProdPoolIds() {
        return prodPoolIds;
    }

    public void setProdPoolIds(List<Long> prodPoolIds) {
        this.prodPoolIds = prodPoolIds;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }
}

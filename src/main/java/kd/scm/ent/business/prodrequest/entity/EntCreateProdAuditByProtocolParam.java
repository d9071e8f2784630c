/*
 * Input for building one listing request from protocols: the protocol ids to load, and the
 * business type copied to the header.
 */
package kd.scm.ent.business.prodrequest.entity;

import java.util.List;

/**
 * 按协议创建上架申请单的参数.
 */
public class EntCreateProdAuditByProtocolParam {
    private List<Long> protocolIds;
    private String bizType;

    public List<Long> getProtocolIds() {
        return protocolIds;
    }

    public void setProtocolIds(List<Long> protocolIds) {
        this.protocolIds = protocolIds;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }
}

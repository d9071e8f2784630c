/*
 * Holds one listing request's header and its ordered items. EntProdAuditServiceImpl builds it from
 * protocols, goods pools or a stored request, and createProdAuditDyn turns it into a form object.
 */
package kd.scm.ent.business.prodrequest.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 上架申请单(ent_prodrequest 表头及明细).
 */
public class EntProdAuditEntity {
    private long protocolId;
    private String bizType;
    /**
     * The header supplier: when a row's own supplier is 0, the row takes this one as it is written
     * or read back.
     */
    private long supplierId;
    private long orgId;
    /**
     * The default currency id, set when the request is built; each new item copies it together
     * with orgId at creation.
     */
    private long currId;
    private final List<EntProdAuditItemEntity> pmmProdAuditItemEntityList = new ArrayList<>();

    /** The header protocol, 0 when the request has none. */
    public long getProtocolId() {
        return protocolId;
    }

    public void setProtocolId(long protocolId) {
        this.protocolId = protocolId;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(long supplierId) {
        this.supplierId = supplierId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getCurrId() {
        return currId;
    }

    public void setCurrId(long currId) {
        this.currId = currId;
    }

    /** The items in entry-row order. */
    public List<EntProdAuditItemEntity> getPmmProdAuditItemEntityList() {
        return pmmProdAuditItemEntityList;
    }
}

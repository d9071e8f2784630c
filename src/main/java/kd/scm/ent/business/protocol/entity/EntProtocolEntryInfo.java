/*
 * Carries one protocol detail row (a material-list line) as four ids: its own, its protocol's, its
 * material's and its auxiliary property's, all final and set once in the constructor.
 */
package kd.scm.ent.business.protocol.entity;

/**
 * 协议明细(物料清单行)信息.
 */
public class EntProtocolEntryInfo {
    private final long id;
    private final long protocolId;
    private final long materialId;
    private final long auxptyId;

    public EntProtocolEntryInfo(long id, long protocolId, long materialId, long auxptyId) {
        this.id = id;
        this.protocolId = protocolId;
        this.materialId = materialId;
        this.auxptyId = auxptyId;
    }

    public long getId() {
        return id;
    }

    public long getProtocolId() {
        return protocolId;
    }

    public long getMaterialId() {
        return materialId;
    }

    public long getAuxptyId() {
        return auxptyId;
    }
}

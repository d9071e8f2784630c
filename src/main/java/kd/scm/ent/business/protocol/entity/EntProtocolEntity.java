/*
 * Holds one mall protocol as read from ent_protocol: its id and its effect and invalid dates, all
 * kept in final fields that only the constructor sets.
 */
package kd.scm.ent.business.protocol.entity;

import java.util.Date;

/**
 * 商城协议.
 */
public class EntProtocolEntity {
    private final long id;
    private final Date effectdate;
    private final Date invaliddate;

    public EntProtocolEntity(long id, Date effectdate, Date invaliddate) {
        this.id = id;
        this.effectdate = effectdate;
        this.invaliddate = invaliddate;
    }

    public long getId() {
        return id;
    }

    public Date getEffectdate() {
        return effectdate;
    }

    public Date getInvaliddate() {
        return invaliddate;
    }
}

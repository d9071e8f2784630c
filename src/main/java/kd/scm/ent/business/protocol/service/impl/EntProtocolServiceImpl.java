/*
 * Loads protocols by id with a single ent_protocol query on id, effectdate and invaliddate, and
 * wraps each row in an EntProtocolEntity keyed by that id.
 */
package kd.scm.ent.business.protocol.service.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.ent.business.protocol.entity.EntProtocolEntity;
import kd.scm.ent.business.protocol.service.EntProtocolService;

/**
 * 商城协议服务, 读取 ent_protocol.
 */
public class EntProtocolServiceImpl implements EntProtocolService {
    @Override
    public Map<Long, EntProtocolEntity> getProtocols(List<Long> protocolIds) {
        // LinkedHashMap keeps the order in which the query returns rows; a requested id with no
        // stored row is simply absent from the map.
        Map<Long, EntProtocolEntity> protocols = new LinkedHashMap<>();
        QFilter filter = new QFilter("id", "in", protocolIds);
        for (DynamicObject row : QueryServiceHelper.query("ent_protocol", "id,effectdate,invaliddate", filter.toArray())) {
            long id = row.getLong("id");
            // A repeated id would overwrite the earlier entry, so each id appears at most once.
            protocols.put(id, new EntProtocolEntity(id, row.getDate("effectdate"), row.getDate("invaliddate")));
        }
        return protocols;
    }
}

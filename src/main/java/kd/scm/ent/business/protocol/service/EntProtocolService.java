package kd.scm.ent.business.protocol.service;

import java.util.List;
import java.util.Map;

import kd.scm.ent.business.protocol.entity.EntProtocolEntity;

/**
 * 商城协议服务.
 */
public interface EntProtocolService {
    /** The stored protocols (ent_protocol) with these ids, by id. */
    Map<Long, EntProtocolEntity> getProtocols(List<Long> protocolIds);
}

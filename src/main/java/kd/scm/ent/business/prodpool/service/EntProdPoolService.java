/*
 * Reads goods pools into EntProdPool objects and builds their identity key; callers get the
 * standard implementation from EntBusinessServiceFactory.
 */
package kd.scm.ent.business.prodpool.service;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.scm.ent.business.prodpool.entity.EntProdPool;
import kd.scm.ent.business.prodpool.entity.EntProdPoolUniqueKey;

/**
 * 商品池服务.
 */
public interface EntProdPoolService {
    /** The stored goods pools (ent_prodpool) that match all the filters. */
    List<EntProdPool> getProdPoolsByFilters(List<QFilter> filters);

    EntProdPoolUniqueKey getUniqueKey(EntProdPool prodPool);
}

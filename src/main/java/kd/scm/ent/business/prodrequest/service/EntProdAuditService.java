/*
 * Builds listing requests from protocols or goods pools, converts them to and from ent_prodrequest
 * form objects, and drafts goods for protocol entries.
 */
package kd.scm.ent.business.prodrequest.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.ent.business.prodpool.entity.EntProdPoolUniqueKey;
import kd.scm.ent.business.prodrequest.entity.EntCreateProdAuditByProdPoolParam;
import kd.scm.ent.business.prodrequest.entity.EntCreateProdAuditByProtocolParam;
import kd.scm.ent.business.prodrequest.entity.EntProdAuditEntity;
import kd.scm.ent.business.prodrequest.entity.EntProdAuditItemEntity;
import kd.scm.ent.business.prodrequest.entity.EntQuickCreateGoodsResult;

/**
 * 商品上架申请单服务.
 */
public interface EntProdAuditService {
    /**
     * One request for all the given protocols, with one row per protocol entry, linked to the
     * goods pool already made for that entry if there is one.
     */
    EntProdAuditEntity createProdAuditByProtocol(EntCreateProdAuditByProtocolParam param);

    /**
     * One request with one row for each pool id found, in the given order.
     */
    EntProdAuditEntity createProdAuditByProdPool(EntCreateProdAuditByProdPoolParam param);

    /** An unsaved ent_prodrequest object of the request: basedata as "x_id", rows with their ladder tiers. */
    DynamicObject createProdAuditDyn(EntProdAuditEntity prodAuditEntity);

    /** One request entity per ent_prodrequest object, its items in row order. */
    List<EntProdAuditEntity> getPmmProdAuditEntityListByDyns(List<DynamicObject> prodAuditDyns);

    /**
     * A key from the item's goods, protocol and entry ids, equal to the key of the matching pool.
     */
    EntProdPoolUniqueKey getUniqueKey(EntProdAuditItemEntity item);

    /** New unsaved goods (pmm_prodmanage) by protocol entry id, for the items with protocol entry info. */
    EntQuickCreateGoodsResult quickCreateGoods(List<EntProdAuditItemEntity> items, long classId);
}

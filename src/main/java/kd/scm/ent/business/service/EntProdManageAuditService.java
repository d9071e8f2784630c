package kd.scm.ent.business.service;

import java.util.List;
import java.util.Map;

import kd.scm.ent.business.model.prod.Sku;

/**
 * 商品主档审核服务: 商品(SKU)与 SPU 的关联.
 */
public interface EntProdManageAuditService {
    /** Links each goods to its SPU; "msg" (a StringBuilder) names the goods that could not be linked, absent when all were. */
    Map<String, Object> writeBackSpu(List<Sku> skus);
}

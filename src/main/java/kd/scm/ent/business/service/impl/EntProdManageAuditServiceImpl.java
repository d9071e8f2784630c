/*
 * Links each goods (Sku) to the ent_spu record whose number equals the goods' SPU code, and
 * records the goods' sale attribute values and its attribute values on that SPU. For every goods
 * it queries the SPU id, loads the full SPU, and scans its skuentry rows. It then either appends a
 * problem line to a shared message buffer and skips to the next goods, or updates the SPU's rows
 * and saves it. Each goods is handled and saved on its own, so a problem with one never stops the
 * others. All problem lines come back together under "msg".
 */
package kd.scm.ent.business.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.ent.business.model.prod.Sku;
import kd.scm.ent.business.service.EntProdManageAuditService;

/**
 * 商品主档审核服务: 把商品(SKU)挂到按 SPU 编码找到的 SPU(ent_spu)上, 并回写其基本属性值和销售属性值.
 */
public class EntProdManageAuditServiceImpl implements EntProdManageAuditService {
    /**
     * Values written to attrtype on attrentry rows, telling base attribute values from sale
     * attribute values.
     */
    private static final String BASE_ATTRIBUTE = "1";
    private static final String SALE_ATTRIBUTE = "2";

    @Override
    public Map<String, Object> writeBackSpu(List<Sku> skus) {
        // Holds at most the "msg" entry; an empty map means every goods was linked.
        Map<String, Object> result = new HashMap<>(2);
        StringBuilder msg = new StringBuilder();
        for (Sku sku : skus) {
            // Only the id is queried, to test whether the SPU exists; the full SPU with its
            // entries is loaded below only when it does.
            DynamicObject spuRow = QueryServiceHelper.queryOne("ent_spu", "id", new QFilter("number", "=", sku.getSpu()).toArray());
            if (spuRow == null) {
                msg.append(ResManager.loadKDString("商品“{0}”：SPU“{1}”不存在。", "EntProdManageAuditServiceImpl_0", "scm-ent-business",
                        sku.getNumber(), sku.getSpu())).append('\n');
                continue;
            }
            DynamicObject spu = BusinessDataServiceHelper.loadSingle(spuRow.get("id"), "ent_spu");
            // The goods of an SPU are told apart by their sale attribute values.
            String saleValues = sku.getSaleAttributeValues().stream().sorted().map(String::valueOf).collect(Collectors.joining(","));
            DynamicObjectCollection skuRows = spu.getDynamicObjectCollection("skuentry");
            DynamicObject skuRow = null;
            // Set when a row of a different goods already has the same sorted sale-value key. For
            // example, values {30, 12} give "12,30", which clashes with another goods' row holding
            // "12,30".
            boolean taken = false;
            for (DynamicObject row : skuRows) {
                // The row already holding this goods is reused rather than duplicated, so writing
                // back the same goods again updates its row in place.
                if (row.getLong("goods_id") == sku.getId()) {
                    skuRow = row;
                } else if (saleValues.equals(row.getString("saleattrvalues"))) {
                    taken = true;
                }
            }
            // A clash skips the whole goods: its row is not touched, no attribute values are added
            // and the SPU is not saved for it.
            if (taken) {
                msg.append(ResManager.loadKDString("商品“{0}”：销售属性值与SPU“{1}”的其他商品相同。", "EntProdManageAuditServiceImpl_1",
                        "scm-ent-business", sku.getNumber(), sku.getSpu())).append('\n');
                continue;
            }
            // This is the goods' first link to the SPU, so a new skuentry row is added for it.
            if (skuRow == null) {
                skuRow = skuRows.addNew();
                skuRow.set("goods_id", sku.getId());
            }
            skuRow.set("saleattrvalues", saleValues);
            // Only values missing from the SPU are added, so a value shared by several goods
            // appears in attrentry once.
            addAttributeValues(spu, sku.getBaseAttributeValues(), BASE_ATTRIBUTE);
            addAttributeValues(spu, sku.getSaleAttributeValues(), SALE_ATTRIBUTE);
            // The SPU is saved once per goods, and the next goods loads its SPU afresh with
            // loadSingle.
            SaveServiceHelper.save(new DynamicObject[] {spu});
        }
        // The key is put only when at least one goods failed, so callers test for its presence.
        if (msg.length() > 0) {
            result.put("msg", msg);
        }
        return result;
    }

    /** Adds to the SPU's attribute values those it does not have yet. */
    private void addAttributeValues(DynamicObject spu, Set<Long> valueIds, String attributeType) {
        DynamicObjectCollection attrRows = spu.getDynamicObjectCollection("attrentry");
        // The existing set ignores attrtype, so a value already present as a base value is not
        // added again as a sale value.
        Set<Long> existing = attrRows.stream().map(row -> row.getLong("attrvalue_id")).collect(Collectors.toSet());
        for (Long valueId : valueIds) {
            if (!existing.contains(valueId)) {
                DynamicObject attrRow = attrRows.addNew();
                attrRow.set("attrvalue_id", valueId);
                attrRow.set("attrtype", attributeType);
            }
        }
    }
}

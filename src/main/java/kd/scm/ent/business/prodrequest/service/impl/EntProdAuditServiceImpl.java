/*
 * Builds product listing requests in memory from protocols or from goods pools. It also converts a
 * request into an unsaved ent_prodrequest form object, converts stored form objects back into
 * requests, and drafts unsaved goods from the materials of protocol entries. Both build paths
 * start with newProdAuditEntity for the business type and default currency, and they create every
 * row through newItem, so each row copies the header's org and currency at that moment. Both share
 * setGoods and setPriceType for goods details and price type. createProdAuditDyn and
 * getPmmProdAuditEntityListByDyns mirror one field mapping, with the read side covering fewer
 * fields. Nothing here saves to the database.
 */
package kd.scm.ent.business.prodrequest.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.ent.business.EntBusinessServiceFactory;
import kd.scm.ent.business.prodpool.entity.EntProdPool;
import kd.scm.ent.business.prodpool.entity.EntProdPoolRegion;
import kd.scm.ent.business.prodpool.entity.EntProdPoolUniqueKey;
import kd.scm.ent.business.prodpool.entity.LadderPrice;
import kd.scm.ent.business.prodpool.service.EntProdPoolService;
import kd.scm.ent.business.prodrequest.entity.EntCreateProdAuditByProdPoolParam;
import kd.scm.ent.business.prodrequest.entity.EntCreateProdAuditByProtocolParam;
import kd.scm.ent.business.prodrequest.entity.EntProdAuditEntity;
import kd.scm.ent.business.prodrequest.entity.EntProdAuditItemEntity;
import kd.scm.ent.business.prodrequest.entity.EntQuickCreateGoodsResult;
import kd.scm.ent.business.prodrequest.enums.EntPriceTypeEnum;
import kd.scm.ent.business.prodrequest.service.EntProdAuditService;
import kd.scm.ent.business.protocol.entity.EntProtocolEntryInfo;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 商品上架申请单服务: 由协议或商品池生成申请单, 读取申请单, 按协议明细的物料快速创建商品.
 */
public class EntProdAuditServiceImpl implements EntProdAuditService {
    /**
     * The name of the request's row collection, used both when writing and when reading rows.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public EntProdAuditEntity createProdAuditByProtocol(EntCreateProdAuditByProtocolParam param) {
        EntProdAuditEntity prodAuditEntity = newProdAuditEntity(param.getBizType());
        // The same ids select the protocols here and their pools below.
        QFilter protocolFilter = new QFilter("id", "in", param.getProtocolIds());
        // The goods already pooled for a protocol entry come with that entry.
        Map<Long, DynamicObject> entryId2Pool = new HashMap<>();
        for (DynamicObject pool : QueryServiceHelper.query("ent_prodpool", "id,goods,protocolentry",
                new QFilter[] {new QFilter("protocol", "in", param.getProtocolIds())})) {
            // protocolentry and goods are read as plain long ids from the query row; when several
            // pools share one entry, the last row returned wins.
            entryId2Pool.put(pool.getLong("protocolentry"), pool);
        }
        for (DynamicObject protocol : BusinessDataServiceHelper.load("ent_protocol",
                "id,partyb,org,effectdate,invaliddate,entryentity.material,entryentity.auxpty,entryentity.taxprice,"
                        + "entryentity.priceeffectdate,entryentity.priceinvaliddate,entryentity.subentryentity.qtyfrom,"
                        + "entryentity.subentryentity.qtyto,entryentity.subentryentity.ladprice", protocolFilter.toArray())) {
            // The header is taken from the first protocol.
            if (prodAuditEntity.getProtocolId() == 0L) {
                // A protocol id of 0 marks a header not yet filled, and this runs before the entry
                // loop, so the first protocol's rows already carry its org through newItem.
                prodAuditEntity.setProtocolId(protocol.getLong("id"));
                prodAuditEntity.setSupplierId(protocol.getLong("partyb_id"));
                prodAuditEntity.setOrgId(protocol.getLong("org_id"));
            }
            for (DynamicObject entryRow : protocol.getDynamicObjectCollection(ENTRY_ENTITY)) {
                EntProdAuditItemEntity item = newItem(prodAuditEntity);
                // Party B of the protocol is the row's supplier until setGoods below replaces it
                // with the goods' supplier.
                item.setSupplierId(protocol.getLong("partyb_id"));
                item.setProtocolId(protocol.getLong("id"));
                item.setProtocolEntryId(entryRow.getLong("id"));
                item.setPmmProtocolEntryInfo(new EntProtocolEntryInfo(entryRow.getLong("id"), protocol.getLong("id"),
                        entryRow.getLong("material_id"), entryRow.getLong("auxpty_id")));
                item.setTaxPrice(entryRow.getBigDecimal("taxprice"));
                // The shop price starts as the entry's tax price; the untaxed price is not read
                // from the protocol.
                item.setShopPrice(entryRow.getBigDecimal("taxprice"));
                // The entry's price dates, else the protocol's.
                item.setPriceEffectDate(entryRow.getDate("priceeffectdate") != null ? entryRow.getDate("priceeffectdate") : protocol.getDate("effectdate"));
                item.setPriceInvalidDate(entryRow.getDate("priceinvaliddate") != null ? entryRow.getDate("priceinvaliddate") : protocol.getDate("invaliddate"));
                // Each sub-entry row becomes one tier; for example, two tier rows give two
                // LadderPrice objects and price type "B" below, and none gives "A".
                for (DynamicObject tier : entryRow.getDynamicObjectCollection("subentryentity")) {
                    item.getLadderPrices().add(new LadderPrice(tier.getBigDecimal("qtyfrom"), tier.getBigDecimal("qtyto"), tier.getBigDecimal("ladprice")));
                }
                // This must follow the tier loop, because the type is chosen from whether any
                // tiers were added.
                setPriceType(item);
                DynamicObject pool = entryId2Pool.get(entryRow.getLong("id"));
                // Entries with no pool keep goods id 0 and no pool link; with a pool, its goods
                // fill in goods, supplier, class, unit and bar code.
                if (pool != null) {
                    item.setProdPoolId(pool.getLong("id"));
                    setGoods(item, pool.getLong("goods"));
                }
                prodAuditEntity.getPmmProdAuditItemEntityList().add(item);
            }
        }
        return prodAuditEntity;
    }

    @Override
    public EntProdAuditEntity createProdAuditByProdPool(EntCreateProdAuditByProdPoolParam param) {
        EntProdAuditEntity prodAuditEntity = newProdAuditEntity(param.getBizType());
        // Fetched by the explicit standard variant, so a missing registration throws
        // IllegalStateException here.
        EntProdPoolService prodPoolService = EntBusinessServiceFactory.getServiceThrowable(EntProdPoolService.class, "STANDARD");
        Map<Long, EntProdPool> prodPoolMap = new HashMap<>();
        // One load covers all the ids, and indexing the pools by id lets the loop below follow the
        // caller's order.
        for (EntProdPool prodPool : prodPoolService.getProdPoolsByFilters(Collections.singletonList(new QFilter("id", "in", param.getProdPoolIds())))) {
            prodPoolMap.put(prodPool.getProdPoolId(), prodPool);
        }
        // One item per pool, in the order of the ids.
        for (Long prodPoolId : param.getProdPoolIds()) {
            EntProdPool prodPool = prodPoolMap.get(prodPoolId);
            // Ids with no loaded pool are skipped, and repeated ids give repeated rows: ids [5, 9,
            // 5] with 9 missing give two rows, both from pool 5.
            if (prodPool == null) {
                continue;
            }
            EntProdAuditItemEntity item = newItem(prodAuditEntity);
            // setGoods runs first, so the pool's own unit, set just after, overrides the goods'
            // unit, while the supplier, class and bar code stay as the goods gave them.
            setGoods(item, prodPool.getGoodsId());
            item.setProdPoolId(prodPool.getProdPoolId());
            item.setProtocolId(prodPool.getProtocolId());
            item.setProtocolEntryId(prodPool.getProtocolEntryID());
            item.setPmmProtocolEntryInfo(prodPool.getProtocolItemInfo());
            item.setUnitId(prodPool.getUnit() == null ? 0L : prodPool.getUnit());
            item.setPrice(prodPool.getPrice());
            item.setTaxPrice(prodPool.getTaxPrice());
            item.setShopPrice(prodPool.getShopPrice());
            item.setMinOrderQty(prodPool.getMinOrderQty());
            item.setMinPackageQty(prodPool.getMinPackageQty());
            item.setLeadtime(prodPool.getLeadtime());
            item.setPriceEffectDate(prodPool.getEffectDate());
            item.setPriceInvalidDate(prodPool.getInvalidDate());
            item.getLadderPrices().addAll(prodPool.getLadderPrices());
            // A pool has tiers only when its type is ladder price, so the row gets "B" only for a
            // ladder pool with at least one tier row.
            setPriceType(item);
            item.getLabelIds().addAll(prodPool.getLabelIds());
            item.setRegionRestriction(prodPool.getRegionRestriction());
            item.getRegions().addAll(prodPool.getRegions());
            // The header takes the first nonzero row supplier: rows with suppliers 0 and then 7
            // give header supplier 7.
            if (prodAuditEntity.getSupplierId() == 0L) {
                prodAuditEntity.setSupplierId(item.getSupplierId());
            }
            prodAuditEntity.getPmmProdAuditItemEntityList().add(item);
        }
        return prodAuditEntity;
    }

    private EntProdAuditEntity newProdAuditEntity(String bizType) {
        EntProdAuditEntity prodAuditEntity = new EntProdAuditEntity();
        prodAuditEntity.setBizType(bizType);
        // The default currency comes back as an id string; a blank string gives 0, and a
        // non-numeric one makes Long.parseLong throw NumberFormatException.
        String currency = MalOrderUtil.getDefaultCurrency();
        prodAuditEntity.setCurrId(StringUtils.isNotBlank(currency) ? Long.parseLong(currency) : 0L);
        return prodAuditEntity;
    }

    /**
     * Copies the header's org and currency as they stand now, so callers must set the header org
     * before creating its rows.
     */
    private EntProdAuditItemEntity newItem(EntProdAuditEntity prodAuditEntity) {
        EntProdAuditItemEntity item = new EntProdAuditItemEntity();
        item.setOrgId(prodAuditEntity.getOrgId());
        item.setCurrId(prodAuditEntity.getCurrId());
        return item;
    }

    /** Ladder price when the item has tiers, else fixed price. */
    private void setPriceType(EntProdAuditItemEntity item) {
        item.setPriceType(item.getLadderPrices().isEmpty() ? EntPriceTypeEnum.FIXED_PRICE.getVal() : EntPriceTypeEnum.LADDER_PRICE.getVal());
    }

    /** The goods of the item, with its supplier, class, unit and bar code. */
    private void setGoods(EntProdAuditItemEntity item, long goodsId) {
        // Read from the cache by id; when no goods is found the item is left unchanged, so its
        // goods id stays 0 and any supplier or unit already set survives.
        DynamicObject goods = BusinessDataServiceHelper.loadSingleFromCache(goodsId, "ent_prodmanage");
        if (goods == null) {
            return;
        }
        item.setGoodsId(goodsId);
        item.setSupplierId(goods.getLong("supplier_id"));
        item.setClassId(goods.getLong("category_id"));
        item.setUnitId(goods.getLong("unit_id"));
        item.setBarcode(goods.getString("barcode"));
    }

    @Override
    public DynamicObject createProdAuditDyn(EntProdAuditEntity prodAuditEntity) {
        DynamicObject prodAuditDyn = BusinessDataServiceHelper.newDynamicObject("ent_prodrequest");
        prodAuditDyn.set("biztype", prodAuditEntity.getBizType());
        // Every request written here starts in saved status, with the current user as its person.
        prodAuditDyn.set("billstatus", BillStatusEnum.SAVE.getVal());
        prodAuditDyn.set("person_id", RequestContext.get().getCurrUserId());
        prodAuditDyn.set("supplier_id", prodAuditEntity.getSupplierId());
        // The bizpartner comes from the supplier object the form holds after supplier_id is set,
        // or 0 when it holds none.
        DynamicObject supplier = prodAuditDyn.getDynamicObject("supplier");
        prodAuditDyn.set("bizpartner_id", supplier == null ? 0L : supplier.getLong("bizpartner_id"));
        prodAuditDyn.set("org_id", prodAuditEntity.getOrgId());
        prodAuditDyn.set("curr_id", prodAuditEntity.getCurrId());
        // A header protocol of 0, as on the pool path, is written as it is.
        prodAuditDyn.set("protocolid_id", prodAuditEntity.getProtocolId());
        DynamicObjectCollection entryCol = prodAuditDyn.getDynamicObjectCollection(ENTRY_ENTITY);
        for (EntProdAuditItemEntity item : prodAuditEntity.getPmmProdAuditItemEntityList()) {
            DynamicObject row = entryCol.addNew();
            row.set("goods_id", item.getGoodsId());
            row.set("class_id", item.getClassId());
            row.set("unit_id", item.getUnitId());
            // The row's own supplier, else the header's: a row supplier of 0 and a header supplier
            // of 7 give 7.
            row.set("entrysupplier_id", item.getSupplierId() != 0L ? item.getSupplierId() : prodAuditEntity.getSupplierId());
            row.set("protocol_id", item.getProtocolId());
            row.set("protocolentry_id", item.getProtocolEntryId());
            row.set("prodpool_id", item.getProdPoolId());
            // Rows without protocol entry info leave material and auxiliary property at the new
            // row's defaults.
            if (item.getPmmProtocolEntryInfo() != null) {
                row.set("material_id", item.getPmmProtocolEntryInfo().getMaterialId());
                row.set("auxpty_id", item.getPmmProtocolEntryInfo().getAuxptyId());
            }
            row.set("price", item.getPrice());
            row.set("taxprice", item.getTaxPrice());
            row.set("shopprice", item.getShopPrice());
            row.set("pricetype", item.getPriceType());
            row.set("priceeffectdate", item.getPriceEffectDate());
            row.set("priceinvaliddate", item.getPriceInvalidDate());
            row.set("minorderqty", item.getMinOrderQty());
            row.set("minpackageqty", item.getMinPackageQty());
            row.set("leadtime", item.getLeadtime());
            row.set("barcode", item.getBarcode());
            // The label id list is set directly on the label field.
            row.set("prodlabel", item.getLabelIds());
            // A blank restriction writes no address data, so the regions on such a row are
            // dropped.
            if (StringUtils.isNotBlank(item.getRegionRestriction())) {
                // The same JSON the form keeps in entryaddressdata_tag.
                Map<String, Object> addressData = new HashMap<>();
                addressData.put("regionrestriction", item.getRegionRestriction());
                List<Long> addressIds = new ArrayList<>();
                for (EntProdPoolRegion region : item.getRegions()) {
                    addressIds.add(region.getId());
                }
                // Example: regions 11 and 12 give addressIds [11, 12]; since HashMap keeps no key
                // order, the key order in the JSON can vary.
                addressData.put("addressIds", addressIds);
                String addressJson = SerializationUtils.toJsonString(addressData);
                row.set("entryaddressdata", addressJson);
                row.set("entryaddressdata_tag", addressJson);
            }
            for (LadderPrice ladderPrice : item.getLadderPrices()) {
                // Each tier becomes a sub-entry row of this row, in list order.
                DynamicObject tier = row.getDynamicObjectCollection("subentryentity").addNew();
                tier.set("qtyfrom", ladderPrice.getQtyfrom());
                tier.set("qtyto", ladderPrice.getQtyto());
                tier.set("ladprice", ladderPrice.getLadprice());
            }
        }
        return prodAuditDyn;
    }

    @Override
    public List<EntProdAuditEntity> getPmmProdAuditEntityListByDyns(List<DynamicObject> prodAuditDyns) {
        // One entity per object, in input order; an empty list gives an empty result.
        List<EntProdAuditEntity> prodAuditEntities = new ArrayList<>(prodAuditDyns.size());
        for (DynamicObject prodAuditDyn : prodAuditDyns) {
            EntProdAuditEntity prodAuditEntity = new EntProdAuditEntity();
            prodAuditEntity.setBizType(prodAuditDyn.getString("biztype"));
            prodAuditEntity.setProtocolId(prodAuditDyn.getLong("protocolid_id"));
            prodAuditEntity.setSupplierId(prodAuditDyn.getLong("supplier_id"));
            prodAuditEntity.setOrgId(prodAuditDyn.getLong("org_id"));
            prodAuditEntity.setCurrId(prodAuditDyn.getLong("curr_id"));
            for (DynamicObject row : prodAuditDyn.getDynamicObjectCollection(ENTRY_ENTITY)) {
                // Created after the header fields are set, so each row takes the stored header org
                // and currency rather than any value of its own.
                EntProdAuditItemEntity item = newItem(prodAuditEntity);
                item.setGoodsId(row.getLong("goods_id"));
                item.setClassId(row.getLong("class_id"));
                item.setUnitId(row.getLong("unit_id"));
                // The same fallback as the write side: a stored row supplier of 0 reads back as
                // the header supplier.
                item.setSupplierId(row.getLong("entrysupplier_id") != 0L ? row.getLong("entrysupplier_id") : prodAuditEntity.getSupplierId());
                item.setProtocolId(row.getLong("protocol_id"));
                item.setProtocolEntryId(row.getLong("protocolentry_id"));
                item.setProdPoolId(row.getLong("prodpool_id"));
                // Entry info is rebuilt only for rows linked to a protocol entry, and it uses the
                // row's protocol id.
                if (item.getProtocolEntryId() != 0L) {
                    item.setPmmProtocolEntryInfo(new EntProtocolEntryInfo(item.getProtocolEntryId(), item.getProtocolId(),
                            row.getLong("material_id"), row.getLong("auxpty_id")));
                }
                item.setPrice(row.getBigDecimal("price"));
                item.setTaxPrice(row.getBigDecimal("taxprice"));
                // Only the ids and the three prices are read back; price type, dates, quantities,
                // lead time, bar code, tiers, labels and regions stay unset.
                item.setShopPrice(row.getBigDecimal("shopprice"));
                prodAuditEntity.getPmmProdAuditItemEntityList().add(item);
            }
            prodAuditEntities.add(prodAuditEntity);
        }
        return prodAuditEntities;
    }

    @Override
    public EntProdPoolUniqueKey getUniqueKey(EntProdAuditItemEntity item) {
        // Uses the same three ids as the pool key, so a row and its pool compare equal in a map or
        // set.
        return new EntProdPoolUniqueKey(item.getGoodsId(), item.getProtocolId(), item.getProtocolEntryId());
    }

    @Override
    public EntQuickCreateGoodsResult quickCreateGoods(List<EntProdAuditItemEntity> items, long classId) {
        EntQuickCreateGoodsResult result = new EntQuickCreateGoodsResult();
        List<String> noClassMaterials = new ArrayList<>();
        for (EntProdAuditItemEntity item : items) {
            EntProtocolEntryInfo protocolEntryInfo = item.getPmmProtocolEntryInfo();
            // Rows with no protocol entry are skipped and are never named in the message.
            if (protocolEntryInfo == null) {
                continue;
            }
            DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(protocolEntryInfo.getMaterialId(), "bd_material");
            // When the material is missing, its id as text stands in for both the goods number and
            // the name in the message.
            String materialNumber = material == null ? String.valueOf(protocolEntryInfo.getMaterialId()) : material.getString("number");
            // The row's own class, else the class chosen for the creation.
            long goodsClassId = item.getClassId() != 0L ? item.getClassId() : classId;
            // Example: a row class of 0 and a chosen class of 300 look up 300; if that class is
            // not found, the material number is collected and the row skipped.
            DynamicObject goodsClass = BusinessDataServiceHelper.loadSingleFromCache(goodsClassId, "mdr_goodsclass");
            if (goodsClass == null) {
                noClassMaterials.add(materialNumber);
                continue;
            }
            DynamicObject goods = BusinessDataServiceHelper.newDynamicObject("pmm_prodmanage");
            goods.set("number", materialNumber);
            goods.set("name", material == null ? null : material.getString("name"));
            // The category gets the loaded class object, and the class's long number and standard
            // are copied alongside it.
            goods.set("category", goodsClass);
            goods.set("catlongnumber", goodsClass.getString("longnumber"));
            goods.set("standard_id", goodsClass.getLong("standard_id"));
            goods.set("supplier_id", item.getSupplierId());
            goods.set("createorg_id", item.getOrgId());
            goods.set("curr_id", item.getCurrId());
            goods.set("unit_id", item.getUnitId());
            goods.set("price", item.getPrice());
            goods.set("taxprice", item.getTaxPrice());
            // The shop price is set from the item's tax price, not from its shop price.
            goods.set("shopprice", item.getTaxPrice());
            goods.set("isprotocolprod", Boolean.TRUE);
            goods.set("status", BillStatusEnum.SAVE.getVal());
            goods.set("mallstatus", MallStatusEnum.TEMPSTATUS.getVal());
            // Keyed by protocol entry id: when two rows share one entry, the later goods remains,
            // in the first row's place in the insertion order.
            result.getProtocolEntryId2GoodsDynMap().put(protocolEntryInfo.getId(), goods);
        }
        if (!noClassMaterials.isEmpty()) {
            // Nothing is created while a material still lacks a class; the chosen class then serves it.
            result.getProtocolEntryId2GoodsDynMap().clear();
            // The material numbers are joined with "、" into the message's placeholder; for
            // example, materials A and B lacking a class give "A、B".
            result.setMsg(ResManager.loadKDString("物料“{0}”没有商品分类，请选择商品分类。", "EntProdAuditServiceImpl_0", "scm-ent-business",
                    String.join("、", noClassMaterials)));
        }
        // The result is either the full map with no message, or an empty map with a message.
        return result;
    }
}

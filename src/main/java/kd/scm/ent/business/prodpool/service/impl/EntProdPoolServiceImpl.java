/*
 * Loads ent_prodpool records with the fields in SELECT and maps each one to an EntProdPool. The
 * mapping takes in the record's protocol entry, its supply addresses and its label ids, and for
 * ladder-price pools its price tiers. The request builder calls getProdPoolsByFilters with an id
 * filter and copies the pools it gets into request rows.
 */
package kd.scm.ent.business.prodpool.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.ent.business.prodpool.entity.EntProdPool;
import kd.scm.ent.business.prodpool.entity.EntProdPoolRegion;
import kd.scm.ent.business.prodpool.entity.EntProdPoolUniqueKey;
import kd.scm.ent.business.prodpool.entity.LadderPrice;
import kd.scm.ent.business.prodpool.service.EntProdPoolService;
import kd.scm.ent.business.prodrequest.enums.EntPriceTypeEnum;
import kd.scm.ent.business.protocol.entity.EntProtocolEntryInfo;

/**
 * 商品池服务, 读取 ent_prodpool.
 */
public class EntProdPoolServiceImpl implements EntProdPoolService {
    /**
     * Dotted names bring the address, price-tier and label sub-rows along with the header fields.
     * toProdPool reads only fields listed here or their sub-fields, so a new mapping needs its
     * field added to this list.
     */
    private static final String SELECT = "id,goods,protocol,protocolentry,pricetype,price,taxprice,shopprice,priceeffectdate,"
            + "priceinvaliddate,leadtime,minorderqty,minpackageqty,regionrestriction,prodlabel,addressentry.address,"
            + "priceentry.qtyfrom,priceentry.qtyto,priceentry.ladprice";

    @Override
    public List<EntProdPool> getProdPoolsByFilters(List<QFilter> filters) {
        List<EntProdPool> prodPools = new ArrayList<>();
        // Pools come back in the loader's order, not in the order of any ids in the filters; an
        // empty filter list is passed as an empty array.
        for (DynamicObject poolDyn : BusinessDataServiceHelper.load("ent_prodpool", SELECT, filters.toArray(new QFilter[0]))) {
            prodPools.add(toProdPool(poolDyn));
        }
        return prodPools;
    }

    private EntProdPool toProdPool(DynamicObject poolDyn) {
        EntProdPool prodPool = new EntProdPool();
        prodPool.setProdPoolId(poolDyn.getLong("id"));
        prodPool.setGoodsId(poolDyn.getLong("goods_id"));
        // The pool has no unit of its own: the goods' unit is used.
        DynamicObject goods = poolDyn.getDynamicObject("goods");
        prodPool.setUnit(goods == null ? null : goods.getLong("unit_id"));
        prodPool.setPrice(poolDyn.getBigDecimal("price"));
        prodPool.setTaxPrice(poolDyn.getBigDecimal("taxprice"));
        prodPool.setShopPrice(poolDyn.getBigDecimal("shopprice"));
        prodPool.setMinOrderQty(poolDyn.getBigDecimal("minorderqty"));
        prodPool.setMinPackageQty(poolDyn.getBigDecimal("minpackageqty"));
        prodPool.setLeadtime(poolDyn.getInt("leadtime"));
        prodPool.setEffectDate(poolDyn.getDate("priceeffectdate"));
        prodPool.setInvalidDate(poolDyn.getDate("priceinvaliddate"));
        prodPool.setProtocolId(poolDyn.getLong("protocol_id"));
        prodPool.setProtocolEntryID(poolDyn.getLong("protocolentry_id"));
        DynamicObject protocolEntry = poolDyn.getDynamicObject("protocolentry");
        if (protocolEntry != null) {
            // The entry info takes the pool's own protocol id rather than reading one from the
            // entry.
            prodPool.setProtocolItemInfo(new EntProtocolEntryInfo(protocolEntry.getLong("id"), prodPool.getProtocolId(),
                    protocolEntry.getLong("material_id"), protocolEntry.getLong("auxpty_id")));
        }
        prodPool.setRegionRestriction(poolDyn.getString("regionrestriction"));
        for (DynamicObject addressRow : poolDyn.getDynamicObjectCollection("addressentry")) {
            // Address rows whose address id is 0 are skipped, so blank rows add no region.
            if (addressRow.getLong("address_id") != 0L) {
                prodPool.getRegions().add(new EntProdPoolRegion(addressRow.getLong("address_id")));
            }
        }
        // Ladder tiers count only for a ladder-price pool.
        if (EntPriceTypeEnum.LADDER_PRICE.getVal().equals(poolDyn.getString("pricetype"))) {
            // Example: a pool of price type "B" with two tier rows gets two LadderPrice objects,
            // while type "A" gets none whatever rows it holds.
            for (DynamicObject priceRow : poolDyn.getDynamicObjectCollection("priceentry")) {
                prodPool.getLadderPrices().add(new LadderPrice(priceRow.getBigDecimal("qtyfrom"), priceRow.getBigDecimal("qtyto"),
                        priceRow.getBigDecimal("ladprice")));
            }
        }
        for (DynamicObject labelRow : poolDyn.getDynamicObjectCollection("prodlabel")) {
            // Each prodlabel row gives one label id, kept in row order.
            prodPool.getLabelIds().add(labelRow.getLong("fbasedataid_id"));
        }
        return prodPool;
    }

    @Override
    public EntProdPoolUniqueKey getUniqueKey(EntProdPool prodPool) {
        // Uses the same three ids as the request-item key in EntProdAuditServiceImpl, so a pool
        // and an item for the same goods, protocol and entry give equal keys.
        return new EntProdPoolUniqueKey(prodPool.getGoodsId(), prodPool.getProtocolId(), prodPool.getProtocolEntryID());
    }
}

/*
 * Holds one goods-pool record as EntProdPoolServiceImpl reads it; EntProdAuditServiceImpl then
 * copies it field by field into a listing-request item. Scalars and the protocol entry are set
 * through setters. The ladder tiers, label ids and supply regions live in final lists that callers
 * fill through their getters. The goods, protocol and protocol entry ids together make up the
 * pool's unique key.
 */
package kd.scm.ent.business.prodpool.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.scm.ent.business.protocol.entity.EntProtocolEntryInfo;

/**
 * 商品池(ent_prodpool)一条记录.
 */
public class EntProdPool {
    private long prodPoolId;
    private long goodsId;
    /**
     * A boxed Long, so a pool whose goods could not be read has no unit; the request builder turns
     * null into 0.
     */
    private Long unit;
    private BigDecimal price;
    private BigDecimal taxPrice;
    private BigDecimal shopPrice;
    private BigDecimal minOrderQty;
    private BigDecimal minPackageQty;
    private int leadtime;
    private Date effectDate;
    private Date invalidDate;
    /**
     * Primitive, so these ids are never null; together with goodsId they form the pool's unique
     * key.
     */
    private long protocolId;
    private long protocolEntryID;
    private EntProtocolEntryInfo protocolItemInfo;
    /**
     * Kept as the record's raw text; the request builder writes the regions into its address JSON
     * only when this text is not blank.
     */
    private String regionRestriction;
    /**
     * The loader fills this only for ladder-price pools, so a fixed-price pool keeps it empty even
     * if the record has tier rows.
     */
    private final List<LadderPrice> ladderPrices = new ArrayList<>();
    private final List<Long> labelIds = new ArrayList<>();
    private final List<EntProdPoolRegion> regions = new ArrayList<>();

    public long getProdPoolId() {
        return prodPoolId;
    }

    public void setProdPoolId(long prodPoolId) {
        this.prodPoolId = prodPoolId;
    }

    public long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(long goodsId) {
        this.goodsId = goodsId;
    }

    public Long getUnit() {
        return unit;
    }

    public void setUnit(Long unit) {
        this.unit = unit;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getTaxPrice() {
        return taxPrice;
    }

    public void setTaxPrice(BigDecimal taxPrice) {
        this.taxPrice = taxPrice;
    }

    public BigDecimal getShopPrice() {
        return shopPrice;
    }

    public void setShopPrice(BigDecimal shopPrice) {
        this.shopPrice = shopPrice;
    }

    public BigDecimal getMinOrderQty() {
        return minOrderQty;
    }

    public void setMinOrderQty(BigDecimal minOrderQty) {
        this.minOrderQty = minOrderQty;
    }

    public BigDecimal getMinPackageQty() {
        return minPackageQty;
    }

    public void setMinPackageQty(BigDecimal minPackageQty) {
        this.minPackageQty = minPackageQty;
    }

    public int getLeadtime() {
        return leadtime;
    }

    public void setLeadtime(int leadtime) {
        this.leadtime = leadtime;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public Date getInvalidDate() {
        return invalidDate;
    }

    public void setInvalidDate(Date invalidDate) {
        this.invalidDate = invalidDate;
    }

    public long getProtocolId() {
        return protocolId;
    }

    public void setProtocolId(long protocolId) {
        this.protocolId = protocolId;
    }

    public long getProtocolEntryID() {
        return protocolEntryID;
    }

    public void setProtocolEntryID(long protocolEntryID) {
        this.protocolEntryID = protocolEntryID;
    }

    /** The pool's protocol entry (material list line), null when it has none. */
    public EntProtocolEntryInfo getProtocolItemInfo() {
        return protocolItemInfo;
    }

    public void setProtocolItemInfo(EntProtocolEntryInfo protocolItemInfo) {
        this.protocolItemInfo = protocolItemInfo;
    }

    public String getRegionRestriction() {
        return regionRestriction;
    }

    public void setRegionRestriction(String regionRestriction) {
        this.regionRestriction = regionRestriction;
    }

    /**
     * Returns the live list, not a copy: adding to it changes this pool, and requests built from
     * the pool hold the same LadderPrice objects.
     */
    public List<LadderPrice> getLadderPrices() {
        return ladderPrices;
    }

    public List<Long> getLabelIds() {
        return labelIds;
    }

    public List<EntProdPoolRegion> getRegions() {
        return regions;
    }
}

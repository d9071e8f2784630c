/*
 * Carries one request row between its sources and the form. EntProdAuditServiceImpl fills it from
 * a protocol entry or a goods pool and writes it into an entryentity row with its tiers. From
 * stored rows it reads back only the ids and prices. The three list fields are final and are
 * filled through their getters.
 */
package kd.scm.ent.business.prodrequest.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.scm.ent.business.prodpool.entity.EntProdPoolRegion;
import kd.scm.ent.business.prodpool.entity.LadderPrice;
import kd.scm.ent.business.protocol.entity.EntProtocolEntryInfo;

/**
 * 上架申请单明细(entryentity 一行).
 */
public class EntProdAuditItemEntity {
    /**
     * Stays 0 when no goods was linked or found, since setGoods sets it only for goods it finds.
     */
    private long goodsId;
    /**
     * 0 means no class; quick goods creation then falls back to the class passed to it.
     */
    private long classId;
    /**
     * Taken from the goods, but for a row built from a pool the pool's unit overrides it, or 0
     * when the pool has none.
     */
    private long unitId;
    /**
     * 0 means the row has no supplier of its own and takes the header supplier when written to or
     * read from the form.
     */
    private long supplierId;
    /**
     * Org and currency are copied from the header when newItem creates the row, so a later change
     * to the header does not reach them.
     */
    private long orgId;
    private long currId;
    private long protocolId;
    private long protocolEntryId;
    /**
     * Set only when the row came from, or was matched to, a goods pool; otherwise 0.
     */
    private long prodPoolId;
    private EntProtocolEntryInfo pmmProtocolEntryInfo;
    /**
     * The untaxed price; rows built from a protocol leave it null, because only the entry's tax
     * price is read there.
     */
    private BigDecimal price;
    private BigDecimal taxPrice;
    /**
     * For protocol rows this starts equal to the tax price; pool rows take the pool's own shop
     * price.
     */
    private BigDecimal shopPrice;
    private BigDecimal minOrderQty;
    private BigDecimal minPackageQty;
    private int leadtime;
    /**
     * "A" for fixed or "B" for ladder, chosen by setPriceType from whether ladderPrices is empty,
     * so it must be set after the tiers are added.
     */
    private String priceType;
    private Date priceEffectDate;
    private Date priceInvalidDate;
    private String barcode;
    /**
     * When not blank, this text and the region ids are written as JSON into the row's address
     * fields; when blank, the regions are not written at all.
     */
    private String regionRestriction;
    /**
     * The tiers are either the pool's own LadderPrice objects or new ones built from protocol
     * sub-rows, and they are written as sub-entry rows in list order.
     */
    private final List<LadderPrice> ladderPrices = new ArrayList<>();
    private final List<Long> labelIds = new ArrayList<>();
    private final List<EntProdPoolRegion> regions = new ArrayList<>();

    public long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(long goodsId) {
        this.goodsId = goodsId;
    }

    public long getClassId() {
        return classId;
    }

    public void setClassId(long classId) {
        this.classId = classId;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(long supplierId) {
        this.supplierId = supplierId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getCurrId() {
        return currId;
    }

    public void setCurrId(long currId) {
        this.currId = currId;
    }

    public long getProtocolId() {
        return protocolId;
    }

    public void setProtocolId(long protocolId) {
        this.protocolId = protocolId;
    }

    public long getProtocolEntryId() {
        return protocolEntryId;
    }

    public void setProtocolEntryId(long protocolEntryId) {
        this.protocolEntryId = protocolEntryId;
    }

    public long getProdPoolId() {
        return prodPoolId;
    }

    public void setProdPoolId(long prodPoolId) {
        this.prodPoolId = prodPoolId;
    }

    /** The row's protocol entry (material list line), null when it has none. */
    public EntProtocolEntryInfo getPmmProtocolEntryInfo() {
        return pmmProtocolEntryInfo;
    }

    public void setPmmProtocolEntryInfo(EntProtocolEntryInfo pmmProtocolEntryInfo) {
        this.pmmProtocolEntryInfo = pmmProtocolEntryInfo;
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

    public String getPriceType() {
        return priceType;
    }

    public void setPriceType(String priceType) {
        this.priceType = priceType;
    }

    public Date getPriceEffectDate() {
        return priceEffectDate;
    }

    public void setPriceEffectDate(Date priceEffectDate) {
        this.priceEffectDate = priceEffectDate;
    }

    public Date getPriceInvalidDate() {
        return priceInvalidDate;
    }

    public void setPriceInvalidDate(Date priceInvalidDate) {
        this.priceInvalidDate = priceInvalidDate;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getRegionRestriction() {
        return regionRestriction;
    }

    public void setRegionRestriction(String regionRestriction) {
        this.regionRestriction = regionRestriction;
    }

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

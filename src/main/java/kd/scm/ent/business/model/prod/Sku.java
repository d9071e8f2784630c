/*
 * Holds one SKU's id, number, creating organization, supplier and two sets of attribute-value ids,
 * with its SPU kept as a string so it can be written back. The creating organization and supplier
 * can only be set; nothing here reads them back.
 */
package kd.scm.ent.business.model.prod;

import java.util.Set;

/**
 * 商品(SKU), 回写其 SPU 用.
 */
public class Sku {
    private Long id;
    private Long createOrg;
    private String number;
    private String spu;
    private Long supplier;
    /**
     * Both attribute sets keep the very reference passed to their setter and stay null until one
     * is set.
     */
    private Set<Long> baseAttributeValues;
    private Set<Long> saleAttributeValues;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setCreateOrg(Long createOrg) {
        this.createOrg = createOrg;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSpu() {
        return spu;
    }

    public void setSpu(String spu) {
        this.spu = spu;
    }

    public void setSupplier(Long supplier) {
        this.supplier = supplier;
    }

    public Set<Long> getBaseAttributeValues() {
        return baseAttributeValues;
    }

    public void setBaseAttributeValues(Set<Long> baseAttributeValues) {
        this.baseAttributeValues = baseAttributeValues;
    }

    public Set<Long> getSaleAttributeValues() {
        return saleAttributeValues;
    }

    public void setSaleAttributeValues(Set<Long> saleAttributeValues) {
        this.saleAttributeValues = saleAttributeValues;
    }
}

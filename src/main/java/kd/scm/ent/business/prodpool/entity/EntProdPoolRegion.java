/*
 * Wraps one supply-address id of a goods pool, fixed at construction.
 */
package kd.scm.ent.business.prodpool.entity;

/**
 * 商品池供货区域(地址).
 */
public class EntProdPoolRegion {
    private final Long id;

    public EntProdPoolRegion(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}

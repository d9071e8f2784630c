/*
 * One immutable price tier: the quantity range from qtyfrom to qtyto and the price ladprice for
 * that range, copied from pool or protocol tier rows into request rows.
 */
package kd.scm.ent.business.prodpool.entity;

import java.math.BigDecimal;

/**
 * 商品池阶梯价格.
 */
public class LadderPrice {
    private final BigDecimal qtyfrom;
    private final BigDecimal qtyto;
    private final BigDecimal ladprice;

    public LadderPrice(BigDecimal qtyfrom, BigDecimal qtyto, BigDecimal ladprice) {
        this.qtyfrom = qtyfrom;
        this.qtyto = qtyto;
        this.ladprice = ladprice;
    }

    public BigDecimal getQtyfrom() {
        return qtyfrom;
    }

    public BigDecimal getQtyto() {
        return qtyto;
    }

    public BigDecimal getLadprice() {
        return ladprice;
    }
}

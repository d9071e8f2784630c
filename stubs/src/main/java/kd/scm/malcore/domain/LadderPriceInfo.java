// Replacement for the maker's library: one ladder-price tier (JSON bean).
package kd.scm.malcore.domain;

import java.math.BigDecimal;

public class LadderPriceInfo {

    private BigDecimal qtyfrom;
    private BigDecimal qtyto;
    private BigDecimal ladprice;
    private Long currId;

    public LadderPriceInfo() {
    }

    public LadderPriceInfo(BigDecimal qtyfrom, BigDecimal qtyto, BigDecimal ladprice, Long currId) {
        this.qtyfrom = qtyfrom;
        this.qtyto = qtyto;
        this.ladprice = ladprice;
        this.currId = currId;
    }

    public BigDecimal getQtyfrom() {
        return qtyfrom;
    }

    public void setQtyfrom(BigDecimal qtyfrom) {
        this.qtyfrom = qtyfrom;
    }

    public BigDecimal getQtyto() {
        return qtyto;
    }

    public void setQtyto(BigDecimal qtyto) {
        this.qtyto = qtyto;
    }

    public BigDecimal getLadprice() {
        return ladprice;
    }

    public void setLadprice(BigDecimal ladprice) {
        this.ladprice = ladprice;
    }

    public Long getCurrId() {
        return currId;
    }

    public void setCurrId(Long currId) {
        this.currId = currId;
    }
}

/*
 * Identifies a goods pool, or a request item meant for one, by its goods, protocol and protocol
 * entry ids, so pools and items can be matched in hash maps and sets.
 */
package kd.scm.ent.business.prodpool.entity;

import java.util.Objects;

/**
 * 商品池唯一标识: 商品 + 协议 + 协议明细.
 */
public class EntProdPoolUniqueKey {
    private final long goodsId;
    private final long protocolId;
    private final long protocolEntryId;

    public EntProdPoolUniqueKey(long goodsId, long protocolId, long protocolEntryId) {
        this.goodsId = goodsId;
        this.protocolId = protocolId;
        this.protocolEntryId = protocolEntryId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EntProdPoolUniqueKey)) {
            return false;
        }
        EntProdPoolUniqueKey key = (EntProdPoolUniqueKey) o;
        // All three ids must match; null or an object of any other type gives false.
        return goodsId == key.goodsId && protocolId == key.protocolId && protocolEntryId == key.protocolEntryId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(goodsId, protocolId, protocolEntryId);
    }
}

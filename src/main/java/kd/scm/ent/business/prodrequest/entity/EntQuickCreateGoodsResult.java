/*
 * Carries the unsaved goods drafted by quickCreateGoods, keyed by protocol entry id, or an empty
 * map and a message when some material had no goods class.
 */
package kd.scm.ent.business.prodrequest.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 快速创建商品的结果: 协议明细id -> 新商品(未保存); 未能创建时的提示.
 */
public class EntQuickCreateGoodsResult {
    private final Map<Long, DynamicObject> protocolEntryId2GoodsDynMap = new LinkedHashMap<>();
    private String msg;

    public Map<Long, DynamicObject> getProtocolEntryId2GoodsDynMap() {
        return protocolEntryId2GoodsDynMap;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}

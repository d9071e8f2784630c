/*
 * Static helper with no state that loads surcharge data for the goods surcharge allot and unallot
 * flow.
 */
package kd.scm.ent.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 商品主档工具.
 */
public final class EntProdManageUtil {
    private EntProdManageUtil() {
    }

    /**
     * 附加费: "allot" 取可分配的附加费方案(ent_surcharge, 已启用); "unallot" 取 goodid(一个id或逗号分隔)商品已分配的附加费(ent_goodssurcharge).
     */
    public static DynamicObject[] getSurCharge(Map<String, Object> paramMap, String operate) {
        // Any operate other than "allot", null included, takes the goods path below.
        if ("allot".equals(operate)) {
            return BusinessDataServiceHelper.load("ent_surcharge", "id,number,name", new QFilter[] {new QFilter("enable", "=", "1")});
        }
        List<Long> goodsIds = new ArrayList<>();
        // goodid may be one id or a comma list, for example "12, 34" gives [12, 34]. A missing key
        // becomes the text "null", and any non-numeric part makes Long.valueOf throw
        // NumberFormatException.
        for (String goodsId : String.valueOf(paramMap.get("goodid")).split(",")) {
            goodsIds.add(Long.valueOf(goodsId.trim()));
        }
        return BusinessDataServiceHelper.load("ent_goodssurcharge", "id,goods,surcharge", new QFilter[] {new QFilter("goods", "in", goodsIds)});
    }
}

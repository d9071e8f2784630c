// Replacement for the maker's library: the current user's business partners (bos_bizpartneruser) and their suppliers (bd_supplier).
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizPartnerUtil {

    private BizPartnerUtil() {
    }

    /** The session's business partner, else the partners linked to the user in bos_bizpartneruser. */
    public static List<Long> getBizPartnerId() {
        List<Long> ids = new ArrayList<>();
        RequestContext rc = RequestContext.get();
        if (rc.getBizPartnerId() != null) {
            ids.add(rc.getBizPartnerId());
            return ids;
        }
        QFilter filter = new QFilter("user", "=", rc.getCurrUserId());
        for (DynamicObject row : QueryServiceHelper.query("bos_bizpartneruser", "bizpartner", filter.toArray())) {
            ids.add(row.getLong("bizpartner"));
        }
        return ids;
    }

    /** Ids of the suppliers of the user's business partners; empty when the user has none. */
    public static List<Long> getSupplierByUserOfBizPartner() {
        List<Long> ids = new ArrayList<>();
        List<Long> partners = getBizPartnerId();
        if (partners.isEmpty()) {
            return ids;
        }
        QFilter filter = new QFilter("bizpartner", "in", partners);
        for (DynamicObject row : QueryServiceHelper.query("bd_supplier", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    public static Long getBizPartnerBySupplier(Long supplierId) {
        DynamicObject row = QueryServiceHelper.queryOne("bd_supplier", "bizpartner",
                new QFilter[]{new QFilter("id", "=", supplierId)});
        return row == null ? null : row.getLong("bizpartner");
    }

    /** Protocols whose party B is a supplier of the user's business partners. */
    public static QFilter assembleQFilterBizPartner() {
        return new QFilter("partyb", "in", getSupplierByUserOfBizPartner());
    }
}

// Replacement for the maker's library: the tree-list plugin base of the goods-pool list; it takes the orgs picked in the org selector the list opens ("orgclose") as a list filter.
package kd.scm.common.parent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;

public class TreeListBuildTreePlugin extends AbstractTreeListPlugin {
    private static final String ORG_IDS = "orgIdList";

    /** The picked orgs (return data "orgIdList", id strings) are kept and the list refreshes. */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("orgclose".equals(e.getActionId()) && e.getReturnData() != null) {
            Object orgIds = ((Map<?, ?>) e.getReturnData()).get("orgIdList");
            getPageCache().put(ORG_IDS, SerializationUtils.toJsonString(orgIds));
            ((IListView) getView()).refresh();
        }
    }

    /** Only rows whose pool's audit org is one of the picked orgs. */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String orgIds = getPageCache().get(ORG_IDS);
        if (orgIds != null) {
            List<Long> ids = new ArrayList<>();
            for (Object id : SerializationUtils.fromJsonString(orgIds, List.class)) {
                ids.add(Long.valueOf(id.toString()));
            }
            e.getQFilters().add(new QFilter("protocolentry.prodpool.auditorg", "in", ids));
        }
    }
}

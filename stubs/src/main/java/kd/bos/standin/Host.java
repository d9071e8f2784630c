// Stand-in for the form platform: the host's entry points: open a bill or list form with its plugin, import a record, list a lookup.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public final class Host {
    private Host() {
    }

    public static FormView openBill(String formId, AbstractFormPlugin plugin, FormShowParameter param) {
        return openBill(null, formId, plugin, param);
    }

    /**
     * Opens bill form formId (param null: a new bill; a pkId in param: that stored record) under parent (may be null):
     * preOpenForm → getEntityType → registerListener → afterCreateNewData or afterLoadData → afterBindData.
     */
    public static FormView openBill(IFormView parent, String formId, AbstractFormPlugin plugin, FormShowParameter param) {
        FormShowParameter shown = param == null ? new BillShowParameter() : param;
        shown.setFormId(formId);
        FormView view = new FormView(formId, plugin, shown, parent);
        view.open(null, false);
        return view;
    }

    /** A new bill made from one imported record: new data (isFromImport true, afterCreateNewData, no afterBindData), then FormView.importData. */
    public static FormView importBill(String formId, AbstractFormPlugin plugin, FormShowParameter param,
            Map<String, Object> sourceData) {
        FormShowParameter shown = param == null ? new BillShowParameter() : param;
        shown.setFormId(formId);
        FormView view = new FormView(formId, plugin, shown, null);
        view.open(null, true);
        if (!view.isCancelled()) {
            view.importData(sourceData);
        }
        return view;
    }

    public static ListView openList(String billFormId, AbstractListPlugin plugin, ListShowParameter param) {
        return openList(null, billFormId, plugin, param);
    }

    /** Opens a list over the records of billFormId (param null: a plain list; its form id defaults to billFormId). */
    public static ListView openList(IFormView parent, String billFormId, AbstractListPlugin plugin, ListShowParameter param) {
        ListShowParameter shown = param == null ? new ListShowParameter() : param;
        shown.setBillFormId(billFormId);
        if (shown.getFormId() == null) {
            shown.setFormId(billFormId);
        }
        ListView view = new ListView(shown.getFormId(), plugin, shown, parent);
        view.open();
        return view;
    }

    /** A plain page with no plugin of the project (e.g. the main page that holds the "_submaintab_" Tab: add it with addControl). */
    public static FormView page(String formId, IFormView parent) {
        FormShowParameter shown = new FormShowParameter();
        shown.setFormId(formId);
        return new FormView(formId, new AbstractFormPlugin() {
        }, shown, parent);
    }

    /** The stored records an F7 or lookup list shows: records of its bill form id passing all its filters. */
    public static List<DynamicObject> lookup(ListShowParameter param) {
        QFilter[] filters = param.getListFilterParameter().getAllFilters();
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject record : Store.all(param.getBillFormId())) {
            if (QFilter.testAll(record, null, filters)) {
                out.add(record);
            }
        }
        return out;
    }
}

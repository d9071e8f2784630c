// Stand-in for the form platform: the host's view of an open list over a bill entity; lists its rows by the filters and runs a user's actions.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.BeforeShowBillListener;
import kd.bos.form.operate.DefaultBillFormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * The list layout comes from the "list" map of the list form's metadata, else of the bill's: "entry" (one row per row
 * of that entry, else one per record), "columns" (list field keys; default: the bill's header fields), "operations"
 * (operation keys of the operation column "operationcolumn"; none by default), "commonfilters" / "schemefilters"
 * (filter panel field names).
 */
public class ListView extends FormView implements IListView {
    private final String billFormId;
    private final String entry;
    private final List<IListColumn> columns = new ArrayList<>();
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();
    private final List<ListSelectedRow> rowKeys = new ArrayList<>();
    private final List<List<OperationColItem>> operationItems = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private ListSelectedRow current;
    private int refreshCount;

    ListView(String formId, AbstractListPlugin plugin, ListShowParameter param, IFormView parent) {
        super(formId, plugin, param, parent);
        this.billFormId = param.getBillFormId();
        Map<?, ?> list = listMeta(formId);
        if (list == null) {
            list = listMeta(billFormId);
        }
        if (list == null) {
            list = new HashMap<String, Object>();
        }
        this.entry = list.get("entry") == null ? null : list.get("entry").toString();
        if (list.get("columns") instanceof List) {
            for (Object key : (List<?>) list.get("columns")) {
                columns.add(new ListColumn(key.toString()));
            }
        } else if (Meta.get(billFormId) != null) {
            for (IDataEntityProperty property : Meta.get(billFormId).getProperties()) {
                if (!(property instanceof EntryProp) && !"id".equals(property.getName())) {
                    columns.add(new ListColumn(property.getName()));
                }
            }
        }
        if (list.get("operations") instanceof List) {
            List<String> keys = new ArrayList<>();
            for (Object key : (List<?>) list.get("operations")) {
                keys.add(key.toString());
            }
            columns.add(new ListOperationColumnDesc("operationcolumn", keys));
        }
        for (String kind : new String[] {"commonfilters", "schemefilters"}) {
            if (list.get(kind) instanceof List) {
                for (Object name : (List<?>) list.get(kind)) {
                    ("commonfilters".equals(kind) ? commonFilterColumns : schemeFilterColumns).add(new FilterColumn(name.toString()));
                }
            }
        }
    }

    private static Map<?, ?> listMeta(String entity) {
        Map<String, Object> form = entity == null ? null : Meta.form(entity);
        return form != null && form.get("list") instanceof Map ? (Map<?, ?>) form.get("list") : null;
    }

    /**
     * preOpenForm (cancel stops) → registerListener → filterContainerInit → beforeCreateListColumns → afterCreateNewData
     * → tree lists: initializeTree, initTreeToolbar → rows (setFilter, packageData) → afterBindData.
     */
    void open() {
        if (preOpen()) {
            build();
        }
    }

    /** The open list's events after preOpenForm. */
    void build() {
        AbstractListPlugin list = (AbstractListPlugin) plugin;
        EventObject e = new EventObject(this);
        list.registerListener(e);
        list.filterContainerInit(new FilterContainerInitArgs(this, commonFilterColumns, schemeFilterColumns));
        list.beforeCreateListColumns(new BeforeCreateListColumnsArgs(this, columns));
        list.afterCreateNewData(e);
        if (plugin instanceof AbstractTreeListPlugin) {
            ((AbstractTreeListPlugin) plugin).initializeTree(e);
            ((AbstractTreeListPlugin) plugin).initTreeToolbar(e);
        }
        loadRows();
        list.afterBindData(e);
    }

    /** setFilter with a fresh list, then the stored records (one row per entry row) that pass every filter. */
    private void loadRows() {
        SetFilterEvent e = new SetFilterEvent(this, new ArrayList<QFilter>());
        ((AbstractListPlugin) plugin).setFilter(e);
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        Collections.addAll(filters, ((ListShowParameter) param).getListFilterParameter().getAllFilters());
        QFilter[] all = filters.toArray(new QFilter[0]);
        rows.clear();
        rowKeys.clear();
        operationItems.clear();
        for (DynamicObject head : Store.all(billFormId)) {
            List<DynamicObject> entryRows = entry == null ? null : head.getDynamicObjectCollection(entry);
            if (entryRows == null || entryRows.isEmpty()) {
                entryRows = Collections.singletonList(null);
            }
            for (DynamicObject entryRow : entryRows) {
                Map<String, DynamicObject> binding = entry == null ? null : Collections.singletonMap(entry, entryRow);
                if (QFilter.testAll(head, binding, all)) {
                    rows.add(rowData(head, entryRow));
                    rowKeys.add(new ListSelectedRow(head.getPkValue(), entryRow == null ? null : entryRow.getPkValue()));
                }
            }
        }
        for (DynamicObject row : rows) {
            List<OperationColItem> items = new ArrayList<>();
            for (IListColumn column : columns) {
                if (column instanceof ListOperationColumnDesc) {
                    List<OperationColItem> cell = new ArrayList<>();
                    for (String key : ((ListOperationColumnDesc) column).getOperationKeys()) {
                        cell.add(new OperationColItem(key));
                    }
                    ((AbstractListPlugin) plugin).packageData(new PackageDataEvent(column, row, cell));
                    items.addAll(cell);
                }
            }
            operationItems.add(items);
        }
    }

    /** An untyped row: "id" and the header fields by name, the entry's fields (and id) as "entry.field". */
    private DynamicObject rowData(DynamicObject head, DynamicObject entryRow) {
        DynamicObject row = new DynamicObject();
        row.set("id", head.getPkValue());
        for (IDataEntityProperty property : head.getDynamicObjectType().getProperties()) {
            if (!(property instanceof EntryProp) && !"id".equals(property.getName())) {
                row.set(property.getName(), head.get(property.getName()));
            }
        }
        if (entry != null) {
            MainEntityType type = Meta.get(billFormId);
            for (IDataEntityProperty property : type.getAllEntities().get(entry).getProperties()) {
                if (!(property instanceof EntryProp)) {
                    row.set(entry + "." + property.getName(), entryRow == null ? null : entryRow.get(property.getName()));
                }
            }
        }
        return row;
    }

    @Override
    protected Control createControl(String key) {
        if ("billlistap".equals(key)) {
            return new BillList(key, this);
        }
        if ("treeview".equals(key)) {
            return new TreeView(key);
        }
        return super.createControl(key);
    }

    @Override
    public String getEntityId() {
        return billFormId;
    }

    // ---- IListView ----

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    /** Reads the rows again; the selection is kept. */
    public void refresh() {
        loadRows();
        refreshCount++;
    }

    // ---- operations ----

    /** refresh; new / modify open the bill (beforeShowBill, the operation's BeforeShowBillListeners); delete, submit, audit, unaudit on the selected records; others just succeed for the selection. */
    @Override
    protected void run(String kind, String entryKey, DefaultBillFormOperate operate, OperationResult result) {
        Object[] pks = selected.getPrimaryKeyValues();
        switch (kind) {
            case "refresh":
                refresh();
                break;
            case "new":
                showBill(OperationStatus.ADDNEW, null, operate);
                break;
            case "modify":
                if (current != null) {
                    showBill(OperationStatus.EDIT, current.getPrimaryKeyValue(), operate);
                }
                break;
            case "delete":
                // Every selected record is removed from the Store directly, and each one is
                // reported as a success. No validators or operation service plugins run here,
                // unlike the platform, whose delete operation goes through its operation service.
                for (Object pk : pks) {
                    Store.delete(billFormId, pk);
                    result.getSuccessPkIds().add(pk);
                }
                selected.clear();
                current = null;
                refresh();
                break;
            case "submit":
            case "audit":
            case "unaudit":
                // The bill status is set straight on the stored record, with no validators or
                // operation service plugins run, unlike the platform, where submit, audit and
                // unaudit go through the operation service.
                for (Object pk : pks) {
                    DynamicObject stored = Store.get(billFormId, pk);
                    if (stored != null) {
                        setBillStatus(stored, kind);
                        result.getSuccessPkIds().add(pk);
                    }
                }
                refresh();
                break;
            case "close":
                close();
                break;
            default:
                // Any other operation key does nothing to the data and only reports the selected
                // pks as successful, unlike the platform, which runs the operation's configured
                // service.
                Collections.addAll(result.getSuccessPkIds(), pks);
                break;
        }
    }

    private void showBill(OperationStatus status, Object pk, DefaultBillFormOperate operate) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(billFormId);
        bill.setStatus(status);
        bill.setPkId(pk);
        bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ((AbstractListPlugin) plugin).beforeShowBill(new BeforeShowBillFormEvent(this, bill));
        for (BeforeShowBillListener listener : operate.getBeforeShowBillListeners()) {
            listener.beforeShowBill(bill);
        }
        showForm(bill);
    }

    // ---- a user's actions (host side) ----

    /** Checks list rows by index; the first becomes the focused row. */
    public void selectRows(int... indexes) {
        selected.clear();
        for (int index : indexes) {
            selected.add(rowKeys.get(index));
        }
        current = indexes.length > 0 ? rowKeys.get(indexes[0]) : null;
    }

    /** Focuses a row (the selection stays) and tells the ListRowClickListeners of the "billlistap" BillList. */
    public void clickRow(int index) {
        current = rowKeys.get(index);
        BillList list = getControl("billlistap");
        for (ListRowClickListener listener : new ArrayList<>(list.getListRowClickListeners())) {
            listener.listRowClick(new ListRowClickEvent(list, current));
        }
    }

    /** Focuses a row and clicks a hyperlink cell; returns false when the plugin cancelled the default handling. */
    public boolean clickHyperlink(String fieldName, int index) {
        current = rowKeys.get(index);
        HyperLinkClickArgs args = new HyperLinkClickArgs(getControl("billlistap"), fieldName, index);
        ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
        return !args.isCancel();
    }

    /** The F7 of a filter panel field; false when the plugin cancelled it. */
    public boolean openFilterF7(String fieldName, String refEntityId) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName, refEntityId);
        ((AbstractListPlugin) plugin).filterContainerBeforeF7Select(e);
        return !e.isCancel();
    }

    /** Tree lists: treeNodeClick with the node, then the rows are read again. */
    public void clickTreeNode(Object nodeId) {
        ((AbstractTreeListPlugin) plugin).treeNodeClick(new TreeNodeEvent(getControl("treeview"), null, nodeId));
        refresh();
    }

    /** Tree lists: refreshNode of a node. */
    public void refreshNode(Object nodeId) {
        ((AbstractTreeListPlugin) plugin).refreshNode(new RefreshNodeEvent(getControl("treeview"), nodeId));
    }

    // ---- what is shown (host side) ----

    /** The focused row, or null. */
    public ListSelectedRow getCurrentRow() {
        return current;
    }

    /** The rows shown, in order (untyped: "id", header fields, "entry.field"). */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The pk and entry pk of the row at an index. */
    public ListSelectedRow getRowKey(int index) {
        return rowKeys.get(index);
    }

    /** The rows of a selection (a row given without entry pk stands for all rows of its record). */
    public DynamicObjectCollection rowsOf(ListSelectedRowCollection selection) {
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (ListSelectedRow wanted : selection) {
            for (int i = 0; i < rowKeys.size(); i++) {
                ListSelectedRow key = rowKeys.get(i);
                if (String.valueOf(key.getPrimaryKeyValue()).equals(String.valueOf(wanted.getPrimaryKeyValue()))
                        && (wanted.getEntryPrimaryKeyValue() == null
                        || String.valueOf(key.getEntryPrimaryKeyValue()).equals(String.valueOf(wanted.getEntryPrimaryKeyValue())))) {
                    out.add(rows.get(i));
                }
            }
        }
        return out;
    }

    /** The operation column links of a row after packageData (visible or not). */
    public List<OperationColItem> getOperationItems(int index) {
        return operationItems.get(index);
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    /** How often the rows were read again after opening. */
    public int getRefreshCount() {
        return refreshCount;
    }
}

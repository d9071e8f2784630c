// Stand-in for the form platform: the host's view of an open bill form; runs a user's actions on it and records what is shown.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.form.operate.DefaultBillFormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;

public class FormView implements IFormView, ModelListener {
    private static int pageCount;

    protected final String formId;
    protected final AbstractFormPlugin plugin;
    protected final FormShowParameter param;
    private final IFormView parent;
    private final String pageId;
    protected AbstractFormDataModel model;
    private OperationStatus status;
    private boolean cancelled;
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> successes = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final List<String> importMessages = new ArrayList<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();

    FormView(String formId, AbstractFormPlugin plugin, FormShowParameter param, IFormView parent) {
        this.formId = formId;
        this.plugin = plugin;
        this.param = param;
        this.parent = parent;
        this.status = param.getStatus();
        synchronized (FormView.class) {
            this.pageId = "page" + (++pageCount);
        }
        plugin.setView(this);
    }

    // ---- opening (host side) ----

    /** preOpenForm (cancel stops) → getEntityType → model → registerListener → copy / load / new data → afterBindData. */
    void open(DynamicObject copy, boolean fromImport) {
        if (!preOpen()) {
            return;
        }
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(Meta.get(formId));
        plugin.getEntityType(typeArgs);
        BillModel billModel = new BillModel(formId);
        if (typeArgs.getNewEntityType() != null) {
            billModel.setDataEntityType(typeArgs.getNewEntityType());
        }
        billModel.setFromImport(fromImport);
        billModel.setListener(this);
        model = billModel;
        EventObject e = new EventObject(this);
        plugin.registerListener(e);
        Object pk = param.getPkId();
        boolean stored = pk != null && !"0".equals(String.valueOf(pk));
        if (copy != null) {
            model.setDataEntity(copy);
            plugin.afterCopyData(e);
        } else if (stored) {
            if (!model.load(pk)) {
                throw new IllegalArgumentException("No " + formId + " record " + pk);
            }
            plugin.afterLoadData(e);
        } else {
            model.createNewData();
            plugin.afterCreateNewData(e);
        }
        if (status == null) {
            status = copy == null && stored ? OperationStatus.EDIT : OperationStatus.ADDNEW;
        }
        if (!fromImport) {
            plugin.afterBindData(e);
        }
    }

    /** A refused open shows its cancel message and leaves the view cancelled. */
    protected boolean preOpen() {
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(this, param);
        plugin.preOpenForm(pre);
        if (pre.isCancel()) {
            cancelled = true;
            if (pre.getCancelMessage() != null) {
                showMessage(pre.getCancelMessage());
            }
        }
        return !cancelled;
    }

    // ---- IFormView ----

    public String getPageId() {
        return pageId;
    }

    public String getEntityId() {
        return model != null ? model.getEntityName() : formId;
    }

    public FormShowParameter getFormShowParameter() {
        return param;
    }

    public IFormView getParentView() {
        return parent;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (!controls.containsKey(key)) {
            controls.put(key, createControl(key));
        }
        return (T) controls.get(key);
    }

    /**
     * Notifications are only collected for getTips, getErrors and getSuccesses and are never
     * shown, where the platform displays them on the page.
     */
    public void showTipNotification(String msg) {
        tips.add(msg);
    }

    public void showErrorNotification(String msg) {
        errors.add(msg);
    }

    public void showSuccessNotification(String msg) {
        successes.add(msg);
    }

    public void showMessage(String msg) {
        showMessage(msg, null, MessageTypes.Default);
    }

    /**
     * type is ignored and no message box appears; the text and detail are only recorded for
     * getMessages, where the platform shows a box of that type.
     */
    public void showMessage(String msg, String detail, MessageTypes type) {
        messages.add(new Message(msg, detail));
    }

    public void showConfirm(String msg, MessageBoxOptions options) {
        showConfirm(msg, null, options, ConfirmTypes.Default, null);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, type, listener);
    }

    /**
     * options and type are ignored and no dialog appears; the confirm waits in the list until the
     * host calls answerConfirm, where the platform shows the box and calls back when the user
     * answers.
     */
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        confirms.add(new Confirm(msg, detail, listener));
    }

    /**
     * No form opens: the parameter is only recorded, so the shown form's plugin never runs unless
     * the host opens it, where the platform opens the form.
     */
    public void showForm(FormShowParameter shown) {
        shownForms.add(shown);
    }

    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    /** beforeDoOperation (cancel: its message is shown, nothing runs) → the operation → afterDoOperation. */
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        // Only the kinds in run take effect, with no operation validators or server-side operation
        // plugins, unlike the platform's operation service.
        DefaultBillFormOperate operate = new DefaultBillFormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugin.beforeDoOperation(before);
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            if (before.getCancelMessage() != null) {
                showMessage(before.getCancelMessage());
            }
            return result;
        }
        String[] type = operationType(operateKey);
        run(type[0], type[1], operate, result);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result));
        return result;
    }

    /** Pushes pending changes to another view's client: nothing to do in the stand-in. */
    public void sendFormAction(IFormView view) {
    }

    /**
     * Nothing is redrawn here: the keys are only recorded for getUpdatedKeys, where the platform
     * refreshes the controls on the client.
     */
    public void updateView() {
        updatedKeys.add("");
    }

    public void updateView(String key) {
        updatedKeys.add(key);
    }

    public void updateView(String key, int row) {
        updatedKeys.add(key + "#" + row);
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /** beforeClosed (cancel keeps the form open). */
    public void close() {
        // Only beforeClosed runs: this view never closes and a cancel changes nothing, where the
        // platform closes the page unless the event is cancelled.
        plugin.beforeClosed(new BeforeClosedEvent(this));
    }

    // ---- model events to the plugin ----

    public void propertyChanged(PropertyChangedArgs e) {
        plugin.propertyChanged(e);
    }

    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        plugin.beforeDeleteRow(e);
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        plugin.afterDeleteRow(e);
    }

    // ---- operations ----

    /** The kind and entry of an operation: the form metadata "operations" entry ("newentry protocolentry"), else the key. */
    protected String[] operationType(String key) {
        String[] parts = Meta.operation(formId, key);
        return new String[] {parts[0], parts.length > 1 ? parts[1] : null};
    }

    protected void run(String kind, String entry, DefaultBillFormOperate operate, OperationResult result) {
        DynamicObject data = model.getDataEntity(true);
        EventObject e = new EventObject(this);
        switch (kind) {
            case "save":
            case "submit":
                // Only must-input DecimalEdit and BasedataEdit controls already created through
                // getControl are checked, so a required field whose control was never fetched
                // passes; the platform takes the must-input fields from the form metadata.
                String empty = emptyMustInput();
                if (empty != null) {
                    showErrorNotification(empty);
                    result.setSuccess(false);
                    result.setMessage(empty);
                    break;
                }
                // fall through: a bill with every must-input field filled is stored
            case "audit":
            case "unaudit":
                setBillStatus(data, kind);
                Store.save(data);
                result.getSuccessPkIds().add(data.getPkValue());
                break;
            case "delete":
                Store.delete(model.getEntityName(), data.getPkValue());
                result.getSuccessPkIds().add(data.getPkValue());
                break;
            case "refresh":
                if (model.load(data.getPkValue())) {
                    plugin.afterLoadData(e);
                    plugin.afterBindData(e);
                }
                break;
            case "new":
                model.createNewData();
                plugin.afterCreateNewData(e);
                plugin.afterBindData(e);
                break;
            case "copy":
                copy(data);
                break;
            case "newentry":
                ((EntryGrid) getControl(entry)).setFocusRow(model.createNewEntryRow(entry));
                break;
            case "deleteentry":
                EntryGrid grid = getControl(entry);
                int count = model.getEntryRowCount(entry);
                if (grid.getSelectRows().length > 0) {
                    model.deleteEntryRows(entry, grid.getSelectRows());
                }
                if (model.getEntryRowCount(entry) < count) {
                    grid.setSelectRows(new int[0]);
                }
                break;
            case "close":
                close();
                break;
            default:
                break;
        }
    }

    /** The first must-input control whose field is empty on the header or a row (a number at zero is empty); null when none. */
    private String emptyMustInput() {
        for (Control control : controls.values()) {
            boolean must = control instanceof DecimalEdit ? ((DecimalEdit) control).isMustInput()
                    : control instanceof BasedataEdit && ((BasedataEdit) control).isMustInput();
            if (!must) {
                continue;
            }
            EntityType holder = model.getEntityOf(control.getKey());
            if (holder == null || holder.getParent() == null) {
                if (isEmpty(model.getValue(control.getKey()))) {
                    return String.format("请填写“%s”。", control.getKey());
                }
                continue;
            }
            for (int row = 0; row < model.getEntryRowCount(holder.getName()); row++) {
                if (isEmpty(model.getValue(control.getKey(), row))) {
                    return String.format("第%d行：请填写“%s”。", row + 1, control.getKey());
                }
            }
        }
        return null;
    }

    private static boolean isEmpty(Object value) {
        return value == null || value.toString().trim().isEmpty()
                || value instanceof BigDecimal && ((BigDecimal) value).signum() == 0;
    }

    /** save keeps a set status (A when blank); submit B, audit C, unaudit A. On "billstatus", else "status". */
    static void setBillStatus(DynamicObject data, String kind) {
        String key = data.containsProperty("billstatus") ? "billstatus" : data.containsProperty("status") ? "status" : null;
        if (key == null) {
            return;
        }
        if (!"save".equals(kind)) {
            data.set(key, "submit".equals(kind) ? "B" : "audit".equals(kind) ? "C" : "A");
        } else if (data.getString(key) == null || data.getString(key).trim().isEmpty()) {
            data.set(key, "A");
        }
    }

    /** The copy (new ids, status back to its default) opens as a child view with a new plugin of the same class. */
    private void copy(DynamicObject data) {
        DynamicObject copy = data.copy();
        clearIds(copy);
        for (String key : new String[] {"billstatus", "status"}) {
            IDataEntityProperty property = copy.getDynamicObjectType().getProperty(key);
            if (property instanceof FieldProp) {
                copy.set(key, ((FieldProp) property).getDefaultValue());
            }
        }
        AbstractFormPlugin copyPlugin;
        try {
            copyPlugin = plugin.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot make a " + plugin.getClass().getName(), ex);
        }
        BillShowParameter copyParam = new BillShowParameter();
        copyParam.setFormId(formId);
        copyParam.setStatus(OperationStatus.ADDNEW);
        copyParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        FormView child = new FormView(formId, copyPlugin, copyParam, this);
        children.add(child);
        child.open(copy, false);
    }

    private static void clearIds(DynamicObject obj) {
        obj.set("id", 0L);
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(property.getName())) {
                    clearIds(row);
                }
            }
        }
    }

    // ---- a user's actions (host side) ----

    /** beforeItemClick (cancel: false) → itemClick. */
    public boolean clickItem(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        plugin.beforeItemClick(before);
        if (before.isCancel()) {
            return false;
        }
        plugin.itemClick(new ItemClickEvent(this, itemKey));
        return true;
    }

    /** A toolbar item bound to an operation: the click, then (not cancelled) the operation; null when cancelled. */
    public OperationResult clickItem(String itemKey, String operateKey) {
        return clickItem(itemKey) ? invokeOperation(operateKey) : null;
    }

    /** Checks rows of an entry grid; the first becomes the focused and current row. */
    public void selectRows(String entryKey, int... rows) {
        ((EntryGrid) getControl(entryKey)).setSelectRows(rows);
        if (rows.length > 0) {
            focus(entryKey, rows[0]);
        }
    }

    public void clickRow(String entryKey, int row) {
        EntryGrid grid = focus(entryKey, row);
        for (RowClickEventListener listener : new ArrayList<>(grid.getRowClickListeners())) {
            listener.entryRowClick(new RowClickEvent(grid, row));
        }
    }

    public void clickHyperlink(String entryKey, String fieldName, int row) {
        EntryGrid grid = focus(entryKey, row);
        for (HyperLinkClickListener listener : new ArrayList<>(grid.getHyperClickListeners())) {
            listener.hyperLinkClick(new HyperLinkClickEvent(grid, fieldName, row));
        }
    }

    private EntryGrid focus(String entryKey, int row) {
        EntryGrid grid = getControl(entryKey);
        grid.setFocusRow(row);
        model.setEntryCurrentRowIndex(entryKey, row);
        return grid;
    }

    public ListShowParameter openF7(String fieldKey, int row) {
        return openF7(fieldKey, row, "click");
    }

    /** The F7 list of a basedata field (row -1 on the header); its BeforeF7SelectListeners run; null when cancelled. */
    public ListShowParameter openF7(String fieldKey, int row, String sourceMethod) {
        BasedataEdit edit = getControl(fieldKey);
        EntityType holder = model.getEntityOf(fieldKey);
        if (row >= 0 && holder != null && holder.getParent() != null) {
            model.setEntryCurrentRowIndex(holder.getName(), row);
        }
        ListShowParameter lookup = new ListShowParameter();
        lookup.setFormId("bos_listf7");
        lookup.setBillFormId(baseEntity(edit.getProperty()));
        lookup.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, edit.getProperty(), row, lookup, sourceMethod);
        for (BeforeF7SelectListener listener : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            listener.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        return lookup;
    }

    /** Rows picked in an F7: entry fields fill rows row.. (new rows added as needed), then afterF7Select. */
    public void pickF7(String fieldKey, int row, ListSelectedRowCollection rows) {
        EntityType holder = model.getEntityOf(fieldKey);
        if (holder != null && holder.getParent() != null) {
            for (int i = 0; i < rows.size(); i++) {
                while (model.getEntryRowCount(holder.getName()) <= row + i) {
                    model.createNewEntryRow(holder.getName());
                }
                model.setValue(fieldKey, rows.get(i).getPrimaryKeyValue(), row + i);
            }
        } else {
            model.setValue(fieldKey, rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue());
        }
        afterF7(fieldKey, rows, row, null);
    }

    /** A number typed into an F7 field: the record with that number (or none) is set, then afterF7Select. */
    public void pickF7(String fieldKey, int row, String inputText) {
        BasedataEdit edit = getControl(fieldKey);
        Object id = findId(baseEntity(edit.getProperty()), "number", inputText);
        if (row >= 0) {
            model.setValue(fieldKey, id, row);
        } else {
            model.setValue(fieldKey, id);
        }
        afterF7(fieldKey, new ListSelectedRowCollection(), row, inputText);
    }

    private void afterF7(String fieldKey, ListSelectedRowCollection rows, int row, String inputText) {
        BasedataEdit edit = getControl(fieldKey);
        AfterF7SelectEvent e = new AfterF7SelectEvent(edit, rows, row, inputText);
        for (AfterF7SelectListener listener : new ArrayList<>(edit.getAfterF7SelectListeners())) {
            listener.afterF7Select(e);
        }
    }

    /** The user opens the record of a basedata field: listeners first; not cancelled, the record is shown read-only. */
    public void viewF7Detail(String fieldKey, int row) {
        BasedataEdit edit = getControl(fieldKey);
        Object value = row >= 0 ? model.getValue(fieldKey, row) : model.getValue(fieldKey);
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(edit, pk);
        for (BeforeF7ViewDetailListener listener : new ArrayList<>(edit.getBeforeF7ViewDetailListeners())) {
            listener.beforeF7ViewDetail(e);
        }
        if (!e.isCancel()) {
            BillShowParameter detail = new BillShowParameter();
            detail.setFormId(baseEntity(edit.getProperty()));
            detail.setPkId(pk);
            detail.setStatus(OperationStatus.VIEW);
            detail.getOpenStyle().setShowType(ShowType.Modal);
            showForm(detail);
        }
    }

    public void upload(String buttonKey, Object... urls) {
        Button button = getControl(buttonKey);
        for (UploadListener listener : new ArrayList<>(button.getUploadListeners())) {
            listener.upload(new UploadEvent(button, urls));
        }
    }

    /**
     * One imported record into this form's data: beforeImportData (cancel: its messages recorded, false) →
     * queryImportBasedata (basedata values given as one-entry maps {searchKey: value}; unresolved ones are then looked
     * up in the store) → values set without change events (entry rows as lists of maps, matched by "id" or added) →
     * afterImportData unless turned off.
     */
    public boolean importData(Map<String, Object> sourceData) {
        ((BillModel) model).setFromImport(true);
        BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(sourceData);
        plugin.beforeImportData(before);
        if (before.isCancel()) {
            if (before.getCancelMessage() != null) {
                importMessages.add(before.getCancelMessage());
            }
            importMessages.addAll(before.getCancelMessages());
            return false;
        }
        MainEntityType type = model.getDataEntityType();
        Map<Object, BasedataItem> items = new IdentityHashMap<>();
        Map<BasedataItem, List<Object>> search = new LinkedHashMap<>();
        for (Map.Entry<String, Object> field : sourceData.entrySet()) {
            EntityType entry = type.getAllEntities().get(field.getKey());
            if (entry != null && entry.getParent() != null && field.getValue() instanceof List) {
                for (Object row : (List<?>) field.getValue()) {
                    if (row instanceof Map) {
                        for (Map.Entry<?, ?> cell : ((Map<?, ?>) row).entrySet()) {
                            searchItem(entry, String.valueOf(cell.getKey()), cell.getValue(), items, search);
                        }
                    }
                }
            } else {
                searchItem(type, field.getKey(), field.getValue(), items, search);
            }
        }
        plugin.queryImportBasedata(new QueryImportBasedataEventArgs(search));
        for (Map.Entry<BasedataItem, List<Object>> found : search.entrySet()) {
            BasedataItem item = found.getKey();
            Object id = found.getValue().isEmpty() ? findId(item.getEntityNumber(), item.getSearchKey(), item.getSearchValue()) : null;
            if (id != null) {
                found.getValue().add(id);
            }
        }
        model.beginInit();
        for (Map.Entry<String, Object> field : sourceData.entrySet()) {
            IDataEntityProperty property = type.getProperty(field.getKey());
            if (property instanceof EntryProp && field.getValue() instanceof List) {
                importRows(field.getKey(), (List<?>) field.getValue(), items, search);
            } else if (property != null && !(property instanceof EntryProp) && !"id".equals(field.getKey())) {
                model.setValue(field.getKey(), importValue(field.getValue(), items, search));
            }
        }
        model.endInit();
        if (before.isFireAfterImportData()) {
            plugin.afterImportData(new ImportDataEventArgs(sourceData));
        }
        return true;
    }

    private void importRows(String entryKey, List<?> rows, Map<Object, BasedataItem> items, Map<BasedataItem, List<Object>> search) {
        EntityType entry = model.getDataEntityType().getAllEntities().get(entryKey);
        DynamicObjectCollection current = model.getEntryEntity(entryKey);
        for (Object source : rows) {
            if (!(source instanceof Map)) {
                continue;
            }
            Map<?, ?> cells = (Map<?, ?>) source;
            int row = -1;
            for (int i = 0; i < current.size() && cells.get("id") != null; i++) {
                if (String.valueOf(cells.get("id")).equals(current.get(i).getString("id"))) {
                    row = i;
                }
            }
            if (row < 0) {
                row = model.createNewEntryRow(entryKey);
            }
            for (Map.Entry<?, ?> cell : cells.entrySet()) {
                String key = String.valueOf(cell.getKey());
                IDataEntityProperty property = entry.getProperty(key);
                if (property != null && !(property instanceof EntryProp) && !"id".equals(key) && !"seq".equals(key)) {
                    model.setValue(key, importValue(cell.getValue(), items, search), row);
                }
            }
        }
    }

    /** The id of the first stored record whose field key reads as value, or null. */
    private static Object findId(String entity, String key, String value) {
        for (DynamicObject record : Store.all(entity)) {
            if (record.containsProperty(key) && value.equals(record.getString(key))) {
                return record.getPkValue();
            }
        }
        return null;
    }

    private static void searchItem(EntityType entity, String key, Object value, Map<Object, BasedataItem> items,
            Map<BasedataItem, List<Object>> search) {
        String base = baseEntity(entity.getProperty(key));
        if (base != null && value instanceof Map && !((Map<?, ?>) value).isEmpty()) {
            Map.Entry<?, ?> first = ((Map<?, ?>) value).entrySet().iterator().next();
            BasedataItem item = new BasedataItem(base, key, String.valueOf(first.getKey()), String.valueOf(first.getValue()));
            items.put(value, item);
            search.put(item, new ArrayList<Object>());
        }
    }

    private static Object importValue(Object value, Map<Object, BasedataItem> items, Map<BasedataItem, List<Object>> search) {
        if (!items.containsKey(value)) {
            return value;
        }
        List<Object> ids = search.get(items.get(value));
        return ids == null || ids.isEmpty() ? null : ids.get(0);
    }

    /** The form shown with a CloseCallBack closes with returnData: closedCallBack of its plugin (by object or class name). */
    public void closeChild(FormShowParameter shown, Object returnData) {
        CloseCallBack callBack = shown.getCloseCallBack();
        if (callBack == null) {
            return;
        }
        IFormPlugin target = callBack.getPlugin();
        if (target == null && plugin.getClass().getName().equals(callBack.getClassName())) {
            target = plugin;
        }
        if (target == null) {
            throw new IllegalStateException("No plugin " + callBack.getClassName() + " on " + formId);
        }
        ((AbstractFormPlugin) target).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
    }

    /** Answers the latest confirm with that callback id (OK counts as Yes): confirmCallBack of its plugin or the view's. */
    public void answerConfirm(String callBackId, MessageBoxResult result) {
        for (int i = confirms.size() - 1; i >= 0; i--) {
            ConfirmCallBackListener listener = confirms.get(i).getListener();
            if (listener != null && callBackId.equals(listener.getCallBackId())) {
                IFormPlugin target = listener.getPlugin() != null ? listener.getPlugin() : plugin;
                MessageBoxResult answer = result == MessageBoxResult.OK ? MessageBoxResult.Yes : result;
                ((AbstractFormPlugin) target).confirmCallBack(new MessageBoxClosedEvent(this, callBackId, answer));
                return;
            }
        }
        throw new IllegalArgumentException("No confirm " + callBackId + " shown on " + formId);
    }

    /** Places a control on this form (e.g. a Tab on a plain page). */
    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    // ---- controls ----

    /** From the form metadata "controls" map (key → container | tab | button | richtexteditor | entrygrid | treeview), else by the field or entry of that key; null when unknown. */
    protected Control createControl(String key) {
        Map<String, Object> form = Meta.form(formId);
        Object kinds = form == null ? null : form.get("controls");
        Object kind = kinds instanceof Map ? ((Map<?, ?>) kinds).get(key) : null;
        if (kind != null) {
            return newControl(kind.toString(), key);
        }
        MainEntityType type = model == null ? null : model.getDataEntityType();
        if (type == null) {
            return null;
        }
        EntityType entity = type.getAllEntities().get(key);
        if (entity != null && entity.getParent() != null) {
            return new EntryGrid(key);
        }
        EntityType holder = model.getEntityOf(key);
        IDataEntityProperty property = holder == null ? null : holder.getProperty(key);
        if (baseEntity(property) != null) {
            return new BasedataEdit(key, property);
        }
        if (property instanceof PriceProp || property instanceof AmountProp) {
            return new AmountEdit(key, property);
        }
        if (property instanceof DecimalProp) {
            return new DecimalEdit(key, property);
        }
        return property == null ? null : new Control(key);
    }

    protected Control newControl(String kind, String key) {
        switch (kind) {
            case "container":
                return new Container(key);
            case "tab":
                return new Tab(key);
            case "button":
                return new Button(key);
            case "richtexteditor":
                return new RichTextEditor(key);
            case "entrygrid":
                return new EntryGrid(key);
            case "treeview":
                return new TreeView(key);
            default:
                return new Control(key);
        }
    }

    static String baseEntity(IDataEntityProperty property) {
        if (property instanceof BasedataProp) {
            return ((BasedataProp) property).getBaseEntityId();
        }
        return property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId() : null;
    }

    // ---- what is shown (host side) ----

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    /** True when preOpenForm refused to open the form (its cancel message is among the messages). */
    public boolean isCancelled() {
        return cancelled;
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getSuccesses() {
        return successes;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    /** Forms the plugin asked to show (showForm), in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The last form shown, or null. */
    public FormShowParameter getLastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    /** Views this one opened itself (copies). */
    public List<FormView> getChildViews() {
        return children;
    }

    /** Cancel messages of refused imports. */
    public List<String> getImportMessages() {
        return importMessages;
    }

    /** Keys passed to updateView ("" for the whole form, "key#row" for one cell). */
    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }

    /** Null when never set. */
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    /** Null when never set. */
    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    /** The cell's own setting, else the whole column's (row -1), else the key's; null when never set. */
    public Boolean isEnabled(String key, int row) {
        Boolean value = enabled.get(key + "#" + row);
        if (value == null) {
            value = enabled.get(key + "#-1");
        }
        return value != null ? value : enabled.get(key);
    }

    public static class Message {
        private final String text;
        private final String detail;

        Message(String text, String detail) {
            this.text = text;
            this.detail = detail;
        }

        public String getText() {
            return text;
        }

        public String getDetail() {
            return detail;
        }

        @Override
        public String toString() {
            return detail == null ? text : text + " / " + detail;
        }
    }

    public static class Confirm extends Message {
        private final ConfirmCallBackListener listener;

        Confirm(String text, String detail, ConfirmCallBackListener listener) {
            super(text, detail);
            this.listener = listener;
        }

        /** Null when the confirm calls nothing back. */
        public ConfirmCallBackListener getListener() {
            return listener;
        }
    }

    /**
     * Values live only in this view's map and are gone with it, where the platform keeps the page
     * cache on the server for the page id.
     */
    private static class PageCache implements IPageCache {
        private final Map<String, String> values = new HashMap<>();

        public void put(String key, String value) {
            values.put(key, value);
        }

        public String get(String key) {
            return values.get(key);
        }

        public void remove(String key) {
            values.remove(key);
        }
    }
}

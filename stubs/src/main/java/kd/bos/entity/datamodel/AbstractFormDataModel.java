// Stand-in for the form platform: a form data model over one DynamicObject (header, entries, sub-entries) that fires model events.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.standin.Meta;
import kd.bos.standin.ModelListener;
import kd.bos.standin.Store;

public abstract class AbstractFormDataModel implements IDataModel {
    private final String entityName;
    private MainEntityType type;
    private DynamicObject data;
    private ModelListener listener;
    private int initCount;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();

    protected AbstractFormDataModel(String entityName) {
        this.entityName = entityName;
        this.type = Meta.get(entityName);
    }

    // ---- host side (stand-in internal) ----

    public String getEntityName() {
        return entityName;
    }

    public void setListener(ModelListener listener) {
        this.listener = listener;
    }

    public void setDataEntityType(MainEntityType type) {
        this.type = type;
    }

    /** A new object with every field at its default; fires nothing. */
    public void createNewData() {
        setDataEntity(type != null ? new DynamicObject(type) : Store.create(entityName));
    }

    /** A copy of the stored object; false (and nothing changed) when there is none. */
    public boolean load(Object pk) {
        DynamicObject stored = Store.get(entityName, pk);
        if (stored == null) {
            return false;
        }
        setDataEntity(stored.copy());
        return true;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
        dataChanged = false;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    /** The header, entry or sub-entry type that holds a field ("x_id" counts as x; an entry key is held by its parent). */
    public EntityType getEntityOf(String key) {
        if (type == null) {
            return null;
        }
        EntityType entity = type.getAllEntities().get(key);
        if (entity != null && entity.getParent() != null) {
            return entity.getParent();
        }
        entity = type.getEntityOfField(key);
        if (entity == null && key.endsWith("_id")) {
            entity = type.getEntityOfField(key.substring(0, key.length() - 3));
        }
        return entity;
    }

    // ---- IDataModel ----

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        setValue(key, value, rowIndex, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex, int parentRowIndex) {
        EntityType entity = getEntityOf(key);
        int parentRow = -1;
        int row = 0;
        if (entity instanceof EntryType) {
            if (entity instanceof SubEntryType) {
                parentRow = parentRowIndex < 0 ? getEntryCurrentRowIndex(entity.getParent().getName()) : parentRowIndex;
            }
            row = rowIndex < 0 ? currentRow(entity.getName(), parentRow) : rowIndex;
        }
        DynamicObject obj = rowOf(entity, row, parentRow);
        if (obj == null) {
            throw new IndexOutOfBoundsException("No row " + row + " for field " + key + " of " + entityName);
        }
        String name = key.endsWith("_id") && !obj.containsProperty(key) ? key.substring(0, key.length() - 3) : key;
        IDataEntityProperty property = obj.getDynamicObjectType().getProperty(name);
        Object oldValue = obj.get(name);
        Object oldCompared = property instanceof BasedataProp ? obj.get(name + "_id") : oldValue;
        obj.set(key, value);
        property = obj.getDynamicObjectType().getProperty(name);
        Object newValue = obj.get(name);
        Object newCompared = property instanceof BasedataProp ? obj.get(name + "_id") : newValue;
        if (same(oldCompared, newCompared)) {
            return;
        }
        dataChanged = true;
        if (initCount == 0 && listener != null) {
            ChangeData change = new ChangeData(row, oldValue, newValue);
            listener.propertyChanged(new PropertyChangedArgs(property, new ChangeData[]{change}));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObjectCollection) {
            return false;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        if ("id".equals(key)) {
            return data.getPkValue();
        }
        EntityType entity = getEntityOf(key);
        int parentRow = entity instanceof SubEntryType ? getEntryCurrentRowIndex(entity.getParent().getName()) : -1;
        int row = rowIndex < 0 && entity instanceof EntryType ? currentRow(entity.getName(), parentRow) : rowIndex;
        DynamicObject obj = rowOf(entity, row, parentRow);
        return obj == null ? null : obj.get(key);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntry is ignored here and the same object is returned either way, whereas on the
     * platform passing true is what makes the entry rows get loaded.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public void beginInit() {
        initCount++;
    }

    @Override
    public void endInit() {
        if (initCount > 0) {
            initCount--;
        }
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    // ---- IEntryOperate ----

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        EntityType entity = entry(entryKey);
        DynamicObjectCollection rows = rows(entity, -1);
        return rows != null ? rows : new DynamicObjectCollection(entity, null);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return rowsOrFail(entryKey).get(rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = rows(entry(entryKey), -1);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRow(entryKey, -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    /** Appends a row at its defaults (sub-entry: under the current parent row) and makes it current. */
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = rowsOrFail(entryKey);
        rows.addNew();
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        dataChanged = true;
        return index;
    }

    /** One new row per setter row, values set directly (basedata by id); fires nothing. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = rowsOrFail(entryKey);
        int[] created = new int[setter.getCount()];
        for (int i = 0; i < created.length; i++) {
            DynamicObject row = rows.addNew();
            for (Map.Entry<String, Object> cell : setter.getRow(i).entrySet()) {
                String key = cell.getKey();
                if (row.containsProperty(key) || key.endsWith("_id") && row.containsProperty(key.substring(0, key.length() - 3))) {
                    row.set(key, cell.getValue());
                }
            }
            created[i] = rows.size() - 1;
        }
        dataChanged = true;
        return created;
    }

    /** beforeDeleteRow (a cancel keeps the rows), then the rows go, seq is renumbered, then afterDeleteRow. */
    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryKey, rowIndexs);
        if (listener != null) {
            listener.beforeDeleteRow(before);
        }
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection rows = rowsOrFail(entryKey);
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (i == sorted.length - 1 || sorted[i] != sorted[i + 1]) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        Integer current = currentRows.get(entryKey);
        if (current != null && current >= rows.size()) {
            currentRows.put(entryKey, rows.size() - 1);
        }
        dataChanged = true;
        if (listener != null) {
            listener.afterDeleteRow(new AfterDeleteRowEventArgs(entryKey, rowIndexs));
        }
    }

    /** Removes every row (sub-entry: of the current parent row); no events. */
    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = rows(entry(entryKey), -1);
        if (rows != null) {
            rows.clear();
        }
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    // ---- addressing ----

    private EntityType entry(String entryKey) {
        EntityType entity = type == null ? null : type.getAllEntities().get(entryKey);
        if (!(entity instanceof EntryType)) {
            throw new IllegalArgumentException("No entry " + entryKey + " in " + entityName);
        }
        return entity;
    }

    private int currentRow(String entryKey, int parentRow) {
        Integer row = currentRows.get(entryKey);
        if (row != null) {
            return row;
        }
        DynamicObjectCollection rows = rows(entry(entryKey), parentRow);
        return rows != null && !rows.isEmpty() ? 0 : -1;
    }

    /** The rows of an entry, or of a sub-entry under parent row parentRow (current one when negative); null without that parent row. */
    private DynamicObjectCollection rows(EntityType entity, int parentRow) {
        if (entity instanceof SubEntryType) {
            EntityType parent = entity.getParent();
            DynamicObject owner = rowOf(parent, parentRow < 0 ? getEntryCurrentRowIndex(parent.getName()) : parentRow, -1);
            return owner == null ? null : owner.getDynamicObjectCollection(entity.getName());
        }
        return data.getDynamicObjectCollection(entity.getName());
    }

    private DynamicObjectCollection rowsOrFail(String entryKey) {
        DynamicObjectCollection rows = rows(entry(entryKey), -1);
        if (rows == null) {
            throw new IllegalStateException("No current parent row for " + entryKey + " of " + entityName);
        }
        return rows;
    }

    /** The object holding a field of the entity: the header, or row `row` of the entry (under parentRow); null when absent. */
    private DynamicObject rowOf(EntityType entity, int row, int parentRow) {
        if (!(entity instanceof EntryType)) {
            return data;
        }
        DynamicObjectCollection rows = rows(entity, parentRow);
        return rows != null && row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }
}

// Stand-in for the form platform: a data entity of a typed or dynamic type, its fields by name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.standin.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private DynamicObject parent;

    public DynamicObject() {
        this(DynamicObjectType.dynamic(null));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                values.put(property.getName(), new DynamicObjectCollection(((EntryProp) property).getItemType(), this));
            } else if (property instanceof MulBasedataProp) {
                values.put(property.getName(), newMulBasedataRows((MulBasedataProp) property));
            } else if (property instanceof FieldProp) {
                values.put(property.getName(), ((FieldProp) property).getDefaultValue());
            }
        }
        if (!type.isDynamic() && type.getProperty("id") != null) {
            values.put("id", 0L);
        }
    }

    private DynamicObjectCollection newMulBasedataRows(MulBasedataProp property) {
        DynamicObjectType rowType = new DynamicObjectType(property.getName());
        rowType.addProperty(new FieldProp("id", "long"));
        rowType.addProperty(new BasedataProp("fbasedataid", property.getBaseEntityId()));
        return new DynamicObjectCollection(rowType, this);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String key) {
        return type.getProperty(key) != null;
    }

    public Object getPkValue() {
        Object pk = values.get("id");
        return pk == null && !type.isDynamic() ? Long.valueOf(0L) : pk;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(String key) {
        IDataEntityProperty property = type.getProperty(key);
        if (property != null) {
            Object value = values.get(key);
            if (property instanceof BasedataProp && value instanceof Long) {
                return Store.get(((BasedataProp) property).getBaseEntityId(), value);
            }
            return value;
        }
        if (key.endsWith("_id")) {
            String base = key.substring(0, key.length() - 3);
            if (type.getProperty(base) != null || (type.isDynamic() && values.containsKey(base))) {
                // An empty reference reads as id 0.
                Long id = idOf(values.get(base));
                return id == null ? Long.valueOf(0L) : id;
            }
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            String head = key.substring(0, dot);
            String rest = key.substring(dot + 1);
            if ("id".equals(rest) && (type.getProperty(head) instanceof BasedataProp || values.get(head) instanceof DynamicObject)) {
                return idOf(values.get(head));
            }
            Object value = get(head);
            if (value instanceof DynamicObjectCollection) {
                Collection<DynamicObject> rows = (DynamicObjectCollection) value;
                value = rows.isEmpty() ? null : rows.iterator().next();
            }
            return value instanceof DynamicObject ? ((DynamicObject) value).get(rest) : null;
        }
        if (type.isDynamic()) {
            return null;
        }
        throw new IllegalArgumentException("No property " + key + " in " + type.getName());
    }

    private static Long idOf(Object value) {
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : toLong(pk);
        }
        return value == null ? null : toLong(value);
    }

    public void set(String key, Object value) {
        IDataEntityProperty property = type.getProperty(key);
        if (property == null && key.endsWith("_id")) {
            IDataEntityProperty base = type.getProperty(key.substring(0, key.length() - 3));
            if (base instanceof BasedataProp) {
                set(base.getName(), value);
                return;
            }
        }
        if (property == null) {
            if (!type.isDynamic()) {
                throw new IllegalArgumentException("No property " + key + " in " + type.getName());
            }
            type.addProperty(new FieldProp(key, "object"));
            values.put(key, value);
            return;
        }
        if (property instanceof EntryProp || property instanceof MulBasedataProp) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(key);
            if (value == rows) {
                return;
            }
            rows.clear();
            if (value instanceof Collection) {
                for (Object item : (Collection<?>) value) {
                    if (item instanceof DynamicObject) {
                        DynamicObject row = (DynamicObject) item;
                        if (property instanceof MulBasedataProp && row.getDynamicObjectType() != rows.getDynamicObjectType()) {
                            rows.addNew().set("fbasedataid", row.containsProperty("fbasedataid") ? row.get("fbasedataid_id") : row);
                        } else {
                            row.setParent(this);
                            rows.add(row);
                        }
                    } else if (item != null) {
                        rows.addNew().set("fbasedataid", item);
                    }
                }
            }
            return;
        }
        values.put(key, convert((FieldProp) property, value));
    }

    private static Object convert(FieldProp property, Object value) {
        String kind = property.getKind();
        if ("basedata".equals(kind)) {
            if (value instanceof DynamicObject || value == null) {
                return value;
            }
            long id = toLong(value);
            return id == 0L ? null : Long.valueOf(id);
        }
        if (value == null) {
            return property.getDefaultValue();
        }
        switch (kind) {
            case "decimal":
            case "price":
            case "amount":
                return toBigDecimal(value);
            case "integer":
                return (int) toLong(value);
            case "long":
                return toLong(value);
            case "boolean":
                return toBoolean(value);
            case "date":
                return toDate(value);
            case "text":
            case "largetext":
            case "combo":
                return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
            default:
                return value;
        }
    }

    public String getString(String key) {
        Object value = get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    public long getLong(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : toLong(value);
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        return value != null && toBoolean(value);
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = get(key);
        return value == null ? BigDecimal.ZERO : toBigDecimal(value);
    }

    public Date getDate(String key) {
        Object value = get(key);
        return value == null ? null : toDate(value);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    /** A deep copy: fields and entry rows copied, references kept. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type.isDynamic() ? DynamicObjectType.dynamic(type.getName()) : type);
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            Object value = values.get(name);
            if (type.isDynamic()) {
                copy.set(name, value);
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.values.get(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject rowCopy = row.copy();
                    rowCopy.setParent(copy);
                    rows.add(rowCopy);
                }
            } else {
                copy.values.put(name, value);
            }
        }
        return copy;
    }

    /** Replaces basedata objects that have an id by that id, in this object and its rows. */
    public void keepReferencesById() {
        for (IDataEntityProperty property : type.getProperties()) {
            Object value = values.get(property.getName());
            if (property instanceof BasedataProp && value instanceof DynamicObject) {
                Long id = idOf(value);
                if (id != null && id != 0L) {
                    values.put(property.getName(), id);
                }
            } else if (value instanceof DynamicObjectCollection && !type.isDynamic()) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    row.keepReferencesById();
                }
            }
        }
    }

    /** Stand-in internal: the converters the stand-in shares (value not null). */
    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}

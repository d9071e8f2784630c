// Stand-in for the form platform: reads form and entity metadata from classpath /metadata/<entity>.json.
package kd.bos.standin;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PriceProp;

/**
 * Unlike the platform, which keeps form and entity metadata in its own metadata service, this
 * reads JSON files from /metadata/ on the classpath and caches each result per name, a missing
 * file included, as null. get builds a BillEntityType when "bill" is true, else a MainEntityType,
 * with an id property, one property per "fields" entry written as "kind" or "kind=default", and an
 * entry type per "entries" key; entry rows also get seq. storeName maps each name listed under an
 * entity's "same" to that entity, so both share one table of records.
 */
public final class Meta {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<String, Map<String, Object>> FORMS = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static Map<String, String> canonical;

    private Meta() {
    }

    /** The canonical name of an entity that shares its records with others. */
    public static synchronized String storeName(String entity) {
        if (canonical == null) {
            canonical = new HashMap<>();
            URL dir = Meta.class.getResource("/metadata/");
            File[] files = dir == null ? null : new File(dir.getPath()).listFiles();
            for (File file : files == null ? new File[0] : files) {
                String name = file.getName().replace(".json", "");
                Object same = form(name) == null ? null : form(name).get("same");
                if (same instanceof List) {
                    for (Object other : (List<?>) same) {
                        canonical.put(other.toString(), name);
                    }
                }
            }
        }
        String name = canonical.get(entity);
        return name == null ? entity : name;
    }

    /** The words an entity's metadata declares for an operation under "operations" ("newentry protocolentry"), else the key alone. */
    public static String[] operation(String entity, String key) {
        Map<String, Object> form = form(entity);
        Object operations = form == null ? null : form.get("operations");
        Object def = operations instanceof Map ? ((Map<?, ?>) operations).get(key) : null;
        return (def == null ? key : def.toString()).trim().split("\\s+");
    }

    /** The raw metadata of an entity, or null when it has none. */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String, Object> form(String entity) {
        if (!FORMS.containsKey(entity)) {
            Map<String, Object> json = null;
            try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + entity + ".json")) {
                if (in != null) {
                    json = MAPPER.readValue(in, LinkedHashMap.class);
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException("Bad metadata of " + entity, e);
            }
            FORMS.put(entity, json);
        }
        return FORMS.get(entity);
    }

    /** The type of an entity (its own metadata, else its canonical one), or null when it has none. */
    public static synchronized MainEntityType get(String entity) {
        String name = form(entity) != null ? entity : storeName(entity);
        if (!TYPES.containsKey(name)) {
            Map<String, Object> json = form(name);
            MainEntityType type = null;
            if (json != null) {
                type = Boolean.TRUE.equals(json.get("bill")) ? new BillEntityType(name) : new MainEntityType(name);
                fill(type, json, false);
            }
            TYPES.put(name, type);
        }
        return TYPES.get(name);
    }

    @SuppressWarnings("unchecked")
    private static void fill(EntityType type, Map<String, Object> json, boolean row) {
        type.addProperty(new FieldProp("id", "long"));
        if (row) {
            type.addProperty(new FieldProp("seq", "integer"));
        }
        Map<String, Object> fields = (Map<String, Object>) json.get("fields");
        for (Map.Entry<String, Object> field : fields == null ? new HashMap<String, Object>().entrySet() : fields.entrySet()) {
            String[] kindAndDefault = field.getValue().toString().split("=", 2);
            FieldProp property = property(field.getKey(), kindAndDefault[0]);
            if (kindAndDefault.length > 1) {
                property.setDefaultValue(kindAndDefault[1].trim());
            }
            type.addProperty(property);
        }
        Map<String, Object> entries = (Map<String, Object>) json.get("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> entry : entries.entrySet()) {
                EntryType entryType = type instanceof MainEntityType ? new EntryType(entry.getKey(), type)
                        : new SubEntryType(entry.getKey(), type);
                fill(entryType, (Map<String, Object>) entry.getValue(), true);
                type.addProperty(new EntryProp(entry.getKey(), entryType));
            }
        }
    }

    private static FieldProp property(String name, String kind) {
        String[] parts = kind.trim().split("\\s+");
        switch (parts[0]) {
            case "basedata":
                return new BasedataProp(name, storeName(parts[1]));
            case "mulbasedata":
                return new MulBasedataProp(name, storeName(parts[1]));
            case "largetext":
                return new LargeTextProp(name);
            case "price":
                return new PriceProp(name);
            case "amount":
                return new AmountProp(name);
            case "decimal":
                return new DecimalProp(name, "decimal");
            default:
                return new FieldProp(name, parts[0]);
        }
    }
}

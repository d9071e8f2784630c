/*
 * Shared test fixture. reset() empties the Store and seeds a user tied to business partner
 * BIZPARTNER, a group org with a purchasing org under it, the partner's supplier, a permission
 * grant, a currency and two mall parameters. The records it creates are published through the
 * static fields. Each call replaces them, so tests call reset() first and read the fields
 * afterwards.
 */
package kd.scm.ent.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

/**
 * Shared set-up of the plugin tests: a clean store, and a business-partner user with its supplier, orgs, currency and
 * mall parameters.
 */
public final class TestData {
    /**
     * Fixed ids put into the request context as the current user and business partner.
     */
    public static final long USER = 7001L;
    public static final long BIZPARTNER = 7002L;
    public static DynamicObject rootOrg;
    public static DynamicObject purOrg;
    public static DynamicObject supplier;
    public static DynamicObject currency;

    private TestData() {
    }

    /** Stores a new record of the entity with the given field/value pairs. */
    public static DynamicObject save(String entity, Object... fieldValues) {
        return Store.save(set(Store.create(entity), fieldValues));
    }

    /** Sets the given field/value pairs on the object and returns it. */
    public static DynamicObject set(DynamicObject obj, Object... fieldValues) {
        // fieldValues alternate a field name and its value. An odd count makes fieldValues[i + 1]
        // throw ArrayIndexOutOfBoundsException, and a name that is not a String fails the cast.
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return obj;
    }

    /** A clean store with the user of business partner BIZPARTNER, its supplier and the mall version given. */
    public static void reset(boolean newMallVersion) {
        Store.reset();
        RequestContext.get().setCurrUserId(USER);
        RequestContext.get().setBizPartnerId(BIZPARTNER);
        rootOrg = save("bos_org", "number", "root", "name", "Group");
        // fispurchase true marks this org as purchasing; it sits under rootOrg, and the bill tests
        // expect it as the create org of a new goods.
        purOrg = save("bos_org", "number", "p1", "name", "Purchasing", "fispurchase", true, "parent", rootOrg);
        supplier = save("bd_supplier", "number", "s1", "name", "Supplier One", "bizpartner", BIZPARTNER,
                "createorg", purOrg);
        save("bos_bizpartneruser", "user", USER, "bizpartner", BIZPARTNER);
        // Grants the user the purchasing org with an empty entity and permission item.
        save("perm_grant", "user", USER, "org", purOrg.getPkValue(), "entity", "", "permitem", "");
        // priceprecision 2 is why the header prices in the tests come out with two decimals, for
        // example 113.00.
        currency = save("bd_currency", "number", "CNY", "name", "Yuan", "priceprecision", 2);
        // Stored as "true" or "false"; tests switch between the new and old mall behaviour with
        // it.
        save("scm_param", "key", "defaultmalversion", "value", String.valueOf(newMallVersion));
        save("scm_param", "key", "defaultcurrency", "value", currency.getPkValue().toString());
    }
}

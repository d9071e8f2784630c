// Stand-in for the form platform's host: the example start; seeds a small data set, opens the four forms and prints them.
package kd.bos.standin;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.scm.ent.formplugin.edit.EntProdManageEdit;
import kd.scm.ent.formplugin.edit.EntProdRequestEdit;
import kd.scm.ent.formplugin.list.EntProdManageList;
import kd.scm.ent.formplugin.list.EntProdManageProdPoolList;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setBizPartnerId(2L);
        DynamicObject org = save("bos_org", "number", "p1", "name", "Purchasing org", "fispurchase", true);
        DynamicObject supplier = save("bd_supplier", "number", "s1", "name", "Supplier One", "bizpartner", 2L,
                "createorg", org);
        save("bos_bizpartneruser", "user", 1L, "bizpartner", 2L);
        save("perm_grant", "user", 1L, "org", org.getPkValue());
        DynamicObject currency = save("bd_currency", "number", "CNY", "name", "Yuan", "priceprecision", 2);
        save("scm_param", "key", "defaultmalversion", "value", "true");
        save("scm_param", "key", "defaultcurrency", "value", currency.getPkValue().toString());
        String poolIds = pool(supplier, "Pen", "3.50") + "," + pool(supplier, "Paper", "12.00");

        FormView bill = Host.openBill("ent_prodmanage", new EntProdManageEdit(), null);
        System.out.println("Goods bill: supplier " + name(bill, "supplier") + ", create org " + name(bill, "createorg")
                + ", currency " + name(bill, "curr"));

        FormShowParameter requestParam = new FormShowParameter();
        requestParam.setCustomParam("allProd", poolIds);
        FormView request = Host.openBill("ent_prodrequest", new EntProdRequestEdit(), requestParam);
        for (DynamicObject row : request.getModel().getEntryEntity("entryentity")) {
            System.out.println("Listing request row " + row.getInt("seq") + ": " + row.getString("goods.name")
                    + ", tax price " + row.getBigDecimal("taxprice"));
        }

        ListView goodsList = Host.openList("ent_prodmanage", new EntProdManageList(), new ListShowParameter());
        System.out.println("Goods list: " + (goodsList.isCancelled() ? "refused: " : "opened ") + goodsList.getMessages());

        ListView poolList = Host.openList("ent_prodmanage", new EntProdManageProdPoolList(), new ListShowParameter());
        StringBuilder columns = new StringBuilder();
        for (IListColumn column : poolList.getColumns()) {
            columns.append(column.getListFieldKey()).append(column.getVisible() == 0 ? "(hidden) " : " ");
        }
        System.out.println("Goods-pool list: " + poolList.getRows().size() + " rows; columns " + columns
                + "; relate protocol button visible: " + !Boolean.FALSE.equals(poolList.isVisible("tblrelateprotocol")));
    }

    private static String pool(DynamicObject supplier, String goodsName, String taxPrice) {
        DynamicObject goods = Store.create("ent_prodmanage");
        goods.set("name", goodsName);
        goods.set("supplier", supplier);
        goods.set("status", "C");
        DynamicObject row = goods.getDynamicObjectCollection("protocolentry").addNew();
        Store.save(goods);
        DynamicObject pool = save("ent_prodpool", "goods", goods, "taxprice", new BigDecimal(taxPrice),
                "pricetype", "A");
        row.set("prodpool", pool);
        Store.save(goods);
        return pool.getPkValue().toString();
    }

    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = Store.create(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return Store.save(obj);
    }

    private static String name(FormView view, String field) {
        DynamicObject value = (DynamicObject) view.getModel().getValue(field);
        return value == null ? "-" : value.getString("name");
    }
}

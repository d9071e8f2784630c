/*
 * Drives EntProdManageList over ent_prodmanage rows saved through TestData and Store, the way the
 * list itself would. Rows are picked by goods with select(), then afterDoOperation gets a result
 * whose success ids are exactly the selected keys. The test then reads back what the view
 * recorded: shown forms, confirms, tips, messages and page cache. Data must be saved before list()
 * runs, because a fresh plugin and view are built from the store at that point. Steps that
 * beforeDoOperation reaches only after the licence check are called through reflection with
 * step(). The first test alone covers the refusal itself.
 */
package kd.scm.ent.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.DefaultBillFormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.TestHost;
import kd.bos.standin.ListView;
import kd.bos.standin.Store;
import kd.scm.common.util.MalFeeHandleHelper;
import kd.scm.ent.formplugin.TestData;

/** Goods list: the licence refusal, then its jobs fired behind the check on a list set up without preOpenForm. */
class EntProdManageListTest {
    /**
     * Id saved for the goods class standard in seed(); goods(), the category classes and the tree
     * probe all refer to it.
     */
    private static final long STD = 944841720602823680L;
    /**
     * Expected refusal text, compared for equality both with view messages and with failed
     * operation results.
     */
    private static final String LICENCE = "未取得商城许可，无法使用该功能，请联系管理员。";
    /**
     * plugin and view are replaced on every list() call, so helpers always act on the latest list.
     */
    private EntProdManageList plugin;
    private ListView view;
    /**
     * A second supplier that shares TestData.BIZPARTNER, used to mix suppliers in one selection.
     */
    private DynamicObject supplier2;

    @BeforeEach
    void seed() {
        // The flag is the same one the pool-list test passes as newVersion;
        // previewChecksSelectionRecordAndMissingFields resets with false and gets a different
        // preview form.
        TestData.reset(true);
        TestData.save("bd_goodsclassstandard", "id", STD, "number", "00000801");
        supplier2 = TestData.save("bd_supplier", "number", "s2", "name", "Supplier Two", "bizpartner", TestData.BIZPARTNER);
    }

    /** Stored goods of the standard (origin "1": listed whatever its status), name "Goods <number>"; more field/value pairs may follow. */
    private static DynamicObject goods(String number, String status, DynamicObject supplier, Object... more) {
        // The fixed pairs come first and the extra pairs are appended after them; tests pass
        // "origin" or "name" this way to replace a default, e.g. goods("C2", ..., "origin", "2").
        List<Object> values = new ArrayList<>(Arrays.asList("number", number, "name", "Goods " + number, "status", status,
                "origin", "1", "supplier", supplier, "standard", STD));
        values.addAll(Arrays.asList(more));
        return TestData.save("ent_prodmanage", values.toArray());
    }

    /** A trade-goods row on the goods with a new pool of that price type; tiers are (from, to, price) triples. */
    private static DynamicObject poolRow(DynamicObject goods, String priceType, Object... tiers) {
        // The pool is saved first so it has a key before its tiers are filled and before the goods
        // points at it.
        DynamicObject pool = TestData.save("ent_prodpool", "goods", goods, "pricetype", priceType, "regionrestriction", "2");
        // Tiers are read three at a time, so a count not divisible by three runs past the array;
        // poolRow(g1, "B", 10, 50, 8, 1, 9, 10) adds tiers (10, 50, 8) and (1, 9, 10).
        for (int i = 0; i < tiers.length; i += 3) {
            DynamicObject tier = pool.getDynamicObjectCollection("priceentry").addNew();
            tier.set("qtyfrom", tiers[i]);
            tier.set("qtyto", tiers[i + 1]);
            tier.set("ladprice", tiers[i + 2]);
        }
        Store.save(pool);
        // Each call adds one protocol entry, and the list shows one row per entry in entry order:
        // g1 with two pools plus G2 with none gives rows 0, 1 and 2.
        goods.getDynamicObjectCollection("protocolentry").addNew().set("prodpool", pool);
        Store.save(goods);
        return pool;
    }

    private ListView list() {
        plugin = new EntProdManageList();
        // The null parameter means the list opens with no custom params.
        view = TestHost.setUpList("ent_prodmanage", plugin, null);
        return view;
    }

    /** Checks the first list row of each goods. */
    private void select(DynamicObject... goods) {
        // Each goods is matched by scanning rows from last to first and overwriting, so the kept
        // index is its lowest row; it stays -1 when the goods has no row, and select() with no
        // goods selects nothing.
        int[] rows = new int[goods.length];
        for (int g = 0; g < goods.length; g++) {
            rows[g] = -1;
            for (int i = view.getRows().size() - 1; i >= 0; i--) {
                if (goods[g].getPkValue().equals(view.getRowKey(i).getPrimaryKeyValue())) {
                    rows[g] = i;
                }
            }
        }
        view.selectRows(rows);
    }

    /** afterDoOperation of a list operation that succeeded for the selected goods (as the list runs it). */
    private void after(String key) {
        OperationResult result = new OperationResult();
        // Every selected key is put in the success list, so the plugin treats the whole selection
        // as having passed the operation.
        Collections.addAll(result.getSuccessPkIds(), view.getSelectedRows().getPrimaryKeyValues());
        plugin.afterDoOperation(new AfterDoOperationEventArgs(new DefaultBillFormOperate(key, null), key, result));
    }

    /** A private step of beforeDoOperation that runs only past the licence check (its own code, called directly). */
    private Object step(String name, Object... args) throws Exception {
        // The first declared method with that name is taken whatever its parameters, so an
        // overloaded name would pick an unspecified one; exceptions come back wrapped by invoke.
        for (Method m : EntProdManageList.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(plugin, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * The form opened last by the view, which is what each operation's assertions inspect.
     */
    private FormShowParameter shown() {
        return view.getLastShownForm();
    }

    /**
     * Keys are joined with commas in argument order, the format the plugin uses for allProd and
     * goodid.
     */
    private static String ids(DynamicObject... goods) {
        List<String> out = new ArrayList<>();
        for (DynamicObject g : goods) {
            out.add(g.getPkValue().toString());
        }
        return String.join(",", out);
    }

    /**
     * toString of the latest message joins its text and detail with " / ", as the expected strings
     * below show.
     */
    private String lastMessage() {
        return view.getMessages().get(view.getMessages().size() - 1).toString();
    }

    @Test
    void licenceRefusesOpeningNewDataAndOperations() {
        DynamicObject g1 = goods("G1", "A", TestData.supplier);
        // Host.openList runs the full open path, which is cancelled with the licence message
        // before any row loads.
        ListView opened = Host.openList("ent_prodmanage", new EntProdManageList(), null);
        assertTrue(opened.isCancelled());
        assertEquals(LICENCE, opened.getMessages().get(0).getText());
        assertTrue(opened.getRows().isEmpty());

        list();
        // A list set up by TestHost still records the licence message on setup, as the first
        // message.
        assertEquals(LICENCE, view.getMessages().get(0).getText());
        select(g1);
        // Each key fails with the licence text instead of reaching its own handling.
        for (String key : new String[] {"submit", "infochange", "viewladdderprice", "new"}) {
            OperationResult result = view.invokeOperation(key);
            assertFalse(result.isSuccess());
            assertEquals(LICENCE, result.getMessage());
        }
        // One message from setup plus one for each of the four refused operations.
        assertEquals(5, view.getMessages().size());
        // The stored status is unchanged, so the refused submit never ran.
        assertEquals("A", Store.get("ent_prodmanage", g1.getPkValue()).getString("status"));
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void ladderLinkByPoolPriceTypeRowClickAndLadderColumn() {
        DynamicObject g1 = goods("G1", "C", TestData.supplier);
        poolRow(g1, "B");
        poolRow(g1, "A");
        goods("G2", "C", TestData.supplier);
        list();
        // Row 0 is g1's pool of price type B, row 1 its pool of type A and row 2 G2 without a
        // pool; only type B shows the ladder-price link.
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(ladderLink(0), ladderLink(1), ladderLink(2)));
        assertEquals(Boolean.FALSE, view.isVisible("ladderprice"));

        // A row click stores that row's entry key in the page cache under "entryid".
        view.clickRow(1);
        assertEquals(String.valueOf(view.getRowKey(1).getEntryPrimaryKeyValue()), view.getPageCache().get("entryid"));

        // The parameter is read while binding data, so afterBindData is rerun after saving it to
        // make the column visible.
        TestData.save("scm_param", "key", "latestladderprice", "value", "true");
        plugin.afterBindData(new EventObject(view));
        assertEquals(Boolean.TRUE, view.isVisible("ladderprice"));
    }

    private boolean ladderLink(int row) {
        // Finds the row's operation-column item for the ladder key, spelled as the plugin spells
        // it, and fails when the row has none.
        for (OperationColItem item : view.getOperationItems(row)) {
            if ("viewladdderprice".equals(item.getOperationKey())) {
                return item.isVisible();
            }
        }
        throw new AssertionError("no ladder link");
    }

    @Test
    void infoChangeOpensChangeFormWithOrWithoutOrders() {
        DynamicObject g1 = goods("G1", "C", TestData.supplier);
        DynamicObject g2 = goods("G2", "C", TestData.supplier);
        // An order entry referencing g1 marks g1 as having an order, while g2 has none.
        DynamicObject order = Store.create("mal_order");
        order.getDynamicObjectCollection("entryentity").addNew().set("goods", g1);
        Store.save(order);
        list();
        select(g2);
        // With one row selected the item click is not cancelled, and g2 opens in EDIT without a
        // hasOrder param.
        assertTrue(view.clickItem("tblinfochange"));
        after("infochange");
        assertEquals("ent_prodinfochange", shown().getFormId());
        assertEquals(g2.getPkValue(), shown().getPkId());
        assertEquals(OperationStatus.EDIT, shown().getStatus());
        assertNull(shown().getCustomParam("hasOrder"));

        select(g1);
        // For g1 the order first raises a confirm; no second form opens until the confirm is
        // answered.
        after("infochange");
        assertEquals(1, view.getShownForms().size());
        assertEquals("商品已关联订单，商品名称、规格型号、税率编码字段无法修改。", view.getConfirms().get(0).getText());
        // The answer is routed by its callback id, and only then does the change form open with
        // hasOrder "true".
        view.answerConfirm("infoChangeConfirm", MessageBoxResult.OK);
        assertEquals(g1.getPkValue(), shown().getPkId());
        assertEquals("true", shown().getCustomParam("hasOrder"));

        select(g1, g2);
        // Two rows make the item click cancel with the single-goods tip, before any operation
        // runs.
        assertFalse(view.clickItem("tblinfochange"));
        assertEquals(Collections.singletonList("仅支持同时对一个商品进行信息变更。"), view.getTips());
    }

    @Test
    void editEntryOpensTheGoodsBillForOneRowOnly() throws Exception {
        DynamicObject g1 = goods("G1", "C", TestData.supplier);
        DynamicObject g2 = goods("G2", "C", TestData.supplier);
        list();
        select(g2);
        // checkIsChooseOne returns true for exactly one selected row.
        assertEquals(true, step("checkIsChooseOne"));
        after("editentry");
        assertEquals("ent_prodmanage", shown().getFormId());
        assertEquals(OperationStatus.EDIT, shown().getStatus());
        assertEquals(g2.getPkValue(), shown().getPkId());
        assertEquals("true", shown().getCustomParam("editEntry"));

        // Two rows make checkIsChooseOne return false and leave the one-goods tip.
        select(g1, g2);
        assertEquals(false, step("checkIsChooseOne"));
        assertEquals("仅支持对一个商品进行操作。", view.getTips().get(0));
        // An empty selection reaches afterDoOperation and gives the at-least-one tip as the second
        // tip, with no new form.
        select();
        after("editentry");
        assertEquals("请至少选择一件商品。", view.getTips().get(1));
        assertEquals(1, view.getShownForms().size());
    }

    @Test
    void ladderPriceAndRegionDialogsFromTheRowsPool() throws Exception {
        DynamicObject g1 = goods("G1", "C", TestData.supplier, "curr", TestData.currency);
        // This pool has tiers (10, 50, 8) and (1, 9, 10); the expected JSON lists 1..9 first, so
        // the ladder is ordered by qtyfrom.
        DynamicObject pool = poolRow(g1, "B", 10, 50, 8, 1, 9, 10);
        poolRow(g1, "A");
        // A single tier whose qtyto is 0 is passed on unchanged in the expected JSON.
        poolRow(g1, "B", 1, 0, 6);
        // A fourth protocol entry with no pool gives row 3, used at the end to show that nothing
        // opens.
        g1.getDynamicObjectCollection("protocolentry").addNew();
        Store.save(g1);
        DynamicObject a1 = TestData.save("bd_address", "name", "North");
        DynamicObject a2 = TestData.save("bd_address", "name", "South");
        // Addresses are added to a freshly loaded copy of the pool and saved, so the list sees
        // them.
        DynamicObject stored = Store.get("ent_prodpool", pool.getPkValue());
        stored.getDynamicObjectCollection("addressentry").addNew().set("address", a1);
        stored.getDynamicObjectCollection("addressentry").addNew().set("address", a2);
        Store.save(stored);
        list();
        view.selectRows(0);
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new DefaultBillFormOperate("viewladdderprice", null));
        // Row 0's ladder opens pbd_ladderprice, each tier carrying the goods' currency id taken
        // from its "curr" field.
        step("showLadderPrice", args);
        assertFalse(args.isCancel());
        assertEquals("pbd_ladderprice", shown().getFormId());
        String cur = TestData.currency.getPkValue().toString();
        assertEquals("[{\"qtyfrom\":1,\"qtyto\":9,\"ladprice\":10,\"currId\":" + cur + "},{\"qtyfrom\":10,\"qtyto\":50,\"ladprice\":8,\"currId\":"
                + cur + "}]", shown().getCustomParam("ladderPrices"));

        // Row 1 is the pool of type A with no tiers, so the operation is cancelled and an error is
        // shown.
        view.clickRow(1);
        step("showLadderPrice", args);
        assertTrue(args.isCancel());
        assertEquals(Collections.singletonList("商品未录阶梯价。"), view.getErrors());
        // A new event is needed because the previous one is already cancelled.
        BeforeDoOperationEventArgs one = new BeforeDoOperationEventArgs(new DefaultBillFormOperate("viewladdderprice", null));
        view.clickRow(2);
        step("showLadderPrice", one);
        assertFalse(one.isCancel());
        assertEquals("[{\"qtyfrom\":1,\"qtyto\":0,\"ladprice\":6,\"currId\":" + cur + "}]", shown().getCustomParam("ladderPrices"));

        // Row 1 is checked but row 0 is clicked; the region dialog shows row 0's addresses, so
        // showRegion uses the clicked entry.
        view.selectRows(1);
        view.clickRow(0);
        step("showRegion");
        assertEquals("pbd_goodsregionsetting", shown().getFormId());
        assertEquals("[" + a1.getPkValue() + "," + a2.getPkValue() + "]", shown().getCustomParam("addressIds"));
        assertEquals("2", shown().getCustomParam("regionrestriction"));
        // showRegion removes the clicked entry key from the page cache after use.
        assertNull(view.getPageCache().get("entryid"));
        int shownCount = view.getShownForms().size();
        // Row 3 has no pool, so showRegion opens nothing.
        view.clickRow(3);
        step("showRegion");
        assertEquals(shownCount, view.getShownForms().size());
    }

    @Test
    void categoryTreeListFilterAndNewBillFromTheClickedNode() {
        // Only enabled classes of STD form the tree: "02" is disabled and "03" has no standard, so
        // the root keeps the one child Office with Paper below it.
        DynamicObject c1 = TestData.save("mdr_goodsclass", "number", "01", "name", "Office", "standard", STD, "enable", "1");
        DynamicObject c2 = TestData.save("mdr_goodsclass", "number", "0101", "name", "Paper", "standard", STD, "enable", "1",
                "parent", c1);
        TestData.save("mdr_goodsclass", "number", "02", "name", "Off", "standard", STD, "enable", "0");
        TestData.save("mdr_goodsclass", "number", "03", "name", "Other", "enable", "1");
        // C2 is audited with origin 2, A1 unaudited with origin 1, A2 unaudited with origin 2; X
        // has neither standard nor origin, and S3 belongs to another supplier.
        goods("C2", "C", TestData.supplier, "origin", "2");
        goods("A1", "A", TestData.supplier);
        goods("A2", "A", TestData.supplier, "origin", "2");
        TestData.save("ent_prodmanage", "number", "X", "status", "C", "supplier", TestData.supplier);
        goods("S3", "C", TestData.save("bd_supplier", "number", "s3", "name", "Not the user's"));
        list();
        TreeNode root = plugin.getTreeModel().getRoot();
        assertEquals("全部", root.getText());
        assertEquals(1, root.getChildren().size());
        assertEquals("Office", root.getChildren().get(0).getText());
        assertEquals("Paper", root.getChildren().get(0).getChildren().get(0).getText());
        assertEquals(Collections.singletonList(root), ((TreeView) view.getControl("treeview")).getNodes());
        assertEquals(Boolean.FALSE, view.isVisible("flexpanel_treebtn"));
        // Only C2 and A1 are listed: A2 is unaudited outside origin 1, and X and S3 are left out.
        assertEquals(Arrays.asList("C2", "A1"), numbers());

        // With "new" set to "true" in the page cache, S3 of the other supplier is listed as well.
        view.getPageCache().put("new", "true");
        view.refresh();
        assertEquals(Arrays.asList("C2", "A1", "S3"), numbers());

        // After refreshNode the tree filter holds two entries, and an enabled class of STD with no
        // number passes both.
        plugin.getTreeModel().getTreeFilter().add(new QFilter("number", "=", "99"));
        view.refreshNode(c1.getPkValue());
        List<QFilter> treeFilters = plugin.getTreeModel().getTreeFilter();
        assertEquals(2, treeFilters.size());
        DynamicObject probe = Store.create("mdr_goodsclass");
        probe.set("standard", STD);
        probe.set("enable", "1");
        assertTrue(treeFilters.get(0).test(probe) && treeFilters.get(1).test(probe));

        // Clicking c2 makes a new goods bill carry c2's key as "node" and get the new-goods
        // caption; a copied bill gets no node.
        view.clickTreeNode(c2.getPkValue());
        BillShowParameter bill = newBill(null);
        assertEquals(c2.getPkValue().toString(), bill.getCustomParam("node"));
        assertEquals("新增商品", bill.getCaption());
        assertNull(newBill("true").getCustomParam("node"));
    }

    private List<String> numbers() {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : view.getRows()) {
            out.add(row.getString("number"));
        }
        return out;
    }

    /**
     * Builds an ADDNEW bill parameter, optionally marked as a copy, and lets beforeShowBill change
     * it in place.
     */
    private BillShowParameter newBill(String isCopy) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId("ent_prodmanage");
        bill.setStatus(OperationStatus.ADDNEW);
        if (isCopy != null) {
            bill.setCustomParam("iscopy", isCopy);
        }
        plugin.beforeShowBill(new BeforeShowBillFormEvent(view, bill));
        return bill;
    }

    @Test
    void previewOpensTheDetailPageOfOneCompleteGoods() {
        // complete() fills the fields that preview requires, so the detail page opens without a
        // missing-field message.
        DynamicObject g1 = complete(goods("G1", "C", TestData.supplier));
        list();
        select(g1);
        after("preview");
        // With reset(true) the preview opens mal_newproductdetail, passing the goods key as a
        // string and origin "sup".
        assertEquals("mal_newproductdetail", shown().getFormId());
        assertEquals(g1.getPkValue().toString(), shown().getCustomParam("productSelfId"));
        assertEquals("sup", shown().getCustomParam("origin"));
        assertEquals("商品预览", shown().getCaption());
    }

    private static DynamicObject complete(DynamicObject g) {
        // Unit, source, tax price and thumbnail are four of the five fields preview checks; name
        // is already set by goods().
        g.set("unit", TestData.save("bd_unit", "number", "pcs"));
        g.set("source", "1");
        g.set("taxprice", 12);
        g.set("thumbnail", "/img/g.png");
        return Store.save(g);
    }

    @Test
    void previewChecksSelectionRecordAndMissingFields() {
        // reset(false) clears the store, so the standard is saved again before any goods.
        TestData.reset(false);
        TestData.save("bd_goodsclassstandard", "id", STD, "number", "00000801");
        DynamicObject full = complete(goods("G1", "C", TestData.supplier));
        // Name is cleared, so all five fields are reported missing, one per line.
        DynamicObject bare = goods("G2", "C", TestData.supplier, "name", null);
        DynamicObject gone = goods("G3", "C", TestData.supplier);
        list();
        select(full, bare);
        after("preview");
        // Two rows give the one-goods preview tip.
        assertEquals("有且只能选择一件商品预览。", view.getTips().get(0));

        select(bare);
        after("preview");
        assertEquals("无法预览商品，请录入以下信息。 / 请填写“商品名称”。\n请填写“计量单位”。\n请填写“商品来源”。\n请填写“含税单价”。\n请上传“商品主图”。\n",
                lastMessage());

        select(gone);
        // The goods is deleted after it was selected, so preview finds no record, gives a tip and
        // opens nothing.
        Store.delete("ent_prodmanage", gone.getPkValue());
        after("preview");
        assertEquals("商品不存在，无法预览商品。", view.getTips().get(1));
        assertTrue(view.getShownForms().isEmpty());

        select(full);
        after("preview");
        // With reset(false) the preview opens mal_productdetail and passes the loaded goods object
        // under productDyn.
        assertEquals("mal_productdetail", shown().getFormId());
        assertEquals("G1", ((DynamicObject) shown().getCustomParam("productDyn")).getString("number"));
    }

    @Test
    void instockDropsUnauditedGoodsAfterThePrompt() {
        DynamicObject g1 = goods("G1", "C", TestData.supplier);
        // G2 is unaudited; the confirm lists it, and nothing opens before the answer.
        DynamicObject g2 = goods("G2", "A", TestData.supplier);
        DynamicObject g3 = goods("G3", "C", TestData.supplier);
        list();
        select(g1, g2, g3);
        after("instock");
        assertTrue(view.getShownForms().isEmpty());
        assertEquals("以下商品不符合规则，请确认是否继续？ / 商品编码：G2的商品还未审核。\n", view.getConfirms().get(0).toString());
        // Answering Yes opens ent_instock with only the audited goods, g1 and g3.
        view.answerConfirm("confirmInstock", MessageBoxResult.Yes);
        assertEquals("ent_instock", shown().getFormId());
        assertEquals(OperationStatus.ADDNEW, shown().getStatus());
        assertEquals(ids(g1, g3), shown().getCustomParam("allProd"));
    }

    @Test
    void instockPromptBranchesAndTwoSuppliers() {
        DynamicObject g1 = goods("G1", "C", TestData.supplier);
        DynamicObject g2 = goods("G2", "A", TestData.supplier);
        DynamicObject g3 = goods("G3", "A", TestData.supplier);
        DynamicObject g4 = goods("G4", "C", supplier2);
        list();
        // Goods of two suppliers give the one-supplier tip and nothing else.
        select(g1, g4);
        after("instock");
        assertEquals(Collections.singletonList("此处一次只能对一家供应商的内容进行操作。"), view.getTips());

        // When no selected goods qualifies, a message replaces the confirm and nothing opens.
        select(g2, g3);
        after("instock");
        assertEquals("所选商品均不符合规则。 / 商品编码：G2的商品还未审核。\n商品编码：G3的商品还未审核。\n", lastMessage());
        assertTrue(view.getShownForms().isEmpty() && view.getConfirms().isEmpty());

        // A single audited goods opens ent_instock at once, passing the supplier's key.
        select(g1);
        after("instock");
        assertEquals(ids(g1), shown().getCustomParam("allProd"));
        assertEquals(TestData.supplier.getPkValue(), shown().getCustomParam("supplier"));
    }

    @Test
    void batchImageImportForOneSupplierUpToHundredGoods() {
        DynamicObject g1 = goods("G1", "C", TestData.supplier);
        DynamicObject g2 = goods("G2", "A", TestData.supplier);
        DynamicObject g3 = goods("G3", "C", supplier2);
        // 101 goods of one supplier, one over the limit of 100.
        DynamicObject[] many = new DynamicObject[101];
        for (int i = 0; i < many.length; i++) {
            many[i] = goods("M" + i, "C", supplier2);
        }
        list();
        select(g1, g2);
        // The import form opens for unaudited G2 too, so status is not checked; goodsIds is a list
        // of keys, not a joined string.
        after("batchimportimage");
        assertEquals("ent_importpicture", shown().getFormId());
        assertEquals(Arrays.asList(g1.getPkValue(), g2.getPkValue()), shown().getCustomParam("goodsIds"));
        assertEquals("ent", shown().getCustomParam("origin"));

        select(g1, g3);
        after("batchimportimage");
        select(many);
        after("batchimportimage");
        // Mixed suppliers and the 101-goods selection each leave a tip, in that order, and the
        // first form stays the only one shown.
        assertEquals(Arrays.asList("请选择同一个供应商的商品。", "选择的商品数量超过100个，请重新选择。"), view.getTips());
        assertEquals(1, view.getShownForms().size());
    }

    @Test
    void allotAndUnallotWithTheirCallbacks() {
        DynamicObject g1 = goods("G1", "C", TestData.supplier);
        DynamicObject g2 = goods("G2", "C", TestData.supplier);
        // An enabled surcharge makes allot go ahead, and g2's goods surcharge lets unallot go
        // ahead for the same selection.
        DynamicObject fee = TestData.save("ent_surcharge", "number", "F1", "name", "Freight", "enable", "1");
        TestData.save("ent_goodssurcharge", "goods", g2, "surcharge", fee);
        // A cached fee entry for g1, which allot is expected to remove.
        MalFeeHandleHelper.putCache(g1.getPkValue().toString(), "fees");
        list();
        select(g1, g2);
        after("allot");
        assertNull(MalFeeHandleHelper.getCache(g1.getPkValue().toString()));
        FormShowParameter allot = shown();
        assertEquals("ent_prodmanageallot", allot.getFormId());
        assertEquals(ids(g1, g2), allot.getCustomParam("goodid"));
        assertEquals(TestData.supplier.getPkValue(), allot.getCustomParam("supplier"));
        // Closing the allot form with success "true" shows the success message and refreshes the
        // list once.
        view.closeChild(allot, Collections.singletonMap("success", "true"));
        assertEquals(Collections.singletonList("分配成功。"), view.getSuccesses());
        assertEquals(1, view.getRefreshCount());

        // unallot opens the same kind of form with operate "unallot" and no supplier param.
        after("unallot");
        FormShowParameter unallot = shown();
        assertEquals("unallot", unallot.getCustomParam("operate"));
        assertNull(unallot.getCustomParam("supplier"));
        view.closeChild(unallot, Collections.singletonMap("success", "true"));
        assertEquals("取消分配成功。", view.getSuccesses().get(1));
        assertEquals(2, view.getRefreshCount());
    }

    @Test
    void allotWithoutSchemesOrSurchargesAndClosingWithoutData() {
        DynamicObject g1 = goods("G1", "C", TestData.supplier);
        // Only a disabled surcharge exists, so allot asks to set up a scheme first; g1 has no
        // goods surcharge, so unallot says there is nothing to cancel.
        TestData.save("ent_surcharge", "number", "F1", "name", "Off", "enable", "0");
        list();
        select(g1);
        after("allot");
        after("unallot");
        assertEquals("请先维护附加费方案。", view.getConfirms().get(0).getText());
        assertEquals("当前所选商品无附加费，无需取消。", view.getConfirms().get(1).getText());
        assertTrue(view.getShownForms().isEmpty());

        // Once an enabled surcharge exists allot opens; closing it with no data shows no success
        // and no refresh.
        TestData.save("ent_surcharge", "number", "F2", "name", "On", "enable", "1");
        after("allot");
        view.closeChild(shown(), null);
        assertTrue(view.getSuccesses().isEmpty());
        assertEquals(0, view.getRefreshCount());
    }

    private void grantPackage() {
        // Grants the user the permission item for ent_packageselection in the purchasing org;
        // without it addtopackege stops with a permission tip.
        TestData.save("perm_grant", "user", TestData.USER, "org", TestData.purOrg.getPkValue(), "entity", "ent_packageselection",
                "permitem", "47156aff000000ac");
    }

    @Test
    void addToPackageTakesTheAuditedGoodsAfterTheConfirm() {
        grantPackage();
        DynamicObject g1 = goods("G1", "C", TestData.supplier);
        DynamicObject g2 = goods("G2", "A", TestData.supplier);
        list();
        select(g1, g2);
        after("addtopackege");
        // The confirm counts both selected rows and the one eligible row, and names G2 by number
        // and name with a CRLF line end.
        assertEquals("已选 2条数据加入采购套餐，符合条件的有1条，是否继续？ / 商品G2Goods G2：只有已审核的商品才允许加入采购套餐。\r\n",
                view.getConfirms().get(0).toString());
        // Yes opens package selection with only g1, the supplier's key as a string and its name.
        view.answerConfirm("addtopackege", MessageBoxResult.Yes);
        assertEquals("ent_packageselection", shown().getFormId());
        assertEquals(ids(g1), shown().getCustomParam("allprodids"));
        assertEquals(TestData.supplier.getPkValue().toString(), shown().getCustomParam("cur_supplier"));
        assertEquals("Supplier One", shown().getCustomParam("cur_suppliername"));
        // The goods list cached for the package is removed after the form opens.
        assertNull(view.getPageCache().get("pakage_prodlist"));
    }

    @Test
    void addToPackageChecksPermissionThenSupplierThenAudit() {
        DynamicObject g1 = goods("G1", "C", TestData.supplier);
        DynamicObject g2 = goods("G2", "A", TestData.supplier);
        DynamicObject g3 = goods("G3", "A", supplier2);
        list();
        select(g2, g3);
        // Without the grant the permission tip comes first, even though the suppliers also differ.
        after("addtopackege");
        grantPackage();
        // With the grant the supplier rule is checked next, and then the audit rule for G2 alone,
        // which gives a tip rather than a confirm.
        after("addtopackege");
        select(g2);
        after("addtopackege");
        assertEquals(Arrays.asList("无“采购套餐”的“新增”权限，请联系管理员。", "请选择同一商家的商品。",
                "商品G2Goods G2：只有已审核的商品才允许加入采购套餐。\r\n"), view.getTips());
        assertTrue(view.getShownForms().isEmpty());

        select(g1);
        after("addtopackege");
        // An all-audited selection skips the confirm and opens the form at once.
        assertTrue(view.getConfirms().isEmpty());
        assertEquals(ids(g1), shown().getCustomParam("allprodids"));
    }

    @Test
    void submitLinksTheSubmittedGoodsToTheirSpus() {
        DynamicObject spu = TestData.save("ent_spu", "number", "SPU1", "name", "Pen");
        // attributetype "1" and "2" mark a base and a sale attribute; only the sale value ends up
        // in the SKU's saleattrvalues.
        DynamicObject base = TestData.save("ent_prodattribute", "number", "colour-base", "attributetype", "1");
        DynamicObject sale = TestData.save("ent_prodattribute", "number", "size", "attributetype", "2");
        DynamicObject blue = TestData.save("ent_prodattributevalue", "number", "blue");
        DynamicObject big = TestData.save("ent_prodattributevalue", "number", "big");
        DynamicObject g1 = goods("G1", "C", TestData.supplier, "spunumber", "SPU1");
        attribute(g1, base, blue);
        attribute(g1, sale, big);
        DynamicObject g2 = goods("G2", "C", TestData.supplier, "spunumber", "NOSPU");
        DynamicObject g3 = goods("G3", "C", TestData.supplier);
        // G4 points at the same SPU but is not selected, so SPU1 gets exactly one SKU row, for g1.
        goods("G4", "C", TestData.supplier, "spunumber", "SPU1");
        list();
        select(g1, g2, g3);
        after("submit");
        DynamicObject linked = Store.get("ent_spu", spu.getPkValue());
        assertEquals(1, linked.getDynamicObjectCollection("skuentry").size());
        DynamicObject sku = linked.getDynamicObjectCollection("skuentry").get(0);
        assertEquals(g1.getPkValue(), sku.getLong("goods_id"));
        assertEquals(big.getPkValue().toString(), sku.getString("saleattrvalues"));
        Map<Long, String> attrs = new HashMap<>();
        for (DynamicObject row : linked.getDynamicObjectCollection("attrentry")) {
            attrs.put(row.getLong("attrvalue_id"), row.getString("attrtype"));
        }
        Map<Long, String> expected = new HashMap<>();
        expected.put((Long) blue.getPkValue(), "1");
        expected.put((Long) big.getPkValue(), "2");
        assertEquals(expected, attrs);
        // The licence message from setup plus one failure message; G2 names a missing SPU, while
        // G3 without an SPU number adds nothing.
        assertEquals(2, view.getMessages().size());
        assertEquals("商品关联SPU失败。 / 商品“G2”：SPU“NOSPU”不存在。\n", lastMessage());
    }

    private static void attribute(DynamicObject goods, DynamicObject attribute, DynamicObject value) {
        // Adds one attribute row to the goods and saves it, so the submit step reads it from the
        // store.
        DynamicObject row = goods.getDynamicObjectCollection("prodattributeentry").addNew();
        row.set("prodattribute", attribute);
        row.set("prodattributevalue", value);
        Store.save(goods);
    }
}

/*
 * Drives EntProdRequestEdit through Host and Store on the ent_prodrequest form, then checks what
 * follows: field values, visibility, cell colours, forms opened, messages, and the records left in
 * Store. setUp saves a unit, a goods class, material M1, goods G1, protocol P1 and a pool joining
 * them. The builder helpers add more goods, pools, protocols and bills. open and openNew pass a
 * stored bill or custom parameters to Host.openBill. Reads go through cells and str, which join
 * numbers, decimals, dates and collection sizes into one space-separated string, so each expected
 * string lists field values in the order the keys were given.
 */
package kd.scm.ent.formplugin.edit;

import static kd.scm.ent.formplugin.TestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.scm.common.util.DateUtil;
import kd.scm.ent.formplugin.TestData;
import kd.scm.malcore.domain.LadderPriceInfo;

/** The listing request form ent_prodrequest's jobs, run through EntProdRequestEdit on the stand-in host. */
class EntProdRequestEditTest {
    /**
     * Form key of the bill under test. bill(), open(), openNew() and the Store lookups all use it.
     */
    private static final String F = "ent_prodrequest";
    /**
     * Entry key shared by the request's goods rows and the protocol's rows built in protocol(),
     * which is why protocol() can use E too.
     */
    private static final String E = "entryentity";
    private DynamicObject unit;
    private DynamicObject cls;
    private DynamicObject mat;
    private DynamicObject goods;
    private DynamicObject protocol;
    /**
     * Entry record of the last protocol built. protocol() assigns it, so each call overwrites it,
     * and it stays null until the first call.
     */
    private DynamicObject pe;
    /**
     * The pool saved in setUp for G1 and P1. Its id also serves as the allProd parameter.
     */
    private DynamicObject pool;

    @BeforeEach
    void setUp() {
        // Runs before any record is saved, so everything below is stored after the reset.
        TestData.reset(true);
        Store.get("bd_supplier", TestData.supplier.getPkValue()).set("mallstatus", "B");
        unit = TestData.save("bd_unit", "number", "PCS");
        cls = TestData.save("mdr_goodsclass", "number", "C1", "name", "Pens", "longnumber", "C1", "enable", "1");
        mat = TestData.save("bd_material", "number", "M1", "name", "Ink");
        // Per goods(), G1 gets taxprice 100, shopprice 100, price 90 (100 × 0.9), taxrate 10 and
        // barcode "69G1". Many later percentages use 100 as their base.
        goods = goods("G1", "100", "B");
        // Must come before the pool on the next line: protocol() is what assigns pe, and pool()
        // stores whatever pe holds at the call.
        protocol = protocol("P1");
        pool = pool(goods, protocol, pe, "pricetype", "B", "price", 81, "taxprice", 90, "shopprice", 96, "mallstatus", "B",
                "priceeffectdate", d("2024-02-01"), "priceinvaliddate", d("2024-11-30"), "leadtime", 3, "minorderqty", 5,
                "minpackageqty", 2, "regionrestriction", "2", "prodlabel", Collections.singletonList(77L));
        // The tiers and address row go on the record fetched back from Store, not on the pool
        // reference.
        DynamicObject live = Store.get("ent_prodpool", pool.getPkValue());
        // Two tiers on the pool: 1–5 at 98, then 5 onward with qtyto 0 at 93. The F7 pick test
        // later reads 98 as the first ladprice.
        tier(live, "priceentry", 1, 5, 98);
        tier(live, "priceentry", 5, 0, 93);
        live.getDynamicObjectCollection("addressentry").addNew().set("address", 501L);
    }

    @Test
    void openShowsVersionFieldsToolbarLadderResubmitPriceLimitAndRegion() {
        // param() updates an existing scm_param row with this key or saves a new one, so a key is
        // never stored twice.
        param("defaultmalversion", "false");
        param("latestladderprice", "true");
        // Biztype "1" with cfmstatus "C". The row's tag JSON carries regionrestriction "3", which
        // produces the region text read below.
        FormView v = open(bill("1", "C", row("goods", goods, "taxprice", 110, "entryaddressdata_tag", "{\"regionrestriction\":\"3\"}")));
        assertEquals("上架申请", v.getFormShowParameter().getCaption());
        assertEquals("[false, false, false, true, true, true]", String.valueOf(Arrays.asList(v.isVisible("protocolid"),
                v.isEnabled("org"), v.isVisible("quickcreategoods"), v.isVisible("pricetype"), v.isVisible("resubmit"),
                ((BasedataEdit) v.getControl("goods")).isMustInput())));
        // 10.00% is (110 − 100) / 100, with G1's taxprice of 100 as the base.
        assertEquals("10.00% 指定区域不可售", cells(v, 0, "pricelimit", "entryaddressedit"));
        // A positive price limit is coloured #D9001B, matching the colour checks in
        // priceLimitPercentagesAndColoursByReferencePrice.
        assertEquals("#D9001B", grid(v).getCellStyle("pricelimit", 0).getForeColor());
    }

    @Test
    void newFromProtocolAndPoolsFillsProtocolRowsThenPoolRowsUnderProtocolDates() {
        DynamicObject g2 = goods("G2", "50", "0");
        // G2 has no protocol and no protocol entry, so it reaches the bill only through allProd.
        DynamicObject pool2 = pool(g2, null, null, "taxprice", 50, "regionrestriction", "2");
        // protocolIds is passed as a list and allProd as a string of one pool id, the two shapes
        // this form reads.
        FormView v = openNew("protocolIds", new ArrayList<>(Collections.singletonList(id(protocol))), "allProd", "" + id(pool2));
        // Header filled from protocol P1: its supplier s1, org p1, billno and the currency, with
        // biztype "1".
        assertEquals("s1 p1 P1 1 CNY", cells(v, -1, "supplier.number", "org.number", "protocolid.billno", "biztype", "curr.number"));
        assertEquals(2, v.getModel().getEntryRowCount(E));
        // Protocol rows come first. G1 is matched through material M1 and takes the protocol
        // entry's 95 and its two tiers. Its dates are P1's 2024-01-01..2024-12-31, not the pool's
        // February to November dates.
        assertEquals("G1 M1 95 B 2024-01-01 2024-12-31 2", cells(v, 0, "goods.number", "material.number", "taxprice",
                "pricetype", "priceeffectdate", "priceinvaliddate", "subentryentity.size"));
        // The pool row comes after the protocol rows. It keeps its own taxprice 50 but takes
        // protocol P1 and P1's dates.
        assertEquals("G2 50 P1 2024-01-01 2024-12-31 所有区域可售", cells(v, 1, "goods.number", "taxprice", "protocol.billno",
                "priceeffectdate", "priceinvaliddate", "entryaddressedit"));
        assertEquals("[true, true, false]", String.valueOf(Arrays.asList(v.isVisible("quickcreategoods"),
                v.isVisible("newentry"), ((BasedataEdit) v.getControl("goods")).isMustInput())));
    }

    @Test
    void newBlankTakesUserPartnerCurrencyApprovalOrgAndCategoryFilter() {
        // A supplier request with cfmstatus "B" for s1 and p1. The new bill's org p1 asserted
        // below comes with it.
        TestData.save("ent_suprequest", "supplier", TestData.supplier, "org", TestData.purOrg, "cfmstatus", "B");
        param("iscategoryctl", "true");
        // With iscategoryctl on, only categories saved in scm_suppliercategory for this supplier
        // and org pass the class lookup, so C2 (saved next) is left out.
        TestData.save("scm_suppliercategory", "supplier", id(TestData.supplier), "org", id(TestData.purOrg), "category", id(cls));
        TestData.save("mdr_goodsclass", "number", "C2");
        FormView v = openNew();
        assertEquals(TestData.USER + " s1 " + TestData.BIZPARTNER + " CNY p1", cells(v, -1, "person_id", "supplier.number",
                "bizpartner_id", "curr.number", "org.number"));
        // Host.lookup runs the filter the F7 was opened with. numbers() then prints billno or
        // number per record.
        assertEquals("[C1]", numbers(Host.lookup(v.openF7("class", -1))));
    }

    @Test
    void resubmitCopiesTheBillWithoutPassedRowsUnchanged() {
        DynamicObject g2 = goods("G2", "50", "0");
        DynamicObject g3 = goods("G3", "60", "0");
        // G3 gets a pool with mallstatus "0" and G2 none. The blocked-resubmit test shows a pool
        // tied to a protocol would stop the resubmit.
        pool(g3, null, null, "mallstatus", "0");
        FormView v = open(bill("1", "C", row("goods", g2, "entryresult", "1"), row("goods", g3, "entryresult", "0")));
        assertTrue(v.invokeOperation("resubmit").isSuccess());
        FormView copy = v.getChildViews().get(0);
        // Only the G3 row (entryresult "0") is copied. The copied row reads entryresult "1".
        assertEquals("1 G3 1", copy.getModel().getEntryRowCount(E) + " " + cells(copy, 0, "goods.number", "entryresult"));
        // The copy opens without pending changes, so closing it asks nothing.
        assertFalse(((AbstractFormDataModel) copy.getModel()).isDataChanged());
    }

    @Test
    void loadTakesUnitClassAndZeroPricesFromGoods() {
        // Row 0 has taxprice 0, which is replaced from the goods. Row 1's 120 is kept.
        FormView v = open(bill("1", "A", row("goods", goods, "taxprice", 0), row("goods", goods, "taxprice", 120)));
        // Taxprice 100 and price 90 come from G1. beforesetprice is 100, and the limit shows "-"
        // when the row's price equals that base.
        assertEquals("PCS C1 100 90 - 100", cells(v, 0, "unit.number", "class.number", "taxprice", "price", "pricelimit", "beforesetprice"));
        // 20.00% is (120 − 100) / 100.
        assertEquals("120 20.00%", cells(v, 1, "taxprice", "pricelimit"));
    }

    @Test
    void submitWritesShopPriceAndStatusToGoodsUnauditRefreshesAndNewRowTakesDefaults() {
        // Zeroing the goods' shopprice first proves that the 100 read after submit is written by
        // submit.
        Store.get("ent_prodmanage", goods.getPkValue()).set("shopprice", 0);
        DynamicObject b = bill("1", "A", row("goods", goods, "taxprice", 100));
        // The protocol is set on the stored bill, not through the model, so no change events fire
        // before opening.
        Store.get(F, b.getPkValue()).set("protocolid", protocol);
        FormView v = open(b);
        assertTrue(v.invokeOperation("submit").isSuccess());
        DynamicObject g = Store.get("ent_prodmanage", goods.getPkValue());
        // After submit the goods carry shopprice 100 and mallstatus "A", and the stored bill's
        // billstatus is "B".
        assertEquals("100 A B", str(g.get("shopprice")) + " " + g.get("mallstatus") + " " + Store.get(F, b.getPkValue()).get("billstatus"));
        v.invokeOperation("newentry");
        // A new row after submit takes supplier s1, protocol P1, P1's dates and the default region
        // text.
        assertEquals("s1 2024-01-01 2024-12-31 P1 所有区域可售", cells(v, 1, "entrysupplier.number", "priceeffectdate",
                "priceinvaliddate", "protocol.billno", "entryaddressedit"));
        DynamicObject before = v.getModel().getDataEntity();
        v.invokeOperation("unaudit");
        // unaudit swaps in a new data entity. Holders of the old one would read stale values.
        assertNotSame(before, v.getModel().getDataEntity());
        // The reloaded bill still counts both rows, including the row added before unaudit.
        assertEquals("A 2", cells(v, -1, "billstatus", "entryentity.size"));
    }

    @Test
    void supplierChangeSetsPartnerAndOrgChangeClearsRowsAndTempGoodsOnYes() {
        TestData.save("bos_bizpartner", "id", 8002L, "number", "bp2");
        DynamicObject s2 = TestData.save("bd_supplier", "number", "s2", "bizpartner", 8002L);
        // Goods with status "A". The org-change and row-delete tests show such goods are deleted
        // along with their row.
        DynamicObject temp = status(goods("GA", "10", "0"), "A");
        DynamicObject b = bill("1", "A", row("goods", temp));
        Store.get(F, b.getPkValue()).set("protocolid", protocol);
        FormView v = open(b);
        v.getModel().setValue("supplier", s2);
        // The partner id comes from s2's bizpartner 8002, saved just above as bp2.
        assertEquals(8002L, v.getModel().getValue("bizpartner_id"));
        v.getModel().setValue("org", TestData.rootOrg);
        // Changing org on a bill with rows asks first. The answer arrives through the
        // "orgChangeConfirm" callback key.
        assertEquals("审批单位切换将清空商城协议和分录，是否继续？", v.getConfirms().get(0).getText());
        v.answerConfirm("orgChangeConfirm", MessageBoxResult.Yes);
        // On Yes the org stays root, while the header protocol and every row are cleared.
        assertEquals("root null 0", cells(v, -1, "org.number", "protocolid", "entryentity.size"));
        assertNull(Store.get("ent_prodmanage", temp.getPkValue()));
    }

    @Test
    void goodsChangeFillsRowFromGoods() {
        FormView v = openNew();
        v.invokeOperation("newentry");
        v.getModel().setValue("goods", goods.getPkValue(), 0);
        // Price 90.91 is 100 / 1.1 with taxrate 10, recomputed rather than copied from the goods'
        // stored 90. The barcode comes straight from goods().
        assertEquals("PCS C1 69G1 100 90.91 100 s1 - 所有区域可售", cells(v, 0, "unit.number", "class.number", "barcode",
                "taxprice", "price", "shopprice", "entrysupplier.number", "pricelimit", "entryaddressedit"));
        v.getModel().setValue("goods", null, 0);
        // Clearing the goods clears the copied fields and sets taxprice to 0, not null.
        assertEquals("null null null 0 null", cells(v, 0, "unit", "class", "barcode", "taxprice", "pricelimit"));
    }

    @Test
    void priceEditsRecalculateCheckDatesAndFollowLadder() {
        FormView v = open(bill("1", "A", row("goods", goods, "taxprice", 100, "pricetype", "A", "protocol", protocol,
                "priceeffectdate", d("2024-03-01"))));
        tier(v.getModel().getEntryRowEntity(E, 0), "subentryentity", 1, 10, 95);
        tier(v.getModel().getEntryRowEntity(E, 0), "subentryentity", 10, 0, 90);
        IDataModel m = v.getModel();
        m.setValue("taxprice", 121, 0);
        // taxprice 121 gives price 121 / 1.1 = 110, shopprice 121 and limit (121 − 100) / 100 =
        // 21.00%.
        assertEquals("110 121 21.00%", cells(v, 0, "price", "shopprice", "pricelimit"));
        m.setValue("priceeffectdate", d("2023-12-01"), 0);
        // 2023-12-01 falls before P1's 2024-01-01, so the error is raised and the row keeps
        // 2024-03-01.
        assertEquals("[价格生效日期不能早于协议生效日期。] 2024-03-01", v.getErrors() + " " + cells(v, 0, "priceeffectdate"));
        m.setValue("pricetype", "B", 0);
        assertTrue(v.isEnabled("ladderprice", 0));
        // Switching to pricetype "B" takes the first tier's 95 as taxprice, so price becomes 95 /
        // 1.1 = 86.36.
        assertEquals("95 86.36", cells(v, 0, "taxprice", "price"));
        m.setValue("minorderqty", 5, 0);
        // Min order qty 5 moves the first tier's qtyfrom to 5 and leaves its qtyto at 10. 5 is
        // below 10, so no confirm.
        assertEquals("5 5 10", cells(v, 0, "minorderqty", "subentryentity.qtyfrom", "subentryentity.qtyto"));
        m.setValue("protocolid", protocol);
        m.setValue("priceinvaliddate", d("2025-01-31"), 0);
        // After the header protocol is cleared, 2025-02-28 is still refused. The second error
        // equals the one raised for 2025-01-31 while P1 was set.
        m.setValue("protocolid", null);
        m.setValue("priceinvaliddate", d("2025-02-28"), 0);
        assertEquals("价格失效日期不能晚于协议失效日期。 2025-02-28", v.getErrors().get(1) + " " + cells(v, 0, "priceinvaliddate"));
    }

    @Test
    void quickCreateGoodsAsksForAClassThenCreatesGoodsAndSavesTheBill() {
        DynamicObject p2 = protocol("P2");
        // P2 has one entry with material M1, so the new bill opens with one row that has no goods.
        FormView v = openNew("protocolIds", new ArrayList<>(Collections.singletonList(id(p2))));
        v.selectRows(E, 0);
        v.invokeOperation("quickcreategoods");
        // quickcreategoods first opens the class picker. Nothing is created until it closes.
        FormShowParameter picker = v.getLastShownForm();
        assertEquals("bd_item_classtreelistf7", picker.getFormId());
        // Closing with class C1 creates goods from the row's material and saves the bill, so Store
        // already holds the goods link.
        v.closeChild(picker, sel(id(cls), null));
        DynamicObject stored = Store.get(F, v.getModel().getDataEntity().getPkValue());
        DynamicObject created = stored.getDynamicObjectCollection(E).get(0).getDynamicObject("goods");
        // The created goods take M1's number and name, category C1, supplier s1, status "A",
        // mallstatus "0" and isprotocolprod true.
        assertEquals("M1 Ink C1 s1 A 0 true", str(created, "number", "name", "category.number", "supplier.number", "status",
                "mallstatus", "isprotocolprod"));
        FormView two = openNew("protocolIds", new ArrayList<>(Arrays.asList(id(protocol("P3")), id(protocol("P4")))));
        two.getModel().setValue("class", cls, 0);
        // Two selected rows, one from each of P3 and P4, give one goods record each once the
        // picker closes.
        two.selectRows(E, 0, 1);
        int goodsCount = Store.all("ent_prodmanage").size();
        two.invokeOperation("quickcreategoods");
        // The count is unchanged while the picker is still open.
        assertEquals(goodsCount, Store.all("ent_prodmanage").size());
        two.closeChild(two.getLastShownForm(), sel(id(cls), null));
        assertEquals(goodsCount + 2, Store.all("ent_prodmanage").size());
    }

    @Test
    void rowLinksOpenGoodsProtocolAndRegionPageAndRowClickIsRemembered() {
        // Row 0 links a protocol and row 1 has none, so the region page for row 1 opens with
        // defaults.
        FormView v = open(bill("1", "A", row("goods", goods, "protocol", protocol), row("goods", goods)));
        v.clickHyperlink(E, "goods", 0);
        // shown() prints the form id, pk and status of the last opened form.
        assertEquals("ent_prodmanage " + id(goods) + " VIEW", shown(v));
        v.clickHyperlink(E, "protocol", 0);
        assertEquals("ent_protocol " + id(protocol) + " VIEW", shown(v));
        v.clickHyperlink(E, "entryaddressedit", 1);
        FormShowParameter region = v.getLastShownForm();
        // The region page gets regionrestriction "1" and status "0". The download test shows
        // status "1" for download bills.
        assertEquals("pbd_goodsregionsetting 1 0", region.getFormId() + " " + region.getCustomParam("regionrestriction")
                + " " + region.getCustomParam("status"));
        Map<String, Object> back = new HashMap<>();
        back.put("regionrestriction", "2");
        back.put("addressIds", Collections.singletonList(501L));
        v.closeChild(region, back);
        // The returned map becomes the row's region text and is stored as JSON in
        // entryaddressdata_tag.
        assertEquals("指定区域可售 {\"regionrestriction\":\"2\",\"addressIds\":[501]}", cells(v, 1, "entryaddressedit", "entryaddressdata_tag"));
        v.clickRow(E, 1);
        // The clicked row index is kept in the page cache as a string under "row".
        assertEquals("1", v.getPageCache().get("row"));
    }

    @Test
    void lookupsFilterGoodsProtocolsSuppliersAndOrgAndShowProtocolDetail() {
        DynamicObject g2 = goods("G2", "50", "0");
        DynamicObject pool2 = pool(g2, null, null, "mallstatus", "0");
        pool(goods("G3", "60", "0"), null, null, "mallstatus", "0");
        DynamicObject g6 = goods("G6", "60", "0");
        pool(g6, null, null, "mallstatus", "B");
        pool(g6, TestData.save("ent_protocol", "billno", "P6", "protocolstatus", "C"), null, "mallstatus", "0");
        DynamicObject s2 = TestData.save("bd_supplier", "number", "s2", "bizpartner", 8002L);
        Store.get("ent_prodmanage", goods("G4", "60", "0").getPkValue()).set("supplier", s2);
        TestData.save(F, "protocolid", protocol("P2"), "cfmstatus", "A");
        // Row 0 holds G2 with pool2 and supplier s1, so the goods F7 for the new row 1 is built
        // with that bill content.
        FormView v = open(bill("1", "A", row("goods", g2, "prodpool", pool2, "entrysupplier", TestData.supplier)));
        v.invokeOperation("newentry");
        // Only G3 is offered. G2 is already on row 0, G4 belongs to s2, G1 and G6 each have a pool
        // with mallstatus "B", and G6's other pool links protocol P6 with protocolstatus "C".
        assertEquals("[G3]", numbers(Host.lookup(v.openF7("goods", 1))));
        // Only P1 is offered, while P2 has a stored request with cfmstatus "A".
        assertEquals("[P1]", numbers(Host.lookup(v.openF7("protocolid", -1))));
        assertEquals("[s1]", numbers(Host.lookup(v.openF7("supplier", -1))));
        // The org F7 returns null and opens ent_orgselect instead. The pick comes back through
        // closeChild as orgIdList.
        assertNull(v.openF7("org", -1));
        FormShowParameter orgs = v.getLastShownForm();
        assertEquals("ent_orgselect purorg", orgs.getFormId() + " " + orgs.getCustomParam("orgType"));
        Map<String, Object> back = new HashMap<>();
        // Ids go back as strings, matching what the closed-callback reads.
        back.put("orgIdList", Collections.singletonList("" + id(TestData.rootOrg)));
        v.closeChild(orgs, back);
        assertEquals("root", cells(v, -1, "org.number"));
        v.getModel().setValue("protocolid", protocol);
        // Viewing the header protocol's detail opens the protocol bill in VIEW state, like the row
        // hyperlink.
        v.viewF7Detail("protocolid", -1);
        assertEquals("ent_protocol " + id(protocol) + " VIEW", shown(v));
    }

    @Test
    void rowDeletionOnlyThroughDeleteEntryDeletesTempGoodsAndSaves() {
        DynamicObject temp = status(goods("GA", "10", "0"), "A");
        DynamicObject b = bill("1", "A", row("goods", temp), row("goods", goods));
        FormView v = open(b);
        // Deleting through the model directly is refused and leaves both rows. Only the
        // deleteentry operation removes rows.
        v.getModel().deleteEntryRows(E, new int[] {0});
        assertEquals(2, v.getModel().getEntryRowCount(E));
        v.selectRows(E, 0);
        v.invokeOperation("deleteentry");
        assertEquals("G1", cells(v, 0, "goods.number"));
        // Removing the row holding status "A" goods deletes those goods and saves the bill, which
        // now stores one row.
        assertNull(Store.get("ent_prodmanage", temp.getPkValue()));
        assertEquals(1, Store.get(F, b.getPkValue()).getDynamicObjectCollection(E).size());
        v.selectRows(E, 0);
        v.invokeOperation("deleteentry");
        assertEquals(0, v.getModel().getEntryRowCount(E));
        // Deleting the G1 row empties the view but saves nothing, so Store still holds one row.
        assertEquals(1, Store.get(F, b.getPkValue()).getDynamicObjectCollection(E).size());
    }

    @Test
    void operationsNewExportImageImportLadderPriceAndPurchaseOrgScope() {
        FormView n = openNew("protocolIds", new ArrayList<>(Collections.singletonList(id(protocol))));
        n.invokeOperation("new");
        // "new" clears the custom parameters and opens without rows, though it was opened from P1.
        assertEquals("true 0", n.getFormShowParameter().getCustomParams().isEmpty() + " " + n.getModel().getEntryRowCount(E));
        assertFalse(n.invokeOperation("exportlist").isSuccess());
        // Export refuses a bill that has never been saved.
        assertEquals("[请先保存一下。]", String.valueOf(n.getErrors()));
        DynamicObject g2 = goods("G2", "50", "0");
        pool(g2, null, null);
        FormView v = open(bill("1", "A", row("goods", goods, "pricetype", "B", "minorderqty", 10, "taxprice", 5,
                "protocol", protocol, "protocolentry", pe), row("goods", g2)));
        v.selectRows(E, 0);
        v.invokeOperation("batchimportimage");
        // Only goods of the selected rows are passed, as a list of ids.
        assertEquals("ent_importpicture [" + id(goods) + "]", v.getLastShownForm().getFormId() + " " + v.getLastShownForm().getCustomParam("goodsIds"));
        v.clickRow(E, 0);
        v.invokeOperation("setladderprice");
        FormShowParameter ladder = v.getLastShownForm();
        // The ladder dialog opens with status "0" and two tiers at the row's taxprice 5: 10–11,
        // then 11 with qtyto 0. tiers() prints each as from-to:price.
        assertEquals("0 10-11:5 11-0:5", ladder.getCustomParam("status") + " " + tiers((String) ladder.getCustomParam("ladderPrices")));
        Map<String, Object> back = new HashMap<>();
        back.put("entry", Arrays.asList(info(10, 20, 8), info(20, 0, 7)));
        v.closeChild(ladder, back);
        // The returned tiers replace the row's tiers, and taxprice becomes the first tier's 8.
        assertEquals("8 2 10", cells(v, 0, "taxprice", "subentryentity.size", "subentryentity.qtyfrom"));
        v.getModel().setValue("curr", null);
        v.invokeOperation("setladderprice");
        // With curr cleared, reopening sends the tiers stored on the row, exactly as returned.
        assertEquals("10-20:8 20-0:7", tiers((String) v.getLastShownForm().getCustomParam("ladderPrices")));
        v.invokeOperation("newentry");
        v.invokeOperation("viewpurorg");
        FormShowParameter scope = v.getLastShownForm();
        // The id of G1's first protocolentry row, which pool() linked to the setUp pool.
        long poolRow = Store.get("ent_prodmanage", goods.getPkValue()).getDynamicObjectCollection("protocolentry").get(0).getLong("id");
        // The org scope page receives lists of goods ids and pool-row ids, plus the single
        // protocol id.
        assertEquals("ent_orgscopesetting [" + id(goods) + "] [" + poolRow + "] " + id(protocol), scope.getFormId() + " "
                + scope.getCustomParam("goodsid") + " " + scope.getCustomParam("prodPoolIds") + " " + scope.getCustomParam("protocolid"));
        v.clickRow(E, 1);
        v.invokeOperation("viewpurorg");
        long g2Row = Store.get("ent_prodmanage", g2.getPkValue()).getDynamicObjectCollection("protocolentry").get(0).getLong("id");
        // After clicking row 1, the scope uses G2's pool row, so it follows the clicked row.
        assertEquals("[" + g2Row + "]", String.valueOf(v.getLastShownForm().getCustomParam("prodPoolIds")));
    }

    @Test
    void importLooksUpGoodsAndRecomputesPricesFromTheImportedTaxPrice() {
        DynamicObject b = bill("1", "A");
        Store.get(F, b.getPkValue()).set("protocolid", protocol);
        // The import source carries supplier s1, protocol P1 and dates inside P1's 2024 range, so
        // no messages are expected.
        FormView v = Host.importBill(F, new EntProdRequestEdit(), null, source("s1", "P1", "2024-02-01", "2024-11-30"));
        assertEquals("[]", String.valueOf(v.getImportMessages()));
        // The imported 121 gives price 110 (121 / 1.1) and shopprice 121, the same arithmetic as a
        // manual edit.
        assertEquals("G1 121 110 121", cells(v, 0, "goods.number", "taxprice", "price", "shopprice"));
    }

    @Test
    void goodsPickedInF7FillRowsFromTheirPoolsAndHeaderProtocolDates() {
        FormView v = openNew();
        v.invokeOperation("newentry");
        // The entry pk passed with the goods id picks which pool the row is filled from.
        long poolRow = Store.get("ent_prodmanage", goods.getPkValue()).getDynamicObjectCollection("protocolentry").get(0).getLong("id");
        v.pickF7("goods", 0, sel(id(goods), poolRow));
        // Every value comes from the setUp pool: prices 90/81/96, its Feb–Nov dates, leadtime and
        // quantities, pricetype "B" with its two tiers (first 98), protocol P1, label 77, region
        // "2" and the pool id.
        assertEquals("90 81 96 2024-02-01 2024-11-30 3 5 2 B 2 98 P1 M1 1 77 指定区域可售 " + id(pool), cells(v, 0, "taxprice",
                "price", "shopprice", "priceeffectdate", "priceinvaliddate", "leadtime", "minorderqty", "minpackageqty",
                "pricetype", "subentryentity.size", "subentryentity.ladprice", "protocol.billno", "material.number",
                "prodlabel.size", "prodlabel.fbasedataid_id", "entryaddressedit", "prodpool_id"));
        DynamicObject g3 = goods("G3", "60", "0");
        pool(g3, null, null, "taxprice", 60, "priceeffectdate", d("2024-05-01"));
        v.invokeOperation("newentry");
        // Picking by number alone, with no header protocol, keeps the pool's own date 2024-05-01
        // and no protocol.
        v.pickF7("goods", 1, "G3");
        assertEquals("G3 60 2024-05-01 null", cells(v, 1, "goods.number", "taxprice", "priceeffectdate", "protocol"));
        v.getModel().setValue("protocolid", protocol);
        v.invokeOperation("newentry");
        long g3Row = Store.get("ent_prodmanage", g3.getPkValue()).getDynamicObjectCollection("protocolentry").get(0).getLong("id");
        v.pickF7("goods", 2, sel(id(g3), g3Row));
        // With header protocol P1 set, the pool's 2024-05-01 gives way to P1's 2024-01-01 and the
        // row takes P1.
        assertEquals("G3 60 2024-01-01 P1", cells(v, 2, "goods.number", "taxprice", "priceeffectdate", "protocol.billno"));
        v.clickRow(E, 0);
        v.pickF7("goods", 1, sel(id(goods("G5", "70", "0")), 0L));
        // The pick on row 1 changes only row 1's region text, even though row 0 was the last
        // clicked row.
        assertEquals("指定区域可售 所有区域可售", cells(v, 0, "entryaddressedit") + " " + cells(v, 1, "entryaddressedit"));
    }

    // ---- rules and branches ----

    @Test
    void priceLimitPercentagesAndColoursByReferencePrice() {
        DynamicObject temp = goods("GT", "100", "0");
        // Base prices per row: G1's 100, GT's 100, the setUp pool's 90 for the protocol row, and
        // GZ with taxprice 0.
        DynamicObject b = bill("1", "A", row("goods", goods, "taxprice", 95), row("goods", temp, "taxprice", 110),
                row("goods", goods, "taxprice", 99, "protocol", protocol, "protocolentry", pe), row("goods", goods(
                "GZ", "0", "B"), "taxprice", 10));
        FormView v = open(b);
        // (95 − 100) / 100 = −5.00%, (110 − 100) / 100 = 10.00%, (99 − 90) / 90 = 10.00%. GZ has a
        // zero base and shows "-".
        assertEquals("-5.00% 10.00% 10.00% -", cells(v, 0, "pricelimit") + " " + cells(v, 1, "pricelimit") + " "
                + cells(v, 2, "pricelimit") + " " + cells(v, 3, "pricelimit"));
        // Negative limits and "-" use #404040, positive ones #D9001B, and the protocol limit
        // colours the same way.
        assertEquals("#404040 #D9001B #D9001B #404040 #D9001B", colour(v, "pricelimit", 0) + " " + colour(v, "pricelimit", 1)
                + " " + colour(v, "pricelimit", 2) + " " + colour(v, "pricelimit", 3) + " " + colour(v, "protocolpricelimit", 2));
        // Protocol limit (99 − 95) / 95 = 4.21% against the protocol entry's 95. beforesetprice is
        // the pool's 90.
        assertEquals("4.21% 90", cells(v, 2, "protocolpricelimit", "beforesetprice"));
        Store.get(F, b.getPkValue()).set("billstatus", "C");
        TestData.save("ent_newpricelog", "goods", goods, "goodspool", pool, "lastprice", 110, "srcbillid", "" + id(b),
                "adjustdate", d("2024-06-01"));
        // With billstatus "C" and a price log pointing at this bill, the base becomes lastprice
        // 110: (99 − 110) / 110 = −10.00%.
        assertEquals("-10.00%", cells(open(b), 2, "pricelimit"));
    }

    @Test
    void downloadBillsLockFieldsShowNoLimitAndPickOnlyListedGoods() {
        pool(goods("G3", "60", "0"), null, null, "mallstatus", "0");
        // biztype "download" is stored as "2". The other test shows any other value gives "1".
        FormView v = openNew("allProd", "" + id(pool), "biztype", "download");
        assertEquals("2 G1 90 -", cells(v, -1, "biztype") + " " + cells(v, 0, "goods.number", "taxprice", "pricelimit"));
        // Taxprice, org, import and quick create are all locked or hidden on download bills.
        assertEquals("[false, false, false, false]", String.valueOf(Arrays.asList(v.isEnabled("taxprice", 0),
                v.isEnabled("org"), v.isVisible("bar_import"), v.isVisible("quickcreategoods"))));
        v.invokeOperation("newentry");
        // The goods F7 lists only the goods already in allProd, so the G3 pool left eligible above
        // is not offered.
        assertEquals("[G1]", numbers(Host.lookup(v.openF7("goods", 1))));
        v.getModel().setValue("priceeffectdate", d("2020-01-01"), 0);
        // Download bills skip the protocol date check, so 2020-01-01 is kept without an error.
        assertEquals("[] 2020-01-01", v.getErrors() + " " + cells(v, 0, "priceeffectdate"));
        v.clickHyperlink(E, "entryaddressedit", 0);
        assertEquals("1", v.getLastShownForm().getCustomParam("status"));
        FormView up = openNew("allProd", "" + id(pool), "biztype", "other");
        // On the other biztype, row 0's taxprice enabled state reads null.
        assertEquals("1 null", cells(up, -1, "biztype") + " " + up.isEnabled("taxprice", 0));
    }

    @Test
    void goodsFromProtocolLookupAndGoodsChangeOnProtocolEntryRow() {
        pool(goods("G3", "60", "0"), null, null, "mallstatus", "0");
        FormView p = openNew("protocolIds", new ArrayList<>(Collections.singletonList(id(protocol))));
        p.invokeOperation("newentry");
        ListShowParameter f7 = p.openF7("goods", 1);
        // Bills opened from protocols open the goods F7 with ismergerows true.
        assertEquals("true [G3]", f7.getCustomParam("ismergerows") + " " + numbers(Host.lookup(f7)));
        FormView v = open(bill("1", "A", row("pricetype", "A", "protocol", protocol, "protocolentry", pe)));
        v.getModel().setValue("goods", goods.getPkValue(), 0);
        // The goods take the protocol entry's 95, giving price 86.36 = 95 / 1.1. The limit is (95
        // − 90) / 90 = 5.56% against the pool's 90, and the protocol limit is "-".
        assertEquals("95 86.36 100 2024-01-01 2024-12-31 5.56% -", cells(v, 0, "taxprice", "price", "shopprice",
                "priceeffectdate", "priceinvaliddate", "pricelimit", "protocolpricelimit"));
        v.getModel().setValue("goods", null, 0);
        // Clearing the goods resets taxprice to 0 but keeps the protocol dates and the two tiers
        // starting at 1.
        assertEquals("0 2024-01-01 2 1", cells(v, 0, "taxprice", "priceeffectdate", "subentryentity.size", "subentryentity.qtyfrom"));
    }

    @Test
    void resubmitIsBlockedForProtocolOrAlreadyListedGoodsAndDropsOnlyPassedRows() {
        DynamicObject g3 = goods("G3", "60", "0");
        pool(g3, protocol, null, "mallstatus", "0");
        FormView v = open(bill("1", "C", row("goods", goods, "entryresult", "1"), row("goods", g3, "entryresult", "0")));
        // G3's pool links protocol P1, so resubmit fails, and the message lists the goods numbers.
        assertFalse(v.invokeOperation("resubmit").isSuccess());
        assertEquals("商品明细中部分商品已上架/已关联协议，不支持重新申请，请手工新增上架申请单。 / G3\n", v.getMessages().get(0).toString());
        assertTrue(v.getChildViews().isEmpty());
        DynamicObject g4 = goods("G4", "60", "0");
        pool(g4, null, null, "mallstatus", "0");
        // Biztype "2" with cfmstatus "D" produces the download wording of the same refusal, here
        // listing G4.
        FormView down = open(bill("2", "D", row("goods", g4, "entryresult", "1")));
        down.invokeOperation("resubmit");
        assertEquals("商品明细中部分商品已下架/已关联协议，不支持重新申请，请手工新增下架申请单。 / G4\n", down.getMessages().get(0).toString());
    }

    @Test
    void minOrderQtyIsFlooredAndMovesOrClearsTiers() {
        FormView v = open(bill("1", "A", row("goods", goods, "pricetype", "B"), row("goods", goods, "pricetype", "A")));
        IDataModel m = v.getModel();
        for (int r = 0; r < 2; r++) {
            tier(m.getEntryRowEntity(E, r), "subentryentity", 1, 10, 95);
            tier(m.getEntryRowEntity(E, r), "subentryentity", 10, 0, 90);
        }
        m.setValue("minorderqty", new BigDecimal("-0.5"), 0);
        // −0.5 is floored to −1 for minorderqty, while the first tier takes the raw −0.5.
        assertEquals("-1 -0.5", cells(v, 0, "minorderqty", "subentryentity.qtyfrom"));
        m.setValue("minorderqty", 0, 0);
        assertEquals("0 0", cells(v, 0, "minorderqty", "subentryentity.qtyfrom"));
        m.setValue("minorderqty", 4, 0);
        // 20 passes the first tier's qtyto 10, so a confirm is raised instead of moving the tier.
        m.setValue("minorderqty", 20, 0);
        assertEquals("已存在阶梯价，修改起订量后清空阶梯价，需重设。", v.getConfirms().get(0).getText());
        v.answerConfirm("minorderqty", MessageBoxResult.No);
        // On No the quantity returns to 4 and both tiers stay.
        assertEquals("4 4 2", cells(v, 0, "minorderqty", "subentryentity.qtyfrom", "subentryentity.size"));
        m.setValue("minorderqty", new BigDecimal("12.7"), 0);
        v.answerConfirm("minorderqty", MessageBoxResult.Yes);
        // On Yes 12.7 is floored to 12 and all tiers are cleared for re-entry.
        assertEquals("12 0", cells(v, 0, "minorderqty", "subentryentity.size"));
        int asked = v.getConfirms().size();
        m.setEntryCurrentRowIndex(E, 1);
        m.setValue("minorderqty", 30, 1);
        // Row 1 has pricetype "A", so its tiers are cleared without a new confirm.
        assertEquals("0 " + asked, cells(v, 1, "subentryentity.size") + " " + v.getConfirms().size());
    }

    @Test
    void orgChangeAppliesAtOnceWithoutRowsAndRestoresTheOldOrgOnNo() {
        FormView blank = openNew();
        blank.getModel().setValue("org", TestData.rootOrg);
        // With no rows the org change applies at once and asks nothing.
        assertEquals("root 0", cells(blank, -1, "org.number") + " " + blank.getConfirms().size());
        FormView v = open(bill("1", "A", row("goods", goods)));
        v.getModel().setValue("org", TestData.rootOrg);
        v.answerConfirm("orgChangeConfirm", MessageBoxResult.No);
        // On No the old org p1 comes back and the row stays.
        assertEquals("p1 1", cells(v, -1, "org.number", "entryentity.size"));
        Store.get(F, Store.all(F).get(0).getPkValue()).set("org", null);
        FormView none = open(Store.all(F).get(0));
        none.getModel().setValue("org", TestData.rootOrg);
        none.answerConfirm("orgChangeConfirm", MessageBoxResult.No);
        // When the old org was null, No leaves it null.
        assertEquals("null", cells(none, -1, "org"));
    }

    @Test
    void quickCreateChecksSelectionMaterialAndOverwriteAndRollsBackWhenTheBillSaveFails() {
        FormView v = openNew("protocolIds", new ArrayList<>(Collections.singletonList(id(protocol))));
        assertFalse(v.invokeOperation("quickcreategoods").isSuccess());
        // With no row selected the operation stops with a tip and no exception.
        assertEquals("[请选择要执行的数据。]", String.valueOf(v.getTips()));
        v.invokeOperation("newentry");
        v.selectRows(E, 1);
        // A selected row with no material raises KDBizException instead of a tip.
        assertEquals("请先选择要生成商品的物料清单。", assertThrows(KDBizException.class, () -> v.invokeOperation("quickcreategoods")).getMessage());
        v.invokeOperation("deleteentry");
        v.selectRows(E, 0);
        v.invokeOperation("quickcreategoods");
        // Row 0 already has goods from the protocol, so overwriting is confirmed first.
        assertEquals("该行已存在商品，是否覆盖？", v.getConfirms().get(0).getText());
        int goodsCount = Store.all("ent_prodmanage").size();
        v.answerConfirm("quickcreategoods", MessageBoxResult.Yes);
        // On Yes one goods record numbered from material M1 is created.
        assertEquals("M1 " + (goodsCount + 1), cells(v, 0, "goods.number") + " " + Store.all("ent_prodmanage").size());
        FormView r = Host.openBill(F, new EntProdRequestEdit() {
            @Override
            public void beforeDoOperation(BeforeDoOperationEventArgs args) {
                // The subclass keeps the plugin's own checks and cancels only the save step with a
                // message.
                super.beforeDoOperation(args);
                if ("save".equals(((FormOperate) args.getSource()).getOperateKey())) {
                    args.setCancel(true);
                    args.setCancelMessage("单据保存失败。");
                }
            }
        }, params("protocolIds", new ArrayList<>(Collections.singletonList(id(protocol("P2"))))));
        r.selectRows(E, 0);
        r.invokeOperation("quickcreategoods");
        int before = Store.all("ent_prodmanage").size();
        // The cancelled save surfaces as KDBizException with the cancel message, and no goods
        // record is left behind.
        assertEquals("单据保存失败。", assertThrows(KDBizException.class, () -> r.closeChild(r.getLastShownForm(), sel(id(cls), null))).getMessage());
        assertEquals(before, Store.all("ent_prodmanage").size());
    }

    @Test
    void harmlessMistakesAreRefusedWithAMessage() {
        FormView v = open(bill("1", "A", row("goods", goods, "priceinvaliddate", d("2024-10-31"))));
        v.getModel().setValue("org", null);
        // Without an org, both the goods F7 and the protocol F7 stay closed and each adds a tip.
        assertNull(v.openF7("goods", 0));
        assertNull(v.openF7("protocolid", -1));
        assertEquals("[请先选择审批单位。, 请先选择审批单位。]", String.valueOf(v.getTips()));
        DynamicObject b = bill("1", "A", row("goods", goods, "priceeffectdate", d("2024-03-01"), "priceinvaliddate", d("2024-10-31")));
        Store.get(F, b.getPkValue()).set("protocolid", protocol);
        FormView p = open(b);
        p.getModel().setValue("priceinvaliddate", d("2025-01-31"), 0);
        p.getModel().setValue("priceinvaliddate", d("2024-02-01"), 0);
        // Both the later-than-protocol date and the date before the row's effect date are refused,
        // so 2024-10-31 stays.
        assertEquals("[价格失效日期不能晚于协议失效日期。, 价格失效日期不能早于价格生效日期。] 2024-10-31", p.getErrors() + " "
                + cells(p, 0, "priceinvaliddate"));
        FormView d = open(bill("1", "A", row("goods", goods, "pricetype", "A"), row("goods", goods, "protocolentry", pe)));
        d.selectRows(E, 0);
        d.invokeOperation("setladderprice");
        // protocolIds is set after opening so that the delete check sees a protocol bill.
        d.getFormShowParameter().setCustomParam("protocolIds", Collections.singletonList(id(protocol)));
        d.selectRows(E, 1);
        d.invokeOperation("deleteentry");
        // Row 0's pricetype "A" blocks the ladder dialog, and row 1's protocol entry blocks
        // deletion, so both rows remain.
        assertEquals("[只有价格类型为阶梯价才能设置阶梯价。, 商品明细分录已关联协议清单，不允许删除。] 2", d.getErrors() + " " + d.getModel().getEntryRowCount(E));
    }

    @Test
    void importIsRefusedOnSupplierProtocolOrDateMismatch() {
        DynamicObject b = bill("1", "A");
        Store.get(F, b.getPkValue()).set("protocolid", protocol);
        // Each case checks one field against stored bill R1 with supplier s1 and protocol P1. Only
        // the first mismatch is reported.
        assertEquals("[引入失败：引入商家编码与当前单据商家编码不一致。]", imported(source("s9", "P1", null, null)));
        assertEquals("[引入失败：引入协议编码与当前单据协议编码不一致。]", imported(source("s1", "P9", null, null)));
        // 2023-12-31 is before P1's 2024-01-01, and 2025-01-01 in the next line is after its
        // 2024-12-31.
        assertEquals("[价格生效日期不能早于协议生效日期。]", imported(source("s1", "P1", "2023-12-31", null)));
        assertEquals("[价格失效日期不能晚于协议失效日期。]", imported(source("s1", "P1", null, "2025-01-01")));
        assertEquals("[价格生效日期不能晚于价格失效日期。]", imported(source("s1", "P1", "2024-06-01", "2024-05-01")));
        Map<String, Object> missing = source("s1", "P1", null, null);
        // No stored bill has billno R9, so the import finds no row to update.
        missing.put("billno", "R9");
        assertEquals("[引入失败：该数据不存在。]", imported(missing));
    }

    // ---- set-up helpers ----

    private DynamicObject goods(String no, String taxprice, String mallstatus) {
        // The price string becomes a BigDecimal, so price is an exact 0.9 multiple, e.g. "60"
        // gives 54.0.
        BigDecimal tax = new BigDecimal(taxprice);
        return TestData.save("ent_prodmanage", "number", no, "name", "Pen " + no, "supplier", TestData.supplier, "category", cls,
                "unit", unit, "barcode", "69" + no, "price", tax.multiply(new BigDecimal("0.9")), "taxprice", tax, "shopprice", tax,
                "taxrate", 10, "taxtype", "1", "mallstatus", mallstatus, "status", "C");
    }

    private static DynamicObject status(DynamicObject g, String status) {
        // Changes the stored goods and returns the same reference for chaining.
        Store.get("ent_prodmanage", g.getPkValue()).set("status", status);
        return g;
    }

    /** A protocol of the user's supplier and purchasing org for 2024 with one entry (material M1, 95, two tiers); pe = its entry record. */
    private DynamicObject protocol(String no) {
        // The protocol is created and saved through Store directly, so its entry can get tiers
        // before the save.
        DynamicObject p = set(Store.create("ent_protocol"), "billno", no, "partyb", TestData.supplier, "org", TestData.purOrg,
                "effectdate", d("2024-01-01"), "invaliddate", d("2024-12-31"), "billstatus", "C", "confirmstatus", "C",
                "protocolstatus", "A");
        DynamicObject r = set(p.getDynamicObjectCollection(E).addNew(), "material", mat, "taxprice", 95);
        tier(r, "subentryentity", 1, 10, 95);
        tier(r, "subentryentity", 10, 0, 90);
        Store.save(p);
        // The entry record reuses the protocol row's pk, so lookups by either id match. This also
        // assigns pe.
        pe = TestData.save("pmm_protocolentry_bd", "id", r.getPkValue(), "protocol", p, "material", mat, "taxprice", 95);
        return p;
    }

    /** A stored pool of goods g, also linked from the goods' trade-goods rows. */
    private static DynamicObject pool(DynamicObject g, DynamicObject p, DynamicObject entry, Object... kv) {
        // Fields from kv are set after goods, protocol and entry, so kv can override them.
        DynamicObject pl = Store.save(set(set(Store.create("ent_prodpool"), "goods", g, "protocol", p, "protocolentry", entry), kv));
        DynamicObject live = Store.get("ent_prodmanage", g.getPkValue());
        set(live.getDynamicObjectCollection("protocolentry").addNew(), "prodpool", pl, "protocol", p);
        Store.save(live);
        return pl;
    }

    /**
     * A qtyto of 0 is what every final tier in these tests uses.
     */
    private static void tier(DynamicObject owner, String entry, int from, int to, int price) {
        set(owner.getDynamicObjectCollection(entry).addNew(), "qtyfrom", from, "qtyto", to, "ladprice", price);
    }

    /** A stored request "R1" of the user's supplier and purchasing org with the given rows. */
    private static DynamicObject bill(String biztype, String cfmstatus, Object[]... rows) {
        // Every bill is numbered "R1". Tests that build two bills share that billno.
        DynamicObject b = set(Store.create(F), "billno", "R1", "biztype", biztype, "cfmstatus", cfmstatus, "supplier",
                TestData.supplier, "org", TestData.purOrg, "curr", TestData.currency);
        // Each row is a flat key/value array applied to a new entry row, e.g. row("goods", g2,
        // "taxprice", 50).
        for (Object[] r : rows) {
            set(b.getDynamicObjectCollection(E).addNew(), r);
        }
        return Store.save(b);
    }

    /**
     * Varargs give the rows of bill() their Object[] shape.
     */
    private static Object[] row(Object... kv) {
        return kv;
    }

    private static void param(String key, String value) {
        for (DynamicObject p : Store.all("scm_param")) {
            if (key.equals(p.getString("key"))) {
                p.set("value", value);
                return;
            }
        }
        TestData.save("scm_param", "key", key, "value", value);
    }

    /**
     * One row for goods G1 at taxprice 121. A null date leaves that date unset, and references are
     * maps of number or billno.
     */
    private static Map<String, Object> source(String supplier, String protocolNo, String effect, String invalid) {
        Map<String, Object> src = new HashMap<>();
        Map<String, Object> row = new HashMap<>();
        row.put("goods", Collections.singletonMap("number", "G1"));
        row.put("taxprice", new BigDecimal("121"));
        row.put("priceeffectdate", effect);
        row.put("priceinvaliddate", invalid);
        src.put("billno", "R1");
        src.put("supplier", Collections.singletonMap("number", supplier));
        src.put("protocolid", Collections.singletonMap("billno", protocolNo));
        src.put(E, new ArrayList<Object>(Collections.singletonList(row)));
        return src;
    }

    private static String imported(Map<String, Object> src) {
        // Import results are compared as the string form of the message list, "[]" when none.
        return String.valueOf(Host.importBill(F, new EntProdRequestEdit(), null, src).getImportMessages());
    }

    // ---- host helpers ----

    private static BillShowParameter params(Object... kv) {
        BillShowParameter p = new BillShowParameter();
        // Reads kv as key/value pairs: even positions are keys, odd positions their values.
        for (int i = 0; i < kv.length; i += 2) {
            p.setCustomParam((String) kv[i], kv[i + 1]);
        }
        return p;
    }

    private static FormView openNew(Object... kv) {
        return Host.openBill(F, new EntProdRequestEdit(), params(kv));
    }

    private static FormView open(DynamicObject bill) {
        BillShowParameter p = new BillShowParameter();
        // Setting the pk makes Host load the stored bill, not a new one.
        p.setPkId(bill.getPkValue());
        return Host.openBill(F, new EntProdRequestEdit(), p);
    }

    private static ListSelectedRowCollection sel(long pk, Long entryPk) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // A null entry pk selects the record without a row, as the class pick does.
        rows.add(new ListSelectedRow(pk, entryPk));
        return rows;
    }

    private static LadderPriceInfo info(int from, int to, int price) {
        // The fourth argument is always 0L here.
        return new LadderPriceInfo(new BigDecimal(from), new BigDecimal(to), new BigDecimal(price), 0L);
    }

    private static EntryGrid grid(FormView v) {
        return v.getControl(E);
    }

    private static String colour(FormView v, String field, int row) {
        return grid(v).getCellStyle(field, row).getForeColor();
    }

    private static String shown(FormView v) {
        FormShowParameter s = v.getLastShownForm();
        // Prints form id, pk and status, e.g. "ent_protocol 123 VIEW".
        return s.getFormId() + " " + s.getPkId() + " " + s.getStatus();
    }

    private static String tiers(String json) {
        StringBuilder sb = new StringBuilder();
        for (Object o : (List<?>) SerializationUtils.fromJsonString(json, List.class)) {
            Map<?, ?> t = (Map<?, ?>) o;
            // Example: tiers 10→20 at 8 and 20→0 at 7 print "10-20:8 20-0:7".
            sb.append(sb.length() == 0 ? "" : " ").append(str(t.get("qtyfrom"))).append('-').append(str(t.get("qtyto")))
                    .append(':').append(str(t.get("ladprice")));
        }
        return sb.toString();
    }

    // ---- reading ----

    /** Values of the header (row -1) or of an entry row, space-separated; "x.size" counts a collection. */
    private static String cells(FormView v, int row, String... keys) {
        // A negative row reads the header via getDataEntity(true), any other value reads that
        // entry row.
        return str(row < 0 ? v.getModel().getDataEntity(true) : v.getModel().getEntryRowEntity(E, row), keys);
    }

    private static String str(DynamicObject o, String... keys) {
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            // Strips the 5-character ".size" suffix, e.g. "subentryentity.size" counts
            // subentryentity. Other keys, dotted ones included, go straight to get.
            Object x = k.endsWith(".size") ? o.getDynamicObjectCollection(k.substring(0, k.length() - 5)).size() : o.get(k);
            sb.append(sb.length() == 0 ? "" : " ").append(str(x));
        }
        return sb.toString();
    }

    private static String str(Object x) {
        if (x instanceof BigDecimal) {
            // Trailing zeros are dropped, so 90.00 prints "90" and 86.3600 prints "86.36".
            return ((BigDecimal) x).stripTrailingZeros().toPlainString();
        }
        // Dates print as yyyy-MM-dd, other numbers as their long value (truncated), and null as
        // "null".
        return x instanceof Date ? String.format("%tF", x) : x instanceof Number ? String.valueOf(((Number) x).longValue())
                : String.valueOf(x);
    }

    private static String numbers(List<DynamicObject> records) {
        List<Object> out = new ArrayList<>();
        for (DynamicObject r : records) {
            // Protocols carry billno, while goods, suppliers and classes fall back to number.
            out.add(r.get(r.containsProperty("billno") ? "billno" : "number"));
        }
        return out.toString();
    }

    private static Date d(String s) {
        return DateUtil.string2date(s, "yyyy-MM-dd");
    }

    private static long id(DynamicObject o) {
        // Pks are read as Number, so both Long and Integer pks work.
        return ((Number) o.getPkValue()).longValue();
    }
}

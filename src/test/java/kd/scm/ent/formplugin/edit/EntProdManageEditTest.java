/*
 * Drives the goods bill plugin EntProdManageEdit through the Host test harness. Each test resets
 * TestData and opens the ent_prodmanage bill, either new (pk null) or loaded by pk, optionally
 * with custom parameters. It then acts as a user would: setting values, invoking operations,
 * clicking links and closing child forms. Finally it asserts on the model, the Store, and the
 * messages, forms and enabled or visible states the view recorded. The helpers at the end build
 * unsaved goods and entry rows, collect ids, format ladder tiers and compare BigDecimals by their
 * plain string.
 */
package kd.scm.ent.formplugin.edit;

import static kd.scm.ent.formplugin.TestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.RichTextEditor;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.scm.common.util.MalFeeHandleHelper;
import kd.scm.ent.formplugin.TestData;
import kd.scm.malcore.domain.LadderPriceInfo;

/** The goods bill plugin's jobs, run through the host, then the rules and branches they rest on. */
class EntProdManageEditTest {
    /**
     * Form id of the goods bill under test, and also the Store entity its records are saved to.
     */
    private static final String ME = "ent_prodmanage";
    private static final String POOL = "ent_prodpool";
    /**
     * Goods-row entry of the bill, carrying each row's price, pool, protocol, dates and sale
     * restrictions.
     */
    private static final String PE = "protocolentry";

    @Test
    void newBillTakesPartnerSupplierCategoryOrgAndCurrency() {
        TestData.reset(true);
        DynamicObject cls = TestData.save("mdr_goodsclass", "number", "c3", "level", 3);
        // The "node" parameter carries a category id as a string; a level-3 class is kept as the
        // new bill's category.
        IDataModel m = open(null, "node", cls.getPkValue().toString()).getModel();
        // The supplier comes from the business partner in the request context, and the create org
        // is the purchasing org granted to the user.
        assertEquals(TestData.supplier.getPkValue(), m.getValue("supplier_id"));
        assertEquals(TestData.BIZPARTNER, m.getValue("bizpartner_id"));
        assertEquals(cls.getPkValue(), m.getValue("category_id"));
        assertEquals(TestData.purOrg.getPkValue(), m.getValue("createorg_id"));
        assertEquals(TestData.currency.getPkValue(), m.getValue("curr_id"));
        // Every new bill gets these fixed standard and product-type ids.
        assertEquals(944841720602823680L, m.getValue("standard_id"));
        assertEquals(1576866653114004480L, m.getValue("prodtype_id"));
        // specification starts as an empty string, not null.
        assertEquals("", m.getValue("specification"));
        // Without a partner and as an unrelated user, no supplier is found and the create org
        // stays 0.
        RequestContext.get().setBizPartnerId(null);
        RequestContext.get().setCurrUserId(9L);
        IDataModel staff = open(null).getModel();
        assertNull(staff.getValue("supplier"));
        assertEquals(0L, staff.getValue("createorg_id"));
    }

    @Test
    void copyRecomputesCreateOrgAndDropsTradeRows() {
        TestData.reset(true);
        // Stored with the group org as create org and one goods row priced 5.
        DynamicObject g = Store.save(row(goods("createorg", TestData.rootOrg), PE, "entry_taxprice", 5));
        FormView v = open(g.getPkValue());
        // The copy opens as a child view of v.
        v.invokeOperation("copy");
        IDataModel copy = v.getChildViews().get(0).getModel();
        // The create org is recomputed for the current user rather than copied, so rootOrg becomes
        // purOrg.
        assertEquals(TestData.purOrg.getPkValue(), copy.getValue("createorg_id"));
        // Goods rows are not copied, while header fields such as the name are.
        assertEquals(0, copy.getEntryRowCount(PE));
        assertEquals("Pen", copy.getValue("name"));
    }

    @Test
    void saveStoresEditorTextShopPriceAndLongNumber() {
        TestData.reset(true);
        DynamicObject cls = TestData.save("mdr_goodsclass", "number", "c3", "level", 3, "longnumber", "01.02.03");
        FormView v = open(null);
        v.getModel().setValue("category", cls);
        // The header tax-included price that save copies into shopprice.
        v.getModel().setValue("taxprice", 12.5);
        ((RichTextEditor) v.getControl("richtexteditorap")).setText("<p>soft</p>");
        ((RichTextEditor) v.getControl("richtexteditorap1")).setText("<p>A4</p>");
        v.invokeOperation("newgoodsentry");
        // The new row lacks entry_taxprice, so save fails with a row-numbered error and nothing is
        // stored (count 0).
        assertFalse(v.invokeOperation("save").isSuccess());
        assertEquals("[第1行：请填写“entry_taxprice”。] 0", v.getErrors() + " " + Store.all(ME).size());
        v.getModel().setValue("entry_taxprice", 12.5, 0);
        OperateOption op = OperateOption.create();
        // The OperateOption passed in collects the variables the plugin sets during save.
        assertTrue(v.invokeOperation("save", op).isSuccess());
        DynamicObject stored = Store.get(ME, v.getModel().getValue("id"));
        // The text of the two rich-text editors is written to content_tag and specification_tag on
        // save.
        assertEquals("<p>soft</p>", stored.getString("content_tag"));
        assertEquals("<p>A4</p>", stored.getString("specification_tag"));
        assertNum("12.5", stored.get("shopprice"));
        // catlongnumber copies the category's long number.
        assertEquals("01.02.03", stored.getString("catlongnumber"));
        assertEquals("true", op.getVariableValue("isSaveFromEdit"));
        // No pool was dropped, so the list of pool ids to delete is empty.
        assertEquals("", op.getVariableValue("deleteProdPoolIds"));
    }

    @Test
    void deleteTemporaryRowAfterConfirmAndFollowFirstRowPrice() {
        TestData.reset(true);
        // Row 0 points to a pool in status "0"; row 1 has no pool and a price of 7.
        DynamicObject pool = TestData.save(POOL, "mallstatus", "0", "taxprice", 5);
        DynamicObject g = Store.save(row(row(goods(), PE, "prodpool", pool), PE, "entry_taxprice", 7));
        FormView v = open(g.getPkValue());
        v.selectRows(PE, 0);
        // Deleting a row that has a pool first asks for confirmation and reports the operation as
        // not done; both rows stay until the answer comes.
        assertFalse(v.invokeOperation("deletegoodsentry").isSuccess());
        assertEquals("行删除后无法恢复，确定要删除吗？", v.getConfirms().get(0).getText());
        assertEquals(2, v.getModel().getEntryRowCount(PE));
        // Answering yes removes row 0, and the header price then follows the new first row, 7.
        v.answerConfirm("deletegoodsentry", MessageBoxResult.Yes);
        assertEquals(1, v.getModel().getEntryRowCount(PE));
        assertNum("7", v.getModel().getValue("taxprice"));
    }

    @Test
    void afterOperationsRenameTabSyncSpuUpdateViewAndLabelNewRows() {
        TestData.reset(true);
        // The tab on the main page whose current tab label the plugin renames after the goods.
        Tab tab = new Tab("_submaintab_");
        tab.setCurrentTab("t1");
        FormView main = Host.page("main", null);
        main.addControl(tab);
        DynamicObject g = Store.save(goods("name", "Ballpoint pen, blue ink", "spunumber", "SPU9"));
        // The bill is opened from a list page whose parent is main, and the plugin still finds the
        // tab there.
        FormView v = openIn(Host.page("list", main), ME, g.getPkValue());
        assertTrue(v.invokeOperation("submit").isSuccess());
        // The label is the first 15 characters of the name: "Ballpoint pen, " is exactly 15.
        assertEquals("Ballpoint pen, ", tab.getTabName("t1"));
        assertEquals("B", Store.get(ME, v.getModel().getValue("id")).getString("status"));
        // No ent_spu record numbered SPU9 exists, and the message tells the user the goods was not
        // linked to an SPU automatically.
        assertEquals("商品未自动关联SPU，如需关联请手动处理。", v.getMessages().get(0).getText());
        v.invokeOperation("unaudit");
        // After unaudit the view records an update under the empty key.
        assertTrue(v.getUpdatedKeys().contains(""));
        v.invokeOperation("newgoodsentry");
        // A new goods row gets the default link texts: sellable in all regions, sellable by all
        // orgs, and set ladder price.
        assertEquals("所有区域可售", v.getModel().getValue("entryaddressedit", 0));
        assertEquals("所有组织可售", v.getModel().getValue("entryorgnameedit", 0));
        assertEquals("设置阶梯价", v.getModel().getValue("entrypriceedit", 0));
    }

    @Test
    void allotClearsFeeCacheChecksSchemesAndReportsSuccess() {
        TestData.reset(true);
        DynamicObject g = Store.save(goods());
        String id = g.getPkValue().toString();
        FormView v = open(g.getPkValue());
        // Puts a fee cache entry for this goods, which allot must clear.
        MalFeeHandleHelper.putCache(id, "fees");
        v.invokeOperation("allot");
        assertNull(MalFeeHandleHelper.getCache(id));
        // With no enabled ent_surcharge scheme, allot stops at a prompt to maintain one first.
        assertEquals("请先维护附加费方案。", v.getConfirms().get(0).getText());
        TestData.save("ent_surcharge", "number", "F1", "enable", "1");
        v.invokeOperation("allot");
        // Once a scheme exists, allot opens ent_prodmanageallot carrying the goods id as a string
        // and the supplier id.
        FormShowParameter shown = v.getLastShownForm();
        assertEquals("ent_prodmanageallot", shown.getFormId());
        assertEquals(id, shown.getCustomParam("goodid"));
        assertEquals(TestData.supplier.getPkValue(), shown.getCustomParam("supplier"));
        // Closing the child with success "true" shows the allot success message.
        v.closeChild(shown, map("success", "true"));
        assertEquals(Collections.singletonList("分配成功。"), v.getSuccesses());
        // Unallot on a goods with no ent_goodssurcharge row only prompts that there is nothing to
        // cancel.
        v.invokeOperation("unallot");
        assertEquals("当前所选商品无附加费，无需取消。", v.getConfirms().get(1).getText());
        TestData.save("ent_goodssurcharge", "goods", g, "surcharge", Store.all("ent_surcharge").get(0));
        v.invokeOperation("unallot");
        // Once the goods has a surcharge, unallot opens a form with operate "unallot".
        assertEquals("unallot", v.getLastShownForm().getCustomParam("operate"));
        v.closeChild(v.getLastShownForm(), map("success", "true"));
        // Success messages accumulate, so the earlier allot message stays ahead of the cancel one.
        assertEquals(Arrays.asList("分配成功。", "取消分配成功。"), v.getSuccesses());
    }

    @Test
    void queryProtocolNeedsPermissionThenListsAuditedProtocolsOfRows() {
        TestData.reset(true);
        // All three protocols have the supplier as party B: P1 audited (C), P2 draft (A), and P3
        // audited but on no goods row.
        DynamicObject audited = TestData.save("ent_protocol", "billno", "P1", "billstatus", "C", "partyb", TestData.supplier);
        DynamicObject draft = TestData.save("ent_protocol", "billno", "P2", "billstatus", "A", "partyb", TestData.supplier);
        TestData.save("ent_protocol", "billno", "P3", "billstatus", "C", "partyb", TestData.supplier);
        FormView v = open(Store.save(row(row(goods(), PE, "protocol", audited), PE, "protocol", draft)).getPkValue());
        // The user's only grant has an empty entity and item, so the query permission check fails
        // and no form opens.
        v.invokeOperation("queryprotocol");
        assertEquals(Collections.singletonList("无“协议查询”的“查询”权限，请联系管理员。"), v.getErrors());
        assertTrue(v.getShownForms().isEmpty());
        // Grants the query permission item on ent_protocol, with the item id used as given.
        TestData.save("perm_grant", "user", TestData.USER, "entity", "ent_protocol", "permitem", "47150e89000000ac");
        v.invokeOperation("queryprotocol");
        ListShowParameter list = (ListShowParameter) v.getLastShownForm();
        // The list shows only audited protocols referenced by this goods' rows: P2 is a draft and
        // P3 is on no row, so only P1 remains.
        assertEquals(Collections.singletonList(audited.getPkValue()), ids(Host.lookup(list)));
    }

    @Test
    void displayLoadsPoolDataIntoRowsAndLocksSoldRows() {
        TestData.reset(true);
        DynamicObject address = TestData.save("bd_address", "name", "North");
        // A listed pool (status B) with price 9.5, not visible, region restriction "2", one org
        // row and one address row.
        DynamicObject pool = Store.create(POOL);
        set(pool, "mallstatus", "B", "taxprice", 9.5, "isgoodvisible", false, "regionrestriction", "2");
        row(pool, "entryentity", "orgname", TestData.purOrg);
        row(pool, "addressentry", "address", address);
        // The tiers are stored out of order: the 10-and-above tier at 8 comes before the 1 to 10
        // tier at 9.
        row(row(pool, "priceentry", "qtyfrom", 10, "qtyto", 0, "ladprice", 8), "priceentry", "qtyfrom", 1, "qtyto", 10, "ladprice", 9);
        Store.save(pool);
        DynamicObject g = Store.save(row(goods("status", "C", "content_tag", "<p>d</p>"), PE, "prodpool", pool));
        FormView v = open(g.getPkValue());
        IDataModel m = v.getModel();
        // The row price is loaded from the pool's taxprice.
        assertNum("9.5", m.getValue("entry_taxprice", 0));
        // The pool's org and address rows are loaded into the row as JSON id lists.
        assertEquals("[" + TestData.purOrg.getPkValue() + "]", m.getValue("entrybigorgnamelist_tag", 0));
        assertEquals("[" + address.getPkValue() + "]", m.getValue("entrybigaddresslist_tag", 0));
        List<LadderPriceInfo> tiers = SerializationUtils.fromJsonStringToList((String) m.getValue("entrypricelist", 0), LadderPriceInfo.class);
        // Tiers are sorted by qtyfrom on load, so the 1 tier comes first and the tier priced 8
        // second; each carries the bill's currency.
        assertNum("1", tiers.get(0).getQtyfrom());
        assertNum("8", tiers.get(1).getLadprice());
        assertEquals(TestData.currency.getPkValue(), tiers.get(0).getCurrId());
        // The link texts read sellable by specified orgs, sellable in specified regions, and view
        // ladder price.
        assertEquals("指定组织可售", m.getValue("entryorgnameedit", 0));
        assertEquals("指定区域可售", m.getValue("entryaddressedit", 0));
        assertEquals("查看阶梯价", m.getValue("entrypriceedit", 0));
        // A row whose pool is listed (B) is locked.
        assertEquals(Boolean.FALSE, v.isEnabled("entry_taxprice", 0));
        // The stored content_tag is shown in the description editor.
        assertEquals("<p>d</p>", ((RichTextEditor) v.getControl("richtexteditorap")).getText());
    }

    @Test
    void uploadFillsEmptySlotsOrAsksHowToPlaceThePictures() {
        TestData.reset(true);
        FormView v = open(null);
        // Two pictures fill the empty thumbnail and picture1 directly, with no prompt.
        v.upload("buttonap", "u1", "u2");
        assertEquals("u1", v.getModel().getValue("thumbnail"));
        assertEquals("u2", v.getModel().getValue("picture1"));
        assertTrue(v.getShownForms().isEmpty());
        // Four more pictures exceed the three free slots (picture2 to picture4), so a confirm form
        // asks how to place them and passes hiddenLabel "increase".
        v.upload("buttonap", "u3", "u4", "u5", "u6");
        FormShowParameter confirm = v.getLastShownForm();
        assertEquals("pbd_picuploadcmf", confirm.getFormId());
        assertEquals("increase", confirm.getCustomParam("hiddenLabel"));
        // Answering "increase" fills the free slots in order: u3, u4 and u5 go to picture2 to
        // picture4, and u6 is not kept.
        v.closeChild(confirm, "increase");
        assertEquals("u1 u2 u3 u4 u5", pictures(v));
        // With every slot full, two more pictures prompt again, this time with an empty
        // hiddenLabel.
        v.upload("buttonap", "x", "y");
        assertEquals("", v.getLastShownForm().getCustomParam("hiddenLabel"));
        // Answering "cover" overwrites from the first slot: x and y replace u1 and u2, the rest
        // stay, and the page cache records coverFlag "true".
        v.closeChild(v.getLastShownForm(), "cover");
        assertEquals("x y u3 u4 u5", pictures(v));
        assertEquals("true", v.getPageCache().get("coverFlag"));
    }

    @Test
    void lookupsFilterSupplierAttributeAndValueAndPickCreateOrg() {
        TestData.reset(true);
        // A second supplier of another business partner, which the supplier lookup must leave out.
        TestData.save("bd_supplier", "number", "s2", "bizpartner", 9999L);
        DynamicObject cls = TestData.save("mdr_goodsclass", "number", "c3", "level", 3);
        DynamicObject name = TestData.save("ent_prodattributename", "number", "colour");
        // Attribute a1 is in the category and enabled, a2 is in it but disabled, and a3 is enabled
        // but in no group; only a1 passes the lookup.
        DynamicObject attr = TestData.save("ent_prodattribute", "number", "a1", "group", cls, "enable", "1", "prodattributename", name);
        TestData.save("ent_prodattribute", "number", "a2", "group", cls, "enable", "0");
        TestData.save("ent_prodattribute", "number", "a3", "enable", "1");
        // The value red belongs to a1's attribute name and big to none, so only red is offered
        // once a1 is chosen.
        DynamicObject red = TestData.save("ent_prodattributevalue", "number", "red", "group", name, "enable", "1");
        TestData.save("ent_prodattributevalue", "number", "big", "enable", "1");
        FormView v = open(null, "node", cls.getPkValue().toString());
        assertEquals(Collections.singletonList(TestData.supplier.getPkValue()), ids(Host.lookup(v.openF7("supplier", -1))));
        v.invokeOperation("newauxptyentry");
        assertEquals(Collections.singletonList(attr.getPkValue()), ids(Host.lookup(v.openF7("prodattribute", 0))));
        v.getModel().setValue("prodattribute", attr, 0);
        assertEquals(Collections.singletonList(red.getPkValue()), ids(Host.lookup(v.openF7("prodattributevalue", 0))));
        // The create-org F7 opens no list (null) but the ent_orgselect form instead.
        assertNull(v.openF7("createorg", -1));
        FormShowParameter orgs = v.getLastShownForm();
        assertEquals("ent_orgselect", orgs.getFormId());
        // The chosen org ids come back as strings under orgIdList, and the returned id becomes the
        // create org.
        v.closeChild(orgs, map("orgIdList", Arrays.asList(TestData.rootOrg.getPkValue().toString())));
        assertEquals(TestData.rootOrg.getPkValue(), v.getModel().getValue("createorg_id"));
    }

    @Test
    void headerPricesFollowEachOtherByTaxTypeAndPrecision() {
        TestData.reset(true);
        IDataModel m = open(null).getModel();
        // With the default tax type, price 100 at 13% gives a tax-included price of 100 × 1.13 =
        // 113.00, rounded to the currency's 2 decimals.
        m.setValue("taxrate", 13);
        m.setValue("price", 100);
        assertNum("113.00", m.getValue("taxprice"));
        // Tax type "1" divides: 226 / 1.13 = 200.00.
        m.setValue("taxtype", "1");
        m.setValue("taxprice", 226);
        assertNum("200.00", m.getValue("price"));
        // Tax type "2" deducts the rate: 50 × (1 − 0.13) = 43.50.
        m.setValue("taxtype", "2");
        m.setValue("taxprice", 50);
        assertNum("43.50", m.getValue("price"));
        // Without a currency the result is not cut to 2 places: 10 / 1.13 = 8.849557…, kept as
        // 8.849558.
        m.setValue("curr", null);
        m.setValue("taxtype", "1");
        m.setValue("taxprice", 10);
        assertNum("8.849558", m.getValue("price"));
    }

    @Test
    void rowPricesTiersAndDatesAreKeptConsistent() {
        TestData.reset(true);
        FormView v = open(null);
        IDataModel m = v.getModel();
        m.setValue("taxtype", "1");
        v.invokeOperation("newgoodsentry");
        v.invokeOperation("newgoodsentry");
        v.selectRows(PE, 0);
        // Row 0 at 13% with tax-included 113 gives price 113 / 1.13 = 100.00, and the header
        // taxprice follows this first row, 113.
        m.setValue("entry_taxrate", 13, 0);
        m.setValue("entry_taxprice", 113, 0);
        assertNum("100.00", m.getValue("entry_price", 0));
        assertNum("113", m.getValue("taxprice"));
        v.selectRows(PE, 1);
        // Row 1 at 10% works from the untaxed side: 50 × 1.10 = 55.00. The header still follows
        // row 0.
        m.setValue("entry_taxrate", 10, 1);
        m.setValue("entry_price", 50, 1);
        assertNum("55.00", m.getValue("entry_taxprice", 1));
        assertNum("113", m.getValue("taxprice"));
        // Two tiers for row 1: 1 to 10 at 6, and 10 and above at 4.
        m.setValue("entrypricelist", SerializationUtils.toJsonString(Arrays.asList(tier(1, 10, 6), tier(10, 0, 4))), 1);
        v.selectRows(PE, 0);
        // Switching row 1 to ladder price (B) takes the first tier's price, 6.0, as the row price
        // and derives 6 / 1.10 = 5.45.
        m.setValue("entry_pricetype", "B", 1);
        assertNum("6.0", m.getValue("entry_taxprice", 1));
        assertNum("5.45", m.getValue("entry_price", 1));
        // An invalid date earlier than the row's effect date is refused with an error and cleared,
        // while the effect date stays.
        m.setValue("entry_priceeffectdate", date("2024-03-01"), 1);
        m.setValue("entry_priceinvaliddate", date("2024-02-01"), 1);
        assertEquals(Collections.singletonList("“价格有效期至”不能早于“价格有效期从”。"), v.getErrors());
        assertNull(m.getValue("entry_priceinvaliddate", 1));
        assertEquals(date("2024-03-01"), m.getValue("entry_priceeffectdate", 1));
        v.invokeOperation("newgoodsentry");
        // Row 2 gets a pool in status "0" and a protocol with effect and invalid dates, which then
        // bound its price dates.
        m.setValue("prodpool", TestData.save(POOL, "mallstatus", "0").getPkValue(), 2);
        m.setValue("protocol", TestData.save("ent_protocol", "effectdate", date("2024-01-01"), "invaliddate", date("2024-06-30")).getPkValue(), 2);
        // An effect date before the protocol's effect date is cleared.
        m.setValue("entry_priceeffectdate", date("2023-12-01"), 2);
        assertNull(m.getValue("entry_priceeffectdate", 2));
        m.setValue("entry_priceeffectdate", date("2024-08-01"), 2);
        m.setValue("entry_priceinvaliddate", date("2024-07-01"), 2);
        // getErrors keeps every error of the view in order: the date-order error on row 1, then
        // the two protocol-range errors on row 2.
        assertEquals("[“价格有效期至”不能早于“价格有效期从”。, “价格有效期从”不能早于协议生效日期。, “价格有效期至”不能晚于协议失效日期。]", String.valueOf(v.getErrors()));
        assertNull(m.getValue("entry_priceinvaliddate", 2));
    }

    @Test
    void categoryClearsAttributesDuplicatesRefusedNameRenamesTab() {
        TestData.reset(true);
        DynamicObject attr = TestData.save("ent_prodattribute", "number", "a1", "enable", "1");
        Tab tab = new Tab("_submaintab_");
        tab.setCurrentTab("t1");
        FormView main = Host.page("main", null);
        main.addControl(tab);
        // The bill is opened two pages below main (list under home under main), and the tab is
        // still found.
        FormView v = openIn(Host.page("list", Host.page("home", main)), ME, null);
        IDataModel m = v.getModel();
        v.invokeOperation("newauxptyentry");
        v.invokeOperation("newauxptyentry");
        v.selectRows("prodattributeentry", 0);
        m.setValue("prodattribute", attr, 0);
        v.selectRows("prodattributeentry", 1);
        m.setValue("prodattribute", attr, 1);
        // Choosing an attribute that another row already uses is refused: row 1 is cleared while
        // row 0 keeps it.
        assertEquals(Collections.singletonList("存在重复的属性，请重新选择。"), v.getErrors());
        assertEquals(attr.getPkValue(), m.getValue("prodattribute_id", 0));
        assertNull(m.getValue("prodattribute", 1));
        // Deletes the selected row 1, leaving one attribute row.
        v.invokeOperation("deleteauxptyentry");
        assertEquals(1, m.getEntryRowCount("prodattributeentry"));
        // Changing the category clears every attribute row.
        m.setValue("category", TestData.save("mdr_goodsclass", "number", "c3", "level", 3));
        assertEquals(0, m.getEntryRowCount("prodattributeentry"));
        // Editing the name renames the tab at once; "Pencil" is under 15 characters, so it is
        // shown whole.
        m.setValue("name", "Pencil");
        assertEquals("Pencil", tab.getTabName("t1"));
    }

    @Test
    void previewChecksStoredGoodsThenOpensDetailPage() {
        TestData.reset(true);
        FormView fresh = open(null);
        // A bill that was never stored cannot be previewed, and only a tip is shown.
        fresh.clickItem("bar_preview");
        assertEquals(Collections.singletonList("商品不存在，无法预览商品。"), fresh.getTips());
        // A stored goods without a name, unit, tax-included price or main picture is refused, with
        // one detail line per missing field.
        FormView bare = open(Store.save(goods("name", null)).getPkValue());
        bare.clickItem("bar_preview");
        assertEquals("无法预览商品，请录入以下信息。", bare.getMessages().get(0).getText());
        assertEquals("请填写“商品名称”。\n请填写“计量单位”。\n请填写“含税单价”。\n请上传“商品主图”。\n",
                bare.getMessages().get(0).getDetail());
        // With all four filled, preview opens mal_newproductdetail for the goods id with origin
        // "sup".
        DynamicObject g = Store.save(goods("unit", TestData.save("bd_unit", "number", "pcs"), "taxprice", 3, "thumbnail", "t.png"));
        FormView v = open(g.getPkValue());
        v.clickItem("bar_preview");
        FormShowParameter detail = v.getLastShownForm();
        assertEquals("mal_newproductdetail", detail.getFormId());
        assertEquals(g.getPkValue().toString(), detail.getCustomParam("productSelfId"));
        assertEquals("sup", detail.getCustomParam("origin"));
    }

    @Test
    void importComputesUntaxedPriceAndContent() {
        TestData.reset(true);
        // An imported row with tax-included price 113 and rate 13 gets price 113 / 1.13 = 100.00.
        // content_import is copied into both content and content_tag.
        FormView v = Host.importBill(ME, new EntProdManageEdit(), null,
                map("taxprice", "113", "taxrate", "13", "content_import", "<p>imported</p>"));
        assertNum("100.00", v.getModel().getValue("price"));
        assertNum("113", v.getModel().getValue("taxprice"));
        assertEquals("<p>imported</p>", v.getModel().getValue("content"));
        assertEquals("<p>imported</p>", v.getModel().getValue("content_tag"));
    }

    @Test
    void rowLinksOpenLadderRegionAndOrgPagesAndTakeTheirResults() {
        TestData.reset(true);
        DynamicObject g = goods();
        row(g, PE, "entry_pricetype", "A");
        row(g, PE, "entry_pricetype", "B", "entry_minorderqty", 10, "entry_taxprice", 5, "entry_isgoodvisible", true);
        FormView v = open(Store.save(g).getPkValue());
        // Row 0 has price type A, so the ladder link is refused.
        v.clickHyperlink(PE, "entrypriceedit", 0);
        assertEquals(Collections.singletonList("只有价格类型为阶梯价才能设置阶梯价。"), v.getErrors());
        // Row 1 is a ladder row with minimum order 10 and price 5 but no tiers. The ladder page
        // opens editable (status "0") with two tiers built from these: 10 to 11 at 5, and 11 and
        // above at 5.
        v.clickHyperlink(PE, "entrypriceedit", 1);
        FormShowParameter ladder = v.getLastShownForm();
        assertEquals("pbd_ladderprice", ladder.getFormId());
        assertEquals("0", ladder.getCustomParam("status"));
        List<LadderPriceInfo> tiers = SerializationUtils.fromJsonStringToList((String) ladder.getCustomParam("ladderPrices"), LadderPriceInfo.class);
        assertEquals("10/11/5 11/0/5", text(tiers));
        // Returned tiers are sorted by qtyfrom before they are stored, and the row price takes the
        // lowest tier's price: 5 to 20 at 4.5 gives 4.5.
        v.closeChild(ladder, map("entry", new ArrayList<>(Arrays.asList(tier(20, 0, 4), tier(5, 20, 4.5)))));
        assertNum("4.5", v.getModel().getValue("entry_taxprice", 1));
        assertEquals("5/20/4.5 20/0/4", text(SerializationUtils.fromJsonStringToList(
                (String) v.getModel().getValue("entrypricelist", 1), LadderPriceInfo.class)));
        v.clickHyperlink(PE, "entryaddressedit", 1);
        FormShowParameter region = v.getLastShownForm();
        assertEquals("pbd_goodsregionsetting", region.getFormId());
        // The region page returns restriction "3" and address ids 7 and 8; the row stores them as
        // JSON and its link reads not sellable in specified regions.
        v.closeChild(region, map("regionrestriction", "3", "addressIds", Arrays.asList(7L, 8L)));
        assertEquals("3", v.getModel().getValue("entry_regionrestriction", 1));
        assertEquals("[7,8]", v.getModel().getValue("entrybigaddresslist_tag", 1));
        assertEquals("指定区域不可售", v.getModel().getValue("entryaddressedit", 1));
        v.clickHyperlink(PE, "entryorgnameedit", 1);
        FormShowParameter orgs = v.getLastShownForm();
        assertEquals("ent_orgscopesetting", orgs.getFormId());
        // The org scope page receives the row's visibility flag.
        assertEquals(Boolean.TRUE, orgs.getCustomParam("isgoodvisible"));
        String two = SerializationUtils.toJsonString(Arrays.asList(tier(1, 5, 7), tier(5, 0, 6)));
        // On an audited goods (C), the ladder and region pages open read-only (status "1"), and
        // the stored tiers are passed on unchanged.
        FormView locked = open(Store.save(row(goods("status", "C"), PE, "entry_pricetype", "B", "entrypricelist", two)).getPkValue());
        locked.clickHyperlink(PE, "entrypriceedit", 0);
        assertEquals("1", locked.getLastShownForm().getCustomParam("status"));
        assertEquals("1/5/7 5/0/6", text(SerializationUtils.fromJsonStringToList(
                (String) locked.getLastShownForm().getCustomParam("ladderPrices"), LadderPriceInfo.class)));
        locked.clickHyperlink(PE, "entryaddressedit", 0);
        assertEquals("1", locked.getLastShownForm().getCustomParam("status"));
    }

    @Test
    void infoChangeFormNeverEditsRowsNorCollapsesPanels() {
        TestData.reset(true);
        DynamicObject g = Store.save(row(goods(), PE, "entry_taxprice", 5));
        // Opened as the info-change form with editEntry "true", the row is still locked and shows
        // the view link, and the base panel stays expanded.
        FormView v = openIn(null, "ent_prodinfochange", g.getPkValue(), "editEntry", "true");
        assertEquals(Boolean.FALSE, v.isEnabled("entry_taxprice", 0));
        assertEquals("查看阶梯价", v.getModel().getValue("entrypriceedit", 0));
        assertFalse(((Container) v.getControl("pl_baseinfo")).isCollapse());
    }

    @Test
    void oldMallVersionUsesApprovedRequestOrgHidesProtocolPartsAndOldDetailPage() {
        // false selects the old mall version.
        TestData.reset(false);
        DynamicObject reqOrg = TestData.save("bos_org", "number", "r", "name", "Req");
        // An approved (B) supplier request names an org, which the old version uses as the create
        // org.
        TestData.save("ent_suprequest", "supplier", TestData.supplier, "cfmstatus", "B", "org", reqOrg);
        FormView v = open(null);
        assertEquals(reqOrg.getPkValue(), v.getModel().getValue("createorg_id"));
        // The protocol query button is hidden and the create org locked; taxprice visibility is
        // left unset (null), while the new version hides it, as the end of this test shows.
        assertEquals(Boolean.FALSE, v.isVisible("bar_queryprotocol"));
        assertEquals(Boolean.FALSE, v.isEnabled("createorg"));
        assertNull(v.isVisible("taxprice"));
        OperateOption op = OperateOption.create();
        v.invokeOperation("save", op);
        // The old version sets no deleteProdPoolIds variable on save.
        assertFalse(op.containsVariable("deleteProdPoolIds"));
        // Without the request the create org falls back to the root org, both for the partner user
        // and for an unrelated user.
        Store.delete("ent_suprequest", Store.all("ent_suprequest").get(0).getPkValue());
        assertEquals(TestData.rootOrg.getPkValue(), open(null).getModel().getValue("createorg_id"));
        RequestContext.get().setBizPartnerId(null);
        RequestContext.get().setCurrUserId(9L);
        assertEquals(TestData.rootOrg.getPkValue(), open(null).getModel().getValue("createorg_id"));
        RequestContext.get().setCurrUserId(TestData.USER);
        DynamicObject g = Store.save(goods("unit", TestData.save("bd_unit", "number", "pcs"), "taxprice", 3, "thumbnail", "t.png"));
        FormView full = open(g.getPkValue());
        full.clickItem("bar_preview");
        // The old-version preview opens mal_productdetail and passes the goods object itself under
        // productDyn.
        assertEquals("mal_productdetail", full.getLastShownForm().getFormId());
        assertEquals("Pen", ((DynamicObject) full.getLastShownForm().getCustomParam("productDyn")).getString("name"));
        TestData.reset(true);
        assertEquals(Boolean.FALSE, open(null).isVisible("taxprice"));
    }

    @Test
    void newBillCategoryBelowLevelThreeIsClearedAndSpuParamsFillAttributes() {
        TestData.reset(true);
        DynamicObject low = TestData.save("mdr_goodsclass", "number", "c2", "level", 2);
        // A level-2 category from the tree node is not kept on the new bill.
        assertNull(open(null, "node", low.getPkValue().toString()).getModel().getValue("category"));
        DynamicObject cls = TestData.save("mdr_goodsclass", "number", "c3", "level", 3);
        DynamicObject attr = TestData.save("ent_prodattribute", "number", "a1", "attributetype", "2");
        DynamicObject red = TestData.save("ent_prodattributevalue", "number", "red");
        // SPU parameters, all as strings: atrMap maps attribute id to value id as JSON, plus
        // category, org, supplier and SPU number. Each atrMap pair becomes one attribute row.
        IDataModel m = open(null, "atrMap", "{\"" + attr.getPkValue() + "\":\"" + red.getPkValue() + "\"}",
                "categoryId", cls.getPkValue().toString(), "orgId", TestData.rootOrg.getPkValue().toString(),
                "supplierId", TestData.supplier.getPkValue().toString(), "number", "SPU1").getModel();
        assertEquals(cls.getPkValue(), m.getValue("category_id"));
        assertEquals(TestData.rootOrg.getPkValue(), m.getValue("createorg_id"));
        assertEquals("SPU1", m.getValue("spunumber"));
        assertEquals(1, m.getEntryRowCount("prodattributeentry"));
        assertEquals(attr.getPkValue(), m.getValue("prodattribute_id", 0));
        assertEquals(red.getPkValue(), m.getValue("prodattributevalue_id", 0));
    }

    @Test
    void displayLocksBySpuAndUseAndEditEntryModeCollapsesPanels() {
        TestData.reset(true);
        DynamicObject used = Store.save(goods("spunumber", "SPU1"));
        DynamicObject req = Store.create("ent_prodrequest");
        // The goods has an SPU number and is used by an ent_prodrequest row; its category and unit
        // are then locked, while new goods rows are still allowed.
        row(req, "entryentity", "goods", used);
        Store.save(req);
        FormView v = open(used.getPkValue());
        assertEquals(Boolean.FALSE, v.isEnabled("category"));
        assertEquals(Boolean.FALSE, v.isEnabled("unit"));
        assertEquals(Boolean.TRUE, v.isEnabled("btnnewgoodsentry"));
        assertFalse(((Container) v.getControl("pl_baseinfo")).isCollapse());
        // A goods with neither leaves the unit's enabled state unset (null).
        assertNull(open(Store.save(goods()).getPkValue()).isEnabled("unit"));
        DynamicObject temp = TestData.save(POOL, "mallstatus", "D");
        DynamicObject sold = TestData.save(POOL, "mallstatus", "B");
        DynamicObject protocol = TestData.save("ent_protocol", "billno", "P1");
        // An audited goods with a temporary (D) pool row carrying a protocol and a listed (B) pool
        // row.
        DynamicObject g = Store.save(row(row(goods("status", "C"), PE, "prodpool", temp, "protocol", protocol), PE, "prodpool", sold));
        // In editEntry mode the other-info panel collapses, submit is hidden and new rows are
        // forbidden. The D row is left unlocked (null) with the set link, while the B row is
        // locked.
        FormView edit = open(g.getPkValue(), "editEntry", "true");
        assertTrue(((Container) edit.getControl("pl_otherinfo")).isCollapse());
        assertEquals(Boolean.FALSE, edit.isVisible("bar_submit"));
        assertEquals(Boolean.FALSE, edit.isEnabled("btnnewgoodsentry"));
        assertNull(edit.isEnabled("entry_taxprice", 0));
        assertEquals(Boolean.FALSE, edit.isEnabled("entry_taxprice", 1));
        assertEquals("设置阶梯价", edit.getModel().getValue("entrypriceedit", 0));
        // Outside editEntry mode the audited goods also forbids new rows.
        assertEquals(Boolean.FALSE, open(g.getPkValue()).isEnabled("btnnewgoodsentry"));
    }

    @Test
    void saveQueuesStoredPoolsWithoutProtocolThatNoRowKeeps() {
        TestData.reset(true);
        DynamicObject p11 = TestData.save(POOL, "mallstatus", "0");
        DynamicObject p12 = TestData.save(POOL, "mallstatus", "0");
        DynamicObject p13 = TestData.save(POOL, "mallstatus", "0", "taxprice", 5);
        DynamicObject protocol = TestData.save("ent_protocol", "billno", "P1");
        DynamicObject g = goods();
        // Rows in order: pool p11, pool p12 with a protocol, pool p13.
        row(row(row(g, PE, "prodpool", p11), PE, "prodpool", p12, "protocol", protocol), PE, "prodpool", p13);
        FormView v = open(Store.save(g).getPkValue());
        v.selectRows(PE, 0, 1);
        // Rows 0 and 1 are deleted once the confirmation is answered.
        v.invokeOperation("deletegoodsentry");
        v.answerConfirm("deletegoodsentry", MessageBoxResult.Yes);
        OperateOption op = OperateOption.create();
        v.invokeOperation("editentrysave", op);
        // Only p11 is queued for deletion: p12 is left out because its row had a protocol, and p13
        // because a row still keeps it.
        assertEquals(p11.getPkValue().toString(), op.getVariableValue("deleteProdPoolIds"));
        // editentrysave stores the goods with only the p13 row left.
        assertEquals(Collections.singletonList(p13.getPkValue()), ids(Store.get(ME, g.getPkValue()).getDynamicObjectCollection(PE), "prodpool_id"));
    }

    @Test
    void rowDeletionRefusedForListedPoolAndDirectWithoutPool() {
        TestData.reset(true);
        DynamicObject sold = TestData.save(POOL, "mallstatus", "B");
        DynamicObject temp = TestData.save(POOL, "mallstatus", "0", "taxprice", 6);
        DynamicObject g = goods();
        // Rows: a temporary pool priced 6, a listed pool, then two rows without a pool, priced 8
        // and 9.
        row(row(row(g, PE, "prodpool", temp), PE, "prodpool", sold), PE, "entry_taxprice", 8);
        row(g, PE, "entry_taxprice", 9);
        FormView v = open(Store.save(g).getPkValue());
        v.selectRows(PE, 0, 1);
        // A selection that includes a listed-pool row is refused as a whole, with a tip and no
        // confirmation.
        assertFalse(v.invokeOperation("deletegoodsentry").isSuccess());
        assertEquals(Collections.singletonList("进行过上架的商品行不支持删除。"), v.getTips());
        assertTrue(v.getConfirms().isEmpty());
        assertEquals(4, v.getModel().getEntryRowCount(PE));
        v.selectRows(PE, 2);
        // A row without a pool is deleted at once, without confirmation; the header price then
        // follows the first row, 6.
        assertTrue(v.invokeOperation("deletegoodsentry").isSuccess());
        assertEquals(3, v.getModel().getEntryRowCount(PE));
        assertNum("6", v.getModel().getValue("taxprice"));
        v.selectRows(PE, 0);
        v.invokeOperation("deletegoodsentry");
        // Answering no keeps the row.
        v.answerConfirm("deletegoodsentry", MessageBoxResult.No);
        assertEquals(3, v.getModel().getEntryRowCount(PE));
    }

    @Test
    void harmlessMistakesAreCaughtAndUndone() {
        TestData.reset(true);
        DynamicObject protocol = TestData.save("ent_protocol", "billno", "P1", "effectdate", date("2024-01-01"),
                "invaliddate", date("2024-12-31"));
        // A protocol detail whose price invalid date lies before the protocol's own invalid date;
        // row 1's pool points to it through protocolentry.
        DynamicObject entry = TestData.save("pmm_protocolentry_bd", "priceinvaliddate", date("2024-06-30"));
        DynamicObject pool = TestData.save(POOL, "protocolentry", Store.save(set(entry, "entryid", entry.getPkValue())));
        FormView v = open(Store.save(row(row(goods(), PE, "protocol", protocol), PE, "prodpool", pool, "protocol", protocol)).getPkValue());
        IDataModel m = v.getModel();
        m.createNewEntryRow("prodattributeentry");
        // Opening the value lookup before an attribute is chosen opens nothing and asks for the
        // attribute first.
        assertNull(v.openF7("prodattributevalue", 0));
        assertEquals("请先录入“属性名称”，再录入属性内容。", v.getMessages().get(0).getText());
        m.setValue("taxrate", 13);
        // A tax rate of 100 is not taken, and the earlier 13 stays.
        m.setValue("taxrate", 100);
        assertNum("13", m.getValue("taxrate"));
        v.selectRows(PE, 0);
        // A date before the protocol's effect date is cleared, while row 0 may end exactly at the
        // protocol's invalid date.
        m.setValue("entry_priceeffectdate", date("2023-12-31"), 0);
        assertNull(m.getValue("entry_priceeffectdate", 0));
        m.setValue("entry_priceinvaliddate", date("2024-12-31"), 0);
        v.selectRows(PE, 1);
        // Row 1 is bounded by its protocol detail's date, so a date past it is cleared even though
        // it lies inside the protocol period.
        m.setValue("entry_priceinvaliddate", date("2024-07-01"), 1);
        assertNull(m.getValue("entry_priceinvaliddate", 1));
        assertEquals(date("2024-12-31"), m.getValue("entry_priceinvaliddate", 0));
        assertEquals(Arrays.asList("“价格有效期从”不能早于协议生效日期。", "“价格有效期至”不能晚于协议失效日期。"), v.getErrors());
    }

    private static FormView open(Object pk, Object... params) {
        return openIn(null, ME, pk, params);
    }

    /**
     * params alternate a custom-parameter name and its value; a null pk opens a new bill.
     */
    private static FormView openIn(IFormView parent, String formId, Object pk, Object... params) {
        BillShowParameter p = new BillShowParameter();
        p.setPkId(pk);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return Host.openBill(parent, formId, new EntProdManageEdit(), p);
    }

    private static DynamicObject goods(Object... fieldValues) {
        // Each goods gets name "Pen" and TestData's supplier and currency unless fieldValues
        // override them; it is not stored.
        DynamicObject g = set(Store.create(ME), "name", "Pen", "supplier", TestData.supplier, "curr", TestData.currency);
        return set(g, fieldValues);
    }

    /**
     * Adds one entry row and returns the owner, so nested calls add several rows in order.
     */
    private static DynamicObject row(DynamicObject owner, String entry, Object... fieldValues) {
        set(owner.getDynamicObjectCollection(entry).addNew(), fieldValues);
        return owner;
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static List<Object> ids(List<DynamicObject> objs) {
        return ids(objs, "id");
    }

    /**
     * Reads key from each object, keeping list order.
     */
    private static List<Object> ids(List<DynamicObject> objs, String key) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : objs) {
            ids.add(obj.get(key));
        }
        return ids;
    }

    /**
     * Builds a tier from qtyfrom, qtyto and price with no currency; the tests use qtyto 0 for the
     * open top tier.
     */
    private static LadderPriceInfo tier(double from, double to, double price) {
        return new LadderPriceInfo(BigDecimal.valueOf(from), BigDecimal.valueOf(to), BigDecimal.valueOf(price), null);
    }

    /**
     * Formats tiers as "from/to/price" joined by spaces, for example "1/5/7 5/0/6".
     */
    private static String text(List<LadderPriceInfo> tiers) {
        StringBuilder sb = new StringBuilder();
        for (LadderPriceInfo t : tiers) {
            sb.append(sb.length() > 0 ? " " : "").append(plain(t.getQtyfrom())).append('/').append(plain(t.getQtyto()))
                    .append('/').append(plain(t.getLadprice()));
        }
        return sb.toString();
    }

    private static String pictures(FormView v) {
        return String.join(" ", (String) v.getModel().getValue("thumbnail"), (String) v.getModel().getValue("picture1"),
                (String) v.getModel().getValue("picture2"), (String) v.getModel().getValue("picture3"),
                (String) v.getModel().getValue("picture4"));
    }

    /**
     * stripTrailingZeros makes 5.0 and 5 both print as "5".
     */
    private static String plain(BigDecimal d) {
        return d.stripTrailingZeros().toPlainString();
    }

    /**
     * Compares the exact plain string, so scale matters: "113.00" differs from "113".
     */
    private static void assertNum(String expected, Object actual) {
        assertEquals(expected, ((BigDecimal) actual).toPlainString());
    }

    /**
     * Midnight of that day in the JVM's default time zone.
     */
    private static Date date(String iso) {
        return Date.from(LocalDate.parse(iso).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}

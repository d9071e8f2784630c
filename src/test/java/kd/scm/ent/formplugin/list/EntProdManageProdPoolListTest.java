/*
 * Opens EntProdManageProdPoolList through Host.openList on six goods that open() builds, each with
 * one pool, and checks both the list layout and the plugin's operations. The flag passed to
 * TestData.reset selects the version. That choice decides filter and fixed columns, hidden
 * buttons, and whether download opens a request form or takes pools down itself. Operations run
 * either through view.invokeOperation, which is the full chain, or through runWithResult, which
 * injects partial or failed results. Outcomes are read from the last shown form's custom params,
 * the confirms, tips and messages, and pool fields reloaded from Store.
 */
package kd.scm.ent.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.DefaultBillFormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.ListView;
import kd.bos.standin.Store;
import kd.scm.ent.formplugin.TestData;

/** Goods-pool list: layout by version, upload/download, adjust price, relate protocol and protocol link. */
class EntProdManageProdPoolListTest {
    private EntProdManageProdPoolList plugin;
    /**
     * goods and pools run in parallel: index i holds goods G(i+1) and its pool, and both are
     * rebuilt on every open().
     */
    private final List<DynamicObject> goods = new ArrayList<>();
    private final List<DynamicObject> pools = new ArrayList<>();
    private DynamicObject protoB;
    private DynamicObject supplier2;

    /** Rows 0..5: G1 s1 audited pool(protocol B, org1); G2 s1 pool(no protocol); G3 supplier2; G4 pool(protocol C); G5 pool(org2); G6 unaudited. */
    private ListView open(boolean newVersion, String hideFields) {
        // reset clears the store, so everything else is saved after it.
        TestData.reset(newVersion);
        goods.clear();
        pools.clear();
        DynamicObject org2 = TestData.save("bos_org", "number", "p2", "name", "Purchasing 2", "fispurchase", true);
        supplier2 = TestData.save("bd_supplier", "number", "s2", "name", "Supplier Two");
        protoB = protocol("XY001", "B", TestData.supplier);
        DynamicObject protoC = protocol("XY002", "C", TestData.supplier);
        Object s1 = TestData.supplier;
        Object org1 = TestData.purOrg;
        goods("G1", s1, "C", protoB, org1);
        goods("G2", s1, "C", null, org1);
        goods("G3", supplier2, "C", null, org1);
        goods("G4", s1, "C", protoC, org1);
        goods("G5", s1, "C", null, org2);
        goods("G6", s1, "A", null, org1);
        // hideFields is a JSON array of list field keys that the plugin hides.
        ListShowParameter param = new ListShowParameter();
        if (hideFields != null) {
            param.setCustomParam("hideFields", hideFields);
        }
        plugin = new EntProdManageProdPoolList();
        return Host.openList("ent_prodmanage", plugin, param);
    }

    private DynamicObject protocol(String billNo, String status, DynamicObject partyB) {
        // Every protocol is saved with billstatus and confirmstatus "C"; only protocolstatus and
        // party B vary.
        return TestData.save("ent_protocol", "billno", billNo, "protocolname", "Name " + billNo, "protocolstatus", status,
                "billstatus", "C", "confirmstatus", "C", "partyb", partyB);
    }

    private void goods(String number, Object supplier, String status, DynamicObject protocol, Object org) {
        // The pool is saved first with mallstatus "B" to get a key; the goods then points at it,
        // and the pool is pointed back at the goods and saved again.
        DynamicObject pool = TestData.save("ent_prodpool", "protocol", protocol, "auditorg", org, "mallstatus", "B");
        DynamicObject g = Store.create("ent_prodmanage");
        g.set("number", number);
        g.set("supplier", supplier);
        g.set("status", status);
        DynamicObject row = g.getDynamicObjectCollection("protocolentry").addNew();
        row.set("prodpool", pool.getPkValue());
        // Goods without a protocol keep a null protocol on their entry, which the relate-protocol
        // check depends on.
        row.set("protocol", protocol == null ? null : protocol.getPkValue());
        Store.save(g);
        pool.set("goods", g.getPkValue());
        Store.save(pool);
        goods.add(g);
        pools.add(pool);
    }

    private String mallStatus(int index) {
        // Reloads the pool so the status reflects what the plugin saved, not the local copy.
        return Store.get("ent_prodpool", pools.get(index).getPkValue()).getString("mallstatus");
    }

    /**
     * Pool keys joined with commas in the order given, matching how allProd and prodPoolIds follow
     * the selection order.
     */
    private String poolIds(int... indexes) {
        StringBuilder sb = new StringBuilder();
        for (int i : indexes) {
            sb.append(sb.length() == 0 ? "" : ",").append(pools.get(i).getPkValue());
        }
        return sb.toString();
    }

    private static Map<String, Object> params(FormView view, String formId) {
        FormShowParameter shown = view.getLastShownForm();
        assertEquals(formId, shown.getFormId());
        return shown.getCustomParams();
    }

    private static List<String> names(List<FilterColumn> columns) {
        List<String> out = new ArrayList<>();
        columns.forEach(c -> out.add(c.getFieldName()));
        return out;
    }

    private static ListColumn column(ListView view, String key) {
        for (IListColumn c : view.getColumns()) {
            if (key.equals(c.getListFieldKey())) {
                return (ListColumn) c;
            }
        }
        throw new AssertionError(key);
    }

    /** Runs an operation as the host does but with the given result: beforeDoOperation, then afterDoOperation. */
    private void runWithResult(String key, OperationResult result) {
        // The result is supplied instead of produced, so afterDoOperation sees only the success
        // ids and errors set here.
        DefaultBillFormOperate op = new DefaultBillFormOperate(key, OperateOption.create());
        plugin.beforeDoOperation(new BeforeDoOperationEventArgs(op));
        plugin.afterDoOperation(new AfterDoOperationEventArgs(op, key, result));
    }

    private OperationResult partial(int okGoods, int failedGoods) {
        OperationResult result = new OperationResult();
        // One goods succeeds and another fails with an error naming its number, e.g. partial(1, 0)
        // makes G2 succeed and G1 fail.
        result.getSuccessPkIds().add(goods.get(okGoods).getPkValue());
        result.addErrorInfo(goods.get(failedGoods).getString("number") + " failed");
        return result;
    }

    @Test
    void filtersColumnsAndToolbarFollowTheVersion() {
        // In the old version mallstatus is a common filter, the supplier and pool tax price
        // columns are hidden, number is not fixed, and two buttons are hidden.
        ListView old = open(false, null);
        assertEquals(Arrays.asList("supplier.name", "prodpool.auditorg.name", "mallstatus"), names(old.getCommonFilterColumns()));
        assertEquals(Arrays.asList("name", "mallstatus"), names(old.getSchemeFilterColumns()));
        assertEquals(0, column(old, "supplier.name").getVisible());
        assertEquals(0, column(old, "prodpool.taxprice").getVisible());
        assertEquals(1, column(old, "taxprice").getVisible());
        assertFalse(column(old, "number").isFixed());
        assertEquals(Boolean.FALSE, old.isVisible("tblrelateprotocol"));
        assertEquals(Boolean.FALSE, old.isVisible("btnaddtopackege"));

        // In the new version isprotocolprod replaces mallstatus, number and thumbnail are fixed,
        // and both listed hideFields keys become invisible.
        ListView now = open(true, "[\"barcode\",\"prodpool.leadtime\"]");
        assertEquals(Arrays.asList("supplier.name", "prodpool.auditorg.name", "isprotocolprod"), names(now.getCommonFilterColumns()));
        assertEquals(Arrays.asList("name", "barcode", "isprotocolprod", "prodpool.mallstatus"), names(now.getSchemeFilterColumns()));
        assertTrue(column(now, "number").isFixed() && column(now, "thumbnail").isFixed());
        assertEquals(0, column(now, "barcode").getVisible());
        assertEquals(0, column(now, "prodpool.leadtime").getVisible());
        assertEquals(1, column(now, "supplier.name").getVisible());
        // null means the plugin never set the button's visibility in this version.
        assertNull(now.isVisible("tblrelateprotocol"));

        // The supplier F7 goes ahead without opening anything extra; the audit-org F7 is cancelled
        // and replaced by a modal org picker for purchasing orgs.
        assertTrue(now.openFilterF7("supplier.name", "bd_supplier"));
        assertTrue(now.getShownForms().isEmpty());
        assertFalse(now.openFilterF7("prodpool.auditorg.name", "bos_org"));
        assertEquals("purorg", params(now, "ent_orgselect").get("orgType"));
        assertEquals(ShowType.Modal, now.getLastShownForm().getOpenStyle().getShowType());
        // Returning G5's org id as a string narrows the rows to G5 alone.
        now.closeChild(now.getLastShownForm(), Collections.singletonMap("orgIdList",
                Collections.singletonList(String.valueOf(pools.get(4).get("auditorg_id")))));
        assertEquals("1 G5", now.getRows().size() + " " + now.getRows().get(0).get("number"));

        for (IListColumn c : open(true, null).getColumns()) {
            assertEquals(1, c.getVisible(), c.getListFieldKey());
        }
    }

    @Test
    void uploadOpensListingRequestWithSelectedPoolsAndSupplier() {
        ListView view = open(true, null);
        view.selectRows(0, 1);
        assertTrue(view.invokeOperation("upload").isSuccess());
        Map<String, Object> p = params(view, "ent_prodrequest");
        assertEquals(poolIds(0, 1), p.get("allProd"));
        assertEquals(TestData.supplier.getPkValue(), p.get("supplier"));
        // protocolIds is only added when uploading from relate protocol.
        assertFalse(p.containsKey("protocolIds"));
        assertEquals(OperationStatus.ADDNEW, view.getLastShownForm().getStatus());
    }

    @Test
    void partialUploadAsksAndYesRerunsForTheSucceededRowsOnly() {
        ListView view = open(true, null);
        view.selectRows(0, 1);
        OperationResult result = partial(1, 0);
        runWithResult("upload", result);
        // The plugin turns off the result's own message and asks instead, with the errors as the
        // confirm detail.
        assertFalse(result.isShowMessage());
        assertEquals("G1 failed", view.getConfirms().get(0).getDetail());
        assertTrue(view.getShownForms().isEmpty());

        view.answerConfirm("upload", MessageBoxResult.No);
        assertTrue(view.getShownForms().isEmpty());
        // No opens nothing; Yes opens the request for the succeeded goods only, here G2's pool.
        view.answerConfirm("upload", MessageBoxResult.Yes);
        Map<String, Object> p = params(view, "ent_prodrequest");
        assertEquals(poolIds(1), p.get("allProd"));
        assertEquals(TestData.supplier.getPkValue(), p.get("supplier"));

        OperationResult allFailed = new OperationResult();
        allFailed.addErrorInfo("nothing uploaded");
        // With no success ids the plugin throws the result's error message and raises no new
        // confirm.
        KDBizException e = assertThrows(KDBizException.class, () -> runWithResult("upload", allFailed));
        assertEquals("nothing uploaded", e.getMessage());
        assertEquals(1, view.getConfirms().size());
    }

    @Test
    void downloadInNewVersionOpensDownloadRequest() {
        ListView view = open(true, null);
        // Rows are selected as 1, 0 and both params keep that order.
        view.selectRows(1, 0);
        view.invokeOperation("download");
        Map<String, Object> p = params(view, "ent_prodrequest");
        assertEquals("download", p.get("biztype"));
        assertEquals(poolIds(1, 0), p.get("allProd"));
        assertEquals(poolIds(1, 0), p.get("prodPoolIds"));
        assertEquals(0, view.getRefreshCount());
    }

    @Test
    void downloadInOldVersionTakesPoolsDownAndRefreshesAlsoAfterPartialYes() {
        ListView view = open(false, null);
        view.selectRows(0, 1);
        view.invokeOperation("download");
        assertEquals(1, view.getRefreshCount());
        // The old version sets the selected pools' mallstatus from "B" to "C" and leaves pool 2 as
        // it was.
        assertEquals("C C B", mallStatus(0) + " " + mallStatus(1) + " " + mallStatus(2));
        assertTrue(view.getShownForms().isEmpty() && view.getMessages().isEmpty());

        // A partial result refreshes only after the confirm is answered Yes, and even then opens
        // no form.
        runWithResult("download", partial(0, 1));
        assertEquals(1, view.getRefreshCount());
        view.answerConfirm("download", MessageBoxResult.Yes);
        assertEquals(2, view.getRefreshCount());
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void adjustPriceOpensPriceRequestForOneSupplierAndOrg() {
        ListView view = open(true, null);
        view.selectRows(0, 1);
        assertTrue(view.invokeOperation("adjprice").isSuccess());
        Map<String, Object> p = params(view, "ent_pricerequest");
        assertEquals(new HashSet<>(Arrays.asList(pools.get(0).getPkValue(), pools.get(1).getPkValue())),
                SerializationUtils.fromJsonString((String) p.get("prodPoolIdSet"), java.util.Set.class));
        assertEquals(TestData.supplier.getPkValue(), p.get("supplier"));
    }

    @Test
    void adjustPriceRefusesEachBrokenRule() {
        ListView view = open(true, null);
        // Row indexes per rule: none selected, two suppliers (0, 2), G4 on a protocol with status
        // "C" (3), two audit orgs (1, 4), and unaudited G6 (5).
        String[][] cases = {{"", "请至少选择一件商品。"}, {"0,2", "此处一次只能对一家供应商的内容进行操作。"},
            {"3", "仅支持对未生效或生效中的协议商品进行调价。"}, {"1,4", "提交调价申请的商品对应的审批单位需相同。"},
            {"5", "仅支持对已审核的商品进行调价。"}};
        for (String[] c : cases) {
            view.selectRows(c[0].isEmpty() ? new int[0] : Arrays.stream(c[0].split(",")).mapToInt(Integer::parseInt).toArray());
            assertFalse(view.invokeOperation("adjprice").isSuccess(), c[1]);
            assertEquals(c[1], view.getTips().get(view.getTips().size() - 1));
        }
        // Pending requests for G1 and G2 make the check fail with one message listing both; G1's
        // line names its protocol XY001, while G2 has none.
        pending(0);
        pending(1);
        view.selectRows(0, 1);
        assertFalse(view.invokeOperation("adjprice").isSuccess());
        assertEquals("所选商品不符合规则。", view.getMessages().get(0).getText());
        assertEquals("存在待审批的调价申请，不能再次提起调价申请。商品编码：G1，协议编码：XY001。\n"
                + "商品“G2”有待审批的调价申请，不能再次提起调价申请。\n", view.getMessages().get(0).getDetail());
        assertTrue(view.getShownForms().isEmpty());
    }

    private void pending(int index) {
        // cfmstatus "A" marks the request as still awaiting approval, with one entry for the goods
        // and its pool.
        DynamicObject request = Store.create("ent_pricerequest");
        request.set("cfmstatus", "A");
        DynamicObject row = request.getDynamicObjectCollection("entryentity").addNew();
        row.set("goods", goods.get(index).getPkValue());
        row.set("prodpool", pools.get(index).getPkValue());
        Store.save(request);
    }

    @Test
    void relateProtocolOpensLookupAndItsCallbackUploadsWithTheProtocol() {
        ListView view = open(true, null);
        grantProtocolQuery();
        // Protocols with status A or B of the goods' supplier and no entry rows are offered: XY003
        // and protoB, but not XY004 of supplier2 or XY005, which has an entry row.
        DynamicObject free = protocol("XY003", "A", TestData.supplier);
        protocol("XY004", "A", supplier2);
        DynamicObject listed = protocol("XY005", "B", TestData.supplier);
        listed.getDynamicObjectCollection("entryentity").addNew();
        Store.save(listed);
        // Row 1 is G2, which is audited and has no protocol.
        view.selectRows(1);
        view.invokeOperation("relateprotocol");
        ListShowParameter lookup = (ListShowParameter) view.getLastShownForm();
        assertEquals("ent_priceprotocol_bd", lookup.getBillFormId());
        assertFalse(lookup.isMultiSelect());
        List<Object> found = new ArrayList<>();
        Host.lookup(lookup).forEach(p -> found.add(p.getPkValue()));
        assertEquals(Arrays.asList(protoB.getPkValue(), free.getPkValue()), found);

        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(free.getPkValue()));
        // Picking a protocol in the lookup uploads at once, passing the picked protocol's key in a
        // list and raising no confirm.
        view.closeChild(lookup, picked);
        Map<String, Object> p = params(view, "ent_prodrequest");
        assertEquals(poolIds(1), p.get("allProd"));
        assertEquals(TestData.supplier.getPkValue(), p.get("supplier"));
        assertEquals(Collections.singletonList(free.getPkValue()), p.get("protocolIds"));
        assertTrue(view.getConfirms().isEmpty());
    }

    private void grantProtocolQuery() {
        // Grants the user the query permission item on ent_protocol that relate protocol checks
        // first.
        TestData.save("perm_grant", "user", TestData.USER, "entity", "ent_protocol", "permitem", "47150e89000000ac");
    }

    @Test
    void relateProtocolChecksPermissionAuditSupplierAndExistingProtocol() {
        ListView view = open(true, null);
        view.selectRows(1);
        view.invokeOperation("relateprotocol");
        // Without the grant an error is shown, not a tip.
        assertEquals(Collections.singletonList("无“协议查询”的“查询”权限，请联系管理员。"), view.getErrors());
        grantProtocolQuery();
        // Indexes per rule: unaudited G6 (5), two suppliers (1, 2), and G1 already on protocol
        // XY001 (1, 0).
        String[][] cases = {{"5", "商品还未审核，不允许关联商城协议。"}, {"1,2", "仅支持对同一个供应商的商品关联无清单协议。"},
            {"1,0", "商品（编码：G1）已关联协议，请重新选择。"}};
        for (String[] c : cases) {
            view.selectRows(Arrays.stream(c[0].split(",")).mapToInt(Integer::parseInt).toArray());
            view.invokeOperation("relateprotocol");
            assertEquals(c[1], view.getTips().get(view.getTips().size() - 1));
        }
        view.selectRows(1);
        // The selected goods is deleted from the store before the operation, which gives the
        // data-changed tip and opens nothing.
        Store.delete("ent_prodmanage", goods.get(1).getPkValue());
        view.invokeOperation("relateprotocol");
        assertEquals("数据已更新，请刷新后再次选择。", view.getTips().get(view.getTips().size() - 1));
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void protocolNameLinkOpensTheProtocolReadOnly() {
        ListView view = open(true, null);
        // The click returns false and the plugin opens row 0's protocol, protoB, read-only in a
        // new main tab.
        assertFalse(view.clickHyperlink("protocol_protocolname", 0));
        FormShowParameter shown = view.getLastShownForm();
        assertEquals("ent_protocol", shown.getFormId());
        assertEquals(protoB.getPkValue(), shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
    }
}

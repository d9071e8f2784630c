/*
 * Drives a product master list page. It checks the product license, builds a category tree and
 * filters the list rows, and handles toolbar operations: preview, stock-in, batch image import,
 * surcharge allot and unallot, info change, add to package, ladder price and supply region. It
 * checks each selection, then opens another form. Checks run in beforeDoOperation, and the actions
 * run in afterDoOperation once the operation succeeds. Answers come back through confirmCallBack
 * for dialogs and closedCallBack for modal forms. State passes between steps in the page cache
 * under the keys "entryid", "select", "new", "infoChangId" and the three "pakage_" keys.
 */
package kd.scm.ent.formplugin.list;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.DefaultBillFormOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.MalFeeHandleHelper;
import kd.scm.common.util.MalLicenseUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.StringConversionUtil;
import kd.scm.ent.business.model.prod.Sku;
import kd.scm.ent.business.service.EntProdManageAuditService;
import kd.scm.ent.business.service.impl.EntProdManageAuditServiceImpl;
import kd.scm.ent.common.plugin.AbstractEntBuildTreeListPlugIn;
import kd.scm.ent.common.util.EntProdManageUtil;
import kd.scm.malcore.domain.LadderPriceInfo;

/**
 * 商品主档列表插件
 */
public class EntProdManageList extends AbstractEntBuildTreeListPlugIn implements ListRowClickListener {

    private static final Log log = LogFactory.getLog(EntProdManageList.class);
    /**
     * Callback id of a confirm dialog; on Yes, confirmCallBack opens a new ent_prodrequest bill
     * with the cached selection.
     */
    private static final String CONFIRMUP = "confirmup";
    /**
     * Callback id of a confirm dialog; on Yes, confirmCallBack opens a new ent_pricerequest bill
     * with the cached selection.
     */
    private static final String CONFIRM = "confirm";
    /**
     * Callback id set by promptMessage when some products are not audited; on Yes, confirmCallBack
     * opens ent_instock with the products that remain.
     */
    private static final String CONFIRMINSTOCK = "confirmInstock";
    /**
     * Key of the tree button panel, hidden by both initializeTree and initTreeToolbar.
     */
    private static final String KEY_TREEBUTTONPANEL = "flexpanel_treebtn";
    /**
     * Form id used by showDetailPage when the default mall version flag is off.
     */
    private static final String MAL_PRODUCTDETAIL = "mal_productdetail";
    private static final String FINALROOTID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    /**
     * Action id of the close callback of the allot form; it selects the allot branch in
     * closedCallBack.
     */
    private static final String ALLOTCALLBACK = "allotcallback";
    /**
     * Action id of the close callback of the unallot form; it selects the unallot branch in
     * closedCallBack.
     */
    private static final String UNALLOTCALLBACK = "unallotcallback";
    /**
     * Callback id of the notice from prodInfoChangeValid; confirmCallBack opens the info change
     * page for it without checking which button was pressed.
     */
    private static final String INFO_CHANGE_CONFIRM = "infoChangeConfirm";

    /**
     * Sets, row by row, whether the ladder price link in the operation column is visible: only
     * when the row's product pool has price type "B".
     */
    @Override
    public void packageData(PackageDataEvent e) {
        // Only cells of the operation column are changed here; every other cell goes straight to
        // the base handling.
        if (e.getSource() instanceof ListOperationColumnDesc) {
            DataEntityPropertyCollection dataModelProperties = e.getRowData().getDataEntityType().getProperties();
            boolean isContain = false;
            // The row type must have a property whose name contains "protocolentry", or the pool
            // field read below has nothing to read.
            for (IDataEntityProperty iDataEntityProperty : dataModelProperties) {
                if (iDataEntityProperty.getName().contains("protocolentry")) {
                    isContain = true;
                }
            }
            // This return also skips super.packageData, so operation cells of rows without that
            // property get no base packaging here.
            if (!isContain) return;
            List<OperationColItem> operationColItems = (List) e.getFormatValue();
            // Defaults to "A" when the row has no pool, which keeps the link hidden.
            String pricetype = "A";
            if (null != e.getRowData().get("protocolentry.prodpool")) {
                pricetype = ((DynamicObject) e.getRowData().get("protocolentry.prodpool")).getString("pricetype");
            }
            for (OperationColItem operationColItem : operationColItems) {
                // The key match ignores case, so "ViewLaddderPrice" matches too.
                if ("viewladdderprice".equalsIgnoreCase(operationColItem.getOperationKey())) {
                    operationColItem.setVisible("B".equals(pricetype));
                }
            }
        }
        super.packageData(e);
    }

    /**
     * Cancels opening the list and shows the license message when the check for the list's bill
     * form id fails.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseCheckResult checkResult = MalLicenseUtil.check(((ListShowParameter) e.getFormShowParameter()).getBillFormId());
        if (!checkResult.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(checkResult.getMsg());
        }
    }

    /**
     * Remembers which entry row was clicked, so showRegion and showLadderPrice act on that entry
     * and not on the first selected row.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        if (null != evt.getCurrentListSelectedRow()) {
            final Object entryPrimaryKeyValue = evt.getCurrentListSelectedRow().getEntryPrimaryKeyValue();
            // The key is stored as text; both readers parse it back with Long.parseLong and remove
            // it after use.
            getPageCache().put("entryid", String.valueOf(entryPrimaryKeyValue));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Boolean.parseBoolean returns true only for the text "true", in any case; a missing
        // parameter (null) hides the ladder price control.
        final String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
        if (Boolean.parseBoolean(param)) {
            this.getView().setVisible(Boolean.TRUE, "ladderprice");
        } else {
            this.getView().setVisible(Boolean.FALSE, "ladderprice");
        }
    }

    /**
     * Repeats the license check once the page data exists; on failure it shows the message and
     * returns before the "new" flag is cached.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        LicenseCheckResult checkResult = MalLicenseUtil.check(((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId());
        if (!checkResult.getHasLicense()) {
            this.getView().showMessage(checkResult.getMsg());
            return;
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object newParam = param.get("new");
        // Any non-null "new" value is cached, even "false"; setFilter checks only that the key
        // exists and then drops the supplier restriction.
        if (null != newParam) {
            this.getPageCache().put("new", String.valueOf(newParam));
        }
    }

    /**
     * Only the "tblinfochange" item is checked before its click; every other key passes through
     * unchanged.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String clickKey = evt.getItemKey();
        switch (clickKey) {
            case "tblinfochange":
                infoChangeClick(evt);
                break;
            default:
                break;
        }
    }

    /**
     * Rejects the info change button when more than one product is selected.
     */
    private void infoChangeClick(BeforeItemClickEvent evt) {
        IListView listview = (IListView) this.getView();
        Object[] primaryKeyValues = listview.getSelectedRows().getPrimaryKeyValues();
        // With nothing selected the click is not cancelled here; beforeDoOperation cancels the
        // infochange operation silently in that case.
        if (primaryKeyValues.length == 0) {
            return;
        }
        if (primaryKeyValues.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持同时对一个商品进行信息变更。", "EntProdManageList_29", "scm-ent-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    /**
     * Checks the license first and returns on failure, so none of the checks for specific
     * operations run. Each check after that is keyed by the operation key and can cancel the
     * operation before it runs.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        LicenseCheckResult checkResult = MalLicenseUtil.check(((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId());
        if (!checkResult.getHasLicense()) {
            args.setCancel(true);
            args.setCancelMessage(checkResult.getMsg());
            return;
        }
        // Mirrors infoChangeClick, but here an empty selection also cancels, so prodInfoChangeOp
        // can always read the first key.
        if (operateKey.equalsIgnoreCase("infochange")) {
            IListView listview = (IListView) this.getView();
            Object[] primaryKeyValues = listview.getSelectedRows().getPrimaryKeyValues();
            if (primaryKeyValues.length == 0) {
                args.setCancel(true);
                return;
            }
            if (primaryKeyValues.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持同时对一个商品进行信息变更。", "EntProdManageList_29", "scm-ent-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
        // Only more than one product is rejected; an empty selection is not stopped here.
        if ("uploadvideo".equals(operateKey)) {
            BillList billList = getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.getPrimaryKeyValues().length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持对单个商品上传视频。", "EntProdManageList_42", "scm-ent-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        // showLadderPrice opens the ladder price dialog now and cancels the operation only when
        // the product has no ladder price.
        if (operateKey.equalsIgnoreCase("viewladdderprice")) {
            showLadderPrice(args);
        }
        if ("modify".equals(operateKey)) {
            BillList billList = getControl("billlistap");
            // 仅取当前选中行，用其商品名称作为页签标题
            final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
            selectedRows.add(billList.getCurrentSelectedRowInfo());
            final QueryResult queryResult = billList.queryDataBySelectedRows(selectedRows);
            // If the current row yields no data, no listener is added and the bill keeps its
            // default caption.
            if (!queryResult.getCollection().isEmpty()) {
                ((DefaultBillFormOperate) args.getSource()).addBeforeShowBillListener
                        (formShowParameter -> formShowParameter.setCaption(StringUtils.substring(queryResult.getCollection().get(0).getString("name"), 0, 10)));
            }
        }
        // checkIsChooseOne rejects only more than one row, so editentry with no selection is not
        // cancelled here.
        if ("editentry".equals(operateKey) && !checkIsChooseOne()) {
            args.setCancel(true);
        }
        // The region dialog is opened during the before-hook and the operation itself is not
        // cancelled.
        if ("viewregion".equals(operateKey)) {
            showRegion();
        }
    }

    /**
     * Opens a modal dialog with the supply regions of the pool linked to one product entry. It
     * needs at least one selected row, because it reads the entry key of row 0 when nothing is
     * cached.
     */
    private void showRegion() {
        final ListSelectedRowCollection selectCol = ((IListView) this.getView()).getSelectedRows();
        Object entryPrimaryKeyValue = selectCol.get(0).getEntryPrimaryKeyValue();
        // A clicked entry cached by listRowClick overrides the first selected row, and is removed
        // so a later call does not reuse it.
        if (null != getPageCache().get("entryid")) {
            entryPrimaryKeyValue = getPageCache().get("entryid");
            getPageCache().remove("entryid");
        }
        QFilter qFilter = new QFilter("protocolentry.id", "=", Long.parseLong(String.valueOf(entryPrimaryKeyValue)));
        final DynamicObject entry = QueryServiceHelper.queryOne("ent_prodmanage", "protocolentry.prodpool", qFilter.toArray());
        // If no product row holds this entry, or the row has no pool, no dialog is shown.
        if (entry != null && entry.getLong("protocolentry.prodpool") != 0) {
            // The pool query returns one row per address entry, so a pool with three addresses
            // gives three rows.
            qFilter = new QFilter("id", "=", entry.getLong("protocolentry.prodpool"));
            final DynamicObjectCollection prodPools =
                    QueryServiceHelper.query("ent_prodpool", "regionrestriction,addressentry.address", qFilter.toArray());
            // Rows whose address is 0 (no address set) are dropped before the ids are sent as
            // JSON.
            final List<Long> addressIds = prodPools.stream()
                    .filter(pool -> pool.getLong("addressentry.address") != 0).map(pool -> pool.getLong("addressentry.address")).collect(Collectors.toList());
            final FormShowParameter showParameter = new FormShowParameter();
            final Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("addressIds", SerializationUtils.toJsonString(addressIds));
            // The region restriction is a header field, so the first row holds it for the whole
            // pool.
            paramMap.put("regionrestriction", prodPools.get(0).getString("regionrestriction"));
            paramMap.put("status", "1");
            // 设置弹出页面的标识
            showParameter.setFormId("pbd_goodsregionsetting");
            showParameter.setCaption(ResManager.loadKDString("设置供货区域", "EntProdManageEdit_22", "scm-ent-formplugin", new Object[0]));
            showParameter.setCustomParams(paramMap);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Returns false with a tip only when more than one row is selected; zero or one row returns
     * true.
     */
    private boolean checkIsChooseOne() {
        IListView listview = (IListView) this.getView();
        final ListSelectedRowCollection selectCol = listview.getSelectedRows();
        Object[] primaryKeyValues = selectCol.getPrimaryKeyValues();
        if (primaryKeyValues.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持对一个商品进行操作。", "EntProdManageList_43", "scm-pmm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Runs after a successful addtopackege operation. It checks that the selected products can
     * join one purchase package, caches what addPackege needs, and opens the package form at once
     * or after a confirm dialog.
     */
    private void checkAddtopackege(final AfterDoOperationEventArgs e) {
        IListView listview = (IListView) this.getView();
        Object[] selectCol = listview.getSelectedRows().getPrimaryKeyValues();
        if (selectCol.length == 0) {
            return;
        }
        final List<Long> proIds = new ArrayList<>(selectCol.length);
        for (Object s : selectCol) {
            proIds.add(Long.valueOf(s.toString()));
        }
        final QFilter idFilter = new QFilter("id", "in", proIds);
        final QFilter[] filters = new QFilter[]{idFilter};
        final String selectFields = "id,number,name,createorg,status,supplier,supplier.name";
        final DynamicObjectCollection col = QueryServiceHelper.query("ent_prodmanage", selectFields, filters);
        final StringBuilder msg = new StringBuilder(64);
        final Set<Long> suppliers = new HashSet<>(selectCol.length);
        final Set<String> prodList = new HashSet<>(col.size());
        final List<Long> errorids = new ArrayList<>(selectCol.length);
        String suppliername = null;
        // The supplier of every product is collected, audited or not, so mixed suppliers are
        // rejected even when only one product is audited. suppliername ends as that of the last
        // row.
        for (DynamicObject prod : col) {
            final Long supplier = prod.getLong("supplier");
            suppliers.add(supplier);
            suppliername = prod.getString("supplier.name");
            final Long proid = prod.getLong("id");
            // Only status "C" (audited, per the message) makes a product eligible; any other
            // status adds one message line per product id.
            if (!"C".equals(prod.getString("status"))) {
                // errorids keeps a product that comes back in more than one row from being
                // reported twice.
                if (!errorids.contains(proid)) {
                    errorids.add(proid);
                    msg.append(ResManager.loadKDString("商品{0}：只有已审核的商品才允许加入采购套餐。\r\n", "EntProdManageList_36",
                            "scm-ent-formplugin", new Object[]{(prod.getString("number") + prod.getString("name"))}));
                }
                continue;
            }
            prodList.add(String.valueOf(prod.getLong("id")));
        }
        final String appId = AppMetadataCache.getAppInfo("ent").getId();
        // Loads the orgs where the current user holds the given permission item on
        // ent_packageselection in the ent app; an empty list means no right to create a package.
        final HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(UserServiceHelper.getCurrentUserId(), "02", true, appId, "ent_packageselection", "47156aff000000ac");
        final List<Long> orgids = hasPermOrgResult.getHasPermOrgs();
        // The order of checks matters: the permission check comes first, then one supplier, then
        // at least one eligible product. A mixed-supplier selection is reported as such even when
        // none of its products is audited.
        if (orgids.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("无“采购套餐”的“新增”权限，请联系管理员。", "EntProdManageList_39", "scm-ent-formplugin", new Object[0]));
            return;
        } else if (suppliers.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择同一商家的商品。", "EntProdManageList_38", "scm-ent-formplugin", new Object[0]));
            return;
        } else if (prodList.size() == 0 && msg.length() > 0) {
            this.getView().showTipNotification(msg.toString());
            return;
        }
        // These three keys are read and removed by addPackege, either at once or from
        // confirmCallBack after the user answers the dialog.
        this.getPageCache().put("pakage_suplier", suppliers.iterator().next().toString());
        this.getPageCache().put("pakage_suppliername", suppliername);
        this.getPageCache().put("pakage_prodlist", String.join(",", prodList));
        // Example: 5 selected, 3 audited, all from one supplier: the dialog reports 5 and 3 and
        // shows the two reasons as details. Yes then opens the package with the 3 eligible ids.
        if (msg.length() > 0) {//弹出弹窗
            final String confirmMsg = String.format(ResManager.loadKDString("已选 %1$s条数据加入采购套餐，符合条件的有%2$s条，是否继续？",
                    "EntProdManageList_40", "scm-ent-formplugin", new Object[]{}), selectCol.length, prodList.size());
            this.getView().showConfirm(confirmMsg, msg.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("addtopackege"));
        } else {
            this.addPackege();
        }
    }

    /**
     * Collects the ladder price rows of the pool linked to one product entry, sorts them and shows
     * them in a modal dialog. It reads from the pmm_prodmanage and pmm_prodpool entities, not the
     * ent_ ones used elsewhere in this list.
     */
    private void showLadderPrice(final BeforeDoOperationEventArgs args) {
        final ListSelectedRowCollection selectCol = ((IListView) this.getView()).getSelectedRows();
        Object entryPrimaryKeyValue = selectCol.get(0).getEntryPrimaryKeyValue();
        // As in showRegion, an entry cached by a row click takes priority and is removed once
        // read.
        if (null != getPageCache().get("entryid")) {
            entryPrimaryKeyValue = getPageCache().get("entryid");
            getPageCache().remove("entryid");
        }
        QFilter qFilter = new QFilter("protocolentry.id", "=", Long.parseLong(String.valueOf(entryPrimaryKeyValue)));
        DynamicObjectCollection pools = QueryServiceHelper.query("pmm_prodmanage", "protocolentry.prodpool,protocolentry.prodpool.priceentry", qFilter.toArray());
        // A single row without a price entry means the product has no ladder price. The operation
        // is then cancelled with an error.
        if (pools.size() == 1 && pools.get(0).getLong("protocolentry.prodpool.priceentry") == 0) {
            //只有一个 未录阶梯价 判断有没有阶梯价
            final String msg = ResManager.loadKDString("商品未录阶梯价。", "EntProdManageList_34", "scm-ent-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
            return;
        }
        // All rows come from the same entry, so the first row gives the pool id.
        qFilter = new QFilter("id", "=", pools.get(0).getLong("protocolentry.prodpool"));
        // One row comes back per price entry of the pool; the currency is a field of the pool's
        // goods, so each row repeats it.
        DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool", "goods.curr,priceentry.qtyto,priceentry.qtyfrom,priceentry.ladprice", qFilter.toArray());
        List<LadderPriceInfo> ladderPriceInfos = new ArrayList<>(1024);
        for (final DynamicObject info : prodPools) {
            final BigDecimal qtyto = info.getBigDecimal("priceentry.qtyto");
            final BigDecimal qtyfrom = info.getBigDecimal("priceentry.qtyfrom");
            final BigDecimal ladprice = info.getBigDecimal("priceentry.ladprice");
            ladderPriceInfos.add(new LadderPriceInfo(qtyfrom, qtyto, ladprice, info.getLong("goods.curr")));
        }
        // Sorts the tiers by starting quantity, so tiers stored as (10 to 20, 1 to 9) come out as
        // (1 to 9, 10 to 20).
        ladderPriceInfos = ladderPriceInfos.stream().sorted(Comparator.comparing(LadderPriceInfo::getQtyfrom)).collect(Collectors.toList());
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pbd_ladderprice");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> detailParamMap = new HashMap<>();
        // closedCallBack has no case for "setladderprice", so closing this dialog takes its
        // default branch and changes nothing here.
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "setladderprice"));
        detailParamMap.put("status", "1");
        detailParamMap.put("ladderPrices", SerializationUtils.toJsonString(ladderPriceInfos));
        showParameter.setCustomParams(detailParamMap);
        this.getView().showForm(showParameter);
    }

    /**
     * Caches the product id before validation, because when an order exists the page is opened
     * later from confirmCallBack, which can only read it from the cache.
     */
    private void prodInfoChangeOp() {
        IListView listview = (IListView) this.getView();
        Object[] primaryKeyValues = listview.getSelectedRows().getPrimaryKeyValues();
        this.getPageCache().put("infoChangId", primaryKeyValues[0].toString());
        if (!this.prodInfoChangeValid(primaryKeyValues)) {
            return;
        }
        // Reached only when no order line uses the product; the page opens in edit mode with no
        // custom parameters, unlike the confirm path, which passes hasOrder.
        OpenFormUtil.openBasePage(this.getView(), "ent_prodinfochange", primaryKeyValues[0], BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
    }

    /**
     * Looks only at the first key; beforeDoOperation has already made sure exactly one product is
     * selected.
     */
    private boolean prodInfoChangeValid(Object[] primaryKeyValues) {
        QFilter qFilter = new QFilter("entryentity.goods", "=", primaryKeyValues[0]);
        // An order line whose goods field equals this product id is enough to take the restricted
        // path.
        boolean exists = QueryServiceHelper.exists("mal_order", qFilter.toArray());
        if (exists) {
            this.getView().showConfirm(ResManager.loadKDString("商品已关联订单，商品名称、规格型号、税率编码字段无法修改。", "EntProdManageList_33", "scm-ent-formplugin", new Object[0]),
                    MessageBoxOptions.OK, new ConfirmCallBackListener(INFO_CHANGE_CONFIRM, this));
            return false;
        }
        return true;
    }

    /**
     * Sets the tree root to the node loaded for the fixed id and adds it to the tree view. A root
     * that already exists is replaced only when its text equals the localized "全部" label.
     */
    public void initializeTree(EventObject e) {
        TreeNode node = getCloudData("944841720602823680");
        ITreeModel treeModel = this.getTreeModel();
        TreeView treeView = getView().getControl("treeview");
        if (null == treeModel.getRoot() || treeModel.getRoot().getText().equals(ResManager.loadKDString("全部", "EntProdManageList_1", "scm-ent-formplugin", new Object[0]))) {
            treeModel.setRoot(node);
            treeView.addNode(node);
        }
        this.getView().setVisible(Boolean.FALSE, KEY_TREEBUTTONPANEL);
    }

    /**
     * Clears the tree filter list returned by the model and refills it with two conditions, so any
     * earlier filters in that list are dropped on every refresh.
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        List<QFilter> filter = this.getTreeModel().getTreeFilter();
        filter.clear();
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter sourceFilter = new QFilter("standard", "=", Long.parseLong("944841720602823680"));
        filter.add(sourceFilter);
        filter.add(enableFilter);
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        getView().setVisible(Boolean.FALSE, KEY_TREEBUTTONPANEL);
    }

    /**
     * Adds the standard condition together with standard = id AND (status = "C" OR (origin = "1"
     * AND status != "C")). A status "C" row shows whatever its origin; a status "A" row shows only
     * with origin "1".
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        QFilter qfilter = new QFilter("standard", "=", Long.parseLong("944841720602823680"));
        QFilter qFilter = new QFilter("origin", "=", "1").and(new QFilter("status", "!=", "C"));
        QFilter cfmStatus = new QFilter("status", "=", "C").or(qFilter);
        // QFilter.and changes qfilter itself, so the status condition is kept even though the
        // return value is not assigned.
        qfilter.and(cfmStatus);
        qFilters.add(qfilter);
        // Without the cached "new" flag, rows are also limited to the suppliers linked to the
        // current user as a business partner.
        if(null == this.getPageCache().get("new")){
            final List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
            final QFilter supqfilter = new QFilter("supplier", "in", supIdList);
            qFilters.add(supqfilter);
        }
    }

    /**
     * Returns a map with the single "supplier" of the selected products. An empty map tells
     * callers to stop: the selection is null, or the products span more than one supplier and a
     * tip has been shown.
     */
    private Map<String, Object> operateCheck() {
        IListView listview = (IListView) this.getView();
        final Object[] selectCol = listview.getSelectedRows().getPrimaryKeyValues();
        final Map<String, Object> paramMap = new HashMap<>(1024);//存放所选商品的供应商
        if (null == selectCol) {
            return paramMap;
        }
        // An empty but non-null selection still gets through: supplierIds stays empty and the map
        // carries supplier 0.
        final ArrayList<Long> proIds = new ArrayList<>();
        for (Object s : selectCol) {
            proIds.add(Long.valueOf(s.toString()));
        }
        final QFilter idFilter = new QFilter("id", "in", proIds);
        final QFilter[] filters = new QFilter[]{idFilter};
        final Set<Long> supplierIds = new HashSet<>(proIds.size());
        try (DataSet rows = QueryServiceHelper.queryDataSet(this.getPluginName(), "ent_prodmanage", "supplier", filters, null)) {
            for (Row row : rows) {
                supplierIds.add(row.getLong("supplier"));
            }
        }
        if (supplierIds.size() > 1) {
            listview.showTipNotification(ResManager.loadKDString("此处一次只能对一家供应商的内容进行操作。", "EntProdManageList_28", "scm-ent-formplugin", new Object[0]));
            return paramMap;
        }
        Long supplierId = 0L;
        // The set has at most one element here, so the loop just takes it.
        for (final Long id : supplierIds) {
            supplierId = id;
        }
        paramMap.put("supplier", supplierId);
        return paramMap;
    }

    /**
     * Checks the selection size and caches the selected ids, comma-joined, under "select". ismulti
     * allows any count of at least one; otherwise exactly one is required. A failed check shows a
     * tip and returns an empty list, and callers stop on that. Null is returned only when the list
     * yields no key array.
     */
    private ArrayList<String> selectCheck(boolean ismulti) {
        IListView listview = (IListView) this.getView();
        Object[] selectCol = listview.getSelectedRows().getPrimaryKeyValues();
        if (null != selectCol) {
            if (ismulti && selectCol.length < 1) {
                listview.showTipNotification(ResManager.loadKDString("请至少选择一件商品。", "EntProdManageList_3", "scm-ent-formplugin", new Object[0]));
            }
            if (!ismulti && selectCol.length != 1) {
                listview.showTipNotification(ResManager.loadKDString("有且只能选择一件商品预览。", "EntProdManageList_4", "scm-ent-formplugin", new Object[0]));
                // Dropping the array makes the list below empty, so "select" is cached as an empty
                // string.
                selectCol = null;
            }
            final ArrayList<String> list = new ArrayList<>();
            if (null != selectCol) {
                for (Object s : selectCol) {
                    list.add(s.toString());
                }
            }
            final IPageCache cache = this.getPageCache();
            cache.put("select", String.join(",", list));
            return list;
        }
        return null;
    }

    /**
     * For a new bill that is not a copy, passes the cached "nodeId" as the "node" parameter (null
     * when none is cached) and sets the new-product caption.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        String billStatus = e.getParameter().getBillStatus().toString();
        Map<String, Object> customParams = e.getParameter().getCustomParams();
        Object iscopy = customParams.get("iscopy");
        if ("ADDNEW".equalsIgnoreCase(billStatus) && iscopy == null) {
            String nodeId = getPageCache().get("nodeId");
            if (null != nodeId) {
                e.getParameter().setCustomParam("node", nodeId);
            } else {
                e.getParameter().setCustomParam("node", null);
            }
            e.getParameter().setCaption(ResManager.loadKDString("新增商品", "EntProdManageList_41", "scm-ent-formplugin", new Object[0]));
        }
    }

    /**
     * Picks the preview form by the mall version flag. The new form gets only the id as text; the
     * old form gets the whole product loaded from pmm_prodmanage. Both get "origin" = "sup" and
     * open in a new main tab.
     */
    private void showDetailPage(Long productId) {
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> detailParamMap = new HashMap<>();
        if (MalOrderUtil.getDefaultMalVersion()) {
            showParameter.setFormId("mal_newproductdetail");
            detailParamMap.put("productSelfId", String.valueOf(productId));
        } else {
            showParameter.setFormId(MAL_PRODUCTDETAIL);
            final DynamicObject productDyn = BusinessDataServiceHelper.loadSingle(productId, "pmm_prodmanage");
            detailParamMap.put("productDyn", productDyn);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        detailParamMap.put("origin", "sup");
        showParameter.setCaption(ResManager.loadKDString("商品预览", "EntProdManageList_6", "scm-ent-formplugin", new Object[0]));
        showParameter.setCustomParams(detailParamMap);
        this.getView().showForm(showParameter);
    }

    /**
     * Each branch is selected by the dialog's callback id. The first three differ only in the
     * target form; they rebuild "allProd" from the cached "select", which promptMessage may have
     * pruned, so only products that passed go on.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (CONFIRMUP.equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            Map<String, Object> param = new HashMap<>();
            final ArrayList<String> selectCol = StringConversionUtil.conversion(getPageCache().get("select"));
            final String selectcols = String.join(",", selectCol);
            param.put("allProd", selectcols);
            this.getView().showForm(BillFormUtil.assembleShowBillFormParam("ent_prodrequest", ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, param, null));
        }
        if (CONFIRM.equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            Map<String, Object> param = new HashMap<>();
            final ArrayList<String> selectCol = StringConversionUtil.conversion(getPageCache().get("select"));
            final String selectcols = String.join(",", selectCol);
            param.put("allProd", selectcols);
            this.getView().showForm(BillFormUtil.assembleShowBillFormParam("ent_pricerequest", ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, param, null));
        }
        if (CONFIRMINSTOCK.equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            Map<String, Object> param = new HashMap<>();
            final ArrayList<String> selectCol = StringConversionUtil.conversion(getPageCache().get("select"));
            final String selectcols = String.join(",", selectCol);
            log.info("$$$$217" + selectcols);
            param.put("allProd", selectcols);
            this.getView().showForm(BillFormUtil.assembleShowBillFormParam("ent_instock", ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, param, null));
        }
        if (INFO_CHANGE_CONFIRM.equals(callBackId)) {
            Map<String, Object> customParams = new HashMap<>(8);
            String infoChangId = this.getPageCache().get("infoChangId");
            customParams.put("hasOrder", "true");
            OpenFormUtil.openBasePage(this.getView(), "ent_prodinfochange", Long.valueOf(infoChangId), BillOperationStatus.EDIT, ShowType.MainNewTabPage, customParams, null);
        }
        // addPackege consumes the "pakage_" keys cached by checkAddtopackege before the dialog was
        // shown.
        if ("addtopackege".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.addPackege();
        }
    }

    /**
     * Returns false with a notice when the product is missing or lacks a field the preview needs.
     * Each missing field adds one line, so a product with no unit and no main image gets both
     * lines in one message.
     */
    private boolean previewCheck(Long productId) {
        QFilter filter = new QFilter("id", "=", productId);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("ent_prodmanage", "number,mallstatus,status,name,unit,category,source,taxprice,thumbnail", filters);
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("商品不存在，无法预览商品。", "EntProdManageEdit_15", "scm-ent-formplugin", new Object[0]));
            return false;
        }
        StringBuilder sb = new StringBuilder();
        if (dynamicObject.getString("name") == null) {
            sb.append(ResManager.loadKDString("请填写“商品名称”。", "EntProdManageList_7", "scm-ent-formplugin", new Object[0])).append('\n');
        }
        if (dynamicObject.getLong("unit") == 0L) {
            sb.append(ResManager.loadKDString("请填写“计量单位”。", "EntProdManageList_8", "scm-ent-formplugin", new Object[0])).append('\n');
        }
        if (StringUtils.isBlank(dynamicObject.getString("source"))) {
            sb.append(ResManager.loadKDString("请填写“商品来源”。", "EntProdManageList_9", "scm-ent-formplugin", new Object[0])).append('\n');
        }
        // compareTo ignores scale, so a price of 0.00 also counts as missing.
        if (BigDecimal.ZERO.compareTo(dynamicObject.getBigDecimal("taxprice")) == 0) {
            sb.append(ResManager.loadKDString("请填写“含税单价”。", "EntProdManageList_10", "scm-ent-formplugin", new Object[0])).append('\n');
        }
        if (StringUtils.isBlank(dynamicObject.getString("thumbnail"))) {
            sb.append(ResManager.loadKDString("请上传“商品主图”。", "EntProdManageList_11", "scm-ent-formplugin", new Object[0])).append('\n');
        }
        if (sb.length() > 0) {
            this.getView().showMessage(ResManager.loadKDString("无法预览商品，请录入以下信息。", "EntProdManageList_12", "scm-ent-formplugin", new Object[0]), String.valueOf(sb), MessageTypes.Default);
            return false;
        }
        return true;
    }

    /**
     * Drops products that are not audited from the cached selection. It returns true when it has
     * shown a message or a confirm dialog, so the caller must not open the target form itself;
     * false means every product passed. Only the "tblinstock" key has a rule here.
     */
    private boolean promptMessage(String key) {
        final ArrayList<String> selectCols = StringConversionUtil.conversion(getPageCache().get("select"));
        final List<Long> list = new ArrayList<>(selectCols.size());
        for (final String str : selectCols) {
            list.add(Long.valueOf(str));
        }
        QFilter filter = new QFilter("id", "in", list);
        QFilter[] filters = new QFilter[]{filter};
        final StringBuilder sb = new StringBuilder();
        String confirm = "";
        try (DataSet rows = QueryServiceHelper.queryDataSet(this.getPluginName(), "ent_prodmanage", "id,number,mallstatus,status", filters, null)) {
            for (final Row row : rows) {
                if ("tblinstock".equals(key) && !"C".equalsIgnoreCase(row.getString("status"))) {
                    confirm = CONFIRMINSTOCK;
                    sb.append(MessageFormat.format(ResManager.loadKDString("商品编码：{0}的商品还未审核。", "EntProdManageList_17", "scm-ent-formplugin", new Object[0]), row.getString("number"))).append('\n');
                    // Each failing id is removed from "select" at once, so the count read below is
                    // what remains.
                    removeProd(row.getString("id"));
                }
            }
        }
        // Example: 3 selected, 1 not audited: "select" keeps 2 and the confirm dialog opens; Yes
        // opens ent_instock with those 2. With all 3 failing, only a message is shown.
        final ArrayList<String> selectList = StringConversionUtil.conversion(getPageCache().get("select"));
        if (sb.length() > 0 && selectList.size() == 0) {
            this.getView().showMessage(ResManager.loadKDString("所选商品均不符合规则。", "EntProdManageList_21", "scm-ent-formplugin", new Object[0]), String.valueOf(sb), MessageTypes.Default);
            return true;
        } else if (sb.length() > 0) {
            this.getView().showConfirm(ResManager.loadKDString("以下商品不符合规则，请确认是否继续？", "EntProdManageList_22", "scm-ent-formplugin", new Object[0]), String.valueOf(sb),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(confirm));
            return true;
        }
        return false;
    }

    /**
     * Removes every cached id that equals prodpk, ignoring case, and writes the list back. The
     * loop runs backwards so a removal does not shift entries still to be visited.
     */
    private void removeProd(final String prodpk) {
        final ArrayList<String> selectCols = StringConversionUtil.conversion(getPageCache().get("select"));
        for (int i = selectCols.size() - 1; i >= 0; i--) {
            if (prodpk.equalsIgnoreCase(selectCols.get(i))) {
                selectCols.remove(i);
            }
        }
        final IPageCache cache = this.getPageCache();
        cache.put("select", String.join(",", selectCols));
    }

    /**
     * Runs the actions that follow a successful operation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String itemKey = args.getOperateKey();
        // SPU sync runs for every submitted id that succeeded, before the overall success check
        // below, so a partly failed submit still syncs the ids that passed.
        if ("submit".equals(itemKey) && !args.getOperationResult().getSuccessPkIds().isEmpty()) {
            this.syncSpu(args.getOperationResult().getSuccessPkIds());
        }
        OperationResult result = args.getOperationResult();
        if (null != result && result.isSuccess()) {
            if (itemKey.equalsIgnoreCase("refresh") || itemKey.equalsIgnoreCase("close")) {
                return;
            }
            ArrayList<String> selectCol = new ArrayList<>();
            // Import and export need no selection. Every other successful operation, including
            // ones without a case below, goes through selectCheck, which may show a tip and which
            // rewrites the cached "select".
            if (!Arrays.asList("importdata", "exportlist", "exportlistbyselectfields", "exportlist_expt").contains(itemKey)) {
                if ("preview".equals(itemKey)) {
                    selectCol = this.selectCheck(false);
                } else {
                    selectCol = this.selectCheck(true);
                }
                if (null == selectCol || selectCol.size() < 1) {
                    return;
                }
            }
            switch (itemKey) {
                case "preview":
                    IListView listview = (IListView) this.getView();
                    Object[] productIds = listview.getSelectedRows().getPrimaryKeyValues();
                    // selectCheck(false) has ensured exactly one key, so index 0 is that product.
                    if (!previewCheck((Long) productIds[0])) {
                        return;
                    }
                    showDetailPage((Long) productIds[0]);
                    break;
                case "instock":
                    // The stock-in form needs one supplier; operateCheck shows its own tip when
                    // the products span more than one.
                    Map<String, Object> instockCheckMap = this.operateCheck();
                    if (instockCheckMap.isEmpty()) {
                        return;
                    }
                    Object supObj = instockCheckMap.get("supplier");
                    // Opens the form directly only when every product is audited; otherwise
                    // confirmCallBack opens it after the user agrees, without the supplier
                    // parameter.
                    if (!promptMessage("tblinstock")) {
                        Map<String, Object> param = new HashMap<>();
                        final String selectcols = String.join(",", selectCol);
                        param.put("allProd", selectcols);
                        param.put("supplier", supObj);
                        this.getView().showForm(BillFormUtil.assembleShowBillFormParam("ent_instock", ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, param, null));
                    }
                    break;
                case "batchimportimage":
                    final List<Long> idList = new ArrayList<>(selectCol.size());
                    for (final String str : selectCol) {
                        idList.add(Long.valueOf(str));
                    }
                    final DynamicObjectCollection dynList = QueryServiceHelper.query("ent_prodmanage", "id,supplier", new QFilter("id", "in", idList).toArray());
                    final Set<Long> supplierIds = new HashSet<>(dynList.size());
                    dynList.forEach(t -> supplierIds.add(t.getLong("supplier")));
                    // The supplier check comes before the size limit, so 101 products from one
                    // supplier are rejected for count, while two suppliers are rejected for that
                    // reason whatever the count.
                    if (supplierIds.size() > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择同一个供应商的商品。", "EntProdManageList_31", "scm-ent-formplugin", new Object[0]));
                        return;
                    } else if (idList.size() > 100) {
                        this.getView().showTipNotification(ResManager.loadKDString("选择的商品数量超过100个，请重新选择。", "EntProdManageList_32", "scm-ent-formplugin", new Object[0]));
                        return;
                    }
                    final FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("ent_importpicture");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    Map<String, Object> detailParamMap = new HashMap<>();
                    detailParamMap.put("goodsIds", idList);
                    detailParamMap.put("origin", "ent");
                    showParameter.setCustomParams(detailParamMap);
                    this.getView().showForm(showParameter);
                    break;
                case "allot":
                case "unallot":
                    this.allotAndUnallot(itemKey);
                    break;
                case "infochange":
                    prodInfoChangeOp();
                    break;
                case "addtopackege":
                    checkAddtopackege(args);
                    break;
                case "editentry":
                    // Without a break, control falls into default, which only breaks.
                    editEntryOp();
                default:
                    break;
            }
        }
    }

    /**
     * Opens the first selected product's own bill in edit mode with "editEntry" set;
     * beforeDoOperation has already rejected more than one selected row.
     */
    private void editEntryOp() {
        IListView listview = (IListView) this.getView();
        final ListSelectedRowCollection selectCol = listview.getSelectedRows();
        Object primaryKeyValue = selectCol.getPrimaryKeyValues()[0];
        Map<String, Object> params = new HashMap<>();
        params.put("editEntry", "true");
        this.getView().showForm(BillFormUtil.assembleShowBillFormParam("ent_prodmanage", ShowType.MainNewTabPage, OperationStatus.EDIT, (Long) primaryKeyValue, params, null));
    }

    /**
     * Passes the cached product ids and supplier to a new package bill. The cache keys are removed
     * first, so each set cached by checkAddtopackege is used once.
     */
    private void addPackege() {
        final String prodliststr = this.getPageCache().get("pakage_prodlist");
        Map<String, Object> param = new HashMap<>();
        param.put("allprodids", prodliststr);
        param.put("cur_supplier", this.getPageCache().get("pakage_suplier"));
        param.put("cur_suppliername", this.getPageCache().get("pakage_suppliername"));
        this.getPageCache().remove("pakage_suppliername");
        this.getPageCache().remove("pakage_suplier");
        this.getPageCache().remove("pakage_prodlist");
        this.getView().showForm(BillFormUtil.assembleShowBillFormParam("ent_packageselection", ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, param, null));
    }

    /**
     * Opens the allot or unallot form in a modal window with the selected goods ids. Precondition:
     * at least one row is selected, or trimming the trailing comma fails. afterDoOperation ensures
     * this through selectCheck.
     */
    public void allotAndUnallot(String operate) {
        BillList list = this.getView().getControl("billlistap");
        Map<String, Object> paramMap = new HashMap<>();
        Object[] primaryKeyValues = list.getSelectedRows().getPrimaryKeyValues();
        StringBuilder idStr = new StringBuilder();
        // Ids 11 and 12 become "11,12," and the trim below gives "11,12". The fee cache is cleared
        // for each id before any check, so it is cleared even when a check below stops the
        // operation.
        for (int i = 0; i < primaryKeyValues.length; i++) {
            idStr.append(primaryKeyValues[i]).append(',');
            MalFeeHandleHelper.clearRedisCacheByGoodsKey(primaryKeyValues[i].toString());
        }
        paramMap.put("goodid", idStr.substring(0, idStr.length() - 1));
        paramMap.put("operate", operate);
        // Surcharge schemes are looked up before the allot branch checks the supplier.
        DynamicObject[] surcharges = EntProdManageUtil.getSurCharge(paramMap, operate);
        if ("allot".equals(operate)) {
            // Only allot needs a single supplier; its id is passed to the form so the schemes can
            // be matched to it.
            Map<String, Object> checkResult = this.operateCheck();
            if (checkResult.isEmpty()) {
                return;
            }
            Object supplierObj = checkResult.get("supplier");
            if (surcharges.length <= 0) {
                this.getView().showConfirm(ResManager.loadKDString("请先维护附加费方案。", "EntProdManageList_24", "scm-ent-formplugin", new Object[0]), MessageBoxOptions.OK);
                return;
            }
            paramMap.put("supplier", supplierObj);
            this.getView().showForm(
                    BillFormUtil.assembleShowDynamicFormParam("ent_prodmanageallot", paramMap, new CloseCallBack(this, ALLOTCALLBACK), ShowType.Modal));
        } else {
            // Unallot stops when the selected goods have no surcharge.
            if (surcharges.length <= 0) {
                this.getView().showConfirm(ResManager.loadKDString("当前所选商品无附加费，无需取消。", "EntProdManageList_25", "scm-ent-formplugin", new Object[0]), MessageBoxOptions.OK);
                return;
            }
            this.getView().showForm(
                    BillFormUtil.assembleShowDynamicFormParam("ent_prodmanageallot", paramMap, new CloseCallBack(this, UNALLOTCALLBACK), ShowType.Modal));
        }
    }

    /**
     * Writes the SKUs of the submitted products back to their SPUs. When the service returns a
     * "msg" entry, the entry is a StringBuilder with the failure details, which are shown to the
     * user.
     */
    private void syncSpu(final List<Object> prodIds) {
        final EntProdManageAuditService entProdManageAuditService = new EntProdManageAuditServiceImpl();
        final List<Sku> skus = initSKu(prodIds);
        final Map<String, Object> res = entProdManageAuditService.writeBackSpu(skus);
        if (res.get("msg") != null) {
            final StringBuilder msg = (StringBuilder) res.get("msg");
            this.getView().showMessage(ResManager.loadKDString("商品关联SPU失败。", "EntProdRequestEdit_20", "scm-ent-formplugin", new Object[0]), msg.toString(), MessageTypes.Default);
        }
    }

    /**
     * Builds one Sku per product whose SPU number is neither null nor a single space; other
     * products are left out of the list. The query joins the attribute entries, so a product has
     * one row per attribute.
     */
    private List<Sku> initSKu(final List<Object> prodIds) {
        final QFilter qFilter = new QFilter("id", "in", prodIds);
        qFilter.and("spunumber", "is not null", " ").and("spunumber", "!=", " ");
        final Map<Long, Sku> skuIdAndSku = new HashMap<>(prodIds.size() * 2);
        try (DataSet rows = QueryServiceHelper.queryDataSet(this.getPluginName(), "ent_prodmanage",
                "id,number,spunumber,createorg,supplier," +
                        "prodattributeentry.prodattribute.attributetype,prodattributeentry.prodattributevalue", qFilter.toArray(), null)) {
            for (Row row : rows) {
                // Rows are merged by product id, so the header fields are set again on every row
                // of the same product with the same values.
                Sku sku = skuIdAndSku.computeIfAbsent(row.getLong("id"), k -> new Sku());
                sku.setId(row.getLong("id"));
                sku.setCreateOrg(row.getLong("createorg"));
                sku.setNumber(row.getString("number"));
                sku.setSpu(row.getString("spunumber"));
                sku.setSupplier(row.getLong("supplier"));
                final Set<Long> baseAttributeValues = sku.getBaseAttributeValues() != null ? sku.getBaseAttributeValues() : new HashSet<>();
                final Set<Long> saleAttributeValues = sku.getSaleAttributeValues() != null ? sku.getSaleAttributeValues() : new HashSet<>();
                // Type "1" values go to the base set and type "2" to the sale set; other types are
                // ignored. Example: rows of types 1, 2 and 2 give one base value and two sale
                // values.
                if ("1".equals(row.getString("prodattributeentry.prodattribute.attributetype"))) {
                    baseAttributeValues.add(row.getLong("prodattributeentry.prodattributevalue"));
                } else if ("2".equals(row.getString("prodattributeentry.prodattribute.attributetype"))) {
                    saleAttributeValues.add(row.getLong("prodattributeentry.prodattributevalue"));
                }
                sku.setBaseAttributeValues(baseAttributeValues);
                sku.setSaleAttributeValues(saleAttributeValues);
            }
        }
        return new ArrayList<>(skuIdAndSku.values());
    }

    /**
     * Handles the close of the allot and unallot forms: it shows success only when the returned
     * "success" is the text "true", then refreshes the list either way. Without return data, allot
     * falls into the unallot case, whose null check also skips everything.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case ALLOTCALLBACK:
                if (null != closedCallBackEvent.getReturnData()) {
                    final Map<?, ?> returnData = (Map<?, ?>) closedCallBackEvent.getReturnData();
                    if (null != returnData.get("success") && returnData.get("success").equals("true")) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("分配成功。", "EntProdManageList_26", "scm-ent-formplugin", new Object[0]));
                    }
                    final IListView listview = (IListView) this.getView();
                    listview.refresh();
                    break;
                }
            case UNALLOTCALLBACK:
                if (null != closedCallBackEvent.getReturnData()) {
                    final Map<?, ?> returnData = (Map<?, ?>) closedCallBackEvent.getReturnData();
                    if (null != returnData.get("success") && returnData.get("success").equals("true")) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("取消分配成功。", "EntProdManageList_27", "scm-ent-formplugin", new Object[0]));
                    }
                    final IListView listview = (IListView) this.getView();
                    listview.refresh();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns PermissionServiceHelper's permission check result for the current user in the ent
     * app, on the given bill type, permission item and org.
     */
    private int checkHasPermission(String billtype, String permitem, Long orgid) {
        String appId = AppMetadataCache.getAppInfo("ent").getId();
        return PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), orgid, appId, billtype, permitem);
    }

}

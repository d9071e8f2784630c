/*
 * Drives a tree-style product list that changes its filter panel, columns and toolbar according to
 * the mall version flag from MalOrderUtil.getDefaultMalVersion(). It also routes the upload,
 * download, price-adjust and protocol-relation operations. Before an upload or download, the
 * selected product-pool ids are packed into the operation option as a comma-separated string.
 * Upload also caches the selected ids and the first row's supplier in the page cache. When an
 * operation succeeds only in part, the successful keys are cached and the user is asked to
 * confirm; on Yes the operation is run again on those keys alone. Relating a protocol opens a
 * protocol lookup, then re-invokes upload with the chosen protocol id, which afterDoOperation
 * passes on to the product request form.
 */
package kd.scm.ent.formplugin.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.parent.TreeListBuildTreePlugin;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OpenFormUtil;

public class EntProdManageProdPoolList extends TreeListBuildTreePlugin { // NOSONAR

    /**
     * Callback ids and page-cache keys shared by the handlers below; the keys tie a value written
     * in one event to a read in a later one.
     */
    private static final String RELATE_PROTOCOL_CONFIRM = "relateProtocolConfirm";
    private static final String OPEN_PROTOCOL_F7_CALL_BACK = "openProtocolF7CallBack";
    /**
     * Page-cache key for the comma-joined product-pool ids that uploadOp writes and
     * afterDoOperation reads; it is also used as a form parameter name.
     */
    public static final String CACHE_ALL_PROD = "allProd";
    public static final String CACHE_PROD_POOL_IDS = "prodPoolIds";
    public static final String CACHE_SUPPLIER = "supplier";
    /**
     * Page-cache key holding the JSON set of successful primary keys from a partly failed upload
     * or download, read back in confirmCallBack.
     */
    private static final String UPDOWNLOAD_SUCCESS_PKS = "updownload_success_pks";
    private static final String OP_UPLOAD = "upload";
    private static final String OP_DOWNLOAD = "download";
    /**
     * Option variable set only by protocolF7CallBack; an upload carrying it skips the
     * partial-success confirm and forwards the protocol id to the request form.
     */
    private static final String OPTION_PROTOCOL_ID = "protocolId";

    /**
     * Removes filter fields that do not apply to the current mall version, both from the common
     * filter row and from the scheme filter fields.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
        // 过滤面板内置字段隐藏
        hideFilterColumn(args.getCommonFilterColumns(), getHideCommonColumn(defaultMalVersion));
        // 过滤面板自定义字段隐藏
        hideFilterColumn(args.getSchemeFilterColumns(), getHideSchemeColumn(defaultMalVersion));
    }

    /**
     * Old version hides the protocol-product flag; new version hides the plain mall-status field
     * instead, so exactly one key is returned either way.
     */
    private Set<String> getHideCommonColumn(boolean isMalNewVersion) {
        Set<String> hideColumnsKey = new HashSet<>(8);

        if (!isMalNewVersion) {
            hideColumnsKey.add("isprotocolprod");
        } else {
            hideColumnsKey.add("mallstatus");
        }

        return hideColumnsKey;
    }

    /**
     * The scheme filter uses the dotted key for the old mall status, so the old-version set hides
     * three keys and the new-version set hides one.
     */
    private Set<String> getHideSchemeColumn(boolean isMalNewVersion) {
        Set<String> hideColumnsKey = new HashSet<>(8);

        if (!isMalNewVersion) {
            hideColumnsKey.add("prodpool.mallstatus");
            hideColumnsKey.add("isprotocolprod");
            hideColumnsKey.add("barcode");
        } else {
            hideColumnsKey.add("mallstatus");
        }

        return hideColumnsKey;
    }


    /**
     * Uses the iterator's remove so entries can be dropped while walking the list; names not found
     * in the set are left untouched.
     */
    private void hideFilterColumn(List<FilterColumn> filterColumns, Set<String> hideCommonColumn) {
        Iterator<FilterColumn> iterator = filterColumns.iterator();

        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            String fieldName = filterColumn.getFieldName();

            if (hideCommonColumn.contains(fieldName)) {
                iterator.remove();
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        malVersionView(args);
    }

    /**
     * Applies three key sets to every ListColumn: fixed first, then hide, then show. A key in both
     * the hide and the show set therefore ends up visible, because setVisible(1) runs last.
     * Columns that are not ListColumn instances are skipped.
     */
    private void malVersionView(BeforeCreateListColumnsArgs args) {
        boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();

        Set<String> hideColumns = malVersionHideColumns(defaultMalVersion);
        Set<String> showColumns = malVersionShowColumns(defaultMalVersion);
        Set<String> fixedColumns = malVersionFixedColumns(defaultMalVersion);

        List<IListColumn> listColumns = args.getListColumns();

        for (IListColumn listColumn : listColumns) {
            if (listColumn instanceof ListColumn) {
                String listFieldKey = listColumn.getListFieldKey();

                if (fixedColumns.contains(listFieldKey)) {
                    ((ListColumn) listColumn).setFixed(true);
                }

                if (hideColumns.contains(listFieldKey)) {
                    listColumn.setVisible(0);
                }

                if (showColumns.contains(listFieldKey)) {
                    listColumn.setVisible(1);
                }
            }
        }
    }

    /**
     * Freezing number, name and thumbnail happens only in the new version; the old version returns
     * an empty set, so no column is fixed.
     */
    private Set<String> malVersionFixedColumns(boolean isNewMalVersion) {
        Set<String> fixedColumns = new HashSet<>(16);

        if (isNewMalVersion) {
            // 固定冻结列
            fixedColumns.add("number");
            fixedColumns.add("name");
            fixedColumns.add("thumbnail");
        }

        return fixedColumns;
    }

    /**
     * In the old version the hidden keys are the new-style prodpool/protocol columns. In the new
     * version the set is replaced wholesale by the caller-supplied "hideFields" JSON; if that
     * parameter is absent the set stays empty and nothing is hidden.
     */
    private Set<String> malVersionHideColumns(boolean isNewMalVersion) {
        Set<String> hideColumns = new HashSet<>(16);

        if (!isNewMalVersion) {
            // 隐藏旧版自定义字段
            hideColumns.add("isprotocolprod");
            // 隐藏旧版内置字段
            // 供应商
            hideColumns.add("supplier.name");
            // 商品状态
            hideColumns.add("prodpool.mallstatus");
            // 销售状态
            hideColumns.add("prodpool.salestatus");

            // 含税价
            hideColumns.add("prodpool.taxprice");

            // 价格生效日期
            hideColumns.add("prodpool.priceeffectdate");
            // 价格失效日期
            hideColumns.add("prodpool.priceinvaliddate");
            // 生效状态
            hideColumns.add("prodpool.effectstatus");

            // 关联协议
            hideColumns.add("protocol.protocolname");
            // 协议状态
            hideColumns.add("protocol.protocolstatus");

            // 起订量
            hideColumns.add("prodpool.minorderqty");
            // 采购提前期
            hideColumns.add("prodpool.leadtime");
            // 条形码
            hideColumns.add("barcode");

            // 采购方案
            hideColumns.add("prodpool.purplan.name");
        } else {
            // 如果是新版，则使用传入的隐藏参数
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            // The custom parameter must be a JSON string that deserialises to a set of column
            // keys, because the value is cast to String before parsing.
            Object hideFieldJson = customParams.get("hideFields");
            if (hideFieldJson != null) {
                hideColumns = (Set<String>) SerializationUtils
                        .fromJsonString((String) hideFieldJson, Set.class);
            }
        }

        return hideColumns;
    }

    /**
     * Old version only: these unprefixed keys are forced visible. They differ from the prefixed
     * "prodpool." keys hidden above, so the two sets do not collide. The new version returns an
     * empty set.
     */
    private Set<String> malVersionShowColumns(boolean isNewMalVersion) {
        Set<String> showColumns = new HashSet<>(16);

        if (!isNewMalVersion) {
            // 含税价
            showColumns.add("taxprice");
            // 显示商品状态
            showColumns.add("mallstatus");
            // 附加费名称
            showColumns.add("surchargename");
            // 附加费
            showColumns.add("surchargeamount");
        }

        return showColumns;
    }

    /**
     * Replaces the standard org lookup in the filter panel with the ent_orgselect page, restricted
     * to purchasing orgs through the orgType parameter.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        if ("bos_org".equals(args.getRefEntityId())) {
            Map<String, Object> paramMap = new HashMap<>(8);
            paramMap.put("orgType", "purorg");
            OpenFormUtil.openDynamicPage(this.getView(), "ent_orgselect", ShowType.Modal, paramMap,
                new CloseCallBack(this, "orgclose"));
            // Cancelling stops the platform's own F7 from opening on top of the custom modal page.
            args.setCancel(true);
        }
    }

    /**
     * In the old mall version the toolbar items for protocol relation, image import, info change,
     * entry edit and add-to-package are hidden after data binding.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (!MalOrderUtil.getDefaultMalVersion()) {
            getView().setVisible(Boolean.FALSE, "tblrelateprotocol", "tblimportimage", "bar_infochange",
                "tbledtientry", "btnaddtopackege");
        }
    }

    /**
     * Runs before the operation executes, so the option variables and page cache written here are
     * visible to the operation and to afterDoOperation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        switch (operateKey) {
            case OP_UPLOAD:
                // An empty set means no filtering, so every selected row contributes its
                // product-pool id.
                setOpParam(operate.getOption(), new HashSet<>());
                uploadOp();
                break;
            case OP_DOWNLOAD:
                setOpParam(operate.getOption(), new HashSet<>());
                break;
            // The adjustOp checks can cancel the operation by setting the cancel flag on args.
            case "adjprice":
                adjustOp(args);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the selected product-pool ids as one comma-joined string, e.g. ids 11 and 33 give
     * "11,33"; getProdPoolIdsFromOption splits it back.
     */
    private void setOpParam(OperateOption option, Set<Object> validateSuccessGoodsIds) {
        List<String> selectedProdPoolIds = getSelectedProdPoolIds(validateSuccessGoodsIds);
        option.setVariableValue("selectedProdPoolIds", StringUtils.join(selectedProdPoolIds.toArray(), ","));
    }

    /**
     * Re-queries the rows selected in billlistap and collects each row's protocolentry.prodpool
     * id. When validateSuccessGoodsIds is non-empty, only rows whose primary key is in it are
     * kept. For example, with rows 1, 2, 3 and the set {1, 3}, the ids from rows 1 and 3 are
     * returned. Rows without a product pool are skipped.
     */
    private List<String> getSelectedProdPoolIds(Set<Object> validateSuccessGoodsIds) {
        BillList billList = this.getControl("billlistap");
        QueryResult queryResult = billList.queryDataBySelectedRows(billList.getSelectedRows());
        DynamicObjectCollection col = queryResult.getCollection();

        List<String> selectedProdPoolIds = new ArrayList<>(col.size());

        for (DynamicObject selectedRowDyn : col) {
            if (!ObjectUtils.isEmpty(validateSuccessGoodsIds)
                    && !validateSuccessGoodsIds.contains(selectedRowDyn.getPkValue())) {
                continue;
            }

            DynamicObject prodPoolDyn = selectedRowDyn.getDynamicObject("protocolentry.prodpool");
            if (prodPoolDyn != null) {
                selectedProdPoolIds.add(prodPoolDyn.getString("id"));
            }
        }

        return selectedProdPoolIds;
    }

    /**
     * 上架前缓存所选商品和供应商
     */
    private void uploadOp() {
        // 获取选中的商品
        IListView listview = (IListView) getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        BillList billList = this.getControl("billlistap");
        QueryResult queryResult = billList.queryDataBySelectedRows(selectedRows);
        DynamicObjectCollection queryResultCollection = queryResult.getCollection();

        List<String> prodPoolIdList = new ArrayList<>(queryResultCollection.size());

        for (DynamicObject dynamicObject : queryResultCollection) {
            DynamicObject prodPoolDyn = dynamicObject.getDynamicObject("protocolentry.prodpool");
            if (prodPoolDyn != null) {
                prodPoolIdList.add(prodPoolDyn.getString("id"));
            }
        }

        // Only the first row's supplier is cached; afterUploadOp passes it to the request form as
        // the supplier of the whole selection.
        Long supplierId = queryResultCollection.get(0).getLong("supplier_id");

        String selectCols = String.join(",", prodPoolIdList);
        // 将所有选中的商品id放入缓存
        this.getPageCache().put(CACHE_ALL_PROD, selectCols);
        // 将所选供应商放入缓存
        this.getPageCache().put(CACHE_SUPPLIER, String.valueOf(supplierId));
    }

    /**
     * 打开商品下架申请单
     */
    private void downloadToProdRequest(List<Object> prodPoolIds) {
        // 传入所有选中的记录
        Map<String, Object> params = new HashMap<>(8);
        // The biztype parameter tells ent_prodrequest to open as a download request.
        params.put("biztype", "download");

        // The same joined string is sent under both the allProd and prodPoolIds parameter names.
        String prodPoolIdStr = prodPoolIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        params.put(CACHE_ALL_PROD, prodPoolIdStr);
        params.put(CACHE_PROD_POOL_IDS, prodPoolIdStr);

        this.getView().showForm(BillFormUtil.assembleShowBillFormParam("ent_prodrequest",
            ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, params, null));
    }

    /**
     * Gathers the selected products and validates them. On success it opens a new ent_pricerequest
     * tab with the distinct product-pool ids as a JSON array and the first row's supplier.
     * Cancelling here stops the adjprice operation itself.
     */
    private void adjustOp(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection prodDynColl = querySelectedProdDynColl();

        // querySelectedProdDynColl returns an empty collection when nothing is selected, which
        // lands in this branch.
        if (prodDynColl.isEmpty()) {
            this.getView().showTipNotification(
                ResManager.loadKDString(
                    "请至少选择一件商品。", "EntProdManageList_3",
                    "scm-ent-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        if (!adjustValid(prodDynColl)) {
            args.setCancel(true);
            return;
        }

        // A set removes duplicates, for example when two entries point at the same product pool.
        Set<Long> prodPoolIdSet = new HashSet<>(prodDynColl.size());
        prodDynColl.forEach(prodDyn -> prodPoolIdSet.add(prodDyn.getLong("prodpool")));

        Map<String, Object> param = new HashMap<>();
        param.put("prodPoolIdSet", SerializationUtils.toJsonString(prodPoolIdSet));
        // adjustValid has already confirmed that every row shares one supplier, so the first row's
        // supplier stands for all of them.
        param.put("supplier", prodDynColl.get(0).getLong("supplier"));

        this.getView().showForm(BillFormUtil.assembleShowBillFormParam("ent_pricerequest",
            ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, param, null));
    }

    /**
     * Validates the rows in order and stops at the first failure, showing a tip for it: mixed
     * suppliers, a protocol status other than the two accepted ones, mixed approval orgs, or a
     * product not yet audited. It then looks up unconfirmed price requests that already contain
     * any of the product pools, and lists all such conflicts in one message.
     */
    private boolean adjustValid(DynamicObjectCollection prodDynColl) {
        String auditOrgId = "";
        String supplier = "";
        Set<Long> prodPoolIdSet = new HashSet<>(prodDynColl.size());

        for (DynamicObject prodDyn : prodDynColl) {
            String supplierId = prodDyn.getString("supplier");

            // The first non-blank supplier becomes the reference. With suppliers "100", "100",
            // "200", the third row fails the comparison.
            if (StringUtils.isBlank(supplier)) {
                supplier = supplierId;
            } else if (!supplier.equals(supplierId)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString(
                        "此处一次只能对一家供应商的内容进行操作。", "EntProdManageList_28",
                        "scm-ent-formplugin", new Object[0]));
                return false;
            }

            String protocolStatus = prodDyn.getString("protocolstatus");

            // A blank protocol status (no protocol) passes. Otherwise only "A" or "B" are
            // accepted, the statuses the message describes as not yet effective or in effect.
            if (StringUtils.isNotBlank(protocolStatus)
                && !"A".equals(protocolStatus)
                && !"B".equals(protocolStatus)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString(
                        "仅支持对未生效或生效中的协议商品进行调价。",
                        "EntProdManageProdPoolList_15",
                        "scm-ent-formplugin", new Object[0]));
                return false;
            }

            // Same reference pattern as the supplier: the first non-blank approval org is kept and
            // each later row must match it.
            String auditOrg = prodDyn.getString("auditorg");
            if (StringUtils.isBlank(auditOrgId)) {
                auditOrgId = auditOrg;
            } else if (!auditOrgId.equals(auditOrg)) {
                this.getView()
                    .showTipNotification(
                        ResManager
                            .loadKDString(
                                "提交调价申请的商品对应的审批单位需相同。",
                                "EntProdManageProdPoolList_16",
                                "scm-ent-formplugin", new Object[0]));
                return false;
            }

            // 校验商品状态是否为已审核状态
            String status = prodDyn.getString("status");
            if (!BillStatusEnum.AUDIT.getVal().equals(status)) {
                getView()
                        .showTipNotification(
                                ResManager
                                        .loadKDString(
                                                "仅支持对已审核的商品进行调价。",
                                                "EntProdManageProdPoolList_32",
                                                "scm-ent-formplugin", new Object[0]));
                return false;
            }
            // Collected only for rows that passed every check; it feeds the pending-request query
            // below.
            prodPoolIdSet.add(prodDyn.getLong("prodpool"));
        }

        // Matches price requests whose entries reference any selected product pool and whose
        // cfmstatus is "A"; the message text calls these pending approval.
        QFilter qFilter = new QFilter("entryentity.prodpool", "in", prodPoolIdSet);
        qFilter.and(new QFilter("cfmstatus", "=", "A"));
        DynamicObjectCollection priceRequestDynColl =
                QueryServiceHelper.query("ent_pricerequest",
                        "id,cfmstatus,entryentity.goods.number goods,entryentity.prodpool.protocol.billno protocol",
                        qFilter.toArray());

        StringBuilder sb = new StringBuilder();
        for (DynamicObject priceRequestDyn : priceRequestDynColl) {
            String prodNumber = priceRequestDyn.getString("goods");
            // A request line with no protocol gets the short message naming only the goods;
            // otherwise both the goods number and the protocol bill number are reported.
            if (priceRequestDyn.getString("protocol") == null) {
                sb.append(String.format(
                        ResManager
                                .loadKDString(
                                        "商品“%1$s”有待审批的调价申请，不能再次提起调价申请。",
                                        "EntProdManageProdPoolList_28",
                                        "scm-ent-formplugin", new Object[0]),
                        prodNumber)).append("\n");
                continue;
            }

            sb.append(String.format(
                    ResManager
                            .loadKDString(
                                    "存在待审批的调价申请，不能再次提起调价申请。商品编码：%1$s，协议编码：%2$s。",
                                    "EntProdManageProdPoolList_18",
                                    "scm-ent-formplugin", new Object[0]),
                    prodNumber, priceRequestDyn.getString("protocol"))).append("\n");
        }

        // One or more conflict lines block the adjustment; all are shown together in one message
        // box.
        if (sb.length() > 0) {
            getView()
                    .showMessage(
                            ResManager
                                    .loadKDString(
                                            "所选商品不符合规则。",
                                            "EntProdManageProdPoolList_19",
                                            "scm-ent-formplugin", new Object[0]),
                            String.valueOf(sb),
                            MessageTypes.Default);
            return false;
        }

        return true;
    }

    /**
     * Handles results in two stages. First, an upload or download that is not from protocol
     * relation is checked for partial success. Then any successful operation is routed to its
     * follow-up: the request form for upload, the protocol lookup for relateprotocol, and the
     * download handling for download.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        OperationResult result = args.getOperationResult();
        String key = args.getOperateKey();
        AbstractOperate source = (AbstractOperate) args.getSource();

        // Uploads started by protocolF7CallBack carry the protocol id variable and bypass this
        // partial-success handling.
        if (result != null && (OP_UPLOAD.equals(key) || OP_DOWNLOAD.equals(key))
                && !source.getOption().containsVariable(OPTION_PROTOCOL_ID)) {

            // A full success, or a failure with no successful keys, is handed to CommonUtil.check.
            // Only a mix of successes and failures reaches the confirm branch.
            if (result.isSuccess() || result.getSuccessPkIds().size() <= 0) {
                CommonUtil.check(result);
            } else {
                // The platform's own result message is suppressed; the confirm dialog shows the
                // error details instead.
                result.setShowMessage(false);
                ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(key, this);
                // The successful keys must be cached before showConfirm, because confirmCallBack
                // runs in a later request and reads them back from the page cache.
                this.getPageCache().put(UPDOWNLOAD_SUCCESS_PKS, SerializationUtils.toJsonString(result.getSuccessPkIds()));
                String msg = ResManager.loadKDString("存在部分无法上架或下架的商品，是否忽略这些商品？",
                    "EntProdManageProdPoolList_30", "scm-ent-formplugin", new Object[0]);
                this.getView().showConfirm(msg, ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo()), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBack);
                return;
            }
        }

        if (null != result && result.isSuccess()) {
            // Refresh and close need no follow-up, so they return before the switch.
            if (key.equalsIgnoreCase("refresh") || key.equalsIgnoreCase("close")) {
                return;
            }

            switch (key) {
                case OP_UPLOAD: {
                    String allProd = this.getPageCache().get(CACHE_ALL_PROD);
                    long protocolId = 0L;

                    // A protocol id exists only when the upload came from the protocol lookup; a
                    // blank value leaves it at 0, which afterUploadOp treats as no protocol.
                    if (source.getOption().containsVariable(OPTION_PROTOCOL_ID)) {
                        String protocolIdStr = source.getOption().getVariableValue(OPTION_PROTOCOL_ID);

                        if (StringUtils.isNotBlank(protocolIdStr)) {
                            protocolId = Long.parseLong(protocolIdStr);
                        }
                    }

                    afterUploadOp(allProd, protocolId);
                    break;
                }
                case "relateprotocol":
                    relateProtocolOp();
                    break;
                // The ids come from the option variable written in beforeDoOperation, not from the
                // list's current selection.
                case OP_DOWNLOAD: {
                    List<Object> prodPoolIds = getProdPoolIdsFromOption(source.getOption());
                    afterDownloadOp(prodPoolIds);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The old mall version takes products down directly on ent_prodpool; the new version opens a
     * download request form instead.
     */
    private void afterDownloadOp(List<Object> prodPoolIds) {
        if (!MalOrderUtil.getDefaultMalVersion()) {
            downloadOp(prodPoolIds);
        } else {
            downloadToProdRequest(prodPoolIds);
        }
    }

    /**
     * Splits the "selectedProdPoolIds" variable back into Long ids, e.g. "11,33" gives [11, 33]. A
     * blank or missing value gives an empty list. Each piece goes through Long.valueOf, so the
     * string must hold only comma-separated numbers.
     */
    private List<Object> getProdPoolIdsFromOption(OperateOption option) {
        List<Object> res = new ArrayList<>(64);

        String prodPoolIdsStr = option.getVariableValue("selectedProdPoolIds");

        if (StringUtils.isNotBlank(prodPoolIdsStr)) {
            String[] prodPoolIdArr = prodPoolIdsStr.split(",");
            for (String prodPoolId : prodPoolIdArr) {
                res.add(Long.valueOf(prodPoolId));
            }
        }

        return res;
    }

    /**
     * 上架后处理
     */
    private void afterUploadOp(String prodPoolIdsStr, long protocolId) {
        // 传入所有选中的记录
        Map<String, Object> param = new HashMap<>(8);

        // An empty id string opens nothing. The supplier comes from the page cache that uploadOp
        // filled earlier.
        if (StringUtils.isNotEmpty(prodPoolIdsStr)) {
            param.put(CACHE_ALL_PROD, prodPoolIdsStr);
            String supplierId = this.getPageCache().get(CACHE_SUPPLIER);
            if (StringUtils.isNotEmpty(supplierId)) {
                param.put("supplier", Long.valueOf(supplierId));
            }
            // Zero stands for no protocol, so the protocolIds parameter is sent only for uploads
            // from the protocol lookup.
            if (protocolId != 0L) {
                param.put("protocolIds", Collections.singletonList(protocolId));
            }
            this.getView().showForm(BillFormUtil.assembleShowBillFormParam("ent_prodrequest",
                ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, param, null));
        }
    }

    /**
     * Runs after a successful relateprotocol operation. It re-reads the selected products by
     * header id and checks that the selection is non-empty, that the user has protocol query
     * permission, that every product is audited and that all share one supplier. It also checks
     * that no selected product pool already has a protocol. Only then is the supplier cached and
     * the protocol lookup opened.
     */
    private void relateProtocolOp() {
        // 查询被选中的商品
        DynamicObjectCollection prodDynColl = queryProdDynCollByPKId();
        // An empty result means the selected rows no longer exist, so the user is asked to
        // refresh.
        if (prodDynColl.isEmpty()) {
            this.getView().showTipNotification(
                ResManager.loadKDString(
                    "数据已更新，请刷新后再次选择。", "EntProdManageList_30",
                    "scm-ent-formplugin", new Object[0]));
            return;
        } else if (!checkHasProtocolViewPermission()) {
            return;
        }

        // 所选商品的供应商
        String supplier = "";

        // Checks stop at the first product that is unaudited or whose supplier differs from the
        // first one seen.
        for (DynamicObject prodDyn : prodDynColl) {
            if (!BillStatusEnum.AUDIT.getVal().equals(prodDyn.getString("status"))) {
                this.getView().showTipNotification(ResManager.loadKDString(
                    "商品还未审核，不允许关联商城协议。", "EntProdManageProdPoolList_14",
                    "scm-ent-formplugin", new Object[0]));
                return;
            }

            if (StringUtils.isBlank(supplier)) {
                supplier = prodDyn.getString("supplier");
            } else if (!supplier.equals(prodDyn.getString("supplier"))) {
                this.getView().showTipNotification(
                    ResManager.loadKDString(
                        "仅支持对同一个供应商的商品关联无清单协议。", "EntProdManageProdPoolList_29",
                        "scm-ent-formplugin", new Object[0]));
                return;
            }
        }

        // 已经关联协议的商品不允许再次关联
        List<String> selectedProdPoolIds = getSelectedProdPoolIds(new HashSet<>());
        // The ids are parsed from strings, so each must be numeric; duplicates collapse in the
        // set.
        Set<Long> selectedProdPoolIdSet = selectedProdPoolIds.stream().map(Long::valueOf).collect(Collectors.toSet());

        // A product pool counts as already related when protocol.id is non-zero.
        QFilter filter = new QFilter("id", "in", selectedProdPoolIdSet)
                .and("protocol.id", "!=", 0);

        Set<String> relatedProtocolGoodsNumbers = new HashSet<>(selectedProdPoolIds.size());

        // The DataSet is closed by try-with-resources after its rows have been read.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pmm_prodpool",
                "id,goods.number,protocol.id", filter.toArray(), null)) {
            for (Row row : dataSet) {
                relatedProtocolGoodsNumbers.add(row.getString("goods.number"));
            }
        }

        if (!relatedProtocolGoodsNumbers.isEmpty()) {
            String msg = ResManager.loadKDString("商品（编码：{0}）已关联协议，请重新选择。",
                    "EntProdManageProdPoolList_31", "scm-ent-formplugin",
                    new Object[]{StringUtils.join(relatedProtocolGoodsNumbers.toArray(), "，")});
            this.getView().showTipNotification(msg);
            return;
        }

        // The supplier goes through the page cache because openProtocolF7 reads it from there to
        // build its filter.
        this.getPageCache().put("relateSupplier", supplier);

        openProtocolF7();
    }

    private void openProtocolF7() {
        IFormView view = this.getView();
        String relateSupplier = this.getPageCache().get("relateSupplier");

        // Limits the lookup to protocols whose party B is the cached supplier, whose protocol
        // status is "A" or "B", that are audited and have confirm status "C". Long.valueOf needs
        // the cached supplier to be a numeric id.
        QFilter protocolQFilter = new QFilter("partyb", "=", Long.valueOf(relateSupplier));
        protocolQFilter.and(new QFilter("protocolstatus", "=", "A")
                .or("protocolstatus", "=", "B"));
        protocolQFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));
        protocolQFilter.and(new QFilter("confirmstatus", "=", "C"));
        // 仅无清单协议
        protocolQFilter.and(new QFilter("entryentity", "=", null));

        // Opens ent_priceprotocol_bd in the bos_listf7 lookup list as a 960 by 580 modal with a
        // single choice. The close callback id routes the choice to protocolF7CallBack.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setLookUp(true);
        listShowParameter.getListFilterParameter().setFilter(protocolQFilter);
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("ent_priceprotocol_bd");
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, OPEN_PROTOCOL_F7_CALL_BACK));
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        view.showForm(listShowParameter);
    }

    /**
     * Runs download on ent_prodpool with the product-pool ids, with "ishasright" set true and
     * "isStrict" set false. On failure it joins every error message and titles the box as a
     * partial or total failure, depending on whether any key succeeded. Only on full success is
     * the list refreshed.
     */
    private boolean downloadOp(List<Object> prodPoolIdList) {
        // 执行下架操作
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        OperationResult operationResult = OperationServiceHelper.executeOperate(OP_DOWNLOAD, "ent_prodpool",
                prodPoolIdList.toArray(new Object[0]), option);
        if (!operationResult.isSuccess()) {
            StringBuilder messageError = new StringBuilder();
            operationResult.getAllErrorOrValidateInfo()
                    .forEach(row -> messageError.append(row.getMessage()).append("\n\t"));
            if (operationResult.getSuccessPkIds().size() > 0) {
                getView().showMessage(ResManager.loadKDString("部分商品下架失败。", "EntProdManageProdPoolList_5", "scm-ent-formplugin",
                                new Object[0]),
                        messageError.toString(), MessageTypes.Default);
            } else {
                getView().showMessage(ResManager.loadKDString("下架失败", "EntProdManageProdPoolList_6", "scm-ent-formplugin",
                        new Object[0]), messageError.toString(), MessageTypes.Default);
            }
            return false;
        }
        BillList billList = this.getControl("billlistap");

        billList.refresh();
        return true;
    }

    /**
     * Returns the selected products. When entry keys are present and the first is non-null, the
     * query filters on protocolentry.id so that only the chosen entries return. Otherwise it
     * filters on header ids, which returns every entry of each header.
     */
    private DynamicObjectCollection querySelectedProdDynColl() {
        IListView listview = (IListView) getView();
        ListSelectedRowCollection selectCol = listview.getSelectedRows();
        if (selectCol.isEmpty()) {
            // 无选中记录时不往下执行
            return new DynamicObjectCollection();
        }

        Object[] entryPrimaryKeyValues = selectCol.getPrimaryKeyValues();

        QFilter qFilter = new QFilter("id", "in", entryPrimaryKeyValues);

        if (selectCol.getEntryPrimaryKeyValues().length > 0 && selectCol.getEntryPrimaryKeyValues()[0] != null) {
            entryPrimaryKeyValues = selectCol.getEntryPrimaryKeyValues();
            qFilter = new QFilter("protocolentry.id", "in", entryPrimaryKeyValues);
        }

        // The aliases (prodpool, auditorg, protocolstatus and so on) are the field names that
        // adjustOp and adjustValid read.
        return QueryServiceHelper.query("ent_prodmanage", "id,supplier,status,"
                        + "protocolentry.prodpool.id prodpool,"
                        + "protocolentry.prodpool.mallstatus mallstatus,"
                        + "protocolentry.prodpool.auditorg auditorg,"
                        + "protocolentry.protocol.id protocol,"
                        + "protocolentry.protocol.protocolstatus protocolstatus",
                qFilter.toArray());
    }

    /**
     * Always filters on header ids, so every protocol entry of a selected product comes back, even
     * if only one entry row was selected.
     */
    private DynamicObjectCollection queryProdDynCollByPKId() {
        IListView listview = (IListView) getView();
        ListSelectedRowCollection selectCol = listview.getSelectedRows();
        Object[] primaryKeyValues = selectCol.getPrimaryKeyValues();

        return QueryServiceHelper.query("ent_prodmanage", "id,supplier,status,"
                        + "protocolentry.prodpool.id prodpool,"
                        + "protocolentry.prodpool.mallstatus mallstatus,"
                        + "protocolentry.prodpool.auditorg auditorg,"
                        + "protocolentry.protocol.id protocol,"
                        + "protocolentry.protocol.protocolstatus protocolstatus",
                new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
    }

    /**
     * Handles the Yes answer to the partial-success confirm. It rebuilds the option from only the
     * cached successful keys and runs the same operation on ent_prodmanage for those keys. It then
     * continues with the usual follow-up: the request form for upload, the download handling for
     * download.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();

        // No or a closed dialog does nothing, so the failed and successful keys alike are left as
        // they are.
        if (messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            if (OP_UPLOAD.equals(callBackId) || OP_DOWNLOAD.equals(callBackId)) {
                Set<Object> updownloadSuccessPks = (Set<Object>) SerializationUtils
                        .fromJsonString(this.getPageCache().get(UPDOWNLOAD_SUCCESS_PKS), Set.class);

                OperateOption operateOption = OperateOption.create();
                // Passing the successful keys filters the selected rows, so only their
                // product-pool ids go into "selectedProdPoolIds".
                setOpParam(operateOption, updownloadSuccessPks);

                OperationResult operationResult = OperationServiceHelper.executeOperate(callBackId, "ent_prodmanage",
                        updownloadSuccessPks.toArray(new Object[0]), operateOption);
                CommonUtil.check(operationResult);

                // Protocol id 0 is passed because this path is never reached from the protocol
                // lookup.
                if (OP_UPLOAD.equals(callBackId)) {
                    afterUploadOp(operateOption.getVariableValue("selectedProdPoolIds"), 0L);
                }

                if (OP_DOWNLOAD.equals(callBackId)) {
                    afterDownloadOp(getProdPoolIdsFromOption(operateOption));
                }
            }
        }
    }

    /**
     * Only the protocol lookup's close is handled here; other action ids fall through to the
     * default case.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();

        switch (actionId) {
            case OPEN_PROTOCOL_F7_CALL_BACK:
                protocolF7CallBack(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    /**
     * The lookup is single-select, so the first selected row's primary key is the chosen protocol.
     * Re-invoking upload with that id sends control back through beforeDoOperation and
     * afterDoOperation with the protocol variable set.
     */
    private void protocolF7CallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // 未选择协议时返回值为空
        if (returnData != null) {
            Object protocolId = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();

            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(OPTION_PROTOCOL_ID, String.valueOf(protocolId));
            this.getView().invokeOperation(OP_UPLOAD, operateOption);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();

        BillList list = this.getView().getControl("billlistap");
        Object entryPrimaryKeyValue = list.getCurrentSelectedRowInfo().getEntryPrimaryKeyValue();

        // Only the protocol name link is handled; the default hyperlink action is cancelled and
        // the protocol bill opens read-only in a new tab.
        if ("protocol_protocolname".equals(fieldName)) {
            args.setCancel(true);

            // The protocol is found through the current row's entry key, since each protocol entry
            // can point to a different protocol.
            DynamicObject prodDyn = QueryServiceHelper
                    .queryOne("ent_prodmanage",
                            "protocolentry.id,protocolentry.protocol protocol",
                            new QFilter[]{new QFilter("protocolentry.id", "=", entryPrimaryKeyValue)});

            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("ent_protocol");
            showParameter.setPkId(prodDyn.getLong("protocol"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Checks the current user against the ent app's ent_protocol entity and the permission item id
     * passed below. Without that permission an error notification is shown and relateProtocolOp
     * stops.
     */
    private boolean checkHasProtocolViewPermission() {
        String appId = AppMetadataCache.getAppInfo("ent").getId();

        boolean hasPermResult = PermissionServiceHelper.checkPermission(
                UserServiceHelper.getCurrentUserId(),
                appId, "ent_protocol", "47150e89000000ac");

        if (!hasPermResult) {
            this.getView().showErrorNotification(
                ResManager.loadKDString(
                    "无“协议查询”的“查询”权限，请联系管理员。", "EntProdManageProdPoolList_27",
                    "scm-ent-formplugin", new Object[0]));
            return false;
        }

        return true;
    }
}

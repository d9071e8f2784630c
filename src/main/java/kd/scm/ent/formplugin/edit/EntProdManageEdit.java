/*
 * Form plugin for a product bill that sets defaults when a bill is created, copied or imported,
 * and keeps prices in step: the header price and tax-inclusive price, and the same pair in each
 * protocolentry row, with row 0 copied to the header. Whether a protocolentry row can be edited
 * depends on the bill status and on the mallstatus of the row's pool record. On save or submit,
 * the rich-text editor text is moved into tag fields. Under the new mall version, the pool ids of
 * dropped rows are also passed to the operation. On bind, each row is reloaded from its
 * ent_prodpool record, then labelled and locked. Modal sub-forms report back through
 * closedCallBack, keyed by the callback action id.
 */
package kd.scm.ent.formplugin.edit;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.PriceProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.constant.CalConstant;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.MalFeeHandleHelper;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.ent.business.model.prod.Sku;
import kd.scm.ent.business.service.EntProdManageAuditService;
import kd.scm.ent.business.service.impl.EntProdManageAuditServiceImpl;
import kd.scm.ent.common.plugin.AbstractEntBillPlugIn;
import kd.scm.ent.common.util.EntProdManageUtil;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.malcore.enums.MalOrgVisibleEnum;
import kd.scm.malcore.enums.MalRegionRestriction;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * The class is the F7 listener for createorg, prodattribute and prodattributevalue, the upload
 * listener for buttonap, and the hyperlink listener for protocolentry. Supplier gets its own
 * anonymous F7 listener, all wired in registerListener.
 */
public class EntProdManageEdit extends AbstractEntBillPlugIn
        implements BeforeF7SelectListener, UploadListener, HyperLinkClickListener {

    /**
     * Used in this class only to log JSON parse failures in the two picture import modes before
     * they are rethrown as KDBizException.
     */
    private static final Log log = LogFactory.getLog(EntProdManageEdit.class);

    /**
     * Control key of the description editor, whose text is stored in content_tag on save and read
     * back by setRichText.
     */
    private static final String RICHTEXTEDITORAP = "richtexteditorap";
    /**
     * Control key of the specification editor, paired the same way with specification_tag.
     */
    private static final String RICHTEXTEDITORAP1 = "richtexteditorap1";
    /**
     * Substituted for any null price or rate read from the model, so the price calculations never
     * receive null.
     */
    private static final BigDecimal ZERO = BigDecimal.ZERO;
    /**
     * Header field keys; propertyChanged switches on these three to recalculate price,
     * tax-inclusive price or both.
     */
    private static final String PRICE = "price";
    private static final String TAXPRICE = "taxprice";
    private static final String TAXRATE = "taxrate";

    private static final String MAL_PRODUCTDETAIL = "mal_productdetail";
    private static final String SUPPLIER = "supplier";
    /**
     * Close-callback action ids for the allotment sub-form, set in allotAndUnallot and matched in
     * closedCallBack.
     */
    private static final String ALLOTCALLBACK = "allotcallback";
    private static final String UNALLOTCALLBACK = "unallotcallback";
    /**
     * Written into the standard field of every new bill in afterCreateNewData.
     */
    private static final String GOODS_CLASS_STANDARD_ID = "944841720602823680";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // Only the first supplier of the logged-in partner is used. A null or empty list leaves
        // supplier and bizpartner unset, which later makes setCreateOrgValue look up with id 0.
        List<Long> supIdList = getSupplierByUserOfBizPartner();
        if (supIdList != null && supIdList.size() >= 1) {
            model.setValue(SUPPLIER, supIdList.get(0));
            // 如果是业务合作伙伴登录的，默认业务合作伙伴下的供应商
            Long bizPartnerId = BizPartnerUtil.getBizPartnerBySupplier(supIdList.get(0));
            // 默认业务合作伙伴字段
            model.setValue("bizpartner", bizPartnerId);
        }
        // 设置默认商品品类
        setCategory();
        // 商品描述
        model.setValue("content", "");

        // The specification field is emptied just like content, so a new bill starts with both
        // editors blank until setRichText finds tag values.
        model.setValue("specification", "");

        model.setValue("standard", GOODS_CLASS_STANDARD_ID);

        //创建组织
        setCreateOrgValue(MalOrderUtil.getDefaultMalVersion());
        // Currency is written only when a default exists. Otherwise curr stays empty and
        // getPricePrecision falls back to a scale of 6.
        if (StringUtils.isNotBlank(MalOrderUtil.getDefaultCurrency())) {
            this.getModel().setValue("curr", MalOrderUtil.getDefaultCurrency());
        }
        // 商品属性分录
        if(null != this.getView().getFormShowParameter().getCustomParam("atrMap")){
            // The atrMap parameter alone selects this branch. The other four parameters are read
            // as strings and written as they are, so they override the supplier, createorg and
            // category chosen above. createorg then comes from orgId rather than from the
            // supplier.
            String category = (String) this.getView().getFormShowParameter().getCustomParam("categoryId");
            String createorg = (String) this.getView().getFormShowParameter().getCustomParam("orgId");
            String supplier = (String) this.getView().getFormShowParameter().getCustomParam("supplierId");
            String atrMap = (String) this.getView().getFormShowParameter().getCustomParam("atrMap");
            String number = (String) this.getView().getFormShowParameter().getCustomParam("number");
            model.setValue("category",category);
            model.setValue(SUPPLIER,supplier);
            model.setValue("createorg",createorg);
            model.setValue("spunumber",number);
            DynamicObjectCollection attrCol = (DynamicObjectCollection) model.getValue("prodattributeentry");

            // atrMap is a JSON object from attribute id to attribute value id, both as strings.
            // For example {"11":"22"} becomes newAtrMap 11→22, which only feeds the two id filters
            // below.
            Map<String, String> attributeMap = SerializationUtils.fromJsonString(atrMap, Map.class);
            Map<Long,Long> newAtrMap = new HashMap<>(attributeMap.size());
            for (Map.Entry<String, String> entry : attributeMap.entrySet()) {
                newAtrMap.put(Long.valueOf(entry.getKey()),Long.valueOf(entry.getValue()));
            }
            QFilter atrFilter = new QFilter("id", "in", newAtrMap.keySet());
            // The attributes and the values are each loaded in one batch. The loops below then
            // match them against the JSON keys and values by comparing id strings.
            DynamicObject[] atrDyoCol = BusinessDataServiceHelper.load("ent_prodattribute","id,prodattributename,prodattributegroup,attributetype", atrFilter.toArray());

            QFilter filter = new QFilter("id", "in",newAtrMap.values());
            DynamicObject[] atrValDyoCol = BusinessDataServiceHelper.load("ent_prodattributevalue","id", filter.toArray());
            for (Map.Entry<String, String> entry : attributeMap.entrySet()) {
                // One attribute row is added for each map entry, even when no loaded record
                // matches. Such a row keeps prodattribute or prodattributevalue empty.
                DynamicObject entryDyo = attrCol.addNew();
                for (DynamicObject atrDyn : atrDyoCol) {
                    if (atrDyn.getString("id").equals(entry.getKey())){
                        entryDyo.set("prodattribute", atrDyn);
                    }
                }
                for (DynamicObject atrDyn : atrValDyoCol) {
                    if (atrDyn.getString("id").equals(entry.getValue())){
                        entryDyo.set("prodattributevalue", atrDyn);
                    }
                }

            }
        }
        // prodtype is forced to a fixed id on every new bill, after all other defaults, so neither
        // the show parameters nor import change it here.
        this.getModel().setValue("prodtype", 1576866653114004480L);
        DynamicObjectCollection protocolentry = this.getModel().getEntryEntity("protocolentry");
        // Rows already present on creation get the same default link captions that
        // afterNewGoodsEntry gives a row added later.
        for (int index = 0; index < protocolentry.size(); index++) {
            setProtocolEntryDefaultValue(index);
        }
    }

    /**
     * 设置分类
     */
    private void setCategory() {
        // 非导入时取树节点作为分类，分类级次小于3时清空
        if (!((BillModel) this.getModel()).isFromImport()) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            String node = (String) showParameter.getCustomParam("node");
            // node is the tree node id as a string. When it is absent, the category keeps whatever
            // an earlier default set.
            if (null != node) {
                this.getModel().setValue("category", Long.valueOf(node));
            }
        }

        // This check also runs on import, so an imported category goes through it too. A category
        // whose mdr_goodsclass level is below 3 is cleared, for example level 2. Level 3 or deeper
        // is kept.
        Object categoryId = this.getModel().getValue("category_id");
        if (categoryId != null) {
            DynamicObject goodsClassDyn = BusinessDataServiceHelper.loadSingleFromCache(categoryId,
                    "mdr_goodsclass");
            if (goodsClassDyn != null && goodsClassDyn.getInt("level") < 3) {
                this.getModel().setValue("category", null);
            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copy gets createorg recomputed from the copied supplier and loses all protocolentry
        // rows, so it carries none of the source's pool links.
        setCreateOrgValue(MalOrderUtil.getDefaultMalVersion());
        this.getModel().deleteEntryData("protocolentry");
    }

    /**
     * New mall version: createorg becomes the supplier's own createorg only if the user has
     * purchase permission on that org and bos_org marks it fispurchase; otherwise createorg is
     * left as it was. Old version: createorg is the org of a confirmed ent_suprequest for the
     * supplier, or the root org.
     */
    private void setCreateOrgValue(boolean isNewMalVersion) {
        IDataModel model = getModel();
        DynamicObject supplier = (DynamicObject) model.getValue(SUPPLIER);
        //  若新版本商城 创建组织默认 商品供应商的创建组织，且当前用户有该组织的采购权限
        if (isNewMalVersion) {
            List<Long> purOrgIds = OrgUtil.getUserHasAllPurPermissionOrgs();
            // Without a supplier the id 0 is used, both for the permission check and for the
            // bos_org lookup.
            long createorg = supplier == null ? 0L : supplier.getLong("createorg_id");

            if(purOrgIds.contains(createorg)){
                DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "id,fispurchase", new QFilter[]{new QFilter("id", "=", createorg)});
                // Both conditions are needed: the permission list alone does not set createorg
                // unless the org also has the purchase flag.
                if(orgDyn.getBoolean("fispurchase")){
                    model.setValue("createorg", createorg);
                }
            }
        } else {
            // 获取入驻审批成功的供应商准入申请
            QFilter qFilter = new QFilter("supplier", "=", supplier == null ? 0L : supplier.getLong("id"));
            // Only requests with cfmstatus B count. queryOne takes a single match and reads only
            // its org.
            qFilter.and(new QFilter("cfmstatus", "=", "B"));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("ent_suprequest", "org", qFilter.toArray());
            if (dynamicObject != null) {
                model.setValue("createorg", dynamicObject.getLong("org"));
            } else {
                // This fallback also covers an empty supplier, whose lookup uses id 0.
                model.setValue("createorg",  OrgUnitServiceHelper.getRootOrgId());
            }
        }
    }

    /**
     * 如果是业务合作伙伴登录的, 获取业务合作伙伴下的供应商
     *
     * @return 供应商id列表
     */
    private List<Long> getSupplierByUserOfBizPartner() {
        return BizPartnerUtil.getSupplierByUserOfBizPartner();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        IDataModel model = this.getModel();

        // save and submit mark entry_taxprice as required, copy editor and price data into the
        // model, then attach option variables. editentrysave skips withSave. deletegoodsentry is
        // checked first and may be cancelled so that the delete runs after a confirm dialog.
        switch (key) {
            case "save":
            case "submit":
                addMustInputProperties();
                withSave(model, args);
                addSaveOpVariableValue(args);
                break;
            case "deletegoodsentry":
                deleteGoodsEntryValid(args);
                break;
            case "editentrysave":
                addMustInputProperties();
                addSaveOpVariableValue(args);
                break;
            default:
                break;
        }
    }

    /**
     * Marks both the grid column control and its PriceProp as required. initGoodsEntry also calls
     * it, so the mark is in place as soon as the form is bound.
     */
    private void addMustInputProperties(){
        AmountEdit taxPriceEdit = this.getControl("entry_taxprice");
        taxPriceEdit.setMustInput(true);
        PriceProp taxPriceProperty = (PriceProp) taxPriceEdit.getProperty();
        taxPriceProperty.setMustInput(true);
    }

    /**
     * The selected rows are checked twice. In the first pass, any row whose pool record has a
     * mallstatus other than TEMPSTATUS cancels the operation with a tip. In the second pass, any
     * row whose pool record is in TEMPSTATUS cancels it and opens a confirm, and confirmCallBack
     * then deletes. If no selected row has a pool record, the operation goes ahead. Example: rows
     * 0 (no pool) and 1 (TEMPSTATUS) lead to the confirm.
     */
    private boolean deleteGoodsEntryValid(BeforeDoOperationEventArgs args){
        EntryGrid grid = this.getView().getControl("protocolentry");
        int[] selectRows = grid.getSelectRows();
        for (int selectRow : selectRows) {
            DynamicObject prodpool = (DynamicObject)this.getModel().getValue("prodpool", selectRow);
            if (prodpool != null) {
                String mallstatus = prodpool.getString("mallstatus");
                if (!MallStatusEnum.TEMPSTATUS.getVal().equals(mallstatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("进行过上架的商品行不支持删除。", "EntProdManageEdit_20", "scm-ent-formplugin"));
                    args.setCancel(true);
                    return false;
                }
            }
        }
        for (int selectRow : selectRows) {
            DynamicObject prodpool = (DynamicObject)this.getModel().getValue("prodpool", selectRow);
            if (prodpool != null) {
                String mallstatus = prodpool.getString("mallstatus");
                if (MallStatusEnum.TEMPSTATUS.getVal().equals(mallstatus)) {
                    // Only one confirm is shown however many rows qualify. The callback reads the
                    // grid selection again when the dialog closes.
                    this.getView().showConfirm(ResManager.loadKDString("行删除后无法恢复，确定要删除吗？", "EntProdManageEdit_21", "scm-ent-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletegoodsentry"));
                    args.setCancel(true);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 保存操作
     *
     * @param model
     * @param args
     */
    private void withSave(IDataModel model, BeforeDoOperationEventArgs args) {
        // 取富文本值
        RichTextEditor contentEditor = this.getControl(RICHTEXTEDITORAP);
        // The editor text moves into content_tag and content is emptied. setRichText prefers
        // content_tag, so the text comes back into the editor after the operation.
        String contentText = contentEditor.getText();
        model.setValue("content_tag", contentText);
        model.setValue("content", "");

        RichTextEditor specificationEditor = this.getControl(RICHTEXTEDITORAP1);
        String specificationText = specificationEditor.getText();
        model.setValue("specification_tag", specificationText);
        model.setValue("specification", "");

        // shopprice copies the header tax-inclusive price as it stands at save time, which under
        // the new mall version is the value synced from row 0.
        BigDecimal shopprice = (BigDecimal) model.getValue(TAXPRICE);
        model.setValue("shopprice", shopprice);

        // catlongnumber takes the category's longnumber. With no category it keeps its previous
        // value.
        DynamicObject category = (DynamicObject) model.getValue("category");
        if (null != category) {
            model.setValue("catlongnumber", category.get("longnumber"));
        }
    }

    /**
     * 增加保存时的逻辑
     * @param args
     */
    private void addSaveOpVariableValue(BeforeDoOperationEventArgs args) {
        // Only the new mall version sends these variables. isSaveFromEdit is always "true", and
        // deleteProdPoolIds is a comma list, empty for an unsaved bill. Example: stored rows pool
        // 5 (no protocol), pool 6 (protocol 9) and pool 7 (no protocol), with only pool 7 still
        // present now, give "5".
        if (MalOrderUtil.getDefaultMalVersion()) {
            StringBuilder deleteProdPoolIds = new StringBuilder();
            DynamicObject dynamicObject = getModel().getDataEntity(true);
            DynamicObjectCollection newPoolEntry = getModel().getEntryEntity("protocolentry");
            // Rows not yet linked to a pool record (prodpool_id 0) are left out, so only existing
            // links count as kept.
            Set<Long> newProdPoolIds = newPoolEntry.stream().filter(newEntry -> newEntry.getLong("prodpool_id") != 0L).map(newEntry -> newEntry.getLong("prodpool_id"))
                    .collect(Collectors.toSet());
            if (dynamicObject.getLong("id") != 0L) {
                // The stored rows are read from pmm_prodmanage by this bill's id, not from the
                // in-memory model, so only persisted links can be reported as dropped.
                DynamicObjectCollection oldProdPoolEntry = QueryServiceHelper.query("pmm_prodmanage", "protocolentry.prodpool,protocolentry.protocol",
                        new QFilter[] {new QFilter("id", "=", dynamicObject.getLong("id"))});
                for (DynamicObject oldEntry : oldProdPoolEntry) {
                    // Rows linked to a protocol are never listed, even if they are gone from the
                    // current entry.
                    if (oldEntry.getLong("protocolentry.protocol") == 0L && !newProdPoolIds.contains(oldEntry.getLong("protocolentry.prodpool"))) {
                        deleteProdPoolIds.append(oldEntry.getLong("protocolentry.prodpool")).append(",");
                    }
                }
            }

            if (deleteProdPoolIds.length() > 0) {
                // Removes the trailing comma left by the last append. An empty builder stays
                // empty.
                deleteProdPoolIds.deleteCharAt(deleteProdPoolIds.length() - 1);
            }
            OperateOption option = ((AbstractOperate) args.getSource()).getOption();
            option.setVariableValue("isSaveFromEdit", "true");
            option.setVariableValue("deleteProdPoolIds", deleteProdPoolIds.toString());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // 设置富文本值
        setRichText();
        super.afterDoOperation(e);
        String itemKey = e.getOperateKey();
        // 业务合作平台叫 分配 取消分配
        if (itemKey.equalsIgnoreCase("allot") || itemKey.equalsIgnoreCase("unallot")) {
            allotAndUnallot(itemKey, e);
        }
        if ("queryprotocol".equalsIgnoreCase(itemKey)) {
            showQueryProtocol();
        }
        // Runs only on success, so a failed save or submit triggers no refresh and no rename. The
        // tab title takes the saved name.
        if (("submit".equals(itemKey) || "save".equals(itemKey)) && e.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
            updateTabName();
        }
        // 提交操作，同步Spu
        if ("submit".equals(itemKey) && e.getOperationResult().isSuccess()) {
            // Only a successful submit syncs the SPU. syncSpu reads the current data entity and
            // asks for its own refresh.
            syncSpu();
        }
        if ("unaudit".equals(itemKey)) {
            this.getView().updateView();
        }
        // When rows are removed by the operation, the header taxprice follows the new first row.
        if ("deletegoodsentry".equals(itemKey) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            afterDeleteGoodsEntry();
        }
        if ("newgoodsentry".equals(itemKey)) {
            afterNewGoodsEntry();
        }
    }

    private void afterNewGoodsEntry(){
        // Labels whichever row is current in protocolentry after newgoodsentry.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("protocolentry");
        setProtocolEntryDefaultValue(rowIndex);
    }

    /**
     * Writes the three link captions of a row: sellable in all regions, sellable to all orgs, and
     * set ladder price. hyperLinkClick dispatches on these field keys, and setButtonView later
     * rewrites them from the row's data.
     */
    private void setProtocolEntryDefaultValue(int rowIndex){
        this.getModel().setValue("entryaddressedit", ResManager.loadKDString("所有区域可售", "EntProdManageEdit_23", "scm-ent-formplugin"), rowIndex);
        this.getModel().setValue("entryorgnameedit", ResManager.loadKDString("所有组织可售", "EntProdManageEdit_24", "scm-ent-formplugin"), rowIndex);
        this.getModel().setValue("entrypriceedit", ResManager.loadKDString("设置阶梯价", "EntProdManageEdit_17", "scm-ent-formplugin"), rowIndex);
    }

    private void syncSpu() {
        // A bill without an SPU number is left alone, so bills not opened from an SPU skip the
        // write-back.
        if (StringUtils.isEmpty(this.getModel().getDataEntity().getString("spunumber"))){
            return;
        }
        EntProdManageAuditService entProdManageAuditService = new EntProdManageAuditServiceImpl();
        List<Sku> skus = new ArrayList<>(8);
        skus.add(initSKu());
        // The list holds exactly one Sku. A msg in the result is a StringBuilder whose text is
        // shown as details under a notice that the SKU was not linked to an SPU automatically.
        Map<String, Object> res = entProdManageAuditService.writeBackSpu(skus);
        if (res.get("msg") != null) {
            StringBuilder msg = (StringBuilder) res.get("msg");
            this.getView().showMessage(ResManager.loadKDString("商品未自动关联SPU，如需关联请手动处理。", "EntProdRequestEdit_28", "scm-ent-formplugin"),
                    msg.toString(), MessageTypes.Default);
        }
        this.getView().invokeOperation("refresh");

        // When the form was opened with atrMap, the parent view is refreshed too, and the action
        // is sent to it so it redraws at once.
        if (null != this.getView().getFormShowParameter().getCustomParam("atrMap")) {
            this.getView().getParentView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getParentView());
        }

    }

    /**
     * Builds the SKU from the fully loaded data entity. Attribute values go into the base set when
     * prodattribute's attributetype is "1" and into the sale set when it is "2", and are ignored
     * otherwise. The sets drop duplicate value ids.
     */
    private Sku initSKu() {
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        Sku sku =  new Sku();
        sku.setId(dynamicObject.getLong("id"));
        sku.setCreateOrg(dynamicObject.getLong("createorg_id"));
        sku.setNumber(dynamicObject.getString("number"));
        sku.setSpu(dynamicObject.getString("spunumber"));
        sku.setSupplier(dynamicObject.getLong("supplier_id"));
        DynamicObjectCollection prodattributeentry = dynamicObject.getDynamicObjectCollection("prodattributeentry");
        Set<Long> baseAttributeValues = new HashSet<>(prodattributeentry.size());
        Set<Long> saleAttributeValues = new HashSet<>(prodattributeentry.size());
        for (DynamicObject entry : prodattributeentry) {
            DynamicObject prodattribute = entry.getDynamicObject("prodattribute");
            if ("1".equals(prodattribute.getString("attributetype"))) {
                baseAttributeValues.add(entry.getLong("prodattributevalue_id"));
            } else if ("2".equals(prodattribute.getString("attributetype"))) {
                saleAttributeValues.add(entry.getLong("prodattributevalue_id"));
            }
        }
        sku.setBaseAttributeValues(baseAttributeValues);
        sku.setSaleAttributeValues(saleAttributeValues);
        return sku;
    }

    /**
     * Supplier must be set, since its id goes into paramMap unchecked. The redis cache for the
     * goods id is cleared before the surcharge lookup, even when no form opens. With no surcharge,
     * allot asks the user to maintain a surcharge scheme first and unallot says there is nothing
     * to cancel. Otherwise ent_prodmanageallot opens modally.
     */
    public void allotAndUnallot(String operate, AfterDoOperationEventArgs e) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("goodid", String.valueOf(this.getModel().getValue("id")));
        paramMap.put("operate", operate);
        DynamicObject sup = (DynamicObject) this.getModel().getValue(SUPPLIER);
        paramMap.put(SUPPLIER, sup.getLong("id"));
        MalFeeHandleHelper.clearRedisCacheByGoodsKey(String.valueOf(this.getModel().getValue("id")));
        DynamicObject[] surcharges = EntProdManageUtil.getSurCharge(paramMap, operate);
        if ("allot".equals(operate)) {
            if (surcharges.length <= 0) {
                this.getView()
                        .showConfirm(ResManager.loadKDString("请先维护附加费方案。", "EntProdManageEdit_1", "scm-ent-formplugin"),
                                MessageBoxOptions.OK);
                return;
            }
            this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("ent_prodmanageallot", paramMap,
                    new CloseCallBack(this, ALLOTCALLBACK), ShowType.Modal));
        } else {
            if (surcharges.length <= 0) {
                this.getView().showConfirm(ResManager.loadKDString("当前所选商品无附加费，无需取消。", "EntProdManageEdit_2", "scm-ent-formplugin"),
                        MessageBoxOptions.OK);
                return;
            }
            this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("ent_prodmanageallot", paramMap,
                    new CloseCallBack(this, UNALLOTCALLBACK), ShowType.Modal));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the deletegoodsentry confirmation is handled, and only a Yes result deletes.
        if ("deletegoodsentry".equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            deleteGoodsEntryConfirmCallBack();
        }
    }

    /**
     * Deletes the rows selected when the dialog closes straight from the model instead of running
     * the operation again, then syncs the header price.
     */
    private void deleteGoodsEntryConfirmCallBack(){
        EntryGrid grid = this.getView().getControl("protocolentry");
        int[] selectRows = grid.getSelectRows();
        this.getModel().deleteEntryRows("protocolentry", selectRows);
        afterDeleteGoodsEntry();
    }

    /**
     * The header taxprice takes entry_taxprice of row 0. Setting it fires propertyChanged, which
     * recomputes the header price. With no rows left, the header keeps its last value.
     */
    private void afterDeleteGoodsEntry() {
        DynamicObjectCollection protocolentry = this.getModel().getEntryEntity("protocolentry");
        if (!CollectionUtils.isEmpty(protocolentry)) {
            this.getModel().setValue(TAXPRICE, protocolentry.get(0).get("entry_taxprice"));
        }
    }

    /**
     * 回调处理
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnDatas = closedCallBackEvent.getReturnData();
        // The picture confirm form returns "increase" or "cover" under the callback id
        // batchimportpics. Any other return value imports nothing.
        if (returnDatas != null && "increase".equals(returnDatas.toString()) && "batchimportpics".equals(actionId)) {
            // 增量处理
            batchImportPicsByIncrease();
        }
        if (returnDatas != null && "cover".equals(returnDatas.toString()) && "batchimportpics".equals(actionId)) {
            // 覆盖处理
            this.getPageCache().put("coverFlag", "true");
            batchImportPicsByCover();
        }
        // Switching on actionId assumes every sub-form sets an action id. Ladder price and region
        // callbacks arrive here by the ids set in their show methods.
        switch (actionId) {
            case ALLOTCALLBACK:
                if (null != closedCallBackEvent.getReturnData()) {
                    Map<?, ?> returnData = (Map<?, ?>) closedCallBackEvent.getReturnData();
                    // Success is signalled by the string "true" under the key success. The bill is
                    // refreshed on any non-null return, whether or not the operation succeeded.
                    if (null != returnData.get("success") && returnData.get("success").equals("true")) {
                        this.getView()
                                .showSuccessNotification(ResManager.loadKDString("分配成功。", "EntProdManageEdit_3", "scm-ent-formplugin"));
                    }
                    this.getView().invokeOperation("refresh");
                }
                break;
            case UNALLOTCALLBACK:
                if (null != closedCallBackEvent.getReturnData()) {
                    Map<?, ?> returnData = (Map<?, ?>) closedCallBackEvent.getReturnData();
                    if (null != returnData.get("success") && returnData.get("success").equals("true")) {
                        this.getView()
                                .showSuccessNotification(ResManager.loadKDString("取消分配成功。", "EntProdManageEdit_4", "scm-ent-formplugin"));
                    }
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "orgclose":
                if (null != closedCallBackEvent.getReturnData()) {
                    // orgIdList holds ids as strings. Each one is written to createorg in turn, so
                    // the last id in the list is the one that remains.
                    Map<String, Object> returnData = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
                    List<String> orgIdList = (List<String>) returnData.get("orgIdList");
                        for (String orgId : orgIdList) {
                            getModel().setValue("createorg", Long.valueOf(orgId));
                        }

                    this.getView().updateView("createorg");
                }
                break;
            case "setLadderPriceCallBack":
                dealLadderPriceCloseCallBack(closedCallBackEvent);
                break;
            case "setRegionCallBack":
                // After a region change, the row captions and row locks are rebuilt. The ladder
                // price branch does not rebuild captions.
                dealRegionCloseCallBack(closedCallBackEvent);
                setButtonView();
                setGoodsEntryEnable();
                break;
            default:
                break;
        }

    }

    private void dealRegionCloseCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        // Acts only when the sub-form returned a regionrestriction. The returned address ids are
        // stored as JSON in entrybigaddresslist_tag, and setButtonView turns
        // entry_regionrestriction into the row caption.
        if (returnData != null && returnData.get("regionrestriction") != null) {
            int index = getModel().getEntryCurrentRowIndex("protocolentry");
            // 将区域限制的值赋给交易商品
            getModel().setValue("entry_regionrestriction", returnData.get("regionrestriction"));
            // 将地址id赋值给行地址id
            getModel().setValue("entrybigaddresslist_tag", SerializationUtils.toJsonString(returnData.get("addressIds")), index);
        }
    }

    private void dealLadderPriceCloseCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (returnData != null && returnData.get("entry") != null) {
            int index = getModel().getEntryCurrentRowIndex("protocolentry");
            // The tiers come back in any order, so sorting by qtyfrom puts the lowest starting
            // quantity first. Example: tiers from 10 at 8.00 and from 1 at 9.50 sort to [from 1,
            // from 10], so entry_taxprice becomes 9.50. That change fires propertyChanged, which
            // recomputes entry_price and, on row 0, the header.
            List<LadderPriceInfo> ladderPrices = ((List<LadderPriceInfo>) returnData.get("entry")).stream().sorted(Comparator.comparing(LadderPriceInfo::getQtyfrom))
                    .collect(Collectors.toList());
            // 将起订数量最小一档的价格作为商品交易主体上的价格
            getModel().setValue("entry_taxprice", ladderPrices.get(0).getLadprice());
            // 生成json赋给行的阶梯价
            getModel().setValue("entrypricelist", SerializationUtils.toJsonString(ladderPrices), index);
        }
    }

    /**
     * 加载后设置逻辑
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Mall-version visibility is applied first on every bind. Later steps only lock further
        // and never unhide.
        setViewByMalVersion();
        // A bill with an SPU number cannot change createorg or category, matching what
        // afterCreateNewData copied from the SPU parameters.
        if (StringUtils.isNotBlank(this.getModel().getValue("spunumber"))) {
            this.getView().setEnable(false, "createorg", "category");
        }
        long goodsId = this.getModel().getDataEntity().getLong("id");
        // unit is locked on a stored bill in saved status once any ent_prodrequest, ent_instock or
        // ent_packageselection entry refers to this goods id. The queries run only when the first
        // two conditions hold and stop at the first hit.
        if (goodsId != 0L && BillStatusEnum.SAVE.getVal().equals(this.getModel().getDataEntity().get("status"))
                && (QueryServiceHelper.exists("ent_prodrequest", new QFilter("entryentity.goods.id", "=", goodsId).toArray()) ||
                    QueryServiceHelper.exists("ent_instock", new QFilter("entryentity.goods.id", "=", goodsId).toArray()) ||
                    QueryServiceHelper.exists("ent_packageselection", new QFilter("entryentity.goods.id", "=", goodsId).toArray()))) {
            this.getView().setEnable(false, "unit");
        }
        setRichText();
        // setGoodsEntryEnable runs again at the end of initGoodsEntry and setButtonView through
        // updateViewProtocolEntry. It only ever disables, so repeated calls give the same result.
        setGoodsEntryEnable();
        initGoodsEntry();
        initCollapse();
        setButtonView();
    }

    private void initCollapse() {
        // Skipped on ent_prodinfochange. Otherwise the listed panels are collapsed when editEntry
        // is "true" and expanded otherwise, and each key must exist as a container on the form.
        if (!"ent_prodinfochange".equals(this.getModel().getDataEntityType().getName())) {
            boolean isEditEntry = "true".equals(this.getView().getFormShowParameter().getCustomParams().get("editEntry"));
            List<String> collapseContainer = Arrays.asList("pl_baseinfo","pl_goodinfo","pl_bizinfo","pl_picinfo1","flexpanelap","pl_otherinfo");
            collapseContainer.forEach(container -> {
                Container control = this.getView().getControl(container);
                control.setCollapse(isEditEntry);
            });
        }
    }

    private void setViewByMalVersion() {
        // The old version hides protocol, SPU, barcode and pool-row controls and locks createorg,
        // which setCreateOrgValue fills from the supplier request. The new version hides the
        // header price and tax fields, which are fed from row 0 of protocolentry.
        if (!MalOrderUtil.getDefaultMalVersion()) {
            this.getView().setVisible(false, "bar_queryprotocol", "isprotocolprod", "isgoodsvisible", "advconap", "barcode",
                    "spunumber", "prodpoolentrypanelap");
            this.getView().setEnable(false, "createorg");
        } else {
            this.getView().setVisible(false,"taxprice", "taxrateid","taxrate", "price");
        }
    }

    private void initGoodsEntry() {
        addMustInputProperties();
        // Outside row-edit mode, the row-edit save button is hidden and the add/delete row buttons
        // work only in saved status. In row-edit mode, submit is hidden and both buttons lock once
        // the first row is tied to a protocol.
        if (!"true".equals(this.getView().getFormShowParameter().getCustomParams().get("editEntry"))) {
            this.getView().setVisible(false, "bar_editentry_save");
            this.getView().setEnable(BillStatusEnum.SAVE.getVal().equals(this.getModel().getDataEntity().get("status")),
                    "btnnewgoodsentry", "btndeletegoodsentry");
        } else {
            this.getView().setVisible(false, "bar_submit");
            DynamicObjectCollection protocolentry = this.getModel().getEntryEntity("protocolentry");
            if (!CollectionUtils.isEmpty(protocolentry) && protocolentry.get(0).getLong("protocol_id") != 0L) {
                this.getView().setEnable(false, "btnnewgoodsentry", "btndeletegoodsentry");
            }
        }

        // The value goes through Boolean.parseBoolean, so anything other than "true" in any case
        // hides the ladder price link and the price type column.
        String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
        this.getView().setVisible(Boolean.parseBoolean(param), "entrypriceedit", "entry_pricetype");
        DynamicObjectCollection protocolentry = this.getModel().getEntryEntity("protocolentry");
        if (CollectionUtils.isEmpty(protocolentry)) {
            return;
        }
        // beginInit keeps the bulk writes below from raising propertyChanged, so entry_taxprice
        // and entry_price writes neither recompute each other nor copy row 0 into the header.
        this.getModel().beginInit();
        // The select list comes from the row type. Each property entry_X maps to field X of
        // ent_prodpool, so entry_taxprice and entry_minorderqty give "id,taxprice,minorderqty".
        // Any new entry_ field on the row therefore needs a field of the same name on
        // ent_prodpool.
        StringBuilder propertiesSb = new StringBuilder("id,");
        DataEntityPropertyCollection properties = protocolentry.get(0).getDynamicObjectType().getProperties();
        List<String> propertyNameList = new ArrayList<>(properties.size());
        for (IDataEntityProperty property : properties) {
            if (property.getName().startsWith("entry_")) {
                String name = property.getName().replace("entry_", "");
                propertiesSb.append(name).append(",");
                propertyNameList.add(name);
            }
        }
        // Drops the trailing comma. With no entry_ fields, this removes the comma after id.
        propertiesSb.deleteCharAt(propertiesSb.length() - 1);
        // Maps pool id to row index. Rows without a pool record are skipped, and if two rows share
        // a pool id, the later row wins.
        Map<Long, Integer> prodPoolIdAndIndexMap = new HashMap<>(protocolentry.size());
        for(int i = 0 ; i < protocolentry.size(); i++) {
            DynamicObject dynamicObject = protocolentry.get(i);
            if (dynamicObject.getLong("prodpool_id") != 0L) {
                prodPoolIdAndIndexMap.put(dynamicObject.getLong("prodpool_id"), i);
            }
        }

        Map<Integer, List<Long>> indexAndOrgIdsMap = new HashMap<>(protocolentry.size());
        Map<Integer, List<Long>> indexAndAddressIdsMap = new HashMap<>(protocolentry.size());
        Map<Integer, List<LadderPriceInfo>> indexAndLadderPriceMap = new HashMap<>(protocolentry.size());
        QFilter qFilter = new QFilter("id", "in", prodPoolIdAndIndexMap.keySet());
        // Each DataSet is closed by try-with-resources after one pass. All four queries share the
        // same id filter.
        try(DataSet rows = QueryServiceHelper.queryDataSet(this.getPluginName(), "ent_prodpool", propertiesSb.toString(), qFilter.toArray(),null)){
            for (Row row : rows) {
                Integer index = prodPoolIdAndIndexMap.get(row.getLong("id"));
                if (index != null) {
                    for (String propertyName : propertyNameList) {
                        this.getModel().setValue("entry_" + propertyName, row.get(propertyName), index);
                    }
                }
            }
        }

        // Returns one row per org entry of the pool record. Org ids are collected only when
        // isgoodvisible is false, and ids that are null or 0 are skipped.
        try(DataSet rows = QueryServiceHelper.queryDataSet(this.getPluginName(), "ent_prodpool", "id,isgoodvisible,entryentity.orgname", qFilter.toArray(),null)){
            for (Row row : rows) {
                Integer index = prodPoolIdAndIndexMap.get(row.getLong("id"));
                if(index != null && !row.getBoolean("isgoodvisible") && row.getLong("entryentity.orgname") != null && row.getLong("entryentity.orgname") != 0L){
                    List<Long> orgIds = indexAndOrgIdsMap.computeIfAbsent(index, k -> new ArrayList<>());
                    orgIds.add(row.getLong("entryentity.orgname"));
                }
            }
        }

        // Returns one row per address entry. Null or 0 addresses are skipped, so a pool record
        // without addresses leaves its row's tag as it was.
        try(DataSet rows = QueryServiceHelper.queryDataSet(this.getPluginName(), "ent_prodpool","id,addressentry.address", qFilter.toArray(),null)) {
            for (Row row : rows) {
                Integer index = prodPoolIdAndIndexMap.get(row.getLong("id"));
                if(index != null && !(row.getLong("addressentry.address") == null || row.getLong("addressentry.address") == 0L)){
                    List<Long> addressId = indexAndAddressIdsMap.computeIfAbsent(index, k -> new ArrayList<>());
                    addressId.add(row.getLong("addressentry.address"));
                }
            }
        }

        // Rows whose qtyfrom is null are skipped, which includes pool records without tier rows.
        // Each tier gets the bill's currency id from curr_id.
        try (DataSet rows = QueryServiceHelper.queryDataSet(this.getPluginName(), "ent_prodpool",
                "id,priceentry.qtyfrom,priceentry.qtyto,priceentry.ladprice", qFilter.toArray(), null)) {
            for (Row row : rows) {
                if (row.getBigDecimal("priceentry.qtyfrom") != null) {
                    Integer index = prodPoolIdAndIndexMap.get(row.getLong("id"));
                    List<LadderPriceInfo> ladderPrices = indexAndLadderPriceMap.computeIfAbsent(index, k -> new ArrayList<>());
                    LadderPriceInfo ladderPrice = new LadderPriceInfo();
                    ladderPrice.setQtyfrom(row.getBigDecimal("priceentry.qtyfrom"));
                    ladderPrice.setQtyto(row.getBigDecimal("priceentry.qtyto"));
                    ladderPrice.setLadprice(row.getBigDecimal("priceentry.ladprice"));
                    ladderPrice.setCurrId((Long) getModel().getValue("curr_id"));
                    ladderPrices.add(ladderPrice);
                }
            }
        }

        // Each list is stored as a JSON array, for example orgs 101 and 102 as [101,102]. Rows
        // with nothing collected keep their existing tag value.
        for (Map.Entry<Integer, List<Long>> entry : indexAndOrgIdsMap.entrySet()) {
            Integer index = entry.getKey();
            this.getModel().setValue("entrybigorgnamelist_tag", SerializationUtils.toJsonString(entry.getValue()), index);
        }

        for (Map.Entry<Integer, List<Long>> entry : indexAndAddressIdsMap.entrySet()) {
            Integer index = entry.getKey();
            this.getModel().setValue("entrybigaddresslist_tag", SerializationUtils.toJsonString(entry.getValue()), index);
        }

        for (Map.Entry<Integer, List<LadderPriceInfo>> entry : indexAndLadderPriceMap.entrySet()) {
            Integer index = entry.getKey();
            // Tiers arrive in query order, so they are sorted by qtyfrom before being stored, the
            // same as in dealLadderPriceCloseCallBack.
            List<LadderPriceInfo> ladderPrices = entry.getValue().stream().sorted(Comparator.comparing(LadderPriceInfo::getQtyfrom))
                    .collect(Collectors.toList());
            this.getModel().setValue("entrypricelist", SerializationUtils.toJsonString(ladderPrices), index);
        }
        // endInit closes the init block before the grid is redrawn and the row locks are
        // reapplied.
        this.getModel().endInit();
        updateViewProtocolEntry();
    }

    /**
     * Rewrites the three caption fields of each row inside an init block. The ladder caption reads
     * set or view depending on isEditProtocolEntry. The org caption comes from MalOrgVisibleEnum,
     * with entry_isgoodvisible true as "1" and false as "0". The region caption comes from
     * MalRegionRestriction by entry_regionrestriction.
     */
    private void setButtonView() {
        getModel().beginInit();
        DynamicObjectCollection protocolentry = this.getModel().getEntryEntity("protocolentry");
        for (int i = 0; i < protocolentry.size(); i++) {
            if (isEditProtocolEntry(i)) {
                this.getModel().setValue("entrypriceedit",
                        ResManager.loadKDString("设置阶梯价", "GoodsManageEdit_41", "scm-pmm-formplugin"), i);
            } else {
                this.getModel().setValue("entrypriceedit",
                        ResManager.loadKDString("查看阶梯价", "GoodsManageEdit_42", "scm-pmm-formplugin"), i);
            }
            String orgGoodsVisible = (Boolean) getModel().getValue("entry_isgoodvisible", i) ? "1" : "0";
            String regionRestriction =  (String) getModel().getValue("entry_regionrestriction", i);
            this.getModel().setValue("entryorgnameedit", MalOrgVisibleEnum.fromVal(orgGoodsVisible).getName(), i);
            this.getModel().setValue("entryaddressedit", MalRegionRestriction.fromVal(regionRestriction).getName(), i);
        }
        getModel().endInit();
        updateViewProtocolEntry();
    }

    private void updateViewProtocolEntry() {
        // Every redraw of the grid is followed by reapplying the row locks.
        this.getView().updateView("protocolentry");
        setGoodsEntryEnable();
    }

    /**
     * Locks every entry_ field in rows that isEditProtocolEntry rejects, reading the property list
     * from row 0 because all rows share one type. It never re-enables anything, so a locked row
     * stays locked until the view is rebuilt.
     */
    private void setGoodsEntryEnable() {
        DynamicObjectCollection protocolentry = this.getModel().getEntryEntity("protocolentry");
        if (CollectionUtils.isEmpty(protocolentry)) {
            return;
        }
        DataEntityPropertyCollection properties = protocolentry.get(0).getDynamicObjectType().getProperties();
        List<String> propertyNameList = new ArrayList<>(properties.size());
        for (IDataEntityProperty property : properties) {
            if (property.getName().startsWith("entry_")) {
                propertyNameList.add(property.getName().replace("entry_", ""));
            }
        }
        for(int i = 0 ; i < protocolentry.size(); i++) {
            if (!isEditProtocolEntry(i)) {
                for (String property : propertyNameList) {
                        this.getView().setEnable(false, i,"entry_" + property);
                }
            }
        }
    }

    /**
     * A row is never editable on ent_prodinfochange. Otherwise it is editable in saved status, or
     * in row-edit mode when its pool record is missing or in TEMPSTATUS, BACKMODIFY or SOLDOUT.
     * Example: an audited bill opened with editEntry "true" and a SOLDOUT pool record gives an
     * editable row, while the same row without editEntry is locked.
     */
    private boolean isEditProtocolEntry(int rowIndex) {
        if (!"ent_prodinfochange".equals(this.getModel().getDataEntityType().getName())) {
            if (BillStatusEnum.SAVE.getVal().equals(this.getModel().getValue("status"))) {
                return true;
            }
            DynamicObject prodpool = (DynamicObject)this.getModel().getValue("prodpool", rowIndex);
            List<String> unSoldStatus = Arrays.asList(MallStatusEnum.TEMPSTATUS.getVal(),
                    MallStatusEnum.BACKMODIFY.getVal(), MallStatusEnum.SOLDOUT.getVal());
            if ((prodpool == null || unSoldStatus.contains(prodpool.getString("mallstatus")))
                    && "true".equals(this.getView().getFormShowParameter().getCustomParam("editEntry"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 设置富文本值
     */
    public void setRichText() {
        RichTextEditor contentEditor = this.getControl(RICHTEXTEDITORAP);
        RichTextEditor specificationEditor = this.getControl(RICHTEXTEDITORAP1);
        IDataModel dataModel = this.getModel();
        // For each editor, the non-empty _tag field wins, then a non-empty plain field. If both
        // are empty, the editor keeps its current text. Example: content_tag empty and content
        // "abc" shows abc.
        String contentTag = dataModel.getValue("content_tag") == null ? ""
                : dataModel.getValue("content_tag").toString();
        String content = dataModel.getValue("content") == null ? "" : dataModel.getValue("content").toString();

        String specificationTag = dataModel.getValue("specification_tag") == null ? ""
                : dataModel.getValue("specification_tag").toString();
        String specification = dataModel.getValue("specification") == null ? ""
                : dataModel.getValue("specification").toString();
        if (StringUtils.isNotEmpty(contentTag)) {
            contentEditor.setText(contentTag);
        }
        if (StringUtils.isEmpty(contentTag) && StringUtils.isNotEmpty(content)) {
            contentEditor.setText(content);
        }

        if (StringUtils.isNotEmpty(specificationTag)) {
            specificationEditor.setText(specificationTag);
        }
        if (StringUtils.isEmpty(specificationTag) && StringUtils.isNotEmpty(specification)) {
            specificationEditor.setText(specification);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The supplier F7 lists only records whose bizpartner is among the current user's partner
        // ids. The other F7 fields go to beforeF7Select, buttonap uploads go to upload, and
        // protocolentry link clicks go to hyperLinkClick.
        super.registerListener(e);
        BasedataEdit supplierEdit = this.getView().getControl(SUPPLIER);
        supplierEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // The filter is appended to the list's existing filters rather than replacing
                // them.
                formShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("bizpartner", "in", BizPartnerUtil.getBizPartnerId()));
            }
        });
        BasedataEdit orgEdit = this.getControl("createorg");
        orgEdit.addBeforeF7SelectListener(this);
        this.addItemClickListeners("tb_auxptytoolbar");
        BasedataEdit prodAttribute = this.getView().getControl("prodattribute");
        prodAttribute.addBeforeF7SelectListener(this);

        BasedataEdit prodattributevalue = this.getView().getControl("prodattributevalue");
        prodattributevalue.addBeforeF7SelectListener(this);

        Button importBtn = this.getControl("buttonap");
        importBtn.addUploadListener(this);

        EntryGrid protocolentry = this.getView().getControl("protocolentry");
        protocolentry.addHyperClickListener(this);
    }

    /**
     * Only uploads from buttonap are handled. The URLs are kept as JSON in the page cache until
     * the import mode is chosen. If any of the five picture fields is filled, the confirm form
     * opens. If all five are empty, the URLs go straight into increase mode.
     */
    public void upload(UploadEvent evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            if ("buttonap".equals(button.getKey())) {
                Object[] urls = evt.getUrls();
                // Reset first so a value from an earlier upload is not carried over.
                this.getPageCache().put("hiddenLabel", "");
                String jsonUrls = JacksonJsonUtil.toJSON(urls);
                this.getPageCache().put("ImportPicsUrls", jsonUrls);

                boolean isShowForm = false;
                boolean isShowIncreaseBtn = false;
                // Each of the five fields counts separately. A filled field asks for the confirm
                // form and an empty one sets the increase flag. Example: only thumbnail filled
                // gives both flags.
                if (StringUtils.isNotBlank(this.getModel().getValue("thumbnail"))) {
                    isShowForm = true;
                } else {
                    isShowIncreaseBtn = true;
                }

                if (StringUtils.isNotBlank(this.getModel().getValue("picture1"))) {
                    isShowForm = true;
                } else {
                    isShowIncreaseBtn = true;
                }
                if (StringUtils.isNotBlank(this.getModel().getValue("picture2"))) {
                    isShowForm = true;
                } else {
                    isShowIncreaseBtn = true;
                }
                if (StringUtils.isNotBlank(this.getModel().getValue("picture3"))) {
                    isShowForm = true;
                } else {
                    isShowIncreaseBtn = true;
                }
                if (StringUtils.isNotBlank(this.getModel().getValue("picture4"))) {
                    isShowForm = true;
                } else {
                    isShowIncreaseBtn = true;
                }

                // hiddenLabel becomes "increase" when at least one field is empty and stays empty
                // otherwise. It is passed on to the confirm form.
                if (isShowIncreaseBtn) {
                    this.getPageCache().put("hiddenLabel", "increase");
                }
                if (isShowForm) {
                    showConfirmPage("batchimportpics");
                } else {
                    batchImportPicsByIncrease();
                }
            }

        }
    }

    /**
     * 批量导入商品图片-覆盖模式
     */
    private void batchImportPicsByCover() {

        String importPicsUrls = this.getPageCache().get("ImportPicsUrls");
        String[] urls;
        try {
            urls = JacksonJsonUtil.fromJSON(importPicsUrls, String[].class);
        }
        catch (IOException e) {
            log.error("parse Json failed :" + e.getMessage());
            // A parse failure is logged and rethrown as a business exception, so no field is
            // written.
            throw new KDBizException(e.getMessage());
        }

        int urlIndex = 0;
        // 商品主图
        if (urlIndex < urls.length) {
            this.getModel().setValue("thumbnail", urls[urlIndex]);
            urlIndex++;
        }
        if (urlIndex < urls.length) {
            this.getModel().setValue("picture1", urls[urlIndex]);
            urlIndex++;
        }
        if (urlIndex < urls.length) {
            this.getModel().setValue("picture2", urls[urlIndex]);
            urlIndex++;
        }
        if (urlIndex < urls.length) {
            this.getModel().setValue("picture3", urls[urlIndex]);
            urlIndex++;
        }
        if (urlIndex < urls.length) {
            this.getModel().setValue("picture4", urls[urlIndex]);
        }
    }

    /**
     * 批量导入商品图片-增量模式
     */
    private void batchImportPicsByIncrease() {
        // index points at the next slot to try, from 0 (thumbnail) to 4 (picture4). Each URL goes
        // into the first empty slot at or after index, filled slots are skipped, and each URL
        // fills at most one slot.
        int index  = 0;

        String importPicsUrls = this.getPageCache().get("ImportPicsUrls");
        String[] urls;
        try {
            urls = JacksonJsonUtil.fromJSON(importPicsUrls, String[].class);
        }
        catch (IOException e) {
            log.error("parse Json failed :" + e.getMessage());
            throw new KDBizException(e.getMessage());
        }

        // 商品主图
        for (String url : urls) {
            // Once the pointer is past picture4, the remaining URLs are dropped, including when
            // the last slots were all filled.
            if (index >= 5) {
                continue;
            }

            // The if blocks run in ascending order, so one URL can walk over several filled slots
            // in a single pass. Example: thumbnail and picture1 filled, URL a lands in picture2.
            if (index == 0) {
                if (StringUtils.isBlank(this.getModel().getValue("thumbnail"))) {
                    this.getModel().setValue("thumbnail", url);
                }
                else {
                    index++;
                }
            }
            if (index == 1) {
                if (StringUtils.isBlank(this.getModel().getValue("picture1"))) {
                    this.getModel().setValue("picture1", url);
                }
                else {
                    index++;
                }
            }
            if (index == 2) {
                if (StringUtils.isBlank(this.getModel().getValue("picture2"))) {
                    this.getModel().setValue("picture2", url);
                }
                else {
                    index++;
                }
            }
            if (index == 3) {
                if (StringUtils.isBlank(this.getModel().getValue("picture3"))) {
                    this.getModel().setValue("picture3", url);
                }
                else {
                    index++;
                }
            }
            if (index == 4) {
                if (StringUtils.isBlank(this.getModel().getValue("picture4"))) {
                    this.getModel().setValue("picture4", url);
                }
                else {
                    index++;
                }
            }
            // Moves past the slot just filled, or one beyond picture4 when every remaining slot
            // was filled. Example: thumbnail filled, picture1 empty, picture2 filled, URLs a, b,
            // c: a goes to picture1, b to picture3, c to picture4.
            index++;
        }
    }

    /**
     * 弹出确认界面
     * @param closeCallBackId
     */
    private void showConfirmPage(String closeCallBackId) {

        // The callback id is also passed as the param custom parameter and comes back as actionId
        // in closedCallBack, where the returned "increase" or "cover" selects the mode.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pbd_picuploadcmf");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("param", closeCallBackId);
        param.setCustomParam("hiddenLabel", this.getPageCache().get("hiddenLabel"));
        param.setCloseCallBack(new CloseCallBack(this, closeCallBackId));
        this.getView().showForm(param);
    }

    /**
     * F7选择事件
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // The attribute F7 lists enabled ent_prodattribute records whose group is the bill's
        // category, using id 0 when there is no category. The ids are queried first and then
        // passed as an in filter.
        if (StringUtils.equals(fieldKey, "prodattribute")) {
            DynamicObject category = (DynamicObject) this.getModel().getValue("category");
            Long categoryId = category != null ? category.getLong("id") : 0L;
            QFilter prodAttributeFilter = new QFilter("group", "=", categoryId)
                    .and(new QFilter("enable", "=", "1"));
            DynamicObjectCollection prodAttributeDyoCol =
                    QueryServiceHelper.query("ent_prodattribute", "id", new QFilter[] {prodAttributeFilter});
            List<Long> idList = prodAttributeDyoCol.stream()
                    .map(x -> x.getLong("id"))
                    .collect(Collectors.toList());
            QFilter filter = new QFilter("id", "in", idList);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
        // The value F7 needs an attribute on the current attribute row. Without one, the F7 is
        // cancelled with a message. Otherwise it lists enabled values whose group is the
        // attribute's prodattributename id.
        if (StringUtils.equals(fieldKey, "prodattributevalue")) {
            DynamicObject prodAttribute = (DynamicObject) this.getModel().getValue("prodattribute");
            if (null == prodAttribute) {
                getView().showMessage(ResManager.loadKDString("请先录入“属性名称”，再录入属性内容。", "EntProdManageEdit_12", "scm-ent-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Long prodAttributeClassId = prodAttribute.getLong("prodattributename.id");
            QFilter prodAttributeFilter = new QFilter("group", "=", prodAttributeClassId)
                    .and(new QFilter("enable", "=", "1"));
            DynamicObjectCollection prodAttributeDyoCol =
                    QueryServiceHelper.query("ent_prodattributevalue", "id", new QFilter[] {prodAttributeFilter});
            List<Long> idList = prodAttributeDyoCol.stream()
                    .map(x -> x.getLong("id"))
                    .collect(Collectors.toList());
            QFilter filter = new QFilter("id", "in", idList);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
        // Only a click replaces the standard F7. It is cancelled and ent_orgselect opens for
        // purchase orgs, and the choice returns through orgclose. Other source methods keep the
        // standard F7.
        if (StringUtils.equals(fieldKey, "createorg") && "click".equals(beforeF7SelectEvent.getSourceMethod())) {
            beforeF7SelectEvent.setCancel(true);
            Map<String, Object> paramMap = new HashMap<>(8);
            paramMap.put("orgType", "purorg");
            OpenFormUtil.openDynamicPage(this.getView(), "ent_orgselect", ShowType.Modal, paramMap,
                    new CloseCallBack(this, "orgclose"));
        }
    }

    /**
     * 属性变化监听事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first item in the change set is used. For header fields the row index is read
        // but not needed.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        switch (propertyName) {
            case PRICE:
                this.calTaxPriceByPrice(model);
                break;
            case "prodattribute":
                // The old value belongs to the previous attribute, so it is cleared on the current
                // row before checking for duplicates.
                model.setValue("prodattributevalue", null);
                this.doCheckAttribute(model, rowIndex);
                break;
            case TAXPRICE:
                this.calPriceByTaxPrice(model);
                break;
            case TAXRATE:
                // The tax rate is kept in [0, 100). Entering 100 or -1 restores the old rate,
                // which fires this case again. The price is then recomputed from the tax-inclusive
                // price either way.
                BigDecimal oldtaxrate = (BigDecimal) e.getChangeSet()[0].getOldValue();
                BigDecimal taxrate = (BigDecimal) model.getValue(TAXRATE);
                if (taxrate.compareTo(CalConstant.BIGDECIMAL_ONEHUNDRED) >= 0 || (taxrate.compareTo(ZERO) < 0)) {
                    model.setValue(TAXRATE, oldtaxrate);
                }
                this.calPriceByTaxPrice(model);
                break;
            case "category":
                // Changing the category drops all attribute rows, since the attribute F7 is
                // filtered by category.
                this.getModel().deleteEntryData("prodattributeentry");
                break;
            case "name":
                updateTabName();
                break;
            case "entry_taxprice":
                this.doEntryTaxPriceChange(e);
                break;
            case "entry_taxrate":
                this.doEntryTaxRateChange(e);
                break;
            case "entry_price":
                this.doEntryPriceChange(e);
                break;
            case "entry_pricetype":
                this.doEntryPriceTypeChange(e);
                break;
            case "entry_priceeffectdate":
                this.doEntryPriceEffectDateChange(e);
                break;
            case "entry_priceinvaliddate":
                this.doEntryPriceInValidDateChange(e);
                break;
            default:
                break;
        }
    }

    /**
     * The start date may not be before the protocol's effective date, nor after the row's end
     * date. A violation shows an error and puts the old value back inside an init block, so this
     * handler is not entered again. Example: protocol effective on the 10th and the 5th picked, so
     * the change is reverted. A cleared date always passes.
     */
    private void doEntryPriceEffectDateChange(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Date protocolEffectDate = getProtocolEffectDate(rowIndex);
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        if (newValue != null && protocolEffectDate != null && protocolEffectDate.after((Date) newValue)) {
            getView().showErrorNotification(ResManager.loadKDString("“价格有效期从”不能早于协议生效日期。", "EntProdManageEdit_25", "scm-ent-formplugin"));
            getModel().beginInit();
            getModel().setValue("entry_priceeffectdate", oldValue, rowIndex);
            getModel().endInit();
            updateViewProtocolEntry();
            return;
        }
        Object priceInvalidDate = getModel().getValue("entry_priceinvaliddate", rowIndex);
        if (newValue != null && priceInvalidDate != null && ((Date)newValue).after((Date)priceInvalidDate)) {
            getView().showErrorNotification(ResManager.loadKDString("“价格有效期从”不能晚于“价格有效期至”。", "EntProdManageEdit_26", "scm-ent-formplugin"));
            getModel().beginInit();
            getModel().setValue("entry_priceeffectdate", oldValue, rowIndex);
            getModel().endInit();
            updateViewProtocolEntry();
        }
    }

    /**
     * The end date may not be after the protocol's end date, nor before the row's start date, and
     * a violation is reverted in the same way. Example: protocol ending on the 20th and the 25th
     * picked, so it is reverted. A cleared date always passes.
     */
    private void doEntryPriceInValidDateChange(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Date protocolInvalidDate = getProtocolInvalidDate(rowIndex);
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        if (newValue != null && protocolInvalidDate != null && protocolInvalidDate.before((Date) newValue)) {
            getView().showErrorNotification(ResManager.loadKDString("“价格有效期至”不能晚于协议失效日期。", "EntProdManageEdit_27", "scm-ent-formplugin"));
            getModel().beginInit();
            getModel().setValue("entry_priceinvaliddate", oldValue, rowIndex);
            getModel().endInit();
            updateViewProtocolEntry();
            return;
        }
        Object priceEffectDate = getModel().getValue("entry_priceeffectdate", rowIndex);
        if (newValue != null && priceEffectDate != null && ((Date)newValue).before((Date)priceEffectDate)) {
            getView().showErrorNotification(ResManager.loadKDString("“价格有效期至”不能早于“价格有效期从”。", "EntProdManageEdit_28", "scm-ent-formplugin"));
            getModel().beginInit();
            getModel().setValue("entry_priceinvaliddate", oldValue, rowIndex);
            getModel().endInit();
            updateViewProtocolEntry();
        }
    }

    private Date getProtocolEffectDate(int rowIndex) {
        DynamicObject prodpoolDyn = (DynamicObject) getModel().getValue("prodpool", rowIndex);
        if (prodpoolDyn != null) {
            // The row's protocol entry date is used first. The protocol header date is only the
            // fallback when that entry has none or there is no entry record.
            long protocolEntryId = prodpoolDyn.getLong("protocolentry.entryid");
            // Runs one query per call against pmm_protocolentry_bd, using the entryid carried by
            // the row's pool record.
            DynamicObject protocolEntryDyn = QueryServiceHelper.queryOne("pmm_protocolentry_bd", "priceeffectdate", new QFilter[]{new QFilter("id", "=", protocolEntryId)});
            Date priceeffectdate = protocolEntryDyn == null ? null : protocolEntryDyn.getDate("priceeffectdate");
            if (priceeffectdate != null) {
                return priceeffectdate;
            }
        }

        DynamicObject protocolDyn = (DynamicObject) getModel().getValue("protocol", rowIndex);
        if (protocolDyn != null) {
            return protocolDyn.getDate("effectdate");
        }
        return null;
    }

    /**
     * Same lookup as getProtocolEffectDate for the end date: the protocol entry's priceinvaliddate
     * first, then the protocol header's invaliddate, then null.
     */
    private Date getProtocolInvalidDate(int rowIndex) {
        DynamicObject prodpoolDyn = (DynamicObject) getModel().getValue("prodpool", rowIndex);
        if (prodpoolDyn != null) {
            long protocolEntryId = prodpoolDyn.getLong("protocolentry.entryid");
            DynamicObject protocolEntryDyn = QueryServiceHelper.queryOne("pmm_protocolentry_bd", "priceinvaliddate", new QFilter[]{new QFilter("id", "=", protocolEntryId)});
            Date priceinvaliddate = protocolEntryDyn == null ? null : protocolEntryDyn.getDate("priceinvaliddate");
            if (priceinvaliddate != null) {
                return priceinvaliddate;
            }
        }

        DynamicObject protocolDyn = (DynamicObject) getModel().getValue("protocol", rowIndex);
        if (protocolDyn != null) {
            return protocolDyn.getDate("invaliddate");
        }
        return null;
    }

    private void doEntryPriceTypeChange(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // When switching to price type "B", entry_taxprice is taken from the first stored tier.
        // Without a stored tier list, nothing changes.
        if ("B".equals(getModel().getValue("entry_pricetype", rowIndex)) && StringUtils.isNotBlank(getModel().getValue("entrypricelist", rowIndex))) {
            String entrypricelist = (String)getModel().getValue("entrypricelist", rowIndex);
            // The stored list is sorted by qtyfrom when written, so index 0 is the lowest-quantity
            // tier. Writing entry_taxprice here fires the normal price recalculation for the row.
            List<LadderPriceInfo> ladderPrices = SerializationUtils.fromJsonStringToList(entrypricelist, LadderPriceInfo.class);
            this.getModel().setValue("entry_taxprice", ladderPrices.get(0).getLadprice(), rowIndex);
        }
    }

    private void doEntryPriceChange(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // Row 0 drives the header price. Setting PRICE fires propertyChanged, which recomputes the
        // header taxprice. This row's entry_taxprice is then recomputed.
        if (rowIndex == 0) {
            this.getModel().setValue(PRICE, this.getModel().getValue("entry_price", rowIndex));
        }
        recalculateEntryPrice(rowIndex);
    }

    /**
     * A null price or rate counts as 0. The scale is the currency's price precision, or 6 without
     * a currency. The write sits inside an init block so the entry_taxprice handler does not
     * recompute entry_price in turn, and updateView then redraws the single cell.
     */
    private void recalculateEntryPrice(int rowIndex) {
        IDataModel model = this.getModel();
        BigDecimal price = (null == model.getValue("entry_price", rowIndex) ? ZERO : (BigDecimal) model.getValue("entry_price", rowIndex));
        BigDecimal taxRate = (null == getModel().getValue("entry_taxrate", rowIndex) ? ZERO : (BigDecimal)getModel().getValue("entry_taxrate", rowIndex));
        int scale = this.getPricePrecision(model);
        BigDecimal taxPrice = CalculateUtils.calTaxPrice(price, taxRate, scale);
        getModel().beginInit();
        model.setValue("entry_taxprice", taxPrice, rowIndex);
        getModel().endInit();
        this.getView().updateView("entry_taxprice", rowIndex);
    }

    private void doEntryTaxRateChange(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // Row 0 copies its tax rate record to the header taxrateid. The row price is then
        // recomputed from the unchanged tax-inclusive price.
        if (rowIndex == 0) {
            this.getModel().setValue("taxrateid", this.getModel().getValue("entry_taxrateid", rowIndex));
        }
        recalculatePriceByTaxPrice(rowIndex);
    }

    private void doEntryTaxPriceChange(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // Row 0 copies to the header taxprice, which in turn recomputes the header price. The
        // row's entry_price is then recomputed from entry_taxprice and entry_taxrate.
        if (rowIndex == 0) {
            this.getModel().setValue(TAXPRICE, this.getModel().getValue("entry_taxprice", rowIndex));
        }
        recalculatePriceByTaxPrice(rowIndex);
    }

    /**
     * taxtype "1" calls calPrice with (taxPrice, taxRate, scale). Any other taxtype, including
     * null, calls calPriceIsPriceInTax with rate first and price second. The result goes in inside
     * an init block so entry_price's handler does not recompute entry_taxprice back.
     */
    private void recalculatePriceByTaxPrice(int rowIndex) {
        String taxType = (String) this.getModel().getValue("taxtype");
        BigDecimal taxPrice = (null == getModel().getValue("entry_taxprice", rowIndex) ? ZERO
                :  (BigDecimal)getModel().getValue("entry_taxprice", rowIndex));
        BigDecimal taxRate = (null == getModel().getValue("entry_taxrate", rowIndex) ? ZERO
                : (BigDecimal) getModel().getValue("entry_taxrate", rowIndex));
        BigDecimal price = null;
        int scale = this.getPricePrecision(getModel());
        if ("1".equals(taxType)) {
            price = CalculateUtils.calPrice(taxPrice, taxRate, scale);
        } else {
            price = CalculateUtils.calPriceIsPriceInTax(taxRate, taxPrice, scale);
        }
        getModel().beginInit();
        getModel().setValue("entry_price", price, rowIndex);
        getModel().endInit();
        this.getView().updateView("entry_price", rowIndex);
    }

    /**
     * 更新标题名称
     */
    private void updateTabName() {
        // Looks for the _submaintab_ tab on the grandparent view, or one level higher when the
        // grandparent lacks it. The tab's current title becomes the first 15 characters of name,
        // and the action is pushed to that view. A missing parent or tab leaves the title
        // unchanged.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            IFormView grandParentView = parentView.getParentView();
            if (grandParentView != null) {
                Tab subMainTab = grandParentView.getControl("_submaintab_");
                if (subMainTab == null) {
                    grandParentView = grandParentView.getParentView();
                    if (grandParentView != null) {
                        subMainTab = grandParentView.getControl("_submaintab_");
                    }
                }
                if (subMainTab != null) {
                    String currentTab = subMainTab.getCurrentTab();
                    subMainTab.updateTabName(currentTab,
                            StringUtils.substring(String.valueOf(this.getModel().getValue("name")), 0, 15));
                    this.getView().sendFormAction(grandParentView);
                }
            }
        }
    }

    /**
     * 相同属性校验
     *
     * @param model
     * @param rowIndex
     */
    private void doCheckAttribute(IDataModel model, int rowIndex) {
        // The chosen attribute counts as a duplicate when another row holds the same id. seq is
        // 1-based, so a row whose seq equals rowIndex + 1 is the row itself. Example: attribute 7
        // on seq 1 and 7 chosen again at rowIndex 2 gives an error and clears the choice. The
        // clearing fires propertyChanged again, which returns early on null.
        if (null == model.getValue("prodattribute", rowIndex)) {
            return;
        }
        DynamicObject prodAttribute = (DynamicObject) model.getValue("prodattribute", rowIndex);
        Long prodAttributeId = (Long) prodAttribute.get("id");
        DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection("prodattributeentry");
        for (DynamicObject row : entrys) {
            if (null == prodAttribute || null == row.getDynamicObject("prodattribute")) {
                continue;
            }
            Long rowProdAttributeId = (Long) row.getDynamicObject("prodattribute").getPkValue();
            if (rowProdAttributeId.equals(prodAttributeId) && rowIndex + 1 != row.getInt("seq")) {
                String msg = ResManager.loadKDString("存在重复的属性，请重新选择。", "EntProdManageEdit_13", "scm-ent-formplugin");
                this.getView().showErrorNotification(msg);
                model.setValue("prodattribute", null);
                break;
            }
        }
    }

    /**
     * 根据未税单价计算含税价
     *
     * @param model 实体对象
     */
    public void calTaxPriceByPrice(IDataModel model) {
        BigDecimal price = (null == model.getValue(PRICE) ? ZERO : (BigDecimal) model.getValue(PRICE));
        BigDecimal taxRate = (null == model.getValue(TAXRATE) ? ZERO : (BigDecimal) model.getValue(TAXRATE));
        int scale = this.getPricePrecision(model);
        BigDecimal taxPrice = CalculateUtils.calTaxPrice(price, taxRate, scale);
        getModel().beginInit();
        model.setValue(TAXPRICE, taxPrice);
        getModel().endInit();
        this.getView().updateView(TAXPRICE);
    }

    /**
     * 根据含税价计算未税单价.
     *
     * @param model 实体对象
     */
    public void calPriceByTaxPrice(IDataModel model) {
        String taxType = (String) model.getValue("taxtype");
        BigDecimal taxPrice = (null == model.getValue(TAXPRICE) ? ZERO : (BigDecimal) model.getValue(TAXPRICE));
        BigDecimal taxRate = (null == model.getValue(TAXRATE) ? ZERO : (BigDecimal) model.getValue(TAXRATE));
        BigDecimal price = null;
        int scale = this.getPricePrecision(model);
        if ("1".equals(taxType)) {
            price = CalculateUtils.calPrice(taxPrice, taxRate, scale);
        } else {
            price = CalculateUtils.calPriceIsPriceInTax(taxRate, taxPrice, scale);
        }
        getModel().beginInit();
        model.setValue(PRICE, price);
        getModel().endInit();
        this.getView().updateView(PRICE);
    }

    /**
     * Returns 6 unless curr holds a loaded currency object, in which case its priceprecision is
     * used. For example, a currency with precision 2 passes 2 as the scale to every price
     * calculation here, except the import path, which always uses 2.
     */
    protected int getPricePrecision(IDataModel datamodel) {
        int pricePrecision = 6;
        Object currency = datamodel.getValue("curr");
        if (null != currency && (currency instanceof DynamicObject)) {
            DynamicObject curr = (DynamicObject) currency;
            pricePrecision = curr.getInt("priceprecision");
        }
        return pricePrecision;
    }

    /**
     * 按钮点击事件处理
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_preview":
                Long id = (Long)this.getModel().getValue("id");
                // The preview checks the stored record, so edits not yet saved do not affect
                // whether preview is allowed.
                if (!previewCheck(id)) {
                    return;
                }
                showDetailPage(id);
                break;
            default:
                break;
        }
    }

    /**
     * 打开商品详情页面
     *
     * @param productId
     *            商品id
     */
    private void showDetailPage(Long productId) {
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> detailParamMap = new HashMap<>();
        // The new mall version opens mal_newproductdetail with the id as a string. The old version
        // loads the full pmm_prodmanage object and passes it instead. Both set origin to sup and
        // open in a new main tab.
        if (MalOrderUtil.getDefaultMalVersion()) {
            showParameter.setFormId("mal_newproductdetail");
            detailParamMap.put("productSelfId", String.valueOf(productId));
        } else {
            showParameter.setFormId(MAL_PRODUCTDETAIL);
            DynamicObject productDyn = BusinessDataServiceHelper.loadSingle(productId, "pmm_prodmanage");
            detailParamMap.put("productDyn", productDyn);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        detailParamMap.put("origin", "sup");
        showParameter.setCustomParams(detailParamMap);
        showParameter.setCaption(ResManager.loadKDString("商品预览", "EntProdManageEdit_5", "scm-ent-formplugin"));
        this.getView().showForm(showParameter);
    }

    /**
     * 预览检查
     *
     * @param productId
     * @return
     */
    private boolean previewCheck(Long productId) {
        // Reads the saved ent_prodmanage record. A missing name, a unit of 0, a zero taxprice or a
        // blank thumbnail each add one line, and all lines are shown together in one message.
        // Example: saved without unit and thumbnail gives two lines, and the preview is blocked.
        QFilter filter = new QFilter("id", "=", productId);
        QFilter[] filters = {filter};
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("ent_prodmanage", "number,mallstatus,status,name,unit,category,source,taxprice,thumbnail",filters);
        if (dynamicObject == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("商品不存在，无法预览商品。", "EntProdManageEdit_15", "scm-ent-formplugin"));
            return false;
        }
        StringBuilder sb = new StringBuilder();
        if (dynamicObject.getString("name") == null) {
            sb.append(ResManager.loadKDString("请填写“商品名称”。", "EntProdManageEdit_6", "scm-ent-formplugin")).append('\n');
        }
        if (dynamicObject.getLong("unit") == 0) {
            sb.append(ResManager.loadKDString("请填写“计量单位”。", "EntProdManageEdit_7", "scm-ent-formplugin")).append('\n');
        }
        if (BigDecimal.ZERO.compareTo(dynamicObject.getBigDecimal("taxprice")) == 0) {
            sb.append(ResManager.loadKDString("请填写“含税单价”。", "EntProdManageEdit_8", "scm-ent-formplugin")).append('\n');
        }
        if (StringUtils.isBlank(dynamicObject.getString("thumbnail"))){
            sb.append(ResManager.loadKDString("请上传“商品主图”。", "EntProdManageEdit_9", "scm-ent-formplugin")).append('\n');
        }
        if (sb.length() > 0){
            this.getView().showMessage(ResManager.loadKDString("无法预览商品，请录入以下信息。", "EntProdManageEdit_10", "scm-ent-formplugin"), String.valueOf(sb),
                            MessageTypes.Default);
            return false;
        }
        return true;
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // For an imported taxprice, price is derived from it and taxrate, using "0.00" when
        // taxrate is absent, at a fixed scale of 2 rather than the currency precision.
        // content_import fills both content and content_tag, so setRichText later shows it.
        Map<String, Object> objectMap = e.getSourceData();
        for (Map.Entry<String, Object> entry : objectMap.entrySet()) {
            String property = entry.getKey();
            Object value = entry.getValue();
            if (property.equalsIgnoreCase(TAXPRICE)) {
                Object tax = objectMap.get(TAXRATE);
                if (null == tax) {
                    tax = "0.00";
                }
                BigDecimal price = CalculateUtils.calPrice(new BigDecimal(String.valueOf(value)),
                        new BigDecimal(String.valueOf(tax)), 2);
                this.getModel().setValue(PRICE, price);
            }
            else if (property.equalsIgnoreCase("content_import")) {
                this.getModel().setValue("content", value);
                this.getModel().setValue("content_tag", value);
            }
        }
    }

    private void showQueryProtocol() {
        // Needs query permission on ent_protocol. It lists audited ent_priceprotocol_bd records
        // linked from this bill's rows whose partyb is one of the current user's partner
        // suppliers, in a new tab under _submaintab_.
        if (!checkHasProtocolViewPermission()) {
            return;
        }
        this.updateViewProtocolEntry();
        DynamicObject dynamicObject = getModel().getDataEntity(true);
        DynamicObjectCollection protocolEntry = dynamicObject.getDynamicObjectCollection("protocolentry");
        // Rows without a protocol are skipped. With none linked, the in filter receives an empty
        // list.
        List<Long> protocolIdList = new ArrayList<>(protocolEntry.size());
        for (DynamicObject entry : protocolEntry) {
            DynamicObject protocol = entry.getDynamicObject("protocol");
            if (protocol != null) {
                protocolIdList.add(protocol.getLong("id"));
            }
        }
        QFilter protocolQFilter = new QFilter("id", "in", protocolIdList);
        List<Long> userOfBizPartner = BizPartnerUtil.getSupplierByUserOfBizPartner();
        protocolQFilter.and(new QFilter("partyb", "in", userOfBizPartner));
        protocolQFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getListFilterParameter().setFilter(protocolQFilter);
        listShowParameter.setBillFormId("ent_priceprotocol_bd");
        listShowParameter.setCaption(ResManager.loadKDString("商城协议", "EntProdManageEdit_11", "scm-ent-formplugin"));
        listShowParameter.setCustomParam("isOpenNewTab", Boolean.TRUE);
        listShowParameter.setCustomParam("prodManageQuery", "true");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        this.getView().showForm(listShowParameter);
    }

    private boolean checkHasProtocolViewPermission() {
        String appId = AppMetadataCache.getAppInfo("ent").getId();
        // The permission item is given as a fixed id string. When the check fails, an error is
        // shown and the protocol list is not opened.
        boolean hasPermResult = PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), appId,
                "ent_protocol", "47150e89000000ac");
        if (!hasPermResult) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("无“协议查询”的“查询”权限，请联系管理员。", "EntProdManageEdit_14", "scm-ent-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        // Each caption field opens its own sub-form. All three sub-forms work on the current
        // protocolentry row rather than on the clicked cell's row argument.
        if ("entrypriceedit".equals(fieldName)) {
            showLadderPriceEdit();
        }
        if ("entryaddressedit".equals(fieldName)) {
            showAddressEdit();
        }
        if ("entryorgnameedit".equals(fieldName)) {
            showOrgScopeSettingView();
        }
    }

    /**
     * Passes the row's org id JSON and visibility flag, plus, when present, the pool record's
     * protocol entry id and the protocol's id and differentarea flag. It opens ent_orgscopesetting
     * modally with status "0" and a close callback addressed by class name.
     */
    private void showOrgScopeSettingView() {
        int selectRow = getModel().getEntryCurrentRowIndex("protocolentry");
        Map<String, Object> detailParamMap = new HashMap<>();
        FormShowParameter showParameter = new FormShowParameter();
        detailParamMap.put("status", "0");
        detailParamMap.put("openSource", "goodsEdit");
        detailParamMap.put("orgIds", getModel().getValue("entrybigorgnamelist_tag", selectRow));
        detailParamMap.put("isgoodvisible", getModel().getValue("entry_isgoodvisible", selectRow));
        if (null != getModel().getValue("prodpool", selectRow) && null != ((DynamicObject) getModel().getValue("prodpool", selectRow)).get("protocolentry")) {
            detailParamMap.put("protocolentryid", ((DynamicObject) getModel().getValue("prodpool")).getLong("protocolentry_id"));
        }
        if (null != getModel().getValue("protocol", selectRow)) {
            detailParamMap.put("protocolid", (Long) getModel().getValue("protocol_id", selectRow));
            detailParamMap.put("differentarea", ((DynamicObject) getModel().getValue("protocol", selectRow)).getBoolean("differentarea"));
        }
        showParameter.setFormId("ent_orgscopesetting");
        showParameter.setCustomParams(detailParamMap);
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "ACTION_ORGSCPOESETTINE"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }


    /**
     * Passes the row's address id JSON and regionrestriction. status is "0" when the row is
     * editable and "1" otherwise. The result returns through setRegionCallBack, which stores it
     * and rebuilds captions and locks.
     */
    private void showAddressEdit() {
        int selectRow = getModel().getEntryCurrentRowIndex("protocolentry");
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("addressIds", getModel().getValue("entrybigaddresslist_tag", selectRow));
        paramMap.put("regionrestriction", getModel().getValue("entry_regionrestriction", selectRow));
        paramMap.put("status", (isEditProtocolEntry(selectRow)? "0" : "1"));
        showParameter.setFormId("pbd_goodsregionsetting");
        showParameter.setCaption(ResManager.loadKDString("设置供货区域", "EntProdManageEdit_22", "scm-ent-formplugin"));
        showParameter.setCustomParams(paramMap);
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "setRegionCallBack"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    private void showLadderPriceEdit() {
        int selectRow = getModel().getEntryCurrentRowIndex("protocolentry");
        // Price type A rows are refused with an error. Only other price types reach the ladder
        // sub-form.
        if ("A".equals(getModel().getValue("entry_pricetype", selectRow))) {
            String msg = ResManager.loadKDString("只有价格类型为阶梯价才能设置阶梯价。",
                    "EntProtocolEdit_0", "scm-ent-formplugin");
            getView().showErrorNotification(msg);
            return;
        }
        String entrypricelist = (String) getModel().getValue("entrypricelist", selectRow);
        List<LadderPriceInfo> ladderPrices = new ArrayList<>();
        if (StringUtils.isNotBlank(entrypricelist)) {
            ladderPrices = SerializationUtils.fromJsonStringToList(entrypricelist, LadderPriceInfo.class);
        }
        // 起订数量
        BigDecimal minorderqty = (BigDecimal) getModel().getValue("entry_minorderqty", selectRow);
        BigDecimal taxPrice = (BigDecimal) getModel().getValue("entry_taxprice", selectRow);
        Long curr = (Long) getModel().getValue("curr_id");
        // Fewer than two stored tiers, including a single one, are replaced by two defaults built
        // from the minimum order quantity and the current tax price. Example: minorderqty 10 and
        // taxprice 5 give [10 to 11 at 5] and [from 11, qtyto 0, at 5].
        if (ladderPrices.size() < 2) {
            ladderPrices.clear();
            ladderPrices.add(new LadderPriceInfo(minorderqty, minorderqty.add(BigDecimal.ONE), taxPrice, curr));
            ladderPrices.add(new LadderPriceInfo(minorderqty.add(BigDecimal.ONE), BigDecimal.ZERO, taxPrice, curr));

        }
        // Every tier, stored or default, is given the bill's current currency before being sent.
        for (LadderPriceInfo ladderPrice : ladderPrices) {
            ladderPrice.setCurrId(curr);
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pbd_ladderprice");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> detailParamMap = new HashMap<>();
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "setLadderPriceCallBack"));
        // status is "0" for an editable row and "1" otherwise. The tiers go out as JSON and come
        // back sorted through setLadderPriceCallBack.
        detailParamMap.put("status", isEditProtocolEntry(selectRow) ? "0" : "1");
        detailParamMap.put("ladderPrices", SerializationUtils.toJsonString(ladderPrices));
        showParameter.setCustomParams(detailParamMap);
        this.getView().showForm(showParameter);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        // The form is given a clone of the original main entity type as its own. A clone failure
        // is rethrown as an unchecked exception, which stops the form from opening.
        MainEntityType originalEntityType = e.getOriginalEntityType();
        try {
            MainEntityType clonedEntityType = (MainEntityType) originalEntityType.clone();
            e.setNewEntityType(clonedEntityType);
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);
    }
}

/*
 * Drives the editor of a product request bill that asks to put goods on the mall or take them off
 * it. When the form opens, rows can be prefilled from protocol ids or product-pool ids passed as
 * custom parameters. Otherwise the person, supplier, currency and approval org get defaults. Field
 * edits on the entry grid fill product data, recompute the price-change percentages and check
 * price dates against the protocol. The page cache carries state between events: "option" lets
 * beforeDeleteRow tell a permitted delete from others, "goods" hands deleted goods ids to
 * afterDeleteRow, "row" remembers the clicked row, and "protocolInvalidDate" holds the header
 * protocol's invalid date. Confirm dialogs and modal forms report back through confirmCallBack and
 * closedCallBack, keyed by callback id.
 */
package kd.scm.ent.formplugin.edit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.BaseDataViewDetailUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.common.util.StringConversionUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.ent.business.EntBusinessServiceFactory;
import kd.scm.ent.business.prodpool.entity.EntProdPool;
import kd.scm.ent.business.prodpool.entity.EntProdPoolRegion;
import kd.scm.ent.business.prodpool.entity.EntProdPoolUniqueKey;
import kd.scm.ent.business.prodpool.entity.LadderPrice;
import kd.scm.ent.business.prodpool.service.EntProdPoolService;
import kd.scm.ent.business.prodrequest.entity.EntCreateProdAuditByProdPoolParam;
import kd.scm.ent.business.prodrequest.entity.EntCreateProdAuditByProtocolParam;
import kd.scm.ent.business.prodrequest.entity.EntProdAuditEntity;
import kd.scm.ent.business.prodrequest.entity.EntProdAuditItemEntity;
import kd.scm.ent.business.prodrequest.entity.EntQuickCreateGoodsResult;
import kd.scm.ent.business.prodrequest.enums.EntBizTypeEnum;
import kd.scm.ent.business.prodrequest.enums.EntPriceTypeEnum;
import kd.scm.ent.business.prodrequest.service.EntProdAuditService;
import kd.scm.ent.business.protocol.entity.EntProtocolEntity;
import kd.scm.ent.business.protocol.service.EntProtocolService;
import kd.scm.ent.common.plugin.AbstractEntBillPlugIn;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.malcore.enums.MalRegionRestriction;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 商品申请单.
 */
public class EntProdRequestEdit extends AbstractEntBillPlugIn implements HyperLinkClickListener, RowClickEventListener, BeforeF7SelectListener, AfterF7SelectListener {
    private static final Log log = LogFactory.getLog(EntProdRequestEdit.class);
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String ORG = "org";
    private static final String SUPPLIER = "supplier";
    private static final String BIZPARTNER = "bizpartner";
    /**
     * Despite its name, this constant holds the entry field key "goods", the goods basedata on
     * each entry row. It is used wherever the code reads or writes that column.
     */
    private static final String PROD_NUMBER = "goods";
    private static final String PROD_CLASS = "class";
    private static final String PROD_UNIT = "unit";
    private static final String PROD_PRICE = "price";
    private static final String PROD_TAXPRICE = "taxprice";
    private static final String PROD_SHOPPRICE = "shopprice";
    private static final String PROD_TAXRATE = "taxrate";
    private static final String PROD_MALLSTATUS = "mallstatus";
    private static final String YYYY_MM_DD = "yyyy-MM-dd";
    private static final String PRICEEFFECTDATE = "priceeffectdate";
    private static final String PRICEINVALIDDATE = "priceinvaliddate";
    /**
     * biztype codes: "1" upload, "2" download.
     */
    private static final String BIZTYPE_UPLOAD = "1";
    private static final String BIZTYPE_DOWNLOAD = "2";


    /**
     * Runs before the form is shown. When the default mall version flag is false, the caption is
     * replaced with a localized upload-request title.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        if (!MalOrderUtil.getDefaultMalVersion()) {
            e.getFormShowParameter().setCaption(ResManager.loadKDString("上架申请", "EntProdRequestEdit_25", "scm-ent-formplugin"));
        }
    }

    /**
     * Sets visibility after data binding, in this order: columns hidden for a non-default mall
     * version, the protocol-driven toolbar, the ladder-price columns, download locking and the
     * resubmit button. It then sets required marks, recomputes the price-change columns and
     * refreshes the region labels.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (!MalOrderUtil.getDefaultMalVersion()) {
            // For a non-default mall version, the protocol, material and price-date columns and
            // several toolbar items are hidden, and the approval org is locked.
            getView().setVisible(Boolean.FALSE, "bar_export","protocolid","protocolentry","proentryseq","material","materialname","proprice","protaxrate","protaxprice","promodel","prounit","auxpty","priceeffectdate","priceinvaliddate","advconbaritemap","leadtime","minorderqty","minpackageqty","barcode","shopprice","purorgnap","entryaddressedit","protocol","protocolpricelimit","purplan");
            getView().setEnable(Boolean.FALSE, "org");
        }

        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // The header protocol's invalid date is cached so that doPriceInvalidDateChange can check
        // each row's date without loading the protocol again.
        putProtocolInvalidDate();
        Object protocolIds = getView().getFormShowParameter().getCustomParam("protocolIds");
        // Export, import, refresh and quick-create only apply to a bill opened from protocols that
        // is not a download bill. The new and delete entry buttons also need a header protocol.
        if (!ObjectUtils.isEmpty(protocolIds) && !model.getValue("biztype").equals(EntBizTypeEnum.DOWNLOAD.getVal())) {
            view.setVisible(Boolean.TRUE, "bar_export", "bar_import", "bar_refresh", "quickcreategoods");
            view.setVisible(getModel().getValue("protocolid") != null, "newentry","deleteentry");
        } else {
            view.setVisible(Boolean.FALSE, "bar_export", "bar_import", "bar_refresh", "quickcreategoods");
        }

        setMustInput();

        // Boolean.parseBoolean treats null, or any text other than "true" in any case, as false.
        // So the pricetype and ladderprice columns stay hidden unless the parameter is exactly
        // true.
        String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
        if (Boolean.parseBoolean(param)) {
            getView().setVisible(Boolean.TRUE, "pricetype", "ladderprice");
        } else {
            getView().setVisible(Boolean.FALSE, "pricetype", "ladderprice");
        }
        String biztype = (String) this.getModel().getValue("biztype");
        // Download bills are locked further, so their prices and dates cannot be edited.
        if(BIZTYPE_DOWNLOAD.equals(biztype)){
            downloadView();
        }
        
    	Object cfmstatus  =getModel().getValue("cfmstatus"); 
		// The resubmit button shows only for cfmstatus "C" or "D". These are the same two states
		// checkResubmit validates.
		if ( !"C".equals(cfmstatus) && !"D".equals(cfmstatus)) {
			getView().setVisible(Boolean.FALSE, "resubmit");
		} else {
			getView().setVisible(Boolean.TRUE, "resubmit");
		}
        setMustInput();
        setPricelimit();
        setRegionButtonView();
    }

    /**
     * 设置地址设置按钮显示
     */
    private void setRegionButtonView() {
        // The label writes happen in init mode, so they are not handled as user edits. updateView
        // then pushes them to the grid.
        this.getModel().beginInit();
        DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entryentity");
        for(int i=0;i<entryCol.size();i++) {
            String regionrestriction = MalRegionRestriction.ALL_REGIONS.getVal();
            String entryaddressdata = (String) this.getModel().getValue("entryaddressdata_tag", i);
            if(StringUtils.isNotBlank(entryaddressdata)) {
                Map<String,Object> addressData = (Map<String,Object>)SerializationUtils.fromJsonString(entryaddressdata,Map.class);
                regionrestriction = (String) addressData.get("regionrestriction");
            }
            this.getModel().setValue("entryaddressedit",MalRegionRestriction.fromVal(regionrestriction).getName(),i);
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * The address dialog is editable only while billstatus equals the SAVE value and the bill is
     * an upload. showAddressEdit turns this into status "0" (editable) or "1".
     */
    private boolean canEditAddress() {
        return BillStatusEnum.SAVE.getVal().equals(this.getModel().getValue("billstatus")) && BIZTYPE_UPLOAD.equals(this.getModel().getValue("biztype"));
    }

    /**
     * For download bills, the import, export and quick-create items are hidden and the org and
     * header protocol are locked. Row index -1 is passed to lock the price, date, class and
     * quantity columns.
     */
    private void downloadView() {
        getView().setVisible(Boolean.FALSE, "bar_export", "quickcreategoods", "bar_import","bar_refresh","advconbaritemap");
        getView().setEnable(Boolean.FALSE, "org","protocolid");
        this.getView().setEnable(Boolean.FALSE, -1, "priceeffectdate", "priceinvaliddate", "class", "pricetype", "taxprice", "minorderqty", "minpackageqty", "leadtime","shopprice");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
         super.beforeItemClick(evt);
    }

    /**
     * Builds a new bill from one of three sources. Protocol ids come first, optionally followed by
     * product-pool ids. Pool ids alone come next. With neither, header defaults are set. Then the
     * org default and the category filters are applied, and a pending resubmit is handled.
     */
    @Override
    public void afterCreateNewData(EventObject eventobject) {
        super.afterCreateNewData(eventobject);
        // 初始化商品时，判断是否初始化协议清单里关联的商品
        Object protocolIds = getView().getFormShowParameter().getCustomParam("protocolIds");
        String biztype = getBiztypeFromCustomParam();
        // The STANDARD service builds an in-memory audit entity from the source ids, then turns it
        // into a DynamicObject shaped like this bill.
        EntProdAuditService prodAuditService = EntBusinessServiceFactory.getServiceThrowable(EntProdAuditService.class, "STANDARD");
        DynamicObject prodAuditDyn = null;
        List<Long> prodPoolIds = getProdPoolIdsFromCustomParam();
        if (!ObjectUtils.isEmpty(protocolIds)) {
            EntCreateProdAuditByProtocolParam createProdAuditByProtocolParam = new EntCreateProdAuditByProtocolParam();
            // The custom parameter must be a List of Long protocol ids. Any other type fails this
            // cast.
            createProdAuditByProtocolParam.setProtocolIds((List<Long>) protocolIds);
            createProdAuditByProtocolParam.setBizType(biztype);
            EntProdAuditEntity prodAuditEntity = prodAuditService.createProdAuditByProtocol(createProdAuditByProtocolParam);
            prodAuditDyn = prodAuditService.createProdAuditDyn(prodAuditEntity);
            // 根据协议id查询协议; 创建互通商品上架申请单
            if (prodAuditEntity.getProtocolId() != 0 && !ObjectUtils.isEmpty(prodPoolIds)) {
                EntProtocolService protocolService = EntBusinessServiceFactory.serviceOf(EntProtocolService.class);
                List<EntProtocolEntity> pmmProtocolEntityList = new ArrayList<>(protocolService.getProtocols((List<Long>) protocolIds).values());
                if (!pmmProtocolEntityList.isEmpty()) {
                    // getProtocols returns a map, so "first" is whichever protocol its values
                    // yield first. Every pool row takes that protocol's dates and id.
                    EntProtocolEntity relatedProtocolEntity = pmmProtocolEntityList.get(0);
                    // 按商品池创建上架申请单
                    EntCreateProdAuditByProdPoolParam createProdAuditByProdPoolParam = new EntCreateProdAuditByProdPoolParam();
                    createProdAuditByProdPoolParam.setBizType(biztype);
                    createProdAuditByProdPoolParam.setProdPoolIds(prodPoolIds);
                    EntProdAuditEntity prodAuditEntityFromProdPool = prodAuditService.createProdAuditByProdPool(createProdAuditByProdPoolParam);
                    for (EntProdAuditItemEntity prodAuditItemEntity : prodAuditEntityFromProdPool.getPmmProdAuditItemEntityList()) {
                        // 使用协议的生效日期和失效日期
                        prodAuditItemEntity.setPriceEffectDate(relatedProtocolEntity.getEffectdate());
                        prodAuditItemEntity.setPriceInvalidDate(relatedProtocolEntity.getInvaliddate());
                        // 使用协议id
                        prodAuditItemEntity.setProtocolId(relatedProtocolEntity.getId());
                        // 供货地址
                        prodAuditItemEntity.setRegionRestriction(MalRegionRestriction.ALL_REGIONS.getVal());
                        // The region list is cleared together with setting ALL_REGIONS, so pool
                        // rows do not keep pool-specific supply areas.
                        prodAuditItemEntity.getRegions().clear();
                    }
                    DynamicObject prodAuditDynFromProdPool = prodAuditService.createProdAuditDyn(prodAuditEntityFromProdPool);
                    DynamicObjectCollection entryCol = prodAuditDyn.getDynamicObjectCollection(ENTRY_ENTITY);
                    // Pool rows are appended after the protocol rows in the same entry collection,
                    // so fillView creates them all in one pass.
                    entryCol.addAll(prodAuditDynFromProdPool.getDynamicObjectCollection(ENTRY_ENTITY));
                }
            }
        } else if (!ObjectUtils.isEmpty(prodPoolIds)) {
            // 若互通商品池列表自定义参数存在，则根据商品池id批量创建上架申请单
            EntCreateProdAuditByProdPoolParam createProdAuditByProdPoolParam = new EntCreateProdAuditByProdPoolParam();
            createProdAuditByProdPoolParam.setBizType(biztype);
            createProdAuditByProdPoolParam.setProdPoolIds(prodPoolIds);
            EntProdAuditEntity prodAuditEntityFromProdPool = prodAuditService.createProdAuditByProdPool(createProdAuditByProdPoolParam);
            prodAuditDyn = prodAuditService.createProdAuditDyn(prodAuditEntityFromProdPool);
        }
        if (prodAuditDyn != null) {
            // 将上架申请单填充到界面
            this.getModel().beginInit();
            this.fillView(prodAuditDyn);
            this.getModel().endInit();
        } else {
            getModel().setValue("person", RequestContext.get().getCurrUserId());
            setSupplier();
            String defaultCurrency = MalOrderUtil.getDefaultCurrency();
            if(StringUtils.isNotBlank(defaultCurrency)){
                getModel().setValue("curr",MalOrderUtil.getDefaultCurrency());
            }
        }
        // setOrgData returns at once when fillView has already set an org.
        setOrgData();
        // Caches the category filters for the current supplier and org. setClassFilter reads them
        // when the class F7 opens.
        setQFilter(this.getModel().getDataEntity().getDynamicObject(SUPPLIER),this.getModel().getDataEntity().getDynamicObject(ORG));

        //处理重新申请代码
		if (this.getView().getParentView() != null && (Boolean.parseBoolean(AppCache.get(this.getView().getParentView().getPageId()).get("resubmit", String.class))
				|| Boolean.parseBoolean(AppCache.get(this.getView().getPageId()).get("resubmit", String.class)))) {
			AppCache.get(this.getView().getParentView().getPageId()).remove("resubmit");
			AppCache.get(this.getView().getPageId()).remove("resubmit");
			DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("entryentity");
			List<Integer> indexs = new ArrayList<>(entrys.size());
			for (DynamicObject row : entrys) {
				String entryresult = row.getString("entryresult");
				// Rows whose entryresult is "1" are dropped. Their seq is 1-based, so seq 3
				// becomes index 2.
				if ("1".equals(entryresult)) {
					indexs.add(row.getInt("seq") - 1);
				}
			}
			if (indexs.size() > 0) {
				int[] removeIndexs = new int[indexs.size()];
				for (int i = 0; i < indexs.size(); i++) {
					removeIndexs[i] = indexs.get(i);
				}
				// Sets option "resubmit" so beforeDeleteRow does not cancel these deletions. It
				// only cancels when option is "save" or absent.
				this.getPageCache().put("option", "resubmit");
				this.getModel().deleteEntryRows("entryentity", removeIndexs);
			}
			// The new bill is marked clean, so dropping rows does not count as an unsaved user
			// edit.
			this.getModel().setDataChanged(false);
		}
        
    }

    /**
     * Reads the "allProd" text parameter, splits it with StringConversionUtil and parses each part
     * as a long. A missing or empty parameter gives an empty list. A non-numeric part throws
     * NumberFormatException.
     */
    private List<Long> getProdPoolIdsFromCustomParam() {
        List<Long> res = new ArrayList<>(64);
        String prodPoolIdsStr = (String) getView().getFormShowParameter().getCustomParam("allProd");
        if (StringUtils.isNotEmpty(prodPoolIdsStr)) {
            List<String> prodPoolIds = StringConversionUtil.conversion(prodPoolIdsStr);
            for (String prodPoolIdStr : prodPoolIds) {
                res.add(Long.parseLong(prodPoolIdStr));
            }
        }
        return res;
    }

    /**
     * Either "download" or the DOWNLOAD enum value maps to download. Everything else, including
     * null, maps to upload.
     */
    private String getBiztypeFromCustomParam() {
        String biztypeStr = (String) getView().getFormShowParameter().getCustomParam("biztype");
        return "download".equals(biztypeStr) || EntBizTypeEnum.DOWNLOAD.getVal().equals(biztypeStr) ? EntBizTypeEnum.DOWNLOAD.getVal() : EntBizTypeEnum.UPLOAD.getVal();
    }

    /**
     * 将对象对应的数据填充到页面上.
     */
    private void fillView(DynamicObject prodAuditDyn) {
        StringBuilder logStr = new StringBuilder();
        for (EntityType entityType : this.getModel().getDataEntityType().getAllEntities().values()) {
            if (entityType instanceof BillEntityType) {
                for (IDataEntityProperty property : entityType.getFields().values()) {
                    try {
                        if (property instanceof BasedataProp) {
                            // Basedata properties are read through their "_id" companion, so the
                            // model receives the key and loads the referenced record itself.
                            this.getModel().setValue(property.getName(), prodAuditDyn.get(property.getName() + "_id"));
                        } else {
                            this.getModel().setValue(property.getName(), prodAuditDyn.get(property.getName()));
                        }
                    } catch (Exception exception) {
                        logStr.append(ResManager.loadKDString("属性“{0}”设值“{1}”失败，失败原因：{2}。", "EntProdRequestEdit_31", "scm-ent-formplugin", property.getName(), prodAuditDyn.get(property.getName()), ExceptionUtil.getStackTrace(exception)));
                    }
                }
            }
            // Only entries whose parent is the bill header are handled here. Sub-entries are
            // handled by the branch below.
            if (entityType instanceof EntryType && entityType.getParent() instanceof BillEntityType) {
                DynamicObjectCollection entryCol = prodAuditDyn.getDynamicObjectCollection(entityType.getName());
                int rowIndex = 0;
                TableValueSetter vs = new TableValueSetter();
                for (DynamicObject entryDyn : entryCol) {
                    for (IDataEntityProperty property : entityType.getFields().values()) {
                        try {
                            if (property instanceof BasedataProp) {
                                vs.set(property.getName(), entryDyn.get(property.getName() + "_id"), rowIndex);
                            } else if (property instanceof LargeTextProp) {
                                // Large-text fields keep their full content in a "_tag" companion,
                                // so both the display value and the tag are copied.
                                vs.set(property.getName(), entryDyn.get(property.getName()), rowIndex);
                                vs.set(property.getName()+"_tag",entryDyn.get(property.getName()+"_tag"),rowIndex);
                            } else {
                                vs.set(property.getName(), entryDyn.get(property.getName()), rowIndex);
                            }
                        } catch (Exception exception) {
                            logStr.append(ResManager.loadKDString("属性“{0}”设值“{1}”失败，失败原因：{2}。", "EntProdRequestEdit_31", "scm-ent-formplugin", property.getName(), entryDyn.get(property.getName()), ExceptionUtil.getStackTrace(exception)));
                        }
                    }
                    rowIndex++;
                }
                // Existing rows of this entry are deleted before the batch insert, so the copied
                // rows replace anything already on the form.
                this.getModel().deleteEntryData(entityType.getName());
                ((FormDataModel) this.getModel()).batchCreateNewEntryRow(entityType.getName(), vs);
            }
            // Sub-entry rows live under a parent entry row. Each parent row is made current first,
            // so deleteEntryData and createNewEntryRow act on that row's sub-entry. This expects
            // the parent rows to exist in the model already.
            if (entityType instanceof SubEntryType) {
                DynamicObjectCollection entryCol = prodAuditDyn.getDynamicObjectCollection(entityType.getParent().getName());
                int entryRowIndex = 0;
                for (DynamicObject entryDyn : entryCol) {
                    this.getModel().setEntryCurrentRowIndex(entityType.getParent().getName(), entryRowIndex);
                    this.getModel().deleteEntryData(entityType.getName());
                    DynamicObjectCollection subEntryCol = entryDyn.getDynamicObjectCollection(entityType.getName());
                    for (DynamicObject subEntryDyn : subEntryCol) {
                        int subRowIndex = this.getModel().createNewEntryRow(entityType.getName());
                        for (IDataEntityProperty property : entityType.getFields().values()) {
                            try {
                                if (property instanceof BasedataProp) {
                                    this.getModel().setValue(property.getName(), subEntryDyn.get(property.getName() + "_id"), subRowIndex, entryRowIndex);
                                } else {
                                    this.getModel().setValue(property.getName(), subEntryDyn.get(property.getName()), subRowIndex, entryRowIndex);
                                }
                            } catch (Exception exception) {
                                logStr.append(ResManager.loadKDString("属性“{0}”设值“{1}”失败，失败原因：{2}。", "EntProdRequestEdit_31", "scm-ent-formplugin", property.getName(), entryDyn.get(property.getName()), ExceptionUtil.getStackTrace(exception)));
                            }
                        }
                    }
                    entryRowIndex++;
                }
            }
        }
        // The log is written only when at least one property failed, at info level.
        if (logStr.length() > 0) {
            log.info(logStr.toString());
        }
    }
    /**
     * Fills the pricelimit and protocolpricelimit columns for every entry row. Goods ids are
     * collected first so that one query can load the pool and price-log baselines. Goods in
     * TEMPSTATUS are left out because their own taxprice is the baseline.
     */
    private void setPricelimit() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection entryCols = dataEntity.getDynamicObjectCollection("entryentity");
		Set<Long> goodsIds = new HashSet<>(16);
		for (DynamicObject row : entryCols) {
			DynamicObject goods = row.getDynamicObject("goods");
			if (null != goods) {
			    String mallstatus = goods.getString("mallstatus");
			    if (!MallStatusEnum.TEMPSTATUS.getVal().equals(mallstatus)){
                    goodsIds.add(goods.getLong("id"));
                }
			}
		}
		Map<String, DynamicObject> prodPoolMap = getProPoolMap(goodsIds);
		EntryGrid grid = this.getView().getControl("entryentity");
		ArrayList<CellStyle> cellStyles = new ArrayList<>();
        // rowIndex advances for every row, including rows without goods, so it always matches the
        // grid row that setPricelimitValue writes to.
        int rowIndex = 0;
		for (DynamicObject row : entryCols) {
			DynamicObject goods = row.getDynamicObject("goods");
			BigDecimal reqTaxPrice = row.getBigDecimal("taxprice");
            setPricelimitValue(goods, rowIndex++, reqTaxPrice, prodPoolMap, cellStyles);
		}
		if(cellStyles.size()>0){
		    grid.setCellStyle(cellStyles);
        }
	}
	/**
	 * Builds the baseline lookup, keyed by goods id, protocol id and protocol entry id joined
	 * without separators. For example, goods 101 with no protocol gives "10100". The result is
	 * empty when no goods ids are given.
	 */
	private Map<String, DynamicObject> getProPoolMap(Set<Long> goodsIds) {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		Map<String, DynamicObject> prodPoolMap = new HashMap<>(16);
		String billstatus = dataEntity.getString("billstatus");
		if (goodsIds.size() > 0) {
			QFilter qFilter = new QFilter("goods.id", "in", goodsIds);
			DynamicObjectCollection prodPools = QueryServiceHelper.query("ent_prodpool",
					"goods.id,id,taxprice,protocol,protocolentry", qFilter.toArray());
			for (DynamicObject row : prodPools) {
				String key = row.getString("goods.id") + row.getString("protocol") + row.getString("protocolentry");
				prodPoolMap.put(key, row);
			}
            // Once the bill has left billstatus "A" and "B", price-log rows from this bill replace
            // the pool price under the same key. They are read in ascending adjustdate order, so
            // the latest lastprice (aliased as taxprice) wins.
            if(!"A".equals(billstatus) && !"B".equals(billstatus)){
                String id = dataEntity.getString("id");
                QFilter logQFilter = new QFilter("goods.id", "in", goodsIds);
                logQFilter.and(new QFilter("srcbillid","=",id));
                DynamicObjectCollection newPricelog = QueryServiceHelper.query("ent_newpricelog",
                        "adjustdate,goods.id,id,lastprice taxprice,goodspool.protocol protocol,goodspool.protocolentry protocolentry", logQFilter.toArray(),
                        "adjustdate asc");
                for (DynamicObject row : newPricelog) {
                    String key = row.getString("goods.id") + row.getString("protocol") + row.getString("protocolentry");
                    prodPoolMap.put(key, row);
                }
            }
		}
		return prodPoolMap;
	}

    /**
     * Computes the change of the requested tax price against a baseline as a percentage, writes it
     * as text and queues a cell colour: red for increases, dark grey otherwise. A negative row
     * index does nothing.
     */
    private void setPricelimitValue(DynamicObject goods,int seq,BigDecimal reqTaxPrice,Map<String, DynamicObject> prodPoolMap,ArrayList<CellStyle> cellStyles){
        if (seq < 0) {
            return;
        }
        String protocolEntryId = "0";
        String protocolId = "0";
        BigDecimal hundred = new BigDecimal("100");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The header protocol and entry id "0" are the default key parts. A row linked to a
        // protocol entry uses its own protocol and entry instead, matching the keys built in
        // getProPoolMap.
        DynamicObject protocol = dataEntity.getDynamicObject("protocolid");
        DynamicObject protocolentry = null;
        if (null != this.getModel().getValue("protocolentry", seq)) {
            protocol = (DynamicObject) this.getModel().getValue("protocol", seq);
            protocolentry = (DynamicObject) this.getModel().getValue("protocolentry", seq);
            protocolEntryId = protocolentry.getString("id");
        }
        if (null != protocol) {
            protocolId = protocol.getString("id");
        }
        if (null != goods) {
            String mallstatus = goods.getString("mallstatus");
            BigDecimal taxPrice;
            if(MallStatusEnum.TEMPSTATUS.getVal().equals(mallstatus)){
                taxPrice = goods.getBigDecimal("taxprice");
            }else{
                String key = goods.getString("id") + protocolId + protocolEntryId;
                if (null != prodPoolMap.get(key)) {
                    DynamicObject prodPool = prodPoolMap.get(key);
                    taxPrice = prodPool.getBigDecimal("taxprice");
                } else {
                    taxPrice = goods.getBigDecimal("taxprice"); // 商品含税价格
                }
            }
            String biztype = dataEntity.getString("biztype");
            // On a download bill the baseline is the requested price itself. The difference is
            // then zero and the column shows "-".
            if(BIZTYPE_DOWNLOAD.equals(biztype)){
                taxPrice = reqTaxPrice;
            }
            BigDecimal divTaxPrice = taxPrice; // 比较时的商品含税价格
            if (taxPrice.compareTo(BigDecimal.ZERO) > 0 && divTaxPrice.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal newTaxPrice = reqTaxPrice.subtract(taxPrice);
                if(newTaxPrice.compareTo(BigDecimal.ZERO) != 0){
                    // Example: baseline 80 and request 100 give a difference of 20. 20/80 =
                    // 0.2500, times 100 is 25.0000, shown as "25.00%". The divide always gives
                    // scale 4 and multiplying by 100 adds two trailing zeros, so setScale(2)
                    // without a rounding mode only drops zeros.
                    BigDecimal multiply = newTaxPrice.divide(divTaxPrice, 4, RoundingMode.HALF_UP).multiply(hundred).setScale(2);
                    if (newTaxPrice.compareTo(BigDecimal.ZERO) > 0) {
                        this.getModel().setValue("pricelimit", multiply + "%", seq);
                        cellStyles.add(getCellStyle("#D9001B","pricelimit",seq));
                    } else {
                        this.getModel().setValue("pricelimit", multiply + "%", seq);
                        cellStyles.add(getCellStyle("#404040","pricelimit",seq));
                    }
                } else {
                    this.getModel().setValue("pricelimit", "-", seq);
                    cellStyles.add(getCellStyle("#404040","pricelimit",seq));
                }
            } else {
                // A zero or negative baseline has no meaningful percentage, so "-" is shown.
                this.getModel().setValue("pricelimit", "-", seq);
                cellStyles.add(getCellStyle("#404040","pricelimit",seq));
            }
            // Stores the baseline tax price next to the row so the comparison price stays visible.
            this.getModel().setValue("beforesetprice", divTaxPrice, seq);
            // The same percentage is computed against the linked protocol entry's tax price. For
            // example, a protocol price of 50 and a request of 45 give -10.00% in grey.
            if (null != protocolentry) {//协议明细不为空时设置协议调价比例
                BigDecimal protaxprice = protocolentry.getBigDecimal("taxprice");
                if (protaxprice.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal newTaxPrice = reqTaxPrice.subtract(protaxprice);
                    if(newTaxPrice.compareTo(BigDecimal.ZERO) !=0){
                        BigDecimal protocolpricelimit = newTaxPrice.divide(protaxprice, 4, RoundingMode.HALF_UP)
                                .multiply(hundred).setScale(2);
                        if (newTaxPrice.compareTo(BigDecimal.ZERO) > 0) {
                            this.getModel().setValue("protocolpricelimit", protocolpricelimit + "%", seq);
                            cellStyles.add(getCellStyle("#D9001B","protocolpricelimit",seq));
                        } else {
                            this.getModel().setValue("protocolpricelimit", protocolpricelimit + "%", seq);
                            cellStyles.add(getCellStyle("#404040","protocolpricelimit",seq));
                        }
                    } else {
                        this.getModel().setValue("protocolpricelimit", "-", seq);
                        cellStyles.add(getCellStyle("#404040","protocolpricelimit",seq));
                    }
                } else {
                    this.getModel().setValue("protocolpricelimit", "-", seq);
                    cellStyles.add(getCellStyle("#404040","protocolpricelimit",seq));
                }
            }
        }
    }

    /**
     * Builds a foreground-colour style for one cell. Callers collect these and apply them to the
     * grid in one setCellStyle call.
     */
    private CellStyle getCellStyle(String foreColor, String fieldName, int seq){
        CellStyle cs = new CellStyle();
        cs.setForeColor(foreColor);
        cs.setRow(seq);
        cs.setFieldKey(fieldName);
        return cs;
    }

    /**
     * 设置审批单位默认值
     */
    private void setOrgData() {
        if (this.getModel().getValue("org")!=null) {
            return;
        }
		DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");
		String supfilterpk = "0";
		DynamicObject org = null;
		if (null != supplier && null != supplier.getPkValue()) {
			supfilterpk = supplier.getPkValue().toString();
		}
		// supfilterpk starts as "0", so this branch always runs. Without a supplier, it looks up
		// requests for supplier id 0.
		if (StringUtils.isNotEmpty(supfilterpk)) {
			QFilter supfilter = new QFilter("supplier", "=", Long.parseLong(supfilterpk));
			supfilter.and("cfmstatus", "=", "B");
			DynamicObject auditorg = BusinessDataServiceHelper.loadSingle("ent_suprequest", "org",
					new QFilter[] { supfilter });
			if (null != auditorg) {
				org = auditorg.getDynamicObject("org");
			}
		}
		if (null != org) {
			QFilter idFilter = new QFilter("id", "=", Long.parseLong(org.getPkValue().toString()));
			idFilter.and("fispurchase", "=", "1");
			QFilter[] filters = new QFilter[] { idFilter };
			DynamicObject purchaseOrg = QueryServiceHelper.queryOne("bos_org", "id", filters);
			if (null != purchaseOrg) {
				this.getModel().setValue("org", org);
			}
		}
		if (this.getModel().getValue("org") == null) {
			this.getModel().setValue("org", OrgUnitServiceHelper.getRootOrgId());
		}
    }

    /**
     * 按当前用户的商务伙伴设置供应商
     */
    private void setSupplier() {
        RequestContext rc = RequestContext.get();
        long bizPartnerId = 0;
        if (null != rc.getBizPartnerId()) {
            bizPartnerId = rc.getBizPartnerId();
        } else {
            DynamicObject bizpartneruser = QueryServiceHelper.queryOne("bos_bizpartneruser", "bizpartner"
                    , new QFilter[]{new QFilter("user", "=", RequestContext.get().getUserId())});
            if (null != bizpartneruser) {
                bizPartnerId = bizpartneruser.getLong("bizpartner");
            }
        }
        QFilter qFilter = new QFilter("bizpartner", "=", bizPartnerId);
        DynamicObjectCollection supcol = QueryServiceHelper.query("bd_supplier", "id,bizpartner,mallstatus", qFilter.toArray());
        for (DynamicObject sup : supcol) {
            String mallStatus = sup.getString("mallstatus");
            if ("B".equals(mallStatus)) {
                // get(0) reads the first selected field, which is "id".
                this.getModel().setValue("supplier", sup.get(0));
                long bizpartner = sup.getLong("bizpartner");
                this.getModel().setValue(BIZPARTNER, bizpartner);
                break;
            }
        }
        // The header supplier is copied to every existing row's entrysupplier. On a brand-new bill
        // there may be no rows yet.
        int count = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        for (int i = 0; i < count; i++) {
            this.getModel().setValue("entrysupplier", this.getModel().getValue(SUPPLIER), i);
        }
    }

    /**
     * Handles a copy made by the resubmit operation. Rows already marked "1" are removed, and
     * every surviving row is marked "1". The price-change columns are then recomputed for the
     * copy.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        //处理重新申请代码
		if (this.getView().getParentView() != null && (Boolean.parseBoolean(AppCache.get(this.getView().getParentView().getPageId()).get("resubmit", String.class))
				|| Boolean.parseBoolean(AppCache.get(this.getView().getPageId()).get("resubmit", String.class)))) {
			AppCache.get(this.getView().getParentView().getPageId()).remove("resubmit");
			AppCache.get(this.getView().getPageId()).remove("resubmit");
			DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("entryentity");
			List<Integer> indexs = new ArrayList<>(entrys.size());
			for (DynamicObject row : entrys) {
				String entryresult = row.getString("entryresult");
				if ("1".equals(entryresult)) {
					indexs.add(row.getInt("seq") - 1);
				}
                // The mark is set after the row's index has been recorded. Rows that were not "1"
                // stay on the bill, now marked "1".
                row.set("entryresult", "1");
			}
			if (indexs.size() > 0) {
				int[] removeIndexs = new int[indexs.size()];
				for (int i = 0; i < indexs.size(); i++) {
					removeIndexs[i] = indexs.get(i);
				}
				this.getPageCache().put("option", "resubmit");
				this.getModel().deleteEntryRows("entryentity", removeIndexs);
			}
			this.getModel().setDataChanged(false);
		}
        setPricelimit();
    }

    /**
     * After loading a saved bill, each row's unit and category are refreshed from ent_prodmanage.
     * The stored price is replaced only when the stored taxprice is zero. The bill is then marked
     * clean, so these refresh writes do not count as user edits.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        final IDataModel model = this.getModel();
        DynamicObjectCollection entries = model.getEntryEntity(ENTRY_ENTITY);
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getDynamicObject(PROD_NUMBER) != null) {
                String prodid = entries.get(i).getDynamicObject(PROD_NUMBER).getPkValue().toString();
                QFilter idFilter = new QFilter("id", "=", Long.parseLong(prodid));
                QFilter[] filters = new QFilter[]{idFilter};
                String selectFields = "id,number,name,category,unit,model,price,taxrate,taxprice,mallstatus,supplier,description,status";
                DynamicObject prod = QueryServiceHelper.queryOne("ent_prodmanage", selectFields, filters);
                model.setValue(PROD_UNIT, prod.get("unit"), i);
                model.setValue(PROD_CLASS, prod.get("category"), i);
                if (entries.get(i).getBigDecimal(PROD_TAXPRICE).compareTo(BigDecimal.ZERO) == 0) {
                    model.setValue(PROD_TAXPRICE, prod.get("taxprice"), i);
                    model.setValue(PROD_PRICE, prod.get("price"), i);
                }
            }
        }
        setPricelimit();
        this.getModel().setDataChanged(false);

    }

    /**
     * Follow-up after operations. A successful submit refreshes the form and updates goods shop
     * prices. Unaudit refreshes. A successful resubmit sets the AppCache flag and then invokes
     * copy, whose data hooks use up the flag. newentry fills defaults for the focused row.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("submit".equals(key)
                && args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
            setShopprice();
        }
        if ("unaudit".equals(key)) {
            this.getView().invokeOperation("refresh");
        }
        if ("resubmit".equals(key)
                && args.getOperationResult().isSuccess()) {
            AppCache.get(this.getView().getPageId()).put("resubmit", "true");
            this.getView().invokeOperation("copy");
        }
        if ("newentry".equals(key)) {
            EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
            int focusRow = entryGrid.getEntryState().getFocusRow();
            setEntryDefaultValue(focusRow);
        }
    }

    /**
     * 协议失效日期随表头协议放入页面缓存
     */
    private void putProtocolInvalidDate() {
        DynamicObject protocolDyn = (DynamicObject) this.getModel().getValue("protocolid");
        Date protocolInvalidDate = protocolDyn == null ? null : protocolDyn.getDate("invaliddate");
        this.getPageCache().put("protocolInvalidDate", protocolInvalidDate == null ? "" : String.format("%tF", protocolInvalidDate));
    }

    /**
     * Defaults for a new row: all regions, the header supplier and, when a header protocol is set,
     * that protocol and its effect and invalid dates.
     */
    private void setEntryDefaultValue(int rowIndex) {
        this.getModel().setValue("entryaddressedit",MalRegionRestriction.ALL_REGIONS.getName(),rowIndex);
        this.getModel().setValue("entrysupplier",this.getModel().getValue("supplier"),rowIndex);
        DynamicObject protocolDyn = (DynamicObject) this.getModel().getValue("protocolid");
        if(protocolDyn!=null) {
            this.getModel().setValue("priceeffectdate", protocolDyn.getDate("effectdate"), rowIndex);
            this.getModel().setValue("priceinvaliddate", protocolDyn.getDate("invaliddate"), rowIndex);
            this.getModel().setValue("protocol",protocolDyn,rowIndex);
        }
    }

    /**
     * Sends each field change to its handler. Only the first change-set entry is read, so the row
     * index and old value come from the first changed row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String property = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch (property){
            case SUPPLIER:
                doSupplierChange(model);
                break;
            case ORG:
                doOrgChange(oldValue);
                break;
            case "protocolid":
                putProtocolInvalidDate();
                break;
            // For a goods change, the product values are set first, then empty dates are filled
            // from the protocol. The percentage is computed last, using the tax price just
            // written. The region labels are then refreshed.
            case PROD_NUMBER:
                doProdChange(rowIndex);
                doProdChangeAndEffectDeal(rowIndex);
                doPriceLimitChange(e);
                setRegionButtonView();
                break;
            // A tax price change recalculates the net price before the price-change percentage is
            // recomputed.
            case PROD_TAXPRICE:
                doTaxrateChange(model, property, e, view);
                doPriceLimitChange(e);
                break;
            case "priceeffectdate":
                doPriceEffectDateChange(e);
                break;
            case "priceinvaliddate":
                doPriceInvalidDateChange(e);
                break;
            case "pricetype":
                doPriceTypeChange(e);
                break;
            case "minorderqty":
                doMinorderqtyChange(e);
                break;
            default:
                break;
        }
    }

    /**
     * Does for one row what setPricelimit does for all rows, and loads baselines only for that
     * row's goods. A missing request price counts as zero. Against a baseline of 50 that shows
     * -100.00%.
     */
    private void doPriceLimitChange(PropertyChangedArgs e) {
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		Set<Long> goodsIds = new HashSet<>(16);
		if (null != this.getModel().getValue("goods", rowIndex)) {
			DynamicObject goods = (DynamicObject) this.getModel().getValue("goods", rowIndex);
            String mallstatus = goods.getString("mallstatus");
            if (!MallStatusEnum.TEMPSTATUS.getVal().equals(mallstatus)){
                goodsIds.add(goods.getLong("id"));
            }
			Map<String, DynamicObject> prodPoolMap = getProPoolMap(goodsIds);
			BigDecimal reqTaxPrice = BigDecimal.ZERO;
			if (null != this.getModel().getValue("taxprice", rowIndex)) {
				reqTaxPrice = (BigDecimal) this.getModel().getValue("taxprice", rowIndex);
			}
            EntryGrid grid = this.getView().getControl("entryentity");
            ArrayList<CellStyle> cellStyles = new ArrayList<>();
			setPricelimitValue(goods, rowIndex, reqTaxPrice, prodPoolMap,cellStyles);
            if(cellStyles.size()>0){
                grid.setCellStyle(cellStyles);
            }
        }
	}

    /**
     * 起订量改变
     *
     */
    private void doMinorderqtyChange(PropertyChangedArgs e) {
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        BigDecimal newMinOrderQty = CommonUtil.getBigDecimalPro(newValue);
        if(newMinOrderQty.compareTo(CommonUtil.getBigDecimalPro(oldValue)) == 0){
            return;
        }
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        IDataModel model = this.getModel();
        model.setValue("minorderqty", newMinOrderQty.setScale(0, RoundingMode.FLOOR), rowIndex);
        DynamicObjectCollection entryCol = model.getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        DynamicObject row = entryCol.get(rowIndex);
        DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
        // Ladder rows are adjusted only when the row has more than one. Example: ladders 1–10 and
        // 10–0 with a new minimum of 5 become 5–10. A new minimum of 15 is not below 10.
        if (subentryentity.size() > 1) {
            DynamicObject subrow = subentryentity.get(0);
            if(newMinOrderQty.compareTo(BigDecimal.ZERO)==0){
                model.setValue("qtyfrom", BigDecimal.ZERO, 0, rowIndex);
            }else{
                BigDecimal minqty = new BigDecimal(String.valueOf(newValue));
                BigDecimal qtyto = subrow.getBigDecimal("qtyto");
                if(minqty.compareTo(BigDecimal.ZERO) == 0) {
                    model.setValue("qtyfrom", BigDecimal.ZERO, 0, rowIndex);
                    return;
                }
                if(minqty.compareTo(qtyto)<0){
                    model.setValue("qtyfrom", minqty, 0, rowIndex);
                }else{
                    // When the minimum reaches the first tier's upper bound, ladder rows of a
                    // fixed-price row ("A") are cleared without asking. Otherwise the user
                    // confirms. The old quantity and the row are cached so a "No" answer can
                    // restore them.
                    if("A".equals(model.getValue("pricetype"))){
                        IEntryOperate entryOperate = this.getModel();
                        entryOperate.deleteEntryData("subentryentity");
                    }else{
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("minorderqty", this);
                        String confirmTip = ResManager.loadKDString("已存在阶梯价，修改起订量后清空阶梯价，需重设。", "EntSupRequestEdit_15", "scm-ent-formplugin", new Object[0]);
                        this.getPageCache().put("minorderqty", String.valueOf(oldValue));
                        this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    }
                }
            }
        }
    }

    /**
     * 价格类型改变
     *
     */
    private void doPriceTypeChange(PropertyChangedArgs e) {
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if("A".equals(newValue)){
            this.getView().setEnable(Boolean.FALSE, rowIndex,"ladderprice");
        }else{
            this.getView().setEnable(Boolean.TRUE, rowIndex,"ladderprice");
            setTaxpriceByLadprice(rowIndex);
        }
    }

    /**
     * 设置价格根据阶梯
     *
     */
    private void setTaxpriceByLadprice(int rowIndex) {
        DynamicObjectCollection entryCol = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        DynamicObject row = entryCol.get(rowIndex);
        DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
        if (subentryentity.size() > 1) {
            List<LadderPriceInfo> ladderPriceInfos = new ArrayList<>(1024);
            for (DynamicObject subRow : subentryentity) {
                LadderPriceInfo info = new LadderPriceInfo(subRow.getBigDecimal("qtyfrom"),subRow.getBigDecimal("qtyto"),subRow.getBigDecimal("ladprice"), 0L);
                ladderPriceInfos.add(info);
            }
            if(ladderPriceInfos.size()>0){
                this.getModel().setValue("taxprice", ladderPriceInfos.get(0).getLadprice(), rowIndex);
            }
        }
    }

    /**
     * Copies the chosen supplier's business partner to the header and rebuilds the category
     * filters. Clearing the supplier leaves bizpartner unchanged.
     */
    private void doSupplierChange(IDataModel model) {
        DynamicObject supplier = this.getModel().getDataEntity().getDynamicObject(SUPPLIER);
        if (supplier == null) {
            return;
        }
        DynamicObject bizpartner = supplier.getDynamicObject(BIZPARTNER);
        model.setValue(BIZPARTNER, bizpartner);
        setQFilter(supplier,this.getModel().getDataEntity().getDynamicObject(ORG));
    }

    /**
     * An org change clears the protocol and the rows, so the user is asked first when the bill has
     * a header protocol or any goods. The loop checks this per row, so a bill with no rows changes
     * at once. The old org id is cached so that "No" can restore it.
     */
    private void doOrgChange(Object oldValue) {
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        boolean isTip = true;
        for (DynamicObject row : entrys) {
            if (this.getModel().getValue("protocolid")!=null){
                isTip = false;
                break;
            }
            if (row.getDynamicObject("goods")!=null){
                isTip = false;
                break;
            }
        }
        if (!isTip) {
            if (oldValue != null){
                String orgId = ((DynamicObject) oldValue).getString("id");
                this.getPageCache().put("doOrgChangeOldValue", orgId);
            }
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("orgChangeConfirm", this);
            String confirmTip = ResManager.loadKDString("审批单位切换将清空商城协议和分录，是否继续？", "EntProdRequestEdit_14", "scm-ent-formplugin", new Object[0]);
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        } else {
            doOrgChangeConfirm();
        }
    }

    /**
     * 审批单位切换清空商城协议和分录
     */
    private void doOrgChangeConfirm() {
        setQFilter(this.getModel().getDataEntity().getDynamicObject(SUPPLIER),this.getModel().getDataEntity().getDynamicObject(ORG));
        this.getModel().beginInit();
        this.getModel().setValue("protocolid", null);
        putProtocolInvalidDate();
        final DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        final DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
        List<Object> goodsIds = new ArrayList<>(entryEntity.size());
        for (DynamicObject entry : entryEntity) {
            DynamicObject goods = entry.getDynamicObject("goods");
            // Only goods with status "A" are deleted together with the rows. Other goods records
            // stay.
            if(goods != null && "A".equals(goods.getString("status")) ) {
                goodsIds.add(goods.getLong("id"));
            }
        }
        // deleteSaveGoods saves the bill after a successful delete, before the entry rows are
        // cleared below.
        deleteSaveGoods(goodsIds);
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        this.getModel().endInit();
        this.getView().updateView();
    }

    /**
     * Fills a row from the chosen goods, or clears it when goods is emptied. Prices change only
     * for the fixed price type. They come from a positive protocol entry tax price, with the net
     * price derived from it, or else from the product's own prices.
     */
    private void doProdChange(int rowIndex) {
        this.getPageCache().put("doProdChange_rowIndex", String.valueOf(rowIndex));
        DynamicObject protocolentry = (DynamicObject) this.getModel().getValue("protocolentry", rowIndex);
        DynamicObject prod = (DynamicObject) this.getModel().getValue("goods", rowIndex);
        if (prod == null) {
            clearProdInfo(rowIndex);
            return;
        }
        this.getModel().setValue("unit", prod.getLong("unit_id"), rowIndex);
        this.getModel().setValue("class", prod.getLong("category_id"), rowIndex);
        this.getModel().setValue("barcode", prod.getString("barcode"), rowIndex);
        if (EntPriceTypeEnum.FIXED_PRICE.getVal().equals(this.getModel().getValue("pricetype"))) {
            //如果协议价格大于0设置为价格协议的价格
            if (protocolentry != null && protocolentry.getBigDecimal("taxprice") != null && protocolentry.getBigDecimal("taxprice").compareTo(BigDecimal.ZERO) > 0) {
                this.getModel().setValue("taxprice", protocolentry.getBigDecimal("taxprice"), rowIndex);
                calTaxprice(this.getModel(), rowIndex, "taxprice");
            } else {
                this.getModel().setValue("price", prod.getBigDecimal("price"), rowIndex);
                this.getModel().setValue("taxprice", prod.getBigDecimal("taxprice"), rowIndex);
            }
        }
        // shopprice always ends up as the product's value, replacing the tax price that
        // calTaxprice wrote on the protocol path.
        this.getModel().setValue("shopprice",prod.getBigDecimal("shopprice"),rowIndex);
        this.getModel().setValue("entrysupplier",prod.get(SUPPLIER),rowIndex);

    }

    /**
     * 清除商品信息
     *
     */
    private void clearProdInfo(int rowIndex) {
        this.getModel().setValue("unit", null, rowIndex);
        if (EntPriceTypeEnum.FIXED_PRICE.getVal().equals(this.getModel().getValue("pricetype"))) {
            this.getModel().setValue("price", null, rowIndex);
            this.getModel().setValue("taxprice", null, rowIndex);
        }
        this.getModel().setValue("shopprice", null, rowIndex);
        this.getModel().setValue("class", null, rowIndex);
        this.getModel().setValue("barcode", null, rowIndex);
        this.getModel().setValue("prodlabel", null, rowIndex);
        this.getModel().setValue("beforesetprice", null, rowIndex);
        this.getModel().setValue("pricelimit", null, rowIndex);
        this.getModel().setValue("protocolpricelimit", null, rowIndex);
        this.getModel().setValue("entryaddressdata_tag", null, rowIndex);
        if(null == this.getModel().getValue("protocolentry",rowIndex)){ //无协议明细，清空价格有效期从协议带出的分录值
            this.getModel().setValue("priceeffectdate", null, rowIndex);
            this.getModel().setValue("priceinvaliddate", null, rowIndex);
            this.getModel().setValue("minorderqty", null, rowIndex);
            this.getModel().setValue("minpackageqty", null, rowIndex);
            this.getModel().setValue("leadtime", null, rowIndex);
        }
        String biztype = (String) this.getModel().getValue("biztype");
        if(BIZTYPE_DOWNLOAD.equals(biztype)){
            this.getModel().setValue("protocol",null,rowIndex);
            this.getModel().setValue("protocolentry",null,rowIndex);
            this.getModel().setValue("material",null,rowIndex);
            this.getModel().setValue("auxpty",null,rowIndex);
        }
        dealLadderPriceEntryWhenDeleteProd(rowIndex);
    }

    /**
     * 当清空商品时，处理阶梯价格分录
     * @param rowIndex
     */
    private void dealLadderPriceEntryWhenDeleteProd(int rowIndex) {
        //清空阶梯价格分录
        IEntryOperate entryOperate = this.getModel();
        // deleteEntryData works on the current parent row, so the row is made current first.
        entryOperate.setEntryCurrentRowIndex(ENTRY_ENTITY, rowIndex);
        entryOperate.deleteEntryData("subentryentity");

        //如果关联了协议明细，则按协议的阶梯价格重新设置阶梯分录
        Long protocolEntryId = (Long) this.getModel().getValue("protocolentry_id", rowIndex);
        if(protocolEntryId != null && protocolEntryId != 0L ) {
            //查询协议的阶梯价格
            DynamicObjectCollection ladderPriceEntries = QueryServiceHelper
                .query("ent_protocol", "entryentity.subentryentity.qtyfrom,entryentity.subentryentity.qtyto,entryentity.subentryentity.ladprice",
                    new QFilter[] {new QFilter("entryentity.id", "=", protocolEntryId)});
            if(CollectionUtils.isNotEmpty(ladderPriceEntries)) {
                DynamicObject entryentity = this.getModel().getEntryRowEntity(EntProdRequestEdit.ENTRY_ENTITY,rowIndex);
                DynamicObjectCollection subEntries = entryentity.getDynamicObjectCollection("subentryentity");
                //填充新增行
                for (DynamicObject ladderPriceEntry : ladderPriceEntries) {
                    DynamicObject subEntry = subEntries.addNew();
                    subEntry.set("qtyfrom",ladderPriceEntry.getBigDecimal("entryentity.subentryentity.qtyfrom"));
                    subEntry.set("qtyto",ladderPriceEntry.getBigDecimal("entryentity.subentryentity.qtyto"));
                    subEntry.set("ladprice",ladderPriceEntry.getBigDecimal("entryentity.subentryentity.ladprice"));
                }
            }
        }
    }

    /**
     *
     * 商品改变时获取协议的生效日期,进行控制
     *
     */
    private void doProdChangeAndEffectDeal(int rowIndex) {
        String biztype = (String) this.getModel().getValue("biztype");
        if(BIZTYPE_DOWNLOAD.equals(biztype)) {
            return;
        }
        //获取协议的生效日期
        Date protocolEffectDate = getProtocolEffectDate(rowIndex);
        if(protocolEffectDate != null && null == this.getModel().getValue("priceeffectdate",rowIndex)){
            this.getModel().setValue("priceeffectdate", protocolEffectDate, rowIndex);
        }

        //获取协议的失效日期
        Date protocolInvalidDate = getProtocolInvalidDate(rowIndex);
        if(protocolInvalidDate != null && null == this.getModel().getValue("priceinvaliddate",rowIndex)) {
            this.getModel().setValue("priceinvaliddate", protocolInvalidDate, rowIndex);
        }
    }

    /**
     * With no goods on the row, the tax price is cleared on the data object itself and no price is
     * derived. Otherwise the net price is recalculated.
     */
    private void doTaxrateChange(IDataModel model, String property, PropertyChangedArgs e, IFormView view) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        IEntryOperate entryOperate = this.getModel();
        DynamicObject entry = entryOperate.getEntryRowEntity(ENTRY_ENTITY, rowIndex);
        DynamicObject entryprod = entry.getDynamicObject("goods");
        if (null == entryprod) {
            entry.set("taxprice", null);
            return;
        }
        calTaxprice(model, rowIndex, property);
    }

    /**
     * 计算不含税价格
     *
     */
    private void calTaxprice(IDataModel model, int rowIndex, String property) {
        DynamicObject entryprod = (DynamicObject) model.getValue("goods", rowIndex);
        if (null == entryprod) {
            return;
        }
        if(null == model.getValue(property, rowIndex)){
            return;
        }
        BigDecimal taxPrice = (BigDecimal) model.getValue(property, rowIndex);
        BigDecimal taxRate = entryprod.getBigDecimal(PROD_TAXRATE);
        int taxtype = entryprod.getInt("taxtype");
        BigDecimal price;
        if (0 == taxtype) { // 含税
            price = CalculateUtils.calPriceIsPriceInTax(taxRate, taxPrice, 2); // 商品不含税价格
        } else { // 不含税
            price = CalculateUtils.calPrice(taxPrice, taxRate, 2); // 商品不含税价格
        }
        model.setValue("price", price, rowIndex);
        model.setValue("shopprice",taxPrice,rowIndex);
    }

    /**
     * 协议生效日期不能晚于明细的价格生效日期
     */
    private void doPriceEffectDateChange(PropertyChangedArgs e) {
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String biztype = (String)this.getModel().getValue("biztype");
        if (null != newValue && !biztype.equals(BIZTYPE_DOWNLOAD)) {
            Date protocolEffectDate = getProtocolEffectDate(rowIndex);
            if (protocolEffectDate != null && protocolEffectDate.after((Date) newValue)) {
                this.getView().showErrorNotification(ResManager.loadKDString("价格生效日期不能早于协议生效日期。", "EntProdRequestEdit_7", "scm-ent-formplugin", new Object[0]));
                this.getModel().beginInit();
                this.getModel().setValue("priceeffectdate", oldValue, rowIndex);
                this.getModel().endInit();
                this.getView().updateView(ENTRY_ENTITY);
                return;
            }

            //价格生效日期晚于协议失效日期时给出提示
            Date protocolInvalidDate = getProtocolInvalidDate(rowIndex);
            if (protocolInvalidDate != null && ((Date) newValue).after(protocolInvalidDate)) {
                this.getView().showErrorNotification(ResManager.loadKDString("价格生效日期不能晚于价格失效日期。", "EntProdRequestEdit_9", "scm-ent-formplugin", new Object[0]));
                this.getModel().beginInit();
                this.getModel().setValue("priceeffectdate", oldValue, rowIndex);
                this.getModel().endInit();
                this.getView().updateView(ENTRY_ENTITY);
                return;
            }
        }
    }

    /**
     * 明细的价格失效日期不能晚于协议失效日期
     */
    private void doPriceInvalidDateChange(PropertyChangedArgs e) {
        String protocolInvalidDateStr = this.getPageCache().get("protocolInvalidDate");
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String biztype = (String)this.getModel().getValue("biztype");
        if (null != newValue && !biztype.equals(BIZTYPE_DOWNLOAD)) {
            if(StringUtils.isNotBlank(protocolInvalidDateStr)) {
                Date protocolInvalidDate = DateUtil.string2date(protocolInvalidDateStr,YYYY_MM_DD);
                if (protocolInvalidDate.before((Date) newValue)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("价格失效日期不能晚于协议失效日期。", "EntProdRequestEdit_8", "scm-ent-formplugin", new Object[0]));
                    this.getModel().beginInit();
                    this.getModel().setValue("priceinvaliddate", oldValue, rowIndex);
                    this.getModel().endInit();
                    this.getView().updateView(ENTRY_ENTITY);
                    return;
                }
            }
            Object priceEffectDate = this.getModel().getValue("priceeffectdate", rowIndex);
            if(priceEffectDate != null && ((Date) newValue).before((Date)priceEffectDate)){
                this.getView().showErrorNotification(ResManager.loadKDString("价格失效日期不能早于价格生效日期。", "EntProdRequestEdit_10", "scm-ent-formplugin", new Object[0]));
                this.getModel().beginInit();
                this.getModel().setValue("priceinvaliddate", oldValue, rowIndex);
                this.getModel().endInit();
                this.getView().updateView(ENTRY_ENTITY);
                return;
            }
        }
    }

    /** 设置代码控制必录项
     */
    private void setMustInput() {
        BasedataEdit goods = this.getView().getControl("goods");
        BasedataEdit classEdit = this.getView().getControl("class");
        DecimalEdit taxprice = this.getView().getControl(PROD_TAXPRICE);

        taxprice.setMustInput(true);
        if(fromProtocol()){
            goods.setMustInput(false);
            classEdit.setMustInput(false);
        }else{
            goods.setMustInput(true);
            classEdit.setMustInput(true);
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {

        /**
         * orgChangeConfirm 审批单位切换的弹窗回调
         */
        super.confirmCallBack(messageBoxClosedEvent);
        // A "No" answer restores the org id cached by doOrgChange in init mode, so doOrgChange
        // does not ask again. A null cache clears the org. The cache entry is removed whichever
        // answer is given.
        if (StringUtils.equals("orgChangeConfirm", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                doOrgChangeConfirm();
            } else {
                this.getModel().beginInit();
                String oldValue = this.getPageCache().get("doOrgChangeOldValue");
                if (oldValue==null){
                    this.getModel().setValue(ORG, null);
                }else {
                    this.getModel().setValue(ORG, Long.valueOf(oldValue));
                }
                this.getModel().endInit();
                this.getView().updateView(ORG);
            }
            this.getPageCache().remove("doOrgChangeOldValue");
        }

        // "Yes" clears the current row's ladder rows. "No" restores the quantity and row index
        // cached by doMinorderqtyChange.
        if (StringUtils.equals("minorderqty", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                IEntryOperate entryOperate = this.getModel();
                entryOperate.deleteEntryData("subentryentity");
            }else{
                String qtyStr = this.getPageCache().get("minorderqty");
                String rowIndex = this.getPageCache().get("rowIndex");
                this.getModel().setValue("minorderqty", new BigDecimal(qtyStr), Integer.parseInt(rowIndex));
            }
        }

        /**
         * 快速创建商品
         */
        if (StringUtils.equals("quickcreategoods", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            EntProdAuditService pmmProdAuditService = EntBusinessServiceFactory.getServiceThrowable(EntProdAuditService.class, "STANDARD");
            EntProdAuditEntity pmmProdAuditEntity = pmmProdAuditService.getPmmProdAuditEntityListByDyns(Collections.singletonList(getModel().getDataEntity(true))).get(0);
            EntryGrid grid = getView().getControl("entryentity");
            int[] selectRows = grid.getSelectRows();
            List<EntProdAuditItemEntity> selectedItems = new ArrayList<>(selectRows.length);
            for (int selectRow : selectRows) {
                // A selected grid row index is used directly as an index into the service's item
                // list, so items must come back in entry order.
                selectedItems.add(pmmProdAuditEntity.getPmmProdAuditItemEntityList().get(selectRow));
            }
            EntQuickCreateGoodsResult quickCreateGoodsResult = pmmProdAuditService.quickCreateGoods(selectedItems, 0L);
            if (!quickCreateGoodsResult.getProtocolEntryId2GoodsDynMap().isEmpty()) {
                // Goods and the bill are saved in their own new transaction. markRollback before
                // rethrowing undoes both saves when either one fails.
                try (TXHandle h = TX.requiresNew()) {// 开启独立新事务
                    try {
                        saveGoods(quickCreateGoodsResult.getProtocolEntryId2GoodsDynMap());
                        saveProdAuditAfterCreateGoods(quickCreateGoodsResult.getProtocolEntryId2GoodsDynMap());
                    } catch (Exception e) {
                        log.info("EntProdRequestEdit.quickcreategoods:" + e.getMessage() + "===getStackTrace:" + Arrays.toString(e.getStackTrace()));
                        h.markRollback();
                        throw e;
                    }
                }
            }
            if (StringUtils.isNotBlank(quickCreateGoodsResult.getMsg())) {
                showGoodsClass();
            }
        }

    }

    /** 创建商品后保存上架单
     * @param protocolEntryId2GoodsDynMap
     */
    private void saveProdAuditAfterCreateGoods(Map<Long, DynamicObject> protocolEntryId2GoodsDynMap) {
        EntryGrid entryGrid = this.getControl(EntProdRequestEdit.ENTRY_ENTITY);
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        for(int selectRow : selectedRows) {
            DynamicObject protocolEntryDyn = (DynamicObject) this.getModel().getValue("protocolentry",selectRow);
            if(protocolEntryDyn != null){
                this.getModel().setValue("goods",protocolEntryId2GoodsDynMap.get(protocolEntryDyn.getLong("id")),selectRow);
            }
        }
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isshowmessage","false");
        OperationResult operationResult = this.getView().invokeOperation("save", operateOption);
        CommonUtil.check(operationResult);
    }

    /**
     * Saves the created goods through the pmm_prodmanage save operation, with isStrict false and
     * ishasright true passed as operation variables.
     */
    private void saveGoods(Map<Long, DynamicObject> protocolEntryId2GoodsDynMap) {
        OperateOption saveOption = OperateOption.create();
        saveOption.setVariableValue("isStrict", Boolean.FALSE.toString());
        saveOption.setVariableValue("ishasright", Boolean.TRUE.toString());
        CommonUtil.check(OperationServiceHelper.executeOperate("save", "pmm_prodmanage", protocolEntryId2GoodsDynMap.values().toArray(new DynamicObject[0]), saveOption));
    }

    /**
     * Registers this plugin for F7 filters on supplier, org, goods, class and protocol, for grid
     * clicks, and for goods F7 results. Viewing protocol details is cancelled and replaced with
     * the ent_protocol detail form.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        final BasedataEdit supplierEdit = this.getView().getControl(SUPPLIER);
        supplierEdit.addBeforeF7SelectListener(this);
        final BasedataEdit orgEdit = this.getView().getControl(ORG);
        orgEdit.addBeforeF7SelectListener(this);
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        entryGrid.addHyperClickListener(this);
        entryGrid.addRowClickListener(this);
        // 监听商品字段的F7
        BasedataEdit goodsEdit = this.getView().getControl(PROD_NUMBER);
        goodsEdit.addAfterF7SelectListener(this);
        goodsEdit.addBeforeF7SelectListener(this);

        BasedataEdit classEdit = this.getView().getControl(PROD_CLASS);
        classEdit.addBeforeF7SelectListener(this);
        BasedataEdit protocolEdit = this.getView().getControl("protocolid");
        protocolEdit.addBeforeF7SelectListener(this);
        protocolEdit.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            getView().showForm(BaseDataViewDetailUtil.buildShowParam(beforeF7ViewDetailEvent.getPkId(), "ent_protocol", "ent_protocol"));
        });

    }

    /**
     * Remembers the last clicked entry row. viewPurOrg, setLadderPrice and doSetladderprice prefer
     * this row over the first selected row.
     */
    public void entryRowClick(RowClickEvent evt) {
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(ENTRY_ENTITY, source.getKey())) {
            int row = evt.getRow();
            this.getPageCache().put("row", String.valueOf(row));
        }
    }
    /**
     * 设置商城价
     */
    private void setShopprice() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_ENTITY);
        List<Object> prodList = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (row.getDynamicObject(PROD_NUMBER) != null) {
                prodList.add(row.getDynamicObject(PROD_NUMBER).getPkValue());
            }
        }
        List<Long> list = new ArrayList<>(prodList.size());
        for (Object str : prodList) {
            list.add(Long.parseLong(String.valueOf(str)));
        }
        QFilter filter = new QFilter("id", "in", list);
        QFilter[] filters = new QFilter[]{filter};
        String selectFields = DynamicObjectUtil.getSelectfields("pbd_goods", false);
        DynamicObject[] goodObjs = BusinessDataServiceHelper.load("pbd_goods", selectFields, filters);
        for (DynamicObject goodObj : goodObjs) {
            goodObj.set("shopprice", goodObj.getString("taxprice"));
            goodObj.set(PROD_MALLSTATUS, "A");
        }
        SaveServiceHelper.save(goodObjs);
    }

    /**
     * Goods and protocol links open the record read-only in a new main tab. A protocol link on a
     * row with no protocol does nothing. The address link opens the region dialog.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (PROD_NUMBER.equals(e.getFieldName())) {
            DynamicObject dynamicObject = rows.get(e.getRowIndex());
            DynamicObject goods = (DynamicObject) dynamicObject.get(PROD_NUMBER);
            long productId = goods.getLong("id");

            this.getView().showForm(BillFormUtil.assembleShowBillFormParam("ent_prodmanage", ShowType.MainNewTabPage, OperationStatus.VIEW, productId, null, null));
        }
        if ("protocol".equals(e.getFieldName())) {
            DynamicObject dynamicObject = rows.get(e.getRowIndex());
            DynamicObject protocolDyn = (DynamicObject) dynamicObject.get("protocol");
            if(protocolDyn != null) {
                long protocolId = protocolDyn.getLong("id");
                this.getView().showForm(BillFormUtil.assembleShowBillFormParam("ent_protocol", ShowType.MainNewTabPage, OperationStatus.VIEW, protocolId, null, null));
            }
        }
        if("entryaddressedit".equals(e.getFieldName())) {
            showAddressEdit();
        }
    }

    /**
     * 弹出地址管理窗口
     */
    private void showAddressEdit() {
        int selectRow = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> paramMap = new HashMap<String, Object>();
        String addressIds = "";
        String regionrestriction = "";
        String entryaddressdata = (String) this.getModel().getValue("entryaddressdata_tag",selectRow);
        if(StringUtils.isBlank(entryaddressdata)) {
            regionrestriction = MalRegionRestriction.ALL_REGIONS.getVal();
        } else {
            Map<String,Object> addressData = (Map<String,Object>)SerializationUtils.fromJsonString(entryaddressdata,Map.class);
            addressIds = SerializationUtils.toJsonString(addressData.getOrDefault("addressIds",""));
            regionrestriction = (String) addressData.get("regionrestriction");
        }
        paramMap.put("addressIds", addressIds);
        paramMap.put("regionrestriction", regionrestriction);
        paramMap.put("status", this.canEditAddress() ? "0" : "1");
        showParameter.setFormId("pbd_goodsregionsetting");
        showParameter.setCaption(ResManager.loadKDString("设置供货区域", "EntProdManageEdit_22", "scm-ent-formplugin"));
        showParameter.setCustomParams(paramMap);
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(),"setRegionCallBack"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Sets the filter of each F7 lookup by field. Goods and protocol lookups need an approval org
     * first. A click on the org field is replaced by the purchasing-org selector, which reports
     * back through "orgclose".
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        int rowIndex = evt.getRow();
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        Map<String, Boolean> paraMap = SrmCommonUtil.getSrmParameter();
        switch (key) {
            case PROD_NUMBER:
                if(getModel().getValue("org")==null){
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择审批单位。","EntPriceRequestEdit_1", "scm-ent-formplugin", new Object[0]));
                    return;
                }
                setGoodsFilter(showParameter, rowIndex);
                break;
            case PROD_CLASS:
                setClassFilter(showParameter, paraMap);
                break;
            case "protocolid":
                if (getModel().getValue("org")==null) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择审批单位。","EntPriceRequestEdit_1", "scm-ent-formplugin", new Object[0]));
                    return;
                }
                setProtocolFilter(showParameter);
                break;
            case SUPPLIER:
                setSupplierFilter(showParameter);
                break;
            case ORG:
                if ("click".equals(evt.getSourceMethod())) {
                    evt.setCancel(true);
                    Map<String, Object> paramMap = new HashMap<>(8);
                    paramMap.put("orgType", "purorg");
                    OpenFormUtil.openDynamicPage(this.getView(), "ent_orgselect", ShowType.Modal, paramMap, new CloseCallBack(this, "orgclose"));
                }
                break;
            default:
                break;
        }

    }

    /**
     * With category control on, limits the class list to the serialized "qFilter2" cached by
     * setQFilter for the current supplier and org.
     */
    private void setClassFilter(ListShowParameter showParameter, Map<String, Boolean> paraMap) {
        if (paraMap.get("iscategoryctl")) {
			QFilter classFilter = QFilter.fromSerializedString(getPageCache().get("qFilter2"));
			showParameter.getListFilterParameter().setFilter(classFilter);
		}
    }

    /**
     * goods字段F7过滤
     * @param showParameter
     * @param rowIndex
     */
    private void setGoodsFilter(ListShowParameter showParameter, int rowIndex) {
        Object supplierDyn = this.getModel().getValue("entrysupplier",rowIndex);
        QFilter supplierFilter = null;
        QFilter f7Filter = null;
        if(supplierDyn!= null){
            supplierFilter = new QFilter("supplier.id","=",((DynamicObject)supplierDyn).getLong("id"));
        }
        // 上架申请
        if (BIZTYPE_UPLOAD.equals(this.getModel().getValue("biztype"))) {
            f7Filter = supplierFilter;
            // 来源于协议时按协议设过滤
            if (fromProtocol()) {
                showParameter.setCustomParam("ismergerows", Boolean.TRUE);
                // Without a header protocol, only one goods can be picked at a time.
                if (this.getModel().getValue("protocolid") == null) {
                    showParameter.setMultiSelect(false);
                }
                showParameter.getListFilterParameter().getQFilters().add(uploadFromProtocolQFilter(rowIndex));
            } else {
                // 无协议，过滤已上架商品及协议状态
                showParameter.getListFilterParameter().getQFilters().add(uploadNotFromProtocolQFilter());
            }
            // 收集当前单据中的商品
            DynamicObjectCollection entryCol = this.getModel().getEntryEntity(ENTRY_ENTITY);
            Set<Long> excludeProdPoolIdSet = new HashSet<>(entryCol.size());
            Set<Long> goodsIdSet = new HashSet<>(entryCol.size());
            Set<EntProdPoolUniqueKey> keys = new HashSet<>(entryCol.size());
            EntProdAuditService entProdAuditService = EntBusinessServiceFactory.getServiceThrowable(EntProdAuditService.class, "STANDARD");
            EntProdAuditEntity prodAuditEntity = entProdAuditService.getPmmProdAuditEntityListByDyns(Collections.singletonList(getModel().getDataEntity(true))).get(0);
            for (EntProdAuditItemEntity prodAuditItemEntity : prodAuditEntity.getPmmProdAuditItemEntityList()) {
                goodsIdSet.add(prodAuditItemEntity.getGoodsId());
                keys.add(entProdAuditService.getUniqueKey(prodAuditItemEntity));
            }
            // 剔除当前单据中已选的互通商品池
            QFilter filter = new QFilter("goods.id", "in", goodsIdSet);
            EntProdPoolService entProdPoolService = EntBusinessServiceFactory.getServiceThrowable(EntProdPoolService.class, "STANDARD");
            List<EntProdPool> prodPools = entProdPoolService.getProdPoolsByFilters(Collections.singletonList(filter));
            for (EntProdPool prodPool : prodPools) {
                if (keys.contains(entProdPoolService.getUniqueKey(prodPool))) {
                    excludeProdPoolIdSet.add(prodPool.getProdPoolId());
                }
            }
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("protocolentry.prodpool.id", "not in", excludeProdPoolIdSet));
        }
        // 下架申请只能选择已上架或已下架的商品
        if(BIZTYPE_DOWNLOAD.equals(this.getModel().getValue("biztype"))){
            f7Filter = new QFilter("protocolentry.prodpool.mallstatus","in",Arrays.asList(MallStatusEnum.SOLD.getVal(),MallStatusEnum.UNSOLD.getVal())).and(supplierFilter);
        }
        showParameter.getListFilterParameter().setFilter(f7Filter);
    }

    /**
     * 上架申请单来源于协议时的过滤：
     * 1. 不包含已上架商品
     * 2. 可上架商品关联的其他互通商品池不能引入
     */
    private QFilter uploadFromProtocolQFilter(int rowIndex) {
        Long protocolId = (Long) this.getModel().getValue("protocol_id",rowIndex);
        QFilter prodPoolQFilter = new QFilter("protocol", "=", protocolId);
        // 可上架的互通商品池id
        Set<Long> canUploadProdPoolIds = new HashSet<>();
        // 可上架的商品id
        Set<Long> canUploadGoodsIds = new HashSet<>();
        // 已上架的商品ids
        Set<Long> hasUploadGoodsIds = new HashSet<>();
        // 查询协议下的互通商品池
        try (DataSet rows = QueryServiceHelper.queryDataSet(this.getPluginName(), "pmm_prodpool", "id,goods,mallstatus", prodPoolQFilter.toArray(), null)) {
            for (Row row : rows) {
                if (Arrays.asList(MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal()).contains(row.getString("mallstatus"))) {
                    hasUploadGoodsIds.add(row.getLong("goods"));
                } else {
                    // 防止商品关联不同协议，当前关联的协议与待选的互通商品池不一致时，不能引入协议
                    canUploadProdPoolIds.add(row.getLong("id"));
                    canUploadGoodsIds.add(row.getLong("goods"));
                }
            }
        }
        Set<Long> excludeProdPoolIds = new HashSet<>();
        QFilter prodPoolExcludeQFilter = new QFilter("goods", "in",  canUploadGoodsIds);
        prodPoolExcludeQFilter.and("id", "not in", canUploadProdPoolIds);
        try (DataSet rows = QueryServiceHelper.queryDataSet(this.getPluginName(), "pmm_prodpool", "id", prodPoolExcludeQFilter.toArray(), null)) {
            rows.forEach(row -> excludeProdPoolIds.add(row.getLong("id")));
        }
        QFilter qFilter = new QFilter("id", "not in",  hasUploadGoodsIds);
        qFilter.and("protocolentry.prodpool.id", "not in", excludeProdPoolIds);
        return qFilter;
    }

    /**
     * 上架申请单不来源于协议时的过滤：
     * 排除已上架或已下架的互通商品；
     * 协议状态不为C、D、E或为空
     */
    private QFilter uploadNotFromProtocolQFilter() {
        QFilter qFilter = new QFilter("protocolentry.prodpool.mallstatus", "not in",
            Arrays.asList(MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal()));
        qFilter.and(new QFilter("protocolentry.protocol.protocolstatus", "not in", Arrays.asList("C", "D", "E")).or(
            "protocolentry.protocol.protocolstatus", "is null", null));
        return qFilter;
    }

    /**
     * A bill counts as protocol-based while the protocolIds custom parameter is non-empty. The
     * "new" operation clears custom parameters, so a new bill in the same view is not
     * protocol-based.
     */
    private boolean fromProtocol(){
        Object protocolIds = getView().getFormShowParameter().getCustomParam("protocolIds");
        return !ObjectUtils.isEmpty(protocolIds);
    }

    /**
     * 供应商过滤，互通商城
     * @param showParameter
     */
    private void setSupplierFilter(ListShowParameter showParameter) {
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("bizpartner", "in", BizPartnerUtil.getBizPartnerId()));
    }

    /**
     * Limits the protocol lookup to protocols with confirmstatus "C", billstatus "C" and
     * protocolstatus "A" or "B", for the chosen supplier (or the user's partners when none is
     * chosen) and the current org. Protocols already used by a product request with cfmstatus "E"
     * or "A" are then removed. beforeF7Select guarantees the org is set.
     */
    private void setProtocolFilter(ListShowParameter showParameter){
        //找出所有符合条件的协议
        QFilter qFilter = new QFilter("confirmstatus", "=", "C");
		qFilter.and(new QFilter("billstatus", "=", "C"));
		QFilter cfmStatusQFilter = new QFilter("protocolstatus", "=", "A");
		cfmStatusQFilter.or(new QFilter("protocolstatus", "=", "B"));
        qFilter.and(new QFilter("billstatus", "=", "C"));
        qFilter.and(cfmStatusQFilter);
        if(null != getModel().getValue(SUPPLIER)){
            DynamicObject supplier = (DynamicObject) this.getModel().getValue(SUPPLIER);
			qFilter.and(new QFilter("partyb", "=", supplier.getLong("id")));
        } else {
			qFilter.and(BizPartnerUtil.assembleQFilterBizPartner());
		}
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		qFilter.and(new QFilter("org", "=", org.getLong("id")));
        Set<Long> protocolIDS = new HashSet<>(1024);
        DynamicObjectCollection protocolCols = QueryServiceHelper.query("ent_protocol", "id",qFilter.toArray());
        for (DynamicObject info : protocolCols) {
            protocolIDS.add(info.getLong("id"));
        }

        //移除上架数据
        qFilter = new QFilter("protocolid", "in", protocolIDS);
		QFilter entReqcfmStatusQFilter = new QFilter("cfmstatus", "=", "E");
		entReqcfmStatusQFilter.or(new QFilter("cfmstatus", "=", "A"));
		qFilter.and(entReqcfmStatusQFilter);
        DynamicObjectCollection prodrequestCols = QueryServiceHelper.query("ent_prodrequest", "protocolid",qFilter.toArray());
        for(DynamicObject info:prodrequestCols){
            protocolIDS.remove(info.getLong("protocolid"));
        }

        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", protocolIDS));
    }

    /**
     * 商品查询过滤
     * 
     */
    private void setQFilter(DynamicObject supplier, DynamicObject org) {
        Map<String, Boolean> paraMap = SrmCommonUtil.getSrmParameter();
        if (paraMap.get("iscategoryctl") && supplier != null && org != null) {
            Set<Long> categorys = SrmCommonUtil.getGoodsCategoryBySupplier_Org(SrmCommonUtil.getPkValue(supplier), SrmCommonUtil.getPkValue(org));
            QFilter qFilter = new QFilter("category", "in", categorys);
            getPageCache().put("qFilter", qFilter.toSerializedString());
            // 选择分类qfilter
			QFilter classFilter = new QFilter("id", "in", categorys);
			getPageCache().put("qFilter2", classFilter.toSerializedString());
        }
    }

    /**
     * For the imported goods column, the entity is searched by its search key and value, and the
     * first match's id is added to the result. Nothing is added when nothing matches.
     */
    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        super.queryImportBasedata(e);
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()) {
            if (PROD_NUMBER.equals(entry.getKey().getFieldKey())) {
                String searchKey = entry.getKey().getSearchKey();
                String searchValue = entry.getKey().getSearchValue();
                QFilter qFilter = new QFilter(searchKey, "=", searchValue);
                DynamicObjectCollection prods = QueryServiceHelper.query(entry.getKey().getEntityNumber(), "id", qFilter.toArray());
                if (prods.size() > 0) {
                    entry.getValue().add(prods.get(0).getLong("id"));
                }
            }
        }
    }

    /**
     * Runs before rows are deleted. Goods with status "A" on the deleted rows are cached for
     * afterDeleteRow. The delete is cancelled when option is "save" or absent. Only deletes marked
     * "deleteentry" or "resubmit" go ahead, and the marker is removed so it covers only this one
     * delete.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        int[] rowIndexs = e.getRowIndexs();
        List<Long> goodIds = new ArrayList<>(1024);
		for (int index : rowIndexs) {
			if(null != this.getModel().getValue("goods", index)){
				DynamicObject good = (DynamicObject) this.getModel().getValue(PROD_NUMBER, index);
				if("A".equals(good.getString("status"))){
					goodIds.add(good.getLong("id"));
				}
			}
		}
		String option = this.getPageCache().get("option");
        if ("save".equals(option) || option==null) {
            e.setCancel(true);
        }
        this.getPageCache().remove("option");
		if (goodIds.size() > 0) {
			this.getPageCache().put("goods", SerializationUtils.toJsonString(goodIds));
        }
    }

    /**
     * Reads and removes the goods ids cached by beforeDeleteRow, then deletes those goods records.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        if (null == this.getPageCache().get("goods")) {
            return;
        }
        @SuppressWarnings("unchecked")
        List<Object> goods = (List<Object>) SerializationUtils.fromJsonString(this.getPageCache().get("goods"), List.class);
        this.getPageCache().remove("goods");
        deleteSaveGoods(goods);
    }

    /**
	 * 删除商品
	 * 
	 * @param goods
	 */
	private void deleteSaveGoods(List<Object> goods) {
		List<Long> goodIds = new ArrayList<>(goods.size());
		for (Object id : goods) {
			goodIds.add(Long.parseLong(String.valueOf(id)));
		}
		if (goodIds.size() > 0) {
			OperateOption saveOption = OperateOption.create();
			saveOption.setVariableValue("isStrict", "false");
			saveOption.setVariableValue("ishasright", "true");
			OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "ent_prodmanage",
					goodIds.toArray(), saveOption);
			if (!deleteResult.isSuccess()) {
				log.error(ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
			} else {
				SaveServiceHelper.save(new DynamicObject[] { this.getModel().getDataEntity(true) });
			}
		}
	}
    /**
     * Prepares several operations before they run and cancels them when their preconditions fail.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        if(StringUtils.equals(operate.getOperateKey(),"new")){
            // Clears custom parameters on "new", so a new bill in the same view does not repeat
            // protocol or pool prefill.
            this.getView().getFormShowParameter().getCustomParams().clear();
        }
        if(StringUtils.equals(operate.getOperateKey(),"save") || StringUtils.equals(operate.getOperateKey(),"submit")){
            // Marks save and submit, so any row deletion during them is cancelled by
            // beforeDeleteRow.
            this.getPageCache().put("option", "save");
        }
        if(StringUtils.equals(operate.getOperateKey(),"deleteentry")){
            this.getPageCache().put("option", "deleteentry");
        }
		// Export and import need a saved bill. A primary key of 0 means it has never been saved.
		if((StringUtils.equals(operate.getOperateKey(),"exportlist") || StringUtils.equals(operate.getOperateKey(),"importdata")) && this.getModel().getDataEntity(true).getPkValue().equals(0L)){
			String msg = ResManager.loadKDString("请先保存一下。", "EntSupRequestEdit_11", "scm-ent-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
        }

        // Quick create needs selected rows, and at least one of them must carry protocol entry
        // info. If any selected row already has goods, the user must confirm the overwrite.
        // Otherwise goods are created at once with class 0.
        if (StringUtils.equals(operate.getOperateKey(),"quickcreategoods")) {
            EntryGrid grid = this.getView().getControl("entryentity");
            int[] selectRows = grid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EntProdRequestEdit_32", "scm-ent-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            boolean isExistGoods = false;
            boolean isEmptyMaterial = true;
            List<EntProdAuditItemEntity> selectedItems = new ArrayList<>(selectRows.length);
            EntProdAuditService pmmProdAuditService = EntBusinessServiceFactory.getServiceThrowable(EntProdAuditService.class, "STANDARD");
            EntProdAuditEntity pmmProdAuditEntity = pmmProdAuditService.getPmmProdAuditEntityListByDyns(Collections.singletonList(getModel().getDataEntity(true))).get(0);

            for (int selectRow : selectRows) {
                EntProdAuditItemEntity prodAuditItemEntity = pmmProdAuditEntity.getPmmProdAuditItemEntityList().get(selectRow);
                selectedItems.add(prodAuditItemEntity);
                if (prodAuditItemEntity.getGoodsId() != 0L) {
                    isExistGoods = true;
                }
                if (prodAuditItemEntity.getPmmProtocolEntryInfo() != null) {
                    isEmptyMaterial = false;
                }
            }
            if (isEmptyMaterial) {
                throw new KDBizException(ResManager.loadKDString("请先选择要生成商品的物料清单。", "EntProdRequestEdit_33", "scm-ent-formplugin", new Object[0]));
            }
            if (isExistGoods) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("quickcreategoods", this);
                String confirmTip = "";
                if (selectRows.length == 1) {
                    confirmTip = ResManager.loadKDString("该行已存在商品，是否覆盖？", "EntProdRequestEdit_34", "scm-ent-formplugin", new Object[0]);
                } else {
                    confirmTip = ResManager.loadKDString("部分行中已存在商品，是否覆盖？", "EntProdRequestEdit_35", "scm-ent-formplugin", new Object[0]);
                }
                getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            } else {
                EntQuickCreateGoodsResult pmmQuickCreateGoodsResult = quickCreateGoods(selectedItems, 0L);
                if (StringUtils.isNotBlank(pmmQuickCreateGoodsResult.getMsg())) {
                    showGoodsClass();
                }
            }
        }
        if (StringUtils.equals(operate.getOperateKey(),"batchimportimage")) {
            checkBatchImportImage(args);
        }
        if (StringUtils.equals(operate.getOperateKey(),"setladderprice")) {
            setLadderPrice(args);

        }
        if (StringUtils.equals(operate.getOperateKey(),"viewpurorg")) {
            viewPurOrg(args);
        }

        if (StringUtils.equals(operate.getOperateKey(),"resubmit")) {
           checkResubmit(args);
        }
        // On a protocol-based bill, rows linked to a protocol entry cannot be deleted. Each such
        // row shows the error and cancels the operation.
        if (StringUtils.equals(operate.getOperateKey(),"deleteentry")) {
            if (fromProtocol()) {
                EntryGrid entryGrid = this.getControl(EntProdRequestEdit.ENTRY_ENTITY);
                int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
                for (int selectedRow : selectedRows) {
                    Object protocolentry = this.getModel().getValue("protocolentry", selectedRow);
                    if (protocolentry != null) {
                        String msg = ResManager.loadKDString("商品明细分录已关联协议清单，不允许删除。", "EntProdRequestEdit_36", "scm-ent-formplugin", new Object[0]);
                        this.getView().showErrorNotification(msg);
                        args.setCancel(true);
                    }
                }
            }
        }

    }

    /** 展示商品分类
     */
    private void showGoodsClass() {
        QFilter classQfilter = new QFilter("number", "=", "00000801");
        DynamicObjectCollection classStandards = QueryServiceHelper.query("bd_goodsclassstandard", "id",
            classQfilter.toArray());
		StyleCss css = new StyleCss();
		css.setWidth("960px");
		css.setHeight("580px");
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bd_item_classtreelistf7");
		parameter.setBillFormId("mdr_goodsclass");
		parameter.getOpenStyle().setShowType(ShowType.Default);
		parameter.setCloseCallBack(new CloseCallBack(getClass().getName(), "quickcreategoods"));
		parameter.setShowTitle(false);
		parameter.setLookUp(true);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.getOpenStyle().setInlineStyleCss(css);
		parameter.setMultiSelect(false);
		parameter.setHasRight(true);
		QFilter qFilter = new QFilter("level", "=", 3);
		qFilter.and("enable", "=", "1");
        qFilter.and("standard.number", "=", "00000801");
        parameter.getListFilterParameter().getQFilters().add(qFilter);
        Map<String, Object> paramMap = new HashMap<>(1024);
        if (classStandards.size() > 0) {
            paramMap.put("groupStandard", classStandards.get(0).getLong("id"));
        }
        parameter.getCustomParams().putAll(paramMap);
        this.getView().showForm(parameter);
    }

    /**
     * Gathers goods to check before a resubmit. For cfmstatus "C" these are rows with entryresult
     * "0". For "D" they are all rows with goods. Only bills without a header protocol are checked.
     */
    private void checkResubmit(BeforeDoOperationEventArgs args) {
        DynamicObject info =this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = info.getDynamicObjectCollection(EntProdRequestEdit.ENTRY_ENTITY);
        String cfmStatus = info.getString("cfmstatus");
        // 只在确认状态为C或D时检查
        if ("C".equals(cfmStatus) || "D".equals(cfmStatus)) {
            long protocolid = 0;
            if (null != info.get("protocolid")) {
                protocolid = info.getLong("protocolid.id");
            }
            String biztype = info.getString("biztype");
            Set<Long> goodIDs = new HashSet<>(1024);
            // C 状态只考虑不通过的分录
            if ("C".equals(cfmStatus)) {
                for (DynamicObject row : entryCol) {
                    if (null == row.get("goods")) {
                        continue;
                    }
                    String result = row.getString("entryresult");
                    long good = row.getLong("goods.id");
                    if ("0".equals(result) && 0 != good) {
                        goodIDs.add(good);
                    }
                }
            }
            // D 状态只要有商品就需要检查
            if ("D".equals(cfmStatus)) {
                for (DynamicObject row : entryCol) {
                    if (null == row.get("goods")) {
                        continue;
                    }
                    long good = row.getLong("goods.id");
                    if (0 != good) {
                        goodIDs.add(good);
                    }
                }

            }

            if (protocolid == 0) { // 无协议
                resubmitNoProtocolCheck(args, goodIDs, biztype);
            }
        }
    }

    /**
     * 无协议重新申请校验
     */
    private void resubmitNoProtocolCheck(BeforeDoOperationEventArgs args, Set<Long> goodIDs, String biztype) {
        if (goodIDs.size() > 0) {
            StringBuilder goodsNumber = new StringBuilder();
            QFilter qFilter = new QFilter("goods", "in", goodIDs);
            DynamicObjectCollection goodPools = QueryServiceHelper
                    .query("ent_prodpool", "id,mallstatus,protocol,goods.number number", qFilter.toArray());
            Set<String> goodsNumbers = new HashSet<>(16);
            for (DynamicObject goodPool : goodPools) {
                if (0 != goodPool.getLong("protocol")) { // 已关联协议的商品不支持重新申请
                    goodsNumbers.add(goodPool.getString("number"));
                } else { // 无协议时的判断, 上架申请且已上架，不需要重复上架 || 下架申请且已下架，不需要重复下架
                    String mallStatus = goodPool.getString("mallstatus");
                    if (BIZTYPE_UPLOAD.equals(biztype) && (MallStatusEnum.SOLD.getVal().equals(mallStatus)
                            || MallStatusEnum.UNSOLD.getVal().equals(mallStatus))) {
                        goodsNumbers.add(goodPool.getString("number"));
                    } else if (BIZTYPE_DOWNLOAD.equals(biztype) && !(MallStatusEnum.SOLD.getVal().equals(mallStatus)
                            || MallStatusEnum.UNSOLD.getVal().equals(mallStatus))) {
                        goodsNumbers.add(goodPool.getString("number"));
                    }
                }
            }
            if (goodsNumbers.size() > 0) {
                for (String key : goodsNumbers) {
                    goodsNumber.append(key).append('\n');
                }
                String msg = ResManager.loadKDString("商品明细中部分商品已上架/已关联协议，不支持重新申请，请手工新增上架申请单。",
                        "EntProdRequestList_5", "scm-ent-formplugin", new Object[0]);
                if (BIZTYPE_DOWNLOAD.equals(biztype)) {
                    msg = ResManager.loadKDString("商品明细中部分商品已下架/已关联协议，不支持重新申请，请手工新增下架申请单。",
                            "EntSupRequestEdit_14", "scm-ent-formplugin", new Object[0]);
                }

                this.getView().showMessage(msg, goodsNumber.toString(), MessageTypes.Default);
                args.setCancel(true);
            }
        }
    }

    /**
     * Opens the purchasing-org scope dialog for the clicked or first selected row. The goods
     * record comes from cache. Its protocolentry rows whose pool matches this row's
     * "goods_protocol_entry" key, for example "101_7_9", are passed as prodPoolIds.
     */
    private void viewPurOrg(BeforeDoOperationEventArgs args) {
        EntryGrid grid = this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
        int rowIndex = selectRows[0];
        if (null != this.getPageCache().get("row")) {
            rowIndex = Integer.parseInt(this.getPageCache().get("row"));
        }
        DynamicObject row = entryCol.get(rowIndex);
        DynamicObject goods = row.getDynamicObject(PROD_NUMBER);
        DynamicObject protocolentry = row.getDynamicObject("protocolentry");
        DynamicObject protocol = row.getDynamicObject("protocol");
        // Taken together, this condition is true exactly when the row has no goods.
        if ((null == goods && null == protocol) || (null != protocol && null == goods)) {
            String msg = ResManager.loadKDString("请先录入商品再查看采购组织范围。","EntProdRequestEdit_21", "scm-ent-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
            return;
        }
        goods = BusinessDataServiceHelper.loadSingleFromCache(
            goods.getPkValue(), "pmm_prodmanage");
        String uniqueKey = getModel().getValue("goods_id", rowIndex) + "_" + getModel().getValue("protocol_id", rowIndex) + "_" +
            getModel().getValue("protocolentry_id", rowIndex);
        List<Long> prodPoolIds = new ArrayList<>(1);
        DynamicObjectCollection prodPoolEntryCol = goods.getDynamicObjectCollection("protocolentry");
        for (DynamicObject prodPoolEntryDyn : prodPoolEntryCol) {
            DynamicObject prodPoolDyn = prodPoolEntryDyn.getDynamicObject("prodpool");
            if (uniqueKey.equals(
                prodPoolDyn.getLong("goods_id") + "_" + prodPoolDyn.getLong("protocol_id") + "_" + prodPoolDyn
                    .getLong("protocolentry_id"))) {
                prodPoolIds.add(prodPoolEntryDyn.getLong("id"));
            }
        }
        Map<String, Object> detailParamMap = new HashMap<>();
        if (!prodPoolIds.isEmpty()) {
            detailParamMap.put("prodPoolIds", prodPoolIds);
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ent_orgscopesetting");
        List<Long> goodsIds = new ArrayList<>(1024);
        goodsIds.add(goods.getLong("id"));
        detailParamMap.put("goodsid", goodsIds);
        if(null != protocolentry){
            detailParamMap.put("protocolentryid", protocolentry.getLong("id"));
        }
        if(null != protocol){
            detailParamMap.put("protocolid",protocol.getLong("id"));
            detailParamMap.put("differentarea",protocol.getBoolean("differentarea"));
        }
        detailParamMap.put("status", "0");
        showParameter.setCustomParams(detailParamMap);
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "viewpurorg"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the ladder-price dialog for the clicked or first selected row. It is refused for price
     * type "A". Only ladder rows with a positive price are sent, sorted by quantity-from.
     */
    private void setLadderPrice(BeforeDoOperationEventArgs args) {
        EntryGrid grid = this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
        int rowIndex = selectRows[0];
        if (null != this.getPageCache().get("row")) {
			rowIndex = Integer.parseInt(this.getPageCache().get("row"));
		}
        DynamicObject row = entryCol.get(rowIndex);
        if("A".equals(row.getString("pricetype"))){
            String msg = ResManager.loadKDString("只有价格类型为阶梯价才能设置阶梯价。","EntProdRequestEdit_22", "scm-ent-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
            return;
        }
        BigDecimal minorderqty = row.getBigDecimal("minorderqty");
        if(minorderqty.compareTo(BigDecimal.ZERO)==0){
            minorderqty = BigDecimal.ZERO;
        }
        DynamicObjectCollection subEntryRows = row.getDynamicObjectCollection("subentryentity");
        List<LadderPriceInfo> ladderPriceInfos = new ArrayList<>(1024);
        for(DynamicObject subrow : subEntryRows){
            if( subrow.getBigDecimal("ladprice").compareTo(BigDecimal.ZERO) > 0 ){
                LadderPriceInfo info = new LadderPriceInfo(subrow.getBigDecimal("qtyfrom"),
                        subrow.getBigDecimal("qtyto"), subrow.getBigDecimal("ladprice"), dataEntity.getLong("curr_id"));
                ladderPriceInfos.add(info);
            }
        }
        BigDecimal price = row.getBigDecimal("taxprice");
        // With fewer than two valid tiers, two default tiers at the row's tax price are sent. With
        // a minimum of 5 and a price of 20 these are 5–6 at 20 and 6–0 at 20.
        if(ladderPriceInfos.size()<2){
            ladderPriceInfos.clear();
            ladderPriceInfos.add(new LadderPriceInfo(minorderqty, minorderqty.add(BigDecimal.ONE), price, dataEntity.getLong("curr_id")));
            ladderPriceInfos.add(new LadderPriceInfo(minorderqty.add(BigDecimal.ONE), BigDecimal.ZERO, price, dataEntity.getLong("curr_id")));
        }
        ladderPriceInfos = ladderPriceInfos.stream().sorted(Comparator.comparing(LadderPriceInfo::getQtyfrom)).collect(Collectors.toList());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pbd_ladderprice");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> detailParamMap = new HashMap<>();
        detailParamMap.put("ladderPrices", SerializationUtils.toJsonString(ladderPriceInfos));

        Object billstatus = this.getModel().getValue("billstatus");
        Object biztype = this.getModel().getValue("biztype");
        // The dialog is editable only for billstatus "A" on an upload bill.
        if("A".equals(billstatus) && BIZTYPE_UPLOAD.equals(biztype)){
            detailParamMap.put("status", "0");
        }else{
            detailParamMap.put("status", "1");
        }
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "setladderprice"));
        showParameter.setCustomParams(detailParamMap);
        this.getView().showForm(showParameter);
    }

    /**
     * Checks the selection before batch image import. At least one row must be selected, all
     * selected goods must share one supplier, and there may be no more than 100 goods. Then the
     * import page opens with those goods ids.
     */
    private void checkBatchImportImage(BeforeDoOperationEventArgs args) {
        EntryGrid grid = this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        if(selectRows.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。","EntProdRequestEdit_15", "scm-ent-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        List<Long> idList = new ArrayList<>(1024);
        DynamicObjectCollection entryCol = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        for (int seq : selectRows) {
            DynamicObject row = entryCol.get(seq);
            DynamicObject goods = row.getDynamicObject(PROD_NUMBER);
            if (null != goods) {
                idList.add(goods.getLong("id"));
            }
        }
        DynamicObjectCollection dynList = QueryServiceHelper.query("ent_prodmanage", "id,supplier", new QFilter("id", "in", idList).toArray());
        Set<Long> supplierIds = new HashSet<>(dynList.size());
        dynList.forEach(t -> supplierIds.add(t.getLong("supplier")));
        if (supplierIds.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择同一个供应商的商品。","EntProdManageList_31", "scm-ent-formplugin", new Object[0]));
            args.setCancel(true);
        } else if (idList.size() > 100) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的商品数量超过100个，请重新选择。","EntProdManageList_32", "scm-ent-formplugin", new Object[0]));
            args.setCancel(true);
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ent_importpicture");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            Map<String, Object> detailParamMap = new HashMap<>();
            detailParamMap.put("goodsIds", idList);
            detailParamMap.put("origin", "ent");
            showParameter.setCustomParams(detailParamMap);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 弹窗关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (StringUtils.equals(actionId, "quickcreategoods")) {
            Object returnData = e.getReturnData();
            if (null != returnData) {
                EntryGrid grid = this.getView().getControl("entryentity");
                int[] selectRows = grid.getSelectRows();
                List<EntProdAuditItemEntity> selectedItems = new ArrayList<>(selectRows.length);
                EntProdAuditService pmmProdAuditService = EntBusinessServiceFactory.getServiceThrowable(EntProdAuditService.class, "STANDARD");
                EntProdAuditEntity pmmProdAuditEntity = pmmProdAuditService.getPmmProdAuditEntityListByDyns(Collections.singletonList(getModel().getDataEntity(true))).get(0);
                // 获取商品分类生成商品
				Long classId = (Long) ((ListSelectedRowCollection) e.getReturnData()).get(0).getPrimaryKeyValue();
                for (int selectRow : selectRows) {
                    EntProdAuditItemEntity pmmProdAuditItemEntity = pmmProdAuditEntity.getPmmProdAuditItemEntityList().get(selectRow);
                    selectedItems.add(pmmProdAuditItemEntity);
                }
                quickCreateGoods(selectedItems, classId);
            }
        }

        if (StringUtils.equals(actionId, "setladderprice")) {
            doSetladderprice(e);
        }
        if (StringUtils.equals(actionId, "orgclose") && null != e.getReturnData()) {
			@SuppressWarnings("unchecked")
			Map<String, Object> returnData = (HashMap<String, Object>) e.getReturnData();
			@SuppressWarnings("unchecked")
			List<String> orgIdList = (List<String>) returnData.get("orgIdList");
			// Each returned id is set in turn, so the last one wins. ["11","12"] leaves org 12.
			for (String orgId : orgIdList) {
				this.getModel().setValue(ORG, Long.valueOf(orgId));
			}
			this.getView().updateView(ORG);
		}
        if (StringUtils.equals(actionId, "setRegionCallBack")) {
            dealRegionCloseCallBack(e);
            setRegionButtonView();
        }
    }

    /**
     * Closing without a result or without a restriction changes nothing. Otherwise the same JSON
     * shape that showAddressEdit and setRegionButtonView read is stored on the current row.
     */
    private void dealRegionCloseCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if(returnData == null || returnData.get("regionrestriction") == null) {
            return ;
        }
        int index = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        Map<String,Object> addressData = new HashMap<>();
        addressData.put("addressIds",returnData.get("addressIds"));
        addressData.put("regionrestriction",returnData.get("regionrestriction"));
        this.getModel().setValue("entryaddressdata_tag",SerializationUtils.toJsonString(addressData),index);
    }


    /**
     * 阶梯价格弹窗回调
     * @param e
     */
    private void doSetladderprice(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if(null != returnData){
            @SuppressWarnings("unchecked")
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            @SuppressWarnings("unchecked")
            List<LadderPriceInfo> entryList = (List<LadderPriceInfo>) returnDataMap.get("entry");
            TableValueSetter vs = new TableValueSetter();
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.deleteEntryData("subentryentity");
            int index = 0;
            BigDecimal price = BigDecimal.ZERO;
            for (LadderPriceInfo info : entryList) {
                vs.set("qtyfrom", info.getQtyfrom(), index);
                vs.set("qtyto", info.getQtyto(), index);
                vs.set("ladprice", info.getLadprice(), index);
                if (index == 0) {
                    price = info.getLadprice();
                }
                index++;
            }
            model.beginInit();
            model.batchCreateNewEntryRow("subentryentity", vs);
            model.endInit();
            this.getView().updateView("subentryentity");
            EntryGrid grid = this.getView().getControl("entryentity");
            int[] selectRows = grid.getSelectRows();
            int rowIndex = selectRows[0];
			if (null != this.getPageCache().get("row")) {
				rowIndex = Integer.parseInt(this.getPageCache().get("row"));
				this.getPageCache().remove("row");
			}
            this.getModel().setValue("taxprice", price, rowIndex);
        }
    }

    /** 快速创建商品
     * @param selectedItems 选中的需要生成商品的上架明细
     * @param classId 商品分类id
     * @return
     */
    private EntQuickCreateGoodsResult quickCreateGoods(List<EntProdAuditItemEntity> selectedItems, long classId) {
        EntProdAuditService pmmProdAuditService = EntBusinessServiceFactory.getServiceThrowable(EntProdAuditService.class, "STANDARD");
        EntQuickCreateGoodsResult quickCreateGoodsResult = pmmProdAuditService.quickCreateGoods(selectedItems, classId);
        if (!quickCreateGoodsResult.getProtocolEntryId2GoodsDynMap().isEmpty()) {
            try (TXHandle h = TX.requiresNew()) {// 开启独立新事务
                try {
                    saveGoods(quickCreateGoodsResult.getProtocolEntryId2GoodsDynMap());
                    saveProdAuditAfterCreateGoods(quickCreateGoodsResult.getProtocolEntryId2GoodsDynMap());
                } catch (Exception e) {
                    log.info("EntProdRequestEdit.quickcreategoods:" + e.getMessage() + "===getStackTrace:" + Arrays.toString(e.getStackTrace()));
                    h.markRollback();
                    throw e;
                }
            }
        }
        return quickCreateGoodsResult;
    }

    /**
     * After import, goods are cleared on rows whose source data has no goods. Each row then gets
     * the normal goods-change handling, but the imported tax price is saved first and written
     * back, so the product price does not replace it.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        IDataModel model = this.getModel();
        DynamicObjectCollection billentrys = (DynamicObjectCollection) model.getValue("entryentity");
        @SuppressWarnings("unchecked")
        List<Object> dataList = (List<Object>) e.getSourceData().get("entryentity");
        int index = 0; // 上架明细显示行号
        for (DynamicObject row : billentrys) {
            for (Object obj : dataList) {
                @SuppressWarnings("unchecked")
                Map<String, Object> entry = (Map<String, Object>) obj;
                // 商品编码重置
                if (row.getString("id").equals(entry.get("id")) && entry.get("goods") == null) {
                    model.setValue("goods", null, index);
                    row.set("goods", null);
                }
            }
            // 防止商品变化时价格字段被覆盖
            BigDecimal taxprice = row.getBigDecimal(PROD_TAXPRICE);
            doProdChange(index);
            if (null == row.getDynamicObject(PROD_NUMBER)) {
                index++;
                continue;
            }
            model.setValue(PROD_TAXPRICE, taxprice, index);
            calTaxprice(model, index, PROD_TAXPRICE);
            index++;
        }
    }

    /**
     * Checks an import before it is applied. The bill must already exist by billno. Supplier
     * number and protocol billno must match the stored bill. Every row's price dates must fit
     * within the protocol dates, with effect before invalid. The first failure cancels the whole
     * import and stops after-import handling.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        // @formatter:off
        // 商家编码不一致
        // 协议编码不一致
        // 申请明细生效日期早于协议生效日期/若无填写则不判断
        // 申请明细失效日期晚于协议失效日期/若无填写则不判断
        // 申请明细生效日期晚于失效日期/若无填写则不判断
        @SuppressWarnings("unchecked")
        Map<String, Object> supplierCol = (Map<String, Object>) e.getSourceData().get(SUPPLIER);
        @SuppressWarnings("unchecked")
        Map<String, Object> protocolidCol = (Map<String, Object>) e.getSourceData().get("protocolid");
        Object supNumber = supplierCol.get("number");
        Object proBillno = protocolidCol.get("billno");
        Object billno = e.getSourceData().get("billno");
        QFilter prodFilter = new QFilter("billno", "=", billno);
        DynamicObjectCollection prodRequests = QueryServiceHelper.query("ent_prodrequest", "bizpartner,curr,supplier.number,protocolid.billno,protocolid.effectdate,protocolid.invaliddate", prodFilter.toArray());
        if (prodRequests.size() == 0) {
            String msg = ResManager.loadKDString("引入失败：该数据不存在。","EntProdRequestEdit_4", "scm-ent-formplugin", new Object[0]);
            e.setCancel(true);
            e.setCancelMessage(msg);
            e.setFireAfterImportData(false);
			return;
		}
        String srcNumber = prodRequests.get(0).getString("supplier.number");
        String srcBillno = prodRequests.get(0).getString("protocolid.billno");
        Date proEffectDate = prodRequests.get(0).getDate("protocolid.effectdate");
        Date proInvalidDate = prodRequests.get(0).getDate("protocolid.invaliddate");
		// A missing supplier number fails this check in the same way as a different one.
		if (null != supNumber && supNumber.equals(srcNumber)) {
            if (null != proBillno && proBillno.equals(srcBillno)) {
                @SuppressWarnings("unchecked")
                List<Object> entryCol = (List<Object>) e.getSourceData().get(ENTRY_ENTITY);
				@SuppressWarnings("unchecked")
				Map<String, Object> row;
				for (int i = 0; i < entryCol.size(); i++) {
					row = (Map<String, Object>) entryCol.get(i);
					String priceEffectDateStr = (String) row.get(PRICEEFFECTDATE);
					String priceInvalidDateStr = (String) row.get(PRICEINVALIDDATE);
					if (null != priceEffectDateStr) {
						Date priceEffectDate = DateUtil.string2date(priceEffectDateStr, YYYY_MM_DD);
						// The row index i places the message on the offending source row.
						if (priceEffectDate.before(proEffectDate)) {
							String msg = ResManager.loadKDString("价格生效日期不能早于协议生效日期。",
									"EntProdRequestEdit_11", "scm-ent-formplugin", new Object[0]);
							e.setCancel(true);
							e.addCancelMessage(0, i, msg);
							e.setFireAfterImportData(false);
							return;
						}
					}
					if (null != priceInvalidDateStr) {
						Date priceInvalidDate = DateUtil.string2date(priceInvalidDateStr, YYYY_MM_DD);
						if (priceInvalidDate.after(proInvalidDate)) {
							String msg = ResManager.loadKDString("价格失效日期不能晚于协议失效日期。",
									"EntProdRequestEdit_12", "scm-ent-formplugin", new Object[0]);
							e.setCancel(true);
							e.addCancelMessage(0, i, msg);
							e.setFireAfterImportData(false);
							return;
						}
					}
					if (null != priceEffectDateStr && null != priceInvalidDateStr) {
						Date priceEffectDate = DateUtil.string2date(priceEffectDateStr, YYYY_MM_DD);
						Date priceInvalidDate = DateUtil.string2date(priceInvalidDateStr, YYYY_MM_DD);
						if (priceEffectDate.after(priceInvalidDate)) {
							String msg = ResManager.loadKDString("价格生效日期不能晚于价格失效日期。",
									"EntProdRequestEdit_13", "scm-ent-formplugin", new Object[0]);
							e.setCancel(true);
							e.addCancelMessage(0, i, msg);
							e.setFireAfterImportData(false);
							return;
						}
					}
				}
            } else {
                String msg = ResManager.loadKDString("引入失败：引入协议编码与当前单据协议编码不一致。",
                        "EntProdRequestEdit_6", "scm-ent-formplugin", new Object[0]);
                e.setCancel(true);
                e.setCancelMessage(msg);
                e.setFireAfterImportData(false);
                return;
            }
        } else {
            String msg = ResManager.loadKDString("引入失败：引入商家编码与当前单据商家编码不一致。", "EntProdRequestEdit_5",
                    "scm-ent-formplugin", new Object[0]);
            e.setCancel(true);
            e.setCancelMessage(msg);
            e.setFireAfterImportData(false);
            return;
        }
        // @formatter:on
	}

    /**
     * Prefers the protocol entry's own price effect date, then the row protocol's effect date. It
     * returns null when neither exists, and callers then skip the check.
     */
    private Date getProtocolEffectDate(int rowIndex) {
        DynamicObject protocolEntryDyn = (DynamicObject) this.getModel().getValue("protocolentry", rowIndex);
        if (protocolEntryDyn != null) {
            Date priceeffectdate = protocolEntryDyn.getDate(PRICEEFFECTDATE);
            if (priceeffectdate != null) {
                return priceeffectdate;
            }
        }
        DynamicObject protocolDyn = (DynamicObject) this.getModel().getValue("protocol", rowIndex);
        if (protocolDyn != null) {
            return protocolDyn.getDate("effectdate");
        }
        return null;
    }

    /**
     * Same fallback order as the effect date: protocol entry date first, then protocol date, then
     * null.
     */
    private Date getProtocolInvalidDate(int rowIndex) {
        DynamicObject protocolEntryDyn = (DynamicObject) this.getModel().getValue("protocolentry", rowIndex);
        if (protocolEntryDyn != null) {
            Date priceinvaliddate = protocolEntryDyn.getDate(PRICEINVALIDDATE);
            if (priceinvaliddate != null) {
                return priceinvaliddate;
            }
        }
        DynamicObject protocolDyn = (DynamicObject) this.getModel().getValue("protocol", rowIndex);
        if (protocolDyn != null) {
            return protocolDyn.getDate("invaliddate");
        }
        return null;
    }

    /**
     * 商品F7选择后触发
     * @param evt
     */
    @Override
    public void afterF7Select (AfterF7SelectEvent evt){
        Object source = evt.getSource();
        if (!(source instanceof BasedataEdit) || !((BasedataEdit) source).getKey().equals(PROD_NUMBER)) {
            return;
        }
        if (!fromProtocol()) {
            ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();

            Map<Object, Integer> prodPoolEntryId2IndexMap = new HashMap<>(listSelectedRowCollection.size() << 2);
            int rowIndex = evt.getCurrentRowIndex();
            for (ListSelectedRow row : listSelectedRowCollection) {
                prodPoolEntryId2IndexMap.put(row.getEntryPrimaryKeyValue(), rowIndex++);
            }
            // 直接输入编码时listSelectedRowCollection为空，需要按输入的编码单独查询
            if (listSelectedRowCollection.isEmpty()) {
                QFilter qFilter = new QFilter("number", "=", evt.getInputText());
                qFilter.and("protocolentry.protocol", "=", 0L);
                qFilter.and(new QFilter("protocolentry.prodpool.mallstatus", "not in", Arrays.asList(MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal())));
                DynamicObject prodPool = QueryServiceHelper.queryOne("pmm_prodmanage", "protocolentry.id", new QFilter[]{qFilter});
                if (prodPool != null) {
                    prodPoolEntryId2IndexMap.put(prodPool.get("protocolentry.id"), rowIndex);
                }
            }

            // 查询互通商品，生成行号与互通商品池id的映射
            Map<Integer, Long> index2ProdPoolIdMap = new HashMap<>(prodPoolEntryId2IndexMap.size() << 2);
            // Protocol entry ids lead to pool ids, and pool ids lead to pool entities, so each
            // target row index can find its pool.
            QFilter goodsFilter = new QFilter("protocolentry.id", "in", prodPoolEntryId2IndexMap.keySet());
            try (DataSet goodsDs = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pmm_prodmanage", "protocolentry.id, protocolentry.prodpool.id", new QFilter[]{goodsFilter}, null)) {
                for (Row row : goodsDs) {
                    index2ProdPoolIdMap.put(prodPoolEntryId2IndexMap.get(row.getLong("protocolentry.id")), row.getLong("protocolentry.prodpool.id"));
                }
            }
            // 查询互通商品池，生成商品池id与商品池的映射
            QFilter filter = new QFilter("id", "in", index2ProdPoolIdMap.values());
            List<EntProdPool> prodPools = EntBusinessServiceFactory.getServiceThrowable(EntProdPoolService.class, "STANDARD").getProdPoolsByFilters(Collections.singletonList(filter));
            Map<Object, EntProdPool> pmmProdPoolMap = new HashMap<>(prodPools.size() << 2);
            for (EntProdPool prodPool : prodPools) {
                pmmProdPoolMap.put(prodPool.getProdPoolId(), prodPool);
            }

            // 赋值
            int size = prodPoolEntryId2IndexMap.size();
            // The row values are written in init mode, so goods-change handling does not overwrite
            // the pool values. The grid is refreshed at the end.
            getModel().beginInit();
            for (int i = evt.getCurrentRowIndex(); i < evt.getCurrentRowIndex() + size; i++) {
                EntProdPool prodPool = pmmProdPoolMap.get(index2ProdPoolIdMap.get(i));
                if (prodPool == null) {
                    continue;
                }
                getModel().setValue("price", prodPool.getPrice(), i);
                getModel().setValue("taxprice", prodPool.getTaxPrice(), i);
                getModel().setValue("unit", prodPool.getUnit(), i);
                getModel().setValue("priceeffectdate", prodPool.getEffectDate(), i);
                getModel().setValue("priceinvaliddate", prodPool.getInvalidDate(), i);
                getModel().setValue("leadtime", prodPool.getLeadtime(), i);
                getModel().setValue("minorderqty", prodPool.getMinOrderQty(), i);
                getModel().setValue("minpackageqty", prodPool.getMinPackageQty(), i);
                getModel().setValue("shopprice", prodPool.getShopPrice(), i);

                IEntryOperate entryOperate = this.getModel();
                entryOperate.setEntryCurrentRowIndex(ENTRY_ENTITY, i);
                entryOperate.deleteEntryData("subentryentity");
                // Pools with ladder prices switch the row to ladder pricing and copy the tiers.
                // Pools without them switch it to fixed pricing.
                if (!prodPool.getLadderPrices().isEmpty()) {
                    getModel().setValue("pricetype", EntPriceTypeEnum.LADDER_PRICE.getVal(), i);
                    for (LadderPrice ladderPrice : prodPool.getLadderPrices()) {
                        int subRow = entryOperate.createNewEntryRow("subentryentity");
                        getModel().setValue("qtyto", ladderPrice.getQtyto(), subRow, i);
                        getModel().setValue("qtyfrom", ladderPrice.getQtyfrom(), subRow, i);
                        getModel().setValue("ladprice", ladderPrice.getLadprice(), subRow, i);
                    }
                } else {
                    getModel().setValue("pricetype", EntPriceTypeEnum.FIXED_PRICE.getVal(), i);
                }

                DynamicObject entryDyn = this.getModel().getEntryRowEntity(ENTRY_ENTITY, i);
                DynamicObjectCollection prodLabelCol = entryDyn.getDynamicObjectCollection("prodlabel");
                prodLabelCol.clear();
                for (Long labelId : prodPool.getLabelIds()) {
                    DynamicObject mulLabelDyn = prodLabelCol.addNew();
                    mulLabelDyn.set("fbasedataid_id", labelId);
                }
                if (prodPool.getProtocolItemInfo() != null) {
                    this.getModel().setValue("protocol", prodPool.getProtocolId(), i);
                    this.getModel().setValue("protocolentry", prodPool.getProtocolEntryID(), i);
                    this.getModel().setValue("material", prodPool.getProtocolItemInfo().getMaterialId(), i);
                    this.getModel().setValue("auxpty", prodPool.getProtocolItemInfo().getAuxptyId(), i);
                }
                if(StringUtils.isNotBlank(prodPool.getRegionRestriction())) {
                    Map<String,Object> entryAddressData = new HashMap<>();
                    entryAddressData.put("regionrestriction",prodPool.getRegionRestriction());
                    List<Long> addressId = prodPool.getRegions().stream().map(EntProdPoolRegion::getId).collect(Collectors.toList());
                    entryAddressData.put("addressIds",addressId);
                    this.getModel().setValue("entryaddressdata_tag",SerializationUtils.toJsonString(entryAddressData),i);
                }
                getModel().setValue("prodpool_id", prodPool.getProdPoolId(), i);
            }
            setRegionButtonView();
            getModel().endInit();
            getView().updateView(ENTRY_ENTITY);
        }
        // 协议清单
        if (this.getModel().getValue("protocolid") != null) {
            ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
            int rowIndex = evt.getCurrentRowIndex();
            // One row is defaulted for each picked entry. A typed code with no selection defaults
            // none.
            for (ListSelectedRow ignored : listSelectedRowCollection) {
                setEntryDefaultValue(rowIndex++);
            }
        }
    }

    /**
     * Runs before the form closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 跳过属性值不存在的字段验证
        e.setSkipNoField(true);
    }
}

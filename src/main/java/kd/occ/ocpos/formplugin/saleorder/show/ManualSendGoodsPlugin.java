/*
 * Runs a modal form where the user lists gift goods for a sale order and returns them to the
 * parent sale-order view. The parent passes header values and serialized gift rows as custom
 * parameters. afterCreateNewData copies those into the header and seeds one grid row. Picking a
 * goods or barcode, or changing quantity, opens the ocpos_itemsinfoedit modal; its close callback
 * writes the result into the row at the returned index. The OK button drops empty rows, validates
 * the rest, may apply the zero-gift-value parameter (directly or after a confirm box), and returns
 * one map per row to the parent before closing.
 */
package kd.occ.ocpos.formplugin.saleorder.show;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.occ.ocbase.common.enums.delivery.DeliveryStatus;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.saleorder.SaleOrderDeliveryInfoHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderItemF7Filter;
import kd.occ.ocpos.business.saleorder.SnServiceHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;

/**
 * @description: 手工赠送商品插件
 */
public class ManualSendGoodsPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{
    /**
     * 商品信息录入页面关闭回调标识
     */
    private static final String KEY_ACTION_ID = "itemsInfoEdit";

    /**
     * The header has to be filled before the grid, because fillData reads basebilltype from the
     * header to decide whether the seeded row is a booking row.
     */
    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);
        // The custom parameters on this show parameter are what the parent form supplied when it
        // opened this page.
        FormShowParameter parameter=this.getView().getFormShowParameter();
        //初始化基础数据
        initBaseData(parameter);
        //初始化明细数据
        initEntryData();
    }

    /**
     * Wires the OK button click and the F7 filters for the goods and barcode fields. Each field
     * control is checked first, so a layout without one of them still registers the rest.
     */
    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        //按钮注册监听
        Button btnOk=this.getView().getControl("btnok");
        btnOk.addClickListener(this);
        //商品信息F7注册监听，主要用于商品信息录入
        BasedataEdit goodsEdit=this.getView().getControl("goodsid");
        if(!ObjectUtils.isEmpty(goodsEdit)){
            goodsEdit.addBeforeF7SelectListener(this);
        }
        //条码注册监听，主要用于商品信息录入
        BasedataEdit barcodeEdit=this.getView().getControl("barcode");
        if(!ObjectUtils.isEmpty(barcodeEdit)){
            barcodeEdit.addBeforeF7SelectListener(this);
        }
    }


    /**
     * Goods and barcode lookups share one filter. The row index is passed on so the filter can
     * read that row's current goods; any other field opens its F7 unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e)
    {
        String key = e.getProperty().getName();
        int index = e.getRow();
        switch (key){
            case "goodsid":
            case "barcode":
                //获取单据主数据
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                //商品/条码F7过滤
                beforeItemsInfoF7Select(e,dataEntity,key,index);
                break;
            default:break;
        }
    }

    /**
     * Each row added to the gift grid gets the same prefill as the seeded row: gift goods names,
     * source seq list, delivery contact, saler/department, booking flag and totals. isInit is
     * false here, so no duplicate-seq check is made.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e)
    {
        super.afterAddRow(e);
        String entityName = e.getEntryProp().getName();
        if(StringUtils.equals(entityName,"goodsentryentity")){
            RowDataEntity[] rowEntities = e.getRowDataEntities();
            if(rowEntities == null || rowEntities.length <=0){
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("goodsentryentity");
            // The source gift rows are deserialized once and reused for every added row in this
            // batch.
            Object[] selGoodsEntity = getSaleGoodsRow();
            for (RowDataEntity rowEntity : rowEntities)
            {
                int index = rowEntity.getRowIndex();
                DynamicObject entryRow= entryEntity.get(index);
                fillData(entryEntity,entryRow,selGoodsEntity,index,false);
            }
        }
    }

    /**
     * Only the first entry of the change set is inspected. A true result from
     * CommonUtil.checkChanged stops all handling.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        if(changeSet == null || changeSet.length <=0){
            return;
        }
        ChangeData changeData = changeSet[0];
        //检查数据是否改变
        if(CommonUtil.checkChanged(changeData)){
            return;
        }
        Object newValue = changeData.getNewValue();
        int index = changeData.getRowIndex();
        DynamicObject entryEntity = changeData.getDataEntity();
        // The row's parent is the header entity. The goods check and the parameter builders need
        // header values such as org, branch, currency and bill type.
        DynamicObject dataEntity= (DynamicObject)entryEntity.getParent();
        String key = e.getProperty().getName();
        switch (key){
            case "goodsid":
                //清空商品信息
                clearEntryValue(index);
                if(newValue == null){
                    return;
                }
                DynamicObject goods = (DynamicObject)newValue;
                //商品合法性校验
                boolean isItemsRight = CommonUtils.checkItemsInfo(this,dataEntity,entryEntity,goods);
                if(!isItemsRight){
                    // Blanking the field on a failed check leaves the row without goods, so the OK
                    // button will later drop it.
                    entryEntity.set("goodsid",null);
                    return;
                }
                // A newly picked gift starts at quantity 1 and retail price 0 before the detail
                // form opens.
                entryEntity.set("saleqty", BigDecimal.ONE);
                entryEntity.set("retailprice",BigDecimal.ZERO);
                //展示商品信息录入页面
                Map<String, Object> customParams = buildCustomParamsAboutGoods(entryEntity,dataEntity, goods,index);
                showItemsInfoInput(customParams);
                break;
            case "barcode":
                //清空商品信息
                clearEntryValue(index);
                if(newValue == null){
                    return;
                }
                DynamicObject barCode = (DynamicObject)newValue;
                //条码带出商品
                goods = DynamicObjectUtils.getDynamicObject(barCode,"item");
                //商品合法性校验
                isItemsRight = CommonUtils.checkItemsInfo(this,dataEntity, entryEntity, goods);
                if(!isItemsRight){
                    entryEntity.set("barcode",null);
                    return;
                }
                entryEntity.set("saleqty",BigDecimal.ONE);
                entryEntity.set("retailprice",BigDecimal.ZERO);
                //展示商品信息录入页面
                customParams = buildCustomParamsAboutBarCode(entryEntity,dataEntity, barCode,index);
                showItemsInfoInput(customParams);
                break;
            case "saleqty":
                // checkSaleQty returns null or blank when the quantity is acceptable; otherwise it
                // returns the message to show.
                BigDecimal saleQty = (BigDecimal) newValue;
                //销售数量校验
                String tip = checkSaleQty(entryEntity,dataEntity,saleQty);
                if(StringUtils.isBlank(tip)){
                    goods = DynamicObjectUtils.getDynamicObject(entryEntity,"goodsid");
                    barCode = DynamicObjectUtils.getDynamicObject(entryEntity, "barcode");
                    // The detail form is reopened only for a row that already has both goods and
                    // barcode. It gets the row's current delivery and stock values so the user can
                    // confirm the new quantity.
                    if(!ObjectUtils.isEmpty(goods) && !ObjectUtils.isEmpty(barCode)){
                        //展示商品信息录入页面
                        customParams = buildCustomParamsAboutOther(entryEntity,dataEntity,index);
                        showItemsInfoInput(customParams);
                    }
                }else{
                    NotificationUtil.showDefaultTipNotify(tip, this.getView());
                    // A rejected quantity is restored from the change's old value, and only that
                    // cell is refreshed on screen.
                    entryEntity.set("saleqty",changeData.getOldValue());
                    this.getView().updateView("saleqty",index);
                }
                break;
            default:break;
        }
    }

    /**
     * Handles only the close of the detail form opened by showItemsInfoInput. The returned map
     * carries status, index, data, deliveryData and, for save-and-new, operation. Anything that is
     * not a map is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e)
    {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if(StringUtils.equals(actionId, KEY_ACTION_ID)){
            Object returnData = e.getReturnData();
            if(ObjectUtils.isEmpty(returnData)){
                return;
            }
            if(returnData instanceof Map){
                Map<String, Object> returnMap = (Map<String, Object>) returnData;
                String status = CommonUtil.formatStringToEmpty(returnMap.get("status"));
                int index = CommonUtil.formatObjectToInt(returnMap.get("index"));
                // Any status other than SUCCESS, including one that is missing, counts as a cancel
                // and blanks the row at the returned index.
                if(StringUtils.equals(status,"SUCCESS")){
                    //赠送商品信息录入界面，点击保存时，把保存的数据保存到单据体的一行
                    //获取明细数据
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("goodsentryentity");
                    //把数据新增到单据体
                    addNewEntryRow(entryEntity,index, returnMap);
                    //设置销售数量是否可编辑
                    setSaleQtyEnable(entryEntity);
                    //新增空白行
                    addBlankRow(dataEntity,entryEntity,returnMap);
                }else{
                    //赠送商品信息录入界面，点击取消时，清空单据体对应行
                    clearEntryValue(index);
                }
            }
        }
    }

    /**
     * Continues the OK flow that noGiftValueControlJudge paused with a confirm box. Only the
     * nogiftvaluecontrol callback with a Yes result returns the rows.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e){
        super.confirmCallBack(e);
        if(StringUtils.equals(e.getCallBackId(),"nogiftvaluecontrol")){
            if(e.getResult().equals(MessageBoxResult.Yes)){
                // The rows are reread from the model. The click handler already removed rows
                // without goods from this same collection before the confirm was shown.
                DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("goodsentryentity");
                returnData(entryEntities);
            }
        }
    }

    /**
     * Handles only btnok. Collects one message per invalid row, and records the seq of every row
     * whose gift price is exactly zero for the gift-value parameter check.
     */
    @Override
    public void click(EventObject e)
    {
        super.click(e);
        Control ctrl = (Control)e.getSource();
        if(StringUtils.equals(ctrl.getKey(),"btnok")){
            List<String> messages = new ArrayList<>(4);
            //获取单据主数据
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("goodsentryentity");
            //剔除空行
            entryEntities.removeIf(x->DynamicObjectUtils.getPkValue(x,"goodsid") == 0L);
            if(!CollectionUtils.isEmpty(entryEntities)){
                //记录系统参数-赠送商品价值控制-录入赠送商品价值为0时 结果为空时的行号集合
                List<Integer> lstSeq = new ArrayList<>(entryEntities.size());
                for (DynamicObject entryEntity : entryEntities)
                {
                    int seq = DynamicObjectUtils.getInt(entryEntity,"seq");
                    BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(entryEntity,"saleqty");
                    if(ObjectUtils.isEmpty(saleQty)){
                        messages.add(String.format("赠送列表第%d行，赠送商品不能为空。",seq));
                    }
                    if(saleQty.compareTo(BigDecimal.ZERO) <=0){
                        messages.add(String.format("赠送列表第%d行，数量不能小于0。",seq));
                    }
                    BigDecimal giftPrice = DynamicObjectUtils.getBigDecimal(entryEntity, "giftprice");
                    if(giftPrice.compareTo(BigDecimal.ZERO) == 0){
                        lstSeq.add(seq);
                    }
                }
                if (CollectionUtils.isEmpty(messages))
                {
                    if(!CollectionUtils.isEmpty(lstSeq)){
                        //系统参数-赠送商品价值控制
                        boolean isNext=noGiftValueControlJudge(dataEntity,lstSeq);
                        // false means either a confirm box is now open, which resumes in
                        // confirmCallBack, or gifting was refused with a notification. In both
                        // cases nothing is returned yet.
                        if(!isNext){
                            return;
                        }
                    }
                    returnData(entryEntities);
                }else{
                    FormShowUtils.showOperationResult(messages);
                }
            }else{
                // When every row was empty, null is returned to the parent and the form closes, so
                // the parent can treat that as no gifts.
                this.getView().returnDataToParent(null);
                this.getView().close();
            }
        }
    }


    /**
     * Builds one map per row with returnToParent. Booking rows carry null delivery data. Other
     * rows carry their "data" string parsed by fastjson. The list is handed to the parent before
     * the view closes.
     */
    private void returnData(DynamicObjectCollection entryEntities){
        //组装返回父页面的数据并关闭
        List<Map<String, Object>> lstData = new ArrayList<>();
        for (DynamicObject entryEntity : entryEntities)
        {
            boolean isBook = DynamicObjectUtils.getBoolean(entryEntity,"isbook");
            if(isBook){
                //预定行不返回发货信息
                Map<String, Object> map = returnToParent(entryEntity, null);
                lstData.add(map);
                continue;
            }
            String returnData = DynamicObjectUtils.getString(entryEntity,"data");
            Map<String, Object> map = returnToParent(entryEntity, JSONObject.parse(returnData));
            lstData.add(map);
        }
        this.getView().returnDataToParent(lstData);
        this.getView().close();
    }

    /**
     * 系统参数-赠送商品价值控制-录入赠送商品价值为0时
     */
    private boolean noGiftValueControlJudge(DynamicObject dataEntity, List<Integer> lstSeq){
        // Reads the gift-value control parameter for the header's business org and sale branch.
        // "2" asks for confirmation and "3" refuses; any other value lets the caller continue at
        // once.
        long orgId = DynamicObjectUtils.getPkValue(dataEntity,"bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(dataEntity,"salebranchid");
        String noGiftValueControl = SystemParamUtil.getNoGiftValueControl(orgId,branchId);
        boolean isNext;
        switch (noGiftValueControl){
            case "2":
                //弹出询问框
                isNext = false;
                ConfirmCallBackListener listener = new ConfirmCallBackListener("nogiftvaluecontrol", this);
                // Rows are joined with commas: lstSeq [1, 3] gives 第1,3行. The listener id must
                // match the one checked in confirmCallBack.
                String tip = String.format("第%s行赠品无法获取赠品价值，请确认是否继续赠送？", StringUtils.join(lstSeq.toArray(), ","));

                this.getView().showConfirm(tip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, listener);
                break;
            case "3":
                //不允许赠送
                isNext = false;
                tip = String.format("第%s行赠品无法获取赠品价值，不允许进行赠送。", StringUtils.join(lstSeq.toArray(), ","));
                NotificationUtil.showDefaultTipNotify(tip, this.getView());
                break;
            default:
                isNext = true;
        }
        return isNext;
    }

    /**
     * 商品信息F7添加过滤
     */
    public void beforeItemsInfoF7Select(BeforeF7SelectEvent e, DynamicObject dataEntity, String key, int index)
    {
        // A sale branch id of 0 cancels the lookup with a notice. Otherwise org, branch, currency,
        // the F7 field key and the row's current goods id are passed to SaleOrderItemF7Filter with
        // the fixed false, 0L and 0L arguments.
        long orgId = DynamicObjectUtils.getPkValue(dataEntity,"bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(dataEntity,"salebranchid");
        long currencyId=DynamicObjectUtils.getPkValue(dataEntity,"currencyid");
        if(branchId == 0L){
            NotificationUtil.showDefaultTipNotify("开单门店异常。",this.getView());
            e.setCancel(true);
            return;
        }
        //商品id
        DynamicObject goods= (DynamicObject)this.getModel().getValue("goodsid", index);
        long goodsId= DynamicObjectUtils.getPkValue(goods);
        SaleOrderItemF7Filter.beforeItemF7Filter(e,this.getView(),orgId,branchId,currencyId,key,
                false,0L,0L,goodsId);
    }

    /***************************************
     * 页面事件
     *******************************************/

    /**
     * 初始化基础信息
     */
    private void initBaseData(FormShowParameter parameter)
    {
        // Missing parameters fall back to 0L for branch, org and bill type, 1L for currency, null
        // for business date and false for the init flag.
        Map<String, Object> customParams = parameter.getCustomParams();
        Object branchId = customParams.getOrDefault("salebranchid",0L);
        //设置开单门店
        this.getModel().setItemValueByID("salebranchid",branchId);
        Object bizOrgId = customParams.getOrDefault("bizorgid",0L);
        //设置业务组织
        this.getModel().setItemValueByID("bizorgid",bizOrgId);
        Object billTypeId = customParams.getOrDefault("basebilltype",0L);
        //设置单据类型
        this.getModel().setItemValueByID("basebilltype",billTypeId);
        // changeitemtype is copied only when the passed bill type equals the CHANGE bill type id;
        // for other bill types the field is left as created.
        if(CommonUtil.formatObejctToLong(billTypeId) == BillTypeEnum.CHANGE.getId()){
            Object changeItemType = customParams.getOrDefault("changeitemtype","");
            this.getModel().setValue("changeitemtype",changeItemType);
        }
        Object currencyId = customParams.getOrDefault("currencyid",1L);
        //设置币种
        this.getModel().setItemValueByID("currencyid",currencyId);
        Object bizDate = customParams.getOrDefault("bizdate",null);
        //设置业务日期
        this.getModel().setValue("bizdate",bizDate);
        Object isInitBill = customParams.getOrDefault("isinitbill",Boolean.FALSE);
        //设置是否初始化单据
        this.getModel().setValue("isinitbill",isInitBill);
    }

    /***************************************
     * 单据体-赠送商品列表事件
     *******************************************/

    /**
     * 初始化明细信息
     */
    private void initEntryData()
    {
        //获取明细数据
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("goodsentryentity");
        // Any existing rows are cleared, so the form always starts with exactly one row, seeded
        // from the parent's selected gifts (or all gifts when none are selected).
        if(entryEntity == null){
            return;
        }
        entryEntity.clear();
        //创建新行
        int index=this.getModel().createNewEntryRow("goodsentryentity");
        //新行DynamicObject
        DynamicObject entryRow= entryEntity.get(index);
        //已选商品
        Object[] selGoodsEntity = getSaleGoodsRow();
        //填充明细数据
        fillData(entryEntity,entryRow,selGoodsEntity,index,true);
    }

    /**
     * 填充明细数据
     */
    private void fillData(DynamicObjectCollection entryEntity,DynamicObject entryRow,Object[] entryData,int index,boolean isInit){
        //赠送商品
        List<Integer> lstSeq = fillSaleGoods(entryRow, entryData, index);
        //赠送商品第几行
        String goodsSeq = StringUtils.join(lstSeq.toArray(),',');
        // fillSaleGoods returns the seqs of the source rows that have goods, joined with commas
        // (seqs 1 and 3 give "1,3"). During init, a row whose sendgoodsseq already equals that
        // string stops the fill.
        if(isInit && entryEntity.stream().anyMatch(x->StringUtils.equals(DynamicObjectUtils.getString(x,"sendgoodsseq"),goodsSeq))){
            return;
        }
        // Delivery contact, saler and department come only from the source row whose seq equals
        // the first seq listed. The other listed rows contribute only their names.
        int seq = lstSeq.get(0);
        //待填充到明细的数据行
        DynamicObject entryItem=(DynamicObject) Arrays.stream(entryData).filter(x->
                DynamicObjectUtils.getInt((DynamicObject) x, "seq") == seq).findFirst().orElse(null);
        if(!ObjectUtils.isEmpty(entryItem)){
            //销售单发货信息
            DynamicObjectCollection deliveryData= DynamicObjectUtils.getDynamicObjectCollection(entryItem, "salesorderdelivery");
            // Only the first delivery record of that source row is used for the address and
            // contact fields.
            if(!CollectionUtils.isEmpty(deliveryData)){
                //取第一条发货信息
                DynamicObject deliveryItem = deliveryData.get(0);
                //行政区域
                String districtId = DynamicObjectUtils.getString(deliveryItem, "districtid");
                entryRow.set("admindivisionid",districtId);
                this.getView().updateView("admindivisionid",index);
                //客户地址
                String address = DynamicObjectUtils.getString(deliveryItem, "address");
                entryRow.set("customeraddress",address);
                this.getView().updateView("customeraddress",index);
                //客户名称
                String consignee = DynamicObjectUtils.getString(deliveryItem, "consignee");
                entryRow.set("customername", consignee);
                this.getView().updateView("customername",index);
                //客户电话
                String phone = DynamicObjectUtils.getString(deliveryItem, "deliverphonenumber");
                entryRow.set("customerphone",phone);
                this.getView().updateView("customerphone",index);
                //完整地址
                String fullAddress = DynamicObjectUtils.getString(deliveryItem, "fulladdress");
                entryRow.set("fulladdress",fullAddress);
                this.getView().updateView("fulladdress",index);
            }
            //销售员
            DynamicObject saleMan=DynamicObjectUtils.getDynamicObject(entryItem, "goodssaler");
            entryRow.set("goodssaler",saleMan);
            this.getView().updateView("goodssaler",index);
            //销售部门
            DynamicObject saleDept= DynamicObjectUtils.getDynamicObject(entryItem, "saledepartment");
            entryRow.set("saledepartment", saleDept);
            this.getView().updateView("saledepartment",index);
            //保管方类型
            entryRow.set("keepertype", "bos_org");
            this.getView().updateView("keepertype",index);
            //货主类型
            entryRow.set("ownertype", "bos_org");
            this.getView().updateView("ownertype",index);
        }
        //单据信息
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity,"basebilltype");
        //预定单
        if(billTypeId == BillTypeEnum.RESERVE.getId()){
            entryRow.set("isbook",true);
            this.getView().updateView("isbook",index);
        }
        // addNewEntryRow copies every other field from the detail form's data but skips
        // sendgoodsseq, so this value stays on the row.
        entryRow.set("sendgoodsseq",goodsSeq);
        this.getView().updateView("sendgoodsseq",index);
        //订金合计/尾款合计/是否选主赠品
        setGoodsTotalValue(entryRow,index);
    }


    /**
     * 获取赠送商品行
     */
    private Object[] getSaleGoodsRow(){
        //页面参数
        FormShowParameter parameter=this.getView().getFormShowParameter();
        //父单据
        String entityId = this.getView().getParentView().getEntityId();
        //父单据赠送商品明细类型
        DynamicObjectType entityType= (DynamicObjectType)ORM.create().getDataEntityType(entityId+"."+"goodsentryentity");
        //已选择赠送商品
        String strSelGoodsEntity = (String) parameter.getCustomParam("goodsselectentity");
        Object[] selGoodsEntity = DynamicObjectSerializeUtil.deserialize(strSelGoodsEntity,entityType);
        if(selGoodsEntity.length == 0){
            //所有可选赠送商品
            String strAllGoodsEntity = (String) parameter.getCustomParam("goodsentryentity");
            selGoodsEntity = DynamicObjectSerializeUtil.deserialize(strAllGoodsEntity, entityType);
        }
        return selGoodsEntity;
    }

    /**
     * 获取所有可选商品
     */
    private Object[] getGoodsEntities(){
        //页面参数
        FormShowParameter parameter=this.getView().getFormShowParameter();
        //父单据
        String entityId = this.getView().getParentView().getEntityId();
        //父单据赠送商品明细类型
        DynamicObjectType entityType= (DynamicObjectType) ORM.create()
                .getDataEntityType(entityId+"."+"goodsentryentity");
        //所有可选赠送商品
        String strAllGoodsEntity = (String) parameter.getCustomParam("goodsentryentity");
        return DynamicObjectSerializeUtil.deserialize(strAllGoodsEntity, entityType);
    }

    /**
     * 填充赠送商品
     */
    private List<Integer> fillSaleGoods(DynamicObject entryRow,Object[] entryData,int index){
        //记录赠送商品行号
        List<Integer> lstSeq = new ArrayList<>();
        //商品名称
        StringBuilder sbGoodsName = new StringBuilder();
        for (Object item : entryData)
        {
            DynamicObject entryItem = (DynamicObject)item;
            //赠送商品
            DynamicObject goods = DynamicObjectUtils.getDynamicObject(entryItem, "goodsid");
            if(!ObjectUtils.isEmpty(goods)){
                if(sbGoodsName.length() > 0){
                    sbGoodsName.append(',');
                }
                sbGoodsName.append(DynamicObjectUtils.getString(goods,"name"));
                lstSeq.add(DynamicObjectUtils.getInt(entryItem,"seq"));
            }
        }
        entryRow.set("salegoods",sbGoodsName.toString());
        this.getView().updateView("salegoods",index);
        //是否允许预定
        entryRow.set("isallowbook",Boolean.TRUE);
        this.getView().updateView("isallowbook",index);
        return lstSeq;
    }

    /**
     * 清除指定行的数据
     * @param index 选择行索引
     */
    private void clearEntryValue(int index)
    {
        // Deleting and then inserting at the same index leaves an empty row in the same position,
        // so row indexes held elsewhere still point to the same slot.
        this.getModel().deleteEntryRow("goodsentryentity", index);
        this.getModel().insertEntryRow("goodsentryentity", index);
    }

    /**
     * 展示商品信息录入页面
     */
    private void showItemsInfoInput(Map<String, Object> customParams)
    {
        // Adds the header's changeitemtype and opens ocpos_itemsinfoedit as a modal in add-new
        // mode. Serial-number master ids already used are passed so they can be excluded. The
        // close callback id routes the result back to closedCallBack.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        //换货商品类型
        customParams.put("changeitemtype", dataEntity.get("changeitemtype"));
        //打开一个新窗口
        FormShowParameter parameter= FormShowUtils.openNewForm("","ocpos_itemsinfoedit",
                ShowType.Modal, OperationStatus.ADDNEW, customParams);
        //设置需要排除的串号主档(已选择的串号需要过滤掉)
        List<Long> lockSnMainFileIds = getLockSnMainFileIds();
        if(!CollectionUtils.isEmpty(lockSnMainFileIds)){
            parameter.setCustomParam("locksnmainfiles",lockSnMainFileIds);
        }
        //设置回调
        parameter.setCloseCallBack(new CloseCallBack(this, KEY_ACTION_ID));
        this.getView().showForm(parameter);
    }

    /**
     * 把数据新增到单据体
     */
    private void addNewEntryRow(DynamicObjectCollection entryEntity, int index, Map<String, Object> returnMap)
    {
        // With an empty grid a new row is appended; otherwise the row at index is overwritten.
        // Only fields that exist on this grid's row type and are present in the returned data are
        // copied.
        DynamicObject entryRow;
        if (CollectionUtils.isEmpty(entryEntity))
        {
            entryRow = entryEntity.addNew();
        } else
        {
            entryRow = entryEntity.get(index);
        }
        //复制返回数据中存在的字段(赠送商品行号除外)
        DynamicObject data = (DynamicObject) returnMap.get("data");
        DataEntityPropertyCollection properties=entryEntity.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties)
        {
            String key=property.getName();
            if(DynamicObjectUtils.contain(data,key) && !StringUtils.equals(key,"sendgoodsseq")){
                entryRow.set(key,data.get(key));
            }
        }
        //赠送商品
        Object[] selGoodsEntity = getSaleGoodsRow();
        // The gift goods names and the allow-booking flag are rewritten, because the copy loop may
        // have replaced them with the detail form's values.
        fillSaleGoods(entryRow,selGoodsEntity,index);
        Object returnInfo = returnMap.get("deliveryData");
        // A list under deliveryData means per-stock JSON results; anything else falls back to the
        // delivery fields inside data itself.
        if(returnInfo instanceof  List){
            fillDeliveryDataAboutStock(entryRow, returnInfo, data);
        }else{
            fillDeliveryData(entryRow,data);
        }
        this.getView().updateView("goodsentryentity",index);
    }

    /**
     * 新增空白行
     */
    private void addBlankRow(DynamicObject dataEntity, DynamicObjectCollection entryEntity, Map<String, Object> returnMap)
    {
        // A new row is added only after a SUCCESS close whose operation is "saveandnew". The new
        // row gets focus and the detail form opens for it straight away, using the empty row's
        // values.
        if(CollectionUtils.isEmpty(entryEntity)){
            return;
        }
        String opSource=CommonUtil.formatStringToEmpty(returnMap.get("operation"));
        if(!StringUtils.equals(opSource,"saveandnew")){
            return;
        }
        //创建新行
        int newIndex=this.getModel().createNewEntryRow("goodsentryentity");
        EntryGrid entryGrid=this.getView().getControl("goodsentryentity");
        entryGrid.getEntryState().setFocusRow(newIndex);
        //新行DynamicObject
        DynamicObject newEntryRow= entryEntity.get(newIndex);
        Map<String, Object> customParams = buildCustomParamsAboutOther(newEntryRow,dataEntity,newIndex);
        //展示商品信息录入页面
        showItemsInfoInput(customParams);
    }

    /**
     * 填充发货信息(已库存)
     */
    private void fillDeliveryDataAboutStock(DynamicObject entryRow, Object returnData, DynamicObject data){
        // Each JSON entry's non-zero ids are loaded from their entities and written to the row.
        // With several entries, later ones overwrite earlier ones: if entry 1 has warehouse id 10
        // and entry 2 has 0, the row keeps warehouse 10.
        List<JSONObject> result = (List<JSONObject>)returnData;
        if(CollectionUtils.isEmpty(result)){
            return;
        }
        for (JSONObject resultJson :result)
        {
            //配送模式
            long distributionModeId = resultJson.getLongValue("distributionmodeid");
            if(distributionModeId !=0L){
                DynamicObject distributionMode = BusinessDataServiceHelper.loadSingle(distributionModeId,"ocdbd_distributionmode");
                entryRow.set("distributionmode",distributionMode);
            }
            //发货渠道
            long deliveryChannelId=resultJson.getLongValue("deliverychannelid");
            if(deliveryChannelId !=0L){
                DynamicObject deliveryChannel=BusinessDataServiceHelper.loadSingle(deliveryChannelId,"ocdbd_channel");
                entryRow.set("deliverdeliverybranchid",deliveryChannel);
            }
            //发货仓库
            long channelWarehouseId=resultJson.getLongValue("channelwarehouseid");
            if(channelWarehouseId !=0L){
                DynamicObject stock=BusinessDataServiceHelper.loadSingle(channelWarehouseId,"ococic_warehouse");
                entryRow.set("deliverstockid",stock);
            }
            //渠道库存组织
            long stockOrgId = resultJson.getLongValue("stockorgid");
            if(stockOrgId != 0L){
                DynamicObject stockOrg = BusinessDataServiceHelper.loadSingle(stockOrgId,"bos_org");
                entryRow.set("inventoryorgid",stockOrg);
            }
            //库存仓库
            long stockId=resultJson.getLongValue("warehouseid");
            if(stockId !=0L){
                DynamicObject erpStock=BusinessDataServiceHelper.loadSingle(stockId,"bd_warehouse");
                entryRow.set("erpstockid",erpStock);
            }
            //渠道库存类型
            long invTypeId=resultJson.getLongValue("invtypeid");
            // When an entry has no inventory type id, the fixed id on this line is loaded instead,
            // so the stock type field is always set for each entry.
            invTypeId = invTypeId==0L ? 688884005529250816L : invTypeId;
            DynamicObject invType = BusinessDataServiceHelper.loadSingle(invTypeId,"bd_invtype");
            //默认合格
            entryRow.set("channelstocktypeid",invType);
            //发货状态
            DynamicObject shippingStatus = DynamicObjectUtils.getDynamicObject(data,"shippingstatus");
            // Shipping status comes from the detail form's data, not from the JSON entry, so every
            // iteration writes the same value.
            entryRow.set("shippingstatus",shippingStatus);
            //保管方
            long keeperId = resultJson.getLongValue("keeperid");
            String keeperType=DynamicObjectUtils.getString(entryRow,"keepertype");
            // The keeper is loaded only when the row's keeper type is bos_org; with another type
            // the keeper field is left unchanged.
            if(keeperId != 0L && StringUtils.equals(keeperType,"bos_org")){
                DynamicObject keeper = BusinessDataServiceHelper.loadSingle(keeperId,"bos_org");
                entryRow.set("keeperid",keeper);
            }
            //货主
            long ownerId = resultJson.getLongValue("ownerid");
            String ownerType=DynamicObjectUtils.getString(entryRow,"ownertype");
            if(ownerId != 0L && StringUtils.equals(ownerType,"bos_org")){
                DynamicObject owner = BusinessDataServiceHelper.loadSingle(ownerId,"bos_org");
                entryRow.set("ownerid",owner);
            }
        }


    }

    /**
     * 填充发货信息(已发货)
     */
    private void fillDeliveryData(DynamicObject entryRow,DynamicObject data)
    {
        //配送模式
        DynamicObject distributionMode=DynamicObjectUtils.getDynamicObject(data,"distributionmode");
        // Delivery mode, stock type, keeper, owner (with their types) and supplier come straight
        // from the returned data. Shipping status is always loaded as the SALE_OUTBOUND status,
        // and stock fields are set by SaleOrderDeliveryInfoHelper.setStock.
        entryRow.set("distributionmode",distributionMode);
        //发货状态
        DynamicObject shippingStatus = BusinessDataServiceHelper.loadSingle(DeliveryStatus.SALE_OUTBOUND,"ococic_deliverstatus");
        entryRow.set("shippingstatus", shippingStatus);
        //渠道库存类型
        DynamicObject invType = DynamicObjectUtils.getDynamicObject(data, "channelstocktypeid");
        entryRow.set("channelstocktypeid", invType);
        //出库/渠道库存组织/仓库
        SaleOrderDeliveryInfoHelper.setStock(this.getView(),data,entryRow);
        //保管方
        DynamicObject keeper = DynamicObjectUtils.getDynamicObject(data, "keeperid");
        entryRow.set("keeperid",keeper);
        //保管方类型
        String keeperType = DynamicObjectUtils.getString(data, "keepertype");
        entryRow.set("keepertype",keeperType);
        //货主
        DynamicObject owner = DynamicObjectUtils.getDynamicObject(data, "ownerid");
        entryRow.set("ownerid",owner);
        //货主类型
        String ownerType = DynamicObjectUtils.getString(data, "ownertype");
        entryRow.set("ownertype",ownerType);
        //供应商
        DynamicObject supplier = DynamicObjectUtils.getDynamicObject(data, "supplier");
        entryRow.set("supplier", supplier);
    }

    /**
     * 设置销售数量是否可编辑
     */
    private void setSaleQtyEnable(DynamicObjectCollection entryEntity){
        // The row index is derived from the 1-based seq: seq 3 gives index 2, and seq 0 gives 0.
        // Quantity is locked on rows whose material inventory has enableserial set, and editable
        // otherwise.
        if(CollectionUtils.isEmpty(entryEntity)){
            return;
        }
        for (DynamicObject entryRow : entryEntity)
        {
            int seq = DynamicObjectUtils.getInt(entryRow,"seq");
            int index = seq >0 ? seq -1 : 0;
            //物料规格
            DynamicObject materialInv = DynamicObjectUtils.getDynamicObject(entryRow, "materialinv");
            boolean isEnableSerial = DynamicObjectUtils.getBoolean(materialInv,"enableserial");
            this.getView().setEnable(!isEnableSerial,index,new String[]{"saleqty"});
        }
    }

    /**
     * 校验销售数量是否合法
     */
    private String checkSaleQty(DynamicObject entryEntity, DynamicObject dataEntity, BigDecimal newValue){
        // Returns null when the quantity is valid. Example: a CVTSALE bill with srcmustretqty 2.50
        // and new value 3 fails, and the message shows 2.5 because trailing zeros are stripped.
        // Any value of 0 or less fails first, for every bill type.
        String tip = null;
        //单据类型
        long billTypeId= DynamicObjectUtils.getPkValue(dataEntity,"basebilltype");
        //单据明细-应退数量
        BigDecimal srcMustRetQty=DynamicObjectUtils.getBigDecimal(entryEntity,"srcmustretqty");
        if(newValue.compareTo(BigDecimal.ZERO) <= 0){
            tip = "销售数量必须大于0。";
        }else if(billTypeId == BillTypeEnum.CVTSALE.getId() && srcMustRetQty.compareTo(BigDecimal.ZERO) > 0 &&
                newValue.abs().compareTo(srcMustRetQty) > 0){
            //超出可转销数量提示
            String strMustQty=srcMustRetQty.stripTrailingZeros().toPlainString();
            tip = String.format("转销数量应为正数, 且最多可转销%s。", strMustQty);
        }
        return tip;
    }

    /**
     * 构建商品信息录入页面参数
     */
    private Map<String, Object> buildCustomParams(DynamicObject entryEntity, DynamicObject dataEntity, int index)
    {
        //基础参数
        Map<String, Object> customParams = SaleOrderDeliveryInfoHelper.buildCustomParams(dataEntity,index);
        //单据类型
        long billTypeId= DynamicObjectUtils.getPkValue(dataEntity,"basebilltype");
        //销售选项
        String saleOption = DynamicObjectUtils.getString(entryEntity,"saleoption");
        //换货单且销售选项为0时传入金额
        if(BillTypeEnum.CHANGE.getId() == billTypeId && StringUtils.equals(saleOption, "0")){
            customParams.put("amount", entryEntity.get("amount"));
        }
        customParams.put("saleoption",saleOption);
        //联系人信息
        buildCustomParamsAboutContact(entryEntity, customParams);
        //订金合计
        BigDecimal sumAmount=DynamicObjectUtils.getBigDecimal(entryEntity,"sumamount");
        customParams.put("sumamount", sumAmount);
        //是否选主商品
        boolean isCheckPresent=DynamicObjectUtils.getBoolean(entryEntity,"ischeckpresent");
        customParams.put("ischeckpresent", isCheckPresent);
        //销售信息
        SaleOrderDeliveryInfoHelper.buildCustomParamsAboutSale(entryEntity, customParams);
        //金额信息
        SaleOrderDeliveryInfoHelper.buildCustomParamsAboutAmt(entryEntity, customParams);
        //预定信息
        SaleOrderDeliveryInfoHelper.buildCustomParamsAboutBook(entryEntity, customParams);
        //库存信息
        buildCustomParamsAboutInv(entryEntity, customParams);
        //是否初始化单据
        boolean isInitBill = DynamicObjectUtils.getBoolean(dataEntity,"isinitbill");
        customParams.put("isinitbill",isInitBill);
        return customParams;
    }

    /**
     * 页面参数-商品
     */
    private Map<String, Object> buildCustomParamsAboutGoods(DynamicObject entryEntity, DynamicObject dataEntity, DynamicObject goods, int index)
    {
        // Goods path: the barcode id is looked up from the sale branch, currency and goods id. The
        // shared item settings are added last, so their keys take precedence over earlier entries.
        Map<String, Object> customParams = buildCustomParams(entryEntity,dataEntity,index);
        //商品信息
        SaleOrderDeliveryInfoHelper.buildCustomParamsAboutGoods(customParams,goods);
        long goodsId=DynamicObjectUtils.getPkValue(goods);
        long branchId = DynamicObjectUtils.getPkValue(dataEntity,"salebranchid");
        long currencyId=DynamicObjectUtils.getPkValue(dataEntity,"currencyid");
        //商品条码
        long barCodeId = SaleOrderDeliveryInfoHelper.getBarCodeIdByGoods(branchId, currencyId, goodsId);
        customParams.put("barcode", barCodeId);
        //公共信息
        buildCustomParamsAboutItems(customParams,goods);
        return customParams;
    }

    /**
     * 页面参数-条码
     */
    private Map<String, Object> buildCustomParamsAboutBarCode(DynamicObject entryEntity,DynamicObject dataEntity,DynamicObject barCode,int index)
    {
        // Barcode path: goods details come from the barcode record, and the item-level delivery
        // and install flags come from the barcode's goods.
        Map<String, Object> customParams = buildCustomParams(entryEntity,dataEntity,index);
        //商品信息
        SaleOrderDeliveryInfoHelper.buildCustomParamsAboutBarCode(customParams, barCode);
        DynamicObject goods=DynamicObjectUtils.getDynamicObject(barCode,"item");
        //公共信息
        buildCustomParamsAboutItems(customParams,goods);
        return customParams;
    }

    /**
     * 页面参数-其他
     */
    private Map<String, Object> buildCustomParamsAboutOther(DynamicObject entryEntity, DynamicObject dataEntity, int index)
    {
        // Used when the row already holds goods. The row's own delivery, install, self-pickup,
        // serial and lot values are sent, and type false tells the detail form that no goods was
        // freshly picked.
        Map<String, Object> customParams = buildCustomParams(entryEntity,dataEntity,index);
        //商品信息
        SaleOrderDeliveryInfoHelper.buildCustomParamsAboutOther(entryEntity,customParams);
        //发货信息
        buildCustomParamsAboutOtherDelivery(entryEntity, customParams);
        //区分是否选择商品
        customParams.put("type", false);
        return customParams;
    }

    /**
     * 页面参数-客户地址信息
     */
    private void buildCustomParamsAboutContact(DynamicObject entryEntity, Map<String, Object> customParams){
        //客户名称
        String customerName = DynamicObjectUtils.getString(entryEntity, "customername");
        customParams.put("customername", customerName);
        //客户电话
        String customerPhone = DynamicObjectUtils.getString(entryEntity, "customerphone");
        customParams.put("customerphone",customerPhone);
        //行政区域
        String adminDivisionId = DynamicObjectUtils.getString(entryEntity, "admindivisionid");
        customParams.put("admindivisionid", adminDivisionId);
        //客户地址
        String address = DynamicObjectUtils.getString(entryEntity, "customeraddress");
        customParams.put("customeraddress", address);
    }

    /**
     * 自定义参数-库存信息
     * @param customParams 参数体
     * @param  entryEntity 单据体行
     */
    private void buildCustomParamsAboutInv(DynamicObject entryEntity, Map<String,Object>customParams)
    {
        // Ids are sent as primary keys rather than objects; a field that is not set is passed with
        // whatever getPkValue returns for it.
        String keeperType = DynamicObjectUtils.getString(entryEntity, "keepertype");
        customParams.put("keepertype", keeperType);
        long keeperId=DynamicObjectUtils.getPkValue(entryEntity,"keeperid");
        customParams.put("keeperid", keeperId);
        String ownerType = DynamicObjectUtils.getString(entryEntity, "ownertype");
        customParams.put("ownertype", ownerType);
        long ownerId = DynamicObjectUtils.getPkValue(entryEntity, "ownerid");
        customParams.put("ownerid", ownerId);
        long inventoryOrgId = DynamicObjectUtils.getPkValue(entryEntity, "inventoryorgid");
        customParams.put("inventoryorgid", inventoryOrgId);
        long erpStockId = DynamicObjectUtils.getPkValue(entryEntity, "erpstockid");
        customParams.put("erpstockid", erpStockId);
        long stockTypeId = DynamicObjectUtils.getPkValue(entryEntity,"channelstocktypeid");
        customParams.put("channelstocktypeid",stockTypeId);
    }

    /**
     * 自定义参数-公共信息
     * @param customParams 参数体
     * @param goods        商品
     */
    public void buildCustomParamsAboutItems(Map<String, Object> customParams, DynamicObject goods)
    {
        //是否配送
        boolean isDelivery=DynamicObjectUtils.getBoolean(goods,"isdelivery");
        customParams.put("isdelivery", isDelivery);
        customParams.put("deliverytime", null);
        //是否安装
        boolean isInstall=DynamicObjectUtils.getBoolean(goods,"isinstall");
        customParams.put("isinstall", isInstall);
        customParams.put("installtime", null);
        //区分是否选择商品
        customParams.put("type", true);
    }

    /**
     * 自定义参数-其他商品发货信息
     * @param entryEntity  单据体行
     * @param customParams 参数体
     */
    public void buildCustomParamsAboutOtherDelivery(DynamicObject entryEntity,Map<String, Object> customParams)
    {
        //是否配送
        boolean isDelivery=DynamicObjectUtils.getBoolean(entryEntity,"isdelivery");
        customParams.put("isdelivery",isDelivery);
        //配送时间
        Date deliveryTime=DynamicObjectUtils.getDate(entryEntity,"deliverytime");
        customParams.put("deliverytime", deliveryTime);
        //配送模式Id
        long deliveryModeId=DynamicObjectUtils.getPkValue(entryEntity,"distributionmode");
        customParams.put("deliverymode",deliveryModeId);
        //是否安装
        boolean isInstall=DynamicObjectUtils.getBoolean(entryEntity,"isinstall");
        customParams.put("isinstall", isInstall);
        //安装时间
        Date installTime=DynamicObjectUtils.getDate(entryEntity,"installtime");
        customParams.put("installtime",installTime);
        //是否自提
        boolean isSelfPickup=DynamicObjectUtils.getBoolean(entryEntity,"isselfpickup");
        customParams.put("isselfpickup", isSelfPickup);
        //自提时间
        Date selfPickupTime=DynamicObjectUtils.getDate(entryEntity,"selfpickuptime");
        customParams.put("selfpickuptime", selfPickupTime);
        //串号主档Id
        long snMainFileId=DynamicObjectUtils.getPkValue(entryEntity,"snmainfile");
        customParams.put("snmainfile", snMainFileId);
        //SN码
        String serialNum=DynamicObjectUtils.getString(entryEntity,"deliveryserialnumber");
        customParams.put("deliveryserialnumber", serialNum);
        //批次
        String lotNum=DynamicObjectUtils.getString(entryEntity,"deliverylotnum");
        customParams.put("deliverylotnum", lotNum);
    }

    /**
     * 给返回数据赋值
     */
    private Map<String, Object> returnToParent(DynamicObject data, Object deliveryData){
        // The map shape mirrors what closedCallBack reads (index, status, data), plus the delivery
        // data under salesorderdelivery. index is the row's own "index" field, not its position in
        // the grid.
        Map<String, Object> returnData = new HashMap<>(0);
        int index=DynamicObjectUtils.getInt(data,"index");
        returnData.put("index", index);
        returnData.put("status", "SUCCESS");
        returnData.put("data", data);
        //发货信息
        returnData.put("salesorderdelivery", deliveryData);
        return returnData;
    }

    /**
     * 获取需要排除的串号主档
     */
    private List<Long> getLockSnMainFileIds()
    {
        //父单据
        DynamicObject parentDataEntity = this.getView().getParentView().getModel().getDataEntity(true);
        //从界面（单据体、促销返回、游离赠品返回）获取串号主档
        List<Long> lockSnMainFileIds = SnServiceHelper.getLockSnMainFileIdsFromDr(parentDataEntity);
        //从界面（赠送列表）获取串号主档
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        List<Long> lockSnMainFileIdsFromSend=SnServiceHelper.getLockSnMainFileIdsFromSend(dataEntity);
        //先剔除重复的串号主档
        lockSnMainFileIds.removeAll(lockSnMainFileIdsFromSend);
        //再把从界面（赠送列表）获取的串号主档加入集合
        lockSnMainFileIds.addAll(lockSnMainFileIdsFromSend);
        return lockSnMainFileIds;
    }

    /****************************************
     * 订金合计/尾款合计/是否选主赠品
     ****************************************/
    private void setGoodsTotalValue(DynamicObject entryRow, int index){
        //所有可选赠送商品
        Object[] entryEntities = getGoodsEntities();
        // When no source gift is booked without also being a present, the total is 0 and
        // ischeckpresent is false.
        boolean isReserve = Arrays.stream(entryEntities).anyMatch(x->
                DynamicObjectUtils.getBoolean((DynamicObject) x, "isbook")
                && !DynamicObjectUtils.getBoolean((DynamicObject) x, "ispresent"));
        if(!isReserve){
            updateTotalValue(entryRow,BigDecimal.ZERO,Boolean.FALSE,index);
            return;
        }
        BigDecimal totalValue=BigDecimal.ZERO;
        // Otherwise every non-present row adds its deposit if booked, or its balance amount if
        // not. Example: booked deposit 100, unbooked balance 50 and one present row give 150 with
        // ischeckpresent true.
        for (Object item : entryEntities)
        {
            DynamicObject entryEntity=(DynamicObject)item;
            //是否选择主赠品
            boolean isPresent = DynamicObjectUtils.getBoolean(entryEntity, "ispresent");
            if(!isPresent){
                //是否预定
                boolean isBook=DynamicObjectUtils.getBoolean(entryEntity,"isbook");
                if(isBook){
                    //订金
                    BigDecimal deposit = DynamicObjectUtils.getBigDecimal(entryEntity, "deposit");
                    totalValue = totalValue.add(deposit);
                }else{
                    //尾款金额
                    BigDecimal balAmount = DynamicObjectUtils.getBigDecimal(entryEntity, "balamount");
                    totalValue = totalValue.add(balAmount);
                }
            }
        }
        updateTotalValue(entryRow,totalValue,Boolean.TRUE,index);
    }

    /**
     * 更新字段值
     */
    private void updateTotalValue(DynamicObject entryRow, BigDecimal totalValue,Boolean isCheckPresent, int index)
    {
        // Writes both the total and the flag to the row and refreshes each cell at the given
        // index.
        entryRow.set("sumamount",totalValue);
        this.getView().updateView("sumamount",index);
        entryRow.set("ischeckpresent",isCheckPresent);
        this.getView().updateView("ischeckpresent",index);
    }
}

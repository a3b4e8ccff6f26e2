/*
 * Shows a list of bank instalment plans for a sale order payment, lets the cashier pick one, sends
 * the payment request to a custom control, and turns the callback into payment records.
 * afterCreateNewData fills the "entryentity" rows from SaleOrderStageHelper. The F7 filter,
 * propertyChanged and entryRowClick keep each row's plan, fee and discount text in line with its
 * amount. click builds a platform-specific request and stores it in "customcontrolap", and the
 * control answers through customEvent and closeStageForm. The static savePaymentFlow is run later
 * against another view to write the discount records and save the order.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.StageCostBearingTypeEnum;
import kd.occ.ocbase.common.pay.payment.vo.PaymentRecord;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.pay.PosPayLogHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderStageHelper;
import kd.occ.ocpos.common.enums.CcbTranTypeEnum;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.vo.AbcPosRequestVo;
import kd.occ.ocpos.common.vo.BocPosRequestVo;
import kd.occ.ocpos.common.vo.CcbPosRequestVo;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Form state lives in the "entryentity" grid rows and in the data of the "customcontrolap"
 * control. A non-null value there marks a payment in progress, and beforeClosed and closeStageForm
 * both depend on it.
 */
public class SaleOrderStagePayPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {
	/**
	 * Key of the confirm button, registered in registerListener and matched in click to start the
	 * payment.
	 */
	private static final  String BTN_OK = "btnok";
	private static final Log log = LogFactory.getLog(SaleOrderStagePayPlugin.class);
	/**
	 * Reads haspayamount, the goodsList JSON text and branchId from the show parameters, and adds
	 * one grid row per plan returned by SaleOrderStageHelper.getStagePayList. Each row starts with
	 * the full amount due as its stage amount.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.beforeBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        BigDecimal hasPayAmount = CommonUtil.formatObjectToDecimal(formShowParameter.getCustomParam("haspayamount"));
        String goodsList = formShowParameter.getCustomParam("goodsList").toString();
        long branchId = (long)formShowParameter.getCustomParam("branchId");
        List<JSONObject> stagePayList = SaleOrderStageHelper.getStagePayList(hasPayAmount, JSONArray.parseArray(goodsList),branchId);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection stagesPayList = dataEntity.getDynamicObjectCollection("entryentity");
        for(JSONObject stagePay : stagePayList){
        	DynamicObject bankStage = (DynamicObject)stagePay.get("bankstageid");
        	DynamicObject stage = (DynamicObject)stagePay.get("stagesid");
        	DynamicObject stagesPay = stagesPayList.addNew();
        	stagesPay.set("bankstageid",bankStage);
        	stagesPay.set("cooperbank",stagePay.get("cooperbank"));
        	stagesPay.set("stagesid",stage);
        	stagesPay.set("stageplatform",DynamicObjectUtil.getDynamicObject(bankStage, "stageplatform"));
        	stagesPay.set("stageamount",hasPayAmount);
        	// Expected fee is amount × interestrate / 100, for example 5000 × 0.6 / 100 = 30;
        	// propertyChanged repeats the same formula when the row changes.
        	stagesPay.set("exceptfee",hasPayAmount.multiply(stage.getBigDecimal("interestrate")).divide(new BigDecimal(100).setScale(2, RoundingMode.HALF_UP)));
        }
        // The rows were added straight to the data collection, so the grid is refreshed to show
        // them.
        getView().updateView("entryentity");
	}
	
	/**
	 * Hooks the plan F7 only when the form has a "stagesid" field, and also listens for the
	 * confirm button and for grid row clicks.
	 */
	@Override
	public void registerListener(EventObject e) {
        super.registerListener(e);
        if (CommonUtils.isExistField(getView(), "stagesid")) {
            BasedataEdit bEdit = (BasedataEdit)this.getView().getControl("stagesid");
            if (!ObjectUtils.isEmpty(bEdit)) {
                bEdit.addBeforeF7SelectListener(this);
            }
        }
        addClickListeners(new String[]{BTN_OK});
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }
	/**
	 * Limits the plan lookup to plans of the row's bank stage whose minimum amount the row's stage
	 * amount reaches.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject stage = dataEntity.getDynamicObjectCollection("entryentity").get(e.getRow());
        if (key.equals("stagesid")) {
            // For example, a row with stage amount 2000 hides a plan whose minimumamount is 3000.
            QFilter qFilter = new QFilter("stageid","=",stage.getDynamicObject("bankstageid").getLong("id"));
            qFilter.and("minimumamount","<=",stage.getBigDecimal("stageamount"));
            F7Utils.addCustomF7Filter(e, qFilter);
        }
		
	}
	
	/**
	 * Recomputes the fee when a row's plan or amount changes, and checks the amount against the
	 * plan minimum and the amount due.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		ChangeData[] changeSet = e.getChangeSet();
		if (changeSet == null || changeSet.length <= 0) {
			return;
		}
		// Only the first entry of the change set is handled.
		ChangeData changeData = changeSet[0];
        if (CommonUtil.checkChanged(changeData)) {
            return;
        }
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject stagePay = changeData.getDataEntity();
		DynamicObject stage = stagePay.getDynamicObject("stagesid");
		// The fee needs the chosen plan's interest rate, so nothing is done until a plan is set.
		if(stage == null){
			return;
		}
        int rowIndex = changeData.getRowIndex();
        String key = e.getProperty().getName();
		switch(key){
		case "stagesid":
		case "stageamount":
        	// Both a new plan and a new amount change the fee, so both keys share this
        	// recomputation on the changed row.
        	getModel().setValue("exceptfee",stagePay.getBigDecimal("stageamount").multiply(stage.getBigDecimal("interestrate")).divide(new BigDecimal(100).setScale(2, RoundingMode.HALF_UP)),rowIndex);
			if(StringUtils.equals(key, "stageamount")){
                BigDecimal stageAmount = (BigDecimal)changeData.getNewValue();
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                BigDecimal hasPayAmount = CommonUtil.formatObjectToDecimal(formShowParameter.getCustomParam("haspayamount"));
                // With minimumamount 1000 and haspayamount 5000, entering 800 or 6000 shows an
                // error and puts the old value back; 3000 is kept.
                if (stageAmount.compareTo(stage.getBigDecimal("minimumamount")) < 0) {
                    this.getView().showErrorNotification("分期金额，不能低于最低消费金额");
                    getModel().setValue("stageamount", changeData.getOldValue());
                }else if(stageAmount.compareTo(hasPayAmount) >0){
                    this.getView().showErrorNotification("分期金额，不能高于应支付金额");
                    getModel().setValue("stageamount", changeData.getOldValue());
                }
                // Reads stageamount again from the row, so after a revert the discount text
                // follows the restored value; an empty result leaves the old text in place.
                DynamicObjectCollection preferentialEntityList = stagePay.getDynamicObject("bankstageid").getDynamicObjectCollection("preferentialentity");
                String profitPreferential = getProfitPreferential(preferentialEntityList,stagePay.getBigDecimal("stageamount"));
                if(StringUtils.isNotEmpty(profitPreferential)){
                    dataEntity.set("preferential",profitPreferential);
                }
			}
			break;
		default:
		}
		// Refreshed on every handled change, even when the text itself did not change.
		this.getView().updateView("preferential");
	}
	
	/**
	 * On a grid row click, shows the best discount for that row and warns when the amount left
	 * after discounts is below 1000.
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		
		String key = ((Control) evt.getSource()).getKey();
		DynamicObject dataEntity = ((Control) evt.getSource()).getModel().getDataEntity(true);
		DynamicObjectCollection stageEntityList = dataEntity.getDynamicObjectCollection("entryentity");
		int rowIndex= evt.getRow();
		// A negative row index means no row, so the discount text is cleared.
		if(rowIndex < 0){
            dataEntity.set("preferential",null);
            this.getView().updateView("preferential");
            return;
        }
		DynamicObject stageEntity = stageEntityList.get(rowIndex);
        DynamicObjectCollection preferentialEntityList = stageEntity.getDynamicObject("bankstageid").getDynamicObjectCollection("preferentialentity");
		switch (key) {
		case "entryentity":
            String profitPreferential = getProfitPreferential(preferentialEntityList,stageEntity.getBigDecimal("stageamount"));
            if(StringUtils.isNotEmpty(profitPreferential)){
            	// Net amount after discounts borne by organisations or suppliers; for example,
            	// 1100 with a 200 discount borne in full gives 900, which triggers the warning.
            	BigDecimal stageAmount = judgeCostbearing(stageEntity.getBigDecimal("stageamount"),stageEntity.getDynamicObject("bankstageid"));
			    if(stageAmount.compareTo(new BigDecimal(1000)) < 0){
			    	EntryGrid entryControl = (EntryGrid)this.getView().getControl("entryentity");
			    	// selectRows(-1) is called on the grid before the tip; the discount text is
			    	// still shown below.
			    	entryControl.selectRows(-1);
			    	NotificationUtil.showDefaultTipNotify("分期金额减去优惠金额小于1000，不能进行分期支付", getView());
			    }
                dataEntity.set("preferential",profitPreferential);
                this.getView().updateView("preferential");
            }
			break;
		default:
		}
		
	}
	
	/**
	 * Returns the discount text for the largest threshold the amount reaches, or null when none is
	 * reached. For thresholds 1000/50 and 3000/200 and an amount of 3500, the result names 3000.00
	 * and 200.00.
	 */
	private String getProfitPreferential(List<DynamicObject> preferentialEntityList,BigDecimal stageAmount){
		String profitPreferential = null;
		BigDecimal fullAmount = BigDecimal.ZERO;
		for(DynamicObject preferentialEntity : preferentialEntityList){
            // The strict greater-than check means a threshold of zero is never picked, and for
            // equal thresholds the first entry wins.
            if(stageAmount.compareTo(preferentialEntity.getBigDecimal("fullamount")) >= 0 && preferentialEntity.getBigDecimal("fullamount").compareTo(fullAmount) >0){
                fullAmount = preferentialEntity.getBigDecimal("fullamount");
                // ROUND_UNNECESSARY makes setScale throw ArithmeticException if a threshold or
                // reduction has more than two nonzero decimals.
                profitPreferential = String.format("当前分期活动，享受满%s立减%s",fullAmount.setScale(2, RoundingMode.UNNECESSARY),preferentialEntity.getBigDecimal("reduceamount").setScale(2, RoundingMode.UNNECESSARY));
            }
        }
		return profitPreferential;
	}
	
	
	/**
	 * On confirm, builds the request and hands it to the custom control, which carries out the
	 * payment and answers through customEvent.
	 */
	@Override
	public void click(EventObject e) {
		super.click(e);
		Control source = (Control) e.getSource();
        if (StringUtils.equals(source.getKey(),BTN_OK)) {
        	// The loading indicator is shown first; buildStageRequest hides it itself on the paths
        	// where it reports an error.
        	this.getView().showLoading(new LocaleString("支付中"));
        	CustomControl customcontrol = (CustomControl)this.getView().getControl("customcontrolap");
            JSONObject requestData = buildStageRequest();
            if(null == requestData){
            	return;
            }
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            String entityid = (String) formShowParameter.getCustomParam("entityid");
        	DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(formShowParameter.getCustomParam("Id"), entityid);
        	String billno = DynamicObjectUtil.getString(saleOrder, "billno");
        	// The request is logged with flag 1 against the order's bill number; closeStageForm
        	// logs the reply with flag 0.
        	PosPayLogHelper.savePayLog(billno, JSON.toJSONString(requestData), 1);
        	customcontrol.setData(JSON.toJSONString(requestData));
		} 
	}
	
	/**
	 * While the custom control still holds request data, closing is cancelled, so a payment cannot
	 * be left without its reply.
	 */
	@Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        CustomControl customcontrol = (CustomControl)this.getView().getControl("customcontrolap");
        if(customcontrol.getData() != null){
        	e.setCancel(true);
        	this.getView().showMessage("支付中,请勿关闭");
        	return;
        }
    }
	
	/**
	 * 分期支付控件回调，按事件名确定支付方式后关闭表单
	 * @param e
	 */
	@SdkDeprecated
	public void customEvent(CustomEventArgs e) {
		// Maps the control's event name to a pay way id: the CCB event gives 34, ABC gives 35 and
		// BOC gives 36. Any other name keeps 0, which skips the log line but is still written into
		// the reply.
		String outPutData = e.getEventArgs();
        String eventName = e.getEventName();
        Integer payWayId = 0;
        if (StringUtils.equals(eventName, "getRequestDataByCCB")) {
            payWayId = 34;
        } else if (StringUtils.equals(eventName, "getRequestDataByABC")) {
        	payWayId = 35;
        } else if (StringUtils.equals(eventName, "getRequestDataByBOC")) {
        	payWayId = 36;
        }
        this.getView().setReturnData(outPutData);
        this.closeStageForm(payWayId);
		
	}
	/**
	 * 关闭表单
	 * @param payWayId
	 */
	public void closeStageForm(Integer payWayId) {
        // Finishes the payment from the reply stored by customEvent: it adds the selected row's
        // plan data, returns the JSON to the parent, logs it and closes.
        IFormView view = this.getView();
        Object returnData = view.getReturnData();
        // Nothing happens without a reply, so the form stays open and still counts as paying.
        if (returnData != null) {
        	JSONObject returnDataJson = JSONObject.parseObject(returnData.toString());
        	switch (payWayId) {
		        case 34: log.info("建行分期支付返回数据包：" + JSON.toJSONString(returnData)); break;
		        case 35: log.info("农行分期支付返回数据包：" + JSON.toJSONString(returnData)); break;
		        case 36: log.info("中行分期支付返回数据包：" + JSON.toJSONString(returnData)); break;
        		default:break;
        	}
        	// The plan fields are added only when the reply has a "data" object.
        	JSONObject backData = returnDataJson.getJSONObject("data");
        	if(backData != null) {
        		buildCloseCallBackData(backData, payWayId);
        	}
        	view.returnDataToParent(returnDataJson);
        	view.hideLoading();
        	FormShowParameter formShowParameter = view.getFormShowParameter();
        	String entityid = (String) formShowParameter.getCustomParam("entityid");
        	DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(formShowParameter.getCustomParam("Id"), entityid);
        	String billno = DynamicObjectUtil.getString(saleOrder, "billno");
        	PosPayLogHelper.savePayLog(billno, JSON.toJSONString(returnDataJson), 0);
        	// The control data must be cleared before close(), or beforeClosed would cancel the
        	// close.
        	CustomControl customcontrol = (CustomControl)view.getControl("customcontrolap");
        	customcontrol.setData(null);
            view.close();
        }
 
    }
	/**
	 * 封装关闭弹窗回调返回数据
	 */
	private void buildCloseCallBackData(JSONObject backData,Integer payWayId) {
		// Uses the first selected row, so a row must still be selected when the reply arrives.
		EntryGrid grid = (EntryGrid)this.getView().getControl("entryentity");
		int[] selectRows = grid.getSelectRows();
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
		DynamicObject stagePayDynamicObject = dataEntity.getDynamicObjectCollection("entryentity").get(selectRows[0]);
		DynamicObject stage = stagePayDynamicObject.getDynamicObject("stagesid");
		DynamicObject bankStage = stagePayDynamicObject.getDynamicObject("bankstageid");
		backData.put("stagenum", stage.getInt("stages"));
		backData.put("stageid", bankStage.getLong("id"));
		backData.put("stagefee", stagePayDynamicObject.getBigDecimal("exceptfee"));
		backData.put("stagetotalamount", stagePayDynamicObject.getBigDecimal("stageamount"));
		// needpayamount is read from the parent form's model through its string form and passed
		// back unchanged.
		BigDecimal showNeedAmount = new BigDecimal(getView().getParentView().getModel().getValue("needpayamount").toString());
		backData.put("needpayamount", showNeedAmount);
		backData.put("payway", payWayId);
	}
	
	
	/**
	 * 构建分期支付请求数据包
	 */
	@SdkDeprecated
	public JSONObject buildStageRequest() {
		// Builds the request for the first selected row, choosing the request type from the number
		// of the row's stage platform. Returns null when nothing is selected or no platform
		// matches.
		IFormView view = this.getView();
		EntryGrid grid = (EntryGrid)view.getControl("entryentity");
		int[] selectRows = grid.getSelectRows();
		// With no selection, this notifies the user, hides the loading indicator and returns null,
		// so click stops.
		if(selectRows.length == 0){
			view.showErrorNotification("请选中分期活动方案!");
			view.hideLoading();
        	return null;
		}
		DynamicObject dataEntity = view.getModel().getDataEntity(true);
		DynamicObject stagePayDynamicObject = dataEntity.getDynamicObjectCollection("entryentity").get(selectRows[0]);
		DynamicObject stage = stagePayDynamicObject.getDynamicObject("stagesid");
		// The amount sent is the stage amount minus the discount shares borne by organisations or
		// suppliers.
		BigDecimal stageAmount =judgeCostbearing(stagePayDynamicObject.getBigDecimal("stageamount"),stagePayDynamicObject.getDynamicObject("bankstageid"));
		DynamicObject stagePlatform = DynamicObjectUtil.getDynamicObject(stagePayDynamicObject, "stageplatform");
		if(null != stagePlatform) {
			// Platform "001" builds a CcbPosRequestVo, "002" a BocPosRequestVo and "005" an
			// AbcPosRequestVo; each is turned into a JSONObject by fastjson.
			if(StringUtils.equals("001", DynamicObjectUtil.getString(stagePlatform, "number"))) {
				//建行分期
				CcbPosRequestVo ccbRequest = new CcbPosRequestVo();
				ccbRequest.setMethodname("HTTPCCBInterFace");
				ccbRequest.setGoodscode("000000000015");
				ccbRequest.setSettleType(CcbTranTypeEnum.MARKETSTAGE.getNumber());
				ccbRequest.setNum(stage.getInt("stages"));
				ccbRequest.setPayAmt(stageAmount);
				log.info("建行分期支付请求数据包："+JSON.toJSONString(ccbRequest));
				return (JSONObject)JSONObject.toJSON(ccbRequest);
			}else if(StringUtils.equals("002", DynamicObjectUtil.getString(stagePlatform, "number"))) {
				//中行分期
				BocPosRequestVo bocRequest = new BocPosRequestVo();
				bocRequest.setMethodname("HTTPBOCInterFace");
				bocRequest.setTranType("06");
				bocRequest.setFenQiNum(stage.getString("stages"));
				bocRequest.setPayAmt(stageAmount);
				log.info("中行分期支付请求数据包："+JSON.toJSONString(bocRequest));
				return (JSONObject)JSONObject.toJSON(bocRequest);
			}else if(StringUtils.equals("005", DynamicObjectUtil.getString(stagePlatform, "number"))) {
				//农行分期
				AbcPosRequestVo abcRequest = new AbcPosRequestVo();
				abcRequest.setMethodname("HTTPABCInterFace");
				abcRequest.setTranType("S03");
				abcRequest.setStageNum(stage.getString("stages"));
				// A project code is set only for 6 or 12 stages; other counts send no project
				// code.
				if(StringUtils.equals("6", stage.getString("stages"))) {
					abcRequest.setStageProjectCode("20001049");
				}else if(StringUtils.equals("12", stage.getString("stages"))) {
					abcRequest.setStageProjectCode("20001076");
				}
				abcRequest.setPayAmt(stageAmount);
				log.info("农行分期支付请求数据包："+JSON.toJSONString(abcRequest));
				return (JSONObject)JSONObject.toJSON(abcRequest);
			}else {
				view.showErrorNotification("当前分期平台未对接,请选择可用分期方案");
				view.hideLoading();
				return null;
			}
		}else {
			// A row without a stage platform gives null with no message.
			return null;
		}
	}
	
	
	/**
	 * 按费用承担方式，从分期金额中减去由组织或供应商承担的优惠金额
	 * @param stageAmount
	 * @param bankStage
	 * @return
	 */
	private static BigDecimal judgeCostbearing(BigDecimal stageAmount,DynamicObject bankStage){
		// For each cost-bearing row of type BOS_ORG or BD_SUPPLIER, this subtracts that row's
		// share of the largest reachable discount. Other types subtract zero. For 5000 with a
		// 3000/200 discount and rows bearing 60% and 40%, it subtracts 120 and 80 and gives 4800.
		if(bankStage != null){
			//获取费用承担实体
			DynamicObjectCollection costBearingEntityList = bankStage.getDynamicObjectCollection("costbearingentity");
			BigDecimal fullAmount = BigDecimal.ZERO;
			BigDecimal reduceAmount;
			BigDecimal costProportion;
			BigDecimal matchAmount = stageAmount;
			for(DynamicObject costBearing : costBearingEntityList){
				reduceAmount = BigDecimal.ZERO;
				// The proportion is rounded to two decimals, so 33.333 becomes 0.33.
				costProportion = costBearing.getBigDecimal("costproportion").divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP);
				String objectType = costBearing.getString("objecttype");
				//筛选出组织或供应商承担的
				if(StageCostBearingTypeEnum.BOS_ORG.getValue().equals(objectType) || StageCostBearingTypeEnum.BD_SUPPLIER.getValue().equals(objectType)){
				    //如果有优惠金额，则取最大优惠金额
					DynamicObjectCollection preferentialEntityList = bankStage.getDynamicObjectCollection("preferentialentity");
					for(DynamicObject preferentialEntity : preferentialEntityList){
						// The threshold is checked with >= against the original amount, and
						// fullAmount is not reset between cost-bearing rows, so each row settles
						// on the same top threshold.
						if(matchAmount.compareTo(preferentialEntity.getBigDecimal("fullamount")) >= 0 && preferentialEntity.getBigDecimal("fullamount").compareTo(fullAmount) >=0){
							fullAmount = preferentialEntity.getBigDecimal("fullamount");
							reduceAmount = preferentialEntity.getBigDecimal("reduceamount").setScale(2, BigDecimal.ROUND_UNNECESSARY);
						}
	    	        }
				}
				// The share must fit in two decimals; a product like 200 × 0.33 = 66.0000 passes,
				// but one with more nonzero decimals throws ArithmeticException.
				reduceAmount = reduceAmount.multiply(costProportion).setScale(2, BigDecimal.ROUND_UNNECESSARY);
				stageAmount = stageAmount.subtract(reduceAmount);
			}
		}
		return stageAmount;
	}
	
	/**
	 * 保存分期付款流水
	 * @return
	 */
	@SdkDeprecated
	public static BigDecimal savePaymentFlow(IFormView view,DynamicObject saleOrder,Map<String, Object> data,BigDecimal showNeedAmount) {
		// Writes one payment record per cost-bearing row into the view's "payrecords" entry and
		// into the order's "finentity", saving the order each time. Returns showNeedAmount minus
		// the discount shares written.
		JSONObject callBackData = (JSONObject) JSON.toJSON(data.get("data"));
		BigDecimal stageTotalAmount = callBackData.getBigDecimal("stagetotalamount");
		// The callback amount is divided by 100, rounding down to two decimals, so 123456 becomes
		// 1234.56 before it is compared with the stage total.
		BigDecimal amount = callBackData.getBigDecimal("amount").divide(new BigDecimal(100), 2, RoundingMode.DOWN);
		DynamicObject bankStage = BusinessDataServiceHelper.loadSingle(callBackData.getLong("stageid"), "ocdbd_bankstage");
		//分期总额减去优惠金额后变小（存在优惠）时才生成优惠流水
		if(stageTotalAmount.compareTo(getStageAmountSubReduceAmount(stageTotalAmount,bankStage)) > 0) {
			//按费用承担实体生成流水，流水金额按照承担比例分摊
			DynamicObjectCollection costBearingEntityList = bankStage.getDynamicObjectCollection("costbearingentity");
			BigDecimal reduceAmount;
			BigDecimal costProportion;
			BigDecimal fullAmount;
			// Records are only made when getStageAmountSubReduceAmount shows some discount
			// applies; payWayTypeId starts at 0 and is shared across the rows below.
			long payWayTypeId = 0;
			// A BD_FINORGINFO or BD_CUSTOMER row is skipped only when the paid amount equals the
			// stage total; every other row gets a record.
			for(DynamicObject costBearing : costBearingEntityList){
				String objectType = costBearing.getString("objecttype");
				//财务组织、客户承担且交易金额等于分期总额时不生成流水
				  if((StageCostBearingTypeEnum.BD_FINORGINFO.getValue().equals(objectType) || StageCostBearingTypeEnum.BD_CUSTOMER.getValue().equals(objectType)) && stageTotalAmount.compareTo(amount) == 0){
					  continue;
				  }
			      // The row is created first, so every setValue below targets this index.
			      int index = view.getModel().createNewEntryRow("payrecords");
				  reduceAmount = BigDecimal.ZERO;
				  costProportion = costBearing.getBigDecimal("costproportion").divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP);
				  // A row without a bookingpaymentid reuses the previous row's value, or 0 for the
				  // first.
				  payWayTypeId = costBearing.getDynamicObject("bookingpaymentid") != null ? costBearing.getDynamicObject("bookingpaymentid").getLong("id") : payWayTypeId;
				//如果有优惠金额，则取最大优惠金额
				  DynamicObjectCollection preferentialEntityList = bankStage.getDynamicObjectCollection("preferentialentity");
				  fullAmount = BigDecimal.ZERO;
				  for(DynamicObject preferentialEntity : preferentialEntityList){
					  // Same choice of discount as judgeCostbearing, but against the stored stage
					  // total.
					  if(stageTotalAmount.compareTo(preferentialEntity.getBigDecimal("fullamount")) >= 0 && preferentialEntity.getBigDecimal("fullamount").compareTo(fullAmount) >=0){
						  fullAmount = preferentialEntity.getBigDecimal("fullamount");
						  reduceAmount = preferentialEntity.getBigDecimal("reduceamount").setScale(2, BigDecimal.ROUND_UNNECESSARY);
                      }
    	        }
				  view.getModel().setValue("payway", 37, index);
				  // This row's share of the discount, for example 200 × 0.60 = 120.00, becomes its
				  // shown amount.
				  BigDecimal reduce = reduceAmount.multiply(costProportion).setScale(2, BigDecimal.ROUND_UNNECESSARY);
				  view.getModel().setValue("showamount", reduce,index);
				  view.getModel().setValue("paytime",TimeServiceHelper.now(),index);
				  view.getModel().setValue("paywaytype",payWayTypeId,index);
				  view.getModel().setValue("paycurrency",1,index);
				  view.getModel().setValue("cardno",callBackData.getString("cardNo"),index);
				  view.getModel().setValue("orderno",callBackData.getString("trace"),index);
				  view.getModel().setValue("stageid",callBackData.getLong("stageid"),index);
				  view.getModel().setValue("stagenum",callBackData.getInteger("stagenum"),index);
				  view.getModel().setValue("stagefee",callBackData.getBigDecimal("stagefee"),index);
				  view.getModel().setValue("iscandel",false,index);
				  // The row is read back after the setValue calls so its payway object can be
				  // handed to the PaymentRecord.
				  DynamicObject pay = view.getModel().getDataEntity(true).getDynamicObjectCollection("payrecords").get(index);
				  PaymentRecord paymentRecord = new PaymentRecord();
				  paymentRecord.setBillId(DynamicObjectUtil.getPkValue(saleOrder));
				  paymentRecord.setBillNo(saleOrder.getString("billno"));
                  paymentRecord.setPayWay(pay.getDynamicObject("payway"));
                  SaleOrderHelper.setEachPaymentRecord(saleOrder,paymentRecord,pay);
                  paymentRecord.setPayStatus("A");
                  DynamicObjectCollection finEntryEntity = saleOrder.getDynamicObjectCollection("finentity");
                  DynamicObject newFinEntity = finEntryEntity.addNew();
                  // The new finentity row is filled by SaleOrderHelper from the record, then the
                  // whole order is saved inside the loop.
                  SaleOrderHelper.updateSaleOrderAfterPayment(saleOrder,newFinEntity,paymentRecord,null);
                  SaveServiceHelper.save(new DynamicObject[]{saleOrder});
				  // With showNeedAmount 5000 and shares of 120 and 80, the method returns 4800.
				  showNeedAmount = showNeedAmount.subtract(reduce);
				  
			}
			
			} 
		return showNeedAmount;	
	}
	
	/**
	 * 获取分期原始金额 减去 优惠金额
	 * @param stageAmount
	 * @param bankStage
	 * @return
	 */
	private static BigDecimal getStageAmountSubReduceAmount(BigDecimal stageAmount,DynamicObject bankStage) {
		// Works like judgeCostbearing but counts every cost-bearing row whatever its type. A
		// result below the input therefore means some discount share applies; a missing bank stage
		// returns the amount unchanged.
		if(bankStage != null){
		//获取费用承担实体
		DynamicObjectCollection costBearingEntityList = bankStage.getDynamicObjectCollection("costbearingentity");
		BigDecimal fullAmount = BigDecimal.ZERO;
		BigDecimal reduceAmount;
		BigDecimal costProportion;
		BigDecimal matchAmount = stageAmount;
		for(DynamicObject costBearing : costBearingEntityList){
			reduceAmount = BigDecimal.ZERO;
			costProportion = costBearing.getBigDecimal("costproportion").divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP);
			//如果有优惠金额，则取最大优惠金额
			DynamicObjectCollection preferentialEntityList = bankStage.getDynamicObjectCollection("preferentialentity");
			for(DynamicObject preferentialEntity : preferentialEntityList){
				if(matchAmount.compareTo(preferentialEntity.getBigDecimal("fullamount")) >= 0 && preferentialEntity.getBigDecimal("fullamount").compareTo(fullAmount) >=0){
					fullAmount = preferentialEntity.getBigDecimal("fullamount");
					reduceAmount = preferentialEntity.getBigDecimal("reduceamount").setScale(2, BigDecimal.ROUND_UNNECESSARY);
				}
	        }
			reduceAmount = reduceAmount.multiply(costProportion).setScale(2, BigDecimal.ROUND_UNNECESSARY);
			stageAmount = stageAmount.subtract(reduceAmount);
		}
		}
		return stageAmount;	
	}
	

}

/*
 * Drives an after-sales return application form for an online-store order. On load it reads billId
 * and a comma-separated list of selected order entry ids, prefills contact and default address
 * from member services, and copies each selected order line into the goodslist entry grid.
 * Changing returntype toggles the express, distribution and pick-up panels, and edits to applyqty
 * are capped at the returnable quantity. Submitting reloads the order by the stored billid,
 * validates quantities, reason, remark and the fields each return type needs, then passes a
 * parameter JSON and line list to SaleOrderDBHelper.addSaleChange and opens a result page through
 * goPage.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.pojo.vo.member.user.AddressVO;
import kd.occ.ocbase.common.pojo.vo.member.user.QueryUserByIdVO;
import kd.occ.ocbase.common.util.ButtonFastClickUtil;
import kd.occ.ocepfp.common.constant.Enums;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.BigDecimalUtil;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.common.util.StringUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.SelectDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.business.olstore.OlstoreMemberHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderDBHelper;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

/**
 * @Description 售后申请单界面
 */
public class PosExchangeApplyPlugin extends ExtBillViewPlugin {

	/**
	 * Entry key shared by afterDataLoad (building rows), returnApply (reading rows back) and
	 * onDataChange (quantity cap).
	 */
	private static final String itementrys = "goodslist";			//退货商品分录
	protected static Log logger = LogFactory.getLog(PosExchangeApplyPlugin.class);
	// 设置快速提交时延时时间
	private static final int MIN_CLICK_DELAY_TIME = 2000;

	/**
	 * Needs custom params billId (a parseable long) and selectitemList to be present; the order
	 * totals and the selected lines are copied from the order loaded by that id.
	 */
	@Override
	public void afterDataLoad(LoadDataEvent event) {
		DynamicObject data = super.onDataLoad(event);

		// Cleared as soon as any selected line's first delivery record has a status name different
		// from the reference record; with no matching lines it stays true.
		boolean allToDelivery = true;
		Long billId = Long.parseLong(event.getCustomParam().getString("billId"));
		String selectItemList = event.getCustomParam().getString("selectitemList");
		// Ids are compared as strings, so "101,102" gives ["101","102"] and matches entries whose
		// pk prints exactly as 101 or 102.
		List<String> selectItemIds = Arrays.asList(selectItemList.split(","));
		((BillFormData) getBillData()).updateValue("billid", billId);
		DynamicObject orderInfo = SaleOrderDBHelper.querySaleOrderInfo(billId);
		data.set("totalrealamount", orderInfo.getBigDecimal("totalrealamount"));
		DynamicObjectCollection goodsentryentity = orderInfo.getDynamicObjectCollection("goodsentryentity");

		// 会员联系人信息预填充
		long memberId = ((ExtBillView)view).getExtCtx().getMemberId();

		// A code of 0 marks success; only then are linkman and linkphone filled, otherwise they
		// keep their loaded values.
		JSONObject resultJson = OlstoreMemberHelper.getMemberInfoById(memberId);
		if(resultJson != null && resultJson.getInteger("code") == 0) {
			JSONObject jsonData = resultJson.getJSONObject("data");
			QueryUserByIdVO vo = JSONObject.toJavaObject(jsonData, QueryUserByIdVO.class);
			((BillFormData)getBillData()).updateValue("linkman", vo.getName());
			((BillFormData)getBillData()).updateValue("linkphone", vo.getMobile());
		}

		// 查询默认地址
		AddressVO defaultAddress = queryDefaultAddress(memberId);
		// Address, district and address id are filled only when a default address exists.
		if(defaultAddress != null) {
			((BillFormData)getBillData()).updateValue("address", defaultAddress.getDetailedAddress());
			((BillFormData)getBillData()).updateValue("districtid", Long.valueOf(defaultAddress.getDistrictId()));
			((BillFormData)getBillData()).updateValue("addressid", Long.valueOf(defaultAddress.getId()));
		}


		// Rows are added in the order's entry order, not in the order of the selection list.
		for (DynamicObject goodsEntry : goodsentryentity) {

			//循环添加选中的商品
			if(selectItemIds.contains(String.valueOf(DynamicObjectUtil.getPkValue(goodsEntry))) ) {

				// Reference status record, loaded on every matching line and compared to each
				// line's status by name only.
				DynamicObject deliveryStatus = BusinessDataServiceHelper.loadSingle(1026065142993238016L,"ococic_deliverstatus");
				DynamicObjectCollection salesorderdelivery = goodsEntry.getDynamicObjectCollection("salesorderdelivery");

				// Only the first delivery sub-entry of each line is consulted.
				DynamicObject delivery = salesorderdelivery.get(0);
				String deliverystatus = delivery.getDynamicObject("deliverystatus").getString("name");
				if(!deliveryStatus.getString("name").equals(deliverystatus)) {
					allToDelivery = false;
				}

				DynamicObject goods = goodsEntry.getDynamicObject("goodsid");

				DynamicObject dataObject = ((BillFormData) getBillData()).createNewEntryDynamicObject(itementrys);

				// The grid row id holds the order entry pk so returnApply can match rows back to
				// order lines.
				dataObject.set("id", DynamicObjectUtil.getPkValue(goodsEntry));
				dataObject.set("thumbnail", PictureUtil.getFileServerUrl() + goods.getString("thumbnail"));
				dataObject.set("itemname", goods.getString("name"));
				dataObject.set("retailprice",
						goodsEntry.getBigDecimal("amount").stripTrailingZeros().toPlainString()); // 零售价
				// Member price is balamount divided by saleqty, rounded to 2 places half up with
				// trailing zeros stripped: 100 over 3 gives "33.33", 50 over 2 gives "25".
				dataObject.set("memberprice", goodsEntry.getBigDecimal("balamount")
						.divide(goodsEntry.getBigDecimal("saleqty"), 2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()); // 会员价
				// Requested quantity defaults to the full sale quantity truncated to an int, while
				// mustretqty is kept as the cap that onDataChange enforces.
				dataObject.set("applyqty", goodsEntry.getBigDecimal("saleqty").intValue()); // 申请退货数量
				dataObject.set("mustretqty", goodsEntry.getBigDecimal("mustretqty").intValue());	//可退
				((BillFormData) getBillData()).addEntryRow(itementrys, dataObject);
			}
		}

		// When every selected line matches the reference status, the return type is forced to D,
		// that option is shown as active, and the distribution panel is hidden.
		if(allToDelivery) {
			((BillFormData) billData).updateValue("returntype", "D");
			((ExtBillView) view).setActiveByValue("returntype", "D");
			((ExtBillView) view).hide("distributionpanel",true);
		}


	}

	/**
	 * Returns the first element of the data list when the service reports success, otherwise null.
	 */
	protected AddressVO queryDefaultAddress(long memberId) {
		JSONObject jsonRes = OlstoreMemberHelper.queryDefaultAddressByUserId(memberId);
		if ((Boolean) jsonRes.get("success")) {
			List<AddressVO> addressList = (List<AddressVO>) jsonRes.get("data");
			return addressList.get(0);
		}
		return null;
	}

	/**
	 * The base onClick always runs after the local handling, whichever button was clicked.
	 */
	@Override
	protected void onClick(ClickEvent event) {
		String id = event.getId();
		switch (id){
			case "submit":
				// A click that falls within 2000 ms of the previous one is treated as a fast
				// repeat, so no submission is made for it.
				if (!ButtonFastClickUtil.isFastClickByTime(MIN_CLICK_DELAY_TIME)) {
					this.returnApply();	//提交按钮
				}
				break;
			case "revoke":
				// Goes back to the order list with a null billId.
				goPage("ocpos_orderlistm", null); //返回按钮
				break;
			case "distribution":
				// Opens the member address picker as a popup, passing the current address id so it
				// can be preselected.
				OpenParam openParam = new OpenParam();
				//设置窗口类型是页面模态下
				openParam.setTarget(OpenParam.OpenTarget.Pop);
				//设置页面标题
				openParam.setShowTitle(Boolean.TRUE);
				//传地址id
				openParam.addCustomParam("addressid", ((BillFormData)billData).getString("addressid"));
				//设置地址页面
				openParam.setViewId("ocpos_memberaddressm");
				((ExtBillView)getView()).showView(openParam);
				break;
			default:
				break;
		}

		super.onClick(event);
	}

	/**
	 * Checks run in a fixed order and the first failure shows a message and returns, so nothing is
	 * submitted unless every check passes.
	 */
	private void returnApply() {
		// 生成售后单
		long billid = ((BillFormData) getBillData()).getLong("billid");

		DynamicObject orderInfo = SaleOrderDBHelper.querySaleOrderInfo(billid);

		JSONObject param = new JSONObject();

		DynamicObjectCollection goodsentryentity = orderInfo.getDynamicObjectCollection("goodsentryentity");

		// 处理退货商品信息
		List<Map<String, Object>> lstData = new ArrayList<>();

		DynamicObjectCollection entryRowData = ((BillFormData) getBillData())
				.getEntryRowData(itementrys);
		// Each grid row is matched to its order line by pk string; a row with no match adds
		// nothing to lstData.
		for (DynamicObject viewItem : entryRowData) {
			for (DynamicObject item : goodsentryentity) {
				if (viewItem.getString("id").equals(String.valueOf(item.getPkValue()))) {
					// 订单分录id，子分录表的子分录id，2条数据组成子分录的唯一确定

					DynamicObjectCollection salesorderdelivery =
							item.getDynamicObjectCollection("salesorderdelivery");

					BigDecimal applyqty = viewItem.getBigDecimal("applyqty");
					BigDecimal saleqty = item.getBigDecimal("saleqty");
					// For example, applying for 3 when 2 were bought aborts the whole submission
					// with a message naming the item.
					if (applyqty.compareTo(saleqty) > 0) {
						((ExtBillView) view).showMessage("申请退货数量不能大于实际购买数量。商品名称：" +
								viewItem.getString("itemname") + "的实际购买数量：" + saleqty.intValue());
						return;
					}

					Map<String, Object> map = new HashMap<>();
					map.put("entryid", item.getPkValue());
					map.put("subentryid", salesorderdelivery.get(0).getPkValue());
					// The change quantity is sent negated, so returning 2 sends -2, keyed by the
					// order entry and its first delivery sub-entry.
					map.put("changeqty", applyqty.negate());
					lstData.add(map);

				}


			}

		}

		// Reason and remark are checked only after all line quantities pass, so quantity errors
		// are reported first.
		Object reason = ((BillFormData) getBillData()).get("reason.id");
		String remark = ((BillFormData) billData).getString("remark");
		if (StringUtil.isNull(reason)) {
			((ExtBillView) view).showMessage("请选择退货原因。");
			return;
		}
		if (StringUtil.isNull(remark)) {
			((ExtBillView) view).showMessage("请描述申请售后服务的具体原因。");
			return;
		}
		//收货方式
		String returnType = ((BillFormData) getBillData()).getString("returntype");
		//所属国区
		String districtid = ((BillFormData) getBillData()).getString("districtid");
		//收货地址
		String address = ((BillFormData) getBillData()).getString("address");
		//联系电话
		String linkphone = ((BillFormData) getBillData()).getString("linkphone");

		// Type A requires a pick-up time and type B requires both an express number and a company;
		// C and D add no extra fields and leave isselfpickup unset.
		switch (returnType){
			case "A":
				Date selfpickuptime = ((BillFormData) getBillData()).getDate("pickuptime");
				if (selfpickuptime == null) {
					((ExtBillView) view).showMessage("请选择取件时间。");
					return;
				}
				param.put("isselfpickup", true);	//是否自提
				param.put("selfpickuptime", selfpickuptime); //自提时间-自提必传
				break;
			case "B":
				String expressno = ((BillFormData) getBillData()).getString("expressno");
				String expresscomp = ((BillFormData) getBillData()).getString("expresscomp.id");
				if (StringUtil.isNull(expressno)) {
					((ExtBillView) view).showMessage("请填写物流单号。");
					return;
				}
				if (StringUtil.isNull(expresscomp)) {
					((ExtBillView) view).showMessage("请选择物流公司。");
					return;
				}
				param.put("isselfpickup", false);	//是否自提
				param.put("expressno", expressno); // 物流单号-物流传
				param.put("expresscomp", expresscomp); // 物流公司id-物流传
				break;
			case "C"://到店退货
				break;
			case "D":
				break;
			default:
				break;
		}

		//收货方式
		param.put("returntype", ((BillFormData) billData).getString("returntype"));
		// 收货地址-物流传
		param.put("address", address);
		// 所属国区
		param.put("districtid", districtid);
		// 联系电话-物流传
		param.put("deliverphonenumber", linkphone);
		//退货原因
		param.put("returnreason", reason);
		//订单来源
		param.put("ordersource", "E");
		//备注
		param.put("comment",remark);

		logger.info("换货退款参数param：" + JSON.toJSONString(param));

		// On success the result map carries the new billId, otherwise an error text; a null result
		// shows nothing to the user.
		Map<String, Object> orderResult = SaleOrderDBHelper.addSaleChange(orderInfo, param, true, lstData);
		if (orderResult != null) {
			if (orderResult.get("billId") != null) {
				logger.info("退货退款成功，正在跳到退款详情页面，退款billId：" + orderResult.get("billId"));
				// The success page receives the new after-sales bill id together with the form
				// values that goPage attaches.
				goPage("ocpos_postsale_success", String.valueOf(orderResult.get("billId")));
			} else {
				((ExtBillView) view).showMessage((String) orderResult.get("error"));
			}
		}
	}

	/**
	 * Opens viewId in a new window, passing this view as the source plus the current return type,
	 * address, pick-up time, contact and express fields so the target page can display them;
	 * billId may be null.
	 */
	private void goPage(String viewId, String billId) {
		OpenParam openParam = new OpenParam();
		openParam.setTarget(OpenParam.OpenTarget.NewWindow);
		openParam.setShowTitle(Boolean.TRUE);
		openParam.setViewId(viewId);

		openParam.addCustomParam("sourceviewid","ocpos_exchange_apply");

		openParam.addCustomParam("billId", billId);
		//收货方式
		openParam.addCustomParam("returntype",((BillFormData) billData).getString("returntype"));
		//收货地址
		openParam.addCustomParam("address",((BillFormData) billData).getString("address"));

		//联系信息
		openParam.addCustomParam("pickuptime",((BillFormData) getBillData()).getDate("pickuptime"));
		openParam.addCustomParam("linkphone",((BillFormData) getBillData()).getString("linkphone"));
		openParam.addCustomParam("linkman",((BillFormData) getBillData()).getString("linkman"));
		openParam.addCustomParam("expressno",((BillFormData) getBillData()).getString("expressno"));
		openParam.addCustomParam("expresscomp",((BillFormData) getBillData()).getString("expresscomp.name"));


		((ExtBillView) getView()).showView(openParam);
	}

	/**
	 * Panel visibility is recomputed from the current returntype on every field change, not only
	 * when returntype itself changes.
	 */
	@Override
	protected void onDataChange(DataChangeEvent event) {

		String returnType = event.getBillData().getString("returntype");

		if(StringUtil.isNotNull(returnType)) {
			switch (returnType) {
				case "A": //上门自提
					((ExtBillView) view).hide("expresspanel", true);
					((ExtBillView) view).hide("distributionpanel",false);
					((ExtBillView) view).hide("pickuptime", false);
					break;
				case "B": //物流上门
					((ExtBillView) view).hide("expresspanel", false);
					((ExtBillView) view).hide("distributionpanel",false);
					((ExtBillView) view).hide("pickuptime", true);
					break;
				// C and D only hide the distribution panel and leave the express panel and pick-up
				// time as they were.
				case "C": //到店退货
				case "D": //全部到货
					((ExtBillView) view).hide("distributionpanel",true);
					break;
				default:
					break;
			}
		}
		{
			String id = event.getId();
			switch (id) {
				case "applyqty":
					DynamicObject entryRowData = ((BillFormData) getBillData())
							.getEntryRowData(itementrys, event.getCurrentRow().getRow());
					if(entryRowData != null) {
						int mustretqty = entryRowData.getInt("mustretqty");
						int qty = BigDecimalUtil.toBigDecimal(event.getValue()).intValue();
						// For example, with mustretqty 2 an input of 5 is reset to 2; smaller
						// values are kept, and fractional input is truncated before the
						// comparison.
						if(qty > mustretqty) {	//申请数量不能超过可退数量
							((BillFormData) getBillData()).updateValue("applyqty", event.getCurrentRow().getRow(), Integer.valueOf(mustretqty));
						}
					}

					break;
				default:
					break;
			}
		}


		// The base handler runs after the local adjustments.
		super.onDataChange(event);
	}


	@Override
	protected void beforeQueryF7(SelectDataEvent event) {
			String id = event.getId();
			switch (id) {
				// Only the reason lookup is narrowed to one group; other lookups are passed to the
				// base handler unfiltered.
				case "reason":		//退货原因按分组过滤
						event.getQueryFilter().addFilter("group", Enums.SqlCompareOperator.equal, 1062223569272256512L);
					break;
				default:
					break;
			}

		super.beforeQueryF7(event);
	}
}

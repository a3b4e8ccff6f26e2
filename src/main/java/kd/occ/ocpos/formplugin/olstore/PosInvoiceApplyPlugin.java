/*
 * Drives the invoice application form for a sales order. afterDataLoad fills the header from the
 * order whose id arrives as the "billId" custom parameter. initView fills the invoice type
 * dropdown from InvoiceTypeEnum, and onDataChange switches between the personal and company panels
 * when openquotype changes. Company titles are looked up through the remote "queryTitle" service
 * in beforeQueryF7, and beforeF7HanderData splits a picked row back into tax number and name. On
 * submit, onClick checks the fields of the chosen branch and then opens the
 * "ocpos_invoice_confirm" view, passing the values as custom parameters.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocbase.common.util.EmailUtils;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.core.form.control.controls.Option;
import kd.occ.ocepfp.core.form.control.controls.Select;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.InitViewEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.SelectDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.business.saleorder.SaleOrderDBHelper;
import kd.occ.ocpos.common.enums.InvoiceTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

public class PosInvoiceApplyPlugin extends ExtBillViewPlugin {
	protected static Log logger = LogFactory.getLog(PosInvoiceApplyPlugin.class);
	/**
	 * Form field that holds the plain company name. Submit reads it as the enterprise name, and
	 * beforeF7HanderData fills it with the name part of a picked title.
	 */
	public static final String COMPANY_NAME = "companyname";

	@Override
	public void afterDataLoad(LoadDataEvent event) {
		DynamicObject data = super.onDataLoad(event);

		// A missing or non-numeric "billId" makes Long.parseLong throw, so the form cannot load
		// without a numeric order id.
		Long billId = Long.parseLong(event.getCustomParam().getString("billId"));

		data.set("billId", billId);
		DynamicObject orderInfo = SaleOrderDBHelper.querySaleOrderInfo(billId);
		BigDecimal sumbalamount = orderInfo.getBigDecimal("sumbalamount");

		DynamicObjectCollection itemList = orderInfo.getDynamicObjectCollection("goodsentryentity");
		data.set("billId", billId);
		data.set("sumbalamount", sumbalamount);
		// The thumbnail comes from the first goods entry only, so an order with no entries makes
		// get(0) throw.
		data.set("thumbnail", itemList.get(0).getString("goodsid.thumbnail"));
		data.set("orderno", orderInfo.get("billno"));
	}

	@Override
	public boolean initView(InitViewEvent initViewEvent) {

		// Each option uses the enum value as both its id and its stored value and shows the enum
		// name, in enum declaration order. Submit later reads the chosen value from "invoicetype".
		Select invoiceTypeList = (Select) ((ExtBillView) getView()).getControl("invoicetype");
		for (InvoiceTypeEnum invoiceType : InvoiceTypeEnum.values()) {
			Option option = new Option();
			option.setId(invoiceType.getValue());
			option.setValue(invoiceType.getValue());
			option.setName(invoiceType.getName());
			invoiceTypeList.addChild(option);
		}
		return true;
	}

	@Override
	@SdkDeprecated
	protected void onDataChange(DataChangeEvent e) {

		switch (e.getId()) {
		case "openquotype":
			String openquotype = e.getBillData().getString("openquotype");
			// "A" shows the personal panel and hides the company panel. Any other value does the
			// reverse.
			if (openquotype.equals("A")) {
				((ExtBillView) view).hide("personalpanel", false);
				((ExtBillView) view).hide("companypanel", true);

			} else {
				((ExtBillView) view).hide("personalpanel", true);
				((ExtBillView) view).hide("companypanel", false);
			}
			break;
		}
		// Runs after the switch, so the base handling still happens for every field, openquotype
		// included.
		super.onDataChange(e);
	}

	@Override
	@SdkDeprecated
	protected void onClick(ClickEvent e) {
		switch (e.getId().toLowerCase()) {
		case "submit":
			String billId = ((BillFormData) billData).getString("billId");
			String invoicetype = ((BillFormData) billData).getString("invoicetype");
			String openquoType = ((BillFormData) billData).getString("openquotype");

			// 个人开票信息
			String name = ((BillFormData) billData).getString("name"); // 姓名
			String phonenumber = ((BillFormData) billData).getString("phonenumber"); // 手机号
			String email = ((BillFormData) billData).getString("email"); // 邮箱

			// 企业信息
			String enterprisename = ((BillFormData) billData).getString(COMPANY_NAME); // 企业名称
			String taxnumber = ((BillFormData) billData).getString("taxnumber"); // 纳税人识别号
			String enterpriseaddr = ((BillFormData) billData).getString("enterpriseaddr"); // 企业地址
			String enterprisetel = ((BillFormData) billData).getString("enterprisetel"); // 开票电话
			String bank = ((BillFormData) billData).getString("bank"); // 开户银行
			String bankaccount = ((BillFormData) billData).getString("bankaccount"); // 银行账号
			String enterprisephone = ((BillFormData) billData).getString("enterprisephone"); // 企业电话
			String enterpriseemail = ((BillFormData) billData).getString("enterpriseemail"); // 企业邮箱

			// Matches exactly 11 digits that start with 1 followed by a digit from 3 to 9. For
			// example, 13800000000 passes and 12800000000 fails. The same pattern checks both the
			// personal phone number and enterprisetel.
			Pattern pattern = Pattern.compile("^1[3-9]\\d{9}$");

			// The confirm view opens in a new titled window. invoicetype and openquotype are
			// always passed, and the other parameters depend on the branch.
			OpenParam openParam = new OpenParam();
			openParam.setTarget(OpenParam.OpenTarget.NewWindow);
			openParam.setShowTitle(Boolean.TRUE);
			openParam.setViewId("ocpos_invoice_confirm");
			openParam.addCustomParam("invoicetype", invoicetype);
			openParam.addCustomParam("openquotype", openquoType);

			// 个人开票
			if (openquoType.equals("A")) {
				// The checks run in the order name, phone, email. The first failure shows a
				// message and returns, so the confirm view opens only when every check passes.
				if (StringUtils.isEmpty(name)) {
					((ExtBillView) view).showMessage("请填写需要开具发票的姓名");
					return;
				}
				if (StringUtils.isEmpty(phonenumber)) {
					((ExtBillView) view).showMessage("请输入开具发票人的手机号码");
					return;
				} else if (!pattern.matcher(phonenumber).matches()) {
					((ExtBillView) view).showMessage("开具发票人的手机号码格式不正确，请检查。");
					return;
				}
				if (StringUtils.isEmpty(email)) {
					((ExtBillView) view).showMessage("请输入开具发票人的邮箱地址");
					return;
				} else if (!EmailUtils.isValidEmail(email)) {
					((ExtBillView) view).showMessage("开具发票人的邮箱地址格式不正确，请检查。");
					return;
				}

				openParam.addCustomParam("name", name);
				openParam.addCustomParam("phonenumber", phonenumber);
				openParam.addCustomParam("email", email);
			}
			// 企业开票
			else {
				// Company name, tax number, enterprisetel and enterprise email are required.
				// Address, bank, account and enterprisephone are passed on unchecked and may be
				// empty.
				if (StringUtils.isEmpty(enterprisename)) {
					((ExtBillView) view).showMessage("请填写需要开具发票的企业名称");
					return;
				}
				if (StringUtils.isEmpty(taxnumber)) {
					((ExtBillView) view).showMessage("请填写需要开具发票的纳税人识别号");
					return;
				}
				if (StringUtils.isEmpty(enterprisetel)) {
					((ExtBillView) view).showMessage("请输入手机号码");
					return;
				} else if (!pattern.matcher(enterprisetel).matches()) {
					((ExtBillView) view).showMessage("手机号码格式不正确，请检查。");
					return;
				}
				if (StringUtils.isEmpty(enterpriseemail)) {
					((ExtBillView) view).showMessage("请输入企业邮箱");
					return;
				} else if (!EmailUtils.isValidEmail(enterpriseemail)) {
					((ExtBillView) view).showMessage("企业邮箱格式不正确，请检查。");
					return;
				}

				openParam.addCustomParam("enterprisename", enterprisename);
				openParam.addCustomParam("taxnumber", taxnumber);
				openParam.addCustomParam("enterpriseaddr", enterpriseaddr);
				openParam.addCustomParam("enterprisetel", enterprisetel);

				openParam.addCustomParam("bank", bank);
				openParam.addCustomParam("bankaccount", bankaccount);
				openParam.addCustomParam("enterprisephone", enterprisephone);
				openParam.addCustomParam("enterpriseemail", enterpriseemail);
			}

			// This is the id that afterDataLoad stored on the form, read back here as a string.
			openParam.addCustomParam("billId", billId);
			((ExtBillView) getView()).showView(openParam);

			break;
		}
		super.onClick(e);
	}

	@Override
	protected void beforeQueryF7(SelectDataEvent args) {
		String eventId = args.getId();
		switch (eventId) {
		case "enterprisename":
			// A null query text is searched as an empty string.
			Object newValue = args.getQueryText() == null ? "" : args.getQueryText();

			logger.info("开票申请公司抬头搜索，newValue：" + newValue);
			// The remote result is cast to a fastjson JSONArray, so any other return type throws
			// ClassCastException here.
			JSONArray jsonArray = (JSONArray) DispatchServiceHelper.invokeBizService("imc", "sim",
					"TitleServiceImpl", "queryTitle", new Object[] { newValue });

			logger.info("开票申请公司抬头搜索结果，result：" + jsonArray);

			if (jsonArray != null && jsonArray.size() > 0) {

				for (int i = 0; i < jsonArray.size(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					// Each row gets "number" set to taxNo and an id of taxNo and name joined by
					// "_". For example, tax number T1 and name N1 give "T1_N1", which
					// beforeF7HanderData later splits back.
					jsonObject.put("number", jsonObject.get("taxNo"));
					jsonObject.put("id", jsonObject.get("taxNo") + "_" + jsonObject.get("name"));
				}
				logger.info("开票申请公司抬头搜索结果，result：" + jsonArray);

				ListDataSet<JSONArray> dataList = new ListDataSet<>();
				dataList.setRows(jsonArray);
				dataList.setPage(0);
				dataList.setPageSize(30);
				dataList.setRecordCount(5);
				((ExtBillView) view).dropSelectData(eventId, dataList);

			}

			// The default query is always suppressed. When the search returns nothing, no dropdown
			// data is sent at all.
			args.setPreventDefault(true);

			break;
		}
	}

	@Override
	protected void beforeF7HanderData(DataChangeEvent dataEntity, List<SelectedRow> rows) {
		super.beforeF7HanderData(dataEntity, rows);
		// Only the first selected row is used.
		SelectedRow selectedRow = rows.get(0);

		String pkValue = (String) selectedRow.getPkValue();

		if (StringUtils.isNotBlank(pkValue)) {

			// 主键格式为 税号_公司名称
			String IdAndname[] = pkValue.split("_");

			JSONObject jsonObject = new JSONObject();

			jsonObject.put("id", IdAndname[0]);
			jsonObject.put("name", IdAndname[1]);

			((BillFormData) billData).updateValue("enterprisename", jsonObject);
			((BillFormData) billData).updateValue("taxnumber", IdAndname[0]);
			((BillFormData) billData).updateValue("companyname", IdAndname[1]);
			((BillFormData) this.getBillData()).getFormModifiedManager().setHeadModified();
		}

		// Default F7 handling is always prevented, even when the key is blank and nothing has been
		// written.
		dataEntity.setPreventDefault(true);
	}
}

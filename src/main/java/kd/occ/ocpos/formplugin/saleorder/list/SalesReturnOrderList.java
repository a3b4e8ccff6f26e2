/*
 * Serves the sales-return lists, both the regular return form and the ocpos_saleorder_re_init
 * initial-data form, telling them apart by the list's bill form id. setFilter separates initial
 * from regular bills, and beforeShowBill captions opened bills and seeds new ones as returns.
 * beforeDoOperation caches the entity id and bill type before importdata. afterDoOperation opens
 * the import dialog or the delivery-change dialog after a successful operation. New bills and
 * imports use the fixed return bill type, not a view parameter.
 */
package kd.occ.ocpos.formplugin.saleorder.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.saleorder.SaleOrderHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.BizTypeEnum;
import kd.occ.ocpos.common.enums.ReceiveTypeEnum;
import kd.occ.ocpos.formplugin.base.OcposListPlugin;

public class SalesReturnOrderList extends OcposListPlugin {
	/**
	 * Action key set on the close callback of the delivery-change dialog.
	 */
	private static final String ACTION_DISTRIBUTIONCHANGECLOSE = "distributionchangeclose";

	@Override
	protected String[] listBranchCols() {
		return new String[] { "salebranchid.number", "salebranchid.name" };
	}

	@Override
	protected String branchKey() {
		return "salebranchid";
	}

	@Override
	protected String[] listChannelUserCols() {
		return new String[] { "saler.sysuser.name", "cashier.sysuser.number", "cashier.sysuser.name" };
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);

		// 获取当前表单
		String entityId = ((IListView) this.getView()).getBillFormId();
		List<QFilter> filters = e.getQFilters();
		if (filters != null) {
			// The init list shows only initial bills of the sale-return business type; every other
			// form id shows non-initial bills only.
			if (StringUtils.equals(entityId, "ocpos_saleorder_re_init")) {
				QFilter filter = new QFilter("isinitbill", "=", true);
				// 只取销售退货业务类型
				String bizType = BizTypeEnum.SALERETURN.getValue();
				filter.and("biztype", "=", bizType);
				filters.add(filter);
			} else {
				filters.add(new QFilter("isinitbill", "=", false));
			}
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		OperationStatus status = e.getParameter().getStatus();
		if (status.equals(OperationStatus.EDIT) || status.equals(OperationStatus.VIEW)) {
			// 查看或编辑状态，需要根据行上信息设置不同标题
			ListSelectedRow row = ((IListView) this.getView()).getCurrentSelectedRowInfo();
			// Without a current row the caption cannot be chosen, so opening the bill is
			// cancelled.
			if (ObjectUtils.isEmpty(row)) {
				e.setCancel(true);
				return;
			}
			String caption;
			String entityId = ((IListView) this.getView()).getBillFormId();
			if (StringUtils.equals(entityId, "ocpos_saleorder_re_init")) {
				caption = "初始化零售退货";
			} else {
				// Regular forms take the caption from the bill's biztype, which is loaded from
				// cache as ocpos_saleorder_return using the selected row's primary key.
				Object billId = row.getPrimaryKeyValue();
				DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(billId,
						"ocpos_saleorder_return");
				String bizType = DynamicObjectUtils.getString(bill, "biztype");
				caption = BizTypeEnum.getName(bizType);
			}
			e.getParameter().setCaption(caption);
		} else if (status.equals(OperationStatus.ADDNEW)) {
			// 新增状态，需要根据列表对应的表单设置标题
			// 获取当前表单
			String entityId = ((IListView) this.getView()).getBillFormId();
			String caption = "";
			if (StringUtils.equals(entityId, "ocpos_saleorder_re_init")) {
				caption = "初始化零售退货";
				// isinitbill is set only for the init form, while basebilltype, the
				// sale-collection receiving type and the sale-return biztype are seeded on both
				// forms.
				e.getParameter().setCustomParam("isinitbill", true);
			} else {
				caption = BizTypeEnum.SALERETURN.getName();
			}
			e.getParameter().setCustomParam("basebilltype", BillTypeEnum.RETURN.getId());
			e.getParameter().setCustomParam("receivingtype", ReceiveTypeEnum.SALECOLLECTION.getValue());
			e.getParameter().setCustomParam("biztype", BizTypeEnum.SALERETURN.getValue());
			e.getParameter().setCaption(caption);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate op = (FormOperate) e.getSource();
		if (StringUtils.equals(op.getOperateKey(), "importdata")) {
			IAppCache cache = AppCache.get("ocpos");

			// 引入前，先将当前实体和单据类型放入缓存中
			String entityId = ((IListView) this.getView()).getBillFormId();
			cache.put("type", entityId);

			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			// A missing basebilltype is cached as 0L.
			Object billTypeId = customParams.getOrDefault("basebilltype", 0l);
			cache.put("billtype", billTypeId);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		OperationResult opResult = e.getOperationResult();
		// A missing or failed result stops here, before either dialog can open.
		if (ObjectUtils.isEmpty(opResult) || !opResult.isSuccess()) {
			return;
		}
		// Excel引入
		if (StringUtils.equals(e.getOperateKey(), "import")) {
			showImportForm();
		}
		if (StringUtils.equals(e.getOperateKey(), "dodistchange")) {
			ListSelectedRowCollection listSelectedRow = ((IListView) this.getView()).getSelectedRows();
			this.showDeliveryChangeForm(listSelectedRow);
		}

	}

	/**
	 * 处理Excel文件引入逻辑
	 */
	private void showImportForm() {
		Map<String, Object> customParams = new HashMap<>(2);
		// The import dialog always gets the return bill type and the ocpos_saleorder_return form
		// id, on both the regular and the init list.
		customParams.put("basebilltype", BillTypeEnum.RETURN.getId());
		customParams.put("BillFormId", "ocpos_saleorder_return");
		FormShowParameter parameter = FormShowUtils.openNewForm("", "ocpos_importdata", ShowType.Modal, OperationStatus.ADDNEW, customParams);
		this.getView().showForm(parameter);
	}

	/**
	 * 打开配送调整页面前，对勾选的商品进行校验
	 *
	 * @param listSelectedRow 选中行对象
	 */
	private void showDeliveryChangeForm(ListSelectedRowCollection listSelectedRow) {
		// Collects the distinct sub-entry ids of the selected rows; a row without one aborts the
		// flow and names its bill number.
		List<Object> lstDetailId = new ArrayList<>(0);
		for (ListSelectedRow selectedRow : listSelectedRow) {
			Object subEntryPrimaryKeyValue = selectedRow.getSubEntryPrimaryKeyValue();
			if (ObjectUtils.isEmpty(subEntryPrimaryKeyValue)) {
				NotificationUtil.showDefaultTipNotify(String.format("订单号：【%s】,未获取到配送明细信息。", selectedRow.getBillNo()),this.getView());
				return;
			}
			if(!lstDetailId.contains(subEntryPrimaryKeyValue)){
				lstDetailId.add(subEntryPrimaryKeyValue);
			}
		}
		// 查询配送信息
		DynamicObjectCollection queryDelivery = SaleOrderHelper.queryReturnDelivery(lstDetailId);
		if(lstDetailId.isEmpty() || CollectionUtils.isEmpty(queryDelivery)){
			NotificationUtil.showDefaultTipNotify("未获取到配送明细信息。",this.getView());
			return;
		}
		// 跳转配送调整界面
		Map<String, Object> customParams = new HashMap<>(0);
		// The dialog receives the list of detail ids, parentformtype "1" and the return entity,
		// and calls back with ACTION_DISTRIBUTIONCHANGECLOSE when closed.
		customParams.put("subEntryPrimaryKeyValue", lstDetailId);
		customParams.put("parentformtype", "1");
		customParams.put("EntityNumber", "ocpos_saleorder_return");
		FormShowParameter parameter = FormShowUtils.openNewForm("", "ocpos_distributionchange",
				ShowType.Modal,null,customParams);
		parameter.setShowTitle(true);
		parameter.setCloseCallBack(new CloseCallBack(this, ACTION_DISTRIBUTIONCHANGECLOSE));
		this.getView().showForm(parameter);
	}

}

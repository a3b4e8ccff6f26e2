/*
 * Dialog for picking source bill lines, either transfer-out bills or purchase orders, depending on
 * the caller's billtypeid parameter. On bind, the channel is set from receivebranchid. The
 * btn_query button builds a filter from the header fields and caller parameters, then loads
 * matching lines in status C into entryentity through fillEntry, which copies columns by matching
 * names. The savedata operation returns the selected rows to the parent as a list and closes the
 * view, so a query must fill the grid first.
 */
package kd.occ.ocpos.formplugin.inventory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * 选择源单编辑界面
 */
public class SelectSrcBillEditPlugin extends AbstractFormPlugin {

	/**
	 * 保存数据操作
	 */
	private static final String OP_SAVEDATA = "savedata";

	/**
	 * 查询
	 */
	private static final String KEY_BTN_QUERY = "btn_query";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Button btnQuery = this.getView().getControl(KEY_BTN_QUERY);
		btnQuery.addClickListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// The caller's receivebranchid becomes the channel after conversion by
		// CommonUtil.formatObejctToLong.
		long receiveBranchId = CommonUtil.formatObejctToLong(formShowParameter.getCustomParam("receivebranchid"));
		this.getView().getModel().setItemValueByID("channel", receiveBranchId);
		this.getView().updateView("channel");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();

		// Only the savedata operation returns data; other operations are left to the base class.
		if (StringUtils.equals(operateKey, OP_SAVEDATA)) {

			DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);

			// 订单明细
			DynamicObjectCollection docEntry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "entryentity");
			if (CollectionUtils.isEmpty(docEntry)) {
				return;
			}
			// 获取选中行
			EntryGrid entryGrid = this.getControl("entryentity");
			// Selected grid indexes are mapped to rows of the model's entry collection, so the
			// returned rows follow the order of the selection indexes.
			int[] selRowIndexs = entryGrid.getSelectRows();
			List<DynamicObject> selRows = new ArrayList<DynamicObject>(0);
			for (int rowIndex : selRowIndexs) {
				selRows.add(docEntry.get(rowIndex));
			}

			// With nothing selected, the dialog stays open and nothing is returned.
			if (selRows.size() > 0) {
				this.getView().returnDataToParent(selRows);
				this.getView().close();
			}

		}

	}

	@Override
	public void click(EventObject e) {
		super.click(e);

		Control ctrl = (Control) e.getSource();

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// billtypeid is read on every click, before the button key is checked. It decides which
		// source entity queryBillData searches.
		String billTypeId = formShowParameter.getCustomParam("billtypeid").toString();

		if (StringUtils.equals(ctrl.getKey(), KEY_BTN_QUERY)) {

			queryBillData(billTypeId);
		}
	}

	private void queryBillData(String billTypeId) {

		DynamicObjectCollection datas = null;
		// 控制单据为审核状态
		QFilter filter = new QFilter("billstatus", "=", "C");
		// 获取题头查询信息
		String billNo = (String) this.getModel().getValue("srcbillno");
		Date bizDate = (Date) this.getModel().getValue("bizdate");
		if (!StringUtils.isEmpty(billNo)) {
			filter.and("billno", "=", billNo);
		}
		// 获取商品查询条件
		DynamicObjectCollection docGoods = (DynamicObjectCollection) this.getModel().getValue("goods");
		if (!CollectionUtils.isEmpty(docGoods)) {
			// Each chosen goods item adds its materialmasterid. A bill matches when any of its
			// entry lines uses one of those master materials.
			List<Long> lstMaterialId = docGoods.stream()
					.map(x -> DynamicObjectUtils
							.getPkValue(DynamicObjectUtils.getDynamicObject(x, "fbasedataid"), "materialmasterid"))
					.collect(Collectors.toList());
			filter.and("billentry.material.masterid", "in", lstMaterialId);
		}

		// 获取调拨单据
		switch (billTypeId) {
		// This case reads im_transoutbill. It keeps lines whose remaining in-transit quantity is
		// above 0 and whose inorg is the orgid passed by the caller. If a business date is set,
		// biztime must equal it exactly, unlike the date range used in the other case.
		case "1153534418477108224":
			FormShowParameter frmShowParameter = this.getView().getFormShowParameter();
			long orgId = CommonUtil.formatObejctToLong(frmShowParameter.getCustomParam("orgid"));
			filter.and("billentry.remaintransinqty", ">", 0);
			filter.and("inorg", "=", orgId);
			if (!ObjectUtils.isEmpty(bizDate)) {
				filter.and("biztime", "=", bizDate);
			}
			// Aliases such as billid, entryid and billdate must equal entry property names,
			// because fillEntry copies columns by name.
			String fieldString = "id as billid,billentry.id as entryid,billtype.name as billtypename,billno,biztime as billdate,org.name as outorgname,inorg.name as inorgname,billentry.warehouse.name as warehousename,billentry.material.masterid.name as materialname,billentry.unit.name as unitname,billentry.qty as qty";
			datas = QueryServiceHelper.query("im_transoutbill", fieldString, filter.toArray(), null);
			break;
		// 获取采购单据
		case "1145072539484278784":
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			if (dataEntity.getDate("startdate") != null) {
				filter.and("biztime", ">=", dataEntity.getDate("startdate"));
			}
			if (dataEntity.getDate("enddate") != null) {
				// The end date is included by moving the exclusive bound to the next day.
				Calendar endCal = Calendar.getInstance();
				endCal.setTime(dataEntity.getDate("enddate"));
				endCal.add(Calendar.DATE, 1);
				filter.and("biztime", "<", endCal.getTime());
			}
			if (dataEntity.get("org") != null) {
				filter.and("org", "=", dataEntity.getDynamicObject("org").getPkValue());
			}
			// Purchase lines must have row close status A and a quantity above the joined
			// quantity. For example, 10 ordered with 4 joined is listed, but 10 ordered with 10
			// joined is not.
			filter.and("billentry.rowclosestatus", "=", "A");
			filter.and(QFilter.of("billentry.qty > billentry.joinqty"));
			String fields = "id as billid,billno,biztime as billdate,billentry.id as entryid,billtype.name as billtypename,billentry.qty as qty,billentry.unit.name as unitname,billentry.warehouse.name as warehousename,billentry.material.masterid.name as materialname";
			datas = QueryServiceHelper.query("pm_purorderbill", fields, filter.toArray(), null);
			break;
		}
		// 数据填充
		fillEntry(datas);

	}

	/**
	 * A billTypeId that matches no case leaves datas null, which takes the empty path and clears
	 * the grid.
	 */
	private void fillEntry(DynamicObjectCollection datas) {
		// An empty result clears the rows from the previous query and returns.
		if (datas == null || datas.size() == 0) {
			DynamicObjectUtils.getDynamicObjectCollection(this.getView().getModel().getDataEntity(true), "entryentity").clear();
			this.getView().updateView("entryentity");
			return;
		}

		DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
		// 订单明细
		DynamicObjectCollection entryEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "entryentity");
		entryEntity.clear();
		DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
		for (DynamicObject data : datas) {
			DynamicObject entryRow = entryEntity.addNew();

			// For each entry property, a value is copied only when the query row has a column of
			// that name. Entry fields without such a column keep the defaults from addNew.
			for (IDataEntityProperty property : properties) {
				String key = property.getName();
				if (DynamicObjectUtils.contain(data, key)) {
					entryRow.set(key, data.get(key));
				}
			}
		}
		this.getView().updateView("entryentity");
	}

}

/*
 * Serves the sales-order lists (ocpos_saleorder, ocpos_saleorder_final and ocpos_saleorder_init)
 * with one handler, telling them apart by the list's bill form id. setFilter splits initial from
 * regular bills, and beforeShowBill sets the caption of the opened bill and seeds new initial
 * bills. beforeDoOperation puts the entity id and bill type into the ocpos AppCache before an
 * importdata operation. afterDoOperation sends successful operations to the delivery-change,
 * electronic-warranty or import flows. The base bill type comes from the view's basebilltype
 * custom parameter through getBillTypeParameter, which defaults to retail.
 */
package kd.occ.ocpos.formplugin.saleorder.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.saleorder.ElectWarrantyHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.BizTypeEnum;
import kd.occ.ocpos.common.enums.ReceiveTypeEnum;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.formplugin.base.OcposListPlugin;

public class SalesOrderList extends OcposListPlugin {
	/**
	 * Action key set on the close callback of the delivery-change dialog.
	 */
	private static final String ACTION_DISTRIBUTIONCHANGECLOSE = "distributionchangeclose";

	@Override
	protected String[] listBranchCols() {
		return new String[] { "salebranchid.name", "salebranchid.number", "saler.owner.number" };
	}

	@Override
	protected String branchKey() {
		return "salebranchid";
	}

	@Override
	protected String[] listChannelUserCols() {
		return new String[] { "saler.sysuser.name", "cashier.sysuser.name", "cashier.sysuser.number" };
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);

		// 获取当前表单
		String entityId = ((IListView) this.getView()).getBillFormId();
		List<QFilter> filters = e.getQFilters();
		// Only the regular and init forms get a filter here; for ocpos_saleorder_final or any
		// other form id, nothing is added beyond what the base setFilter adds.
		if (filters != null) {
			if (StringUtils.equals(entityId, "ocpos_saleorder")) {
				filters.add(new QFilter("isinitbill", "=", false));
			} else if (StringUtils.equals(entityId, "ocpos_saleorder_init")) {
				QFilter filter = new QFilter("isinitbill", "=", true);
				// Init lists show only initial bills whose basebilltype matches the view's
				// parameter, which defaults to retail, so the retail and reserve init lists share
				// one form.
				long billTypeId = getBillTypeParameter();
				filter.and("basebilltype", "=", billTypeId);
				filters.add(filter);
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
			// Without a current row there is no bill type to build a caption from, so opening the
			// bill is cancelled.
			if (ObjectUtils.isEmpty(row)) {
				e.setCancel(true);
				return;
			}
			String entityId = ((IListView) this.getView()).getBillFormId();
			long billTypeId = row.getBillTypeID();
			// On the init form only the retail and reserve types get a caption; any other bill
			// type keeps the default caption.
			if (StringUtils.equals(entityId, "ocpos_saleorder_init")) {
				if (billTypeId == BillTypeEnum.RETAIL.getId()) {
					e.getParameter().setCaption("初始化零售开单");
				} else if (billTypeId == BillTypeEnum.RESERVE.getId()) {
					e.getParameter().setCaption("初始化预订开单");
				}
			} else {
				String caption = BillTypeEnum.getNameById(billTypeId);
				e.getParameter().setCaption(caption);
			}
		} else if (status.equals(OperationStatus.ADDNEW)) {
			// 新增状态，需要根据列表对应的表单设置标题
			String entityId = ((IListView) this.getView()).getBillFormId();
			// Starts empty, so a form id that matches none of the branches below, or an init bill
			// type other than retail or reserve, sets an empty caption.
			String caption = "";
			if (StringUtils.equals(entityId, "ocpos_saleorder")) {
				caption = BillTypeEnum.RETAIL.getName();
			} else if (StringUtils.equals(entityId, "ocpos_saleorder_final")) {
				caption = BillTypeEnum.FINAL.getName();
			} else if (StringUtils.equals(entityId, "ocpos_saleorder_init")) {
				// New init bills are seeded through custom params: biztype follows the bill type
				// (sale bill for retail, sale order for reserve), and isinitbill, basebilltype and
				// the general-collection receiving type are always set.
				long billTypeId = getBillTypeParameter();
				if (billTypeId == BillTypeEnum.RETAIL.getId()) {
					caption = "初始化零售开单";
					e.getParameter().setCustomParam("biztype", BizTypeEnum.SALEBILL.getValue());
				} else if (billTypeId == BillTypeEnum.RESERVE.getId()) {
					caption = "初始化预订开单";
					e.getParameter().setCustomParam("biztype", BizTypeEnum.SALEORDER.getValue());
				}
				e.getParameter().setCustomParam("isinitbill", true);
				e.getParameter().setCustomParam("basebilltype", billTypeId);
				e.getParameter().setCustomParam("receivingtype", ReceiveTypeEnum.GENERALCOLLECTION.getValue());
			}
			e.getParameter().setCaption(caption);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate op = (FormOperate) e.getSource();

		// Only importdata is handled. A missing basebilltype is cached as 0L here, not as the
		// retail default that getBillTypeParameter falls back to.
		if (StringUtils.equals(op.getOperateKey(), "importdata")) {
			IAppCache cache = AppCache.get("ocpos");

			// 引入前，先将当前实体和单据类型放入缓存中
			String entityId = ((IListView) this.getView()).getBillFormId();
			cache.put("type", entityId);

			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			Object billTypeId = customParams.getOrDefault("basebilltype", 0l);
			cache.put("billtype", billTypeId);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		OperationResult opResult = e.getOperationResult();
		// A missing or failed result stops here, so the follow-up forms open only after the
		// operation succeeded.
		if (ObjectUtils.isEmpty(opResult) || !opResult.isSuccess()) {
			return;
		}
		// The selected rows are read once for every operation key, but only the delivery-change
		// and warranty flows use them.
		ListSelectedRowCollection listSelectedRow = ((IListView) this.getView()).getSelectedRows();
		switch (e.getOperateKey()) {
			case "dodistchange":
				// 配送调整
				this.showDeliveryChangeForm(listSelectedRow);
				break;
			case "electwarranty":
				// 生成电子保修单
				this.electWarranty(listSelectedRow);
				break;
			case "import":
				// Excel引入
				showImportForm();
				break;
			default:
		}
	}

	/**
	 * 生成电子保修 存在部分商品生成电子保修的情况
	 * 
	 * @param listSelectedRow 选中行对象
	 */
	private void electWarranty(ListSelectedRowCollection listSelectedRow) {
		// More than one selected bill stops the flow with a tip, so warranties are built for a
		// single order at a time.
		if (listSelectedRow.getPrimaryKeyValues().length > 1) {
			NotificationUtil.showDefaultTipNotify("请仅选择一条单据生成。", this.getView());
			return;
		}
		Object primaryKeyValue = listSelectedRow.get(0).getPrimaryKeyValue();
		// The bill is always loaded as ocpos_saleorder, whatever form the list shows, so that its
		// status and goods entries can be read.
		DynamicObject selectEntry = BusinessDataServiceHelper.loadSingle(primaryKeyValue,
				"ocpos_saleorder");
		// Only a salestatus of "S" continues; any other value gets the not-settled tip.
		if (!"S".equals(selectEntry.getString("salestatus"))) {
			NotificationUtil.showDefaultTipNotify("单据未结算，无法生成电子保修单。", this.getView());
			return;
		}
		DynamicObjectCollection goods = selectEntry.getDynamicObjectCollection("goodsentryentity");
		if (CollectionUtils.isEmpty(goods)) {
			NotificationUtil.showDefaultTipNotify("不确认商品，暂不支持生成电子保修单。", this.getView());
			return;
		}
		Long branchid = DynamicObjectUtils.getPkValue(selectEntry.getDynamicObject("salebranchid"));
		// getShowMsg both creates and saves the warranties and builds the message. It returns an
		// empty string only when no non-booked goods entry exists, so that case gets the
		// reserve-goods tip.
		String showMsg = getShowMsg(selectEntry, goods, branchid);
		if (StringUtils.isEmpty(showMsg)) {
			NotificationUtil.showDefaultTipNotify("预订商品，暂不支持生成电子保修单。", this.getView());
			return;
		}
		// Shows one line per goods entry, covering those already warranted, newly created or
		// lacking a template.
		this.getView().showMessage(showMsg);
	}

	/**
	 * 处理Excel文件引入逻辑
	 */
    private void showImportForm() {
        // Opens the import dialog with this list's base bill type; BillFormId is always
        // ocpos_saleorder, even on the init list.
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("basebilltype", this.getBillTypeParameter());
        customParams.put("BillFormId", "ocpos_saleorder");
        FormShowParameter parameter = FormShowUtils.openNewForm("", "ocpos_importdata", ShowType.Modal, OperationStatus.ADDNEW, customParams);
        getView().showForm(parameter);
    }

	/**
	 * 打开配送调整页面前，对勾选的商品进行校验
	 *
	 * @param listSelectedRow 选中行对象
	 */
	private void showDeliveryChangeForm(ListSelectedRowCollection listSelectedRow) {
		// Collects the distinct delivery-detail (sub-entry) ids of the selected rows. A row
		// without one aborts the whole flow and names its bill number, and a repeated id is kept
		// only once.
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
		DynamicObjectCollection queryDelivery = SaleOrderHelper.queryDelivery(lstDetailId);
		// An empty id list counts as nothing found, so the dialog never opens without at least one
		// detail id.
		if(lstDetailId.isEmpty() || CollectionUtils.isEmpty(queryDelivery)){
			NotificationUtil.showDefaultTipNotify("未获取到配送明细信息。",this.getView());
			return;
		}
		// Each returned delivery is checked in turn, and the first one that fails names its bill
		// number and stops the flow. The comparison uses the absolute value, so a mustretqty of -2
		// passes while 0 fails.
		for(DynamicObject delivery: queryDelivery){
			String billNo = DynamicObjectUtils.getString(delivery, "billno");
			BigDecimal mustRetQty = DynamicObjectUtils.getBigDecimal(delivery, "goodsentryentity.mustretqty");
			boolean isDelivery = DynamicObjectUtils.getBoolean(delivery, "goodsentryentity.salesorderdelivery.deliverisdelivery");
			// isDelivery为真且mustRetQty不为0时继续校验下一条，否则弹出提示，且不执行下一步
			if(isDelivery && mustRetQty.abs().compareTo(BigDecimal.ZERO) != 0){
			    continue;
            }
			this.getView().showErrorNotification(String.format("订单号：%s，当前选择的商品已退或已转销完，无需进行配送调整。", billNo));
			return;
        }
		// 跳转配送调整界面
		Map<String, Object> customParams = new HashMap<>(0);
		// The dialog receives the list of detail ids, parentformtype "1" and the source entity. It
		// opens modally with a null status and calls back with ACTION_DISTRIBUTIONCHANGECLOSE when
		// closed.
		customParams.put("subEntryPrimaryKeyValue", lstDetailId);
		customParams.put("parentformtype", "1");
		customParams.put("EntityNumber", "ocpos_saleorder");
		FormShowParameter parameter = FormShowUtils.openNewForm("", "ocpos_distributionchange",
				ShowType.Modal,null,customParams);
		parameter.setShowTitle(true);
		parameter.setCloseCallBack(new CloseCallBack(this, ACTION_DISTRIBUTIONCHANGECLOSE));
		this.getView().showForm(parameter);
	}

	/**
	 * 生成电子保修要显示的信息，校验不符合未生成电子保修的情况（部分商品不一致）
	 *
	 * @param selectEntry 选中的单据
	 * @param goods 商品分录
	 * @param branchId 销售门店id
	 * @return 要显示的信息
	 */
	private String getShowMsg(DynamicObject selectEntry, DynamicObjectCollection goods, Long branchId) {
		StringBuilder stringBuilder = new StringBuilder();
		// Only non-booked entries are considered. Their primary keys are matched against
		// billentryid on existing ocpos_electwarranty records, loading only the billentryid and
		// goodsid fields.
		List<Long> entryId = goods.stream().filter(s -> !s.getBoolean("isbook"))// 只保留非预订商品
				.map(DynamicObjectUtils::getPkValue).collect(Collectors.toList());
		QFilter filter1 = new QFilter("billentryid", "in", entryId);
		DynamicObject[] electWarranty = BusinessDataServiceHelper.load("ocpos_electwarranty",
				String.join(",", "billentryid", "goodsid"), filter1.toArray());
		List<Long> electId = new ArrayList<>();
		// Each existing warranty adds an already-generated line to the message and marks its entry
		// id for exclusion.
		if (electWarranty != null && electWarranty.length > 0) {
			for (DynamicObject dynamicObject : electWarranty) {
				electId.add(dynamicObject.getLong("billentryid"));
				stringBuilder.append(dynamicObject.getDynamicObject("goodsid").getString("number"))
						.append(": 商品已生成电子保修单，请勿重复操作");
				stringBuilder.append("\r\n");
			}
		}
		// The ids that remain are entries without a warranty. For example, non-booked entries 1, 2
		// and 3 with a warranty on 2 leave 1 and 3 to generate.
		entryId.removeAll(electId);
		List<DynamicObject> unElects = goods.stream().filter(s -> entryId.contains(DynamicObjectUtils.getPkValue(s)))
				.collect(Collectors.toList());
		if (CollectionUtils.isEmpty(unElects)) {
			return stringBuilder.toString();
		}
		// Warranty modes are fetched once for the branch and all pending entries, and each entry
		// then builds its own warranty from them. A null build means no preset template, so that
		// entry is reported and not saved.
		DynamicObject[] electWarrantyModes = ElectWarrantyHelper.getElectWarrantyModes(branchId, unElects);
		for (DynamicObject elect : unElects) {
			DynamicObject warranty = ElectWarrantyHelper.buildElectWarranty(selectEntry, branchId, elect,
					electWarrantyModes);
			if (warranty != null) {
				SaveServiceHelper.save(new DynamicObject[] { warranty });
				stringBuilder.append(elect.getDynamicObject("goodsid").getString("number"))
						.append(": 商品成功生成电子保修单");
			} else {
				stringBuilder.append(elect.getDynamicObject("goodsid").getString("number"))
						.append(": 商品未预置电子保修的模板，无法生成电子保修单");
			}
			stringBuilder.append("\r\n");
		}
		return stringBuilder.toString();
	}

	/**
	 * 获取当前页面的单据类型参数，默认是零售开单类型
	 * @return 当前单据类型参数
	 */
	private long getBillTypeParameter() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = parameter.getCustomParams();
		// Falls back to the retail bill type id when the view has no basebilltype parameter, and
		// converts the value to long through CommonUtil.
		return CommonUtil.formatObejctToLong(customParams.getOrDefault("basebilltype", BillTypeEnum.RETAIL.getId()));
	}
}

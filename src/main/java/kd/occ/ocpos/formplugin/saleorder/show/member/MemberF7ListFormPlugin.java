/*
 * Drives a member picker list. The user types name, number, telephone or email criteria, and the
 * list reloads with a filter built from them plus the caller's split id and normal user status.
 * The chosen member, or one just registered, is then handed back to the calling form. The filter
 * lives in the qFilter field: getFilter rebuilds it and setFilter appends it on every list load,
 * so each search stores the filter first and then refreshes the view.
 */
package kd.occ.ocpos.formplugin.saleorder.show.member;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocdbd.common.enums.UserStatusEnum;
import kd.occ.ocpos.business.saleorder.SaleOrderMemberHelper;

/**
 * @Description: 会员选择列表
 *
 */
public class MemberF7ListFormPlugin extends AbstractListPlugin {

	/**
	 * Starts as a condition no row can satisfy, so the list stays empty until search criteria are
	 * entered.
	 */
	private QFilter qFilter = new QFilter("1", "=", -1);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "btn_register", "btnok", "btn_query" });
	}

	@Override
	public void click(EventObject e) {
		super.click(e);
		Control ctrl = (Control) e.getSource();
		String key = ctrl.getKey();

		switch (key) {
		case "btn_register":
			//从传参中获取必传参数
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			FormShowParameter param = FormShowUtils.openNewForm("", "ocpos_registermember",
					ShowType.Modal, null, customParams);
			// Tagging the callback with "register" lets closedCallBack recognise the registration
			// form's return among any other child forms.
			param.setCloseCallBack(new CloseCallBack(this, "register"));
			this.getView().showForm(param);
			break;
		//获取选择的用户信息
		case "btnok":
			ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
			// initMemberInfo reads the current selected row, so an empty selection is stopped here
			// with a tip instead of reaching it.
			if (CollectionUtils.isEmpty(selectedRows)) {
				NotificationUtil.showDefaultTipNotify("没有选中行", this.getView());
				return;
			}
			initMemberInfo();
			break;
		case "btn_query":
			// The filter must be stored before refresh, because refresh reloads the list through
			// setFilter, which reads this field.
			qFilter = getFilter();
			((IListView) this.getView()).refresh();
			break;
		}
	}

	/**
	 * 获取选中会员信息并返回父页面
	 */
	private void initMemberInfo() {
		ListSelectedRow row = ((IListView) this.getView()).getCurrentSelectedRowInfo();
		// 获取信息
		DynamicObject member = BusinessDataServiceHelper.loadSingleFromCache(row.getPrimaryKeyValue(), "ocdbd_user");
		Map<String, Object> returnValue = getReturnDataMap(member);

		this.getView().returnDataToParent(returnValue);
		this.getView().close();
	}

	/**
	 * 拼装返回值
	 */
	private Map<String, Object> getReturnDataMap(DynamicObject member) {
		// 获取会员id
		long memberId = DynamicObjectUtils.getPkValue(member);
		// The parent receives three keys: the member object, pointvalue looked up by the member's
		// id through SaleOrderMemberHelper, and amountvalue fixed at zero.
		Map<String, Object> returnValue = new HashMap<>(3);
		// 会员信息
		returnValue.put("member", member);
		// 积分
		returnValue.put("pointvalue", SaleOrderMemberHelper.getPointValue(memberId));
		// 储值
		returnValue.put("amountvalue", BigDecimal.ZERO);
		return returnValue;
	}

	/**
	 * 注册返回
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String action = e.getActionId();
		if (StringUtils.equals(action, "register")) {
			Object result = e.getReturnData();
			// An empty result means the registration form closed without registering, so this list
			// stays open. Otherwise the result is passed to this list's own parent unchanged.
			if (!ObjectUtils.isEmpty(result)) {
				this.getView().returnDataToParent(result);
				this.getView().close();
			}
		}
	}

	/**
	 * 输入条件过滤
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String fieldName = e.getProperty().getName();
		// An empty change set means nothing actually changed, so the list is not reloaded.
		if (e.getChangeSet().length <= 0) {
			return;
		}
		switch (fieldName) {
		case "name":
		case "number":
		case "telephone":
		case "email":
			qFilter = getFilter();
			((IListView) this.getView()).refresh();
			break;
		}
	}

	/**
	 * 组装过滤列表
	 */
	private QFilter getFilter() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object splitId = customParams.get("splitid");
		// The filter is rebuilt from scratch on every call so earlier criteria don't pile up, and
		// the field is overwritten as the filter is built.
		qFilter = new QFilter("splitid", "=", splitId);
		qFilter.and("userstatus", "=", UserStatusEnum.NORMAL.getValue());
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
		String name = DynamicObjectUtils.getString(dataEntity, "name");
		if (StringUtils.isNotBlank(name)) {
			qFilter = qFilter.and("name", "=", name);
		}
		String number = DynamicObjectUtils.getString(dataEntity, "number");
		if (StringUtils.isNotBlank(number)) {
			qFilter = qFilter.and("number", "=", number);
		}
		String telephone = DynamicObjectUtils.getString(dataEntity, "telephone");
		if (StringUtils.isNotBlank(telephone)) {
			// The telephone input is matched against the shortmobile field, not a field named
			// telephone.
			qFilter = qFilter.and("shortmobile", "=", telephone);
		}
		String email = DynamicObjectUtils.getString(dataEntity, "email");
		if (StringUtils.isNotBlank(email)) {
			qFilter = qFilter.and("email", "=", email);
		}
		//以上条件都为空，则返回1=-1
		if(!StringUtils.isNotBlank(name + number + telephone + email)) {
			NotificationUtil.showDefaultTipNotify("请输入过滤条件。", this.getView());
			return new QFilter("1", "=", -1);
		}
		return qFilter;
	}

	/**
	 * 过滤指定数据
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> fs = e.getCustomQFilters();
		// Runs on each list load, so the list always reflects the last filter stored by a search
		// button click or a field change.
		fs.add(qFilter);
	}

	@Override
	public String toString() {
		return "MemberF7ListFormPlugin{" + "qFilter=" + qFilter + '}';
	}
}

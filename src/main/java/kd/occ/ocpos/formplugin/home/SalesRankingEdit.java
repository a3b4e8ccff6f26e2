/*
 * Settings card for the sales ranking: on creation it preselects the first owned branch, then
 * embeds the ocpos_salesranking form into the "content" container, passing the current datarange,
 * orderby and branch ids that buildParam reads from the model. Every later field change rebuilds
 * those parameters and shows the embedded form again, so the detail follows the card's current
 * settings. The branch picker lists only the ids returned by OwnerUtil.getOwnerIds.
 */
package kd.occ.ocpos.formplugin.home;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.pluginnew.GridCardPlugin;
import kd.occ.ocpos.common.util.OwnerUtil;

/**
 * 销售排行设置页面
 */
public class SalesRankingEdit extends GridCardPlugin implements BeforeF7SelectListener {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 获取归属门店id
		List<Long> branchIds = OwnerUtil.getOwnerIds();
		// Only the first owned branch is preselected; with none the field stays empty and an empty
		// branch list is passed, which adds no branch condition in the detail query.
		if (!CollectionUtils.isEmpty(branchIds)) {
			Object[] basedataIds = new Object[]{branchIds.get(0)};
			this.getModel().setValue("branch", basedataIds);
		}
		// 打开页面销售排行详情
		FormShowParameter param = new FormShowParameter();
		param.setFormId("ocpos_salesranking");
		// Showing in a container with target key content places the detail form inside this card
		// instead of opening a separate window.
		param.getOpenStyle().setShowType(ShowType.InContainer);
		param.getOpenStyle().setTargetKey("content");
		// 设置入参
		Map<String, Object> result = buildParam();
		param.setCustomParams(result);
		this.getView().showForm(param);
	}

	/**
	 * 监听字段值改变事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Any property change, whether datarange, orderby or branch, repeats the creation sequence
		// so the embedded ranking is rebuilt with the new values.
		super.propertyChanged(e);
		// 打开页面销售排行详情
		FormShowParameter param = new FormShowParameter();
		param.setFormId("ocpos_salesranking");
		param.getOpenStyle().setShowType(ShowType.InContainer);
		param.getOpenStyle().setTargetKey("content");
		// 设置入参
		Map<String, Object> result = buildParam();
		param.setCustomParams(result);
		this.getView().showForm(param);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit bEdit = this.getView().getControl("branch");
		bEdit.addBeforeF7SelectListener(this);
	}

	private Map<String, Object> buildParam() {
		Map<String, Object> result = new HashMap<>();
		String datarange = this.getModel().getValue("datarange").toString();//时间范围
		DynamicObjectCollection branchs = this.getModel().getDataEntity().getDynamicObjectCollection("branch");
		List<String> branchList = new ArrayList<>();
		for (DynamicObject branch : branchs) {
			// Each entry of the multi-select branch field holds the chosen branch under
			// fbasedataid; its primary key is passed on as a string.
			branchList.add(branch.getDynamicObject("fbasedataid").getPkValue().toString());
		}
		String orderby = this.getModel().getValue("orderby").toString();//排序
		//封装入参
		result.put("datarange", datarange);
		result.put("orderby", orderby);
		result.put("branch", branchList);
		return result;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String fieldKey = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		// The branch F7 list is filtered to the owned branch ids, so only those branches can be
		// picked.
		QFilter qFilter = new QFilter("id", "in", OwnerUtil.getOwnerIds());
		if (fieldKey.equals("branch")) {
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}
}

/*
 * Shows a delivery summary: how many distinct goods and how many pieces the given sales order
 * delivery rows hold. The caller passes the delivery entry ids as custom parameter "id" and the
 * entity to query as "name". OK closes the form and returns its data entity, and Cancel closes it
 * and returns null.
 */
package kd.occ.ocpos.formplugin.inventory;

import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.pos.NotificationUtil;

/**
 * 可视化交货 插件类
 */
public class VisualiZationDeliveryFormEdit extends AbstractBillPlugIn {
	
	/**
	 * 先查询两个字段值排除重复值赋值 标签 品种，件数
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 获取指定主档单据id和实体
		List<Object> saleOrderSubEntryIds =
				(List<Object>) this.getView().getFormShowParameter().getCustomParam("id");
		// An empty id list only shows a tip; the query below still runs with that list.
		if (CollectionUtils.isEmpty(saleOrderSubEntryIds)) {
			NotificationUtil.showDefaultTipNotify("页面参数错误,请重新打开单据或联系管理员。", this.getView());
		}
		//根据id 查询销售订单交货分录表 商品id，和销量
		String entityName =  (String)this.getView().getFormShowParameter().getCustomParam("name");
		// 查询数据
		QFilter qFilter = new QFilter("goodsentryentity.salesorderdelivery.id", "in", saleOrderSubEntryIds);
		
		// getFilds aliases the nested fields, so the plain rows expose delivergoodsid and
		// deliversaleqty under those names.
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, getFilds(), qFilter.toArray(), null);
		
		// For example, rows (goods A, 2), (A, 3) and (B, 1) give 2 distinct goods and 6 pieces,
		// shown as 2种 and 6件.
		DynamicObjectCollection dynamicObjectCollection =
		ORM.create().toPlainDynamicObjectCollection(dataSet);
		//查询品种
		long goodNumber = dynamicObjectCollection.stream().map(s-> s.get("delivergoodsid")).distinct().count();
		//查询总数
		int saleQty = dynamicObjectCollection.stream().mapToInt(s->s.getInt("deliversaleqty")).sum();
		
		Label label = this.getView().getControl("species");  
		label.setText(Math.abs(goodNumber)+ "种");
		
		label = this.getView().getControl("number");  
		label.setText(Math.abs(saleQty) + "件");
	}


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        // Keys other than btnok and btncancel match no case and do nothing.
        switch (source.getKey()) {
            case "btnok":
                this.getView().returnDataToParent(this.getView().getModel().getDataEntity(true));
                this.getView().close();
                break;
            case "btncancel":
            	this.getView().returnDataToParent(null);
                this.getView().close();
                break;
        }
    }
    
    private String getFilds() {
		return String.join(",", "goodsentryentity.salesorderdelivery.delivergoodsid as delivergoodsid",
				"goodsentryentity.salesorderdelivery.deliversaleqty as deliversaleqty");
    }
    
}

/*
 * Disables the New button on the e-commerce config list whenever the list shows any row, so
 * another record can't be started from the list while one is shown.
 */
package kd.occ.ocpos.formplugin.olstore;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 插件描述:电商参数配置列表
 */
public class OlstoreConfigListPlugin extends AbstractListPlugin {
    @Override
    public void afterBindData(EventObject e) {
        BillList billList = this.getView().getControl("billlistap");
        // 获取列表中全部行数据集合
        ListSelectedRowCollection allRowCol = billList.getCurrentListAllRowCollection();
        // 如果列表中存在数据，则禁用新建按钮
        if (allRowCol.size() > 0) {
            this.getView().setEnable(Boolean.FALSE, "tblnew");
        }
        // An empty list leaves New as it is.
        super.afterBindData(e);
    }
}

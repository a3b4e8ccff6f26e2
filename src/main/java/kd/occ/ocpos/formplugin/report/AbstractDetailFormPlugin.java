/*
 * Base class for detail forms that fill the "entryentity" grid when a new form is created.
 * afterCreateNewData passes the form's custom parameters and the entry collection to
 * abstractInitDetail, which subclasses implement by appending rows, and then refreshes the grid.
 * It also builds a real-time inventory filter from those parameters and provides a loader for
 * im_inv_realbalance.
 */
package kd.occ.ocpos.formplugin.report;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractDetailFormPlugin extends AbstractFormPlugin {
    /**
     * Holds the concrete subclass's class name and is used as the algo key for DataSet queries.
     */
    public final String algoKey = this.getClass().getName();

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter param = getView().getFormShowParameter();
        // 获取分录数据
        DynamicObjectCollection record =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Subclasses add rows straight into this collection; the updateView call that follows is
        // what makes the grid show them.
        abstractInitDetail(param.getCustomParams(), record);
        getView().updateView("entryentity");
    }

    /**
     * Implementations get the same map returned by getCustomParams and append their rows to
     * record.
     */
    public abstract void abstractInitDetail(Map<String, Object> customsParams,
        DynamicObjectCollection record);

    /**
     * 根据传入参数获取实时库存信息
     * 
     * @param customsParams
     * @return
     */
    public DynamicObject[] getRealbalance(Map<String, Object> customsParams) {
        // Only the listed fields are loaded, so callers can read just id, lotnum, producedate,
        // expirydate, invtype, qty and unit.
        QFilter filter = getRealBalanceFilter(customsParams);
        return BusinessDataServiceHelper
            .load("im_inv_realbalance",
                "id,lotnum,producedate,expirydate,invtype,qty,unit",
                filter.toArray());
    }

    /**
     * 根据传入参数组装实时库存查询的过滤条件
     * 
     * @param customsParams
     * @return
     */
    public QFilter getRealBalanceFilter(Map<String, Object> customsParams) {
        // 设置传入的分组属性的过滤条件
        QFilter filter = new QFilter("org", QCP.equals, customsParams.get("org"));
        // Fourteen equality conditions are ANDed, one for each grouping key from org to unit2nd,
        // so a balance row matches only when all of them agree with the map's values.
        filter.and("warehouse", QCP.equals, customsParams.get("warehouse"));
        filter.and("location", QCP.equals, customsParams.get("location"));
        filter.and("ownertype", QCP.equals, customsParams.get("ownertype"));
        filter.and("owner", QCP.equals, customsParams.get("owner"));
        filter.and("keepertype", QCP.equals, customsParams.get("keepertype"));
        filter.and("keeper", QCP.equals, customsParams.get("keeper"));
        filter.and("project", QCP.equals, customsParams.get("project"));
        filter.and("material", QCP.equals, customsParams.get("material"));
        filter.and("invtype", QCP.equals, customsParams.get("invtype"));
        filter.and("invstatus", QCP.equals, customsParams.get("invstatus"));
        filter.and("baseunit", QCP.equals, customsParams.get("baseunit"));
        filter.and("unit", QCP.equals, customsParams.get("unit"));
        filter.and("unit2nd", QCP.equals, customsParams.get("unit2nd"));
        return filter;
    }

}

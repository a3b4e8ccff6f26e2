/*
 * Fills a list with enterprise names and tax numbers fetched from a remote title service and
 * selects a row when its panel is clicked. onDataLoad calls TitleServiceImpl.queryTitle in the
 * imc/sim service with a single empty-string argument and maps each returned object's name and
 * taxNo into a dataList row.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtListView;
import kd.occ.ocepfp.core.form.view.base.ListFormData;

public class PosEnterpriseNameListPlugin extends ExtListViewPlugin {

    /**
     * Names the same "dataList" entry that the rows are created in.
     */
    private static final String ticketentrys = "dataList";

    @Override
    public ListDataSet<DynamicObjectCollection> onDataLoad(LoadDataEvent event) {
        ListDataSet<DynamicObjectCollection> listDataSet = super.onDataLoad(event);
        DynamicObjectCollection dataObjects = new DynamicObjectCollection();
        JSONArray jsonArray = (JSONArray) DispatchServiceHelper.invokeBizService("imc", "sim", "TitleServiceImpl",
                "queryTitle", new Object[]{""});
        if(jsonArray!=null && jsonArray.size()>0){
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            jsonObject.get("taxNo");
            jsonObject.get("name");
            // Each JSON object becomes one row: "name" goes to name and "taxNo" to number.
            for (int i = 0; i < jsonArray.size(); i++) {
                // 创建实体分录动态对象
                DynamicObject dataObject = ((ListFormData) getBillData()).createNewEntryDynamicObject("dataList");
                JSONObject data = jsonArray.getJSONObject(i);
                dataObject.set("name", data.get("name"));
                dataObject.set("number", data.get("taxNo"));
                dataObjects.add(dataObject);
            }
        }
        // Rows are always replaced, with an empty collection when the service returns null or an
        // empty array.
        listDataSet.setRows(dataObjects);
        return listDataSet;
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "ticketpanel":
                ((ExtListView) this.getView()).setRowSelection(ticketentrys, event.getCurrentRow().getRow(), true);
                break;
        }
        super.onClick(event);
    }
}

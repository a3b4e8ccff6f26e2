/*
 * Lists every "ocdbd_rideclare" record as a rights row showing its picture and name. A click on
 * "preolinvitation" opens the "ocpos_ticketorder_pay" view in a new window. onDataLoad keeps the
 * base class's data set but always replaces its rows with the built collection.
 */
package kd.occ.ocpos.formplugin.olstore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtListView;
import kd.occ.ocepfp.core.form.view.base.ListFormData;

/**
 * 门店 领取权益
 */
public class PosReceiveMemberPlugin extends ExtListViewPlugin {
    private static final String rightsentrys = "rightslist";
    private static Log logger = LogFactory.getLog(PosReceiveMemberPlugin.class);

    @Override
      public ListDataSet<DynamicObjectCollection> onDataLoad(LoadDataEvent e) {
        ListDataSet<DynamicObjectCollection> listData =  super.onDataLoad(e);
        DynamicObjectCollection entryList = new DynamicObjectCollection();

        // Collects the name of every field in the entity's metadata, so that load returns all
        // fields of each record.
        MainEntityType entityType= MetadataServiceHelper.getDataEntityType("ocdbd_rideclare");
        Object[] fieldKeys = entityType.getAllFields().values().stream().map(IMetadata::getName).toArray();
        // An empty QFilter array applies no condition, so every record of the entity is loaded.
        DynamicObject[] dynamicObjects= BusinessDataServiceHelper.load("ocdbd_rideclare", StringUtils.join(fieldKeys, ','), new QFilter[0]);
        for(DynamicObject item : dynamicObjects) {
            DynamicObject entry = ((ListFormData)getBillData()).createNewEntryDynamicObject(rightsentrys);
            // The row id is the record's "number" value, not its primary key.
            entry.set("id", item.getString("number"));
            // The picture URL is the file server URL followed directly by the stored picture
            // value.
            entry.set("picture", PictureUtil.getFileServerUrl()+item.get("picture"));
            entry.set("name", item.get("name"));
            entryList.add(entry);
        }
        // Rows are replaced even when nothing was loaded, so the list is then empty rather than
        // showing base-class rows.
        listData.setRows(entryList);

        return listData;
    }

    @Override
    protected void onClick(ClickEvent evt) {
        String key = evt.getId();
        switch (key) {
            case "preolinvitation"://在线预约
                OpenParam openParam =new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setViewId("ocpos_ticketorder_pay");

                ((ExtListView)getView()).showView(openParam);
                break;
        }
        // The base handler runs for every click, whether or not the key matched.
        super.onClick(evt);
    }
}

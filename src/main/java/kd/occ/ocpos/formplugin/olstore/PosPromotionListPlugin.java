/*
 * Builds the store's promotion list from all promotions and opens a promotion's detail view when
 * its panel is clicked. onDataLoad lets the base class build the data set, then replaces its rows
 * with entries from getPromotionList. It also shows either the list scroller or the empty-state
 * panel, depending on whether any entry exists. onClick reads the selected rows of the same
 * "promotionlist" entry that getPromotionList fills, so clicks work on the rows loaded earlier.
 */
package kd.occ.ocpos.formplugin.olstore;

import java.text.SimpleDateFormat;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtListView;
import kd.occ.ocepfp.core.form.view.base.ListFormData;
import kd.occ.ocpos.business.promotion.PromotionHelper;
import kd.occ.ocpos.common.util.OlstoreUtil;

/**
 * 促销活动列表
 */
public class PosPromotionListPlugin extends ExtListViewPlugin {
    private static final String cid_promotionlist = "promotionlist";
    private static final String cid_promotionpic = "promotionpic";
    private static final String cid_promotionname = "promotionname";
    private static final String cid_starttime = "promotionstarttime";
    private static final String cid_endtime = "promotionendtime";
    private static final String cid_promotionid = "promotionid";

    @Override
    public ListDataSet<DynamicObjectCollection> onDataLoad(LoadDataEvent e) {
        ListDataSet<DynamicObjectCollection> listData=  super.onDataLoad(e);

        // 获取当前门店ID
        long currentStoreId = OlstoreUtil.getStoreId(e);

        DynamicObjectCollection coll=  getPromotionList(currentStoreId);
        // When no promotion comes back, listData keeps the rows the base class produced; only the
        // two panels are switched.
        if(coll!=null&&coll.size()>0){
            listData.setRows(coll);
            ((ExtListView)view).hide("promotionList_scroller", false);
            ((ExtListView)view).hide("promotion_none_panel", true);
        }else{
            ((ExtListView)view).hide("promotionList_scroller", true);
            ((ExtListView)view).hide("promotion_none_panel", false);
        }
        return listData;
    }

    /**
     * One entry per promotion from PromotionHelper.getAllPromotionList. The result is empty, never
     * null, when there are no promotions.
     */
    private DynamicObjectCollection getPromotionList(long storeId) {
        // Start and end times keep only the date part, so a promotion starting at some hour of a
        // day shows just that day as yyyy-MM-dd.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObjectCollection entryList = new DynamicObjectCollection();
        DynamicObjectCollection promotionList = PromotionHelper.getAllPromotionList();
        if(promotionList !=null && promotionList.size()>0){
            for(DynamicObject promotion : promotionList) {
                DynamicObject entry = ((ListFormData)getBillData()).createNewEntryDynamicObject(cid_promotionlist);
                // The same promotion id is stored in both "id" and "promotionid"; onClick reads
                // "promotionid" to open the detail view.
                entry.set("id", promotion.get("id"));
                entry.set(cid_promotionid, promotion.get("id"));
                entry.set(cid_promotionpic, promotion.getString("subjectpic"));
                entry.set(cid_promotionname, promotion.get("name"));
                entry.set(cid_starttime, sdf.format(promotion.getDate("starttime")));
                entry.set(cid_endtime, sdf.format(promotion.getDate("endtime")));
                entryList.add(entry);
            }
        }

        return entryList;
    }

    @Override
    protected void onClick(ClickEvent evt) {
        String key = evt.getId();
        List<SelectedRow> selectRows = evt.getSelections(cid_promotionlist);//选中的行
        // Maps the selected row indexes back to the entry objects built in getPromotionList.
        List<DynamicObject> selectEntrys = ((ListFormData)getBillData()).getEntryRowData(cid_promotionlist, selectRows);

        switch (key) {
            case "promotionpanel"://促销列表

                if(selectEntrys!=null&&selectEntrys.size()>0){
                    OpenParam openParam =new OpenParam();
                    // Only the first selected row is used, and its id is handed to the detail view
                    // as the "promotionid" custom parameter.
                    String promotionId= selectEntrys.get(0).getString(cid_promotionid);
                    openParam.addCustomParam("promotionid", promotionId);
                    openParam.setViewId("ocpos_promotion_info");
                    openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                    ((ExtListView)view).showView(openParam);
                }
                break;
        }
        // The base handler runs for every click, including keys the switch ignores.
        super.onClick(evt);
    }
}

/*
 * Lists the logged-in member's point records and lets the member filter them by point type.
 * initView builds the tab bar: an "All" tab with value "0", and one tab per enabled point type
 * labelled with that type's total. afterBindData then sets the overall total, loads every record
 * and marks "All" active. A tab click clears the entry rows and reloads them for the chosen type.
 * getPointList fills the rows and shows either the list or the empty-state picture and tip.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;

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
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocdbd.common.mempoint.PointDetailVO;
import kd.occ.ocepfp.common.util.CollectionUtil;
import kd.occ.ocepfp.core.form.control.controls.SwitchTabBar;
import kd.occ.ocepfp.core.form.control.controls.SwitchTabBarItem;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.InitViewEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.business.olstore.OlstoreMemberHelper;

/**
 * 积分明细列表
 */
public class PosPointListPlugin extends ExtBillViewPlugin {
    protected static Log logger = LogFactory.getLog(PosPointListPlugin.class);
    /**
     * Key of the entry that holds one row per point record.
     */
    private static final String pointentrys = "pointlist";
    /**
     * Serves as the key of the tab bar control, the key of the field that holds the selected tab
     * value, and the click event id sent when a tab is chosen.
     */
    private static final String pointtypelist = "pointtypelist";

    @Override
    public void afterBindData(LoadDataEvent event) {
        //前端上下文ID
        long memberId = ((ExtBillView)this.view).getExtCtx().getMemberId();
        // A null type id asks for the member's total across all point types.
        BigDecimal pointValue = OlstoreMemberHelper.getMemberPoint(String.valueOf(memberId), null);
        logger.info("积分明细列表  会员memberId："+memberId+",积分总数pointValue："+pointValue);

        //积分流水查询
        getPointList(memberId, null);
        billData.updateValue("pointnumber" , pointValue);

        //默认积分类型列表active
        billData.updateValue(pointtypelist ,"0");
        ((ExtBillView)this.view).setActiveByValue(pointtypelist ,"0");

    }

    @Override
    public boolean initView(InitViewEvent initViewEvent) {
        //前端上下文ID
        long memberId = ((ExtBillView)this.view).getExtCtx().getMemberId();

        //积分类型
        DynamicObject[] pointTypes = queryPointType();

        // 遍历数据 生成不同的切换按钮
        SwitchTabBar pointTypeList = (SwitchTabBar)((ExtBillView)this.getView()).getControl(pointtypelist);

        // The "All" tab has id "0" and the numeric value 0, while the type tabs use their entity
        // id as a string for both.
        SwitchTabBarItem switchTabBarItem = new SwitchTabBarItem();
        switchTabBarItem.setId("0");
        switchTabBarItem.setValue(0);
        switchTabBarItem.setName("全部");
        switchTabBarItem.setActive(true);
        pointTypeList.addChild(switchTabBarItem);


        // Makes one point-total query per enabled type. For example, a type named "Gift" with 120
        // points gets the label "Gift（120）".
        for (DynamicObject pointType : pointTypes) {
            Long id = pointType.getLong("id");
            String name = pointType.getString("name");

            //积分总数
            BigDecimal pointValue = OlstoreMemberHelper.getMemberPoint(String.valueOf(memberId), id);
            logger.info("积分明细列表  会员memberId："+memberId+",积分类型："+name+",积分总数pointValue："+pointValue);

            SwitchTabBarItem switchTab = new SwitchTabBarItem();
            switchTab.setId(String.valueOf(id));
            switchTab.setValue(String.valueOf(id));
            switchTab.setName(name+ "（" + pointValue + "）");
            pointTypeList.addChild(switchTab);
        }
        return false;
    }

    /**
     * Builds the signed quantity shown in a row. For example, change sign "A" with quantity 5
     * gives "+5", and any other sign with 5 gives "-5".
     */
    private String getPointName(PointDetailVO pointDetailVO) {
        //获取积分名
        StringBuilder sb = new StringBuilder();
        if (pointDetailVO.getChangeSign().equals("A")) {
            sb.append('+');
        } else {
            sb.append('-');
        }
        sb.append(pointDetailVO.getQty());
        return sb.toString();
    }


    /**
     *  积分类型
     * @return
     */
    private DynamicObject[] queryPointType() {
        // Only point types whose enable flag equals the ENABLE value become tabs.
        QFilter filter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        MainEntityType type = MetadataServiceHelper.getDataEntityType("ocdbd_mpointtype");
        // Takes every field name declared in the entity's metadata, so the loaded objects carry
        // all fields, joined with commas as the select list.
        Object[] fieldKeys = type.getAllFields().values().stream().map(IMetadata::getName).toArray();
        return BusinessDataServiceHelper.load("ocdbd_mpointtype", StringUtils.join(fieldKeys, ','), filter.toArray());
    }


    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();

        //前端上下文ID
        long memberId = ((ExtBillView)this.view).getExtCtx().getMemberId();

        switch (eventId){
            //切换积分类型
            case pointtypelist:
                // Reads the value of the chosen tab. Choosing "All" passes 0 as the type id here,
                // while the first load passed null.
                String pointTypeId = event.getBillData().getString(pointtypelist);
                updatePointList(memberId, Long.parseLong(pointTypeId));

                ((ExtBillView)this.view).setActiveByValue(pointtypelist ,pointTypeId);
                break;

        }
        super.onClick(event);
    }


    private void updatePointList(Long memberId, Long pointTypeId) {
        DynamicObjectCollection entryRowData = billData.getEntryRowData(pointentrys);
        // Always deletes row 0; the loop stops only when those deletions empty this same
        // collection.
        while(CollectionUtil.isNotNull(entryRowData)){
            billData.delEntryRow(pointentrys ,0);
        }
        getPointList(memberId, pointTypeId);
    }


    private void getPointList(Long memberId, Long pointTypeId){
        //积分流水查询,page=1,limit=1000
        logger.info("积分流水查询Page,参数memberId："+memberId+",pointTypeId："+pointTypeId);
        // Asks for page 1 with a limit of 1000, so a member with more records sees only the first
        // 1000.
        JSONObject result = OlstoreMemberHelper.queryPointList(memberId, 1,1000, pointTypeId);
        logger.info("积分流水查询Page,result"+JSONObject.toJSONString(result));
        // On a null result, a message is shown and the rows and panel visibility stay as they
        // were.
        if(result == null){
            ((ExtBillView)this.view).showMessage("积分流水查询异常：result is null");
            return;
        }
        //查询成功
        Integer code = result.getInteger("code");
        // Code 0 means success; the records are in the "data" array.
        if(code == 0){
            List<PointDetailVO> pointDetailVOList = JSON.parseArray(result.getJSONArray("data").toJSONString(), PointDetailVO.class);

            for(PointDetailVO pointDetailVO : pointDetailVOList){
                //积分流水明细
                DynamicObject dataObject = billData.createNewEntryDynamicObject(pointentrys);
                //积分流水类型名称
                dataObject.set("name", OlstoreMemberHelper.queryPointBizTypeNameById(pointDetailVO.getPointBizTypeId()));
                //单据号
                dataObject.set("billno", pointDetailVO.getBillNo());
                //发生数量
                dataObject.set("point", getPointName(pointDetailVO));
                //积分生效时间
                dataObject.set("transactiontime", pointDetailVO.getTransactionTime());
                billData.addEntryRow(pointentrys, dataObject);
            }

            // With no records, the entry is hidden and the "nonepic" picture and "nonetip" text
            // are shown; with records, it is the other way round.
            boolean isHaveData = pointDetailVOList.size() > 0;
            ((ExtBillView)this.view).hide(pointentrys, !isHaveData);
            ((ExtBillView)this.view).hide("nonepic", isHaveData);
            ((ExtBillView)this.view).hide("nonetip", isHaveData);

        }else{
            //查询失败，提示失败原因
            String message = result.getString("message");
            ((ExtBillView)this.view).showMessage(message);
        }
    }

}

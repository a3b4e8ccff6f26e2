/*
 * Fills a mobile bill view for an electronic warranty. onDataLoad reads a warranty id from the
 * custom parameters, loads that warranty record, and copies formatted fields into the view's data
 * object: period, dates, in- or out-of-warranty state, seller, store, customer, product and
 * amounts. Warranty cards and their sub-entries are flattened into rows of the contentList entry,
 * with each card's name shown only on that card's first row. Two private helpers turn dates into
 * yyyy-MM-dd text and period codes into Chinese labels. When no warranty is found, the view shows
 * a message instead.
 */
package kd.occ.ocpos.formplugin.olstore;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

/**
 *@Description  电子保修单表单插件
 **/
public class WarrantyMobPlugin  extends ExtBillViewPlugin {

    private static Log logger = LogFactory.getLog(WarrantyMobPlugin.class);

    /**
     * 初始化数据
     *
     * @param event
     */
    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        // Starts from the base plugin's loaded data, so only the fields set below are overwritten;
        // this same object is returned at the end.
        DynamicObject data = super.onDataLoad(event);
        // The id arrives as text in the custom parameters and is parsed to a long for loadSingle
        // on the ocpos_electwarranty entity.
        String warrantyId = event.getCustomParam().getString("warranty_id");
        //查询电子保修单数据
        DynamicObject warrantyInfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(warrantyId),"ocpos_electwarranty");
        if(warrantyInfo != null){
            //保修周期
            data.set("period",getWarrantyPeriod(warrantyInfo.getString("warrantyperiod")));

            //生效时间
            data.set("effectivedate",changeDateFormat(warrantyInfo.getDate("effecttime")));

            //截止日期
            Date predictTime =DynamicObjectUtils.getDate(warrantyInfo,"predicttime");
            data.set("cuttime",changeDateFormat(predictTime));

            //状态
            Date nowTime = new Date();
            // The comparison is inclusive: a deadline equal to the current instant still counts as
            // 保内. With no deadline, the state field is left untouched.
            if(predictTime != null && nowTime.compareTo(predictTime) <= 0){
                //当前时间不晚于截止时间--->保内
                data.set("state","保内");
            }else if(predictTime != null){
                //否则---->保外；无截止日期不显示状态
                data.set("state","保外");
            }

            //销售员
            DynamicObject saler = DynamicObjectUtil.getDynamicObject(warrantyInfo, "saler");
            if(saler != null){
                // Only the linked system user's name is shown, so both the seller and its sysuser
                // must be present before anything is set.
                DynamicObject sysuser = saler.getDynamicObject("sysuser");
                if(sysuser != null){
                    data.set("saler",saler.getDynamicObject("sysuser").getString("name"));
                }
            }
            //销售部门
            DynamicObject saledepartment = DynamicObjectUtil.getDynamicObject(warrantyInfo, "saledepartment");
            if(saledepartment != null){
                data.set("saledepartment",saledepartment.getString("name"));
            }

            //门店
            DynamicObject salebranchid = DynamicObjectUtil.getDynamicObject(warrantyInfo, "salebranchid");
            if(salebranchid != null){
                data.set("store",DynamicObjectUtil.getString(salebranchid,"name"));
            }

            //订单号
            data.set("ordernum",DynamicObjectUtil.getString(warrantyInfo,"billno"));

            //客户名称
            data.set("name",DynamicObjectUtil.getString(warrantyInfo,"customername"));

            //客户电话
            data.set("telephone",DynamicObjectUtil.getString(warrantyInfo,"customerphone"));

            //客户地址
            data.set("address",DynamicObjectUtil.getString(warrantyInfo,"fulladdress"));

            //备注
            data.set("note",StringUtils.isBlank(DynamicObjectUtil.getString(warrantyInfo,"content")) ? "" :DynamicObjectUtil.getString(warrantyInfo,"content"));

            //售出商品
            BigDecimal saleQty = DynamicObjectUtil.getBigDecimal(warrantyInfo, "saleqty");
            data.set("productinfo",DynamicObjectUtil.getDynamicObject(warrantyInfo,"goodsid").getString("name"));
            //数量
            data.set("qty",saleQty.setScale(2, RoundingMode.HALF_UP));

            //发票类型
            DynamicObject invtype = DynamicObjectUtil.getDynamicObject(warrantyInfo, "invtype");
            if(invtype != null){
                data.set("invtype",DynamicObjectUtil.getString(invtype,"name"));
            }

            //总金额
            data.set("totalamount",DynamicObjectUtil.getBigDecimal(warrantyInfo, "balamount").setScale(2, RoundingMode.DOWN));

            //地区
            data.set("district","中国大陆");

            //保修卡处理
            DynamicObjectCollection themes = warrantyInfo.getDynamicObjectCollection("entryentity");
            // index counts every row added across all cards. When hide is called, it therefore
            // equals the zero-based position of the current row among the rows this loop adds.
            int index = 0;
            // An empty or missing card collection hides the whole contentList instead of showing
            // an empty list.
            if(!CollectionUtils.isEmpty(themes)){
                for(DynamicObject theme : themes){
                    // This flag is reset for each card, so the first sub-entry of every card keeps
                    // its card name visible.
                    boolean isHiddenTheme = false;
                    //保修卡
                    String scheme = DynamicObjectUtil.getString(theme,"scheme");
                    DynamicObjectCollection contents = theme.getDynamicObjectCollection("subentryentity");
                    for(DynamicObject content : contents){
                        //保修卡标题
                        String electtitle = DynamicObjectUtil.getString(content,"electtitle");
                        //保修卡内容
                        String elecContent = DynamicObjectUtil.getString(content,"schemecontent");

                        // Each sub-entry becomes its own row and repeats the card name in
                        // warrantycard. The hide step, not the data, decides where that name is
                        // visible.
                        DynamicObject dataObject = ((BillFormData) getBillData()).createNewEntryDynamicObject("contentList");
                        dataObject.set("warrantycard", scheme);
                        dataObject.set("title", electtitle);
                        dataObject.set("content", elecContent);
                        ((BillFormData) getBillData()).addEntryRow("contentList", dataObject);
                        // 同一保修卡只在第一行显示卡名
                        if(!isHiddenTheme){
                            isHiddenTheme = true;
                            index ++;
                        }else{
                            ((ExtBillView) view).hide("warrantycard", true,index);
                            index ++;
                        }
                    }
                }
            }else{
                ((ExtBillView) view).hide("contentList", true);
            }
        }else{
            ((ExtBillView)view).showMessage("该商品没有电子保修单");
        }

        return data;
    }

    /**
     * 格式化日期，无日期为空串
     */
    private String changeDateFormat(Date sourceDate){
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared, since
        // that class is not thread-safe. A null date becomes an empty string rather than text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sourceDate == null ? "" : sdf.format(sourceDate);
    }

    /**
     * 保修周期 1：1个月 3：3个月 6：半年 12：一年 24：两年
     */
    private String getWarrantyPeriod(String type){
        String result = null;
        // Codes are month counts, so "12" gives 一年. Any other code matches no case, and the method
        // returns null, so the period field is set to null.
        switch (type){
            case "1":
                result = "一个月";
                break;
            case "3":
                result = "三个月";
                break;
            case "6":
                result = "半年";
                break;
            case "12":
                result = "一年";
                break;
            case "24":
                result = "两年";
                break;
        }

        return result;
    }
}

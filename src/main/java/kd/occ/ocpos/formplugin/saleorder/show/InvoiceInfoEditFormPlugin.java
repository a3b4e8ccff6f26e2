/*
 * Edits invoice header data in a popup. Fields start from the caller's custom parameters. Typing
 * an enterprise name looks up matching invoice titles through the imc/sim TitleServiceImpl service
 * and offers them in a combo. Picking a combo item copies that title's tax number, name, address
 * and phone into the form. The looked-up titles are kept as JSON in the page cache, and each combo
 * value is the title's index in that array, so the combo and the cache must come from the same
 * lookup. btnok returns the whole data entity to the parent and closes.
 */
package kd.occ.ocpos.formplugin.saleorder.show;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocpos.common.util.CommonUtil;

public class InvoiceInfoEditFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        //数据初始化
        initBaseData(parameter);
    }

    /**
     * Missing openquotype defaults to "B" and missing invoicetype to "026"; every other field
     * takes the parameter value as given.
     */
    private void initBaseData(FormShowParameter parameter) {
        //发票抬头类型
        this.getModel().setValue("openquotype",StringUtils.isEmpty(parameter.getCustomParam("openquotype"))?"B":parameter.getCustomParam("openquotype"));
        //姓名
        this.getModel().setValue("name",parameter.getCustomParam("name"));
        //手机号
        this.getModel().setValue("phonenumber",parameter.getCustomParam("phonenumber"));
        //发票类型
        this.getModel().setValue("invoicetype",StringUtils.isEmpty(parameter.getCustomParam("invoicetype"))?"026":parameter.getCustomParam("invoicetype"));
        //电子邮箱
        this.getModel().setValue("email",parameter.getCustomParam("email"));
        //企业名称
        this.getModel().setValue("enterprisename",parameter.getCustomParam("enterprisename"));
        //企业税号
        this.getModel().setValue("taxnumber",parameter.getCustomParam("taxnumber"));
        //企业地址
        this.getModel().setValue("enterpriseaddr",parameter.getCustomParam("enterpriseaddr"));
        //企业电话
        this.getModel().setValue("enterprisetel",parameter.getCustomParam("enterprisetel"));
        //开户行
        this.getModel().setValue("bank",parameter.getCustomParam("bank"));
        //银行账号
        this.getModel().setValue("bankaccount",parameter.getCustomParam("bankaccount"));
        //电话
        this.getModel().setValue("enterprisephone",parameter.getCustomParam("enterprisephone"));
        //企业邮箱
        this.getModel().setValue("enterpriseemail",parameter.getCustomParam("enterpriseemail"));

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Button btnOk = this.getView().getControl("btnok");

        btnOk.addClickListener(this);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();

        if (changeSet == null || changeSet.length <= 0) {
            return;
        }

        // Only the first change in the change set is handled.
        ChangeData changeData = changeSet[0];

        if (CommonUtil.checkChanged(changeData)) {
            return;
        }

        JSONArray jsonArray = new JSONArray();

        String key = e.getProperty().getName();
        switch (key) {
            case "enterprisename":
                //查询开票抬头
                Object newValue = changeData.getNewValue();
                // The service returns a JSON array of titles for the typed name. Each item's name
                // and taxNo form the label of a combo item whose value is its index as a string,
                // so the second title gets "1".
                jsonArray = (JSONArray)DispatchServiceHelper.invokeBizService("imc", "sim", "TitleServiceImpl", "queryTitle", new Object[]{newValue});
                ComboEdit comboEdit = this.getControl("enterprisenamelist");
                List<ComboItem> comboItems = new ArrayList<>();
                if(jsonArray != null && jsonArray.size() > 0) {
                    for(int i = 0; i < jsonArray.size(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String name = jsonObject.getString("name");
                        String taxNo = jsonObject.getString("taxNo");
                        comboItems.add(new ComboItem(new LocaleString(name + " " + taxNo), i + ""));
                    }
                    comboEdit.setComboItems(comboItems);

                    // The array is cached so that choosing from enterprisenamelist can read the
                    // full title again, including address and phone.
                    getPageCache().put("enterpriseNameListCache", JSONObject.toJSONString(jsonArray));
                }else {
                    // No titles found: the combo is emptied and the dependent fields are cleared
                    // in init mode, so these changes don't re-enter propertyChanged.
                    comboEdit.setComboItems(comboItems);
                    this.getModel().beginInit();
                    this.getModel().setValue("taxnumber","");
                    this.getModel().setValue("enterpriseaddr","");
                    this.getModel().setValue("enterprisetel","");
                    this.getModel().endInit();
                }
                break;
            case "enterprisenamelist":
                //选中抬头数据自动填充
                String cacheJsonStr = getPageCache().get("enterpriseNameListCache");
                if(!StringUtils.isEmpty(cacheJsonStr)) {
                    // The selected combo value is turned into an int and used as the index into
                    // the cached array, matching the index values built during the lookup.
                    int selectIndex = CommonUtil.formatObjectToInt(this.getModel().getValue("enterprisenamelist"));
                    jsonArray = JSONArray.parseArray(cacheJsonStr);

                    if(jsonArray != null && jsonArray.size() > 0) {
                        JSONObject jsonObject = jsonArray.getJSONObject(selectIndex);
                        this.getModel().beginInit();
                        this.getModel().setValue("taxnumber",jsonObject.get("taxNo"));
                        // Setting enterprisename here happens in init mode, so it does not start a
                        // new title lookup.
                        this.getModel().setValue("enterprisename",jsonObject.get("name"));
                        this.getModel().setValue("enterpriseaddr",jsonObject.get("address"));
                        this.getModel().setValue("enterprisetel",jsonObject.get("phone"));
                        this.getModel().endInit();
                    }
                }else {
                    // Without a cached list there is nothing to pick from, so the combo and the
                    // dependent fields are cleared.
                    ComboEdit comboEdit1 = this.getControl("enterprisenamelist");
                    List<ComboItem> comboItems1 = new ArrayList<>();
                    comboEdit1.setComboItems(comboItems1);

                    this.getModel().beginInit();
                    this.getModel().setValue("taxnumber","");
                    this.getModel().setValue("enterpriseaddr","");
                    this.getModel().setValue("enterprisetel","");
                    this.getModel().endInit();
                }
                // The view is refreshed because the values were set in init mode.
                this.getView().updateView();

                break;
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);

        Control ctrl = (Control)e.getSource();
        if (StringUtils.equals(ctrl.getKey(), "btnok")) {
            // The whole form entity is returned, not only selected fields, so the parent reads
            // each field by its key.
            DynamicObject invoiceInfo =this.getModel().getDataEntity(true);
            if (invoiceInfo != null) {
                this.getView().returnDataToParent(invoiceInfo);
            }

            this.getView().close();
        }
    }
}

/*
 * Fills a confirmation view from the custom parameters passed to it, then either submits the
 * invoice application or sends the user back to edit. afterDataLoad copies each parameter into
 * billData and hides any field whose parameter is blank; the two type codes are stored as display
 * names through the enum getName lookups. On "submit", onClick reads the same fields back and
 * turns the two names into codes with getValue. It then loads the order for billId and passes the
 * order and the entity to SaleOrderDBHelper.applyInvoiceInfo. Both buttons open a follow-up view
 * in a new window that receives only billId as a string.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.SimpleMap;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocpos.business.saleorder.SaleOrderDBHelper;
import kd.occ.ocpos.common.entity.InvoiceInfoEntity;
import kd.occ.ocpos.common.enums.InvoiceTypeEnum;
import kd.occ.ocpos.common.enums.OpenQuoTypeEnum;

import org.apache.commons.lang.StringUtils;

/**
 * 开发票提交
 */

public class PosInvoiceConfirmPlugin extends ExtBillViewPlugin {

    protected static Log logger = LogFactory.getLog(PosInvoiceConfirmPlugin.class);

    /**
     * Every field follows one rule: a non-blank parameter shows the field and writes the value,
     * while a blank or missing one hides the field and writes nothing. For example, an empty
     * taxnumber hides the tax number field, and name stays visible if it was given.
     */
    @Override
    public void afterDataLoad(LoadDataEvent event) {
        SimpleMap<String, Object> customParam = event.getCustomParam();
        String billId = customParam.getString("billId");
        String invoicetype = customParam.getString("invoicetype");
        String openquotype = customParam.getString("openquotype");
        String name = customParam.getString("name");
        String phonenumber = customParam.getString("phonenumber");
        String email = customParam.getString("email");
        String enterprisename = customParam.getString("enterprisename");
        String taxnumber = customParam.getString("taxnumber");
        String bank = customParam.getString("bank");
        String bankaccount = customParam.getString("bankaccount");
        String enterprisetel = customParam.getString("enterprisetel");
        String enterpriseaddr = customParam.getString("enterpriseaddr");
        String enterprisephone = customParam.getString("enterprisephone");
        String enterpriseemail = customParam.getString("enterpriseemail");

        // billId is written even when blank, because onClick reads it back with getLong for both
        // buttons; it is the only link from this view to the order.
        billData.updateValue("billId", billId);

        if (StringUtils.isNotBlank(invoicetype)) {
            view.hide("invoicetype", false);
            // The field holds the display name, not the code, so onClick converts it back with
            // InvoiceTypeEnum.getValue before submitting.
            billData.updateValue("invoicetype", InvoiceTypeEnum.getName(invoicetype));
        } else {
            view.hide("invoicetype", true);

        }
        if (StringUtils.isNotBlank(openquotype)) {
            view.hide("openquotype", false);
            // The field is stored as a name here and mapped back with OpenQuoTypeEnum.getValue on
            // submit.
            billData.updateValue("openquotype", OpenQuoTypeEnum.getName(openquotype));
        } else {
            view.hide("openquotype", true);
        }
        if (StringUtils.isNotBlank(name)) {
            view.hide("name", false);
            billData.updateValue("name", name);
        } else {
            view.hide("name", true);
        }
        if (StringUtils.isNotBlank(phonenumber)) {
            view.hide("phonenumber", false);
            billData.updateValue("phonenumber", phonenumber);
        } else {
            view.hide("phonenumber", true);
        }
        if (StringUtils.isNotBlank(email)) {
            view.hide("email", false);
            billData.updateValue("email", email);
        } else {
            view.hide("email", true);
        }
        if (StringUtils.isNotBlank(enterprisename)) {
            view.hide("enterprisename", false);
            billData.updateValue("enterprisename", enterprisename);
        } else {
            view.hide("enterprisename", true);
        }
        if (StringUtils.isNotBlank(taxnumber)) {
            view.hide("taxnumber", false);
            billData.updateValue("taxnumber", taxnumber);
        } else {
            view.hide("taxnumber", true);
        }
        if (StringUtils.isNotBlank(bank)) {
            view.hide("bank", false);
            billData.updateValue("bank", bank);
        } else {
            view.hide("bank", true);
        }
        if (StringUtils.isNotBlank(bankaccount)) {
            view.hide("bankaccount", false);
            billData.updateValue("bankaccount", bankaccount);
        } else {
            view.hide("bankaccount", true);
        }
        if (StringUtils.isNotBlank(enterpriseaddr)) {
            view.hide("enterpriseaddr", false);
            billData.updateValue("enterpriseaddr", enterpriseaddr);
        } else {
            view.hide("enterpriseaddr", true);
        }
        if (StringUtils.isNotBlank(enterprisephone)) {
            view.hide("enterprisephone", false);
            billData.updateValue("enterprisephone", enterprisephone);
        } else {
            view.hide("enterprisephone", true);
        }
        if (StringUtils.isNotBlank(enterpriseemail)) {
            view.hide("enterpriseemail", false);
            billData.updateValue("enterpriseemail", enterpriseemail);
        } else {
            view.hide("enterpriseemail", true);
        }
        if (StringUtils.isNotBlank(enterprisetel)) {
            view.hide("enterprisetel", false);
            billData.updateValue("enterprisetel", enterprisetel);
        } else {
            view.hide("enterprisetel", true);
        }


    }

    @Override
    protected void onClick(ClickEvent evt) {
        // billId is read before the switch so both branches pass the same order id on; the value
        // comes from the billData field set in afterDataLoad.
        long billId = billData.getLong("billId");
        // Button ids are compared in lower case, so "Submit" and "submit" both match; any other id
        // skips both cases and only reaches super.onClick.
        switch (evt.getId().toLowerCase()) {
            case "submit": {//提交申请
                // Hidden fields are read as well; they hold whatever billData already had, since
                // afterDataLoad writes no value for blank parameters.
                String invoicetype = billData.getString("invoicetype");
                String openquoType = billData.getString("openquotype");
                String name = billData.getString("name");
                String phonenumber = billData.getString("phonenumber");
                String email = billData.getString("email");
                String enterprisename = billData.getString("enterprisename");
                String taxnumber = billData.getString("taxnumber");
                String enterpriseaddr = billData.getString("enterpriseaddr");
                String enterprisetel = billData.getString("enterprisetel");
                String bank = billData.getString("bank");
                String bankaccount = billData.getString("bankaccount");
                String enterprisephone = billData.getString("enterprisephone");
                String enterpriseemail = billData.getString("enterpriseemail");

                // 根据单据ID查订单单据体
                DynamicObject orderInfo = SaleOrderDBHelper.querySaleOrderInfo(billId);
                // The entity carries codes for the two types and the raw text of every other
                // field.
                InvoiceInfoEntity invoiceInfoEntity = new InvoiceInfoEntity();
                invoiceInfoEntity.setInvoicetype(InvoiceTypeEnum.getValue(invoicetype));
                invoiceInfoEntity.setOpenquotype(OpenQuoTypeEnum.getValue(openquoType));
                invoiceInfoEntity.setName(name);
                invoiceInfoEntity.setPhonenumber(phonenumber);
                invoiceInfoEntity.setEmail(email);
                invoiceInfoEntity.setEnterprisename(enterprisename);
                invoiceInfoEntity.setTaxnumber(taxnumber);
                invoiceInfoEntity.setEnterpriseaddr(enterpriseaddr);
                invoiceInfoEntity.setEnterprisetel(enterprisetel);
                invoiceInfoEntity.setBank(bank);
                invoiceInfoEntity.setBankaccount(bankaccount);
                invoiceInfoEntity.setEnterprisephone(enterprisephone);
                invoiceInfoEntity.setEnterpriseemail(enterpriseemail);


                // The full entity, including phone, email and bank account, is serialized to the
                // log before the call.
                logger.info("SaleOrderDBHelper.applyInvoiceInfo 调用开票接口 参数：" + JSON.toJSONString(invoiceInfoEntity));
                // A non-blank result is treated as a message to show. The method then returns
                // before super.onClick runs, so the user stays on this view with the entered
                // values. A blank or null result means the application went through.
                String result = SaleOrderDBHelper.applyInvoiceInfo(orderInfo, invoiceInfoEntity);
                if (StringUtils.isNotBlank(result)) {
                    view.showMessage(result);
                    return;
                }
                // After a successful submit, the applying-status view opens in a new window with
                // billId as its only parameter.
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);// 设置界面被打开时是否要显示页签
                openParam.setViewId("ocpos_invoice_applying");
                openParam.addCustomParam("billId", String.valueOf(billId));
                this.getView().showView(openParam);
                break;
            }
            // Reopens the application form for the same billId; only billId is passed, none of the
            // values shown on this view.
            case "returnupdate": {//返回修改
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);// 设置界面被打开时是否要显示页签
                openParam.setViewId("ocpos_invoice_apply");
                openParam.addCustomParam("billId", String.valueOf(billId));
                this.getView().showView(openParam);
                break;
            }
        }

        // Runs after either branch and for unknown ids, but not after a submit that returned a
        // message, because that path returns early.
        super.onClick(evt);
    }


}

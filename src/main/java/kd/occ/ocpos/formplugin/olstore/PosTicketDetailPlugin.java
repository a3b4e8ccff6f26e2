/*
 * Builds the detail page of one ticket from the id passed by the ticket list. afterDataLoad loads
 * the ticket record, writes formatted labels, a QR code image URL and validity dates into the
 * form, then shows either the cash or the gift panel and reveals one status marker. The ticket id
 * it stores in the form is later read by onClick, so the "use" button depends on this load having
 * run and found the ticket.
 */
package kd.occ.ocpos.formplugin.olstore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.login.utils.DateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.common.util.OlstoreUtil;
import kd.occ.ocpos.common.util.QRCodeUtil;

/**
 * 礼券详情插件
 */
public class PosTicketDetailPlugin extends ExtBillViewPlugin {

    @Override
    public void afterDataLoad(LoadDataEvent event) {
        String id = event.getCustomParam().getString("id");
        // The id arrives as text in the custom parameter; when no ticket is found nothing is
        // filled in and no panel or button is changed.
        DynamicObject ticket = BusinessDataServiceHelper.loadSingle(id, "ocdbd_ticketinfo");
        if (ticket != null) {
            ((BillFormData) this.getBillData()).updateValue("ticketnumber","券号：" + ticket.getString("number"));
            ((BillFormData) this.getBillData()).updateValue("ticketid", id);
            // The QR code encodes the ticket number, and the returned image path is joined to the
            // file server URL.
            String qrCodeimg = QRCodeUtil.generalQRCode(ticket.getString("number"));

            ((BillFormData) this.getBillData()).updateValue("qrcode", PictureUtil.getFileServerUrl() + qrCodeimg);
            ((BillFormData) this.getBillData()).updateValue("starttime", DateUtils.formatDate(ticket.getDate("starttime"), new Object[]{"yyyy-MM-dd"}));
            ((BillFormData) this.getBillData()).updateValue("endtime", DateUtils.formatDate(ticket.getDate("endtime"), new Object[]{"yyyy-MM-dd"}));
            ((BillFormData) this.getBillData()).updateValue("ticketvalue", ticket.getBigDecimal("ticketvalue").setScale(2).stripTrailingZeros().toPlainString());
            ((BillFormData) this.getBillData()).updateValue("minconsumeamount", "满" + (OlstoreUtil.getBigDecimal(ticket.getBigDecimal("tickettypeid.minconsumeamount")).intValue()) + "元可以使用");
            ((BillFormData) this.getBillData()).updateValue("codition1", "1、本券仅可以使用一次");
            ((BillFormData) this.getBillData()).updateValue("codition2", "2、礼券适用终端：" + OlstoreUtil.getTicketApplyTerminal(ticket.getInt("ticketapplyterminal")));
            ((BillFormData) this.getBillData()).updateValue("codition3", "3、最低消费金额：单笔消费金额满" + ticket.getBigDecimal("tickettypeid.minconsumeamount").setScale(2).stripTrailingZeros().toPlainString() + "元使用");

            // Usage mode 0 shows the cash panel; every other value shows the gift panel, and
            // exactly one of the two is visible.
            if(ticket.getInt("tickettypeid.usagemode") == 0) {
                // 显示有价券
                ((ExtBillView) this.view).hide("cashticketpanel", false);
                // 隐藏礼券
                ((ExtBillView) this.view).hide("giftticketpanel", true);
            }else {
                // 隐藏有价券
                ((ExtBillView) this.view).hide("cashticketpanel", true);
                // 显示礼券
                ((ExtBillView) this.view).hide("giftticketpanel", false);
            }

            // At most one of the four status markers is revealed; a status outside these four
            // reveals none.
            String ticketStatus = ticket.getString("ticketstatus");
            if(TicketStatusEnum.SEND.getName().equals(ticketStatus)) {
                // 未使用时显示使用按钮
                ((ExtBillView) this.view).hide("use", false);
            }else if(TicketStatusEnum.CHECKED.getName().equals(ticketStatus)) {
                ((ExtBillView) this.view).hide("used", false);
            }else if(TicketStatusEnum.OVERRIDE.getName().equals(ticketStatus)) {
                ((ExtBillView) this.view).hide("overtime", false);
            }else if(TicketStatusEnum.WAIT_ACTIVATE.getName().equals(ticketStatus)) {
                ((ExtBillView) this.view).hide("wait", false);
            }
        }
    }

    /**
     * The "use" button opens the item search for this ticket in a new window.
     */
    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch(eventId) {
            case "use": {
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.setViewId("ocpos_ticketitem_search");
                // The key "ticketId" is the one the item search plugin reads; the value is the id
                // stored in the form during afterDataLoad.
                openParam.addCustomParam("ticketId", ((BillFormData) billData).getString("ticketid"));
                ((ExtBillView) this.getView()).showView(openParam);
                break;
            }
        }
        super.onClick(event);
    }
}

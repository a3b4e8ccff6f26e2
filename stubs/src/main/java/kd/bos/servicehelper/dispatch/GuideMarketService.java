// Stand-in for the guide-assistant cloud's marketing service: clicks and ticket flows are ocgsc_marketclick and ocgsc_ticketflow records in the store.
package kd.bos.servicehelper.dispatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class GuideMarketService {

    private GuideMarketService() {
    }

    /** One click of a member on a shared bill, with the guide, store, role and source type. */
    public static void regularMarketClick(String billNo, String guideId, String memberId, String storeId, String role, String sourceType) {
        DynamicObject click = BusinessDataServiceHelper.newDynamicObject("ocgsc_marketclick");
        click.set("billno", billNo);
        click.set("guideid", guideId);
        click.set("memberid", memberId);
        click.set("storeid", storeId);
        click.set("role", role);
        click.set("sourcetype", sourceType);
        click.set("clicktime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{click});
    }

    /** A ticket received from a shared bill, kept with the bill, guide and store. */
    public static void recordTicketNo(String ticketNo, String billNo, String guideId, String storeId, String sourceType, String role) {
        DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("ocgsc_ticketflow");
        flow.set("ticketno", ticketNo);
        flow.set("billno", billNo);
        flow.set("guideid", guideId);
        flow.set("storeid", storeId);
        flow.set("sourcetype", sourceType);
        flow.set("role", role);
        SaveServiceHelper.save(new DynamicObject[]{flow});
    }
}

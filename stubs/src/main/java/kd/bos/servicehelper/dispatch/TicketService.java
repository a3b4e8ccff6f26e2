// Stand-in for the gift-card cloud's ticket service: a member's tickets are ocdbd_ticketinfo records whose vipid is the member.
package kd.bos.servicehelper.dispatch;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

public final class TicketService {

    private TicketService() {
    }

    /** The member's usable tickets (status P, not yet expired) by id. */
    public static Map<Object, DynamicObject> queryrTicketInfoByMemberId(Object memberId) {
        QFilter filter = new QFilter("vipid", "=", memberId).and("ticketstatus", "=", "P").and("endtime", ">", TimeServiceHelper.now());
        Map<Object, DynamicObject> tickets = new LinkedHashMap<>();
        for (DynamicObject ticket : BusinessDataServiceHelper.load("ocdbd_ticketinfo", "id,number,tickettypeid,ticketvalue,ticketcurrencyid", filter.toArray())) {
            tickets.put(ticket.getPkValue(), ticket);
        }
        return tickets;
    }
}

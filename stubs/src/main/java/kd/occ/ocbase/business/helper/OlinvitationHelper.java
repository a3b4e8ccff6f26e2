// Replacement for the maker's online invitation (认筹邀约) helper: reads an invitation (ocdbd_olinvitate) with its ticket types (tickettypeentry).
package kd.occ.ocbase.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.ActivityStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;

public final class OlinvitationHelper {

    private OlinvitationHelper() {
    }

    /**
     * The audited invitations of a store (its stores are the entry storeentry's storeid) that are not invalid, latest start
     * first; a guide's invitation on a member's behalf (agency) lists only those that allow it (isagencyinvitate).
     */
    public static DynamicObjectCollection getOlinvitationByStoreId(long storeId, Boolean isAgencyInvitate) {
        QFilter filter = new QFilter("status", "=", StatusEnum.AUDIT.getValue()).and("storeentry.storeid", "=", storeId)
            .and("activitystatus", "!=", ActivityStatusEnum.INVALID.getValue());
        if (Boolean.TRUE.equals(isAgencyInvitate)) {
            filter.and("isagencyinvitate", "=", Boolean.TRUE);
        }
        return QueryServiceHelper.query("ocdbd_olinvitate", "id,name,subjectpic,starttime,endtime", filter.toArray(), "starttime desc");
    }

    /** The invitation, null for an unknown id. */
    public static DynamicObject getOlinvitationById(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "ocdbd_olinvitate");
    }
}

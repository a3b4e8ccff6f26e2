// Replacement for the maker's user helpers: the channels the current user belongs to.
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class UserUtil {

    private UserUtil() {
    }

    /** Owners of the current user's enabled channel-user records. */
    public static List<Object> getChannelIDs() {
        QFilter filter = new QFilter("sysuser", "=", RequestContext.get().getCurrUserId()).and(F7Utils.getEnableStatus());
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_channeluser", "owner", filter.toArray())) {
            if (!ids.contains(row.get("owner"))) {
                ids.add(row.get("owner"));
            }
        }
        return ids;
    }
}

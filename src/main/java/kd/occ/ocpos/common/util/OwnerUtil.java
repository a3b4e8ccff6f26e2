/*
 * Finds the channels (stores) the logged-in user belongs to by querying enabled ocdbd_channeluser
 * rows for the current user id. The public methods differ only in the filter they build: all
 * owners, owners whose channel flags are set, or owners where the user is cashier or saler. All of
 * them share one query helper that orders default rows first and removes duplicates, so the first
 * element is always the preferred default.
 */
package kd.occ.ocpos.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 归属门店：当前用户在渠道用户（ocdbd_channeluser）中启用的所属渠道
 */
public final class OwnerUtil {

    private OwnerUtil() {
    }

    /**
     * Passes no channel flags, so only the user and enable conditions apply.
     */
    public static List<Long> getOwnerIds() {
        return getOwnerIds(new String[0]);
    }

    /**
     * 当前用户的默认归属门店 id（无默认取第一个），无归属门店为 0
     */
    public static long getDefaultOwnerId() {
        List<Long> ownerIds = getOwnerIds();
        // The first id is the default owner because owners sorts by isdefault descending.
        return ownerIds.isEmpty() ? 0L : ownerIds.get(0);
    }

    /**
     * 门店导购业务的默认店铺：当前用户作为收银员或销售员的归属门店（默认优先），无为 0
     */
    public static long getDefaultOwnerIdToStore() {
        List<Long> ownerIds = getOwnerIdsToStore();
        return ownerIds.isEmpty() ? 0L : ownerIds.get(0);
    }

    /**
     * 当前用户作为收银员或销售员的归属门店 id，按默认门店优先
     */
    public static List<Long> getOwnerIdsToStore() {
        QFilter filter = new QFilter("sysuser", "=", RequestContext.get().getCurrUserId());
        filter.and("enable", "=", "1");
        // The cashier and saler conditions are combined into one OR group before being ANDed in,
        // so a user who is either one matches, but only on enabled rows of their own.
        filter.and(new QFilter("iscashier", "=", Boolean.TRUE).or(new QFilter("issaler", "=", Boolean.TRUE)));
        return owners(filter);
    }

    /**
     * 当前用户的归属门店 id，按默认门店优先
     *
     * @param channelFlags 渠道上须为真的标志字段，如 isstore；为空不限
     */
    public static List<Long> getOwnerIds(String[] channelFlags) {
        QFilter filter = new QFilter("sysuser", "=", RequestContext.get().getCurrUserId());
        filter.and("enable", "=", "1");
        // Each flag adds owner.<flag> = true, and all of them must hold. channelFlags must not be
        // null, or the loop throws a NullPointerException.
        for (String flag : channelFlags) {
            filter.and("owner." + flag, "=", Boolean.TRUE);
        }
        return owners(filter);
    }

    private static List<Long> owners(QFilter filter) {
        List<Long> ownerIds = new ArrayList<>();
        // Sorting by isdefault descending puts default rows first, which is the order the
        // default-owner methods depend on.
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_channeluser", "owner, isdefault", filter.toArray(), "isdefault desc")) {
            long ownerId = CommonUtil.formatObejctToLong(row.get("owner"));
            // Owners that convert to 0 are dropped. An owner found on several rows appears once,
            // at the position of its first row.
            if (ownerId != 0L && !ownerIds.contains(ownerId)) {
                ownerIds.add(ownerId);
            }
        }
        return ownerIds;
    }
}

// Stand-in for the host platform's user service: the current user is the runner's request context user.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The user's departments: the dpt of the rows of the bos_user record's entryentity. */
    public static java.util.List<Long> getUserDepartment(long userId, boolean onlyMain) {
        java.util.List<Long> depts = new java.util.ArrayList<>();
        kd.bos.dataentity.entity.DynamicObject user = host.Store.get().loadRef("bos_user", userId);
        if (user != null) {
            for (kd.bos.dataentity.entity.DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                if (row.get("dpt") != null && !depts.contains(row.getLong("dpt"))) {
                    depts.add(row.getLong("dpt"));
                }
            }
        }
        return depts;
    }
}

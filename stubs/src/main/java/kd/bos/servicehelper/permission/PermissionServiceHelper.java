// Stand-in for the host platform's permission service: the orgs granted to a user are the store's perm_userorg records.
package kd.bos.servicehelper.permission;

import kd.bos.permission.api.HasPermOrgResult;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    /**
     * 1 when the user holds the permission item on the entity (a perm_userperm record: user, entity, permitem), else 0.
     */
    public static int checkFunctionPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        // The orgId and appId arguments are ignored here, whereas the platform checks the
        // permission within the given org.
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("user", "=", userId).and("entity", "=", entityNum)
            .and("permitem", "=", permItemId);
        return kd.bos.servicehelper.QueryServiceHelper.exists("perm_userperm", filter.toArray()) ? 1 : 0;
    }

    /** The orgs granted to the current user for the form; the user is the request's, as the runner has one. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String formId, String permItemId) {
        return new HasPermOrgResult(false, host.Store.get().grantedOrgs(formId, null));
    }
}

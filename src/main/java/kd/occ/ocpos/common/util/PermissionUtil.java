/*
 * Checks one function permission item for the current user in the current organization through the
 * platform permission service.
 */
package kd.occ.ocpos.common.util;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 功能权限：当前用户在当前组织下对实体的权限项
 */
public final class PermissionUtil {

    private PermissionUtil() {
    }

    public static boolean checkPermission(String appId, String entityNum, String permItemId) {
        RequestContext context = RequestContext.get();
        // The service returns an int, and only 1 counts as granted.
        return PermissionServiceHelper.checkFunctionPermission(context.getCurrUserId(), context.getOrgId(), appId, entityNum, permItemId) == 1;
    }
}

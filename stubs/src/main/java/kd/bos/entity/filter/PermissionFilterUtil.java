// Stand-in for the host platform's permission filters: the orgs the current user may use, from the runner's permission records.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public final class PermissionFilterUtil {

    private PermissionFilterUtil() {
    }

    /** Orgs granted to the current user for the entity (records of perm_userorg: user, org, entity). */
    public static QFilter getMainOrgFilter(BasedataProp property, String entity, String appId) {
        List<Object> orgs = new ArrayList<>();
        QFilter mine = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        for (DynamicObject grant : Store.get().load("perm_userorg", mine.toArray())) {
            if (grant.get("entity") == null || entity.equals(grant.getString("entity"))) {
                orgs.add(grant.getLong("org"));
            }
        }
        return new QFilter("id", "in", orgs);
    }
}

// Stand-in for the host platform's permission filters: the orgs the current user may use, from the runner's permission records.
package kd.bos.entity.filter;


import host.Store;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public final class PermissionFilterUtil {

    private PermissionFilterUtil() {
    }

    /** Orgs granted to the current user for the entity (records of perm_userorg: user, org, entity). */
    public static QFilter getMainOrgFilter(BasedataProp property, String entity, String appId) {
        // Ignores property and appId; the platform's filter also weighs the app.
        return new QFilter("id", "in", Store.get().grantedOrgs(entity, null));
    }
}

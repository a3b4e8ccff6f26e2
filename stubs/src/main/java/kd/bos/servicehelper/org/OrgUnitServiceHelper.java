// Stand-in for the host platform's org service: an org's functions are listed on its bos_org record.
package kd.bos.servicehelper.org;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** Whether the org has the function, e.g. "03" sales; bos_org.functions holds the codes, comma separated. */
    public static boolean checkOrgFunction(Long orgId, String function) {
        DynamicObject org = Store.get().loadRef("bos_org", orgId);
        if (org == null || org.getString("functions") == null) {
            return false;
        }
        for (String code : org.getString("functions").split(",")) {
            if (code.trim().equals(function)) {
                return true;
            }
        }
        return false;
    }
}

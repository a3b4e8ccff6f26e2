package kd.occ.ocpos.business.commonhelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 币别：组织本位币
 */
public final class CurrencyHelper {

    private CurrencyHelper() {
    }

    /**
     * 组织的本位币：组织（bos_org）上的币别，组织不存在或未设币别时为 null
     */
    public static DynamicObject getCurrency(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        return org == null ? null : org.getDynamicObject("currency");
    }
}

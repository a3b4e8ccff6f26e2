// Replacement for the maker's data module credit helper: the credit account of a store.
package kd.occ.ocdbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class CreditMangageHelper {

    private CreditMangageHelper() {
    }

    /** The credit account (ocdbd_credit_accountinfo) whose store (branch) is this one; null when it has none. */
    public static DynamicObject getCreditAccountInfo(long branchId) {
        DynamicObject[] accounts = BusinessDataServiceHelper.load("ocdbd_credit_accountinfo", "id,name,branch,creditruleid",
                new QFilter("branch", "=", branchId).toArray(), "id");
        return accounts.length == 0 ? null : accounts[0];
    }
}

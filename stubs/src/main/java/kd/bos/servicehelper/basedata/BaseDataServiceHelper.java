// Stand-in for the host platform's base data service: base data an org may use is what it created or was given.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataProFilter(String entity, Long orgId, String property) {
        return new QFilter("createorg", "=", orgId).or("useorg", "=", orgId);
    }
}

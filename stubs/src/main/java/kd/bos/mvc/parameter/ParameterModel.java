// Stand-in for the host platform's model of a parameter form, which holds the parameters of one org.
package kd.bos.mvc.parameter;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class ParameterModel extends AbstractFormDataModel {

    private final long orgId;

    public ParameterModel(String entityId, long orgId) {
        super(entityId);
        this.orgId = orgId;
    }

    public long getOrgId() {
        return orgId;
    }
}

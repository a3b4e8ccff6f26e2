// Stand-in for the host platform's data model of a plain form.
package kd.bos.mvc;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {

    public FormDataModel(String entityId) {
        super(entityId);
    }
}

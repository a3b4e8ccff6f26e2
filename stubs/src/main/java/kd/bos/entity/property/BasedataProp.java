// Stand-in for the host platform's reference field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name) {
        super(name);
    }

    /** The filter the field's metadata puts on its F7 list: none in the runner's metadata. */
    public kd.bos.entity.filter.FilterBuilder buildCoreFilter(kd.bos.entity.datamodel.IDataModel model) {
        return new kd.bos.entity.filter.FilterBuilder(null);
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }
}

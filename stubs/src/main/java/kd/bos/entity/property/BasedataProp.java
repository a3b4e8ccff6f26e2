// Stand-in for the host platform's reference field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name) {
        super(name);
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }
}

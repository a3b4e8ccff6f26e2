// Stand-in for the host platform's amount field property (a field whose metadata "type" is "amount").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AmountProp extends DynamicProperty {

    public AmountProp(String name) {
        super(name);
    }
}

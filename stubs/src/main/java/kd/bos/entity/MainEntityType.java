// Stand-in for the host platform's type of a main entity (a bill or base data): a data entity type with its app.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The entity's number, as the host prints a type. */
    @Override
    public String toString() {
        return getName();
    }

    /** The app the entity belongs to: the number's prefix, as in im_invcountbill. */
    public String getAppId() {
        int bar = getName().indexOf('_');
        return bar > 0 ? getName().substring(0, bar) : getName();
    }
}

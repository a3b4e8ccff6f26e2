// Stand-in for the host platform's type field property, whose items name the entities an item-class field may point to.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ItemClassTypeProp extends DynamicProperty {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ItemClassTypeProp(String name) {
        super(name);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}

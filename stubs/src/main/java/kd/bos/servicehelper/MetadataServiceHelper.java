// Stand-in for the host platform's metadata service: an entity's type from the runner's metadata.
package kd.bos.servicehelper;

import host.Meta;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    public static kd.bos.entity.MainEntityType getDataEntityType(String entity) {
        return (kd.bos.entity.MainEntityType) Meta.get().type(entity);
    }
}

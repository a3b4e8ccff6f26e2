// Stand-in for the host platform's entity metadata: the runner's types.
package kd.bos.entity;

import host.Meta;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static DynamicObjectType getDataEntityType(String entity) {
        return Meta.get().type(entity);
    }
}

// Stand-in for the host platform's entity metadata: the runner's types.
package kd.bos.entity;

import host.Meta;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static kd.bos.entity.MainEntityType getDataEntityType(String entity) {
        return (kd.bos.entity.MainEntityType) Meta.get().type(entity);
    }

    /** The operations of an entity: the host's standard operation keys. */
    public static kd.bos.entity.operate.Operations getDataEntityOperations(String entity) {
        return new kd.bos.entity.operate.Operations();
    }
}

// Stand-in for the host platform's set of extended data entities, kept by entity key (a bill's or an entry's).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    public void AddExtendedDataEntities(String entityKey, List<ExtendedDataEntity> entities) {
        byKey.computeIfAbsent(entityKey, k -> new ArrayList<>()).addAll(entities);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> entities = byKey.get(entityKey);
        return entities == null ? new ExtendedDataEntity[0] : entities.toArray(new ExtendedDataEntity[0]);
    }
}

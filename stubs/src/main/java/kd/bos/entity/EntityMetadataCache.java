// Stand-in of the business platform: entity types and entry tables, made on first request.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.runtime.TableDefine;

public class EntityMetadataCache {

    private static final Map<String, DynamicObjectType> TYPES = new LinkedHashMap<>();
    private static final Map<String, TableDefine> TABLES = new LinkedHashMap<>();

    public static synchronized DynamicObjectType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, DynamicObjectType::new);
    }

    /** The same entity and entry always give the same table id. */
    public static synchronized TableDefine loadTableDefine(String entity, String entryKey) {
        return TABLES.computeIfAbsent(entity + "." + entryKey, k -> new TableDefine(TABLES.size() + 1L));
    }
}

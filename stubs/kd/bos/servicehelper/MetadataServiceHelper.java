package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

/** Stand-in of the host platform's metadata service: an entity type by its name. */
public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}

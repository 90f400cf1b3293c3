// Stands in for the host's SaveServiceHelper; written from this project's callers.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.EntityStore;

public class SaveServiceHelper {
    /** Stores each object under its type's name, replacing the one with the same id. */
    public static void save(DynamicObject[] objects) {
        EntityStore.save(objects);
    }
}

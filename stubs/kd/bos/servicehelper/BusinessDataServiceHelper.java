// Stands in for the host's BusinessDataServiceHelper; written from this project's callers. Loads
// copies from the entity store, so a change lasts only when saved.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** The stored objects of the entity that pass every filter; every property is loaded. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        // selectProperties is ignored in this stub; the host's load fills only the listed
        // properties.
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject object : EntityStore.load(entityName)) {
            boolean matches = true;
            for (QFilter filter : filters) {
                matches = matches && filter.matches(object);
            }
            if (matches) {
                passed.add(object);
            }
        }
        return passed.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] found = load(entityName, "id", new QFilter[]{new QFilter("id", "=", pk)});
        return found.length == 0 ? null : found[0];
    }
}

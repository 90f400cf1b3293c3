// Stands in for the host's DynamicObjectCollection; written from this project's callers. An entry:
// the rows of one property of an object.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    /** Appends an empty row and returns it. */
    public DynamicObject addNew() {
        // Rows get no type here, unlike the host, which builds each row of the entry's own type.
        DynamicObject row = new DynamicObject(null);
        add(row);
        return row;
    }
}

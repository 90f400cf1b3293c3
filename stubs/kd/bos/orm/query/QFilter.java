// Stands in for the host's QFilter; written from this project's callers. Values compare by their
// text, so 'B' matches "B" and 0L matches 0.
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Whether the object passes this filter; cp is "=", "!=" or "in" (value a collection). */
    public boolean matches(DynamicObject object) {
        String text = text(object.get(property));
        switch (cp) {
            case "=":
                return Objects.equals(text, text(value));
            case "!=":
                return !Objects.equals(text, text(value));
            case "in":
                for (Object item : (Collection<?>) value) {
                    if (Objects.equals(text, text(item))) {
                        return true;
                    }
                }
                return false;
            default:
                throw new UnsupportedOperationException("compare type " + cp);
        }
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }
}

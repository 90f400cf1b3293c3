// Stands in for the host's kd.bos.orm.util.StringUtils; written from this project's callers.
package kd.bos.orm.util;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}

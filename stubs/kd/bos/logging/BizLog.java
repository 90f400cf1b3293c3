// Stands in for the host's BizLog; written from this project's callers.
package kd.bos.logging;

public class BizLog {
    public static void log(String message) {
        System.err.println(message);
    }
}

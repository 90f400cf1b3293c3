// Stands in for the host's ResManager; written from this project's callers. No language packs here,
// so every text is its own translation.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        // Ignores resourceId and project; the host looks the text up by them.
        return text;
    }
}

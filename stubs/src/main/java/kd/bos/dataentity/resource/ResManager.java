/* Stand-in for the host platform: resource texts; one language, so the given text is returned as is. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}

// Stand-in for the form platform: resource texts; the given text is used with {0}, {1}... replaced by the args.
package kd.bos.dataentity.resource;

public class ResManager {
    /**
     * resId and module are ignored here, so the given text always comes back, unlike the platform,
     * which looks the text up by resource id.
     */
    public static String loadKDString(String text, String resId, String module, Object... args) {
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }
}

package kd.bos.dataentity.resource;

/** Stand-in of the host platform's localized texts: the given text, with {0}, {1}... filled from the params. */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... params) {
        String result = text;
        for (int i = 0; params != null && i < params.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(params[i]));
        }
        return result;
    }
}

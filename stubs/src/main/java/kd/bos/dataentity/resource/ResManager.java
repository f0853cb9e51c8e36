// Stand-in of the business platform: localized texts; the stand-in gives the text as written.
package kd.bos.dataentity.resource;

public class ResManager {

    /** Formats the %1$s placeholders only when arguments are given. */
    public static String loadKDString(String text, String resourceId, String projectName, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}

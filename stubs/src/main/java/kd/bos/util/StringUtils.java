// Stand-in for the platform's string helpers (kd.bos.util), as kd.bos.dataentity.utils has them.
package kd.bos.util;

public class StringUtils {

    public static boolean isNotEmpty(String text) {
        return kd.bos.dataentity.utils.StringUtils.isNotEmpty(text);
    }
}

/*
 * Static string helpers: a null-or-empty test and an inclusive-range replacement.
 */
package cn.obdevik.common.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Replaces text from beginIndex through endIndex, both included.
     */
    public static String replaceSubstring(String text, int beginIndex, int endIndex, String replacement) {
        // For "a${x}b" with begin 1 and end 4, the result is "a" + replacement + "b"; the +1 keeps
        // endIndex inclusive.
        return text.substring(0, beginIndex) + replacement + text.substring(endIndex + 1);
    }
}

/*
 * Two small string helpers: a blank check that treats whitespace-only text as empty, and a list
 * join that gives an empty string for a null list.
 */
package kd.occ.ocpos.common.util;

import java.util.List;

/**
 * 字符串工具
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * 非空且不全为空白
     */
    public static boolean isNotNull(String value) {
        // trim removes leading and trailing characters up to and including the space character, so
        // "  \t " counts as null.
        return value != null && !value.trim().isEmpty();
    }

    /**
     * 用分隔符连接列表中的文本，空列表为空串
     */
    public static String joinList(String separator, List<String> values) {
        // An empty list also gives ""; String.join writes null elements as "null".
        return values == null ? "" : String.join(separator, values);
    }
}

/*
 * Maps page-size option keys A to E to row counts from 10 to 100.
 */
package kd.occ.ocpos.common.enums;

/**
 * 每页显示行数：选项标识与行数
 */
public enum PageSizeEnum {

    A("A", 10), B("B", 15), C("C", 20), D("D", 50), E("E", 100);

    private final String key;
    private final int size;

    PageSizeEnum(String key, int size) {
        this.key = key;
        this.size = size;
    }

    /** 选项标识对应的行数，未知标识为默认的 20 行 */
    public static int getValue(String key) {
        for (PageSizeEnum item : values()) {
            if (item.key.equals(key)) {
                return item.size;
            }
        }
        // An unknown or null key falls back to option C's 20 rows, so the result is always a
        // positive count.
        return C.size;
    }
}

/*
 * Table of retail bill types. Each ties a numeric type id to its type number, display name and the
 * bill entity that stores it. Most types share ocpos_saleorder, while store orders, returns and
 * changes each have their own entity. Lookups work by id, where any object is compared as text, or
 * by number. The id-based helpers return null for an unknown id.
 */
package kd.occ.ocpos.common.enums;

/**
 * 零售单据类型：单据类型 id、编码、名称及所属单据实体
 */
public enum BillTypeEnum {

    RETAIL(1001L, "ocpos_saleorder_retail", "零售", "ocpos_saleorder"),
    RESERVE(1002L, "ocpos_saleorder_reserve", "预订", "ocpos_saleorder"),
    RESERVEFINAL(1003L, "ocpos_saleorder_reservefinal", "预订尾款", "ocpos_saleorder"),
    FINAL(1004L, "ocpos_saleorder_final", "尾款", "ocpos_saleorder"),
    GROUP(1005L, "ocpos_saleorder_group", "团购", "ocpos_saleorder"),
    GUIDE(1006L, "ocpos_saleorder_guide", "导购", "ocpos_saleorder"),
    CREDIT(1007L, "ocpos_saleorder_credit", "赊销", "ocpos_saleorder"),
    CVTSALE(1008L, "ocpos_saleorder_cvtsale", "转销", "ocpos_saleorder"),
    STORE(1009L, "ocpos_saleorder_store", "门店订单", "ocpos_saleorder_store"),
    RETURN(1010L, "ocpos_saleorder_return", "退货", "ocpos_saleorder_return"),
    CHANGE(1011L, "ocpos_salechange", "换货", "ocpos_salechange");

    private final Long id;
    private final String number;
    private final String name;
    private final String entityId;

    BillTypeEnum(Long id, String number, String name, String entityId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.entityId = entityId;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getEntityId() {
        return entityId;
    }

    /**
     * 根据单据类型 id 获取枚举，未知 id 返回 null
     */
    public static BillTypeEnum getTypeById(Object id) {
        for (BillTypeEnum type : values()) {
            // Ids are compared by their string form, so Long 1001L, Integer 1001 and the String
            // "1001" all find RETAIL; a null id never matches.
            if (id != null && type.id.toString().equals(id.toString())) {
                return type;
            }
        }
        return null;
    }

    /**
     * Null when the id is unknown; for example, 1009 gives ocpos_saleorder_store and 1010 gives
     * ocpos_saleorder_return.
     */
    public static String getEntityIdById(Object id) {
        BillTypeEnum type = getTypeById(id);
        return type == null ? null : type.entityId;
    }

    public static String getNameById(Object id) {
        BillTypeEnum type = getTypeById(id);
        return type == null ? null : type.name;
    }

    public static Long getIdByNumber(String number) {
        for (BillTypeEnum type : values()) {
            if (type.number.equals(number)) {
                return type.id;
            }
        }
        // An unknown or null number returns 0 instead of null, unlike the id-based lookups, so the
        // result can be unboxed without a null check.
        return 0L;
    }
}

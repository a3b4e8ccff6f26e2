/*
 * Maps each retail entry form to the default bill type, receiving type and business type that a
 * new bill gets. The ids and codes are read through BillTypeEnum, ReceiveTypeEnum and BizTypeEnum
 * rather than repeated here. All three public lookups go through the private of() search. A form
 * id that is not listed returns 0 or the empty string instead of null.
 */
package kd.occ.ocpos.common.enums;

/**
 * 零售开单入口：各开单表单默认的单据类型、收款类型及业务类型
 */
public enum PosOrderTypeEnum {

    SALEORDER("ocpos_saleorder", BillTypeEnum.RETAIL, ReceiveTypeEnum.GENERALCOLLECTION, BizTypeEnum.SALEBILL),
    FINAL("ocpos_saleorder_final", BillTypeEnum.FINAL, ReceiveTypeEnum.GENERALCOLLECTION, BizTypeEnum.SALEBILL),
    CVTSALE("ocpos_saleorder_cvtsale", BillTypeEnum.CVTSALE, ReceiveTypeEnum.GENERALCOLLECTION, BizTypeEnum.ORDERCONVERTSALE),
    GUIDE("ocpos_saleorder_guide", BillTypeEnum.GUIDE, ReceiveTypeEnum.GENERALCOLLECTION, BizTypeEnum.GUIDEORDER),
    GROUP("ocpos_saleorder_group", BillTypeEnum.GROUP, ReceiveTypeEnum.GENERALCOLLECTION, BizTypeEnum.GROUPORDER),
    CREDIT("ocpos_saleorder_credit", BillTypeEnum.CREDIT, ReceiveTypeEnum.GENERALCOLLECTION, BizTypeEnum.SALEBILL),
    /**
     * The store order form takes the guide business type D; there is no store-specific code.
     */
    STORE("ocpos_saleorder_store", BillTypeEnum.STORE, ReceiveTypeEnum.GENERALCOLLECTION, BizTypeEnum.GUIDEORDER),
    /**
     * Only the return form uses sales collection 2002; every other form uses general collection
     * 2001.
     */
    RETURN("ocpos_saleorder_return", BillTypeEnum.RETURN, ReceiveTypeEnum.SALECOLLECTION, BizTypeEnum.SALERETURN),
    CHANGE("ocpos_salechange", BillTypeEnum.CHANGE, ReceiveTypeEnum.GENERALCOLLECTION, BizTypeEnum.CHANGE);

    private final String formId;
    private final BillTypeEnum billType;
    private final ReceiveTypeEnum receiveType;
    private final BizTypeEnum bizType;

    PosOrderTypeEnum(String formId, BillTypeEnum billType, ReceiveTypeEnum receiveType, BizTypeEnum bizType) {
        this.formId = formId;
        this.billType = billType;
        this.receiveType = receiveType;
        this.bizType = bizType;
    }

    /**
     * Linear search on form id. equals is called on the constant's formId, so a null argument
     * never matches and returns null.
     */
    private static PosOrderTypeEnum of(String formId) {
        for (PosOrderTypeEnum type : values()) {
            if (type.formId.equals(formId)) {
                return type;
            }
        }
        return null;
    }

    /** 表单默认的单据类型 id，未知表单为 0 */
    public static long getBillTypeIdByFormId(String formId) {
        PosOrderTypeEnum type = of(formId);
        // Unboxes the Long id held by BillTypeEnum; for example, ocpos_saleorder_final gives 1004.
        return type == null ? 0L : type.billType.getId();
    }

    /** 表单默认的收款类型 id，未知表单为 0 */
    public static long getReceivingTypeIdByFormId(String formId) {
        PosOrderTypeEnum type = of(formId);
        // For example, ocpos_saleorder_return gives 2002 and ocpos_saleorder gives 2001.
        return type == null ? 0L : type.receiveType.getValue();
    }

    /** 表单默认的业务类型，未知表单为空串 */
    public static String getBizTypeByFormId(String formId) {
        PosOrderTypeEnum type = of(formId);
        // Returns the business type code; for example, ocpos_saleorder_cvtsale gives C.
        return type == null ? "" : type.bizType.getValue();
    }
}

// Replacement for the maker's promotion type enum: the gift promotion types by their promotion type number.
package kd.occ.ocbase.common.enums;

import java.util.Collections;
import java.util.List;

public enum PromotionEnum {

    QTY_ITEM("PM-006"),
    AMT_ITEM("PM-020"),
    EVERY_AMT_ITEM("PM-031");

    private final String promoteType;

    PromotionEnum(String promoteType) {
        this.promoteType = promoteType;
    }

    public String getPromoteType() {
        return promoteType;
    }

    /** The types whose rules have no ladders: every rule of the promotion applies at once. */
    public static List<String> noLadPromotion() {
        return Collections.singletonList(EVERY_AMT_ITEM.promoteType);
    }

    /** The gift promotion types (their numbers) the online store offers gifts for. */
    public static List<String> onlineGiftPromotion() {
        return java.util.Arrays.asList(QTY_ITEM.promoteType, AMT_ITEM.promoteType, EVERY_AMT_ITEM.promoteType);
    }
}

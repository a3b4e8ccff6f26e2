/*
 * Gift group within a rule. pickQty stays null until its setter is called, while the gift list is
 * created empty and is filled by adding to the list that the getter returns.
 */
package kd.occ.ocpos.common.entity.request;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 规则的一个赠品组：可选件数与可选的赠品
 */
public class PromoteRuleGroupResultEntity {

    private BigDecimal pickQty;
    private final List<PromoteRuleGiftResultEntity> giftList = new ArrayList<>();

    public BigDecimal getPickQty() {
        return pickQty;
    }

    public void setPickQty(BigDecimal pickQty) {
        this.pickQty = pickQty;
    }

    public List<PromoteRuleGiftResultEntity> getGiftList() {
        return giftList;
    }
}

/*
 * One matched rule tier. It is built by setting the rule id, name and goods group, then adding
 * entries to the list returned by getGroupList. The nesting runs rule, then gift group, then gift.
 */
package kd.occ.ocpos.common.entity.request;

import java.util.ArrayList;
import java.util.List;

/**
 * 匹配上的促销的一档规则：规则 id、名称、商品组，及各赠品组
 */
public class PromoteRuleResultEntity {

    private Long promoteRuleId;
    private String promoteRuleName;
    private String itemGroup;
    /**
     * Final and created empty, so it is never null; there is no setter, so callers add to this
     * list in place.
     */
    private final List<PromoteRuleGroupResultEntity> groupList = new ArrayList<>();

    public Long getPromoteRuleId() {
        return promoteRuleId;
    }

    public void setPromoteRuleId(Long promoteRuleId) {
        this.promoteRuleId = promoteRuleId;
    }

    public String getPromoteRuleName() {
        return promoteRuleName;
    }

    public void setPromoteRuleName(String promoteRuleName) {
        this.promoteRuleName = promoteRuleName;
    }

    public String getItemGroup() {
        return itemGroup;
    }

    public void setItemGroup(String itemGroup) {
        this.itemGroup = itemGroup;
    }

    public List<PromoteRuleGroupResultEntity> getGroupList() {
        return groupList;
    }
}

/*
 * Holds one matched promotion for an online store. Identifying fields are set through setters,
 * while item ids and rule results are added to the lists its getters return.
 */
package kd.occ.ocpos.common.entity.request;

import java.util.ArrayList;
import java.util.List;

/**
 * 线上门店匹配上的一个促销：促销 id、编号、名称、活动名称、促销类型（id，typeName 为类型编码）、优先级，参与的商品（商品 id）及各档规则
 */
public class CxPromotionResultEntity {

    private String id;
    private String billNo;
    private String name;
    private String actName;
    private Long typeId;
    private String typeName;
    /**
     * priority defaults to 0 and typeId to null until they are set.
     */
    private int priority;
    /**
     * Both lists are final and start empty. There is no setter, so callers add to the live list
     * returned by the getter.
     */
    private final List<String> itemList = new ArrayList<>();
    private final List<PromoteRuleResultEntity> promoteRuleList = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    public String getActName() {
        return actName;
    }

    public void setActName(String actName) {
        this.actName = actName;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public List<String> getItemList() {
        return itemList;
    }

    public List<PromoteRuleResultEntity> getPromoteRuleList() {
        return promoteRuleList;
    }
}

/*
 * Carries the input of one promotion match. The fixed context (organization, store, member with
 * labels and level, bill date, ticket ids and bill id) is set once through the constructor and
 * cannot change. The goods lines to match and the line just entered are attached afterwards
 * through setters, so a caller builds the object first and adds the lines before passing it on.
 */
package kd.occ.ocpos.common.entity.request;

import java.util.List;

/**
 * 促销匹配请求：销售组织、门店、会员及其标签与等级、单据日期、参与匹配的商品行及本次录入的商品行
 */
public class CxRequestEntity {

    private final String orgId;
    private final String branchId;
    private final String memberId;
    private final List<String> memberLabelIds;
    private final String memberLevelId;
    private final String billDate;
    private final List<String> ticketIds;
    private final String billId;
    /**
     * Null until setMaterialEntries is called; the list is stored as given, so later changes by
     * the caller show through.
     */
    private List<MaterialEntryEntity> materialEntries;
    /**
     * The line just entered, kept apart from materialEntries; null until setMatchMaterial is
     * called.
     */
    private MaterialEntryEntity matchMaterial;

    public CxRequestEntity(String orgId, String branchId, String memberId, List<String> memberLabelIds, String memberLevelId, String billDate,
            List<String> ticketIds, String billId) {
        this.orgId = orgId;
        this.branchId = branchId;
        this.memberId = memberId;
        this.memberLabelIds = memberLabelIds;
        this.memberLevelId = memberLevelId;
        this.billDate = billDate;
        this.ticketIds = ticketIds;
        this.billId = billId;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getBillDate() {
        return billDate;
    }

    public List<MaterialEntryEntity> getMaterialEntries() {
        return materialEntries;
    }

    public void setMaterialEntries(List<MaterialEntryEntity> materialEntries) {
        this.materialEntries = materialEntries;
    }

    public MaterialEntryEntity getMatchMaterial() {
        return matchMaterial;
    }

    public void setMatchMaterial(MaterialEntryEntity matchMaterial) {
        this.matchMaterial = matchMaterial;
    }
}

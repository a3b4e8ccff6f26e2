// Replacement for the maker's answer naming a channel's consultant, null for none.
package kd.occ.ocbase.common.pojo.vo.member.user;

public class GetChannelConsultantVO {

    private Long consultantId;

    public Long getConsultantId() {
        return consultantId;
    }

    public void setConsultantId(Long consultantId) {
        this.consultantId = consultantId;
    }
}

// Replacement for the maker's request to register a member who signs in through WeChat (org, channel, guides).
package kd.occ.ocbase.common.pojo.dto.member.user;

public class RegisterByWechatDTO {

    private Long orgId;
    private Long channelId;
    private Long developerId;
    private Long agentId;
    private Long consultantId;
    private Long assignReasonId;
    private String srcAppName;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getChannelId() {
        return channelId;
    }

    public void setChannelId(Long channelId) {
        this.channelId = channelId;
    }

    public Long getDeveloperId() {
        return developerId;
    }

    public void setDeveloperId(Long developerId) {
        this.developerId = developerId;
    }

    public Long getAgentId() {
        return agentId;
    }

    public void setAgentId(Long agentId) {
        this.agentId = agentId;
    }

    public Long getConsultantId() {
        return consultantId;
    }

    public void setConsultantId(Long consultantId) {
        this.consultantId = consultantId;
    }

    public Long getAssignReasonId() {
        return assignReasonId;
    }

    public void setAssignReasonId(Long assignReasonId) {
        this.assignReasonId = assignReasonId;
    }

    public String getSrcAppName() {
        return srcAppName;
    }

    public void setSrcAppName(String srcAppName) {
        this.srcAppName = srcAppName;
    }
}

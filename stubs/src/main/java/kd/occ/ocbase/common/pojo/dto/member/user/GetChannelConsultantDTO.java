// Replacement for the maker's request for the consultant (sales guide) on duty at a channel.
package kd.occ.ocbase.common.pojo.dto.member.user;

public class GetChannelConsultantDTO {

    private long channelId;

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }
}

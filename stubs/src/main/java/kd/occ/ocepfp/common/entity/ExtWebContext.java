// Mobile-page platform stand-in: ExtWebContext, the signed-in member, the request form and where the page was opened from.
package kd.occ.ocepfp.common.entity;

public class ExtWebContext {

    private long memberId;
    private boolean fromMiniProgram;
    private final Form form = new Form();
    private final SimpleMap<String, Object> localStorage = new SimpleMap<>();

    public ExtWebContext(long memberId, boolean fromMiniProgram) {
        this.memberId = memberId;
        this.fromMiniProgram = fromMiniProgram;
    }

    public long getMemberId() {
        return memberId;
    }

    public boolean isFromMiniProgram() {
        return fromMiniProgram;
    }

    /** The mini-program's local storage, shared by every page of the visit. */
    public SimpleMap<String, Object> getLocalStorage() {
        return localStorage;
    }

    public Form getForm() {
        return form;
    }

    /** Signs the member out: the page goes on as a guest. */
    public void logout() {
        memberId = 0L;
        host.Result.get().extra.put("loggedOut", true);
    }
}

// Mobile-page platform stand-in: ScanCodeEvent, a page event (see AbstractQueryFilterEvent for what it carries).
package kd.occ.ocepfp.core.form.event;

public class ScanCodeEvent extends AbstractQueryFilterEvent {

    public ScanCodeEvent(String id) {
        super(id);
    }

    /** The code the user scanned. */
    public String getCode() {
        return getString("code");
    }
}

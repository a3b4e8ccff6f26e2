// Mobile-page platform stand-in: LevelClickEvent, a page event (see AbstractQueryFilterEvent for what it carries).
package kd.occ.ocepfp.core.form.event;

public class LevelClickEvent extends AbstractQueryFilterEvent {

    public LevelClickEvent(String id) {
        super(id);
    }

    /** The ids of the first, second and third level menus clicked. */
    public String getL1() {
        return getString("l1");
    }

    public String getL2() {
        return getString("l2");
    }

    public String getL3() {
        return getString("l3");
    }
}

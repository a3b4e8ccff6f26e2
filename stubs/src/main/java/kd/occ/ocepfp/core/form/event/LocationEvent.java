// Mobile-page platform stand-in: LocationEvent, a page event (see AbstractQueryFilterEvent for what it carries).
package kd.occ.ocepfp.core.form.event;

public class LocationEvent extends AbstractQueryFilterEvent {

    public LocationEvent(String id) {
        super(id);
    }

    /** Whether the user let the page read the location, and where the user is. */
    public boolean isAllow() {
        return Boolean.TRUE.equals(getEventParam().getBoolean("allow"));
    }

    public String getLatitude() {
        return getString("latitude");
    }

    public String getLongitude() {
        return getString("longitude");
    }
}

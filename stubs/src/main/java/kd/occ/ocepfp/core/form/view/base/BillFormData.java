// Mobile-page platform stand-in: BillFormData, the values of a bill page.
package kd.occ.ocepfp.core.form.view.base;

public class BillFormData extends AbstractFormData {

    /** Marks what the user changed on the page. */
    public static class FormModifiedManager {

        /** Asks the front to take the header as changed and redraw it, which the result shows anyway. */
        public void setHeadModified() {
        }
    }

    /** The value of a spec (aux property) field: the record the page's field "auxpty" refers to (script refs). */
    public static class Auxpty {

        private final kd.bos.dataentity.entity.DynamicObject value;

        Auxpty(kd.bos.dataentity.entity.DynamicObject value) {
            this.value = value;
        }

        public String getAuxptyName() {
            return value == null ? null : value.getString("name");
        }
    }

    private final FormModifiedManager modified = new FormModifiedManager();
    private final String viewId;

    public BillFormData(String viewId) {
        this.viewId = viewId;
    }

    /** A base-data field of the page (script refs "view.field") holds the record its id points to. */
    @Override
    public void updateValue(String key, Object value) {
        String entity = host.Meta.get().refOf(viewId, key);
        Object ref = entity == null || value == null || value instanceof kd.bos.dataentity.entity.DynamicObject ? null
            : host.Store.get().loadRef(entity, host.Store.convert(value));
        super.updateValue(key, ref != null ? ref : value);
    }

    /** The spec value of the id; the flag (load its sub-values) changes nothing here. */
    public Auxpty getAuxpty(long auxptyId, boolean all) {
        String entity = host.Meta.get().refOf(viewId, "auxpty");
        return new Auxpty(entity == null ? null : host.Store.get().load(entity, auxptyId));
    }

    /** Writes the spec picked for the parent page's spec field into the page's field. */
    public void updateAuxpty(String parentAuxptyId, String key, Object value) {
        updateValue(key, value);
    }

    @Override
    protected String entryOf(String key) {
        return host.Meta.get().entryOf(viewId, key);
    }

    public FormModifiedManager getFormModifiedManager() {
        return modified;
    }
}

// Mobile-page platform stand-in: ExtDynamicView, a mobile page as its user sees it (front values, control states, messages, pages opened, storage).
package kd.occ.ocepfp.core.form.view.base;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.occ.ocepfp.common.entity.CallBackArgu;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.common.entity.ExtWebContext;
import kd.occ.ocepfp.common.entity.MessageBoxType;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.entity.SimpleMap;
import kd.occ.ocepfp.core.form.event.CustomEvent;
import kd.occ.ocepfp.core.form.plugin.AbstractExtFormPlugin;

public class ExtDynamicView {

    private final String viewId;
    private final String pageId;
    private final ExtWebContext extCtx;
    private final AbstractFormData data;
    private final AbstractExtFormPlugin parentForm;
    private final Map<String, Object> front = new LinkedHashMap<>();
    private final Map<String, Object> pageView = new LinkedHashMap<>();
    private final Map<String, Object> controls = new LinkedHashMap<>();
    private final List<CustomEvent> customEvents = new ArrayList<>();
    private final List<String> required = new ArrayList<>();
    private Runnable reload = () -> { };

    public ExtDynamicView(String viewId, String pageId, ExtWebContext extCtx, AbstractFormData data, AbstractExtFormPlugin parentForm) {
        this.viewId = viewId;
        this.pageId = pageId;
        this.extCtx = extCtx;
        this.data = data;
        this.parentForm = parentForm;
    }

    public String getViewId() {
        return viewId;
    }

    public String getPageId() {
        return pageId;
    }

    public ExtWebContext getExtCtx() {
        return extCtx;
    }

    public AbstractFormData getData() {
        return data;
    }

    public AbstractExtFormPlugin getParentForm() {
        return parentForm;
    }

    /** What the page shows beyond its data: the state of its controls, keyed "what" -> control (or "control#row"). */
    public Map<String, Object> getFront() {
        return front;
    }

    public SimpleMap<String, Object> getLocalStorage() {
        return extCtx.getLocalStorage();
    }

    public Map<String, Object> getPageView() {
        return pageView;
    }

    /** The page's own controls (lists of choices, tab bars...), by key; the host adds the script's. */
    public Map<String, Object> getControls() {
        return controls;
    }

    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @SuppressWarnings("unchecked")
    private void mark(String what, String key, Object value) {
        ((Map<String, Object>) front.computeIfAbsent(what, k -> new LinkedHashMap<String, Object>())).put(key, value);
    }

    private static String at(String key, int row) {
        return key + "#" + row;
    }

    public void hide(String key, boolean hidden) {
        mark("hidden", key, hidden);
    }

    public void hide(String key, boolean hidden, int row) {
        mark("hidden", at(key, row), hidden);
    }

    /** Hides a control; a row of -1 means every row of it. */
    public void hide(String key, boolean hidden, boolean group, int row) {
        mark("hidden", row < 0 ? key : at(key, row), hidden);
    }

    public void disable(String key, boolean disabled) {
        mark("disabled", key, disabled);
    }

    public void disable(String key, boolean disabled, int row) {
        mark("disabled", at(key, row), disabled);
    }

    public void updateFrontValue(String key, Object value) {
        mark("values", key, value);
    }

    /** Shows a base-data field on the front as the record picked: its id, number, description and name. */
    public void updateFrontF7(String key, String id, String number, String description, String name) {
        java.util.Map<String, Object> record = new java.util.LinkedHashMap<>();
        record.put("id", id);
        record.put("number", number);
        record.put("description", description);
        record.put("name", name);
        mark("f7", key, record);
    }

    public void updateControlName(String key, String name) {
        mark("names", key, name);
    }

    public void updateControlName(String key, String name, int row) {
        mark("names", at(key, row), name);
    }

    public void setActiveByValue(String key, Object value) {
        mark("active", key, value);
    }

    public void setActiveByValue(String key, Object value, boolean fire) {
        mark("active", key, value);
    }

    public void disableGridSelBox(String key, boolean disabled, int row) {
        mark("selBoxDisabled", at(key, row), disabled);
    }

    public void setRowSelection(String key, int row, boolean selected) {
        mark("selected", at(key, row), selected);
    }

    public void setRowSelection(String key, int row, boolean selected, boolean fire) {
        mark("selected", at(key, row), selected);
    }

    public void hideGroupFooter(Object group, String key, boolean hidden) {
        mark("hiddenFooters", key + "@" + group, hidden);
    }

    public void startCountDown(String key, long seconds) {
        mark("countDowns", key, seconds);
    }

    public void invokeGlobalAction(String action, String what, boolean value) {
        mark("globalActions", action + "." + what, value);
    }

    public void initShareUrl(String key, String url, String title, String picture) {
        Map<String, Object> share = new LinkedHashMap<>();
        share.put("url", url);
        share.put("title", title);
        share.put("picture", picture);
        mark("shares", key, share);
    }

    public void putLocalStorage(String key, Object value) {
        getLocalStorage().put(key, value);
    }

    /** Adds the value first to the list kept under the key (one value when not a list), keeping at most max values. */
    @SuppressWarnings("unchecked")
    public void putLocalStorage(String key, Object value, boolean list, int max) {
        if (!list) {
            putLocalStorage(key, value);
            return;
        }
        Object old = getLocalStorage().get(key);
        List<Object> values = old instanceof List ? new ArrayList<>((List<Object>) old) : new ArrayList<>();
        values.remove(value);
        values.add(0, value);
        getLocalStorage().put(key, new ArrayList<>(values.subList(0, Math.min(max, values.size()))));
    }

    public void putLocalStoragePrivate(String key, Object value, boolean encrypt, int days, boolean persist) {
        getLocalStorage().put(key, value);
    }

    public void bindData(ExtDynamicObject values) {
        data.bind(values);
    }

    public void bindData(kd.bos.dataentity.entity.DynamicObject values) {
        data.bind(values.rawValues());
    }

    /** The view id of the page that opened this one. */
    public String getParentPageId() {
        return parentForm == null ? null : parentForm.getView().getViewId();
    }

    public void setMultiple(String key, boolean multiple) {
        mark("multiple", key, multiple);
    }

    /** The choices a drop-down shows. */
    public void dropSelectData(String key, kd.occ.ocepfp.core.form.event.ListDataSet<?> choices) {
        mark("dropData", key, choices.getRows());
    }

    public void showMessage(String message) {
        host.Result.get().messages.add(message);
    }

    public void showMessage(String message, MessageBoxType type) {
        showMessage(message, type, null);
    }

    public void showMessage(String message, MessageBoxType type, CallBackArgu callBack) {
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("text", message);
        shown.put("type", type.name());
        if (callBack != null) {
            shown.put("actionKey", callBack.getActionKey());
            if (callBack.getBtnKey() != null) {
                shown.put("btnKey", callBack.getBtnKey());
            }
        }
        host.Result.get().messages.add(shown);
    }

    public void showView(OpenParam param) {
        host.Result.get().forms.add(param.toMap());
    }

    /** Opens the spec-picking page of a goods row over this one. */
    public void showAuxptyView(String id, String viewId, Map<String, Object> params) {
        OpenParam param = new OpenParam();
        param.setViewId(viewId);
        param.setTarget(OpenParam.OpenTarget.Pop);
        param.addCustomParam("sourceid", id);
        param.getCustomParam().putAll(params);
        showView(param);
    }

    public void closeView() {
        host.Result.get().closed = true;
    }

    /** Reloads the page: the front draws it anew and the host fires the load events again. */
    public void refresh() {
        front.clear();
        host.Result.get().extra.merge("refreshed", 1, (a, b) -> (Integer) a + (Integer) b);
        reload.run();
    }

    public void setReload(Runnable reload) {
        this.reload = reload;
    }

    /** A custom event the page raises on itself; the host fires it once the current event is done. */
    public void addCustomEvent(CustomEvent event) {
        customEvents.add(event);
    }

    public List<CustomEvent> takeCustomEvents() {
        List<CustomEvent> taken = new ArrayList<>(customEvents);
        customEvents.clear();
        return taken;
    }

    /** The fields the page's metadata marks required (set by the host from the script). */
    public List<String> getRequired() {
        return required;
    }
}

// Host runner: the form view the host gives a plug-in; it keeps the page's state and fires the host's events.
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Plays the host's form view for a scripted run. Each instance becomes its model's event sink, so
 * property, add-row and delete-row changes reach every plug-in in the order it was added, and it
 * registers itself in a static page table keyed by page id (the form id plus "-page" when the
 * parameter has none). open drives the plug-in lifecycle once, from initialize through
 * afterBindData, either loading a stored pk or building new data, and it stops early if
 * preOpenForm cancels. Messages, notifications, shown forms, confirms and downloads are not
 * displayed; they are appended to the run's Result. Close callbacks and confirm listeners are kept
 * by id so that later steps can answer them through callback and answerConfirm. Controls are built
 * by reflection on first request and cached per key, and visibility, enablement and metadata
 * changes go into per-key state maps.
 */
public class View implements kd.bos.bill.IBillView, ModelEvents {

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.",
        "kd.bos.form.chart.", "kd.bos.list.", "kd.bos.ext.form.control."};

    protected final String formId;
    protected final FormShowParameter parameter;
    protected final AbstractFormDataModel model;
    protected final View parent;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Map<String, Object>> states = new LinkedHashMap<>();
    private final Map<String, List<Object>> listeners = new HashMap<>();
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    private boolean closing;

    public View(String formId, FormShowParameter parameter, AbstractFormDataModel model, View parent) {
        this.formId = formId;
        this.parameter = parameter;
        this.model = model;
        this.parent = parent;
        model.setEvents(this);
        if (parameter.getPageId() == null) {
            parameter.setPageId(parameter.getFormId() + "-page");
        }
        PAGES.put(parameter.getPageId(), this);
    }

    private static final Map<String, View> PAGES = new HashMap<>();

    /** A run opens its pages anew. */
    static void reset() {
        PAGES.clear();
    }

    /** The view open on a page, or null. */
    public static View page(String pageId) {
        return PAGES.get(pageId);
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    /** Opens the page as the host does: from initialize to afterBindData, a new data entity or the stored pk. */
    public void open(Object pk) {
        EventObject event = new EventObject(this);
        fire(p -> p.initialize());
        fire(p -> p.registerListener(event));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            Result.get().closed = true;
            Result.get().extra.put("openCancelled", preOpen.getCancelMessage() == null ? "" : preOpen.getCancelMessage());
            return;
        }
        if (pk != null) {
            ((kd.bos.mvc.bill.BillModel) model).load(pk);
            fire(p -> p.afterLoadData(event));
        } else {
            model.createNewData();
            // a plug-in may hand the new data entity itself
            kd.bos.entity.datamodel.events.BizDataEventArgs created = new kd.bos.entity.datamodel.events.BizDataEventArgs();
            fire(p -> p.createNewData(created));
            if (created.getDataEntity() != null) {
                model.loadData((kd.bos.dataentity.entity.DynamicObject) created.getDataEntity());
            }
            // the new data is still being made: values set here fire no change events
            model.beginInit();
            fire(p -> p.afterCreateNewData(event));
            model.endInit();
        }
        fire(p -> p.beforeBindData(event));
        fire(p -> p.afterBindData(event));
        updateView();
    }

    public void listen(String type, String key, Object listener) {
        List<Object> list = listeners.computeIfAbsent(type + ":" + key, k -> new ArrayList<>());
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public List<Object> listeners(String type, String key) {
        List<Object> list = listeners.get(type + ":" + key);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public Map<String, Object> controlState(String key) {
        return states.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    public Map<String, Map<String, Object>> controlStates() {
        return states;
    }

    public Map<String, String> pageCacheMap() {
        return pageCache;
    }

    public AbstractFormDataModel model() {
        return model;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs args) {
        fire(p -> p.afterAddRow(args));
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs args) {
        fire(p -> p.afterDeleteRow(args));
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /**
     * The control of a key: the class the script's "controls" names, else a grid for an entry, a multi-select or
     * plain F7 editor for a reference, a field editor for a field and a label for the rest.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            String name = Meta.get().control(key);
            if (name == null) {
                kd.bos.dataentity.metadata.dynamicobject.DynamicProperty property = model.getDataEntityType().getProperty(key);
                name = "billlistap".equals(key) ? "BillList" : Meta.get().isEntry(formId, key) ? "EntryGrid"
                    : Meta.get().refOf(formId, key) != null && property != null && property.isCollection() ? "MulBasedataEdit"
                    : Meta.get().refOf(formId, key) != null ? "BasedataEdit"
                    : Meta.get().entryOf(formId, key) != null || model.getDataEntityType().getProperty(key) != null ? "FieldEdit" : "Label";
            }
            control = newControl(name);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    private static Control newControl(String name) {
        for (String prefix : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(prefix + name).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no control class " + name);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }

            @Override
            public Map<String, String> getAll() {
                return new LinkedHashMap<>(pageCache);
            }

            @Override
            public String getPageId() {
                return View.this.getPageId();
            }
        };
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return formId;
    }

    @Override
    public void showForm(FormShowParameter shown) {
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("formId", shown.getFormId());
        form.put("caption", shown.getCaption());
        form.put("showType", String.valueOf(shown.getOpenStyle().getShowType()));
        form.put("targetKey", shown.getOpenStyle().getTargetKey());
        form.put("status", String.valueOf(shown.getStatus()));
        form.put("params", Json.value(shown.getCustomParams(), false));
        CloseCallBack callBack = shown.getCloseCallBack();
        form.put("callback", callBack == null ? null : callBack.getActionId());
        if (shown instanceof kd.bos.bill.BillShowParameter) {
            form.put("pkId", Json.value(((kd.bos.bill.BillShowParameter) shown).getPkId(), false));
        }
        if (shown instanceof ListShowParameter) {
            List<String> filters = new ArrayList<>();
            for (QFilter filter : ((ListShowParameter) shown).getListFilterParameter().all()) {
                filters.add(filter.toString());
            }
            form.put("billFormId", ((ListShowParameter) shown).getBillFormId());
            form.put("filters", filters);
        }
        Result.get().forms.add(form);
        if (callBack != null) {
            callbacks.put(callBack.getActionId(), callBack);
        }
    }

    private final Map<String, CloseCallBack> callbacks = new HashMap<>();

    public CloseCallBack callback(String actionId) {
        return callbacks.get(actionId);
    }

    /** A message box with its detail, listed under "messages" as "message: detail". */
    @Override
    public void showMessage(String message, String detail, kd.bos.form.MessageTypes type) {
        Result.get().messages.add(message + ": " + detail);
    }

    @Override
    public void showMessage(String message) {
        Result.get().messages.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        Result.get().notify("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        Result.get().notify("error", message);
    }

    /** An error message box: its title and text are listed under "messages". */
    @Override
    public void showErrMessage(String message, String title) {
        Result.get().messages.add(title + ": " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Result.get().notify("success", message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        Result.get().notify("operationResult", result == null ? "no result"
            : (result.isSuccess() ? "success" : "failed") + (result.getMessage() == null ? "" : ": " + result.getMessage()));
    }

    @Override
    public void returnDataToParent(Object data) {
        Result.get().returned = Json.value(data, true);
        Result.get().returnedSet = true;
    }

    /** Closing fires beforeClosed, which may keep the page open, then pageRelease. */
    @Override
    public void close() {
        if (closing) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(event));
        if (event.isCancel()) {
            return;
        }
        closing = true;
        Result.get().closed = true;
        fire(p -> p.pageRelease(new EventObject(this)));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            controlState(key).put("visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            controlState(key).put("enable", enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            controlState(key).put("enable@" + row, enable);
        }
    }

    @Override
    public void updateView() {
        // the runner shows the model as it is at the end of the run; bill lists bind their data again
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof kd.bos.list.BillList) {
                ((kd.bos.list.BillList) control).bindData();
            }
        }
    }

    @Override
    public void updateView(String key) {
        // the runner shows the model as it is at the end of the run; a bill list on a form is queried again
        if (!(this instanceof ListView) && controls.get(key) instanceof kd.bos.list.BillList) {
            ((kd.bos.list.BillList) controls.get(key)).refresh();
        }
    }

    @Override
    public void updateView(String key, int row) {
        // the runner shows the model as it is at the end of the run
    }

    @Override
    public void updateView(String key, int row, int parentRow) {
        // the runner shows the model as it is at the end of the run
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return Main.operate(this, operateKey, null);
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the parent's model is already changed in place
    }

    @Override
    public void showConfirm(String message, kd.bos.form.MessageBoxOptions options) {
        showConfirm(message, null, options, null, null, null, null);
    }

    @Override
    public void showConfirm(String message, kd.bos.form.MessageBoxOptions options, kd.bos.form.ConfirmCallBackListener listener) {
        showConfirm(message, null, options, null, listener, null, null);
    }

    @Override
    public void showConfirm(String message, kd.bos.form.MessageBoxOptions options, kd.bos.form.ConfirmTypes type,
            kd.bos.form.ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener, null, null);
    }

    /** A confirmation is listed under the result's "confirms"; a "confirm" step answers it by its callback id. */
    @Override
    public void showConfirm(String message, String detail, kd.bos.form.MessageBoxOptions options, kd.bos.form.ConfirmTypes type,
            kd.bos.form.ConfirmCallBackListener listener, String buttonNames, String customValue) {
        Map<String, Object> confirm = new LinkedHashMap<>();
        confirm.put("message", message);
        confirm.put("detail", detail);
        confirm.put("options", String.valueOf(options));
        confirm.put("callback", listener == null ? null : listener.getCallBackId());
        Result.get().confirms.add(confirm);
        if (listener != null) {
            confirmListeners.put(listener.getCallBackId(), listener);
            confirmValues.put(listener.getCallBackId(), customValue);
        }
    }

    private final Map<String, kd.bos.form.ConfirmCallBackListener> confirmListeners = new HashMap<>();
    private final Map<String, String> confirmValues = new HashMap<>();

    /** The user's answer to a confirmation: its listener's plug-in hears it (all plug-ins when it names a class). */
    public void answerConfirm(String callBackId, String answer) {
        kd.bos.form.ConfirmCallBackListener listener = confirmListeners.get(callBackId);
        if (listener == null) {
            Result.get().unheard.add("confirm " + callBackId);
            return;
        }
        kd.bos.form.events.MessageBoxClosedEvent event = new kd.bos.form.events.MessageBoxClosedEvent(this, callBackId,
            kd.bos.form.MessageBoxResult.valueOf(answer), confirmValues.get(callBackId));
        if (listener.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(event);
        } else {
            fire(p -> p.confirmCallBack(event));
        }
    }

    /** The show parameter is kept with the page as it is. */
    @Override
    public void cacheFormShowParameter() {
        // the runner's page holds its show parameter itself
    }

    /** The loading mask: its text while shown, under the result's "loading"; null once hidden. */
    @Override
    public void showLoading(kd.bos.dataentity.entity.LocaleString text) {
        Result.get().extra.put("loading", text == null ? "" : text.getLocaleValue());
    }

    @Override
    public void hideLoading() {
        Result.get().extra.put("loading", null);
    }

    private Object returnData;

    @Override
    public void setReturnData(Object data) {
        returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    /** Metadata a plug-in changes on a control shows in the control's state. */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlState(key).putAll(metadata);
    }

    private final List<String> clientCallBacks = new ArrayList<>();

    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    /** The client's call-backs queued during an action, fired once the action is done (listed under the result's "clientCallBacks"). */
    @SuppressWarnings("unchecked")
    public void runClientCallBacks() {
        while (!clientCallBacks.isEmpty()) {
            String name = clientCallBacks.remove(0);
            ((List<Object>) Result.get().extra.computeIfAbsent("clientCallBacks", k -> new ArrayList<>())).add(name);
            kd.bos.form.events.ClientCallBackEvent event = new kd.bos.form.events.ClientCallBackEvent(this, name);
            fire(p -> p.clientCallBack(event));
        }
    }

    /** A download the page starts is listed under the result's "downloads". */
    @Override
    @SuppressWarnings("unchecked")
    public void download(String url) {
        ((List<Object>) Result.get().extra.computeIfAbsent("downloads", k -> new ArrayList<>())).add(url);
    }
}

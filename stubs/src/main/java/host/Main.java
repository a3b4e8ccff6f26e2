// Host runner: the start of every job. Reads a script, opens the form with its plug-ins as the host does, runs the steps and prints the result.
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.parameter.ParameterModel;
import kd.bos.orm.query.QFilter;

/**
 * Runs one JSON script from start to end. It first resets every shared singleton and sets the
 * request context. It then builds the view, and an optional parent view, with the named plug-ins,
 * opens it and plays each step, running client callbacks after every one. Each step is chosen by
 * the first matching key it contains, and operations, F7 lists and hyperlinks record their outcome
 * in Result. Any error thrown is reported under "error", and finish gathers the Result, Store and
 * Sql state into one ordered map for printing.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: host.Main SCRIPT.json");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        System.out.println(JSON.toJSONString(run(JSON.parseObject(text, Feature.OrderedField)), SerializerFeature.PrettyFormat,
            SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect));
    }

    /** Runs one script and returns its result. */
    public static Map<String, Object> run(JSONObject script) {
        Store.reset();
        Meta.reset();
        Sql.reset();
        Result.reset();
        View.reset();
        kd.bos.cache.DistributeSessionlessCache.reset();
        Meta.get().read(script);
        Store.get().fill(script.getJSONObject("data"));
        JSONObject context = script.getJSONObject("context") == null ? new JSONObject() : script.getJSONObject("context");
        RequestContext request = new RequestContext();
        request.setOrgId(context.getLongValue("orgId"));
        request.setCurrUserId(context.getLongValue("userId"));
        request.setUserName(context.getString("userName") == null ? "" : context.getString("userName"));
        if (context.containsKey("contextPath")) {
            request.setClientFullContextPath(context.getString("contextPath"));
        }
        request.setLoginIP(context.getString("loginIP"));
        RequestContext.set(request);
        if (Mobile.KINDS.contains(script.getString("kind"))) {
            return Mobile.run(script);
        }

        Map<String, Object> result = new LinkedHashMap<>();
        View view = null;
        View parent = null;
        try {
            JSONObject parentSpec = script.getJSONObject("parent");
            if (parentSpec != null) {
                parent = newView(parentSpec, null);
                parent.model().createNewData();
                if (parentSpec.get("pk") != null) {
                    ((BillModel) parent.model()).load(Store.convert(parentSpec.get("pk")));
                }
                if (parentSpec.containsKey("select")) {
                    // the rows selected in the parent's grid, as a "select" step leaves them
                    step(parent, new JSONObject().fluentPut("select", parentSpec.get("select")).fluentPut("rows", parentSpec.get("rows")));
                }
            }
            if ("convert".equals(script.getString("kind"))) {
                result.put("convert", Convert.run(script));
                return finish(result, script, null, null);
            }
            if ("writeback".equals(script.getString("kind"))) {
                result.put("writeback", Writeback.run(script));
                return finish(result, script, null, null);
            }
            if ("print".equals(script.getString("kind"))) {
                result.put("print", Print.run(script));
                return finish(result, script, null, null);
            }
            view = newView(script, parent);
            view.open(script.get("pk") == null ? null : Store.convert(script.get("pk")));
            view.runClientCallBacks();
            JSONArray steps = script.getJSONArray("steps");
            if (steps != null && !Result.get().closed) {
                for (Object step : steps) {
                    step(view, (JSONObject) step);
                    view.runClientCallBacks();
                }
            }
        } catch (Throwable e) {
            Throwable cause = e;
            while (cause.getCause() != null && cause.getMessage() == null) {
                cause = cause.getCause();
            }
            result.put("error", cause.getClass().getSimpleName() + ": " + cause.getMessage());
        }
        return finish(result, script, view, parent);
    }

    private static Map<String, Object> finish(Map<String, Object> result, JSONObject script, View view, View parent) {
        Result out = Result.get();
        result.put("form", script.getString("form"));
        if (view instanceof ListView) {
            result.put("list", ((ListView) view).listResult());
        }
        result.put("model", view == null ? null : Json.record(view.model().getDataEntity()));
        result.put("messages", out.messages);
        result.put("notifications", out.notifications);
        result.put("confirms", out.confirms);
        result.put("forms", out.forms);
        result.put("returned", out.returned);
        result.put("closed", out.closed);
        result.put("operations", out.operations);
        result.put("f7", out.f7);
        result.put("controls", view == null ? null : Json.value(view.controlStates(), false));
        result.put("pageCache", view == null ? null : view.pageCacheMap());
        result.put("saved", Store.get().saved());
        result.put("deleted", Store.get().deleted());
        result.put("unheard", out.unheard);
        result.put("tables", Sql.dump());
        if (parent != null) {
            result.put("parent", Json.record(parent.model().getDataEntity()));
        }
        result.putAll(out.extra);
        return JSON.parseObject(JSON.toJSONString(result, SerializerFeature.WriteMapNullValue,
            SerializerFeature.DisableCircularReferenceDetect), Feature.OrderedField);
    }

    private static View newView(JSONObject script, View parent) throws ReflectiveOperationException {
        String form = script.getString("form");
        String entity = Meta.get().entityOf(form);
        String kind = script.getString("kind") == null ? "form" : script.getString("kind");
        FormShowParameter parameter = "list".equals(kind) ? new ListShowParameter() : new FormShowParameter();
        parameter.setFormId(form);
        parameter.setParentFormId(parent == null ? null : parent.getFormShowParameter().getFormId());
        if (parameter instanceof ListShowParameter) {
            ((ListShowParameter) parameter).setLookUp(script.getBooleanValue("lookUp"));
        }
        JSONObject params = script.getJSONObject("params");
        if (params != null) {
            // custom parameters reach a page as JSON, as the host hands them across pages
            parameter.getCustomParams().putAll(params);
        }
        AbstractFormDataModel model;
        switch (kind) {
            case "bill":
                model = new BillModel(entity);
                break;
            case "param":
                model = new ParameterModel(entity, params != null && params.containsKey("orgid")
                    ? params.getLongValue("orgid") : RequestContext.get().getOrgId());
                break;
            case "form":
            case "card":
            case "list":
                model = new FormDataModel(entity);
                break;
            default:
                throw new IllegalArgumentException("unknown kind " + kind);
        }
        View view = "list".equals(kind) ? new ListView(entity, (ListShowParameter) parameter, model, script)
            : new View(entity, parameter, model, parent);
        JSONArray plugins = script.getJSONArray("plugins");
        if (plugins != null) {
            for (Object name : plugins) {
                view.addPlugin((AbstractFormPlugin) Class.forName(name.toString()).getDeclaredConstructor().newInstance());
            }
        }
        return view;
    }

    private static void unheard(String what) {
        Result.get().unheard.add(what);
    }

    /** One step of a script, done as the host does it on a user's action. */
    static void step(View view, JSONObject step) {
        int row = step.getIntValue("row");
        if (step.containsKey("set")) {
            String key = step.getString("set");
            if (step.containsKey("entry") && Meta.get().entryOf(view.formId, key) == null) {
                Meta.get().place(view.formId, key, step.getString("entry"));
            }
            Object value = step.get("value") instanceof JSONArray ? ((JSONArray) step.get("value")).toArray() : step.get("value");
            focus(view, Meta.get().entryOf(view.formId, key), row, step.getIntValue("parentRow"));
            // the value the user typed is posted back first: a plug-in may refuse it
            kd.bos.form.events.BeforeFieldPostBackEvent post = new kd.bos.form.events.BeforeFieldPostBackEvent(view.getControl(key), value,
                row, step.getIntValue("parentRow"));
            view.fire(p -> p.beforeFieldPostBack(post));
            if (!post.isCancel()) {
                view.model().setValue(key, value, row, step.getIntValue("parentRow"));
            }
        } else if (step.containsKey("addRow")) {
            String entry = step.getString("addRow");
            focus(view, entry, 0, step.getIntValue("parentRow"));
            view.model().setEntryCurrentRowIndex(entry, view.model().getEntryRowCount(entry));
            view.model().createNewEntryRow(entry);
        } else if (step.containsKey("upload")) {
            String key = step.getString("upload");
            List<Object> listeners = view.listeners("upload", key);
            if (listeners.isEmpty()) {
                unheard("upload " + key);
            }
            UploadEvent event = new UploadEvent(view.getControl(key), step.getJSONArray("files").toArray());
            for (Object listener : listeners) {
                ((UploadListener) listener).upload(event);
                ((UploadListener) listener).afterUpload(event);
            }
        } else if (step.containsKey("select")) {
            AbstractGrid grid = view.getControl(step.getString("select"));
            JSONArray rows = step.getJSONArray("rows");
            int[] selected = new int[rows.size()];
            for (int i = 0; i < selected.length; i++) {
                selected[i] = rows.getIntValue(i);
            }
            grid.selectRows(selected);
            focus(view, step.getString("select"), selected.length > 0 ? selected[0] : 0, step.getIntValue("parentRow"));
        } else if (step.containsKey("rowClick")) {
            String key = step.getString("rowClick");
            AbstractGrid grid = view.getControl(key);
            grid.selectRows(row);
            focus(view, key, row, step.getIntValue("parentRow"));
            List<Object> listeners = view.listeners("rowClick", key);
            if (listeners.isEmpty()) {
                unheard("rowClick " + key);
            }
            for (Object listener : listeners) {
                if (step.getBooleanValue("double")) {
                    ((RowClickEventListener) listener).entryRowDoubleClick(new RowClickEvent(grid, row));
                } else {
                    ((RowClickEventListener) listener).entryRowClick(new RowClickEvent(grid, row));
                }
            }
        } else if (step.containsKey("click")) {
            click(view, step);
        } else if (step.containsKey("itemClick")) {
            String toolbar = step.getString("toolbar") == null ? "tbmain" : step.getString("toolbar");
            List<Object> listeners = view.listeners("itemClick", toolbar);
            if (listeners.isEmpty()) {
                unheard("itemClick " + toolbar);
            }
            String item = step.getString("itemClick");
            Control source = view.getControl(toolbar);
            String operation = step.getString("operation") == null ? item : step.getString("operation");
            // beforeItemClick may cancel the click; else an item bound to an "operation" runs it after the click
            kd.bos.form.control.events.BeforeItemClickEvent before = new kd.bos.form.control.events.BeforeItemClickEvent(source, item, operation);
            for (Object listener : listeners) {
                ((ItemClickListener) listener).beforeItemClick(before);
            }
            if (before.isCancel()) {
                return;
            }
            for (Object listener : listeners) {
                ((ItemClickListener) listener).itemClick(new ItemClickEvent(source, item, operation));
            }
            if (step.containsKey("operation")) {
                operate(view, operation, null);
            }
        } else if (step.containsKey("op")) {
            JSONArray rows = step.getJSONArray("rows");
            operate(view, step.getString("op"), step.getString("fail"), step.getString("entry"),
                rows == null ? new int[0] : rows.stream().mapToInt(r -> ((Number) r).intValue()).toArray());
        } else if (step.containsKey("f7")) {
            // the text typed in the F7 editor is the editor's search filter while its F7 lists
            if (step.containsKey("search")) {
                view.controlState(step.getString("f7")).put("search", step.getString("search"));
            }
            f7(view, step.getString("f7"), row);
            if (step.containsKey("search")) {
                view.controlState(step.getString("f7")).remove("search");
            }
            if (step.containsKey("value")) {
                // the user picks a record: the field takes it, then the after-F7 listeners hear of it
                view.model().setValue(step.getString("f7"), Store.convert(step.get("value")), row);
                for (Object listener : view.listeners("afterF7", step.getString("f7"))) {
                    ((kd.bos.form.field.events.AfterF7SelectListener) listener).afterF7Select(
                        new kd.bos.form.field.events.AfterF7SelectEvent(view.getControl(step.getString("f7"))));
                }
            }
        } else if (step.containsKey("closed")) {
            String actionId = step.getString("closed");
            Object data = step.get("data");
            if (step.containsKey("rows")) {
                // a list picker returns the rows chosen in it
                kd.bos.entity.datamodel.ListSelectedRowCollection chosen = new kd.bos.entity.datamodel.ListSelectedRowCollection();
                for (Object pk : step.getJSONArray("rows")) {
                    chosen.add(new kd.bos.entity.datamodel.ListSelectedRow(Store.convert(pk), chosen.size()));
                }
                data = chosen;
            } else if (step.containsKey("records")) {
                // a picker returns records of its own (rows of its entry), not stored ones
                kd.bos.dataentity.entity.DynamicObjectCollection records = new kd.bos.dataentity.entity.DynamicObjectCollection();
                for (Object record : step.getJSONArray("records")) {
                    records.add(Store.build(Meta.get().type(actionId), actionId, (JSONObject) record));
                }
                data = records;
            } else if (step.containsKey("record")) {
                // a form returns one record of its own
                data = Store.build(Meta.get().type(actionId), actionId, step.getJSONObject("record"));
            } else if (step.containsKey("recordIn")) {
                // a form returns a map holding records of its own under the keys named
                JSONObject map = step.getJSONObject("data").clone();
                for (Object key : step.getJSONArray("recordIn")) {
                    map.put(key.toString(), Store.build(Meta.get().type(actionId), actionId, map.getJSONObject(key.toString())));
                }
                data = map;
            }
            CloseCallBack callBack = view.callback(actionId);
            ClosedCallBackEvent event = new ClosedCallBackEvent(view, actionId, data);
            if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(event);
            } else {
                view.fire(p -> p.closedCallBack(event));
            }
        } else if (step.containsKey("progress")) {
            String key = step.getString("progress");
            for (Object listener : view.listeners("progress", key)) {
                ((ProgresssListener) listener).onProgress(new ProgressEvent(view.getControl(key)));
            }
        } else if (step.containsKey("filter")) {
            ((ListView) view).addUserFilter(new QFilter(step.getString("filter"), "=", Store.convert(step.get("value"))));
        } else if (step.containsKey("filterF7")) {
            filterF7((ListView) view, step.getString("filterF7"));
        } else if (step.containsKey("hyperlink")) {
            hyperlink((ListView) view, step.getString("hyperlink"), row);
        } else if (step.containsKey("quickAddNew")) {
            // the quick "add new" button of a base data field: unless a listener cancels, the host opens the record's form
            String key = step.getString("quickAddNew");
            kd.bos.form.field.events.BeforeQuickAddNewEvent event = new kd.bos.form.field.events.BeforeQuickAddNewEvent(view.getControl(key));
            for (Object listener : view.listeners("quickAddNew", key)) {
                ((kd.bos.form.field.events.BeforeQuickAddNewListener) listener).beforeQuickAddNew(event);
            }
            if (!event.isCancel()) {
                FormShowParameter shown = new FormShowParameter();
                shown.setFormId(Meta.get().refOf(view.formId, key));
                view.showForm(shown);
            }
        } else if (step.containsKey("confirm")) {
            view.answerConfirm(step.getString("confirm"), step.getString("result") == null ? "Yes" : step.getString("result"));
        } else if (step.containsKey("custom")) {
            // the device behind a custom control answers its request: "not paid" unless the step gives the answer
            kd.bos.form.events.CustomEventArgs args = ((kd.bos.ext.form.control.CustomControl) view.getControl(step.getString("custom")))
                .answer(step.getString("event"), step.get("answer"));
            view.fire(p -> p.customEvent(args));
        } else if (step.containsKey("search")) {
            String key = step.getString("search");
            kd.bos.form.control.events.SearchEnterEvent event = new kd.bos.form.control.events.SearchEnterEvent(view.getControl(key), step.getString("text"));
            for (Object listener : view.listeners("search", key)) {
                ((kd.bos.form.control.events.SearchEnterListener) listener).search(event);
            }
        } else if (step.containsKey("close")) {
            view.close();
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** The user's focus on a row of an entry (and on the parent row of a sub-entry). */
    private static void focus(View view, String entry, int row, int parentRow) {
        if (entry == null) {
            return;
        }
        String parent = Meta.get().parentEntry(view.formId, entry);
        if (parent != null) {
            view.model().setEntryCurrentRowIndex(parent, parentRow);
        }
        view.model().setEntryCurrentRowIndex(entry, row);
    }

    private static void click(View view, JSONObject step) {
        String key = step.getString("click");
        List<Object> listeners = view.listeners("click", key);
        if (listeners.isEmpty()) {
            // each request of the host registers the plug-ins' listeners anew: one added from the page cache hears this click
            view.fire(p -> p.registerListener(new java.util.EventObject(view)));
            listeners = view.listeners("click", key);
        }
        if (listeners.isEmpty()) {
            unheard("click " + key);
            return;
        }
        Control control = view.getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (Object listener : listeners) {
            ((ClickListener) listener).beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        EventObject event = step.containsKey("series")
            ? new ChartClickEvent(control, step.getString("series"), step.getString("name"), step.get("value"))
            : new EventObject(control);
        for (Object listener : listeners) {
            ((ClickListener) listener).click(event);
        }
    }

    public static OperationResult operate(View view, String key, String fail) {
        return operate(view, key, fail, null, new int[0]);
    }

    /**
     * An operation: beforeDoOperation may cancel it; save and submit store the data entity, delete removes it,
     * and an operation given an entry deletes those of its rows (under the parent's current row).
     */
    public static OperationResult operate(View view, String key, String fail, String entry, int[] rows) {
        FormOperate operate = "donothing".equals(Meta.get().operationType(key)) ? new kd.bos.entity.operate.Donothing(key, view) : new FormOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        view.fire(p -> p.beforeDoOperation(before));
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("op", key);
        Result.get().operations.add(record);
        if (before.isCancel()) {
            record.put("cancelled", true);
            if (before.getCancelMessage() != null) {
                record.put("cancelMessage", before.getCancelMessage());
            }
            return null;
        }
        OperationResult result = new OperationResult();
        if (fail != null) {
            result.setSuccess(false);
            result.setMessage(fail);
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            if ("delete".equals(key)) {
                for (Object id : list.getSelectedRows().getPrimaryKeyValues()) {
                    Store.get().delete(view.formId, id);
                }
            } else if ("submit".equals(key) || "audit".equals(key)) {
                // a list's submit and audit set the status of its selected rows, as on a bill
                for (Object id : list.getSelectedRows().getPrimaryKeyValues()) {
                    kd.bos.dataentity.entity.DynamicObject row = Store.get().load(view.formId, id);
                    row.set("billstatus", "submit".equals(key) ? "B" : "C");
                    result.getSuccessPkIds().add(Store.get().save(row));
                }
            } else if ("new".equals(key)) {
                list.showBill(null);
            }
            list.refresh();
        } else if ("save".equals(key) || "submit".equals(key) || "audit".equals(key)) {
            if ("submit".equals(key) || "audit".equals(key)) {
                view.model().getDataEntity().set("billstatus", "submit".equals(key) ? "B" : "C");
            }
            result.getSuccessPkIds().add(Store.get().save(view.model().getDataEntity()));
        } else if (entry != null) {
            kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs check = new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(
                new kd.bos.entity.property.EntryProp(entry), rows);
            view.fire(p -> p.beforeDeleteRow(check));
            if (check.isCancel()) {
                record.put("cancelled", true);
                return null;
            }
            view.model().deleteEntryRows(entry, rows);
        } else if ("delete".equals(key)) {
            Store.get().delete(view.formId, view.model().getDataEntity().getPkValue());
        } else if ("refresh".equals(key) && view.model() instanceof BillModel && Store.get().load(view.formId,
                view.model().getDataEntity().getPkValue()) != null) {
            // a stored bill is read again from the store
            ((BillModel) view.model()).load(view.model().getDataEntity().getPkValue());
        }
        record.put("success", result.isSuccess());
        record.put("message", result.getMessage());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
        view.fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** The entity an F7 on a dotted list column lists: the references followed from the list's entity. */
    private static String refEntity(String entity, String column) {
        String[] segments = column.split("\\.");
        String current = entity;
        for (int i = 0; i < Math.max(1, segments.length - 1) && current != null; i++) {
            current = Meta.get().refOf(current, segments[i]);
        }
        return current;
    }

    private static void filterF7(ListView view, String column) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(column);
        for (AbstractFormPlugin plugin : view.plugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerBeforeF7Select(event);
            }
        }
        String entity = refEntity(view.formId, column);
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("field", column);
        record.put("entity", entity);
        List<String> texts = new ArrayList<>();
        List<QFilter> filters = event.getCustomQFilters() == null ? new ArrayList<>() : event.getCustomQFilters();
        for (QFilter filter : filters) {
            texts.add(filter.toString());
        }
        record.put("filters", texts);
        List<Object> ids = new ArrayList<>();
        if (entity != null) {
            for (kd.bos.dataentity.entity.DynamicObject found : Store.get().load(entity, filters.toArray(new QFilter[0]))) {
                ids.add(found.getPkValue());
            }
        }
        record.put("rows", ids);
        Result.get().f7.add(record);
    }

    /** A link in a list cell: the plug-ins may cancel the host's opening of the bill. */
    private static void hyperlink(ListView view, String field, int row) {
        AbstractGrid grid = view.getControl("billlistap");
        grid.selectRows(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new kd.bos.form.events.BillListHyperLinkClickEvent(grid, field, row, view.rowInfo(row)));
        for (AbstractFormPlugin plugin : view.plugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            view.showBill(view.getFocusRowPkId());
        }
    }

    /** The F7 list a plug-in opens by clicking a field editor's button. */
    public static void openF7(View view, String field) {
        f7(view, field, 0);
    }

    /** An F7 list: the listeners set its filters; the result shows them and the records they let through. */
    private static void f7(View view, String field, int row) {
        IDataEntityProperty property = view.model().getProperty(field);
        String entity = Meta.get().refOf(view.formId, field);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entity);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(view.getControl(field), property, row, parameter);
        List<Object> listeners = view.listeners("f7", field);
        if (listeners.isEmpty()) {
            unheard("f7 " + field);
        }
        for (Object listener : listeners) {
            ((BeforeF7SelectListener) listener).beforeF7Select(event);
        }
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().all());
        if (view.getControl(field) instanceof kd.bos.form.field.BasedataEdit && ((kd.bos.form.field.BasedataEdit) view.getControl(field)).getQFilter() != null) {
            filters.add(((kd.bos.form.field.BasedataEdit) view.getControl(field)).getQFilter());
        }
        filters.addAll(event.getCustomQFilters());
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("field", field);
        record.put("entity", entity);
        record.put("cancelled", event.isCancel());
        List<String> texts = new ArrayList<>();
        for (QFilter filter : filters) {
            texts.add(filter.toString());
        }
        record.put("filters", texts);
        if (entity != null) {
            List<Object> ids = new ArrayList<>();
            for (kd.bos.dataentity.entity.DynamicObject found : Store.get().load(entity, filters.toArray(new QFilter[0]))) {
                ids.add(found.getPkValue());
            }
            record.put("rows", ids);
        }
        Result.get().f7.add(record);
    }
}

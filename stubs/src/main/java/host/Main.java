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
        Meta.get().read(script);
        Store.get().fill(script.getJSONObject("data"));
        JSONObject context = script.getJSONObject("context") == null ? new JSONObject() : script.getJSONObject("context");
        RequestContext request = new RequestContext();
        request.setOrgId(context.getLongValue("orgId"));
        request.setCurrUserId(context.getLongValue("userId"));
        request.setUserName(context.getString("userName") == null ? "" : context.getString("userName"));
        RequestContext.set(request);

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
            }
            if ("print".equals(script.getString("kind"))) {
                result.put("print", Print.run(script));
                return finish(result, script, null, null);
            }
            view = newView(script, parent);
            view.open(script.get("pk") == null ? null : Store.convert(script.get("pk")));
            JSONArray steps = script.getJSONArray("steps");
            if (steps != null && !Result.get().closed) {
                for (Object step : steps) {
                    step(view, (JSONObject) step);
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
        String kind = script.getString("kind") == null ? "form" : script.getString("kind");
        FormShowParameter parameter = "list".equals(kind) ? new ListShowParameter() : new FormShowParameter();
        parameter.setFormId(form);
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
                model = new BillModel(form);
                break;
            case "param":
                model = new ParameterModel(form, params != null && params.containsKey("orgid")
                    ? params.getLongValue("orgid") : RequestContext.get().getOrgId());
                break;
            case "form":
            case "card":
            case "list":
                model = new FormDataModel(form);
                break;
            default:
                throw new IllegalArgumentException("unknown kind " + kind);
        }
        View view = "list".equals(kind) ? new ListView(form, (ListShowParameter) parameter, model, script)
            : new View(form, parameter, model, parent);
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
            view.model().setValue(key, value, row, step.getIntValue("parentRow"));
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
                ((RowClickEventListener) listener).entryRowClick(new RowClickEvent(grid, row));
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
            for (Object listener : listeners) {
                ((ItemClickListener) listener).itemClick(new ItemClickEvent(source, item,
                    step.getString("operation") == null ? item : step.getString("operation")));
            }
        } else if (step.containsKey("op")) {
            JSONArray rows = step.getJSONArray("rows");
            operate(view, step.getString("op"), step.getString("fail"), step.getString("entry"),
                rows == null ? new int[0] : rows.stream().mapToInt(r -> ((Number) r).intValue()).toArray());
        } else if (step.containsKey("f7")) {
            f7(view, step.getString("f7"), row);
        } else if (step.containsKey("closed")) {
            String actionId = step.getString("closed");
            Object data = step.get("data");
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
        FormOperate operate = new FormOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        view.fire(p -> p.beforeDoOperation(before));
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("op", key);
        Result.get().operations.add(record);
        if (before.isCancel()) {
            record.put("cancelled", true);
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
            }
            list.refresh();
        } else if ("save".equals(key) || "submit".equals(key) || "audit".equals(key)) {
            if ("submit".equals(key) || "audit".equals(key)) {
                view.model().getDataEntity().set("billstatus", "submit".equals(key) ? "B" : "C");
            }
            result.getSuccessPkIds().add(Store.get().save(view.model().getDataEntity()));
        } else if (entry != null) {
            int[] sorted = rows.clone();
            java.util.Arrays.sort(sorted);
            for (int i = sorted.length - 1; i >= 0; i--) {
                view.model().deleteEntryRow(entry, sorted[i]);
            }
        } else if ("delete".equals(key)) {
            Store.get().delete(view.formId, view.model().getDataEntity().getPkValue());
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
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(grid, field, row));
        for (AbstractFormPlugin plugin : view.plugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(view.formId);
            bill.setPkId(view.getFocusRowPkId());
            bill.setStatus(kd.bos.bill.OperationStatus.VIEW);
            view.showForm(bill);
        }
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

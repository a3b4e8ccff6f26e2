// Host runner: the mobile-page platform's part. Opens an olstore page (kinds ext-bill, ext-list) or calls a portal gateway (kind portal), fires the page events in the platform's order, runs the steps and gives back what the user sees.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.cache.AppCache;
import kd.occ.ocbase.common.pojo.dto.member.user.RegisterByWechatDTO;
import kd.occ.ocepfp.business.miniprogram.MiniProgramHelper;
import kd.occ.ocepfp.common.entity.ExtWebContext;
import kd.occ.ocepfp.common.entity.MainPortal;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.core.form.event.AbstractQueryFilterEvent;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.CloseEvent;
import kd.occ.ocepfp.core.form.event.CountTimeoutEvent;
import kd.occ.ocepfp.core.form.event.CustomEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.GetEnableGroupEvent;
import kd.occ.ocepfp.core.form.event.GoHistoryEvent;
import kd.occ.ocepfp.core.form.event.InitViewEvent;
import kd.occ.ocepfp.core.form.event.LevelClickEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.LocationEvent;
import kd.occ.ocepfp.core.form.event.MessageCallBackEvent;
import kd.occ.ocepfp.core.form.event.PayBackEvent;
import kd.occ.ocepfp.core.form.event.ScanCodeEvent;
import kd.occ.ocepfp.core.form.event.SearchEvent;
import kd.occ.ocepfp.core.form.event.SelectAllEvent;
import kd.occ.ocepfp.core.form.event.SelectDataEvent;
import kd.occ.ocepfp.core.form.plugin.AbstractExtFormPlugin;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.plugin.ExtListViewPlugin;
import kd.occ.ocepfp.core.form.view.base.AbstractFormData;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;
import kd.occ.ocepfp.core.form.view.base.ExtListView;
import kd.occ.ocepfp.core.form.view.base.ListFormData;
import kd.occ.ocepfp.core.portal.AbstractPortalGateWay;

/**
 * Runs one mobile-page script and gives back what the user would see. run sets up the web context,
 * the signed-in user and the caches, then either calls a portal gateway's hooks or opens the page,
 * after any parent page. It then plays the steps until one closes the page, and finish gathers the
 * model, controls, messages and store changes into an ordered JSON map. open builds the view and
 * plug-ins by reflection, fires initView and loads the data; the page's loading flag makes a
 * reload during a load do nothing. event merges the script's and the step's params and eventParam,
 * with the step's winning, and may set the current row. fire calls every plug-in, then the custom
 * events the view raised. step acts on the first key it knows, so a step with two keys runs only
 * the earlier one. Any throwable becomes an error from the first cause in the chain that has a
 * message.
 */
public final class Mobile {

    public static final List<String> KINDS = Arrays.asList("ext-bill", "ext-list", "portal");

    private static int pages;

    /** One open page: its view, plug-ins, the params it was opened with and the rows the user picked. */
    private static final class Page {
        ExtDynamicView view;
        final List<AbstractExtFormPlugin> plugins = new ArrayList<>();
        JSONObject script;
        JSONObject filter;
        final Map<String, List<SelectedRow>> selections = new LinkedHashMap<>();
        String title;
        boolean loading;
        boolean shown = true;
    }

    private Mobile() {
    }

    /** Runs a script of a mobile kind (the store, context and Result are already set by Main). */
    static Map<String, Object> run(JSONObject script) {
        Map<String, Object> result = new LinkedHashMap<>();
        JSONObject context = script.getJSONObject("context") == null ? new JSONObject() : script.getJSONObject("context");
        ExtWebContext extCtx = new ExtWebContext(context.getLongValue("memberId"), context.getBooleanValue("fromMiniProgram"));
        JSONObject user = context.getJSONObject("user");
        MiniProgramHelper.signIn(user == null ? null : Store.build(new DynamicObjectType("plain"), "plain", user));
        JSONObject cache = script.getJSONObject("cache");
        if (cache != null) {
            cache.forEach((app, values) -> ((JSONObject) values).forEach((key, value) -> AppCache.get(app).put(key, value)));
        }
        JSONObject sessionless = script.getJSONObject("sessionlessCache");
        if (sessionless != null) {
            // what a gateway's callback left in the distributed cache, per region
            sessionless.forEach((region, values) -> ((JSONObject) values).forEach((key, value) -> kd.bos.cache.CacheFactory
                .getCommonCacheFactory().getDistributeSessionlessCache(region).put(key, String.valueOf(value))));
        }
        Page page = null;
        Page parent = null;
        try {
            if ("portal".equals(script.getString("kind"))) {
                result.put("portal", portal(script, extCtx));
            } else {
                if (script.getJSONObject("parent") != null) {
                    parent = open(script.getJSONObject("parent"), extCtx, null);
                    Result.reset();
                }
                page = open(script, extCtx, parent == null ? null : parent.plugins.get(0));
                JSONArray steps = script.getJSONArray("steps");
                for (int i = 0; steps != null && i < steps.size() && !Result.get().closed; i++) {
                    step(page, steps.getJSONObject(i));
                }
            }
        } catch (Throwable e) {
            Throwable cause = e;
            while (cause.getCause() != null && cause.getMessage() == null) {
                cause = cause.getCause();
            }
            result.put("error", cause.getClass().getSimpleName() + ": " + cause.getMessage());
        }
        return finish(result, script, page, parent, extCtx);
    }

    private static Map<String, Object> finish(Map<String, Object> result, JSONObject script, Page page, Page parent, ExtWebContext extCtx) {
        Result out = Result.get();
        result.put("form", script.getString("form"));
        if (page != null) {
            result.put("shown", page.shown);
            result.put("title", page.title);
            result.put("model", Json.record(page.view.getData().getDataObject()));
            if (page.view.getData() instanceof ListFormData) {
                result.put("list", Json.value(((ListFormData) page.view.getData()).getRows(), true));
            }
            result.put("page", Json.value(page.view.getFront(), true));
            result.put("controls", Json.value(page.view.getControls(), true));
            result.put("pageView", Json.value(page.view.getPageView(), true));
            result.put("localStorage", Json.value(page.view.getLocalStorage(), true));
        }
        result.put("memberId", extCtx.getMemberId());
        result.put("messages", out.messages);
        result.put("forms", out.forms);
        result.put("closed", out.closed);
        result.put("f7", out.f7);
        result.put("saved", Store.get().saved());
        result.put("deleted", Store.get().deleted());
        if (parent != null) {
            result.put("parent", Json.record(parent.view.getData().getDataObject()));
        }
        result.putAll(out.extra);
        return JSON.parseObject(JSON.toJSONString(result, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue,
            com.alibaba.fastjson.serializer.SerializerFeature.DisableCircularReferenceDetect), com.alibaba.fastjson.parser.Feature.OrderedField);
    }

    /** The portal's hooks as the platform calls them on a visit: role, app, org, and the registration of a new member. */
    private static Map<String, Object> portal(JSONObject script, ExtWebContext extCtx) throws ReflectiveOperationException {
        AbstractPortalGateWay gateway = (AbstractPortalGateWay) Class.forName(script.getJSONArray("plugins").getString(0))
            .getDeclaredConstructor().newInstance();
        JSONObject request = script.getJSONObject("request");
        if (request != null) {
            extCtx.getForm().putAll(request);
        }
        Map<String, Object> portal = new LinkedHashMap<>();
        portal.put("role", gateway.checkRole(extCtx, new MainPortal(script.getString("portalNumber"))));
        portal.put("appId", gateway.getExtAppId(extCtx));
        portal.put("appSecret", gateway.getExtAppSecret(extCtx));
        portal.put("orgId", gateway.getExtAppOrgId(extCtx));
        if (script.getBooleanValue("register")) {
            RegisterByWechatDTO dto = new RegisterByWechatDTO();
            gateway.beforeRegisterFirst(extCtx, dto);
            portal.put("register", JSON.toJSON(dto));
        }
        return portal;
    }

    /** Opens a page: its view and plug-ins, then initView, initPageTitle, onDataLoad (bound), afterDataLoad, afterBindData. */
    private static Page open(JSONObject script, ExtWebContext extCtx, AbstractExtFormPlugin parentForm) throws ReflectiveOperationException {
        Page page = new Page();
        page.script = script;
        page.filter = script.getJSONObject("filter");
        boolean list = "ext-list".equals(script.getString("kind"));
        AbstractFormData data = list ? new ListFormData() : new BillFormData(script.getString("form"));
        String viewId = script.getString("form");
        String pageId = viewId + "#" + (++pages);
        page.view = list ? new ExtListView(viewId, pageId, extCtx, data, parentForm) : new ExtBillView(viewId, pageId, extCtx, data, parentForm);
        JSONObject storage = script.getJSONObject("localStorage");
        if (storage != null) {
            page.view.getLocalStorage().putAll(storage);
        }
        // the entries the page's metadata declares ("entries" with "rows": 0) are there, empty, before any row is added
        Meta.get().defaultRows(viewId).keySet().forEach(entry -> data.getDataObject().set(entry, new DynamicObjectCollection()));
        JSONArray required = script.getJSONArray("required");
        if (required != null) {
            page.view.getRequired().addAll(required.toJavaList(String.class));
        }
        JSONObject controls = script.getJSONObject("controls");
        if (controls != null) {
            for (Map.Entry<String, Object> control : controls.entrySet()) {
                kd.occ.ocepfp.core.form.control.controls.Control made = (kd.occ.ocepfp.core.form.control.controls.Control)
                    Class.forName("kd.occ.ocepfp.core.form.control.controls." + control.getValue()).getDeclaredConstructor().newInstance();
                made.setKey(control.getKey());
                page.view.getControls().put(control.getKey(), made);
            }
        }
        JSONArray plugins = script.getJSONArray("plugins");
        for (int i = 0; plugins != null && i < plugins.size(); i++) {
            page.plugins.add((AbstractExtFormPlugin) Class.forName(plugins.getString(i)).getDeclaredConstructor().newInstance());
        }
        if (page.plugins.isEmpty()) {
            // a page without plug-ins of its own runs the platform's base one
            page.plugins.add(list ? new ExtListViewPlugin() : new ExtBillViewPlugin());
        }
        page.plugins.forEach(plugin -> plugin.setView(page.view));
        page.view.setReload(() -> {
            // a refresh loads the page afresh: the rows its plug-ins built are gone first
            page.view.getData().getDataObject().rawValues().values().forEach(value -> {
                if (value instanceof DynamicObjectCollection) {
                    ((DynamicObjectCollection) value).clear();
                }
            });
            load(page);
        });
        InitViewEvent init = event(page, new InitViewEvent(viewId), new JSONObject());
        for (AbstractExtFormPlugin plugin : page.plugins) {
            page.shown &= plugin.initView(init);
            page.title = plugin.initPageTitle(init);
        }
        // the page loads whatever initView answers: a page that builds its controls there and answers false still shows its data
        load(page);
        return page;
    }

    /** The load of a page's data; a refresh during a load is the same load. */
    private static void load(Page page) {
        if (page.loading) {
            return;
        }
        page.loading = true;
        try {
            JSONObject script = page.script;
            LoadDataEvent load = event(page, new LoadDataEvent(page.view.getViewId(), script.getIntValue("page") == 0 ? 1
                : script.getIntValue("page"), script.getIntValue("pageSize")), new JSONObject());
            if (page.filter != null) {
                fillFilter(page, load, page.filter);
            }
            for (AbstractExtFormPlugin plugin : page.plugins) {
                if (plugin instanceof ExtListViewPlugin) {
                    ListDataSet<?> set = ((ExtListViewPlugin) plugin).onDataLoad(load);
                    if (set != null && set.getRows() instanceof DynamicObjectCollection) {
                        ((ListFormData) page.view.getData()).setRows((DynamicObjectCollection) set.getRows());
                    } else if (set != null && set.getRows() != null) {
                        page.view.getData().updateValue("rows", set.getRows());
                    }
                } else {
                    DynamicObject loaded = ((ExtBillViewPlugin) plugin).onDataLoad(load);
                    if (loaded != null && !load.isPreventDefault() && loaded != page.view.getData().getDataObject()) {
                        page.view.bindData(loaded);
                    }
                }
            }
            fire(page, p -> p.afterDataLoad(load));
            fire(page, p -> p.afterBindData(load));
        } finally {
            page.loading = false;
        }
    }

    private static void fillFilter(Page page, AbstractQueryFilterEvent event, JSONObject filter) {
        JSONObject params = page.script.getJSONObject("params") == null ? new JSONObject() : page.script.getJSONObject("params");
        event.fill(params, page.script.getJSONObject("eventParam") == null ? new JSONObject() : page.script.getJSONObject("eventParam"),
            page.view.getLocalStorage(), filter, page.selections, event.getCurrentRow(), event.getValue());
    }

    /** An event of the page with what the platform hands it: params, event params, storage, the picked rows, the row. */
    private static <T extends AbstractQueryFilterEvent> T event(Page page, T event, JSONObject step) {
        JSONObject params = new JSONObject();
        if (page.script.getJSONObject("params") != null) {
            params.putAll(page.script.getJSONObject("params"));
        }
        if (step.getJSONObject("params") != null) {
            params.putAll(step.getJSONObject("params"));
        }
        // a map the opener put among the params reaches the page as the plain map it is
        params.replaceAll((key, value) -> value instanceof JSONObject ? new java.util.HashMap<>((JSONObject) value) : value);
        JSONObject eventParam = new JSONObject();
        if (page.script.getJSONObject("eventParam") != null) {
            eventParam.putAll(page.script.getJSONObject("eventParam"));
        }
        if (step.getJSONObject("eventParam") != null) {
            eventParam.putAll(step.getJSONObject("eventParam"));
        }
        SelectedRow row = null;
        if (step.containsKey("row")) {
            int index = step.getIntValue("row");
            String entry = step.getString("entry") == null ? event.getId() : step.getString("entry");
            DynamicObject found = page.view.getData().getEntryRowData(entry, index);
            row = new SelectedRow(index, found == null || !found.containsProperty("id") ? null : found.get("id"));
            page.view.getData().setCurrentRow(index);
        }
        event.fill(params, eventParam, page.view.getLocalStorage(), step.getJSONObject("filter"), page.selections, row,
            Store.convert(step.get("value")));
        event.setBillData(page.view.getData());
        return event;
    }

    private static void fire(Page page, Consumer<AbstractExtFormPlugin> call) {
        for (AbstractExtFormPlugin plugin : page.plugins) {
            call.accept(plugin);
        }
        for (CustomEvent custom : page.view.takeCustomEvents()) {
            CustomEvent raised = event(page, custom, new JSONObject());
            fire(page, p -> p.dispatch(raised));
        }
    }

    /** One step of a script: what the user does on the page, or what the front calls back. */
    private static void step(Page page, JSONObject step) {
        if (step.containsKey("click")) {
            ClickEvent click = event(page, new ClickEvent(step.getString("click")), step);
            fire(page, p -> p.dispatch(click));
        } else if (step.containsKey("change")) {
            String key = step.getString("change");
            Object value = Store.convert(step.get("value"));
            if (step.containsKey("row")) {
                page.view.getData().getEntryRowData(step.getString("entry"), step.getIntValue("row")).set(key, value);
            } else {
                page.view.getData().updateValue(key, value);
            }
            DataChangeEvent change = event(page, new DataChangeEvent(key), step);
            fire(page, p -> p.dispatch(change));
        } else if (step.containsKey("select")) {
            String key = step.getString("select");
            List<SelectedRow> rows = new ArrayList<>();
            for (Object index : step.getJSONArray("rows")) {
                DynamicObject found = page.view.getData().getEntryRowData(key, ((Number) index).intValue());
                // the front hands a picked row's key as text
                rows.add(new SelectedRow(((Number) index).intValue(), found == null || !found.containsProperty("id") ? null : String.valueOf(found.get("id"))));
                // the row ticked is the page's current row
                page.view.getData().setCurrentRow(((Number) index).intValue());
            }
            page.selections.put(key, rows);
            JSONObject eventParam = new JSONObject();
            eventParam.put("allselected", step.getBooleanValue("all"));
            JSONObject args = new JSONObject();
            args.put("eventParam", eventParam);
            SelectAllEvent select = event(page, new SelectAllEvent(key), args);
            fire(page, p -> p.dispatch(select));
        } else if (step.containsKey("search")) {
            // the search box the user typed in (the view's own by default) names the events
            String control = step.getString("control") == null ? page.view.getViewId() : step.getString("control");
            LoadDataEvent search = event(page, new LoadDataEvent(control, 1, page.script.getIntValue("pageSize")), step);
            fillFilter(page, search, step.getJSONObject("search"));
            SearchEvent searchEvent = event(page, new SearchEvent(control), step);
            fillFilter(page, searchEvent, step.getJSONObject("search"));
            fire(page, p -> p.onSearch(search));
            fire(page, p -> p.onSearch(searchEvent));
            if (page.view instanceof ExtListView) {
                // a list page loads its list again through the search's filter
                page.filter = step.getJSONObject("search");
                load(page);
            }
        } else if (step.containsKey("scan")) {
            ScanCodeEvent scan = event(page, new ScanCodeEvent(page.view.getViewId()), with(step, "code", step.get("scan")));
            fire(page, p -> p.onScanCode(scan));
        } else if (step.containsKey("pay")) {
            PayBackEvent pay = event(page, new PayBackEvent(page.view.getViewId()), with(step, "pay", step.get("pay")));
            fire(page, p -> p.onPayBack(pay));
        } else if (step.containsKey("messageBack")) {
            JSONObject answer = new JSONObject();
            answer.put("result", step.getIntValue("result"));
            JSONObject args = with(step, "messageback", answer);
            args.getJSONObject("eventParam").put("actionKey", step.getString("messageBack"));
            MessageCallBackEvent back = event(page, new MessageCallBackEvent(page.view.getViewId()), args);
            fire(page, p -> p.onMessageCallBack(back));
        } else if (step.containsKey("custom")) {
            CustomEvent custom = event(page, new CustomEvent(step.getString("custom")), step);
            fire(page, p -> p.dispatch(custom));
        } else if (step.containsKey("f7")) {
            SelectDataEvent f7 = event(page, new SelectDataEvent(step.getString("f7")), with(step, "querytext", step.get("text")));
            fire(page, p -> p.dispatch(f7));
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("field", step.getString("f7"));
            List<String> filters = new ArrayList<>();
            f7.getQueryFilter().getFilters().forEach(filter -> filters.add(filter.toString()));
            record.put("filters", filters);
            String entity = Meta.get().refOf(page.view.getViewId(), step.getString("f7"));
            if (entity != null) {
                List<Object> ids = new ArrayList<>();
                Store.get().load(entity, f7.getQueryFilter().getFilters().toArray(new kd.bos.orm.query.QFilter[0]))
                    .forEach(found -> ids.add(found.getPkValue()));
                record.put("entity", entity);
                record.put("rows", ids);
            }
            Result.get().f7.add(record);
        } else if (step.containsKey("f7Picked")) {
            String key = step.getString("f7Picked");
            List<SelectedRow> rows = new ArrayList<>();
            JSONArray pks = step.getJSONArray("pks");
            for (int i = 0; i < pks.size(); i++) {
                rows.add(new SelectedRow(i, Store.convert(pks.get(i))));
            }
            DataChangeEvent change = event(page, new DataChangeEvent(key), step);
            fire(page, p -> p.dispatchF7Data(change, rows));
            // a plug-in that handled the picked rows itself keeps the platform from setting them
            if (!change.isPreventDefault()) {
                // a reference field (the page's refs) holds the picked record, as the platform fills it
                Object picked = rows.isEmpty() ? null : rows.get(0).getPkValue();
                String ref = Meta.get().refOf(page.view.getViewId(), key);
                page.view.getData().updateValue(key, picked == null || ref == null ? picked : Store.get().load(ref, picked));
                fire(page, p -> p.dispatch(change));
            }
        } else if (step.containsKey("location")) {
            LocationEvent location = event(page, new LocationEvent(page.view.getViewId()), with(step, null, step.get("location")));
            fire(page, p -> p.onLocation(location));
        } else if (step.containsKey("levelClick")) {
            LevelClickEvent level = event(page, new LevelClickEvent(page.view.getViewId()), with(step, null, step.get("levelClick")));
            fire(page, p -> p.onLevelClick(level));
        } else if (step.containsKey("flexGroup")) {
            // the user picks another spec in a spec group: the platform hands on the item and the spec picked
            GetEnableGroupEvent group = event(page, new GetEnableGroupEvent(step.getString("flexGroup")), step);
            fire(page, p -> p.afterUpdateFlexGroup(group, step.getLongValue("base"), step.getLongValue("auxpty")));
        } else if (step.containsKey("countTimeout")) {
            CountTimeoutEvent timeout = event(page, new CountTimeoutEvent(step.getString("countTimeout")), step);
            fire(page, p -> p.onCountTimeout(timeout));
        } else if (step.containsKey("goHistory")) {
            GoHistoryEvent back = event(page, new GoHistoryEvent(page.view.getViewId()), step);
            fire(page, p -> p.onGoHistory(back));
        } else if (step.containsKey("close")) {
            CloseEvent close = event(page, new CloseEvent(page.view.getViewId()), step);
            fire(page, p -> p.afterClose(close));
            Result.get().closed = true;
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** The step with one more event param (or, for no key, the given object's params). */
    private static JSONObject with(JSONObject step, String key, Object value) {
        JSONObject args = new JSONObject(new LinkedHashMap<>(step));
        JSONObject eventParam = new JSONObject();
        if (step.getJSONObject("eventParam") != null) {
            eventParam.putAll(step.getJSONObject("eventParam"));
        }
        if (key == null) {
            eventParam.putAll((JSONObject) value);
        } else {
            eventParam.put(key, value);
        }
        args.put("eventParam", eventParam);
        return args;
    }
}

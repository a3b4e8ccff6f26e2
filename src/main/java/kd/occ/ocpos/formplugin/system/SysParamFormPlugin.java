/*
 * Handles the system parameter page and clears the default sales-order customer when the page's
 * org differs from both the org recorded at first opening and the org from the previous page
 * release. Both orgs are kept in the "ocpos" app cache under keys suffixed with the user id.
 * preOpenForm records the default, initialize captures the request org as a fallback,
 * afterCreateNewData compares, pageRelease records the last org, and beforeClosed removes both
 * keys. The customer picker is limited to customers available to the page's org.
 */
package kd.occ.ocpos.formplugin.system;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.parameter.ParameterModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * 系统参数表单插件
 *
 */
public class SysParamFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String KEY_ORG = "orgid";
    private static final String KEY_ORG_OLD = "oldOrgId";
    private static final String KEY_ORG_DEFAULT = "defOrgId";
    /**
     * Held per plugin instance; initialize sets it to the current request's org.
     */
    private long currentOrgId = 0L;

    private static String userKey(String key) {
        // Appending the user id keeps each user's entries separate, so for user 42 the default key
        // becomes "defOrgId_42".
        return key + "_" + RequestContext.get().getUserId();
    }

    /**
     * @param e
     * @Return void
     * @Description 打开时，记录默认组织
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        IAppCache cache = AppCache.get("ocpos");
        // The first opening after beforeClosed removed the user's key records the default org.
        if(cache.get(userKey(KEY_ORG_DEFAULT), Object.class) == null){
            FormShowParameter parameter = e.getFormShowParameter();
            Map<String, Object> customParams = parameter.getCustomParams();
            long defOrgId = CommonUtil
                    .formatObejctToLong(customParams.getOrDefault(KEY_ORG, RequestContext.get().getOrgId()));
            cache.put(userKey(KEY_ORG_DEFAULT), defOrgId);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        currentOrgId = RequestContext.get().getOrgId();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IAppCache cache = AppCache.get("ocpos");
        Object oldOrg = cache.get(userKey(KEY_ORG_OLD), Object.class);
        // A missing cache entry falls back to the request org captured in initialize.
        long oldOrgId = oldOrg != null ? Long.parseLong(oldOrg.toString()) : currentOrgId;
        Object defOrg = cache.get(userKey(KEY_ORG_DEFAULT), Object.class);
        long defOrgId = defOrg != null ? Long.parseLong(defOrg.toString()) : currentOrgId;
        long orgId = ((ParameterModel) getModel()).getOrgId();
        // For example, with a default of 100, a previous org of 100 and a page org of 200, the
        // customer is cleared, because a customer chosen under another org may not apply. If the
        // page org is 100, the customer is kept.
        if (orgId != defOrgId && orgId != oldOrgId) {
            getModel().setItemValueByID("saleorderdefcustomer", 0L);
        }
    }

    /**
     * @param e
     * @Return void
     * @Description 注册客户F7选择监听，按参数设置关联的组织过滤客户
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit customerEdit = getView().getControl("saleorderdefcustomer");
        customerEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if (StringUtils.equals(e.getProperty().getName(), "saleorderdefcustomer")) {
            long orgId = ((ParameterModel) getModel()).getOrgId();
            // Builds the base-data control filter for customers under the page's org, not the
            // request's org.
            QFilter filter = BaseDataServiceHelper.getBaseDataProFilter("bd_customer", orgId, "id");
            F7Utils.addCustomF7Filter(e, filter);
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        IAppCache cache = AppCache.get("ocpos");
        // Records the org being left, so the next afterCreateNewData for this user treats it as
        // already seen.
        cache.put(userKey(KEY_ORG_OLD), ((ParameterModel) getModel()).getOrgId());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IAppCache cache = AppCache.get("ocpos");
        // Closing drops both keys, so the next opening records its default org again.
        cache.remove(userKey(KEY_ORG_OLD));
        cache.remove(userKey(KEY_ORG_DEFAULT));
    }
}

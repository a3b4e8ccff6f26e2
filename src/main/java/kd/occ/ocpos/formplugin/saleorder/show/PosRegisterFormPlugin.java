/*
 * Lists the POS machines a branch can register and registers the selected one to a MAC address.
 * afterCreateNewData fills the entry with the branch's unregistered type A machines that pass the
 * common status filter. The register operation is cancelled with a tip when no row is selected.
 * After the operation, the first selected machine gets the macaddress parameter, is marked
 * registered and saved, and its id is returned to the parent.
 */
package kd.occ.ocpos.formplugin.saleorder.show;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;

/**
 * POS机注册表单插件
 */
public class PosRegisterFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // A missing branch parameter falls back to 0L, which is then used as the branch id in the
        // query.
        Object branchId = customParams.getOrDefault("branch", 0L);
        queryPos(branchId);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        String operateKey = op.getOperateKey();
        if(StringUtils.equals(operateKey, "register")){
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if(selectRows == null || selectRows.length <= 0){
                NotificationUtil.showDefaultTipNotify("请选择要注册的POS机。", this.getView());
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String operateKey = e.getOperateKey();
        if(StringUtils.equals(operateKey, "register")){
            registerPos();
        }
    }

    /**
     * 显示可以注册的pos机
     *
     * @param branchId 门店id
     */
    private void queryPos(Object branchId) {
        // 查询门店下可用且未注册的pos机
        QFilter filter = F7Utils.getCommonStatusFilter();
        filter.and("branch", "=", branchId);
        filter.and("registerstatus", "=", "0");
        filter.and("machinetype", "=", "A");
        DynamicObjectCollection poss = QueryServiceHelper.query("ocdbd_pos", "id", filter.toArray());
        // When no machine matches, the method returns before clearing the entry, so the rows are
        // left as they were.
        if(CollectionUtils.isEmpty(poss)){
            return;
        }

        // Rows are rebuilt in init mode, so the grid is refreshed explicitly afterwards.
        getModel().beginInit();
        getModel().deleteEntryData("entryentity");


        for (DynamicObject pos : poss) {
            long posId = DynamicObjectUtils.getPkValue(pos);
            int index = getModel().createNewEntryRow("entryentity");
            // The basedata field number is set by id, so registerPos can read the machine object
            // back from it.
            getModel().setValue("number", posId, index);
        }
        getModel().endInit();

        getView().updateView("entryentity");
    }

    /**
     * 注册pos机
     */
    private void registerPos() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if(selectRows == null || selectRows.length <= 0){
            return;
        }

        // Only the first selected row is registered, even when several rows are selected.
        int index = selectRows[0];
        DynamicObject pos = (DynamicObject) getModel().getValue("number", index);
        String macAddress = (String) this.getView().getFormShowParameter().getCustomParam("macaddress");

        pos.set("macaddress", macAddress);
        pos.set("registerstatus", "1");
        pos.set("modifier", RequestContext.get().getCurrUserId());
        pos.set("modifytime", TimeServiceHelper.now());
        // The machine is saved with its new MAC address, status, modifier and time before its id
        // goes back to the parent.
        SaveServiceHelper.update(new DynamicObject[]{pos});

        this.getView().returnDataToParent(DynamicObjectUtils.getPkValue(pos));
        this.getView().close();
    }
}

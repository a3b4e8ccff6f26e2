/*
 * Supplies keeper and owner defaults and cell locking for an inbound stock bill form. setBill must
 * be called before any default getter, because orgId and partner read the stored bill. The getters
 * pass the bill's org id to InventoryHelper, together with the supplier or customer id that
 * matches the type. The enable methods read each row's type straight from the view's model.
 */
package kd.occ.ocpos.business.inventory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 入库单按库存事务的保管者、货主：默认值（组织类型取单据的库存组织及其公司，供应商类型取单据供应商，客户类型取单据客户），
 * 组织类型的保管者由组织决定而锁定，其他类型可改
 */
public class OtherInInvSchemeService {

    private final IFormView view;
    private DynamicObject bill;

    public OtherInInvSchemeService(IFormView view) {
        this.view = view;
    }

    public void setBill(DynamicObject bill) {
        this.bill = bill;
    }

    public void setKeeperEnable(int row) {
        setEnable("keeper", "keepertype", row);
    }

    public void setOutKeeperEnable(int row) {
        setEnable("outkeeper", "outkeepertype", row);
    }

    public Object getDefalutKeeper(String keeperType, int row) {
        return InventoryHelper.getDefaultKeeper(keeperType, orgId(), partner(keeperType));
    }

    public Object getDefalutOwner(String ownerType, int row) {
        return InventoryHelper.getDefaultOwner(ownerType, orgId(), partner(ownerType));
    }

    public Object getDefalutOutKeeper(String keeperType, int row) {
        return InventoryHelper.getDefaultOutKeeper(keeperType, orgId(), partner(keeperType));
    }

    public Object getDefalutOutOwner(String ownerType, int row) {
        return InventoryHelper.getDefaultOutOwner(ownerType, orgId(), partner(ownerType));
    }

    /**
     * A row whose type is bos_org gets its cell locked; any other type, including null, leaves it
     * editable.
     */
    private void setEnable(String field, String typeField, int row) {
        Object type = view.getModel().getValue(typeField, row);
        view.setEnable(!"bos_org".equals(type), row, field);
    }

    private long orgId() {
        return DynamicObjectUtils.getPkValue(bill, "org");
    }

    /**
     * Only supplier and customer types have a partner id; every other type, such as bos_org,
     * yields 0L.
     */
    private long partner(String type) {
        return "bd_supplier".equals(type) ? DynamicObjectUtils.getPkValue(bill, "supplierfield")
            : "bd_customer".equals(type) ? DynamicObjectUtils.getPkValue(bill, "customer") : 0L;
    }
}

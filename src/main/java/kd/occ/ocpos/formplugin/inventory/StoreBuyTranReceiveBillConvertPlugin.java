/*
 * Runs after a bill conversion and fills each target bill's entry rows with inventory fields taken
 * from the bill's inventory transaction scheme. afterConvert visits every converted bill of the
 * target main type. For each bill with at least one entry, addprop loads the scheme named in the
 * header and passes it to dealEntryScheme. dealEntryScheme works out the inbound values when the
 * scheme's isinupdate is true and the outbound values when isoutupdate is true, once per bill,
 * then copies them into every row. A row keeps any value it already holds; only null or
 * empty-string fields are filled.
 */
package kd.occ.ocpos.formplugin.inventory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 门店采购单、门店调拨入库单转换插件 
 */
public class StoreBuyTranReceiveBillConvertPlugin extends AbstractConvertPlugIn {
    
    /**分录*/
    private static final String ENTRYENTITY = "entryentity";
    /**入库方案*/
    private static final String INVSCHEME = "invscheme";
    /**出库库存类型*/
    private static final String OUTINVTYPE = "outinvtype";
    /**出库可用状态*/
    private static final String OUTINVSTATUS = "outinvstatus";
    /**出库库存货主类型*/
    private static final String OUTOWNERTYPE = "outownertype";
    /**出库库存保管者类型*/
    private static final String OUTKEEPERTYPE = "outkeepertype";
    /**出库库存保管者*/
    private static final String OUTKEEPER = "outkeeper";
    /**入库库存类型*/
    private static final String INVTYPE = "invtype";
    /**入库可用状态*/
    private static final String INVSTATUS = "invstatus";
    /**入库库存货主类型*/
    private static final String OWNERTYPE = "ownertype";
    /**入库库存保管者类型*/
    private static final String KEEPERTYPE = "keepertype";
    /**入库库存保管者*/
    private static final String KEEPER = "keeper";
    /**扣补类型 */
    private static final String DISCOUNTTYPE = "discounttype";
    
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        final String tgtMainType = this.getTgtMainType().toString();
        // Converted bills are looked up by the target main entity key, so each bill produced by
        // this conversion is visited once.
        final ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
        for (int i = 0; i < entitys.length; i++) {
            final ExtendedDataEntity entity = entitys[i];
            final DynamicObject obj = entity.getDataEntity();
            final DynamicObjectCollection entrycols = obj.getDynamicObjectCollection(ENTRYENTITY);
            // Bills with no entry rows skip the scheme load entirely.
            if (entrycols.size() > 0) {
                addprop(obj, entrycols);
            }
        }
    }

    /**
     * Loads the im_invscheme record using the header's invscheme value read as a string. The
     * scheme is loaded once per bill and shared by all of its rows.
     */
    private void addprop(DynamicObject obj, DynamicObjectCollection entrycoll) {
        // 获取入库方案
        DynamicObject invScheme =
            BusinessDataServiceHelper.loadSingle(obj.getString(INVSCHEME), "im_invscheme");
        // 实体行赋值
        dealEntryScheme(obj, entrycoll, invScheme);
    }

    /**
     * 
     * @Description: 设置实体行库存事务处理方案字段。
     * @param obj
     * @param entrycoll
     *            实体行集合
     * @param invScheme
     *            库存事务处理方案 void
     *
     */
    public static void dealEntryScheme(DynamicObject obj, DynamicObjectCollection entrycoll, DynamicObject invScheme) {
        // 获取入库是否需要更新库存
        boolean isInUpdate = invScheme.getBoolean("isinupdate");
        // 出库是否需要更新库存
        boolean isOutUpdate = invScheme.getBoolean("isoutupdate");

        // 保存入库的相关字段
        String ownerType = null;
        // These stay null when isinupdate is false. The inbound block in the row loop is then
        // skipped, so no inbound field is written.
        String keeperType = null;
        DynamicObject keeper = null;
        DynamicObject invStatus = null;
        DynamicObject defaltInvtype = null;

        // 如果更新
        if (isInUpdate) {
            // 入库方案图-入库-库存货主类型默认主业务组织
            ownerType = invScheme.getString(OWNERTYPE);
            // 如果入库方案图-入库-库存保管者类型实体属性的值为业务组织。 把保管者的值赋值为门店。
            keeperType = invScheme.getString(KEEPERTYPE);
            // getKeepByType returns the header's org whatever keeperType holds, so the keeper type
            // and the keeper are filled independently of each other.
            keeper = getKeepByType(obj, keeperType);
            // 获取默认的入库库存状态
            invStatus = getDefaultInvStatus(invScheme);
            // 获取入库的库存类型
            defaltInvtype = getDefaltInvtype(invScheme);
        }

        // 保存出库的相关字段
        String outOwnerType = null;
        // The outbound values mirror the inbound ones but read the out-prefixed scheme fields and
        // entries.
        String outKeeperType = null;
        DynamicObject outKeeper = null;
        DynamicObject outInvStatus = null;
        DynamicObject defaltOutInvtype = null;
        // 如果更新
        if (isOutUpdate) {
            // 入库方案图-出库-库存货主类型默认主业务组织
            outOwnerType = invScheme.getString("outownertype");
            // 如果入库方案图-出库-库存保管者类型实体属性的值为业务组织。 把保管者的值赋值为门店。
            outKeeperType = invScheme.getString("outkeepertype");
            // 通过出库保管者类型得到实际的保管者的值
            outKeeper = getKeepByType(obj, outKeeperType);
            // 获取出库的可用状态
            outInvStatus = getDefaultOutInvStatus(invScheme);
            // 获取出库默认的库存类型
            defaltOutInvtype = getDefaltOutInvtype(invScheme);
        }
        // Values are resolved once above and reused for every row, so every row of one bill gets
        // the same defaults.
        int size = entrycoll.size();
        for (int rowIndex = 0; rowIndex < size; rowIndex++) {
            DynamicObject entry = entrycoll.get(rowIndex);
            // 出库逻辑 - 库存更新 := true 时
            if (isOutUpdate) {
                // 出库-可用状态 := 若入库方案图-出库-库存可用状态实体属性的默认项为true则取其为值，否则取实体第一个值
                setValueIfNull(entry, OUTINVSTATUS, outInvStatus);
                // 出库-库存类型 := 若入库方案图-出库-库存类型实体属性的默认项为true则取其为值，否则取实体第一个值
                setValueIfNull(entry, OUTINVTYPE, defaltOutInvtype);
                // 出库-库存货主类型 := 入库方案图-出库-库存货主类型默认主业务组织
                setValueIfNull(entry, OUTOWNERTYPE, outOwnerType);
                // 出库-库存保管者类型 := 入库方案图-出库-库存保管者类型
                // 实体属性的值为业务组织。 把保管者的值赋值为门店。
                setValueIfNull(entry, OUTKEEPERTYPE, outKeeperType);
                // 出库-库存保管者对象 := 根据出库-库存保管者类型 得到库存保管者类型 为业务组织时 为主业务组织
                setValueIfNull(entry, OUTKEEPER, outKeeper);
            }
            // 入库逻辑 - 库存更新 := true 时
            if (isInUpdate) {
                // 入库-可用状态 := 若入库方案图-入库-库存可用状态实体属性的默认项为true则取其为值，否则取实体第一个值
                setValueIfNull(entry, INVSTATUS, invStatus);
                // 入库-库存类型 := 若入库方案图-入库-库存类型实体属性的默认项为true则取其为值，否则取实体第一个值
                setValueIfNull(entry, INVTYPE, defaltInvtype);
                // 入库-库存货主类型 := 入库方案图-入库-库存货主类型默认主业务组织
                setValueIfNull(entry, OWNERTYPE, ownerType);
                // 入库-库存保管者类型 := 入库方案图-入库-库存保管者类型
                // 实体属性的值为业务组织。 把保管者的值赋值为门店。
                setValueIfNull(entry, KEEPERTYPE, keeperType);
                // 入库-库存保管者对象 := 根据入库-库存保管者类型 得到库存保管者类型 为业务组织时 为主业务组织
                setValueIfNull(entry, KEEPER, keeper);
            }
        }
    }

    /**
     * 
     * @Description: 获取保管者
     * @param obj
     * @param type
     * @return DynamicObject
     *
     */
    private static DynamicObject getKeepByType(DynamicObject obj, String type) {
        // 保管者类型-业务组织 默认：保管者 := 主业务组织
        return obj.getDynamicObject("org");
    }

    /**
     * 
     * @Description: 设置DynamicObject的属性 如果为空。
     * @param obj
     * @param key
     * @param defaultValue
     *            void
     *
     */
    private static void setValueIfNull(DynamicObject obj, String key, Object defaultValue) {
        // A null field takes the default, and a String field takes it only when empty. Any other
        // non-null value, such as an already set reference object, is left as it is. If the
        // default itself is null, an empty field stays empty.
        Object value = obj.get(key);
        if (value == null) {
            obj.set(key, defaultValue);
            return;
        }
        if (value instanceof String) {
            if (StringUtils.isEmpty((String)value)) {
                obj.set(key, defaultValue);
                return;
            } else {
                // 不替换.
                return;
            }
        } else {
            // 不是 String. 不替换
            return;
        }
    }

    /**
     * 根据入库方案，得到默认的入库库存状态。
     * 
     * @param invScheme
     * @return
     */
    public static DynamicObject getDefaultInvStatus(DynamicObject invScheme) {
        // The same lookup serves all four public helpers, which differ only in the entry, flag and
        // value field names they pass.
        return getDefaultInvTypeOrStatus(invScheme, "invstatusentry", "invstatusisdefault", "invstatus");
    }

    /**
     * 根据入库方案，得到默认的出库库存状态。
     * 
     * @param invScheme
     * @return
     */
    public static DynamicObject getDefaultOutInvStatus(DynamicObject invScheme) {
        return getDefaultInvTypeOrStatus(invScheme, "outinvstatusentry", "outinvstatusisdefault", "outinvstatus");
    }

    /**
     * 
     * @Description: 根据入库方案，得到默认的入库库存类型。
     * @param invScheme
     * @return DynamicObject
     *
     */
    public static DynamicObject getDefaltInvtype(DynamicObject invScheme) {
        return getDefaultInvTypeOrStatus(invScheme, "invtypeentry", "invtypeisdefault", "invtype");
    }

    /**
     * 
     * @Description: 根据入库方案，得到默认的出库库存类型。
     * @param invScheme
     * @return DynamicObject
     *
     */
    public static DynamicObject getDefaltOutInvtype(DynamicObject invScheme) {
        return getDefaultInvTypeOrStatus(invScheme, "outinvtypeentry", "outinvtypeisdefault", "outinvtype");
    }

    /**
     * 
     * @Description: 根据入库方案，得到默认的库存类型或库存状态。
     * @param invScheme
     * @param invTypeOrStatusEntry
     *            entryEntity 实体
     * @param invTypeOrStatusIsDefault
     *            是否默认
     * @param invTypeOrStatus
     *            默认类型
     * @return DynamicObject
     *
     */
    private static DynamicObject getDefaultInvTypeOrStatus(DynamicObject invScheme, String invTypeOrStatusEntry,
        String invTypeOrStatusIsDefault, String invTypeOrStatus) {
        // 入库-库存状态明细实体的选择。 选中 invstatusisdefault(是否默认字段）为true 的明细的库存状态
        // 如果上面找不到。取实体的第一个实体属性的库存状态属性。
        DynamicObjectCollection entries = invScheme.getDynamicObjectCollection(invTypeOrStatusEntry);
        // The first row whose flag is true wins. For example, rows x (false), y (true) and z
        // (true) give y's value.
        DynamicObject defaultInvTypeOrStatus = null;
        if (entries != null && entries.size() > 0) {
            for (DynamicObject entry : entries) {
                if (entry.getBoolean(invTypeOrStatusIsDefault)) {
                    defaultInvTypeOrStatus = entry.getDynamicObject(invTypeOrStatus);
                    break;
                }
            }
            // With no flagged row, the first row's value is used. A null or empty entry collection
            // returns null, and setValueIfNull then leaves the rows unchanged.
            if (defaultInvTypeOrStatus == null) {
                defaultInvTypeOrStatus = entries.get(0).getDynamicObject(invTypeOrStatus);
            }
        }
        return defaultInvTypeOrStatus;
    }

}

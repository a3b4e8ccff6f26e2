/*
 * Supplies the e-commerce mini-program settings form with the mini-program app id from the stored
 * e-commerce config. It falls back to the parent class's id when no config exists, and it reports
 * "store" as its portal key.
 */
package kd.occ.ocpos.formplugin.olstore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocdbd.formplugin.miniprogram.MiniProgramVersionPlugin;
import kd.occ.ocpos.business.olstore.OlstoreConfigHelper;

/**
 * 小程序设置-电商小程序设置
 */
public class OlstoreMiniSettingsPlugin extends MiniProgramVersionPlugin {
    private static final String APPID = "appid";
    private static final String STORE = "store";
    @Override
    protected String miniProgramExtAppId() {
        // 从电商参数配置上获取小程序AppId
        DynamicObject olstoreCogInfo = OlstoreConfigHelper.getOlstoreConfig();
        if (olstoreCogInfo != null) {
            // When a config record exists, its appid field is returned as is, even when it is
            // blank.
            return olstoreCogInfo.getString(APPID);
        } else {
            return super.miniProgramExtAppId();
        }
    }

    /**
     * This overrides the parent's portal hook and returns the fixed key "store".
     */
    protected String portal() {
        // 使用store作为小程序的标识
        return STORE;
    }

}

/*
 * Opens the e-commerce settings form on the stored config record from the helper instead of a
 * blank new one.
 */
package kd.occ.ocpos.formplugin.olstore;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.occ.ocpos.business.olstore.OlstoreConfigHelper;

/**
 * 插件描述:电商参数设置
 */
public class OlstoreConfigPlugin extends AbstractBasePlugIn {
    @Override
    public void createNewData(BizDataEventArgs e) {
        DynamicObject dataEntity = OlstoreConfigHelper.getOlstoreConfig();
        // The helper's record replaces the default new data entity before the base class runs.
        e.setDataEntity(dataEntity);
        super.createNewData(e);
    }
}

/*
 * Shows a QR code built from the phoneNumber custom parameter. QRCodeUtil.generalQRCode returns an
 * image path, and the membercode field gets that path with the file server URL from PictureUtil
 * put in front of it.
 */
package kd.occ.ocpos.formplugin.olstore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocpos.common.util.QRCodeUtil;

/**
 * 二维码图片显示
 * 
 */
public class QrCodeImgMobPlugin extends ExtBillViewPlugin {

    public QrCodeImgMobPlugin() {
    }

    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        DynamicObject data = super.onDataLoad(event);
        String phoneNumber = event.getCustomParam().getString("phoneNumber");
        String qrCodeimg = QRCodeUtil.generalQRCode(phoneNumber);
        ((BillFormData)this.getBillData()).updateValue("membercode",PictureUtil.getFileServerUrl() + qrCodeimg);
        return data;
     }

}

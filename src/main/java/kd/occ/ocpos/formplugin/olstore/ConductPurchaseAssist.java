/*
 * Fills a product-sharing poster form from the parameters the opening page passes in. The item
 * name, images, member price and retail price are copied onto the loaded data. A QR code image is
 * generated from the item name and stored as a file-server URL, next to a fixed prompt text.
 * Clicks on the share and save buttons are recognised but only reach the base handler.
 */
package kd.occ.ocpos.formplugin.olstore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocpos.common.util.QRCodeUtil;

public class ConductPurchaseAssist extends ExtBillViewPlugin {


    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        DynamicObject data = super.onDataLoad(event);
        String itemname = event.getCustomParam().getString("itemname");
        Object imgObjects = event.getCustomParam().get("imgObjects");
        Object memberprice = event.getCustomParam().get("memberprice");
        Object retailprice = event.getCustomParam().get("retailprice");
        //生成小程序码-商品名称
        String qrCodeimg = QRCodeUtil.generalQRCode(itemname+"lllsdl09e3kkasiokdikfjkirf");
        data.set("itemname",itemname);
        data.set("itemimgs",imgObjects);
        data.set("memberprice",memberprice);
        data.set("retailprice",retailprice);
        // The generated image name is appended to the file server base URL, and productbarimg
        // holds the resulting address.
        data.set("productbarimg",PictureUtil.getFileServerUrl() + qrCodeimg);
        data.set("notification","长按图片识别小程序码");
        return data;
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "sharefriends"://分享给朋友
                break;
            case "savepic"://保存海报
                break;
        }
        super.onClick(event);
    }





}

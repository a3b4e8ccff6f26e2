/*
 * Builds a shareable product card for a mini program. onDataLoad runs first and binds a fresh data
 * object that holds only the two prices. afterDataLoad then takes the item name, image, id and
 * prices from the custom parameters. It sets a share link pointing back at the item details view
 * and writes a mini program code image fetched for the item. Clicking "close" shuts the view.
 */
package kd.occ.ocpos.formplugin.olstore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocdbd.business.miniprogram.MiniProgramHelper;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocpos.business.olstore.OlstoreConfigHelper;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.QRCodeUtil;

/**
 * 商品详情
 */

public class PosItemDetailsShare extends ExtBillViewPlugin {

	private static Log logger = LogFactory.getLog(PosItemDetailsShare.class);

	@Override
	public void afterDataLoad(LoadDataEvent event) {
		super.afterDataLoad(event);
		String shareUrl = getShareUrl(event);
		logger.info("PosItemDetailsShare_afterDataLoad_shareUrl=" + shareUrl);
		String userName = "";
		// A member with no login record leaves userName empty, so the share title starts directly
		// with the item name.
		DynamicObject userInfo = MiniProgramHelper.getLoginUserInfo(view.getExtCtx().getMemberId());
		if (userInfo != null) {
			userName = DynamicObjectUtil.getString(userInfo, "nickname");// 会员微信昵称
		}
		String itemname = event.getCustomParam().getString("itemname");// 商品名称
		String thumbnail = event.getCustomParam().getString("thumbnail");// 商品主图
		// thumbnail is a relative path; the file server URL is prefixed to it for both the share
		// picture and the thumbnail field.
		String pic = PictureUtil.getFileServerUrl() + thumbnail;
		view.initShareUrl("sharefriends", shareUrl, userName + "给你分享了" + itemname, pic);

		String itemid = event.getCustomParam().getString("itemid");// 商品id

		// The prices stay the strings that were passed in; onDataLoad already bound them, and they
		// are written again here.
		Object memberprice = event.getCustomParam().getString("memberprice");
		Object retailprice = event.getCustomParam().getString("retailprice");

		logger.info("PosItemDetailsShare_afterDataLoad_thumbnail=" + thumbnail);
		// The appid from the online store config is combined with itemid to request the code
		// bytes; the path returned for them is prefixed with the file server URL below.
		DynamicObject olstoreCogInfo = OlstoreConfigHelper.getOlstoreConfig();
		String appId = olstoreCogInfo.getString("appid");
		logger.info("PosItemDetailsShare_afterDataLoad_appId=" + appId);
		byte[] wxCodeByte = MiniProgramHelper.getWXCode(appId, itemid);
		String wxCode = QRCodeUtil.generalMiniProgramQRCode(wxCodeByte);// 生成小程序二维码
		logger.info("PosItemDetailsShare_afterDataLoad_wxCode=" + wxCode);
		billData.updateValue("itemname", itemname);
		billData.updateValue("thumbnail", pic, true);// 商品主图
		billData.updateValue("memberprice", memberprice);// 会员价格
		billData.updateValue("retailprice", retailprice);// 零售价格
		billData.updateValue("productbarimg", PictureUtil.getFileServerUrl() + wxCode);// 设置小程序二维码图
		billData.updateValue("notification", "长按图片识别小程序码");
	}

	@Override
	public DynamicObject onDataLoad(LoadDataEvent event) {
		// The base result is ignored: the view is bound to this new object and null is returned,
		// so later updates go through billData.
		super.onDataLoad(event);
		ExtDynamicObject data = new ExtDynamicObject();
		String memberprice = event.getCustomParam().getString("memberprice");
		String retailprice = event.getCustomParam().getString("retailprice");
		data.put("memberprice", memberprice);
		data.put("retailprice", retailprice);
		view.bindData(data);
		return null;
	}

	// 获取分享链接
	private String getShareUrl(LoadDataEvent event) {
		String itemid = event.getCustomParam().getString("itemid");// 商品id
		String spuid = event.getCustomParam().getString("spuid");// 单品id
		String auxptyid = event.getCustomParam().getString("auxptyid");// 辅助属性id
		// For example, itemid 10, a blank spuid and auxptyid 3 give
		// "/layout/AppMain/AppMain?viewId=ocpos_itemdetails&sourceviewid=ocpos_itemdetailsshare&itemid=10&auxptyid=3".
		// Values are appended as they are, and each blank one is skipped.
		StringBuilder url = new StringBuilder().append("/layout/AppMain/AppMain?viewId=ocpos_itemdetails")
				.append("&sourceviewid=" + "ocpos_itemdetailsshare");
		if (!CommonUtils.isNull(itemid)) {
			url.append("&itemid=" + itemid);
		}
		if (!CommonUtils.isNull(spuid)) {
			url.append("&spuid=" + spuid);
		}
		if (!CommonUtils.isNull(auxptyid)) {
			url.append("&auxptyid=" + auxptyid);
		}
		return url.toString();
	}

	@Override
	protected void onClick(ClickEvent evt) {
		String eventId = evt.getId();
		// Matching here is case-sensitive, and every id still reaches super.onClick.
		switch (eventId) {
		case "close":
			view.closeView();
			break;
		default:
			break;
		}
		super.onClick(evt);
	}

}

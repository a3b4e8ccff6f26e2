/*
 * Fills a mobile member card page with the current member's data and sends taps on its elements to
 * other mobile views. onDataLoad looks up the member by the id in the view's extension context.
 * Only when the reply has code 0 does it write the mobile number into the bill field cardId, and
 * the level name, point balance and store app name and icon into front-end fields; otherwise it
 * shows a message. onClick reads cardId back from the bill data when it opens the member code
 * popup, so that popup relies on the load having filled it.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.common.pojo.vo.member.user.QueryUserByIdVO;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocpos.business.olstore.OlstoreConfigHelper;
import kd.occ.ocpos.business.olstore.OlstoreMemberHelper;

/**************************************************************************************
 * 移动端会员卡
 *
 **************************************************************************************/
public class MemberCardMobPlugin extends ExtBillViewPlugin {
	@Override
	public DynamicObject onDataLoad(LoadDataEvent event) {
		DynamicObject data = super.onDataLoad(event);
		// The member id is taken from the view's extension context, not from the event's
		// parameters.
		long memberId = ((ExtBillView) view).getExtCtx().getMemberId();
		JSONObject resultJson = OlstoreMemberHelper.getMemberInfoById(memberId);
		// A code of 0 marks a successful lookup; any other code shows the reply's message and
		// leaves every field unfilled.
		if (resultJson != null && resultJson.getInteger("code") == 0) {
			// The data node is turned back into text and parsed into QueryUserByIdVO, which
			// supplies the mobile number used as the card id and the level name shown in both
			// level fields.
			QueryUserByIdVO vo = JSON.parseObject(resultJson.getJSONObject("data").toString(),
					QueryUserByIdVO.class);
			((BillFormData) this.billData).updateValue("cardId", vo.getMobile());
			((ExtBillView) view).updateFrontValue("level1", vo.getVipLevelName());
			((ExtBillView) view).updateFrontValue("level2", vo.getVipLevelName());
			// 会员积分
			BigDecimal pointValue = OlstoreMemberHelper.getMemberPoint(String.valueOf(memberId), null);
			((ExtBillView) view).updateFrontValue("point", pointValue);
			// 门店信息
			DynamicObject appConfig = OlstoreConfigHelper.getOlstoreConfig();
			// Without a store config only the app name and icon stay unset; the member fields
			// above are already filled by then.
			if (appConfig != null) {
				((ExtBillView) view).updateFrontValue("appname", appConfig.getString("name"));
				((ExtBillView) view).updateFrontValue("appicon", appConfig.getString("logo"));
			}
		} else if (resultJson == null) {
			((ExtBillView) view).showMessage("resultJson is null");
		}else {
			((ExtBillView) view).showMessage(resultJson.getString("message"));
		}
		return data;
	}

	@Override
	protected void onClick(ClickEvent event) {
		String eventId = event.getId();
		// Each known element id opens a different view; any other id does nothing in the switch,
		// and the base handler runs after it in every case.
		switch (eventId) {
		case "memberinfo":
			OpenParam openParam = new OpenParam();
			openParam.setTarget(OpenParam.OpenTarget.NewWindow);
			openParam.setViewId("ocpos_membereditm");
			((ExtBillView) this.getView()).showView(openParam);
			break;
		case "purchaseinfo":
			OpenParam openParam2 = new OpenParam();
			openParam2.setTarget(OpenParam.OpenTarget.NewWindow);
			openParam2.setViewId("ocpos_purchasesearchm");
			((ExtBillView) this.getView()).showView(openParam2);
			break;
		case "membercode":
			OpenParam openParam3 = new OpenParam();
			openParam3.setTarget(OpenParam.OpenTarget.Pop);
			openParam3.setPostion(OpenParam.OpenPosition.Center);
			openParam3.setShowTitle(false);
			// The popup gets the mobile number that onDataLoad stored in cardId, under the
			// parameter name phoneNumber.
			openParam3.addCustomParam("phoneNumber", ((BillFormData) this.billData).getString("cardId"));
			openParam3.setViewId("ocpos_membercode");
			((ExtBillView) this.getView()).showView(openParam3);

			break;
		case "pointinfo":
		// The point entry and the point value itself both open the same point list.
		case "point":
			OpenParam openParam4 = new OpenParam();
			openParam4.setTarget(OpenParam.OpenTarget.NewWindow);
			openParam4.setShowTitle(false);
			openParam4.setViewId("ocpos_point_list");
			((ExtBillView) this.getView()).showView(openParam4);
			break;
		case "memberrights":
			OpenParam openParam5 = new OpenParam();
			openParam5.setTarget(OpenParam.OpenTarget.NewWindow);
			openParam5.setShowTitle(true);
			openParam5.setViewId("ocpos_member_right");
			((ExtBillView) this.getView()).showView(openParam5);
			break;
		default:

		}
		super.onClick(event);
	}

}

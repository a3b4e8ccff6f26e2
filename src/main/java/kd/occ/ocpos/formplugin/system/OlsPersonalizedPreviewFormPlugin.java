/*
 * Fills a fixed-layout preview from the parent personalization view's data when the preview is
 * created. The first-level panels get the names of the rows flagged isshow. The uid of the first
 * shown row then selects its second-level rows, up to four, and each of those has up to six
 * third-level picture and label slots. Unused panels are hidden by keys built from a panel prefix
 * and the slot indices.
 */
package kd.occ.ocpos.formplugin.system;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 界面预览
 */
public class OlsPersonalizedPreviewFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		DynamicObject parentDyo = this.getView().getParentView().getModel().getDataEntity(true);
		//主分录
		DynamicObjectCollection firstEntryEntity ;
		try {
			firstEntryEntity = parentDyo.getDynamicObjectCollection("firstentryentity");
		}catch(Exception exception) {
			// If the parent data lacks the first-level entry, a message is shown and the preview
			// stays unfilled.
			this.getView().showMessage("页面初始化错误，请重试。");
			return ;
		}
		//如果主分录有显示数据，则进入子页面初始化；没有则直接return
		Boolean isShow = drawFirstEntry(firstEntryEntity);
		boolean continuePreviewForm;
		// Only the first row flagged isshow drives the second level; the loop breaks after drawing
		// it.
		for(DynamicObject firstEntryRow :firstEntryEntity ) {
			continuePreviewForm = firstEntryRow.getBoolean("isshow");
			if(continuePreviewForm) {
				String uid = firstEntryRow.getString("uid");
				drawSecondEntry(uid, parentDyo,isShow);
				break;
			}
		}
	}
	/**
	 * 拼接二级分录数据
	 *
	 *@param uid
	 *@param parentDyo
	 *@param isShow
	 *@return void
	 */
	private void drawSecondEntry(String uid, DynamicObject parentDyo,Boolean isShow){
		DynamicObjectCollection secondEntryEntity = parentDyo.getDynamicObjectCollection("secondentryentity");
		// With no second-level rows, or no shown first-level row, all four second-level panels are
		// hidden.
		if(secondEntryEntity.isEmpty() || !isShow) {
			for(int x = 0; x <= 3; x++) {  
				this.getView().setVisible(Boolean.FALSE, "secondpanel" + x);
			}
			return ;
		}
		int index = 0;
		for(DynamicObject secondEntryRow:secondEntryEntity) {
			String parentEntryUid = secondEntryRow.getString("parententryuid");
			if(StringUtils.equals(parentEntryUid, uid)) {
				drawThirdEntry(secondEntryRow,index);
				String titleName = secondEntryRow.getString("titlename");
				setLabelName(titleName, "secondlabel"+index++);
			}
			// Only the first four second-level rows that match the uid are drawn, because the
			// layout has four second-level panels.
			if(index >= 4)return ;
		}
		for(;index<=3;index++) {
			this.getView().setVisible(Boolean.FALSE, "secondpanel" + index);
		}
	}
	/**
	 * 拼接三级单据体数据
	 *
	 *@param secondEntryRow
	 *@param index
	 *@return void
	 */
	private void drawThirdEntry(DynamicObject secondEntryRow,int index){
		DynamicObjectCollection thirdEntryEntity = secondEntryRow.getDynamicObjectCollection("thirdentryentity");
		int third = 0;
		String titleName ;
		for(DynamicObject thirdEntryRow:thirdEntryEntity) {
			// The title comes from the item class first, then the brand, then the label. A row
			// with none of these is skipped and uses no slot.
			if(thirdEntryRow.get("thirditemclassid") != null) {
				 titleName = thirdEntryRow.getDynamicObject("thirditemclassid").getString("name");
			}
		    else if(thirdEntryRow.get("itembrandid") != null) {
		    	titleName = thirdEntryRow.getDynamicObject("itembrandid").getString("name");
			}
		    else if(thirdEntryRow.get("itemlableid") != null) {
		    	titleName = thirdEntryRow.getDynamicObject("itemlableid").getString("name");
			}
		    else {
		    	continue ;
		    }
			String pictureValue = thirdEntryRow.getString("picture");
			// Keys are plain string concatenation, so index 1 and slot 2 give picture12 and
			// thirdlabel12.
			this.getView().getModel().setValue(("picture" + index)+third, pictureValue);
			setLabelName(titleName, "thirdlabel"+index+third);
			third++;
			if(third >= 6) {
				break;
			}
		}
		// When three or fewer slots were filled, this hides the panel whose key is thirdpanel
		// followed by the index and the digit 1, for example thirdpanel21 for index 2.
		if(third <= 2) {
			this.getView().setVisible(Boolean.FALSE, "thirdpanel"+index+1);
		}
		// Hides the slots that were left unused; for example, four filled slots at index 0 hide
		// fourthpanel04 and fourthpanel05.
		for(;third<=5;third++) {
			this.getView().setVisible(Boolean.FALSE, ("fourthpanel"+index+third));
		}
	}
	/**
	 * 拼接标签数据
	 *
	 *@param value
	 *@param labelIdentification
	 *@return void
	 */
	private void setLabelName(String value,String labelIdentification){
		Label secondLabel = this.getView().getControl(labelIdentification);
		secondLabel.setText(value);
	}
	/**
	 * 展示初始化页面
	 *
	 *@param firstEntryEntity
	 *@return boolean
	 */
	private boolean drawFirstEntry(DynamicObjectCollection firstEntryEntity) {
		// The names of shown rows fill firstlabel0 onward. With three names, firstpanel9 down to
		// firstpanel3 are hidden; with ten or more, none are hidden.
		List<String> list = firstEntryEntity.stream().filter(s -> s.getBoolean("isshow"))
				.map(s -> s.getDynamicObject("firstitemclassid").getString("name"))
				.collect(Collectors.toList());
		//主面板展示
        int maxNum = list.size();
        if(maxNum  <= 9) {
		for(int i = 9; i >= maxNum; i--) {
			this.getView().setVisible(Boolean.FALSE,("firstpanel"+i));
			}
        }
		if(maxNum == 0) {
			return false;
		}
		for (int i = 0; i < list.size();i++) {
			String firstClassName = list.get(i);
			setLabelName(firstClassName, "firstlabel"+i);
		}
		return true ;
	}
    
}

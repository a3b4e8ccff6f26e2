/*
 * Drives a personalization form in which each first-level entry row owns an embedded sub-form,
 * shown in a flex panel that is added at run time. The hidden mappingentry links each row's uid to
 * a panel index, and that index forms the panel keys keyboard0, keyboard1 and so on. A row click
 * looks up the index so that only that row's panel is visible. Panels and mapping rows are rebuilt
 * from the saved rows in afterBindData while iscreate is still unset. They are cleared and
 * recreated from the top-level item classes whenever classstanderedid changes. Before save or
 * submit, third-level rows that name no class, brand or label are dropped, and the preview button
 * opens a modal preview.
 */
package kd.occ.ocpos.formplugin.system;

import java.util.Collections;
import java.util.EventObject;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 个性化设置表单插件
 */
public class OlsPersonalizedFormPlugin extends AbstractFormPlugin implements RowClickEventListener {

	@Override
	/**
	 * 新建状态下设默认值
	 *
	 *@param e
	 *@return void
	 */
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Setting iscreate to 1 on a new bill stops afterBindData from running initializationForm
		// for it.
		this.getView().getModel().setValue("iscreate", "1");
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Object isCreate = this.getView().getModel().getValue("iscreate");
		// A value of 0 or null means panels and mapping rows have not yet been built for this
		// bill. Once they are built, iscreate becomes 1 so that a later rebind does not add them
		// twice, and panel 0 is shown.
		if("0".equals(isCreate) || isCreate == null){
			initializationForm();
			this.getView().getModel().setValue("iscreate", "1");
			setDynamicPanelVisible(0);
		}
	}

	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("firstentryentity");
        entryGrid.addRowClickListener(this);
        addClickListeners(new String[0]);
        addItemClickListeners("tbmain");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        //保存和提交前移除未选择分类、品牌、标签的三级分录
        if ("save".equals(key) || "submit".equals(key)) {
        	//二级分录
        	DynamicObjectCollection secondEntryEntity = this.getView().getModel().getDataEntity(true).
        				getDynamicObjectCollection("secondentryentity");
        	for(DynamicObject secondEntryEntityRow : secondEntryEntity){
        		DynamicObjectCollection thirdEntryEntity = secondEntryEntityRow.getDynamicObjectCollection("thirdentryentity");
        		// A third-level row is kept if any one of class, brand or label is set.
        		thirdEntryEntity.removeIf((thirdEntryEntityRow) -> thirdEntryEntityRow.get("itembrandid") == null &&
        															thirdEntryEntityRow.get("itemlableid") == null &&
        															thirdEntryEntityRow.get("thirditemclassid") == null);
        	}
        	// Refreshes the view so the removed rows vanish before the operation goes on.
        	this.getView().updateView();
        }
    }
    @Override
    public void entryRowClick(RowClickEvent evt){
    	RowClickEventListener.super.entryRowClick(evt);
    	 //获取事件源控件
        String eventKey = ((Control) evt.getSource()).getKey();
        if("firstentryentity".equals(eventKey)){
        		int row = evt.getRow();
        		// A row value of -1 means no row was hit, so the panels are left as they are.
        		if(row == -1) {
        			return ;
        		}
        		String ParentEntryUid = this.getView().getModel().getDataEntity(true).
        				getDynamicObjectCollection("firstentryentity").get(row).getString("uid");
        		int logoTypeFlexId = getlogoTypeFlexIdByParentEntryUid(ParentEntryUid);
        		setDynamicPanelVisible(logoTypeFlexId);
        }
    }
    /**
     * 根据父分录uid获取面板序号
     * @param parentEntryUid
     * @return
     */
    private int getlogoTypeFlexIdByParentEntryUid(String parentEntryUid){
    	DynamicObjectCollection mappingEntry = this.getView().getModel().getDataEntity(true)
		.getDynamicObjectCollection("mappingentry");
		// Returns the panel index of the first mapping row whose parent uid matches. With no match
		// it returns 0, so the first panel is shown.
		for (DynamicObject mappingEntryRow : mappingEntry) {
			if(StringUtils.equals(mappingEntryRow.getString("logotypeparententryuid"), parentEntryUid)){
				return mappingEntryRow.getInt("logotypeflexid");
			}
		}
		return 0;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	 String fieldKey = e.getProperty().getName();
         if (e.getChangeSet() == null || e.getChangeSet().length == 0) {
             return;
         }
     	 //字段监听
    	 //新增分类商品品牌信息
    	 if("classstanderedid".equals(fieldKey)) {
    		DynamicObject classStandardId = (DynamicObject)e.getChangeSet()[0].getNewValue();
    		// Clearing the field does nothing, and the existing rows and panels remain.
    		if(classStandardId != null) {
    			// The filter selects the enabled item classes of the chosen standard whose parent
    			// is 0, which become the first-level rows.
    			QFilter qFilter = new QFilter("standard", "=",classStandardId.getPkValue());
	    		qFilter.and("enable","=","1");
	    		qFilter.and("parent", "=",0);
	    		DynamicObject[] itemClassArray = BusinessDataServiceHelper.load("mdr_item_class",
	    								 "id,name,number", qFilter.toArray());
	    		addRowAndShowBoard(itemClassArray);
    		}
    	 }
    }
    /**
     * 新增数据行和面板
     *
     *@param itemClassArray
     *@return void
     */
	private void addRowAndShowBoard(DynamicObject[] itemClassArray) {
		//清空子页面
		clear();
		//界面数据
		DynamicObject dyo = this.getView().getModel().getDataEntity(true);
		//主分录
		DynamicObjectCollection firstEntryEntity = dyo.getDynamicObjectCollection("firstentryentity");
		// One counter gives both the 1-based sort and the 0-based panel index. For example, three
		// classes give sorts 1, 2 and 3 with panels keyboard0, keyboard1 and keyboard2.
		int logoTypeFlexId = 0;
		for(DynamicObject itemClass : itemClassArray){
			DynamicObject firstEntryRow = new DynamicObject(firstEntryEntity.getDynamicObjectType());
			firstEntryRow.set("firstitemclassid", itemClass);
			firstEntryRow.set("sort", logoTypeFlexId+1);
			// The dash-free UUID with "1" appended serves as the row uid, the mapping key and the
			// sub-form's page ID.
			String uid = UUID.randomUUID().toString().replace("-", "")+1;
			firstEntryRow.set("uid", uid);
			firstEntryEntity.add(firstEntryRow);
			
			//插入面板映射分录数据
			DynamicObjectCollection mappingEntry = dyo.getDynamicObjectCollection("mappingentry");
			DynamicObject newDyo = new DynamicObject(mappingEntry.getDynamicObjectType());
			newDyo.set("logotypeparententryuid", uid);
			newDyo.set("logotypeflexid", logoTypeFlexId);
			mappingEntry.add(newDyo);
			
			// The panel is created and its sub-form opened before the counter advances, so each
			// row's panel index matches its mapping row.
			showSubForm(logoTypeFlexId,uid);
			logoTypeFlexId+=1;
		}
		//重置动态面板显示
		setDynamicPanelVisible(0);
		this.getView().updateView("firstentryentity");
	}
	/**
	 * 清空无关数据
	 *
	 *@return void
	 */
	private void clear(){
		DynamicObjectCollection mappingEntry = this.getView().getModel().getDataEntity(true)
				.getDynamicObjectCollection("mappingentry");
		// Panel controls are removed before the mapping rows are deleted, because their keys come
		// from those rows' logotypeflexid values.
		for (DynamicObject mappingEntryRow : mappingEntry) {
			Container container = (Container) this.getView().getControl("dynamicpanel");
			container.deleteControls("keyboard" + mappingEntryRow.getInt("logotypeflexid"));
		}
		// The third-level rows sit inside the second-level rows, so deleting secondentryentity
		// removes them too.
		this.getModel().deleteEntryData("mappingentry");
		this.getModel().deleteEntryData("firstentryentity");
		this.getModel().deleteEntryData("secondentryentity");
		
	}
	/**
	 * 动态加载子页面
	 *
	 *@param subScript
	 *@param pageId
	 *@return void
	 */
	private void showSubForm(int subScript,String pageId) {
		// A new flex panel keyed keyboardN is added to dynamicpanel. The sub-form then opens
		// inside it with the row uid as its page ID and as the parententryuid parameter.
		FlexPanelAp flex = new FlexPanelAp();
		flex.setKey("keyboard" + subScript);
		Container container = (Container) this.getView().getControl("dynamicpanel");
		container.addControls(Collections.singletonList(flex.createControl()));
		FormShowParameter param = new FormShowParameter();
		param.setFormId("ocpos_olssubpersonalized");
		param.getOpenStyle().setShowType(ShowType.InContainer);
		param.setPageId(pageId);
		param.getOpenStyle().setTargetKey(("keyboard" + subScript));
		param.setCustomParam("parententryuid", pageId);
		this.getView().showForm(param);
	}
	/**
	 * 动态面板显示逻辑
	 *
	 *@param logoTypeFlexId
	 *@return void
	 */
	private void setDynamicPanelVisible(int logoTypeFlexId){
		int sum = this.getView().getModel().getDataEntity(true)
				.getDynamicObjectCollection("mappingentry").size();
		if(sum == 0) {
			return ;
		}
		// The last mapping row's index is taken as the highest one, which holds because both
		// builders add rows with ascending indices from 0. For example, with three rows, keyboard0
		// to keyboard2 are hidden and then the requested one is shown.
		int largeNum = this.getView().getModel().getEntryEntity("mappingentry").
						get(sum-1).getInt("logotypeflexid");
		for (int x = 0; x<=largeNum;x++) {
			getView().setVisible(Boolean.FALSE,  "keyboard"+x);
		}
		this.getView().setVisible(Boolean.TRUE, "keyboard"+logoTypeFlexId);
	}

    /**
     *
     * 功能描述: 按钮事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The preview form reads this view's data through its parent view when it is created.
        if ("preview".equals(evt.getItemKey())) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("ocpos_olspersonalizedpre");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }
    }
    /**
     * 
     * 功能描述: 加载页面初始化
     */
    private void initializationForm() {
		DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
		DynamicObjectCollection firstEntryEntity = dataEntity.getDynamicObjectCollection("firstentryentity");
		DynamicObjectCollection mappingEntry = dataEntity.getDynamicObjectCollection("mappingentry");
		int index = 0;
		// Mapping rows and panels are rebuilt in the order of the saved first-level rows, with
		// indices 0 to n-1.
		for (DynamicObject firstEntryRow : firstEntryEntity) {
			String uid = firstEntryRow.getString("uid");
			DynamicObject newDyo = new DynamicObject(mappingEntry.getDynamicObjectType());
			newDyo.set("logotypeflexid", index);
			newDyo.set("logotypeparententryuid", uid);
			mappingEntry.add(newDyo);
			showSubForm(index, uid);
			index++;
		}
    }
}

/*
 * Edits the second-level rows, and the third-level rows nested in them, that belong to one
 * first-level row of the parent form, named by the "parententryuid" custom parameter. On creation
 * the page copies in the parent's matching second-level rows. After every property change,
 * subToParent rebuilds those rows in the parent from this page and refreshes the parent grids.
 * Each second-level row holds at most one of a second-level item class, a label flag or a brand
 * flag. propertyChanged disables and clears the other two, and setSubEntryVisible shows the
 * matching third-level column. The four F7 pickers are narrowed by the parent's first-level class
 * and by values already chosen, and a modal picker fills the focused third-level row's picture.
 */
package kd.occ.ocpos.formplugin.system;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.util.F7Utils;

/**
 * 基础键位二级编辑界面
 */
public class OlsSubPersonalizedFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {

    /**
     * The four F7 fields that registerListener attaches beforeF7Select to, and whose names
     * beforeF7Select switches on. The varargs parameter of setEnableAndSetEmpty has the same name
     * and hides this array inside that method.
     */
    private static String[]  fields = new String[]{"seconditemclassid","thirditemclassid","itembrandid","itemlableid"};
    /**
     * 二级菜单单据准备阶段的事件，按传入的父页面分录uid加载二级菜单
     *
     * @param e 参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Without custom parameters nothing is loaded and only a message is shown. With them, the
        // "parententryuid" key must be present, because toString is called on its value.
        if (!CollectionUtils.isEmpty(customParams)) {
            String parentEntryId = customParams.get("parententryuid").toString();

            //将当前分录对应的父页面二级菜单赋值给当前页面中的二级菜单
            DynamicObject parentDynamicObject = this.getView().getParentView().getModel().getDataEntity(true);
            DynamicObjectCollection parentSecondEntry = parentDynamicObject.getDynamicObjectCollection("secondentryentity");
            // Built with the parent entry's row type and no owning object, so rows of the same
            // shape can be collected here before being set on this page.
            DynamicObjectCollection secondEntryEntity = new DynamicObjectCollection(parentSecondEntry.getDynamicObjectType(), null);
            // Objects.equals keeps rows whose uid equals the passed one and treats a row with a
            // null uid as no match, without throwing.
            parentSecondEntry.stream().filter(s -> Objects.equals(s.getString("parententryuid"), parentEntryId)).forEach(secondEntryEntity::add);
            if (!CollectionUtils.isEmpty(secondEntryEntity)) {
                // Replaces this page's second-level collection with the parent's rows for this
                // first-level entry.
                this.getView().getModel().getDataEntity(true).set("secondentryentity", secondEntryEntity);
            } else {
                //不需要再加一行
                DynamicObjectCollection entryEntity = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("secondentryentity");
                // Relies on the new page already holding one row at index 0. Stamping it with the
                // uid lets propertyChanged read the uid from row 0 even before the user adds rows.
                entryEntity.get(0).set("parententryuid", parentEntryId);
            }
            this.getView().updateView();
        } else {
            this.getView().showMessage("参数错误");
        }
    }

    /**
     * 新增分录行时设置父分录uid及序号
     *
     * @param e 参数
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entityName = e.getEntryProp().getName();

        // Without custom parameters the added row gets neither a uid nor a sort number.
        if (CollectionUtils.isEmpty(customParams)) {
            return;
        }

        // 使用e中的行数据
        int insertRow = e.getRowDataEntities()[0].getRowIndex();
        DynamicObjectCollection secondEntryEntity = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("secondentryentity");
        // 序号赋值
        switch (entityName) {
            case "secondentryentity": {
                String parentEntryId = customParams.get("parententryuid").toString();
                // 弹框页面焦点为传过来的一级键位id
                secondEntryEntity.get(insertRow).set("parententryuid", parentEntryId);

                if (insertRow == 0) {
                    this.getView().getModel().setValue("subsort", 1, insertRow);
                } else {
                    // The new number is one more than the row above it, not one more than the
                    // highest. For example, with subsort values 1, 2, 5 a row inserted at index 3
                    // gets 6, and a row inserted at index 1 gets 2.
                    this.getView().getModel().setValue("subsort", secondEntryEntity.get(insertRow - 1).getInt("subsort") + 1, insertRow);
                }
                // A new row has no choice yet, so all three third-level choice columns are shown
                // until setSubEntryVisible narrows them.
                this.getView().setVisible(Boolean.TRUE, new String[]{"thirditemclassid", "itemlableid", "itembrandid"});
                break;
            }
            case "thirdentryentity": {
                DynamicObject thirdEntryRow = e.getRowDataEntities()[0].getDataEntity();
                // The third-level rows live inside their second-level row, so the previous sibling
                // is read from the owning row's own collection. insertRow is an index within that
                // nested collection.
                DynamicObjectCollection thirdEntry = ((DynamicObject) thirdEntryRow.getParent()).getDynamicObjectCollection("thirdentryentity");
                if (insertRow == 0) {
                    this.getView().getModel().setValue("thirdsort", 1, insertRow);
                } else {
                    // Numbered the same way as subsort, from the previous third-level row under
                    // the same second-level row, or 1 for the first.
                    this.getView().getModel().setValue("thirdsort", thirdEntry.get(insertRow - 1).getInt("thirdsort") + 1, insertRow);
                }
                break;
            }
        }
    }

    /**
     * 值改变时同步二级菜单到父页面，并处理二级分类/标签/品牌的互斥
     *
     * @param e 参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //无变更集时不处理
        if (e.getChangeSet() == null || e.getChangeSet().length == 0) {
            return;
        }
        // Any property change, including the ones made by the branches below, pushes the whole
        // second-level set back to the parent. Row 0's uid stands for all rows, since every row is
        // stamped with the same uid.
        DynamicObjectCollection secondEntryEntity = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("secondentryentity");
        if (!CollectionUtils.isEmpty(secondEntryEntity)) {
            String parentEntryUid = secondEntryEntity.get(0).getString("parententryuid");
            subToParent(parentEntryUid, secondEntryEntity);
        }
        switch (e.getProperty().getName()) {
            // 二级选择改变事件
            case "seconditemclassid": {
                // Only the first entry of the change set is used for the row and the new value.
                int row = e.getChangeSet()[0].getRowIndex();
                if (e.getChangeSet()[0].getNewValue() != null) {
                    setEnableAndSetEmpty(row, "isitemlable", "isitembrand");
                    DynamicObject secondItemClassId = (DynamicObject) e.getChangeSet()[0].getNewValue();
                    // A chosen class fills the row title with the class name and locks out the
                    // label and brand flags.
                    this.getView().getModel().setValue("titlename", secondItemClassId.getString("name"), row);
                } else {
                    // Clearing the class re-enables both flags and blanks the title, so the row is
                    // free for any of the three choices again.
                    this.getView().setEnable(Boolean.TRUE, row, new String[]{"isitemlable", "isitembrand"});
                    this.getView().getModel().setValue("titlename", "", row);
                }
                setSubEntryVisible(row);
                break;
            }
            case "isitemlable": {
                int row = e.getChangeSet()[0].getRowIndex();
                // The new value is compared as a Boolean, so this branch expects a non-null flag
                // value.
                if (e.getChangeSet()[0].getNewValue().equals(Boolean.TRUE)) {
                    // Ticking the label flag clears and locks the class and the brand flag, and
                    // the title becomes the fixed label-filter text.
                    setEnableAndSetEmpty(row, "seconditemclassid", "isitembrand");
                    this.getView().getModel().setValue("titlename", "标签筛选", row);
                } else {
                    this.getView().setEnable(Boolean.TRUE, row, new String[]{"seconditemclassid", "isitembrand"});
                    this.getView().getModel().setValue("titlename", "", row);
                }
                setSubEntryVisible(row);
                break;
            }
            case "isitembrand": {
                int row = e.getChangeSet()[0].getRowIndex();
                if (e.getChangeSet()[0].getNewValue().equals(Boolean.TRUE)) {
                    // The brand flag mirrors the label flag: it clears and locks the class and the
                    // label flag.
                    setEnableAndSetEmpty(row, "seconditemclassid", "isitemlable");
                    this.getView().getModel().setValue("titlename", "品牌筛选", row);
                } else {
                    this.getView().setEnable(Boolean.TRUE, row, new String[]{"isitemlable", "seconditemclassid"});
                    this.getView().getModel().setValue("titlename", "", row);
                }
                setSubEntryVisible(row);
                break;
            }
            default:
        }
    }

    /**
     * 标签/品牌/商品分类三选一，清空并禁用其余字段
     *
     * @param row    行
     * @param fields 字段
     */
    private void setEnableAndSetEmpty(int row, String... fields) {
        // Flags are reset to false and the class is set to null. Any other name passed in is only
        // disabled, not cleared. Each field is disabled on the given row only.
        for (String field : fields) {
            switch (field) {
                case "isitemlable":
                case "isitembrand":
                    this.getView().getModel().setValue(field, Boolean.FALSE, row);
                    break;
                case "seconditemclassid":
                    this.getView().getModel().setValue(field, null, row);
                    break;
            }
            this.getView().setEnable(Boolean.FALSE, row, new String[]{field});
        }
    }

    /**
     * 二级菜单实时保存到主页面中
     *
     * @param parentEntryUid         父键位分录uid
     * @param secondEntryEntityDatas 当前页面二级菜单
     */
    private void subToParent(String parentEntryUid, DynamicObjectCollection secondEntryEntityDatas) {

        // Reads the parent's second-level collection directly, so the changes below act on the
        // parent's model data.
        DynamicObjectCollection parentSecondEntry = this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("secondentryentity");
        //先删除父二级菜单中当前选中父菜单的二级菜单记录
        parentSecondEntry.removeIf(s -> parentEntryUid.equals(s.getString("parententryuid")));
        for (DynamicObject dyo : secondEntryEntityDatas) {
            //二级菜单添加到父二级菜单
            DynamicObject newDynamicObject = new DynamicObject(parentSecondEntry.getDynamicObjectType());
            newDynamicObject.set("parententryuid", dyo.get("parententryuid"));
            newDynamicObject.set("seconditemclassid", dyo.get("seconditemclassid"));
            newDynamicObject.set("isitembrand", dyo.get("isitembrand"));
            newDynamicObject.set("isitemlable", dyo.get("isitemlable"));
            newDynamicObject.set("subsort", dyo.get("subsort"));
            newDynamicObject.set("titlename", dyo.get("titlename"));
            DynamicObjectCollection thirdCollection = newDynamicObject.getDynamicObjectCollection("thirdentryentity");

            //二级菜单分录下的三级菜单分录，赋值给父页面二级菜单
            for (DynamicObject thirdDyo : dyo.getDynamicObjectCollection("thirdentryentity")) {
                DynamicObject newThirdCollection = new DynamicObject(thirdCollection.getDynamicObjectType());
                newThirdCollection.set("thirditemclassid", thirdDyo.get("thirditemclassid"));
                newThirdCollection.set("itembrandid", thirdDyo.get("itembrandid"));
                newThirdCollection.set("itemlableid", thirdDyo.get("itemlableid"));
                newThirdCollection.set("picture", thirdDyo.get("picture"));
                newThirdCollection.set("thirdsort", thirdDyo.get("thirdsort"));
                thirdCollection.add(newThirdCollection);
            }
            parentSecondEntry.add(newDynamicObject);

        }
        // The parent grids are refreshed one by one, and sendFormAction sends the parent view's
        // pending updates from this page's request so the parent screen shows them.
        this.getView().getParentView().updateView("secondentryentity");
        this.getView().getParentView().updateView("mappingentry");
        this.getView().getParentView().updateView("thirdentryentity");
        this.getView().sendFormAction(this.getView().getParentView());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 在此批量添加事件
        Control entryGridCtl = this.getView().getControl("secondentryentity");
        // 获取二级键位分录绑定事件
        if (entryGridCtl instanceof EntryGrid) {
            EntryGrid entryGrid = (EntryGrid) entryGridCtl;
            // Row clicks on the second-level grid run entryRowClick, which switches the visible
            // third-level columns.
            entryGrid.addRowClickListener(this);
        }
        // 批量绑定form事件
        this.addClickListeners(new String[0]);
        // 绑定F7选择事件
        for (String field : fields) {
            // The cast means each of the four controls must exist and be a base-data edit for
            // registration to finish.
            BasedataEdit accountF7 = (BasedataEdit) this.getView().getControl(field);
            accountF7.addBeforeF7SelectListener(this);
        }
        // Clicks on the picture control reach beforeClick, which opens the picture picker.
        this.addClickListeners(new String[]{"picture"});
    }

    /**
     * 设置过滤器
     *
     * @param beforeF7SelectEvent F7选择事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 获取入参参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Without custom parameters no filter is added to the picker.
        if (!CollectionUtils.isEmpty(customParams)) {
            // 当前对应上述菜单id
            String parentEntryId = customParams.get("parententryuid").toString();
            //参照上个页面二级菜单,获取相应的一级菜单
            DynamicObject parentDynamicObject = this.getView().getParentView().getModel().getDataEntity(true);
            DynamicObjectCollection firstEntry = parentDynamicObject.getDynamicObjectCollection("firstentryentity");
            // Collects the first-level class id of the parent's first-level row whose uid matches.
            // That row is skipped if its class is empty.
            List<Long> firstClassId = firstEntry.stream().filter(s -> parentEntryId.equals(s.getString("uid")))
                    .filter(s -> s.getDynamicObject("firstitemclassid") != null)
                    .map(s -> s.getDynamicObject("firstitemclassid").getLong("id"))
                    .collect(Collectors.toList());

            // 禁用状态排除
            QFilter qFilter = F7Utils.getCommonStatusFilter();
            DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
            DynamicObjectCollection secondEntryEntity = dataEntity.getDynamicObjectCollection("secondentryentity");
            switch (beforeF7SelectEvent.getProperty().getName()) {
                // 根据上个页面的一级菜单筛选，剔除二级分录中已选项
                case "seconditemclassid": {
                    // Second-level classes must be children of that first-level class and must not
                    // already be chosen in any second-level row on this page.
                    qFilter.and("parent", "in", firstClassId);
                    Object[] secondPkValues = secondEntryEntity.stream().filter(s -> s.get("seconditemclassid") != null)
                            .map(s -> s.getDynamicObject("seconditemclassid").getPkValue()).toArray();
                    qFilter.and("id", "not in", secondPkValues);
                    break;
                }
                // 根据当前页面的二级菜单进行过滤，剔除三级菜单中已选项
                case "thirditemclassid": {
                    EntryGrid entryGrid = (EntryGrid) this.getView().getControl("secondentryentity");
                    // The selected second-level row decides which class's children are offered,
                    // and row 0 is used when no row is selected.
                    int[] rows = entryGrid.getSelectRows();
                    // 未选中行时默认取第一行
                    int index = 0;
                    if (rows.length != 0) {
                        index = rows[0];
                    }

                    // 当前焦点对应二级菜单
                    DynamicObject secondItemClassId = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("secondentryentity").get(index).getDynamicObject("seconditemclassid");
                    // With no class chosen on that row, the parent condition uses -1.
                    long id = -1;
                    if (secondItemClassId != null) {
                        id = secondItemClassId.getLong("id");
                    }
                    qFilter.and("parent", "in", id);
                    // Each second-level row adds its own not-in condition, so a third-level class
                    // chosen under any row is excluded, not just one chosen under the selected
                    // row.
                    for (DynamicObject secondEntryEntityRow : secondEntryEntity) {
                        DynamicObjectCollection thirdEntry = secondEntryEntityRow.getDynamicObjectCollection("thirdentryentity");
                        Object[] thirdPkValues = thirdEntry.stream().filter(s -> s.get("thirditemclassid") != null)
                                .map(s -> s.getDynamicObject("thirditemclassid").getPkValue()).toArray();
                        qFilter.and("id", "not in", thirdPkValues);
                    }
                    break;
                }
                case "itembrandid": {
                    // Brand ids already chosen in third-level rows under every second-level row
                    // are merged into one set and excluded together.
                    Set<Object> itemBrandPkValuesSet = new HashSet<>();
                    for (DynamicObject secondEntryEntityRow : secondEntryEntity) {
                        DynamicObjectCollection thirdEntry = secondEntryEntityRow.getDynamicObjectCollection("thirdentryentity");
                        Object[] thirdPkValues = thirdEntry.stream().filter(s -> s.get("itembrandid") != null)
                                .map(s -> s.getDynamicObject("itembrandid").getPkValue()).toArray();
                        itemBrandPkValuesSet.addAll(Arrays.stream(thirdPkValues).collect(Collectors.toSet()));
                    }
                    qFilter.and("id", "not in", itemBrandPkValuesSet);
                    break;
                }
                case "itemlableid": {
                    // Label ids are gathered and excluded the same way as brand ids.
                    Set<Object> itemLablePkValuesSet = new HashSet<>();
                    for (DynamicObject secondEntryEntityRow : secondEntryEntity) {
                        DynamicObjectCollection thirdEntry = secondEntryEntityRow.getDynamicObjectCollection("thirdentryentity");
                        Object[] thirdPkValues = thirdEntry.stream().filter(s -> s.get("itemlableid") != null)
                                .map(s -> s.getDynamicObject("itemlableid").getPkValue()).toArray();
                        itemLablePkValuesSet.addAll(Arrays.stream(thirdPkValues).collect(Collectors.toSet()));
                    }
                    qFilter.and("id", "not in", itemLablePkValuesSet);
                    break;
                }
            }
            // The status filter plus the condition built for the current field is applied to the
            // picker.
            F7Utils.addF7Filter(beforeF7SelectEvent, qFilter);
        }

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        String eventKey = ((Control)evt.getSource()).getKey();
        // Only clicks on the second-level grid matter. They re-run setSubEntryVisible so the
        // third-level columns follow the clicked row's choice.
        if ("secondentryentity".equals(eventKey)) {
            int row = evt.getRow();
            try {
                setSubEntryVisible(row);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 设置下级分录的可见性
     *
     * @param row 行
     */
    private void setSubEntryVisible(int row) {
        DynamicObject secondEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("secondentryentity").get(row);
        // The flags and the class column are shown first. The checks below then pick one
        // third-level column by precedence: class before brand before label. For example, a row
        // with only the brand flag ticked shows the brand column and hides the class and label
        // columns. A row with no choice leaves the brand and label columns as they were.
        this.getView().setVisible(Boolean.TRUE, new String[]{"isitemlable", "thirditemclassid", "isitembrand"});
        if (secondEntry.getDynamicObject("seconditemclassid") != null) {
            //二级分类不为空
            this.getView().setVisible(Boolean.FALSE, new String[]{"itembrandid", "itemlableid"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"thirditemclassid"});
        } else if (secondEntry.getBoolean("isitembrand")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"thirditemclassid", "itemlableid"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"itembrandid"});
        } else if (secondEntry.getBoolean("isitemlable")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"thirditemclassid", "itembrandid"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"itemlableid"});
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        // Only the picture control opens the picker.
        if (StringUtils.equals("picture", source.getKey())) {
            // 选择键位图片
            showImageSelector();
        }
    }
    private void showImageSelector() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ocpos_selectpicture");
        // The action id "picture" is what closedCallBack matches on when the picker closes.
        parameter.setCloseCallBack(new CloseCallBack(this, "picture"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A null return, which the picker sends on cancel, leaves the picture unchanged.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        if (StringUtils.equals("picture", closedCallBackEvent.getActionId())) {
            AbstractGrid grid = (AbstractGrid)(this.getView().getControl("thirdentryentity"));
            // The picture goes into the focused third-level row within the focused second-level
            // row. The two-index setValue addresses a nested row by its own index and its parent's
            // index.
            int row = grid.getEntryState().getFocusRow();
            AbstractGrid parentGrid = (AbstractGrid)(this.getView().getControl("secondentryentity"));
            int parentRow = parentGrid.getEntryState().getFocusRow();
            String url = (String)closedCallBackEvent.getReturnData();
            this.getModel().setValue("picture", url, row, parentRow);
        }
    }
}

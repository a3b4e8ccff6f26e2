/*
 * Builds and checks the send-integral entry of a popup opened from a sale order.
 * afterCreateNewData reads serialized goods, selected goods and prior integral rows from the show
 * parameters. It copies the usable prior rows and then adds one default row whose goods names and
 * goods sequence numbers are joined by commas. afterDoOperation fills the same two fields on a row
 * added by the newentry operation. The member F7 only offers normal-status users of the split
 * found for the parent view's business organization. On btnok every row is checked, and the entry
 * goes back to the parent only when no message was collected.
 */
package kd.occ.ocpos.formplugin.saleorder.show;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocdbd.business.helper.UserServiceHelper;
import kd.occ.ocdbd.common.enums.UserStatusEnum;
import kd.occ.ocpos.common.enums.BizTypeEnum;

/***
 * @Description: 销售订单积分赠送插件
 */
public class IntegralSendPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Operation key that afterDoOperation compares against to detect a freshly added integral row.
     */
    private static final String KEY_NEWENTRY = "newentry";

    /**
     * Rebuilds the send-integral entry from the caller's parameters. Usable rows already sent on
     * the source order are copied first, then, except for change orders, one default row is added
     * for the selected goods, or for all goods when none are selected.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter parameter = getView().getFormShowParameter();
        // Member passed from the order header; its id becomes the member of the default row built
        // at the end of this method.
        JSONObject doMember = (JSONObject) parameter.getCustomParam("insmember");//单头带入的会员信息
        // A null collection ends setup with no rows at all.
        DynamicObjectCollection docEntry = getView().getModel().getDataEntity(true).getDynamicObjectCollection("sendintegralentity");

        if (docEntry == null) {
            return;
        }

        //清空之前的旧数据
        docEntry.clear();

        // 单头上带入的商品信息
        List<DynamicObject> lstGoodsData = getEntryData(parameter, "goodsentryentity", "ocpos_saleorder.goodsentryentity");
        //原单带入的行信息
        List<DynamicObject> lstIntegralEntryData = getEntryData(parameter, "sendintegralentity", "ocpos_saleorder.sendintegralentity");

        //原单已经赠送过积分，则直接把原单带入
        if (lstIntegralEntryData != null && lstIntegralEntryData.size() > 0) {

            // Member ids of all prior rows are gathered so one load with an "in" filter fetches
            // every member, instead of one query per row.
            Object[] memberPkValue = lstIntegralEntryData.stream().map(x -> DynamicObjectUtils.getPkValue(x, "insmember")).toArray();
            QFilter filter = new QFilter("id", "in", memberPkValue);
            //在循环外先查询好会员，在循环内取值
            DynamicObject[] members = BusinessDataServiceHelper.load("ocdbd_user", "id,number,name,mobile", filter.toArray());


            for (DynamicObject doIntegralEntry : lstIntegralEntryData) {
                // A prior row is copied only when it has both a non-zero member id and a point
                // type.
                long oMemberId = DynamicObjectUtils.getPkValue(doIntegralEntry,"insmember");
                DynamicObject oMemPointType = DynamicObjectUtils.getDynamicObject(doIntegralEntry,"insmempointtype");
                if(oMemberId == 0 || ObjectUtils.isEmpty(oMemPointType)){
                    continue;
                }


                DynamicObject doEntry = docEntry.addNew();

                // The member is matched among the loaded users by primary key; when none matches,
                // the new row's member is null.
                DynamicObject oMember = Arrays.stream(members).filter(x -> DynamicObjectUtils.getPkValue(x) == oMemberId).findFirst().orElse(null);
                doEntry.set("insmember", oMember);
                doEntry.set("insmempointtype", oMemPointType);
                doEntry.set("insintegral", DynamicObjectUtils.getBigDecimal(doIntegralEntry,"insintegral"));
                doEntry.set("insgoodsseq", DynamicObjectUtils.getString(doIntegralEntry,"insgoodsseq"));
                // The sale-goods text comes from the source row's insgoodsname field, while the
                // sequence string is copied unchanged.
                doEntry.set("inssalegoods", DynamicObjectUtils.getString(doIntegralEntry,"insgoodsname"));

            }
        }

        // The business type passed by the caller decides whether a default row may be added.
        String bizType = (String)parameter.getCustomParam("biztype");
        //换货的时候只需要带入原单的已赠送积分的信息。
        if (BizTypeEnum.CHANGE.getValue().equals(bizType)) {
            // For a change order only the copied rows are kept and no default row is added.
            this.getView().updateView("sendintegralentity");
            return;
        }

        // Refreshes the grid so the copied rows show before the default row is created through the
        // model.
        this.getView().updateView("sendintegralentity");

        long lMemberId = 0;
        if (doMember != null) {
            // Without a header member lMemberId stays 0, and the default row is then left without
            // a member.
            lMemberId = (long) doMember.get("id");
        }
        // 判断是否有选中行带入的参数
        List<DynamicObject> lstSelectGoods = getEntryData(parameter, "goodsselectentity", "ocpos_saleorder.goodsentryentity");
        // 如果选择了行的商品则赠送积分默认以选中行的商品为主
        if (lstSelectGoods != null && lstSelectGoods.size() > 0) {
            // Selected goods lines take precedence; the order's full goods list is used only when
            // nothing was selected.
            createIntegralSendEntry(docEntry, lstSelectGoods, lMemberId);
        } else {
            createIntegralSendEntry(docEntry, lstGoodsData, lMemberId);
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // btnok drives the validation in click; the member F7 filter is attached only when the
        // insmember control exists.
        Button btnOk = this.getView().getControl("btnok");
        btnOk.addClickListener(this);

        BasedataEdit bEdit = this.getView().getControl("insmember");
        if (!ObjectUtils.isEmpty(bEdit)) {
            bEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();

        // 如果是会员信息列表
        if (StringUtils.equals(key, "insmember")) {
            // The business organization is read from the parent view's model, so this popup relies
            // on being opened from a view that has bizorgid.
            DynamicObject bizOrg = (DynamicObject) this.getView().getParentView().getModel().getValue("bizorgid");
            long bizOrgId = DynamicObjectUtils.getPkValue(bizOrg);

            // The user split found for that organization limits the list to users with the same
            // splitid, and only those in normal status.
            DynamicObject split = UserServiceHelper.getUserSplitByNumberOrOrgId(null, bizOrgId);
            QFilter filter = new QFilter("splitid", "=", DynamicObjectUtils.getPkValue(split));
            filter.and("userstatus", "=", UserStatusEnum.NORMAL.getValue());

            F7Utils.addCustomF7Filter(e, filter);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), "btnok")) {
            // 校验明细后返回数据并关闭表单
            StringBuilder sbMsg = new StringBuilder();
            DynamicObjectCollection docSendIntegralEntry = getModel().getDataEntity(true)
                    .getDynamicObjectCollection("sendintegralentity");
            if (docSendIntegralEntry != null && docSendIntegralEntry.size() > 0) {
                for (DynamicObject doSendIntegralEntry : docSendIntegralEntry) {
                    // The row's seq value is used to name the row in each message.
                    String seq = String.valueOf(doSendIntegralEntry.get("seq"));
                    if (ObjectUtils.isEmpty(doSendIntegralEntry.get("insmember"))) {
                        sbMsg.append(String.format("赠送积分明细第%s行，会员姓名不能为空。\r\n", seq));
                    }
                    if (ObjectUtils.isEmpty(doSendIntegralEntry.get("inssalegoods"))) {
                        sbMsg.append(String.format("赠送积分明细第%s行，销售商品不能为空。\r\n", seq));
                    }

                    // A row passes this check only when the integral is greater than zero, so both
                    // 0 and negative values add a message.
                    if (doSendIntegralEntry.getBigDecimal("insintegral").compareTo(BigDecimal.ZERO) <= 0) {
                        sbMsg.append(String.format("赠送积分明细第%s行，赠送积分不能小于0。\r\n", seq));
                    }

                    if (ObjectUtils.isEmpty(doSendIntegralEntry.get("insmempointtype"))) {
                        sbMsg.append(String.format("赠送积分明细第%s行，积分类别不能为空。\r\n", seq));
                    }
                }
                if (StringUtils.isEmpty(sbMsg.toString())) {
                    this.getView().returnDataToParent(docSendIntegralEntry);
                    this.getView().close();
                } else {
                    this.getView().showErrorNotification(sbMsg.toString());
                }
            } else {
                // When the entry is empty or missing, it is returned as it is, without any checks.
                this.getView().returnDataToParent(docSendIntegralEntry);
                this.getView().close();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();

        if (StringUtils.equals(KEY_NEWENTRY, op.getOperateKey())) {
            // 说明新增了一条新数据
            int rowIndex = getView().getModel().getEntryCurrentRowIndex("sendintegralentity");
            if (rowIndex >= 0) {
                FormShowParameter parameter = getView().getFormShowParameter();
                // Same source order as in afterCreateNewData: selected goods first, and the full
                // goods list only when none were selected.
                List<DynamicObject> lstGoodsEntryData = getEntryData(parameter, "goodsselectentity", "ocpos_saleorder.goodsentryentity");
                if (lstGoodsEntryData == null || lstGoodsEntryData.size() == 0) {
                    lstGoodsEntryData = getEntryData(parameter, "goodsentryentity", "ocpos_saleorder.goodsentryentity");
                }
                if (lstGoodsEntryData != null && lstGoodsEntryData.size() > 0) {
                    StringBuilder sbGoodsName = new StringBuilder();
                    List<String> lstSeq = new ArrayList<>(lstGoodsEntryData.size());
                    // Goods lines without goodsid are skipped. For example, seq 1 (goods A), seq 2
                    // (no goods) and seq 3 (goods C) give "1,3" and "A,C".
                    for (DynamicObject doGoodsEntry : lstGoodsEntryData) {
                        DynamicObject doGoods = DynamicObjectUtils.getDynamicObject(doGoodsEntry, "goodsid");
                        if (ObjectUtils.isEmpty(doGoods)) {
                            continue;
                        }

                        if (sbGoodsName.length() > 0) {
                            sbGoodsName.append(',');
                        }
                        sbGoodsName.append(DynamicObjectUtils.getString(doGoods, "name"));
                        lstSeq.add(DynamicObjectUtils.getString(doGoodsEntry, "seq"));
                    }
                    getView().getModel().setValue("insgoodsseq", String.join(",", lstSeq), rowIndex);
                    getView().getModel().setValue("inssalegoods", sbGoodsName.toString(), rowIndex);
                }
            }
        }
    }

    /**
     * Adds one default row covering all goods lines that have a goodsid. Names and sequence
     * numbers are joined the same way as in afterDoOperation. Nothing is added when the list is
     * null or empty.
     */
    private void createIntegralSendEntry(DynamicObjectCollection docEntry, List<DynamicObject> lstGoodsEntry, long lMemberId) {
        if (lstGoodsEntry != null && lstGoodsEntry.size() > 0) {
            List<String> lstSeq = new ArrayList<>(lstGoodsEntry.size());
            StringBuilder sbGoodsName = new StringBuilder();
            for (DynamicObject doGoodsEntry : lstGoodsEntry) {
                DynamicObject doGoods = DynamicObjectUtils.getDynamicObject(doGoodsEntry, "goodsid");
                if (ObjectUtils.isEmpty(doGoods)) {
                    continue;
                }
                lstSeq.add(DynamicObjectUtils.getString(doGoodsEntry, "seq"));
                if (sbGoodsName.length() > 0) {
                    sbGoodsName.append(',');
                }
                sbGoodsName.append(DynamicObjectUtils.getString(doGoods, "name"));
            }

            String goodsSeq = String.join(",", lstSeq);
            // 防止赠送积分商品行明细以及带有相同的商品则不给他赠送默认值。
            if (docEntry.stream().anyMatch(x -> StringUtils.equals(x.getString("insgoodsseq"), goodsSeq))) {
                return;
            }

            // createNewEntryRow returns the index of the new row, and the values below are set by
            // that index.
            int rowIndex = getModel().createNewEntryRow("sendintegralentity");
            // A member is set only when a positive id came from the header.
            if (lMemberId > 0) {
                getView().getModel().setValue("insmember", lMemberId, rowIndex);
            }
            getView().getModel().setValue("inssalegoods", sbGoodsName, rowIndex);
            getView().getModel().setValue("insgoodsseq", String.join(",", lstSeq), rowIndex);
        }
    }

    /**
     * Deserializes the string in the named custom parameter using the entity type at entryKey.
     * Returns null when nothing was deserialized; otherwise it returns only the items that are
     * DynamicObjects. Selected goods are read with the goods entry type as well.
     */
    private List<DynamicObject> getEntryData(FormShowParameter frmShowParameter, String paramName, String entryKey) {
        String entryData = frmShowParameter.getCustomParam(paramName).toString();
        DynamicObjectType entryDyt = (DynamicObjectType) ORM.create().getDataEntityType(entryKey);
        Object[] objEntry = DynamicObjectSerializeUtil.deserialize(entryData, entryDyt);
        if (objEntry == null || objEntry.length == 0) {
            return null;
        }
        List<DynamicObject> lstEntry = new ArrayList<>(0);
        for (Object item : objEntry) {
            if (item instanceof DynamicObject) {
                lstEntry.add((DynamicObject) item);
            }
        }
        return lstEntry;
    }
}

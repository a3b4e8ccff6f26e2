/*
 * Edits a sale order's gift ticket rows in a child form. On open it rebuilds rows from serialized
 * sale order entries passed as custom parameters, and on confirm it validates them and returns
 * them to the parent. afterCreateNewData restores earlier ticket rows and clears them for
 * change-type business. It then adds one row for the selected goods, or all goods, unless a row
 * with the same goods sequence already exists. registerListener wires the member lookup filter and
 * the confirm button, and after the newentry operation the added row is prefilled with the member
 * and goods text. getEntryData deserializes each entry parameter against the sale order entry
 * type.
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
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * @Description: 赠券明细的界面插件
 **/

public class TicketSendPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String KEY_NEWENTRY = "newentry";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        JSONObject doMember = (JSONObject) parameter.getCustomParam("member");
        // A null entry collection stops the whole setup, so no rows are restored or created.
        DynamicObjectCollection docEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (docEntry == null) {
            return;
        }

        docEntry.clear();
        List<DynamicObject> lstGoodsData = this.getEntryData(parameter, "goodsentryentity", "ocpos_saleorder.goodsentryentity");
        List<DynamicObject> lstTicketSendData = this.getEntryData(parameter, "ticketsendentity", "ocpos_saleorder.ticketsendentity");
        if (lstTicketSendData != null && lstTicketSendData.size() > 0) {
            // Members of all restored rows are loaded in one query and matched by id below,
            // instead of one load per row.
            Object[] memberPkValue = lstTicketSendData.stream().map((x) -> {
                return DynamicObjectUtils.getPkValue(x, "emember");
            }).toArray();
            QFilter filter = new QFilter("id", "in", memberPkValue);
            DynamicObject[] members = BusinessDataServiceHelper.load("ocdbd_user", "id,number,name,mobile", filter.toArray());

            for (DynamicObject doTicketSendData : lstTicketSendData) {
                long oMemberId = DynamicObjectUtils.getPkValue(doTicketSendData, "emember");
                DynamicObject oTicketType = DynamicObjectUtils.getDynamicObject(doTicketSendData, "tickettype");
                // Rows without a member or without a ticket type are dropped. A member id the load
                // did not return leaves the row's member empty, which the confirm check then
                // reports.
                if (oMemberId != 0L && !ObjectUtils.isEmpty(oTicketType)) {
                    DynamicObject doEntry = docEntry.addNew();
                    DynamicObject oMember = Arrays.stream(members).filter((x) -> {
                        return DynamicObjectUtils.getPkValue(x) == oMemberId;
                    }).findFirst().orElse(null);
                    doEntry.set("member", oMember);
                    doEntry.set("tickettype", oTicketType);
                    doEntry.set("qty", DynamicObjectUtils.getBigDecimal(doTicketSendData, "qty"));
                    doEntry.set("goodsseq", DynamicObjectUtils.getString(doTicketSendData, "goodsseq"));
                    // The restored goodsname value goes into goodsid, which in this form holds the
                    // comma-joined goods names as text, as createTicketSendEntry also sets it.
                    doEntry.set("goodsid", DynamicObjectUtils.getString(doTicketSendData, "goodsname"));
                }
            }
        }

        String bizType = (String) parameter.getCustomParam("biztype");
        // For the change business type the restored rows are discarded, so the duplicate check in
        // createTicketSendEntry finds nothing and a fresh row is built from the goods.
        if (BizTypeEnum.CHANGE.getValue().equals(bizType)) {
            docEntry.clear();
        }

        this.getView().updateView("entryentity");
        long lMemberId = 0L;
        if (doMember != null) {
            // The member id comes from the JSON member parameter; when that parameter is absent it
            // stays 0 and new rows get no member.
            lMemberId = (Long) doMember.get("id");
        }

        List<DynamicObject> lstSelectGoods = this.getEntryData(parameter, "goodsselectentity", "ocpos_saleorder.goodsentryentity");
        // Selected goods take precedence over the full goods entry; either way
        // createTicketSendEntry adds at most one row covering all of them.
        if (lstSelectGoods != null && lstSelectGoods.size() > 0) {
            this.createTicketSendEntry(docEntry, lstSelectGoods, lMemberId);
        } else {
            this.createTicketSendEntry(docEntry, lstGoodsData, lMemberId);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit ticketTypeEdit = (BasedataEdit) this.getView().getControl("tickettype");
        // Both lookups route to beforeF7Select, which narrows only the member lookup.
        ticketTypeEdit.addBeforeF7SelectListener(this);
        BasedataEdit memberEdit = (BasedataEdit) this.getView().getControl("member");
        memberEdit.addBeforeF7SelectListener(this);
        Button btnOk = (Button) this.getView().getControl("btnok");
        btnOk.addClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (StringUtils.equals(key, "member")) {
            // The business org is read from the parent sale order view, so this form must be
            // opened from a parent whose model has bizorgid. That org's user split limits the
            // listed users, and only users with normal status are kept.
            DynamicObject bizOrg = (DynamicObject) this.getView().getParentView().getModel().getValue("bizorgid");
            long bizOrgId = DynamicObjectUtils.getPkValue(bizOrg);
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
            StringBuilder sbMsg = new StringBuilder();
            DynamicObjectCollection docTicketSendEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // Every row is checked before anything is shown, so the user sees all problems at
            // once, each message tagged with the row's seq.
            if (docTicketSendEntry != null && docTicketSendEntry.size() > 0) {
                for (DynamicObject doTicketEntry : docTicketSendEntry) {
                    String seq = String.valueOf(doTicketEntry.get("seq"));
                    if (ObjectUtils.isEmpty(doTicketEntry.get("member"))) {
                        sbMsg.append(String.format("赠券明细第%s行，会员姓名不能为空。\r\n", seq));
                    }

                    if (ObjectUtils.isEmpty(doTicketEntry.get("goodsid"))) {
                        sbMsg.append(String.format("赠券明细第%s行，赠券商品不能为空。\r\n", seq));
                    }

                    // A quantity of zero is rejected along with negative ones.
                    if (doTicketEntry.getBigDecimal("qty").compareTo(BigDecimal.ZERO) <= 0) {
                        sbMsg.append(String.format("赠券明细第%s行，数量不能小于0。\r\n", seq));
                    }
                }

                // Only an error-free entry is returned and the form closed; otherwise the form
                // stays open showing the messages.
                if (StringUtils.isEmpty(sbMsg.toString())) {
                    this.getView().returnDataToParent(docTicketSendEntry);
                    this.getView().close();
                } else {
                    this.getView().showErrorNotification(sbMsg.toString());
                }
            } else {
                // An empty entry is returned and the form closed without any validation.
                this.getView().returnDataToParent(docTicketSendEntry);
                this.getView().close();
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        // Runs after the newentry operation has added a row, prefilling it like
        // createTicketSendEntry but without the duplicate goods sequence check.
        if (StringUtils.equals("newentry", op.getOperateKey())) {
            int rowIndex = this.getView().getModel().getEntryCurrentRowIndex("entryentity");
            if (rowIndex >= 0) {
                FormShowParameter parameter = this.getView().getFormShowParameter();
                JSONObject doMember = (JSONObject) parameter.getCustomParam("member");
                if (doMember != null) {
                    long lMemberId = CommonUtil.formatObejctToLong(doMember.get("id"));
                    this.getView().getModel().setValue("member", lMemberId, rowIndex);
                }

                List<DynamicObject> lstGoodsData = this.getEntryData(parameter, "goodsselectentity", "ocpos_saleorder.goodsentryentity");
                if (lstGoodsData == null || lstGoodsData.size() == 0) {
                    lstGoodsData = this.getEntryData(parameter, "goodsentryentity", "ocpos_saleorder.goodsentryentity");
                }

                if (lstGoodsData != null && lstGoodsData.size() > 0) {
                    List<String> lstSeq = new ArrayList<>(lstGoodsData.size());
                    StringBuilder sbGoodsName = new StringBuilder();

                    // Goods rows at seq 1 with goods A, seq 2 with no goods and seq 3 with goods B
                    // give goodsseq "1,3" and goodsid "A,B". Rows without goods add to neither
                    // list, which keeps the sequences and names aligned.
                    for (DynamicObject doGoodsEntry : lstGoodsData) {
                        DynamicObject doGoods = DynamicObjectUtils.getDynamicObject(doGoodsEntry, "goodsid");
                        if (!ObjectUtils.isEmpty(doGoods)) {
                            if (sbGoodsName.length() > 0) {
                                sbGoodsName.append(',');
                            }

                            sbGoodsName.append(DynamicObjectUtils.getString(doGoods, "name"));
                            lstSeq.add(DynamicObjectUtils.getString(doGoodsEntry, "seq"));
                        }
                    }

                    this.getView().getModel().setValue("goodsseq", String.join(",", lstSeq), rowIndex);
                    this.getView().getModel().setValue("goodsid", sbGoodsName.toString(), rowIndex);
                }
            }
        }

    }

    private List<DynamicObject> getEntryData(FormShowParameter frmShowParameter, String paramName, String entryKey) {
        // toString is called on the parameter directly, so the caller is expected to pass every
        // entry parameter this form reads.
        String entryData = frmShowParameter.getCustomParam(paramName).toString();
        DynamicObjectType entryDyt = (DynamicObjectType) ORM.create().getDataEntityType(entryKey);
        // The serialized text is rebuilt as rows of the given sale order entry type; items that
        // are not DynamicObject are skipped.
        Object[] objEntry = DynamicObjectSerializeUtil.deserialize(entryData, entryDyt);
        // A null or empty result returns null rather than an empty list, and every caller tests
        // for both before use.
        if (objEntry != null && objEntry.length != 0) {
            List<DynamicObject> lstEntry = new ArrayList<>(0);

            for (Object item : objEntry) {
                if (item instanceof DynamicObject) {
                    lstEntry.add((DynamicObject) item);
                }
            }

            return lstEntry;
        } else {
            return null;
        }
    }

    private void createTicketSendEntry(DynamicObjectCollection docEntry, List<DynamicObject> lstGoods, long lMemberId) {
        // Null or empty goods adds no row.
        if (lstGoods != null && lstGoods.size() > 0) {
            List<String> lstSeq = new ArrayList<>(lstGoods.size());
            StringBuilder sbGoodsName = new StringBuilder();

            for (DynamicObject goodsEntry : lstGoods) {
                DynamicObject doGoods = DynamicObjectUtils.getDynamicObject(goodsEntry, "goodsid");
                if (!ObjectUtils.isEmpty(doGoods)) {
                    if (sbGoodsName.length() > 0) {
                        sbGoodsName.append(',');
                    }

                    sbGoodsName.append(DynamicObjectUtils.getString(doGoods, "name"));
                    lstSeq.add(DynamicObjectUtils.getString(goodsEntry, "seq"));
                }
            }

            String goodsSeq = String.join(",", lstSeq);
            // 已存在相同商品组合的赠券行时不再新增
            if (docEntry.stream().anyMatch((x) -> {
                return StringUtils.equals(x.getString("goodsseq"), goodsSeq);
            })) {
                return;
            }

            // The row is created through the model and then filled by its index rather than built
            // as a detached object.
            int rowIndex = this.getModel().createNewEntryRow("entryentity");
            // A member id of 0 leaves the member empty for the user to pick, and the confirm check
            // blocks it until filled.
            if (lMemberId > 0L) {
                this.getView().getModel().setValue("member", lMemberId, rowIndex);
            }

            this.getView().getModel().setValue("goodsid", sbGoodsName.toString(), rowIndex);
            this.getView().getModel().setValue("goodsseq", String.join(",", lstSeq), rowIndex);
        }

    }
}

/*
 * Runs a credit-sale authorization step. When new data is created, it opens a modal list of
 * authorizing users. When a user is picked, it reads one authorization rule, builds a numeric code
 * of the rule's length, fills a message template from the sale order and sends the text plus the
 * code to that user over the configured channel. The sent code is kept in the page cache under a
 * key built from the page id, and the confirm button compares the typed code with it, returning
 * "OK" to the parent only on a match. Closing the user list without a choice closes this form as
 * well.
 */
package kd.occ.ocpos.formplugin.saleorder.pay;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.handler.SMSServiceHandler;
import kd.bos.workflow.engine.msg.handler.WeixinqyServiceHandler;
import kd.bos.workflow.engine.msg.handler.YunzhijiaServiceHandler;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * @desc Description:零售赊销收款赊销验证码
 **/
public class CreditAuthCodeEditPlugin extends AbstractFormPlugin {

    /**
     * Serves both as the model field key for the typed code and as the prefix of the page-cache
     * key that holds the sent code.
     */
    private static final String AUTH_CODE = "authcode";
    private static final String P_MSG_TEMPLATE = "msg_template";
    /**
     * Action id that routes the user-list close callback back into closedCallBack, where it is
     * checked before any code is generated.
     */
    private static final String ACTION_CREDIT_AUTH_USER_CLOSE = "creditauthuserlistclose";
    private static final Log log = LogFactory.getLog(CreditAuthCodeEditPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The user picker opens as soon as new data exists, so the flow starts without a click;
        // its result arrives later in closedCallBack.
        showCreditAuthUserList();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btn_confirm"});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // An empty return means the picker closed without a chosen user, so there is no one to
        // send a code to and this form closes itself.
        if (ObjectUtils.isEmpty(returnData)) {
            this.getView().close();
            return;
        }

        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(actionId, ACTION_CREDIT_AUTH_USER_CLOSE) && returnData instanceof DynamicObject) {
            DynamicObject doUser = (DynamicObject) returnData;
            // The "sysuser" reference on the returned grid row is the only receiver of the code.
            long userId = DynamicObjectUtils.getPkValue(doUser, "sysuser");
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // Id and settleamount come from the custom params the opener passed in; missing values
            // default to 0, and a bill id of 0 later makes the message contain only the code.
            long billId = CommonUtil.formatObejctToLong(customParams.getOrDefault("Id", 0L));
            BigDecimal creditAmount = CommonUtil.formatObjectToDecimal(customParams.getOrDefault("settleamount", BigDecimal.ZERO));

            MainEntityType type = MetadataServiceHelper.getDataEntityType("ocdbd_posauthorizerule");
            // Every field name of the rule entity is joined into the select list so that all rule
            // values are available; the query passes no filter, so the rule is not chosen per
            // branch or user.
            Object[] fieldKeys = type.getAllFields().values().stream().map(IMetadata::getName).toArray();
            DynamicObject posAuthRule = QueryServiceHelper.queryOne("ocdbd_posauthorizerule", StringUtils.join(fieldKeys, ','), null);
            // Without a rule, nothing is sent or cached, so a typed code cannot match what confirm
            // looks up.
            if (ObjectUtils.isEmpty(posAuthRule)) {
                return;
            }

            String ruleType = DynamicObjectUtils.getString(posAuthRule, "ruletype");
            long msgTemplateId = DynamicObjectUtils.getLong(posAuthRule, "msgtemplate");
            // Rule type "1" takes the channel and code length from msgcheckaccess and
            // verificationcodenum, and any other type takes them from the s-prefixed fields; the
            // two branches otherwise build and send the message the same way.
            if (StringUtils.equals("1", ruleType)) {
                String msgCheckAccess = DynamicObjectUtils.getString(posAuthRule, "msgcheckaccess");// 验证接入
                String verificationCodeNum = DynamicObjectUtils.getString(posAuthRule, "verificationcodenum");// 验证码位数
                String authCode = getAuthCode(verificationCodeNum);
                MessageInfo message = getMessageInfo(userId, billId, msgTemplateId, authCode, creditAmount);

                MessageContext messageContext = new MessageContext();
                // A channel value other than 1, 2 or 3 sends nothing and caches no code.
                if (StringUtils.equals("1", msgCheckAccess)) {// 1:短信 2:云之家 3:微信
                    message.setNotifyType(MessageChannels.SMS.getNumber());
                    sendAuthCode(authCode, message, messageContext, new SMSServiceHandler());
                } else if (StringUtils.equals("2", msgCheckAccess)) {// 2:云之家
                    message.setNotifyType(MessageChannels.YUNZHIJIA.getNumber());
                    sendAuthCode(authCode, message, messageContext, new YunzhijiaServiceHandler());
                } else if (StringUtils.equals("3", msgCheckAccess)) {// 3:微信
                    message.setNotifyType(MessageChannels.WEIXINQY.getNumber());
                    sendAuthCode(authCode, message, messageContext, new WeixinqyServiceHandler());
                }
            } else {
                String sMsgCheckAccess = DynamicObjectUtils.getString(posAuthRule, "smsgcheckaccess");// 验证接入
                String sVerificationCodeNum = DynamicObjectUtils.getString(posAuthRule, "sverificationcodenum");// 验证码位数
                String authCode = getAuthCode(sVerificationCodeNum);
                MessageInfo message = getMessageInfo(userId, billId, msgTemplateId, authCode, creditAmount);

                MessageContext messageContext = new MessageContext();
                if (StringUtils.equals("1", sMsgCheckAccess)) {// 1:短信 2:云之家 3:微信
                    message.setNotifyType(MessageChannels.SMS.getNumber());
                    sendAuthCode(authCode, message, messageContext, new SMSServiceHandler());
                } else if (StringUtils.equals("2", sMsgCheckAccess)) {// 1:短信 2:云之家 3:微信
                    message.setNotifyType(MessageChannels.YUNZHIJIA.getNumber());
                    sendAuthCode(authCode, message, messageContext, new YunzhijiaServiceHandler());
                } else if (StringUtils.equals("3", sMsgCheckAccess)) {// 1:短信 2:云之家 3:微信
                    message.setNotifyType(MessageChannels.WEIXINQY.getNumber());
                    sendAuthCode(authCode, message, messageContext, new WeixinqyServiceHandler());
                }
            }

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        if (StringUtils.equals(ctrl.getKey(), "btn_confirm")) {
            // An empty typed value shows a tip instead of being compared.
            String authCode = this.getModel().getValue(AUTH_CODE).toString();
            if (StringUtils.isEmpty(authCode)) {
                NotificationUtil.showDefaultTipNotify("请输入验证码。", getView());
                return;
            }

            // Reads the code that sendAuthCode cached for this page; each later send overwrites
            // it, so only the latest code is accepted.
            String confirmAuthCode = this.getView().getPageCache().get(AUTH_CODE + this.getView().getPageId());// 发送的验证码
            if (!StringUtils.equals(confirmAuthCode, authCode)) {
                NotificationUtil.showDefaultTipNotify("验证码不正确。", getView());
                return;
            }

            // "OK" is the only data this form returns, and the parent gets it only after a
            // matching code.
            this.getView().returnDataToParent("OK");
            this.getView().close();
        }
    }

    /**
     * Maps the rule's length code to a digit count: "1" gives 4, "2" gives 5, "3" gives 6, and any
     * other value falls back to 4.
     */
    private String getAuthCode(String verificationCodeNum) {
        String authCode;
        switch (verificationCodeNum) {
            case "1":
                authCode = getRandom(4);
                break;
            case "2":
                authCode = getRandom(5);
                break;
            case "3":
                authCode = getRandom(6);
                break;
            default:
                authCode = getRandom(4);
        }
        return authCode;
    }


    /**
     * Each position is drawn independently from the ten digits with SecureRandom, so leading zeros
     * and repeats occur, e.g. len 4 may yield "0371"; a len of 0 or less yields an empty string.
     */
    public String getRandom(int len) {
        String source = "0123456789";
        StringBuilder sb = new StringBuilder();
        SecureRandom random = new SecureRandom();

        for (int i = 0; i < len; i++) {
            sb.append(source.charAt(random.nextInt(10)));
        }
        return sb.toString();
    }

    /**
     * 打开赊销授权用户选择界面
     */
    private void showCreditAuthUserList() {
        FormShowParameter parameter = FormShowUtils.openNewForm("", "ocpos_creditauthuserlist", ShowType.Modal, OperationStatus.ADDNEW, this.getView().getFormShowParameter().getCustomParams());
        parameter.setCloseCallBack(new CloseCallBack(this, ACTION_CREDIT_AUTH_USER_CLOSE));
        parameter.setShowTitle(false);
        this.getView().showForm(parameter);
    }

    /**
     * The code is cached only after sendMessage returns without throwing; on failure, the
     * previously cached code stays in place, a failure tip is shown and the error message is
     * logged.
     */
    private void sendAuthCode(String authCode, MessageInfo message, MessageContext messageContext, AbstractMessageServiceHandler serviceHandler) {
        try {
            serviceHandler.sendMessage(messageContext, message);
            NotificationUtil.showDefaultTipNotify("验证码发送成功，请注意查收。", getView());
            this.getView().getPageCache().put(AUTH_CODE + this.getPageCache().getPageId(), authCode);
        } catch (Exception e) {
            NotificationUtil.showDefaultTipNotify("验证码发送失败，请查看消息日志。", getView());
            log.error("零售赊销收款赊销验证码发送失败" + e.getMessage());
        }
    }

    /**
     * Builds the message for one receiver. Template filling happens only when both the template id
     * and the bill id are positive; otherwise the content is just the code.
     */
    private MessageInfo getMessageInfo(long userId, long billId, long msgTemplateId, String authCode, BigDecimal creditAmount) {
        MessageInfo message = new MessageInfo();
        ILocaleString title = new LocaleString();
        title.setLocaleValue_en("Auth code");
        title.setLocaleValue_zh_CN("授权验证码");
        title.setLocaleValue_zh_TW("");
        String msgContent;
        if (msgTemplateId > 0 && billId > 0) {
            DynamicObject doMsgTemplate = BusinessDataServiceHelper.loadSingle(msgTemplateId, "msg_template");
            DynamicObject doSaleOrder = BusinessDataServiceHelper.loadSingle(billId, "ocpos_saleorder");

            String svMsgTemplate = DynamicObjectUtils.getString(doMsgTemplate, "msgtemplate");
            // The template record stores JSON whose "content" string holds the text with {field}
            // placeholders.
            JSONObject jsonTemplate = JSONObject.parseObject(svMsgTemplate);
            String mContent = jsonTemplate.getString("content");
            if (!StringUtils.isEmpty(mContent)) {
                DynamicObjectType saleOrderDt = doSaleOrder.getDynamicObjectType();
                if (saleOrderDt != null) {
                    DataEntityPropertyCollection properties = saleOrderDt.getProperties();
                    // Each sale-order property whose {name} appears in the text is replaced by
                    // that field's string value. Creditamount is instead formatted from the passed
                    // amount with two decimals (e.g. 1234.5 becomes "1234.50"), and a key
                    // containing "date" with a non-null value becomes yyyy-MM-dd. Placeholders
                    // that match no property stay as written.
                    for (IDataEntityProperty property : properties) {
                        String key = property.getName();
                        String oldChar = String.format("{%s}", key);
                        if (mContent.contains(oldChar)) {
                            String newValue = DynamicObjectUtils.getString(doSaleOrder, property.getName());
                            if (StringUtils.equals(key, "creditamount")) {
                                DecimalFormat df = new DecimalFormat("0.00");
                                newValue = df.format(creditAmount);
                            }

                            if (key.contains("date")) {
                                Date date = DynamicObjectUtils.getDate(doSaleOrder, key);
                                if (date != null) {
                                    newValue = DateUtil.getDateFormat(date, "yyyy-MM-dd");
                                }
                            }
                            mContent = mContent.replace(oldChar, newValue);
                        }
                    }
                }
            }
            // The code is appended with no separator, e.g. "Your code is " followed by "4821"
            // gives "Your code is 4821".
            msgContent = mContent + authCode;
        } else {
            msgContent = authCode;
        }

        ILocaleString content = new LocaleString();
        content.setLocaleValue_en("");
        content.setLocaleValue_zh_CN(msgContent);
        content.setLocaleValue_zh_TW("");

        // The message has a single receiver, the user chosen in the picker.
        ArrayList<Long> receivers = new ArrayList<>(0);
        receivers.add(userId);

        ILocaleString tag = new LocaleString();
        tag.setLocaleValue("重要");

        message.setMessageTitle(title);
        message.setMessageContent(content);
        message.setUserIds(receivers);
        message.setType("message");
        // The entity number and bill id link the message to the sale order record.
        message.setEntityNumber("ocpos_saleorder");
        message.setSenderId(UserServiceHelper.getCurrentUserId());
        message.setBizDataId(billId);
        message.setMessageTag(tag);
        message.setTplScene("success");
        return message;
    }

}

/*
 * Loads the logged-in member's profile from the member service into this edit form, and on save
 * checks the birthday and email before sending the changes back. onDataLoad copies name, mobile,
 * join time, sex, email, occupation and birthdate from the "data" of a code-0 response; any other
 * response only shows a message. onClick handles "savebtn" by reading those fields back from the
 * bill data into an UpdateUserByIdDTO. beforeQueryF7 narrows the occupation lookup to one fixed
 * group.
 */
package kd.occ.ocpos.formplugin.olstore;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocbase.common.pojo.dto.member.user.UpdateUserByIdDTO;
import kd.occ.ocbase.common.pojo.vo.member.user.QueryUserByIdVO;
import kd.occ.ocdbd.common.util.StringUtil;
import kd.occ.ocepfp.common.constant.Enums;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.SelectDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocpos.business.olstore.OlstoreMemberHelper;

public class OlsMemberEditPlugin extends ExtBillViewPlugin {

    private Log log = LogFactory.getLog(OlsMemberEditPlugin.class,"ocpos");
    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        DynamicObject data = super.onDataLoad(event);

        long memberId = getView().getExtCtx().getMemberId();
        JSONObject resultJson = OlstoreMemberHelper.getMemberInfoById(memberId);
        // Only a response whose code is 0 counts as success; its "data" object is then mapped onto
        // QueryUserByIdVO, and the form fields are filled from it.
        if(resultJson != null && resultJson.getInteger("code") == 0){
            JSONObject jsonData = resultJson.getJSONObject("data");
            QueryUserByIdVO vo = JSONObject.toJavaObject(jsonData, QueryUserByIdVO.class);
            data.set("name", vo.getName());
            data.set("tel", vo.getMobile());
            try {
                data.set("membershiptime", vo.getCreateTime());
                int sex = vo.getSex();
                data.set("sex", sex);
                data.set("email", vo.getEmail());
                //职业
                ((BillFormData)billData).updateValue("occupation",vo.getOccupationId());
                //默认值
                Date defaultDate = new SimpleDateFormat("yyyy-MM-dd").parse("1990-1-1");
                // A stored birthday is parsed as yyyy-MM-dd and the date control is then disabled,
                // so it can be set only once; a blank birthday gets the fallback and stays
                // editable.
                if (StringUtils.isNotBlank(vo.getBirthday())) {
                    Date birthDate = new SimpleDateFormat("yyyy-MM-dd").parse(vo.getBirthday());
                    data.set("birthdate", birthDate);
                    kd.occ.ocepfp.core.form.control.controls.Date control =
                            (kd.occ.ocepfp.core.form.control.controls.Date) getView().getControl("birthdate");
                    control.setDisable(true);//禁用出生日期
                } else {
                    data.set("birthdate",defaultDate);
                }
            } catch (ParseException e) {
                // On a parse failure the error is logged and the raw member JSON is shown; fields
                // set before the failure stay on the form.
                log.info(StringUtil.getErrorMsg(e));
                getView().showMessage("当前会员：" + JSONObject.toJSONString(jsonData));
            }
        }else if (resultJson == null){
            getView().showMessage("当前会员id："+ memberId + "，resultJson is null");
        }else {
            getView().showMessage("当前会员id："+ memberId + "，" + resultJson.getString("message"));
        }
        // The bill data is returned in every case, even when the member could not be loaded.
        return data;
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "savebtn":
                // Each failed check shows a message and returns before super.onClick, so the base
                // click handling runs only after a successful save or for other buttons.
                long memberId = getView().getExtCtx().getMemberId();
                DynamicObject data = getBillData().getDataObject();
                Date birthdate = data.getDate("birthdate");
                //验证生日
                if (birthdate == null) {
                    getView().showMessage("保存失败,生日不能为空。");
                    return;
                }
                // compareTo > 0 rejects only dates strictly after now, so today's date is
                // accepted.
                if (birthdate.compareTo(new Date()) > 0) {
                    getView().showMessage("保存失败,生日不能大于当前时间。");
                    return;
                }
                //验证邮箱
                String email = data.getString("email");
                if (StringUtils.isNotEmpty(email)) {
                    // The email is checked only when it is non-empty. Surrounding whitespace is
                    // allowed, the part before @ must start with a word character, and the domain
                    // must end in a dot plus letters. For example, "a.b@x-y.com" passes and "a@b"
                    // fails. The untrimmed value is what gets sent.
                    String pattern = "^\\s*\\w[\\w-]*(?:\\.[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
                    boolean isMatch = Pattern.matches(pattern, email);
                    if (!isMatch){
                        getView().showMessage("保存失败,邮箱格式不正确。");
                        return;
                    }
                }

                UpdateUserByIdDTO dto = new UpdateUserByIdDTO();
                dto.setUserId(memberId);
                dto.setSex(data.getInt("sex"));
                // The birthday is sent with a time part, although on load it is parsed with the
                // date-only pattern.
                dto.setBirthday(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(birthdate));
                dto.setOccupationId(data.getLong("occupation_id"));
                dto.setEmail(email);
                JSONObject resultJson = OlstoreMemberHelper.updateMemberInfo(dto);
                // A failed update returns early and so skips super.onClick; success breaks out of
                // the switch and falls through to it.
                if (resultJson != null && resultJson.getInteger("code") == 0) {
                    getView().showMessage("保存成功。");
                } else {
                    getView().showMessage("保存失败。");
                    return;
                }
                break;
            default:
                break;
        }
        super.onClick(event);
    }

    @Override
    protected void beforeQueryF7(SelectDataEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "occupation":
                // Only the "occupation" lookup is filtered, to records whose group equals this one
                // id; every other F7 lookup is left unchanged.
                event.getQueryFilter().addFilter("group", Enums.SqlCompareOperator.equal, 926705082425274368L);
                break;
            default:
                break;
        }
        super.beforeQueryF7(event);
    }


}

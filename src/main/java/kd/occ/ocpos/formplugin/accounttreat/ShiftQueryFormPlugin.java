/*
 * Lets the user pick a store and load its shift information. On new data, the store field defaults
 * to the owner of the current user's enabled default channel-user record. Clicking "button"
 * requires a store, looks up the current user's enabled channel-user id, passes the store and that
 * id to ShiftQueryProcessor.queryShiftInfo, and hands the result to ShiftHelper.setShiftInfo
 * before closing the form.
 */
package kd.occ.ocpos.formplugin.accounttreat;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocpos.business.commonhelper.ShiftHelper;
import kd.occ.ocpos.business.shift.ShiftQueryProcessor;
import kd.occ.ocpos.common.vo.ShiftQueryVO;

public class ShiftQueryFormPlugin extends AbstractFormPlugin {

    private static final String BUTTON = "button";


    @Override
    public void afterCreateNewData(EventObject e) {
        Long sysUser = UserServiceHelper.getCurrentUserId(); //用户
        QFilter filter = new QFilter("sysuser", QCP.equals, sysUser);
        filter.and("enable",QCP.equals,"1");
        filter.and("isdefault",QCP.equals,Boolean.TRUE);
        QFilter[] userFilter = new QFilter[]{ filter };
        DynamicObjectCollection channelUser = QueryServiceHelper.query("ocdbd_channeluser", "id, owner", userFilter);  //渠道人员
        // If several records match, only the owner from the first returned row is used; if none
        // match, the store field stays empty.
        if(channelUser.size() > 0 ){
            Long owner = (  channelUser.get(0) ).getLong( "owner" );  //当前门店
            this.getModel().setValue("selectstore",owner);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BUTTON);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);

        Control source = (Control) e.getSource();
        if( BUTTON.equals( source.getKey() )){



            DynamicObject store = (DynamicObject) this.getModel().getValue("selectstore");
            // Throwing here stops the click before any query runs and shows the localized message
            // to the user.
            if(store == null){
                throw new KDBizException(ResManager.loadKDString("\"门店选择\"不能为空,请重新编辑", "ShiftQueryFormPlugin", "occ-ocpos-formplugin", new Object[0]));
            }
            Long sysUser = UserServiceHelper.getCurrentUserId(); //用户

            Long user = null;
            // Unlike the default-store lookup, this filter does not require isdefault, so any
            // enabled channel-user record of the user can supply the id.
            QFilter filter = new QFilter("sysuser", QCP.equals, sysUser);
            filter.and("enable",QCP.equals,"1");
            QFilter[] userFilter = new QFilter[]{ filter };
            DynamicObjectCollection channelUser = QueryServiceHelper.query("ocdbd_channeluser", "id, owner", userFilter);  //渠道人员
            // A user with no enabled channel-user record leaves user as null, and that null is
            // passed on to queryShiftInfo.
            if(channelUser.size() > 0 ){
                user = (  channelUser.get(0) ).getLong( "id" );
            }
            ShiftQueryVO shiftQueryVO = ShiftQueryProcessor.queryShiftInfo(store, user);
            ShiftHelper.setShiftInfo(shiftQueryVO);
            this.getView().close();


        }

    }


}

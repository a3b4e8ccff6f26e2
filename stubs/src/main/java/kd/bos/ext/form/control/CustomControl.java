// Stand-in for the host platform's custom (client-side) control: the bank POS or scanner behind it gets the data set on it; its answer comes back as a custom event.
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;

public class CustomControl extends Control {

    /** The request the device holds, null when none is in flight. */
    public Object getData() {
        return state().get("data");
    }

    /** Hands a request to the device (shown under the control's "data"); null clears it. */
    public void setData(Object data) {
        state().put("data", data);
    }

    /**
     * The device's answer to the request it holds: the event given, else "getRequestDataBy" and the bank of the
     * request's method name (HTTPABCInterFace: ABC); the answer given, else "not paid" (code -1). Never takes money.
     */
    public CustomEventArgs answer(String eventName, Object answer) {
        String event = eventName;
        if (event == null) {
            String method = getData() == null ? "" : JSON.parseObject(getData().toString()).getString("methodname");
            event = "getRequestDataBy" + (method == null ? "" : method.replace("HTTP", "").replace("InterFace", ""));
        }
        Object args = answer;
        if (args == null) {
            JSONObject notPaid = new JSONObject(true);
            notPaid.put("code", "-1");
            notPaid.put("msg", "not paid");
            notPaid.put("data", new JSONObject(true));
            args = notPaid;
        }
        return new CustomEventArgs(this, key, event, args instanceof String ? (String) args : JSON.toJSONString(args));
    }
}

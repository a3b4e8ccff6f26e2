// Stand-in for the host platform's weixinqy message channel: sends nothing out, lists the message in the run result.
package kd.bos.workflow.engine.msg.handler;

import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;

public class WeixinqyServiceHandler extends AbstractMessageServiceHandler {

    @Override
    protected String channel() {
        return "weixinqy";
    }
}

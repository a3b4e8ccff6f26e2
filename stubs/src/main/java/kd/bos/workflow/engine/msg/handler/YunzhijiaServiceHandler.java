// Stand-in for the host platform's yunzhijia message channel: sends nothing out, lists the message in the run result.
package kd.bos.workflow.engine.msg.handler;

import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;

public class YunzhijiaServiceHandler extends AbstractMessageServiceHandler {

    @Override
    protected String channel() {
        return "yunzhijia";
    }
}

// Stand-in for the host platform's message channel handler: it sends nothing out; each message is listed under the run result's "sentMessages".
package kd.bos.workflow.engine.msg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public abstract class AbstractMessageServiceHandler {

    /** The channel's name in the list of sent messages. */
    protected abstract String channel();

    @SuppressWarnings("unchecked")
    public void sendMessage(MessageContext context, MessageInfo message) {
        Map<String, Object> sent = new LinkedHashMap<>();
        sent.put("channel", channel());
        sent.put("notifyType", message.getNotifyType());
        sent.put("userIds", message.getUserIds());
        sent.put("title", message.getMessageTitle() == null ? null : message.getMessageTitle().getLocaleValue());
        sent.put("content", message.getMessageContent() == null ? null : message.getMessageContent().getLocaleValue());
        ((List<Object>) host.Result.get().extra.computeIfAbsent("sentMessages", k -> new ArrayList<>())).add(sent);
    }
}

// Stand-in for the host platform's context of a message being sent; the callers set nothing on it.
package kd.bos.workflow.engine.msg.ctx;

public class MessageContext {
}

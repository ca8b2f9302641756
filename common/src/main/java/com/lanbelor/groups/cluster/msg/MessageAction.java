package com.lanbelor.groups.cluster.msg;

import com.lanbelor.groups.cluster.handler.HandlerBase;

import java.io.Serializable;

/**
 * One kind of message of a handler. Created on every member with the same handler type and name,
 * it registers itself on its handler; the message carries the names, and the receiver runs its own
 * action's call-back.
 */
public class MessageAction implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String handlerType;
	private final String actionStr;
	private final int flags;
	private transient HandlerBase handler;
	private transient MessageCallBack callBack;

	/**
	 * @param flags JGroups message flags the action's messages are sent with (1 out of band, 2
	 *        not bundled)
	 */
	public MessageAction(HandlerBase handler, String actionStr, int flags, MessageCallBack callBack) {
		this.handler = handler;
		this.handlerType = handler == null ? null : handler.getHandlerType();
		this.actionStr = actionStr;
		this.flags = flags;
		this.callBack = callBack;
		if (handler != null)
			handler.addAction(this);
	}

	public String getActionStr() {
		return actionStr;
	}

	public String getHandlerType() {
		return handlerType;
	}

	public int getFlags() {
		return flags;
	}

	public HandlerBase getHandler() {
		return handler;
	}

	public MessageCallBack getCallBack() {
		return callBack;
	}

	public String toString() {
		return handlerType + "/" + actionStr;
	}
}

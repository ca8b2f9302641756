package com.lanbelor.groups.cluster.handler;

import com.lanbelor.groups.cluster.msg.MessageAction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A set of message actions under one handler type. Registered in the HandlerRegistry, it receives
 * the group messages whose header names its type.
 */
public class HandlerBase {

	private final String handlerType;
	private final Map<String, MessageAction> actions = new ConcurrentHashMap<String, MessageAction>();

	public HandlerBase(String handlerType) {
		this.handlerType = handlerType;
	}

	public void addAction(MessageAction action) {
		actions.put(action.getActionStr(), action);
	}

	public MessageAction getAction(String actionStr) {
		return actionStr == null ? null : actions.get(actionStr);
	}

	public String getHandlerType() {
		return handlerType;
	}

	public String toString() {
		return "Handler '" + handlerType + "' " + actions.keySet();
	}
}

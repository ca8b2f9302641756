package com.lanbelor.groups.cluster.handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/** The handlers of this process, by handler type. */
public class HandlerRegistry {

	private static final Logger logger = Logger.getLogger(HandlerRegistry.class);
	private static final HandlerRegistry instance = new HandlerRegistry();

	private final Map<String, HandlerBase> handlers = new ConcurrentHashMap<String, HandlerBase>();

	public static HandlerRegistry getInstance() {
		return instance;
	}

	/** A handler registered again under the same type replaces the earlier one. */
	public void registerHandler(HandlerBase handler) throws Exception {
		if (handler == null || handler.getHandlerType() == null)
			throw new Exception("HandlerRegistry: handler or handler type is null");
		if (handlers.put(handler.getHandlerType(), handler) != null)
			logger.info("registerHandler: replaced handler " + handler.getHandlerType());
	}

	public HandlerBase getHandler(String handlerType) {
		return handlerType == null ? null : handlers.get(handlerType);
	}

	/** The registered handler of the type, registered first when there is none. */
	public synchronized HandlerBase getOrRegisterHandler(String handlerType) {
		HandlerBase h = handlers.get(handlerType);
		if (h == null) {
			h = new HandlerBase(handlerType);
			handlers.put(handlerType, h);
		}
		return h;
	}
}

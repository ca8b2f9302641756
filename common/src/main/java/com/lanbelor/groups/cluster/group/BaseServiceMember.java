package com.lanbelor.groups.cluster.group;

import com.lanbelor.groups.cluster.handler.HandlerBase;
import com.lanbelor.groups.cluster.handler.HandlerRegistry;
import com.lanbelor.groups.cluster.msg.MessageAction;
import com.lanbelor.groups.cluster.msg.MessageCallBack;
import com.lanbelor.groups.cluster.msg.MessageCast;
import com.lanbelor.groups.cluster.msg.MessageHeader;
import com.lanbelor.groups.cluster.msg.MessageRsp;
import com.lanbelor.groups.cluster.msg.SMessage;
import com.lanbelor.groups.util.GroupUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.PhysicalAddress;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;

/**
 * A service (type and instance) in a group. Its start, stop and notifications are told to the
 * members of the same service type on the other processes, through the service handler (handler
 * type = service type), where the service's own message actions are registered too.
 */
public abstract class BaseServiceMember extends BaseGroupMember {

	private static final Logger logger = Logger.getLogger(BaseServiceMember.class);

	static final String ACTION_START = "serviceStart";
	static final String ACTION_STOP = "serviceStop";
	static final String ACTION_NOTIFICATION = "serviceNotification";

	private final MessageCast serviceCast = new MessageCast(2, 10000);
	private final String serviceType;
	private final String serviceInstance;
	private final HandlerBase serviceHandler;

	public BaseServiceMember(String[] groupCfgs, String serviceType, String serviceInstance) throws Exception {
		super(groupCfgs);
		this.serviceType = serviceType;
		this.serviceInstance = serviceInstance;
		this.serviceHandler = HandlerRegistry.getInstance().getOrRegisterHandler(serviceType);
		synchronized (serviceHandler) {
			if (serviceHandler.getAction(ACTION_START) == null) {
				MessageCallBack cb = new ServiceCallBack();
				new MessageAction(serviceHandler, ACTION_START, 0, cb);
				new MessageAction(serviceHandler, ACTION_STOP, 0, cb);
				new MessageAction(serviceHandler, ACTION_NOTIFICATION, 0, cb);
			}
		}
	}

	/** Joins the group and tells the other members that this service started. */
	public void serviceStart() throws Exception {
		init();
		tellService(ACTION_START, null);
		logger.info("serviceStart: " + serviceType + "/" + serviceInstance + " in " + getGroup());
	}

	/** Tells the other members that this service stops, and leaves the group. */
	public void serviceStop() throws Exception {
		try {
			tellService(ACTION_STOP, null);
		} finally {
			leave();
		}
		logger.info("serviceStop: " + serviceType + "/" + serviceInstance);
	}

	/** Hands a value to serviceNotification of the other members of this service type. */
	public RspList notifyService(Serializable value) throws Exception {
		return tellService(ACTION_NOTIFICATION, value);
	}

	private RspList tellService(String action, Serializable value) throws Exception {
		Group g = getGroup();
		if (g == null)
			return null;
		SMessage msg = GroupUtil.emptyMsg(serviceHandler.getAction(action));
		msg.getHeaderRef().setValue(new Serializable[] { serviceType, serviceInstance, value });
		return g.sendMsg(g.getForeignMembers(), msg, serviceCast);
	}

	/**
	 * Sends the action to the members and waits for their answers.
	 * 
	 * @throws Exception when a member answers with an error or not in time
	 */
	public RspList processMessage(Vector<Address> dst, MessageAction action, Object value, byte[] buffer,
	        int timeoutMillis) throws Exception {
		SMessage msg = GroupUtil.emptyMsg(action);
		msg.getHeaderRef().setValue(value);
		msg.setBuffer(buffer);
		RspList rsp = getGroup().sendMsg(dst, msg, new MessageCast(2, timeoutMillis));
		ArrayList<Rsp> errors = GroupUtil.splitRspList(rsp, false);
		if (!errors.isEmpty())
			throw new Exception("processMessage " + action + " failed: " + errors);
		return rsp;
	}

	public HandlerBase getGroupServiceHandler() {
		return serviceHandler;
	}

	public String getServiceType() {
		return serviceType;
	}

	public String getServiceInstance() {
		return serviceInstance;
	}

	/** Takes the sessions of the other members; services that keep sessions override it. */
	public void syncAllSessions() throws Exception {
	}

	public abstract void serviceStart(Group group, Address addr, String serviceType, String serviceInstance,
	        MessageHeader header, Message msg);

	public abstract void serviceStop(Group group, Address addr, PhysicalAddress phAddr, String serviceType,
	        String serviceInstance, MessageHeader header, Message msg);

	public abstract void serviceNotification(Group group, Address addr, PhysicalAddress phAddr, String serviceType,
	        String serviceInstance, MessageHeader header, Message msg) throws Exception;

	/** Hands a service message to the members of its service type in the receiving group. */
	private static class ServiceCallBack implements MessageCallBack {

		public MessageRsp receiveMsg(Group group, MessageHeader header, Message msg) throws Exception {
			Object[] v = (Object[]) header.getValue();
			String type = (String) v[0];
			String instance = (String) v[1];
			String action = header.getAction().getActionStr();
			PhysicalAddress phAddr = group.getPhysicalAddress(msg.getSrc());
			for (BaseGroupMember m : group.getGroupMembers()) {
				if (!(m instanceof BaseServiceMember) || !type.equals(((BaseServiceMember) m).serviceType))
					continue;
				BaseServiceMember s = (BaseServiceMember) m;
				if (ACTION_START.equals(action))
					s.serviceStart(group, msg.getSrc(), type, instance, header, msg);
				else if (ACTION_STOP.equals(action))
					s.serviceStop(group, msg.getSrc(), phAddr, type, instance, header, msg);
				else
					s.serviceNotification(group, msg.getSrc(), phAddr, type, instance, header, msg);
			}
			return new MessageRsp(new MessageHeader(header.getAction()), Boolean.TRUE);
		}

		public MessageRsp errorReceiveMsg(Group group, Message msg, Throwable th) throws Exception {
			return GroupUtil.errorRsp(GroupUtil.headerFromMsg(msg).getAction(), th);
		}

		public RspList errorSendMsg(Vector<Address> dst, Group group, SMessage msg) throws Exception {
			return null;
		}
	}
}

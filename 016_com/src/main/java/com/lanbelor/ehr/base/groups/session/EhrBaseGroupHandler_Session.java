/*
 * Sends the id of an ended session to the other cluster members as a serialized GroupSessionData,
 * and logs the session table for diagnosis. broadcastSessionDestroy takes the group from the
 * application's group member, so that member must be set up before the call. The callback object
 * bound to the action is what handles the message on arrival.
 */
package com.lanbelor.ehr.base.groups.session;

import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.groups.cluster.group.Group;
import com.lanbelor.groups.cluster.handler.HandlerBase;
import com.lanbelor.groups.cluster.msg.MessageAction;
import com.lanbelor.groups.cluster.msg.MessageCast;
import com.lanbelor.groups.cluster.msg.SMessage;
import com.lanbelor.groups.util.GroupUtil;
import com.lanbelor.groups.util.ObjSerializer;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jgroups.util.RspList;

/**
 * Cluster handler that tells the other members of the EHR application when a session is
 * destroyed.
 */
public class EhrBaseGroupHandler_Session extends HandlerBase {

	private final static Logger logger = Logger.getLogger(EhrBaseGroupHandler_Session.class);

	private MessageCast defaultActionCast = new MessageCast(2, 20000);

	private MessageAction broadcastSessionDestroy = new MessageAction(this, "broadcastSessionDestroy", 3, new MessageCallBack_BroadcastSessionDestroy());

	public EhrBaseGroupHandler_Session(String handlerType) {
		super(handlerType);
	}

	public void broadcastSessionDestroy(EhrSessionBase session) throws Exception {
		// Without a cluster the call returns at once, so callers need not check for one first.
		if (!EhrApplication.getInstance().getGroupMember().isClusterUsed()) {
			logger.debug("broadcastSessionDestroy: no cluster-environment -> call ignored");
			return;
		}
		SMessage msg = GroupUtil.emptyMsg(broadcastSessionDestroy);
		// Only the session id travels, wrapped in GroupSessionData, never the session object
		// itself.
		msg.setBuffer(ObjSerializer.instnace().toByteArr(new GroupSessionData(session.getSessionId()), 0));
		Group group = EhrApplication.getInstance().getGroupMember().getGroup();
		// send to all (except of myself)
		RspList rspList = group.sendMsg(GroupUtil.onlyForeignMembers(group), msg, defaultActionCast);
		// The response list is logged twice: once for the members that answered successfully and
		// once for those that did not.
		logger.info("broadcastSessionDestroy: success RspList: " + GroupUtil.splitRspList(rspList, true));
		logger.info("broadcastSessionDestroy: error RspList: " + GroupUtil.splitRspList(rspList, false));
	}

	/** Logs the sessions of the application. */
	public static void dumpSessions(String msg) {
		HashMap<String, EhrSessionBase> sessions = EhrApplication.getInstance().getEhrSessions();
		// Locks the sessions map, the same lock the invalidation job holds while it scans it, so
		// the size and the keys are read together.
		synchronized (sessions) {
			logger.info("dumpSessions " + msg + ": " + sessions.size() + " " + sessions.keySet());
		}
	}
}

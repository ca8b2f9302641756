/*
 * Handles a group message that asks this node to destroy one session. The message buffer is
 * deserialized into GroupSessionData, and the session it names is destroyed through the
 * EhrApplication singleton, with the session list dumped before and after. A reply is then
 * returned that lists this node's channel address. A receive error becomes an error response that
 * keeps the incoming header's action, while a send error is only logged and yields null.
 */
package com.lanbelor.ehr.base.groups.session;

import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.groups.cluster.group.Group;
import com.lanbelor.groups.cluster.msg.MessageCallBack;
import com.lanbelor.groups.cluster.msg.MessageHeader;
import com.lanbelor.groups.cluster.msg.MessageRsp;
import com.lanbelor.groups.cluster.msg.SMessage;
import com.lanbelor.groups.util.GroupUtil;
import com.lanbelor.groups.util.ObjSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.util.RspList;

public class MessageCallBack_BroadcastSessionDestroy implements MessageCallBack {

	private static final Logger	logger				= Logger.getLogger(MessageCallBack_BroadcastSessionDestroy.class.getName());

	
	@Override
	public MessageRsp receiveMsg(Group group, MessageHeader header, Message msg) throws Exception {
		logger.info("receiveMsg: from: " + msg.getSrc());
		logger.info("receiveMsg: header: " + header);
		// Deserializes the whole buffer from offset 0; a wrong payload type fails the cast and
		// throws out of receiveMsg.
		GroupSessionData gsd = (GroupSessionData) ObjSerializer.instnace().fromByteArr(msg.getBuffer(), 0);
		logger.info("receiveMsg: groupSessionData= " + gsd);
		
		_process(gsd);
		
		ArrayList<String> someRspObj = new ArrayList<String>();
		someRspObj.add("rspVal1 from " + group.getChannel().getAddressAsString());
		someRspObj.add("rspVal2");

		// The reply header copies the incoming action; the payload is a two-element string list
		// whose first entry names this node's channel address.
		return new MessageRsp(new MessageHeader(header.getAction()), someRspObj);
	}

	
	@Override
	public MessageRsp errorReceiveMsg(Group group, Message msg, Throwable th) throws Exception {
		logger.error("errorReceiveMsg: !!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		return GroupUtil.errorRsp(GroupUtil.headerFromMsg(msg).getAction(), th);
	}

	
	@Override
	public RspList errorSendMsg(Vector<Address> dst, Group group, SMessage msg) throws Exception {
		logger.error("errorSendMsg: !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		// A failed send returns no response list at all, not an empty one.
		return null; // ignore
	}
	
	
	/**
	 * Destroys the local session named in the received group session data.
	 * 
	 * @param gsd
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws EhrException
	 */
	private void _process(GroupSessionData gsd) throws IOException, ClassNotFoundException, EhrException {
		
		// The dumps bracket the destroy call, so the log shows the session list with and without
		// the removed session.
		EhrBaseGroupHandler_Session.dumpSessions("before");
		
		EhrApplication.getInstance().destroyEhrSession(gsd.getSessionId(), false, false);
		
		EhrBaseGroupHandler_Session.dumpSessions("after");
	}

}

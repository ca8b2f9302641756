package com.lanbelor.groups.cluster.msg;

import com.lanbelor.groups.cluster.group.Group;

import java.util.Vector;

import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.util.RspList;

/**
 * What a member does with a message of one action: receiveMsg runs on each receiving member and
 * its answer goes back to the sender; errorReceiveMsg answers when receiveMsg threw;
 * errorSendMsg is asked when sending failed (null: the failure goes to the sender's caller).
 */
public interface MessageCallBack {

	MessageRsp receiveMsg(Group group, MessageHeader header, Message msg) throws Exception;

	MessageRsp errorReceiveMsg(Group group, Message msg, Throwable th) throws Exception;

	RspList errorSendMsg(Vector<Address> dst, Group group, SMessage msg) throws Exception;
}

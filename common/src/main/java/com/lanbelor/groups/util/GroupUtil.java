/*
 * Provides static helpers around Group messaging. They build an empty message for an action, read
 * the MessageHeader back out of a received JGroups message, build error answers and sort answers
 * into ok and error, and wrap addresses in the vectors that Group.sendMsg takes.
 */
package com.lanbelor.groups.util;

import com.lanbelor.groups.cluster.group.Group;
import com.lanbelor.groups.cluster.msg.MessageAction;
import com.lanbelor.groups.cluster.msg.MessageHeader;
import com.lanbelor.groups.cluster.msg.MessageRsp;
import com.lanbelor.groups.cluster.msg.SMessage;

import java.util.ArrayList;
import java.util.Vector;

import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;

public class GroupUtil {

	public static SMessage emptyMsg(MessageAction action) throws Exception {
		return new SMessage(new MessageHeader(action));
	}

	public static MessageHeader headerFromMsg(Message msg) throws Exception {
		// SMessage.toMessage stores the Java-serialized MessageHeader under HDR_ID; a message
		// without that header is rejected.
		SMessage.Hdr hdr = (SMessage.Hdr) msg.getHeader(SMessage.HDR_ID);
		if (hdr == null)
			throw new Exception("GroupUtil.headerFromMsg: message without MessageHeader from " + msg.getSrc());
		return (MessageHeader) ObjSerializer.instnace().fromByteArr(hdr.getData(), ObjSerializer.SERIALIZER_JAVA);
	}

	/** An answer telling the sender that the action failed on this member. */
	public static MessageRsp errorRsp(MessageAction action, Throwable th) {
		MessageHeader header = new MessageHeader(action);
		// String.valueOf gives "null" for a null throwable, so the error text is never null and
		// the answer always counts as an error.
		header.setError(String.valueOf(th));
		return new MessageRsp(header, null);
	}

	/** Not received, suspected, unreachable, an exception or an error answer. */
	public static boolean isErrorRsp(Rsp rsp) {
		return getErrorStr(rsp) != null;
	}

	/** @return the error of the answer, or null when it is no error */
	public static String getErrorStr(Rsp rsp) {
		if (rsp == null)
			return "no response";
		// An exception, suspicion, unreachability or a missing answer is checked first. After
		// that, a received value that is not a MessageRsp, or a MessageRsp whose error is null,
		// counts as ok.
		if (rsp.hasException())
			return String.valueOf(rsp.getException());
		if (rsp.wasSuspected())
			return "member suspected: " + rsp.getSender();
		if (rsp.wasUnreachable())
			return "member unreachable: " + rsp.getSender();
		if (!rsp.wasReceived())
			return "no response from " + rsp.getSender();
		if (rsp.getValue() instanceof MessageRsp)
			return ((MessageRsp) rsp.getValue()).getHeader().getError();
		return null;
	}

	/** @return the answers that are no errors (ok) or the error answers (!ok) */
	@SuppressWarnings("rawtypes")
	public static ArrayList<Rsp> splitRspList(RspList rspList, boolean ok) {
		ArrayList<Rsp> list = new ArrayList<Rsp>();
		if (rspList != null)
			for (Object o : rspList.values())
				if (isErrorRsp((Rsp) o) != ok)
					list.add((Rsp) o);
		return list;
	}

	public static ArrayList<Address> listRspAddresses(RspList<?> rspList, boolean ok) {
		ArrayList<Address> list = new ArrayList<Address>();
		for (Rsp<?> rsp : splitRspList(rspList, ok))
			list.add(rsp.getSender());
		return list;
	}

	public static Vector<Address> onlyForeignMembers(Group group) {
		return group.getForeignMembers();
	}

	public static Vector<Address> addressInVec(Address addr) {
		Vector<Address> v = new Vector<Address>();
		v.add(addr);
		return v;
	}

	public static Vector<Address> coordinatorInVec(Group group) {
		// When there is no view yet, getCoordinator returns null, so the vector holds a single
		// null.
		return addressInVec(group.getCoordinator());
	}
}

/*
 * Carries the answer object together with a MessageHeader, whose error text marks a failed action;
 * it is Serializable so it can travel back to the sender.
 */
package com.lanbelor.groups.cluster.msg;

import java.io.Serializable;

/** Answer of a member to a group message. */
public class MessageRsp implements Serializable {

	private static final long serialVersionUID = 1L;

	private final MessageHeader header;
	private final Object rspObj;

	public MessageRsp(MessageHeader header, Object rspObj) {
		this.header = header;
		this.rspObj = rspObj;
	}

	public MessageHeader getHeader() {
		return header;
	}

	public Object getRspObj() {
		return rspObj;
	}

	public String toString() {
		return "MessageRsp[" + header + ", " + rspObj + "]";
	}
}

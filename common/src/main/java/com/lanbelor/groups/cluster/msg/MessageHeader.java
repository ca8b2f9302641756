package com.lanbelor.groups.cluster.msg;

import com.lanbelor.groups.util.ObjSerializer;

import java.io.Serializable;

/**
 * Header of a group message or answer: the action, a small value, the serializer of the message
 * bytes, and on an error answer the error text.
 */
public class MessageHeader implements Serializable {

	private static final long serialVersionUID = 1L;

	private final MessageAction action;
	private Object value = null;
	private int usedSerializer = ObjSerializer.SERIALIZER_JAVA;
	private String error = null;

	public MessageHeader(MessageAction action) {
		this.action = action;
	}

	public MessageAction getAction() {
		return action;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public int getUsedSerializer() {
		return usedSerializer;
	}

	public void setUsedSerializer(int usedSerializer) {
		this.usedSerializer = usedSerializer;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String toString() {
		return "MessageHeader[" + action + ", value=" + value + ", serializer=" + usedSerializer
		        + (error == null ? "" : ", error=" + error) + "]";
	}
}

package com.lanbelor.groups.cluster.msg;

import org.jgroups.blocks.RequestOptions;
import org.jgroups.blocks.ResponseMode;

/**
 * How a message waits for answers: mode 1 the first answer, 2 all answers, 3 a majority, 6 none;
 * timeout in milliseconds.
 */
public class MessageCast {

	private final int mode;
	private final long timeout;

	public MessageCast(int mode, long timeout) {
		this.mode = mode;
		this.timeout = timeout;
	}

	public int getMode() {
		return mode;
	}

	public long getTimeout() {
		return timeout;
	}

	public RequestOptions toRequestOptions() {
		ResponseMode rm;
		switch (mode) {
		case 1:
			rm = ResponseMode.GET_FIRST;
			break;
		case 3:
			rm = ResponseMode.GET_MAJORITY;
			break;
		case 6:
			rm = ResponseMode.GET_NONE;
			break;
		default:
			rm = ResponseMode.GET_ALL;
		}
		return new RequestOptions(rm, timeout);
	}
}

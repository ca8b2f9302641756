package com.melvitro.forward.main;

import com.melvitro.archive.config.device.DcmDeviceCfg;

/**
 * A forward group that failed: when, at which retry, and so when it is tried again, after the
 * seconds of the forward manager's retry time line for the retry (the last for later retries).
 */
public class ErrorGroupInfo {

	private final int actRetry;
	private final long lastError;

	public ErrorGroupInfo(int actRetry, long lastError) {
		this.actRetry = actRetry;
		this.lastError = lastError;
	}

	public int getActRetry() { return actRetry; }

	public long getLastError() { return lastError; }

	public long getNextRetry() {
		int[] timeLine = DcmDeviceCfg.getInstance().getForwardManagerErrorTimeLine();
		if (timeLine == null || timeLine.length == 0)
			return lastError;
		return lastError + timeLine[Math.min(Math.max(actRetry, 0), timeLine.length - 1)] * 1000L;
	}
}

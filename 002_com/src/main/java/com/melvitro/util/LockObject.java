package com.melvitro.util;

/**
 * A wait that ends when its wait time is over (auto released) or when another thread releases
 * it, whichever comes first.
 */
public class LockObject {

	private final String name;
	private long waitTime = 1000;
	private boolean released;
	private boolean autoReleased;

	public LockObject(String name) {
		this.name = name;
	}

	public synchronized void setWaitTime(long waitTime) {
		this.waitTime = waitTime;
	}

	public synchronized void lockAndWait() throws InterruptedException {
		long end = System.currentTimeMillis() + waitTime;
		released = false;
		for (long left = waitTime; !released && left > 0; left = end - System.currentTimeMillis())
			wait(left);
		autoReleased = !released;
		released = false;
	}

	/** @return whether the last wait ended because its time was over */
	public synchronized boolean isAutoReleased() {
		return autoReleased;
	}

	public synchronized void releaseLock() {
		released = true;
		notifyAll();
	}

	public String toString() { return name; }
}

/*
 * Process-wide singleton, created eagerly, that holds the forward manager retry count; the count
 * stays 0 until the setter is called.
 */
package com.melvitro.archive.config;

/**
 * Settings the archive shares with the forward senders.
 */
public class ArchiveSharedDeviceCfg {

	private static final ArchiveSharedDeviceCfg instance = new ArchiveSharedDeviceCfg();

	private int forwardManagerRetryCnt;

	public static ArchiveSharedDeviceCfg getInstance() { return instance; }

	public int getForwardManagerRetryCnt() { return forwardManagerRetryCnt; }
	public void setForwardManagerRetryCnt(int forwardManagerRetryCnt) { this.forwardManagerRetryCnt = forwardManagerRetryCnt; }
}

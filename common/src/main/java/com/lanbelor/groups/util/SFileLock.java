package com.lanbelor.groups.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Lock on a file shared by the processes of a cluster (e.g. in a directory they all reach). The
 * holding thread may lock again; the file lock is released when it has released as often as it
 * locked.
 */
public class SFileLock {

	private static final Logger logger = Logger.getLogger(SFileLock.class);

	private final File file;
	private final String name;
	private final ReentrantLock threadLock = new ReentrantLock();
	private RandomAccessFile raf = null;
	private FileLock fileLock = null;

	public SFileLock(File file, String name) {
		this.file = file;
		this.name = name;
	}

	/** Waits until this thread holds the lock. */
	public void lockFile() throws Exception {
		threadLock.lock();
		if (threadLock.getHoldCount() > 1)
			return;
		try {
			fileLock = open().getChannel().lock();
		} catch (Exception e) {
			closeFile();
			threadLock.unlock();
			throw e;
		}
	}

	/**
	 * Takes the lock without waiting; fails when another process holds it.
	 */
	public void tryLockFileForced() throws Exception {
		if (!threadLock.tryLock())
			throw new Exception("SFileLock '" + name + "' is held by another thread: " + file);
		if (threadLock.getHoldCount() > 1)
			return;
		try {
			fileLock = open().getChannel().tryLock();
		} catch (Exception e) {
			fileLock = null;
		}
		if (fileLock == null) {
			closeFile();
			threadLock.unlock();
			throw new Exception("SFileLock '" + name + "' is held by another process: " + file);
		}
	}

	/** Replaces the content of the locked file. */
	public void writeFile(byte[] data) throws Exception {
		if (!threadLock.isHeldByCurrentThread() || raf == null)
			throw new Exception("SFileLock '" + name + "' not held: " + file);
		raf.getChannel().truncate(0);
		raf.getChannel().write(ByteBuffer.wrap(data), 0);
	}

	public void releaseFileLock() throws IOException {
		releaseFileLock(false);
	}

	/**
	 * @param deleteFile delete the lock file when the last hold is released
	 */
	public void releaseFileLock(boolean deleteFile) throws IOException {
		if (!threadLock.isHeldByCurrentThread()) {
			logger.warn("SFileLock '" + name + "' released by a thread that does not hold it: " + file);
			return;
		}
		try {
			if (threadLock.getHoldCount() == 1) {
				if (fileLock != null)
					fileLock.release();
				fileLock = null;
				closeFile();
				if (deleteFile)
					file.delete();
			}
		} finally {
			threadLock.unlock();
		}
	}

	public File getFile() {
		return file;
	}

	private RandomAccessFile open() throws Exception {
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		raf = new RandomAccessFile(file, "rw");
		return raf;
	}

	private void closeFile() {
		try {
			if (raf != null)
				raf.close();
		} catch (Exception e) {
			logger.warn("SFileLock '" + name + "' close: " + e);
		}
		raf = null;
	}

	public String toString() {
		return "SFileLock '" + name + "' " + file;
	}
}

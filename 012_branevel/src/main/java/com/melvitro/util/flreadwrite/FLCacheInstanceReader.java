package com.melvitro.util.flreadwrite;

import java.io.File;

/**
 * Reads an instance file, where FLCacheInstanceWriter.syncForRead finds it.
 */
public abstract class FLCacheInstanceReader {

	public abstract Object read(File f) throws Exception;
}

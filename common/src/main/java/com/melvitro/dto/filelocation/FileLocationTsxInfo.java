package com.melvitro.dto.filelocation;

import java.util.HashMap;
import java.util.Vector;

/**
 * The SOP classes held in a file location, each with the transfer syntaxes of its files.
 */
public class FileLocationTsxInfo {

	private final HashMap<String, Vector<String>> mapClassUids = new HashMap<String, Vector<String>>();

	public synchronized void addTsx(String cuid, String tsx) {
		Vector<String> tsxs = mapClassUids.get(cuid);
		if (tsxs == null)
			mapClassUids.put(cuid, tsxs = new Vector<String>());
		if (!tsxs.contains(tsx))
			tsxs.add(tsx);
	}

	/** @return the transfer syntaxes (Vector) by SOP class UID */
	public HashMap<String, Vector<String>> getMapClassUids() {
		return mapClassUids;
	}

	public String toString() { return mapClassUids.toString(); }
}

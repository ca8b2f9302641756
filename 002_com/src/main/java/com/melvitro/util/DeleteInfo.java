package com.melvitro.util;

import java.util.ArrayList;

/**
 * What a delete left behind: the files and folders that could not be deleted.
 */
public class DeleteInfo {

	private final ArrayList undeletableFiles = new ArrayList();

	public ArrayList getUndeletableFiles() { return undeletableFiles; }
}

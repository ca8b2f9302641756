/*
 * Immutable pairing of a folder with a document list; both references are stored exactly as
 * passed, so a null stays null and later changes to the list show through.
 */
package com.lanbelor.xds.query.metadata;

import java.util.List;

/**
 * Answer of GetFolderAndContents: the folder and its documents (DocumentItem elements).
 */
public class FolderContent
{
	private FolderItem folder = null;
	/**
	 * The list is raw, so callers must cast its elements, and nothing here checks that they are
	 * DocumentItem objects.
	 */
	@SuppressWarnings("rawtypes")
	private List documents = null;

	@SuppressWarnings("rawtypes")
	public FolderContent(FolderItem folder, List documents)
	{
		this.folder = folder;
		this.documents = documents;
	}

	public FolderItem getFolder() { return folder; }

	@SuppressWarnings("rawtypes")
	public List getDocuments() { return documents; }
}

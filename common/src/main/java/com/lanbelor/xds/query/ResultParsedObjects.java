package com.lanbelor.xds.query;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The registry objects of a registry answer or submission, sorted by kind, before they are
 * turned into items.
 */
public class ResultParsedObjects
{
	List<Element> extrinsicObjects = new ArrayList<Element>();
	List<Element> submissionSets = new ArrayList<Element>();
	List<Element> folders = new ArrayList<Element>();
	List<Element> associations = new ArrayList<Element>();
	List<Element> objectRefs = new ArrayList<Element>();

	public List<Element> getExtrinsicObjects() { return extrinsicObjects; }
	public List<Element> getSubmissionSets() { return submissionSets; }
	public List<Element> getFolders() { return folders; }
	public List<Element> getAssociations() { return associations; }
	public List<Element> getObjectRefs() { return objectRefs; }
}

package com.melvitro.dto.base;

import java.util.ArrayList;

/** The file locations an instance can be read from, in the order they are to be tried. */
public class FLTsxInstanceList {

	private final ArrayList<FLTsxInstanceListItem> locationList = new ArrayList<FLTsxInstanceListItem>();

	public void addLocation(FLTsxInstanceListItem item) { locationList.add(item); }

	public ArrayList getLocationList() { return locationList; }

	public FLTsxInstanceListItem getLocation(int i) { return locationList.get(i); }

	public String toString() { return locationList.toString(); }
}

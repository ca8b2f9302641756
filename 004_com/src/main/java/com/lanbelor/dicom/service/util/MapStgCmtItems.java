package com.lanbelor.dicom.service.util;

import com.lanbelor.dicom.service.scu.stgcmt.StgCmtItem;

import java.util.HashMap;

/**
 * The instances of one storage commitment request, by SOP Instance UID.
 */
public class MapStgCmtItems extends HashMap<String, StgCmtItem>
{
	private static final long serialVersionUID = 1L;
}

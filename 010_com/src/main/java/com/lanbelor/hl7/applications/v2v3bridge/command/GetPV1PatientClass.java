/*
 * Reads the patient class from PV1-2 (first repetition, first component and subcomponent) of the
 * first PV1 segment, and returns null when the value is empty or when reading it throws.
 */
package com.lanbelor.hl7.applications.v2v3bridge.command;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.melvitro.archive.log.ArchiveLogMessage;

public class GetPV1PatientClass {

	private Message _message=null;
	private ArchiveLogMessage _logMessage = null;
	
	public GetPV1PatientClass(Message message, ArchiveLogMessage logMessage){
		_message=message;
		_logMessage=logMessage;
	}
	
	public String execute(){
	    String clazz=null;
		SegmentFinder finder = new SegmentFinder(_message);
    
	    try {
	      Segment pv1 = finder.findSegment("PV1", 0);
	      // Only a non-empty value is kept, so an empty string is treated like an absent one and
	      // null is returned.
	      if (Terser.get(pv1, 2, 0, 1, 1) != null && Terser.get(pv1, 2, 0, 1, 1).length() > 0)
	      {
	    	  clazz=Terser.get(pv1, 2, 0, 1, 1);
	    	  _logMessage.addFine("Found Patient Class in PV1-2:" + clazz);
	      }
	      return clazz;

	    } catch (Exception e) {
	      return null;
	    }
	}
}

/*
 * Completes a patient identifier's partial domain by matching it against the device's configured
 * source domains, each parsed from its HL7 string into a PatientID. The matched configured entry
 * is returned as is; no match, or any exception, gives null, and an exception is also logged as a
 * warning.
 */
package com.lanbelor.hl7.applications.v2v3bridge.command;

import com.lanbelor.hl7.server.v2v3bridge.DeviceConfiguration;
import com.melvitro.archive.log.ArchiveLogMessage;

public class CompleteIdentityDomain {
	private PatientID _incompletedomain=null;
	private ArchiveLogMessage _logMessage = null;
	private DeviceConfiguration _deviceConfig=null; 
	
	public CompleteIdentityDomain(PatientID incompletedomain, ArchiveLogMessage logMessage, DeviceConfiguration deviceConfig){
		_incompletedomain=incompletedomain;
		_logMessage=logMessage;
		_deviceConfig=deviceConfig;
				
	}
	
	public PatientID execute(){
		PatientID completedomain=null;
		boolean found=false;

		try{
			   // There is no break, so if several entries match, the last one is returned.
			   for (String source : _deviceConfig.getSourceDomains()){
				   PatientID configureddomain=new PatientID();
				   configureddomain.fromHL7String(source);
				   
				 //If we have the root or Assigning Auth Name
				   if (configureddomain.getRoot()!=null && configureddomain.getRoot().equals(_incompletedomain.getRoot()) && configureddomain.getDomainUniversalIdType()!=null && configureddomain.getDomainUniversalIdType().equals(_incompletedomain.getDomainUniversalIdType()) 
					   ||   configureddomain.getAssigningAuthorityName()!=null && configureddomain.getAssigningAuthorityName().equals(_incompletedomain.getAssigningAuthorityName())){
							// An entry matches on equal root plus equal universal ID type, or on
							// equal assigning authority name alone, because && binds before ||; a
							// null on the entry's side never matches.
							completedomain=configureddomain;
							found=true;
				   } //EndIF
			  } //EndFor
			   
			   if (!found) {return null;}
			   return completedomain;
			}catch (Exception e){
				  _logMessage.addWarn("[PIX] CompleteIdentityDomain: Error ", e);
				  return null;
			}			
 	}
	
}

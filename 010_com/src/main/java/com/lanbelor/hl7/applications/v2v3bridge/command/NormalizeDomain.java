/*
 * Normalizes the domain of a patient identifier, changing and returning the same PatientID object.
 * The branch taken depends on which of assigning authority name and root are set. With neither, a
 * default domain is looked up from the sender in MSH-3. With exactly one, the gap is filled
 * through CompleteIdentityDomain. With both, CheckIfDomainIsKnown must accept the domain. A
 * missing universal ID type or an unresolved domain raises WrongDomainException, but a missing
 * sender default only logs a warning.
 */
package com.lanbelor.hl7.applications.v2v3bridge.command;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7.server.v2v3bridge.DeviceConfiguration;
import com.melvitro.archive.log.ArchiveLogMessage;

public class NormalizeDomain {
	
	private Message _message=null;
	private PatientID _id=null;
	private ArchiveLogMessage _logMessage = null;
	private DeviceConfiguration _deviceConfig=null;

	public NormalizeDomain(Message message,PatientID id,ArchiveLogMessage logMessage, DeviceConfiguration deviceConfig){
		_message=message;
		_id=id;
		_deviceConfig=deviceConfig;
		_logMessage=logMessage;
	}
	
	public PatientID execute() throws WrongDomainException, HL7Exception{
		
		if (_id.getAssigningAuthorityName()==null && _id.getRoot()==null){
			  //There is no Domain. let's find the default domain for the sourceof the message
			  SegmentFinder finder = new SegmentFinder(_message);
			  Segment msh = finder.findSegment("MSH", 0);
			  PatientID defaultDomainForSource=null;
			  for(String domain : _deviceConfig.getSourceDomains()){
				  PatientID dm=new PatientID();
				  dm.fromHL7String(domain);
				  // MSH-3 component 2 is compared with the root and component 1 with the name,
				  // ignoring case, and the first matching entry wins. Example: MSH-3
				  // "LAB^1.2.3^ISO" matches an entry with root "1.2.3", whatever its name.
				  if ((dm.getRoot()!=null && dm.getRoot().equalsIgnoreCase(Terser.get(msh, 3, 0, 2, 1))) || (dm.getAssigningAuthorityName()!=null && dm.getAssigningAuthorityName().equalsIgnoreCase(Terser.get(msh, 3, 0, 1, 1)))){
					  defaultDomainForSource=dm;
					  break;
				  }
			  }
			  if (defaultDomainForSource !=null){
				  _logMessage.addInfo("ID [" + _id.toHL7String()+ "] has no domain. Domain was completed to the default for source [" + defaultDomainForSource.toHL7String() + "]");
				  _id.setAssigningAuthorityName(defaultDomainForSource.getAssigningAuthorityName());
	        	  _id.setRoot(defaultDomainForSource.getRoot());
	        	  _id.setDomainUniversalIdType(defaultDomainForSource.getDomainUniversalIdType());
			  }else{
				  // This is not an error: _id is returned with no domain.
				  _logMessage.addWarn("ID [" + _id.toHL7String()+ "] has no Domain and no default domain is configured for source specified in MSH-3");
			  }
		  }else if (_id.getAssigningAuthorityName()!=null && _id.getRoot()==null || _id.getAssigningAuthorityName()==null && _id.getRoot()!=null) {
			    // A root alone can only match together with its type, because
			    // CompleteIdentityDomain compares root and type as a pair.
			    if (_id.getRoot()!=null && _id.getDomainUniversalIdType()==null){
			    	throw new WrongDomainException("Universal Domain ID is missing type:" + _id.getRoot());
			    }
			    PatientID completedomain=new CompleteIdentityDomain(_id,_logMessage,_deviceConfig).execute();
			    if (completedomain==null){
			    	throw new WrongDomainException("ID [" +_id.toHL7String() + "] has an incomplete domain. Cannot complete domain");
			    }
			    //Ok complete domain
        	  _logMessage.addInfo("ID [" + _id.toHL7String()+ "] has an incomplete domain. Domain was completed to [" + completedomain.toHL7String() + "]");
        	  // That lookup is case-sensitive, unlike the default lookup above; all three parts
        	  // are overwritten with the configured entry's values.
        	  _id.setAssigningAuthorityName(completedomain.getAssigningAuthorityName());
        	  _id.setRoot(completedomain.getRoot());
        	  _id.setDomainUniversalIdType(completedomain.getDomainUniversalIdType());
		  }else if (_id.getAssigningAuthorityName()!=null && _id.getRoot()!=null) {
	    	//If we have both the root and the Assigning Auth Name
			   if (_id.getDomainUniversalIdType()==null){
				   throw new WrongDomainException("Universal Domain ID is missing type:" + _id.getRoot());
			   }			   
			   // With both parts present, nothing is filled in and the domain is only validated.
			   Boolean known=new CheckIfDomainIsKnown(_id,_deviceConfig).execute();
			   if (!known){
				   throw new WrongDomainException("ID [" + _id.toHL7String()  + "] has an unknown domain.");
			   }
		  } 
		 return _id;	
	}
}

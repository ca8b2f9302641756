package com.lanbelor.saml.issuer;

import com.lanbelor.saml.issuer.npimapping.UserItemType;
import com.lanbelor.saml.issuer.npimapping.UsersType;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;

/*
 * 
 * This class parses an XML NPI file containing subject names, subjectIds, organizations, and NPI's.
 * 
 */

public class C2SNPIParser {

	//this is the XML file containing NPI's
	private UsersType userstype;
	private ArchiveLogMessage log;
	
	/**
	 * This method reads and parses the document
	 * 
	 * @param document XML file translated into a Document
	 * @param l logger
	 * @throws GeneralSAMLException
	 */
	public C2SNPIParser (Document document, ArchiveLogMessage l) throws GeneralSAMLException{
		
		// Not checked for null here, but search logs through it.
		this.log = l;
		
		try{
		JAXBContext jc = JAXBContext.newInstance( "com.lanbelor.saml.issuer.npimapping" );
		Unmarshaller unmarshaller = jc.createUnmarshaller();
		
		SchemaFactory  factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        Class<?> clazz= C2SNPIParser.class;
        // The schema is read from the classpath next to this class. Any failure, including a
        // missing resource, a schema violation or an unexpected root type, is wrapped in
        // GeneralSAMLException.
        StreamSource s = new StreamSource(clazz.getResourceAsStream("npimapping.xsd"));
        Schema schema  = factory.newSchema(s);
        unmarshaller.setSchema(schema);
		// The root is expected as a JAXBElement whose value is a UsersType.
		JAXBElement<?> doc = (JAXBElement<?>) unmarshaller.unmarshal(document);
        
        userstype = (com.lanbelor.saml.issuer.npimapping.UsersType)doc.getValue();
        	
        		
		}catch (Exception e){
			e.printStackTrace();
			throw new GeneralSAMLException(e);
		}	 
	}
    
	/**
	 * This is a method that looks up an NPI in the NPI XML file and returns a boolean whether it is restricted
	 * 
	 * @param npi The NPI to look up
	 * @return whether the NPI is marked as sensitive
	 */
	public boolean checkIfNpiIsUnderArt42(String npi){
				
		List<UserItemType> usersList = userstype.getUserItem();
		int size = usersList.size();
		for(int i=0; i<size; i++){
			UserItemType uit = usersList.get(i);
			if(uit.getNpi().equals(npi) && uit.isIsSensitive() != null){
				return uit.isIsSensitive();
			}
		}
		
		return false;
	}

	/**
	 * This method gives an NPI when user subject, subjectid or organization is passed
	 * 
	 * @param subject the user's subject, also compared to the e-mail
	 * @param xspaSubject the XSPA subject id
	 * @param xspaOrganization the XSPA organization
	 * @return the NPI of the first matching user, or null
	 */
	public String search(String subject, String xspaSubject, String xspaOrganization){		
		
		List<UserItemType> usersList = userstype.getUserItem();
		int size = usersList.size();
		
		String npi = null;
		
		log.addFinest("NPI Search, looping, size: "+size);
		for(int i=0; i<size; i++){
			UserItemType userItem = usersList.get(i);
			
			String xmlUser = userItem.getUsername();
			String xmlSubjectId = userItem.getSubjectid();
			String xmlOrganization = userItem.getOrganization();
			String email = userItem.getEmail();
			
			log.addFinest("NPI Search, in the inner for loop");
			log.addFinest("Subject: "+subject+":"+xmlUser);
			log.addFinest("XSPASubject: "+xspaSubject+":"+xmlSubjectId);
			log.addFinest("Organization: "+xspaOrganization+":"+xmlOrganization);
			log.addFinest("Email: "+subject+":"+email);
			
			// Any one of the four matches is enough, and the first entry in document order wins. A
			// shared organization can therefore match an earlier entry than a later exact subject
			// match. Null arguments never match.
			if(
					(subject != null && subject.equals(xmlUser)) 
					|| (xspaSubject != null && xspaSubject.equals(xmlSubjectId)) 
					|| (xspaOrganization != null && xspaOrganization.equals(xmlOrganization))
					|| (subject != null && subject.equals(email)) 
					){				
				npi = userItem.getNpi();
				log.addFinest("Found a match! "+npi);
				return npi;
			}
		}
		
		return null;
		
	}

}

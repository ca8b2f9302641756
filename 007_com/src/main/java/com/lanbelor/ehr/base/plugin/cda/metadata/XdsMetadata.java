/*
 * Builds IHE XDS registry metadata from CDA clinical documents held as DOM trees, in two shapes:
 * client transfer objects collected in a source submission (one submission set plus a list of
 * document entries), and SubmissionSetMetadata/DocumentMetadata objects. The constructors create
 * the source submission and its submission set first, then pass each CDA to addDocumentMetadata.
 * That method reads header fields through XmlInspector, formats persons and organisations as HL7
 * v2 XCN/XON strings, resolves codes through EhrBaseCodeSystemTool and appends the entry to the
 * shared submission. The getSubmissionSetMetadata and getDocumentMetadata families work on one
 * clinical document element and neither read nor change the three instance fields. Every scheme
 * lookup through getDtoCode or getCode throws when no code matches, and several required header
 * parts throw when absent.
 */
package com.lanbelor.ehr.base.plugin.cda.metadata;

import ca.uhn.hl7v2.model.primitive.CommonDT;

import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.cda.utilities.DateTimeUtilities;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.ehr.base.tool.EhrBaseCodeSystemTool;
import com.lanbelor.soap.util.UUID;
import com.lanbelor.soap.util.UUIDFactory;
import com.lanbelor.translation.Translation;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.IntendedRecipient;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.cldtoehr.xds.AuthorMetadataClientDto;
import com.melvitro.cldtoehr.xds.DocumentClientDto;
import com.melvitro.cldtoehr.xds.FolderClientDto;
import com.melvitro.cldtoehr.xds.IHEClassificationClientDto;
import com.melvitro.cldtoehr.xds.IntendedRecipientClientDto;
import com.melvitro.cldtoehr.xds.SourceSubmissionClientDto;
import com.melvitro.cldtoehr.xds.SubmissionSetClientDto;
import com.melvitro.cldtouser.IPerson;
import com.melvitro.cldtouser.SpiritOrganisationClientDto;
import com.melvitro.cldtouser.SpiritUserClientDto;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XdsMetadata 
{
	// Logger
    protected static final Logger sysLog =
        Logger.getLogger ("XdsMetadata");

	
	// Data
    private static String strBPPCTypeCode = "57016-8"; 	//Privacy Policy Acknowledgement Document
    /**
     * A match takes all service events and then appends the codes gathered by getLabServiceEvents
     * to the event code list.
     */
    private static String strLabTypeCode = "11502-2";	//LOINC code for lab report
    /**
     * The package the constructors build. addDocumentMetadata(Document) appends each new entry to
     * its documents only when this is non-null, so with a null submission entries are built but
     * not collected.
     */
    protected SourceSubmissionClientDto    objSrcSubmission           = null;
    /**
     * Stored into every DocumentClientDto created by addDocumentMetadata(Document), so it has to
     * be set before the first document is added.
     */
    protected SubmissionSetClientDto objSubmissionSet = null;
    /**
     * Holds the entries of the submission. The constructors set this and the submission's
     * documents from the same list object.
     */
    protected ArrayList<DocumentClientDto>   objDocumentList      = null;

    // Methods

    /**
     * Creates an instance of SourceSubmission.
     * 
     * @throws Exception
     */
    public XdsMetadata()
    throws Exception
    {
    	// With this constructor both the submission and the set stay null. Documents added later
    	// therefore carry a null submission set and are not collected anywhere.
    	objSrcSubmission = null;
		objSubmissionSet = null;
        objDocumentList  = new ArrayList<DocumentClientDto>();
    }
    
    public XdsMetadata( SourceSubmissionClientDto objSrcSubmission )
    throws Exception
    {
        // Wraps an existing package. A null argument gives the same state as the no-argument
        // constructor: null submission and set, and an empty list.
        this.objSrcSubmission = objSrcSubmission;
        this.objSubmissionSet = (objSrcSubmission != null)?objSrcSubmission.getSubmissionSet():null;
        this.objDocumentList = (objSrcSubmission != null)?objSrcSubmission.getDocuments():new ArrayList<DocumentClientDto>();
    }

    public XdsMetadata( 
    		SpiritUserClientDto           objUser,
    		ArrayList<Document> objDocumentList       // CDA Documents to be load from one source
    		) throws Exception
   {
	   // A null or empty list is rejected before anything is built. The submission set is derived
	   // from the first CDA only, so the titles, authors and recipients of later documents do not
	   // affect it.
	   if( ( objDocumentList != null ) && (objDocumentList.size() > 0 ) )
        {
            objSrcSubmission = new SourceSubmissionClientDto();
    		// Uses the two-argument getSubmissionSet. It takes name, description, author and
    		// intended recipients from the first CDA and sets no content type code.
    		objSubmissionSet = getSubmissionSet( objUser, objDocumentList.get( 0 ) );
            objSrcSubmission.setSubmissionSet(objSubmissionSet);
            this.objDocumentList       = new ArrayList<DocumentClientDto> ();
            // The submission set and document list must be in place before the loop.
            // addDocumentMetadata(Document) links each entry to objSubmissionSet and appends it to
            // the submission's documents, so reversing these steps would leave entries unlinked or
            // uncollected.
            objSrcSubmission.setDocuments(this.objDocumentList);
            
            for (Document xmlCDA : objDocumentList)
            {
            	// Each call runs the one-argument overload. Format, class and healthcare facility
            	// codes stay unset, and the practice setting code comes only from the CDA author's
            	// organisation, if one is present.
            	addDocumentMetadata( xmlCDA );
            }   // of for (Document xmlCDA)
        }   // of if( ( objDocumentList != null ) ...
        else
        {
            throw new Exception ("No CDA Documents for creating Metadata available.");
        }   // of else
    }   // of XdsMetadata (...)

    /**
	 * This constructor creates just once a source submission and inserts the document metadata itself.
	 * Furthermore the UUID and the UniqueID is set created new.
	 * @param objUser                    // SPIRIT User
	 * @param xmlCDA                     // CDA-Header Info of the document
	 * @param strPracticeSettingCode     // PracticeSetting - Code
	 * @param strHealthcareFacilityTypeCode
	 * @param strFormatCode
	 * @param strClassCode
	 * @param strContentTypeCode
	 * @param objParentDoc               // ParentDocument of the document
	 * @param strParentDocumentRelation 
	 * @throws Exception 
	 */
	public XdsMetadata( 
		    SpiritUserClientDto    objUser,
	        Document  xmlCDA,                        // CDA Document to be loaded
            String    strPracticeSettingCode,        // CDA PracticeSetting - Code (provided per document)
            String    strHealthcareFacilityTypeCode, // Healthcare Domain (provided per document)
            String    strFormatCode,                 // Format of the CDA
            String    strClassCode,
            String    strContentTypeCode,
            DocumentClientDto objParentDoc,
            String    strParentDocumentRelation
          ) throws Exception 
	{
		// The null check runs before any state is created, so a failed call leaves no half-built
		// submission behind.
		if(xmlCDA==null) throw new Exception("CDA Document is NULL.");
		this.objSrcSubmission           = new SourceSubmissionClientDto();
		// The three-argument getSubmissionSet resolves strContentTypeCode in the CDA's language.
		// It throws when the ContentTypeCodes scheme has no match.
		this.objSubmissionSet           = getSubmissionSet(objUser, xmlCDA, strContentTypeCode );
		this.objSrcSubmission.setSubmissionSet(objSubmissionSet);
		this.objDocumentList = new ArrayList<DocumentClientDto> ();
		this.objSrcSubmission.setDocuments(objDocumentList);
		
	    // Adds the single entry together with the parameter-supplied codes and, when both are
	    // present, the link to objParentDoc with the given relation.
	    addDocumentMetadata(xmlCDA, strPracticeSettingCode, strHealthcareFacilityTypeCode, strFormatCode, strClassCode, objParentDoc, strParentDocumentRelation);
	}	
	
    public SourceSubmissionClientDto getSrcSubmission() {
		return objSrcSubmission;
	}
    
    /**
     * Replacing the submission afterwards redirects later addDocumentMetadata calls to the new
     * object, while objSubmissionSet and objDocumentList keep their old values.
     */
    public void setSrcSubmission(SourceSubmissionClientDto objSrcSubmission) {
		this.objSrcSubmission = objSrcSubmission;
	}
    
    /**
     * Builds a submission set from the logged-in user instead of from a CDA. The author
     * institution comes from the user's login organisation, the author person is the user as an
     * XCN string, and the content type is resolved in strLanguageCode. No intended recipients are
     * set, and the instance fields are not changed.
     */
    public SubmissionSetClientDto getSubmissionSet( SpiritUserClientDto    objUser               // SPIRIT User
    											, String		strPatientId          // CDA SourcePatientInfo
    		                                      , String          strName               // Name (Subject of Set)
    		                                      , String          strDescription        // Free text set description
    		                                      , String          strContentTypeCode    // CDA Header Info * Pflicht fuer XDS
    		                                      , String          strLanguageCode       // CDA Header Info
    		                                      ) throws Exception {
		SpiritOrganisationClientDto objOrg = objUser.getLoginOrganisation();
		SubmissionSetClientDto objSubSet            = new SubmissionSetClientDto();
        objSubSet.setPatientId(strPatientId);
        objSubSet.setName(strName);
        objSubSet.setDescription(strDescription);
        ArrayList<AuthorMetadataClientDto> objAuthorList = new ArrayList<AuthorMetadataClientDto>();
        AuthorMetadataClientDto objAuthor = new AuthorMetadataClientDto();
        // getAuthorInstitution(SpiritOrganisationClientDto) throws when the user has no login
        // organisation, and returns a one-entry list.
        objAuthor.setInstitution(getAuthorInstitution(objOrg));
        objAuthor.setPerson(getAuthorPerson(objUser));
        objAuthorList.add(objAuthor);
        objSubSet.setAuthor(objAuthorList);
        // getDtoCode throws when strContentTypeCode has no match in the ContentTypeCodes scheme
        // for that language.
        objSubSet.setContentTypeCode(getContentTypeCode(strContentTypeCode, strLanguageCode));
    	return objSubSet;
    }
    
    /**
     * Per-CDA submission set that also sets the content type code. It reads name, description,
     * author and recipients from the document element.
     */
    private SubmissionSetClientDto getSubmissionSet(SpiritUserClientDto objUser, Document xmlCDA, String strContentTypeCode)
		throws Exception
		{
            SubmissionSetClientDto objSubSet            = new SubmissionSetClientDto();
            objSubSet.setName(getSubmissionSetName(xmlCDA.getDocumentElement()));
            objSubSet.setDescription(getSubmissionSetDescription(xmlCDA.getDocumentElement()));
            ArrayList<AuthorMetadataClientDto> objAuthorList = new ArrayList<AuthorMetadataClientDto>();
            AuthorMetadataClientDto objAuthor = new AuthorMetadataClientDto();
            objAuthor.setInstitution(getAuthorInstitution(xmlCDA.getDocumentElement()));
            // Precondition: at least one author must produce a non-empty person or device string.
            // getAuthorPerson returns null otherwise, and only the first entry is used even when
            // there are several authors.
            objAuthor.setPerson(getAuthorPerson(xmlCDA.getDocumentElement()).get(0));
            objAuthorList.add(objAuthor);
            objSubSet.setAuthor(objAuthorList);
            // The CDA languageCode (defaulting to en-US) is turned into the language form through
            // Translation.getLanguageFromLocale before the code lookup.
            String strLanguageCode = Translation.getLanguageFromLocale(getLanguageCode(xmlCDA.getDocumentElement()));
            objSubSet.setContentTypeCode(getContentTypeCode(strContentTypeCode, strLanguageCode));
            // Stays null when no intendedRecipient has both a person and an organisation string.
            objSubSet.setIntendedRecipient(getIntendedRecipient(xmlCDA.getDocumentElement()));
            return objSubSet;
		}
    
    /**
	 * @param objUser
     * @param xmlCDA
     */
    private SubmissionSetClientDto getSubmissionSet(SpiritUserClientDto objUser, Document xmlCDA)
    throws Exception
    {
        // Same as the three-argument variant but without a content type code. It is the one used
        // by the list constructor.
        SubmissionSetClientDto objSubSet            = new SubmissionSetClientDto();
        objSubSet.setName(getSubmissionSetName(xmlCDA.getDocumentElement()));
        objSubSet.setDescription(getSubmissionSetDescription(xmlCDA.getDocumentElement()));
        ArrayList<AuthorMetadataClientDto> objAuthorList = new ArrayList<AuthorMetadataClientDto>();
        AuthorMetadataClientDto objAuthor = new AuthorMetadataClientDto();
        objAuthor.setInstitution(getAuthorInstitution(xmlCDA.getDocumentElement()));
        objAuthor.setPerson(getAuthorPerson(xmlCDA.getDocumentElement()).get(0));
        objAuthorList.add(objAuthor);
        objSubSet.setAuthor(objAuthorList);
        objSubSet.setIntendedRecipient(getIntendedRecipient(xmlCDA.getDocumentElement()));
        return objSubSet;
    }   // of SubmissionSetClientDto getSubmissionSet(...)
    
	/**
	 * @param elemClinicalDocument
	 * @param strPatientID
	 * @return
	 * @throws Exception
	 */
	public SubmissionSetMetadata getSubmissionSetMetadata( Element	elemClinicalDocument	  	  // Element of the Clinical Document
                                                         , String   strPatientID              ) // Patient ID
		throws Exception
		{
			// Convenience overload: the content type comes from the CDA's own code, and the
			// submission time from its effectiveTime.
			return this.getSubmissionSetMetadata( elemClinicalDocument, null, strPatientID, null );
		}    // of SubmissionSetMetadata getSubmissionSetMetadata(...)
	
	/**
	 * @param elemClinicalDocument
	 * @param strContentTypeCode
	 * @param strPatientID
	 * @return
	 * @throws Exception
	 */
	public SubmissionSetMetadata getSubmissionSetMetadata( Element	elemClinicalDocument	  	  // Element of the Clinical Document
                                                         , String   strContentTypeCode        // Typecode of the SubmissionSet
                                                         , String   strPatientID              ) // Patient ID
		throws Exception
		{
			// Overload without a submission time, which falls back to the CDA effectiveTime.
			return this.getSubmissionSetMetadata( elemClinicalDocument, strContentTypeCode, strPatientID, null );
		}    // of SubmissionSetMetadata getSubmissionSetMetadata(...)
	
	/**
	 * @param elemClinicalDocument
	 * @param strContentTypeCode
     * @param strPatientID
	 * @param strSubmissionTime
	 * @return SubmissionSetMetadata(...)
     * @throws Exception
	 */
	public SubmissionSetMetadata getSubmissionSetMetadata( 
			  Element	elemClinicalDocument	  	  // Element of the Clinical Document
            , String   strContentTypeCode              // Typecode of the SubmissionSet ()
            , String   strPatientID
            , String   strSubmissionTime 
            ) throws Exception
            {
				// Fails fast before any metadata is created.
				if(elemClinicalDocument==null) throw new Exception("Error: CDA Document is NULL.");
	             
	            SubmissionSetMetadata objSubSetMetadata = new SubmissionSetMetadata();
	            // The same patient id is used both as source id here and as patient id further
	            // down.
	            objSubSetMetadata.setSourceID(strPatientID);
	
	            // Each author's representedOrganization yields one XON string. The helper returns
	            // null instead of an empty list, so both cases are checked.
	            ArrayList<String> objAuthorInstitutionList = getAuthorInstitution(elemClinicalDocument); 
	            if (objAuthorInstitutionList == null || objAuthorInstitutionList.isEmpty())
	            {
	                throw new Exception(
	                	"No required author institution information available in ClinicalDocument.");
	            }   // of if (objAuthorInstitutionList == null || objAuthorInstitutionList.isEmpty()) 
	            
	            // Device strings are included in this list as well, so a document authored only by
	            // a device still passes this check.
	            ArrayList<String> objAuthorList = getAuthorPerson(elemClinicalDocument); 
	            String strAuthor = null;
	            
	            if (objAuthorList != null && objAuthorList.size() > 0)
	            {
	                strAuthor = objAuthorList.get(0);
	            }   // of if (objAuthorList != null && objAuthorList.size() > 0 )
	            else
	            {
	                throw new Exception(
	                	"No required author information available in ClinicalDocument.");
	            }   
	            
	            List<AuthorMetadata> objAuthorMetadataList = new ArrayList<AuthorMetadata>();
	            // All institutions go into one AuthorMetadata together with the first author
	            // string only. The third argument is left null.
	            AuthorMetadata objAuthorMetadata = new AuthorMetadata(objAuthorInstitutionList, strAuthor, null);
	            objAuthorMetadataList.add(objAuthorMetadata);
	            
	            objSubSetMetadata.setAuthor(objAuthorMetadataList);
	            objSubSetMetadata.setDescription(getSubmissionSetDescription(elemClinicalDocument));
	            // A null recipient list passes through the conversion as null.
	            objSubSetMetadata.setIntendedRecipients(convertIntendedRecipientArrayList2Array(getIntendedRecipient(elemClinicalDocument)));
	            objSubSetMetadata.setName(getSubmissionSetName(elemClinicalDocument));
	            objSubSetMetadata.setPatientID(strPatientID);
	            // An explicit time is converted to UTC through DateTimeUtilities. Otherwise
	            // getCreationTime supplies the CDA effectiveTime, already converted, or as written
	            // if conversion failed.
	            if( strSubmissionTime != null && ( ! strSubmissionTime.equals("") ) )
	            {
	            	objSubSetMetadata.setSubmissionTime(DateTimeUtilities.convertDateTimeToUTC_0(strSubmissionTime));
	            }
	            else
	            {
	            	objSubSetMetadata.setSubmissionTime(getCreationTime(elemClinicalDocument));
	            }
	            
	            String strLanguageCode = Translation.getLanguageFromLocale ( getLanguageCode( elemClinicalDocument ) );
	            // An explicit code is resolved as a transfer object and converted. Otherwise the
	            // CDA's own code element is mapped through the ContentTypeCodes scheme. Both paths
	            // throw when nothing matches.
	            if( strContentTypeCode != null && ( ! strContentTypeCode.equals("") ) )
	            {
	            	objSubSetMetadata.setContentTypeCode(
	            			convertIHEClassification( getContentTypeCode(strContentTypeCode, strLanguageCode)));
	            }
	            else
	            {
	            	objSubSetMetadata.setContentTypeCode(getContentTypeCode(elemClinicalDocument, strLanguageCode));
	            }
	            	return objSubSetMetadata;
            }    // of SubmissionSetMetadata getSubmissionSetMetadata(...)
	/**
	 * @param elemClinicalDocument
	 * @param strPracticeSettingCode
	 * @param strHealthcareFacilityTypeCode
	 * @param strFormatCode
	 * @param strClassCode
	 * @param strPatientID
	 * @param strSourceRecordTargetID
	 * @return
	 * @throws Exception
	 */
	public DocumentMetadata getDocumentMetadata( Element	elemClinicalDocument	  	  // Element of the Clinical Document
	                                           , String   strPracticeSettingCode              // PracticeSetting Code (e.g. LOINC-code)
			                                    , String	strHealthcareFacilityTypeCode
			                                    , String	strFormatCode
			                                    , String   strClassCode
	                                           , String   strPatientID                        // Patient ID in Repository
	                                           , String   strSourceRecordTargetID             // <recordTarget><patientRole><id>
                                                ) throws Exception
	    {
			// Delegates with no parent document, no relation and no reference id list, so
			// setParentDocument leaves the parent fields untouched.
			return this.getDocumentMetadata( elemClinicalDocument
      									   , strPracticeSettingCode
      									   , strHealthcareFacilityTypeCode
      									   , strFormatCode
      									   , strClassCode
      									   , null, null, strPatientID, strSourceRecordTargetID 
                                           , null
      									   );
	    }    // of DocumentMetadata getDocumentMetadata(...)
	
	/**
	 * @param elemClinicalDocument
	 * @param strPracticeSettingCode
	 * @param strHealthcareFacilityTypeCode
	 * @param strFormatCode
	 * @param strClassCode
	 * @param strParentDocumentUUID
	 * @param strParentDocumentRelation
	 * @param strPatientID
	 * @param strSourceRecordTargetID
	 * @param objReferenceIdList
	 * @return DocumentMetadata
	 * @throws Exception
	 */
	public DocumentMetadata getDocumentMetadata( Element	elemClinicalDocument	  	  // Element of the Clinical Document
                                                , String   strPracticeSettingCode              // PracticeSetting Code (e.g. LOINC-code)
		                                        , String	strHealthcareFacilityTypeCode
		                                        , String	strFormatCode
		                                        , String   strClassCode
		                                        , String   strParentDocumentUUID               // Parent Document UUID
		                                        , String   strParentDocumentRelation           // Parent Document Relation (APND, RPLC, XFRM, XFRM_RPLC)
		                                        , String   strPatientID                        // Patient ID in Repository
		                                        , String   strSourceRecordTargetID             // <recordTarget><patientRole><id>
		                                        , List<String> objReferenceIdList              // Reference ID List
                                                ) throws Exception
    {
        // Fails fast before any metadata is created.
        if(elemClinicalDocument==null) throw new Exception("Error: CDA Document is NULL.");
 
        DocumentMetadata objDocMetadata = new DocumentMetadata();
        objDocMetadata.setPatientID(strPatientID);
        objDocMetadata.setSourceRecordTargetID(strSourceRecordTargetID);
        // The source patient info list begins with PID-3 built from strSourceRecordTargetID, so
        // the id given here also appears inside that list.
        objDocMetadata.setSourceRecordTargetInfo(getPatientInfo(elemClinicalDocument,strSourceRecordTargetID));
        // A fresh UUID is created on every call, so building metadata twice for the same CDA gives
        // two different entry UUIDs but the same unique id.
        objDocMetadata.setUUID(createUUID());
        // root^extension of the document id element, or the root alone. getUniqueId throws when
        // the root is missing.
        objDocMetadata.setUniqueID(getUniqueId(elemClinicalDocument));
        objDocMetadata.setName(getDocumentName(elemClinicalDocument));
        objDocMetadata.setDescription(getDocumentDescription(elemClinicalDocument));
        
        List<AuthorMetadata> objAuthorMetadataList = new ArrayList<AuthorMetadata>();
        // The same author rule as the submission set: at least one author must yield a non-empty
        // string, and only the first is used.
        AuthorMetadata objAuthorMetadata = new AuthorMetadata(
        		getAuthorInstitution(elemClinicalDocument),
        		getAuthorPerson(elemClinicalDocument).get(0), 
        		null);
        objAuthorMetadataList.add(objAuthorMetadata);
        objDocMetadata.setAuthor(objAuthorMetadataList);
        
        String strLanguageCode = Translation.getLanguageFromLocale ( getLanguageCode( elemClinicalDocument ) );
        objDocMetadata.setLanguageCode(strLanguageCode);
        // Null when no legalAuthenticator yields a person string.
        objDocMetadata.setLegalAuthenticator(getLegalAuthenticator(elemClinicalDocument));
        // getTypeCode throws when the document code is not in the TypeCodes scheme, so every
        // document must carry a known type code.
        objDocMetadata.setTypeCode((convertIHEClassification(getTypeCode(elemClinicalDocument, strLanguageCode))));
        // A one-entry list. The lookup throws for an unknown confidentiality code.
        objDocMetadata.setConfidentialityCode((convertIHEClassificationArrayList2Array(getConfidentialityCode(elemClinicalDocument, strLanguageCode))));
        // The same mime string is passed as both constructor arguments.
        objDocMetadata.setMimeType(new MimeType(getMimeType(), getMimeType()));
        objDocMetadata.setCreationTime(getCreationTime(elemClinicalDocument));
        objDocMetadata.setReferenceIdList( objReferenceIdList );
        
        // A non-empty parameter wins. Otherwise the document's own code is mapped through the
        // ClassCodes scheme, which throws when there is no mapping.
        if(strClassCode!= null && !strClassCode.equals(""))
        {
        	objDocMetadata.setClassCode(convertIHEClassification(getClassCode(strClassCode, strLanguageCode)));
        }
        else
        {
        	objDocMetadata.setClassCode(getClassCodeFromCDA(elemClinicalDocument, strLanguageCode));
        }
        // practiceSettingCode is a "required" code for XDS.
        IHEClassificationClientDto objPracticeSettingCode = getPracticeSettingCode(elemClinicalDocument,strLanguageCode, true);
        if(objPracticeSettingCode!= null)
        {
            objDocMetadata.setPracticeSettingCode(convertIHEClassification(objPracticeSettingCode));
        }// no PracticeSetting given in Document
        else if(strPracticeSettingCode != null && !strPracticeSettingCode.equals(""))
        {
            objDocMetadata.setPracticeSettingCode(convertIHEClassification(getPracticeSettingCode(strPracticeSettingCode, strLanguageCode)));
        }// PracticeSetting was given as parameter
        else
        {
            // Reached only when neither the CDA nor the parameter supplies a practice setting.
            throw new Exception("No practiceSettingCode to set.");
        }
        // formatCode and healthcareFacilityTypeCode are only set when given as parameter
        if(strFormatCode != null && !strFormatCode.equals(""))
        {
    			objDocMetadata.setFormatCode(convertIHEClassification(getFormatCode(strFormatCode, strLanguageCode)));
        }// Format was given as parameter
        if(strHealthcareFacilityTypeCode != null && !strHealthcareFacilityTypeCode.equals(""))
        {
    			objDocMetadata.setHealthcareFacilityCode(convertIHEClassification(getHealthcareFacilityTypeCode(strHealthcareFacilityTypeCode, strLanguageCode)));
        }// HealthcareFacility was given as parameter
        
        List<IHEClassification> objLabServiceEventList;
        // Event code selection by resolved type code. Lab reports take every serviceEvent and then
        // append the notifiable condition codes. The other fixed type takes only serviceEvents
        // with a matching templateId. All other types take every serviceEvent.
        if (objDocMetadata.getTypeCode()!=null && objDocMetadata.getTypeCode().getNodeRepresentation().equals(strLabTypeCode))
        { // lab report -> add the service events ("Notifiable Condition") to the eventCode
        	setServiceEvents(objDocMetadata, elemClinicalDocument, null);
        	objLabServiceEventList = convertIHEClassificationArrayList2Array(getLabServiceEvents(elemClinicalDocument));
        	if (objLabServiceEventList != null && objLabServiceEventList.size() > 0){
        		// Appends to the list already installed by setServiceEvents. When that list is
        		// absent or empty, the lab codes are set as the whole list instead.
        		if (objDocMetadata.getEventCode() != null && objDocMetadata.getEventCode().size() > 0) objDocMetadata.getEventCode().addAll(objLabServiceEventList);
        		else objDocMetadata.setEventCode(objLabServiceEventList);
        	}
        } else if (objDocMetadata.getTypeCode()!=null && objDocMetadata.getTypeCode().getNodeRepresentation().equals(strBPPCTypeCode)) {
    		setServiceEvents(objDocMetadata, elemClinicalDocument, "1.3.6.1.4.1.19376.1.5.3.1.2.6");
        } else {
    		setServiceEvents(objDocMetadata, elemClinicalDocument, null);
        }
        // Turns an empty event list into null, so no empty list is passed on.
        if (objDocMetadata.getEventCode() != null && objDocMetadata.getEventCode().isEmpty())objDocMetadata.setEventCode(null);
        // getServiceTime reads the raw effectiveTime of the first documentationOf. When it returns
        // an array, which then always has two slots (entries may be null), it replaces the
        // UTC-formatted range that setServiceEvents stored.
        String[] strServiceTimeArray = getServiceTime(elemClinicalDocument);
        if (strServiceTimeArray != null && strServiceTimeArray.length == 2){
        	objDocMetadata.setServiceStartTime(strServiceTimeArray[0]);
        	objDocMetadata.setServiceStopTime(strServiceTimeArray[1]);
        }
        
    	// Only has an effect when both the parent UUID and the relation are non-empty.
    	setParentDocument(objDocMetadata,strParentDocumentUUID,strParentDocumentRelation);
    	
        return objDocMetadata;
    }// getDocumentMetadata
    
	public void setParentDocument(
			DocumentMetadata objDocMetadata,
			String strParentDocumentUUID,
			String strParentDocumentRelation
			) throws Exception
	{
        // Both values must be non-null and non-empty. With either missing the metadata keeps no
        // parent link and nothing is logged.
        if    // Parent Document  
          (    strParentDocumentUUID     != null        && ( ! strParentDocumentUUID.equals("")     )
        	&& strParentDocumentRelation != null        && ( ! strParentDocumentRelation.equals("") )
           )  
	    {
      	  objDocMetadata.setParentDocumentID( strParentDocumentUUID );
      	  objDocMetadata.setParentDocumentRelationship( strParentDocumentRelation );
      	  sysLog.info( "** ParentDocument UUID: "    + strParentDocumentUUID 
      	  + "\n" + "** Relation: " + strParentDocumentRelation );
	    } //of if -> then
	}	
    
    /**
     * @param objList
     * @return
     * @throws Exception
     */
    private List<IntendedRecipient> convertIntendedRecipientArrayList2Array(ArrayList<IntendedRecipientClientDto> objList)
    throws Exception
    {
    	// Null in gives null out. Each transfer object becomes an IntendedRecipient from its
    	// organisation, person and INet values, keeping list order.
    	if(objList==null)
        {
            return null;
        }
        List<IntendedRecipient> recipient = new ArrayList<IntendedRecipient>();
        IntendedRecipientClientDto objIntendedRecipient;
        for(int i=0; i<objList.size(); i++)
        {
            objIntendedRecipient = objList.get(i);
            recipient.add(new IntendedRecipient(objIntendedRecipient.getOrganisation()
                                              , objIntendedRecipient.getPerson()
                                              , objIntendedRecipient.getINet()
                                               ));
        }   // of  for(int i=0; i<objList.size(); i++)
        return recipient;
    }   // of List<IntendedRecipient> convertIntendedRecipientArrayList2Array(...)

    /**
     * @param objList
     * @return
     * @throws Exception
     */
    private List<IHEClassification> convertIHEClassificationArrayList2Array(ArrayList<IHEClassificationClientDto> objList)
    throws Exception
    {
        // Null in gives null out. Null elements stay null because convertIHEClassification returns
        // null for them.
        if(objList==null)
        {
            return null;
        }
        List<IHEClassification> classificationList = new ArrayList<IHEClassification>();
        IHEClassificationClientDto objClassificationDto;
        for(int i=0; i<objList.size(); i++)
        {
        	objClassificationDto = objList.get(i);
            classificationList.add(convertIHEClassification(objClassificationDto));
        }   // of  for(int i=0; i<objList.size(); i++)
        return classificationList;
    }   // of List<IHEClassification> convertIHEClassificationArrayList2Array(...)
    
    /**
     * Copies node representation and value, and turns the schema array into a list. A null dto
     * gives null.
     */
    private static IHEClassification convertIHEClassification(IHEClassificationClientDto objClassificationDto)
    {
            if(objClassificationDto!=null)
            {
                return new IHEClassification(
                        objClassificationDto.getNodeRepresentation()
                      , objClassificationDto.getValue()
                      , convertStringArrayToList(objClassificationDto.getSchema()));
            }
            return null;
    }
    
    /**
     * Builds a folder transfer object with the given name, description and codes, flagged for
     * creation.
     */
    private FolderClientDto getFolder(String strName, String strDescription, ArrayList<IHEClassificationClientDto> objCodeList)
    throws Exception
    {
        FolderClientDto objFolder = new FolderClientDto();
        objFolder.setName(strName);
        objFolder.setDescription(strDescription);
        objFolder.setCodeList(objCodeList);
        objFolder.setCreateFolder(true);
        return objFolder;
    }   // of FolderClientDto getFolder(...)
    
	public DocumentClientDto addDocumentMetadata(
			                Document xmlCDA
		                ,  String strPracticeSettingCode
		                ,  String strHealthcareFacilityTypeCode
		                ,  String strFormatCode
		                ,  String strClassCode
                        ,  DocumentClientDto objParentDoc
                        ,  String strParentDocumentRelation
		                ) throws Exception
	{
		// The entry is first built, collected and given its codes by the five-argument overload,
		// and only then linked to the parent.
		DocumentClientDto objDoc = addDocumentMetadata(
               xmlCDA, strPracticeSettingCode, strHealthcareFacilityTypeCode, strFormatCode, strClassCode);
	    // The link is made only when a parent is given and the relation is non-empty. A parent
	    // without a relation is ignored.
	    if    // Parent Document  
	          (    objParentDoc != null 
	        	&& strParentDocumentRelation != null && ( ! strParentDocumentRelation.equals("") )
	           )  
        {
      	  // A parent without an entry UUID receives a new UUID and a generated OID as unique id.
      	  // This happens before its UUID is copied into the child, so the child's parentDocumentId
      	  // is not left empty.
      	  if( 
      		  (   objParentDoc.getUUID() == null || objParentDoc.getUUID().equals("") )
      		)    // Neue UUID fuer ParentDoc im SourceSubmission-Paket setzen, wenn noch nicht vergeben
      	  {
      		  objParentDoc.setUUID( createUUID() );
    		  objParentDoc.setUniqueId( CdaUtilities.generateOID() );
      	  } // of if    // Neue UUID fuer ParentDoc
      	  objDoc.setParentDocumentId( objParentDoc.getUUID() );
      	  // The child keeps the parent object itself as well as its UUID and the relation string.
      	  objDoc.setParentDocument  ( objParentDoc );
      	  objDoc.setParentDocumentRelationShip( strParentDocumentRelation );
        }     // of  if    // Zu Dokument mit bereits vorhandenem PUID uebergeleitetes bzw. inkrementelles Dokument
	    return objDoc;
	}   // of DocumentClientDto addDocumentMetadata(...)

	
    /**
     * Adds another Document (= DocumentEntry) to the source submission.
     * 
     * @param   xmlCDA
     * @param   strPracticeSettingCode
     * @param   strHealthcareFacilityTypeCode
     * @param   strFormatCode
     * @param   strClassCode
     * 
     * @throws Exception
     */
	public DocumentClientDto addDocumentMetadata(
			                Document xmlCDA
		                , String strPracticeSettingCode
		                , String strHealthcareFacilityTypeCode
		                , String strFormatCode
		                , String strClassCode
		                ) throws Exception
    {
		// Creates the entry from the CDA alone and appends it to the submission before the
		// parameter codes are added.
		DocumentClientDto objDoc = addDocumentMetadata(xmlCDA);
        
        // The entry stores the full locale, so it is converted here to the language form the code
        // lookups use.
        String strLanguageCode = Translation.getLanguageFromLocale(objDoc.getLanguageCode());
        // practiceSettingCode is a "required" code for XDS.
        if(objDoc.getPracticeSettingCode()==null)
        {
            objDoc.setPracticeSettingCode(getPracticeSettingCode(strPracticeSettingCode, strLanguageCode));
        }
        // healthcareFacilityTypeCode is an "optional" code for XDS.
        objDoc.setHealthcareFacilityCode(getHealthcareFacilityTypeCode(strHealthcareFacilityTypeCode, strLanguageCode));

        // "required"
        objDoc.setFormatCode(getFormatCode(strFormatCode, strLanguageCode));
        
        // "required" for extrinsic object: (Class Code, a Vocabulary specified by the document sharing community.)
        objDoc.setClassCode(getClassCode(strClassCode, strLanguageCode));
        
        return objDoc;
    }   // of DocumentClientDto addDocumentMetadata(...)

	/**
     * Adds another Document (= DocumentEntry) to the source submission.
     * 
     * @param xmlCDA CDA document
     * @throws Exception
     */
    public DocumentClientDto addDocumentMetadata( Document xmlCDA ) throws Exception
    {
    	// Rejects a null CDA before anything is created or collected.
    	if(xmlCDA==null) throw new Exception ("CDA Document is NULL.");
    	DocumentClientDto objDoc = new DocumentClientDto();
		// A new entry UUID on each call.
		objDoc.setUUID(createUUID());
		
		objDoc.setUniqueId(XdsMetadata.getUniqueId(xmlCDA.getDocumentElement()));
		objDoc.setCreationTime(getCreationTime(xmlCDA.getDocumentElement()));
    	
		// The whole CDA DOM is serialised into a byte array that becomes the entry's payload, so
		// later changes to xmlCDA do not reach the stored bytes.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
    	new XmlSerializer().serialize(xmlCDA, out);
    	objDoc.setBytes(out.toByteArray());
    	objDoc.setName(getDocumentName(xmlCDA.getDocumentElement()));
        objDoc.setDescription(getDocumentDescription(xmlCDA.getDocumentElement()));
        ArrayList<AuthorMetadataClientDto> objAuthorMetadataList = new ArrayList<AuthorMetadataClientDto>();
        AuthorMetadataClientDto objAuthorMetadata = new AuthorMetadataClientDto();
        objAuthorMetadata.setInstitution(getAuthorInstitution(xmlCDA.getDocumentElement()));
        // The first author string only. The CDA must contain at least one author that yields a
        // non-empty person or device string.
        objAuthorMetadata.setPerson(getAuthorPerson(xmlCDA.getDocumentElement()).get(0));
        objAuthorMetadataList.add(objAuthorMetadata);
        objDoc.setAuthor(objAuthorMetadataList);
        
        // The locale is stored as written in the CDA, while its language form drives the code
        // lookups below. The five-argument overload relies on the stored locale.
        String strLocale = getLanguageCode(xmlCDA.getDocumentElement());
        String strLanguageCode = Translation.getLanguageFromLocale(strLocale);
        objDoc.setLanguageCode(strLocale);
        objDoc.setLegalAuthenticator(getLegalAuthenticator(xmlCDA.getDocumentElement()));
        objDoc.setTypeCode(getTypeCode(xmlCDA.getDocumentElement(),strLanguageCode));
        objDoc.setConfidentialityCode(getConfidentialityCode(xmlCDA.getDocumentElement(),strLanguageCode));
        objDoc.setMimeType(getMimeType());
        // Passing false makes an unknown practice setting code found in the CDA throw. A CDA with
        // no such code simply leaves the field null.
        objDoc.setPracticeSettingCode(getPracticeSettingCode(xmlCDA.getDocumentElement(),strLanguageCode, false));
        
        ArrayList<IHEClassificationClientDto> objLabServiceEventList;
        // Same type-code-driven choice of event codes as in getDocumentMetadata, working on
        // transfer-object lists instead.
        if (objDoc.getTypeCode()!=null && objDoc.getTypeCode().getNodeRepresentation().equals(strLabTypeCode)){
        	setServiceEvents(objDoc, xmlCDA.getDocumentElement(),null);
        	objLabServiceEventList = getLabServiceEvents(xmlCDA.getDocumentElement());
        	if (objLabServiceEventList != null && objLabServiceEventList.size() > 0){
        		// Appends to the list already installed by setServiceEvents. When that list is
        		// absent or empty, the lab codes become the whole list.
        		if (objDoc.getEventCode() != null && objDoc.getEventCode().size() > 0) objDoc.getEventCode().addAll(objLabServiceEventList);
        		else objDoc.setEventCode(objLabServiceEventList);
        	}
        } else if (objDoc.getTypeCode()!=null && objDoc.getTypeCode().getNodeRepresentation().equals(strBPPCTypeCode)) {
    		setServiceEvents(objDoc, xmlCDA.getDocumentElement(), "1.3.6.1.4.1.19376.1.5.3.1.2.6");
        } else {
    		setServiceEvents(objDoc, xmlCDA.getDocumentElement(),null);
        }
        // Turns an empty event list into null.
        if (objDoc.getEventCode() != null && objDoc.getEventCode().isEmpty())objDoc.setEventCode(null);
        // When the first documentationOf has an effectiveTime, its raw values replace the range
        // computed by setServiceEvents.
        String[] strServiceTimeArray = getServiceTime(xmlCDA.getDocumentElement());
        if (strServiceTimeArray != null && strServiceTimeArray.length == 2){
        	objDoc.setServiceStartTime(strServiceTimeArray[0]);
        	objDoc.setServiceStopTime(strServiceTimeArray[1]);
        }
        
        // Null when the setId has no value.
        objDoc.setReferenceIdList( getELGAReferenceIdList(xmlCDA.getDocumentElement()) );
        
        // write it into the source
        objDoc.setSubmissionSet(objSubmissionSet);
        // The entry is collected only when a source submission exists. A null documents list is
        // replaced by a new list holding just this entry.
        if( objSrcSubmission != null && objDoc != null ) 
        {
        	if( objSrcSubmission.getDocuments() == null )
        	{
                ArrayList<DocumentClientDto> objDocumentList = new ArrayList<DocumentClientDto>();
                objDocumentList.add(objDoc);
                objSrcSubmission.setDocuments(objDocumentList);
        	}   // of if( objSrcSubmission.getDocuments() == null )
        	else
        	{
        		objSrcSubmission.getDocuments().add(objDoc);
        	}
        }   // of if( objSrcSubmission != null && objDoc != null ) 
        return objDoc;
    }   // of DocumentClientDto addDocumentMetadata(...)

	/**
	 * 
	 * @param elemClinicalDocument
	 * @return referenceIdList
	 * @throws Exception
	 */
	public static ArrayList<String> getELGAReferenceIdList( Element elemClinicalDocument ) throws Exception
	{
		// Builds at most one reference id from the CDA setId. The result is null, not an empty
		// list, when the setId carries no value.
		ArrayList<String> objReferenceIdList = null;
		String strRoot;
		String strExtension;
		
		// get setId
        Element elemId = XmlInspector.getSpecificElementByName( elemClinicalDocument, "setId" );
	    strRoot = XmlInspector.getAttributeValue(elemId,"root");
	    strExtension = XmlInspector.getAttributeValue(elemId,"extension");
	    Identifier objSetId = new Identifier(strRoot,strExtension);	    
	    sysLog.debug("SetId=" + objSetId);
	    
	    // The Identifier decides whether there is a value. A missing root or extension becomes an
	    // empty string, so extension E with root 1.2.3 gives E^^^&1.2.3&ISO followed by the fixed
	    // type suffix.
	    if(objSetId.hasValue()){
	    	// Reference ID = sourcePatientId^^^&sourceId&ISO^id-type-code
	    	String strReferenceId =
	    		(objSetId.getExtension() != null ? objSetId.getExtension() : "") + 
	    		"^^^&" + 
	    		(objSetId.getRoot() != null ? objSetId.getRoot() : "") + 
	    		"&ISO^urn:elga:iti:xds:2014:ownDocument_setId";
	    	sysLog.debug("getReferenceIdList: ReferenceId=" + strReferenceId);
	    	objReferenceIdList = new ArrayList<String>();
	    	objReferenceIdList.add(strReferenceId);
	    }
		
	    return(objReferenceIdList);
	}    // of ArrayList<String> getELGAReferenceIdList(...)
	
    /**
     * @param elemClinicalDocument
     * @return
     * @throws Exception
     */
    public static String getUniqueId(Element elemClinicalDocument)
    throws Exception
    {
        // The value comes from the id element XmlInspector finds under the clinical document. The
        // root attribute is required.
        String strUniqueId = "";
        // get UniqueId from <id root extension>
        Element elemId = XmlInspector.getSpecificElementByName( elemClinicalDocument, "id" );
        
        String strRoot = XmlInspector.getAttributeValue(elemId, "root");
        String strExtension = XmlInspector.getAttributeValue(elemId, "extension");
        
        sysLog.debug("** Id: Root: " + strRoot + " Extension: " + strExtension);

        // A missing or empty root throws, because the unique id cannot be formed without it.
        if(strRoot==null||strRoot.equals(""))
        {
            throw new Exception("No root attribute in id element of ClinicalDocument is given.");
        }
        else
        {
        	// "OID dieser Organisation"^"lokale ID"
        	if(strExtension==null||strExtension.equals(""))
            {
            	// append no id
        		strUniqueId = strRoot;	 
            }
        	else
        	{
                // For example root 1.2.3 with extension 42 gives 1.2.3^42. Without an extension
                // the result is just 1.2.3.
                strUniqueId = strRoot + "^" + strExtension;
        	}     
        }
        /**
         * @sysout uniqueId
         */
        sysLog.info("** UniqueId: " + strUniqueId);
        return strUniqueId;
    }   // of getUniqueId (...)

    /**
     * @return 
     * @throws Exception
     */
    public static String createUUID() throws Exception
    {
    	// Asks the UUIDFactory singleton for a new UUID and prefixes its string form with
    	// urn:uuid:, the form stored as entry UUID and parent document id.
    	String strUUID = "";
 	    UUIDFactory uf = UUIDFactory.getInstance();
	    UUID uuid = uf.newUUID();
        strUUID = "urn:uuid:" + uuid;
        /**
         * @sysout uuid
         */
        sysLog.info("** UUID: " + strUUID);
        return strUUID;
    }   // of createUUID (...)

    /**
     * @param elemClinicalDocument
     * @return
     * @throws Exception
     */
    private static String getCreationTime(Element elemClinicalDocument)
    throws Exception
    {
        // Reads the value attribute of an effectiveTime child of the clinical document.
        String strCreationTime = XmlInspector.getAttributeValueFromChildByNameAndAttribute(elemClinicalDocument, "effectiveTime", "value");
        /**
         * @sysout creationTime
         */
        sysLog.debug("** CreationTime: " + strCreationTime);
        // A missing or empty value throws, since creation time is needed for both submission time
        // and entry metadata.
        if(strCreationTime==null||strCreationTime.equals(""))
        {
            throw new Exception("No CreationTime is set in CDA.");
        }
        else
        {
        	// The value is converted to UTC through DateTimeUtilities. If conversion fails, the
        	// error is logged and the original string is returned instead of throwing.
        	try
        	{
                return DateTimeUtilities.convertDateTimeToUTC_0(strCreationTime);
        	}
        	catch(Exception e)
        	{
                sysLog.error("Error when try to convert CreationTime '" + strCreationTime + "' to UTC 0.",e);
                return strCreationTime;
        	}
        }
    }   // of getCreationTime (...)
    
    /**
     * @param elemClinicalDocument
     * @return
     * @throws Exception
     */
    private ArrayList<IntendedRecipientClientDto> getIntendedRecipient(Element elemClinicalDocument)
    throws Exception
    {
        // Collects intendedRecipient elements under informationRecipient and turns each one into a
        // transfer object.
        ArrayList<IntendedRecipientClientDto> objIntendedRecipientList = new ArrayList<IntendedRecipientClientDto>();
        ArrayList<Node> objIntendedRecipientNodeList = new ArrayList<Node>();
        XmlInspector.getSpecificElementsByNameAndParent(objIntendedRecipientNodeList, elemClinicalDocument
                                                            , "informationRecipient"
                                                            , "intendedRecipient"
                                                            , false);

        for(int i=0; i<objIntendedRecipientNodeList.size(); i++)
        {
            // get name of intended recipient
        	Element elemIntendedRecipient = (Element)objIntendedRecipientNodeList.get(i);
            Element elemId = XmlInspector.getSpecificElementByName( elemIntendedRecipient, "id" );
        	// Person name and id are read from the recipient's own informationRecipient child and
        	// formatted as XCN by the element-based getPersonXCNFormat.
        	Element elemInformationRecipient = XmlInspector.getSpecificElementByName( elemIntendedRecipient, "informationRecipient" );
        	String strIntendedRecipient = getPersonXCNFormat(elemId, elemInformationRecipient);
        	
            Element elemOrg = XmlInspector.getSpecificElementByName(
                    (Element)objIntendedRecipientNodeList.get(i), "receivedOrganization");
        	// null when the recipient has no receivedOrganization or its organisation has no name.
        	String strOrg = getOrganizationXONFormat(elemOrg);
        	
        	// A recipient is kept only when both the person and the organisation strings are
        	// non-empty. Partial recipients are skipped without a warning.
        	if(strIntendedRecipient != null && !strIntendedRecipient.equals("") && 
        	   strOrg != null && !strOrg.equals(""))
        	{
        		IntendedRecipientClientDto objIntendedRecipient = new IntendedRecipientClientDto();
        		objIntendedRecipient.setPerson(strIntendedRecipient);
        		objIntendedRecipient.setOrganisation(strOrg);
        		objIntendedRecipientList.add(objIntendedRecipient);
                /**
                 * @sysout intendedRecipient
                 */
        		sysLog.info("** " + (i+1) + ". IntendedRecipient: \n");
        		sysLog.info("         - Organization: " + objIntendedRecipient.getOrganisation() + " \n");
        		sysLog.info("         - Name: " + objIntendedRecipient.getPerson() + " \n");
        		sysLog.info("         - INet: " + objIntendedRecipient.getINet() + " \n");
        	}
        }   // of for(int i=0;i<objIntendedRecipientNodeList.size();i++)
        // Returns null rather than an empty list, which the callers pass on unchanged.
        if ( ! objIntendedRecipientList.isEmpty() )
        {
            return objIntendedRecipientList;
        }
        return null;
    }   // of ArrayList<IntendedRecipientClientDto> getIntendedRecipient (...)

    /**
     * @param elemClinicalDocument
     * @return
     * @throws Exception
     */
    private String getSubmissionSetName(Element elemClinicalDocument)
    throws Exception
    {
        // get Title of the Document
        String strSubSetName = 
        					      XmlInspector.getContentByElementName(elemClinicalDocument,"title");
        /**
         * @sysout subSetName
         */
        sysLog.info("** SubmissionSetName: " + strSubSetName);
        // The name is the title content. A missing title only produces a warning, so the name may
        // be null or empty.
        if(strSubSetName == null || strSubSetName.equals(""))
        {
            sysLog.warn("No title in CDA header found. Cannot set name of SubmissionSet Metadata.");
        }
        return strSubSetName;
    }   // of String getSubmissionSetName (...)

    /**
     * @param elemClinicalDocument
     * @return
     * @throws Exception
     */
    private String getSubmissionSetDescription(Element elemClinicalDocument)
    throws Exception
    {
        // get Title of the Document
        String strSubSetDescription = "Description of " 
        		                       + XmlInspector.getContentByElementName(elemClinicalDocument,"title");
        /**
         * @sysout subSetDescription
         */
        sysLog.info("** SubmissionSetDescription: " + strSubSetDescription);
        if(strSubSetDescription == null || strSubSetDescription.equals(""))
        {
            sysLog.warn(
            	"No title in CDA header found. Cannot set description of SubmissionSet Metadata.");
        }
        return strSubSetDescription;
    }   // of String getSubmissionSetDescription (...)

	/**
	 * strSourcePatientInfo definition:[ITI TF-3 4.1.2]
	 * 'PID|||sourcePatientID^^^&amp;assigningAuthorityID&amp;ISO^&apos;PI&apos;'
	 * @param elemClinicalDocument
	 * @return strPatientInfoList
	 * @throws Exception
	 */
	private List<String> getPatientInfo(Element elemClinicalDocument,String strSourceRecordTargetID)
	throws Exception
    {
        // Each entry has the form PID-n|value, added in the order 3, 5, 7, 8, 11, and only for
        // fields that have content.
        List<String> strPatientInfoList = new ArrayList<String>();
        String strBirthTime = ""; String strGender = "";
        String strGivenName = "";           String strFamilyName = "";
        String strCity = "";
        String strPostalCode = "";
        String strStreet = "";
        String strCountry = "";
        String strState = "";

	    // recordTarget/patientRole is required. Without it the method throws.
	    Element elemPatientRole = XmlInspector.getSpecificElementByNameAndParent(elemClinicalDocument, 
	                                          "recordTarget", "patientRole", false);
	
	    if(elemPatientRole==null)
	    {
	        throw new Exception("There is no element patientRole in recordTarget of CDA available.");
	    }
	    
	    // patient name
	    Element elemName = XmlInspector.getSpecificElementByNameAndParent(elemPatientRole, "patient", "name");
	    
        // address
        Element elemAddr = XmlInspector.getSpecificElementByName(elemPatientRole,"addr");
        // The patient element is taken as the parent of the name element, so it is located only
        // through its name child.
        Element elemPatient = elemName!=null?(Element)elemName.getParentNode():null;
        Element elemBirthTime = XmlInspector.getSpecificElementByName(elemPatient,"birthTime");
        Element elemGiven = XmlInspector.getSpecificElementByName(elemName,"given");
        Element elemFamily = XmlInspector.getSpecificElementByName(elemName,"family");
        Element elemGender = XmlInspector.getSpecificElementByName(elemPatient,"administrativeGenderCode");
        
	    strGender = XmlInspector.getAttributeValue(elemGender,"code");
	    strBirthTime = XmlInspector.getAttributeValue(elemBirthTime,"value");
	    strGivenName = elemGiven!=null&&elemGiven.getTextContent()!=null?elemGiven.getTextContent():"";
	    strFamilyName = elemFamily!=null&&elemFamily.getTextContent()!=null?elemFamily.getTextContent():"";
	    
	    // PID-3 is the caller-supplied id, not one read from the CDA.
	    if(strSourceRecordTargetID != null && ! strSourceRecordTargetID.equals(""))
	    {
	        strPatientInfoList.add("PID-3|" + strSourceRecordTargetID);
	    }
	    // The name entry needs both family and given name. Family F and given G give PID-5|F^G.
	    if(strGivenName != null && !strGivenName.equals("") &&
	       strFamilyName != null && !strFamilyName.equals("") )
	    {
	        strPatientInfoList.add("PID-5|" + strFamilyName + "^" + strGivenName);
	    }
	    if(strBirthTime != null && !strBirthTime.equals("") )
	    {
	    	// HL7-Format YYYYMMDD needed !
	    	GregorianCalendar objCalendar = new GregorianCalendar(); 
	    	// The CDA birth time is parsed into a Date and formatted through HAPI CommonDT,
	    	// whatever precision the original value had.
	    	objCalendar.setTime(DateTimeUtilities.getDate(strBirthTime));
	    	String strHL7BirthDate = CommonDT.toHl7DTFormat(objCalendar);
	        strPatientInfoList.add("PID-7|" + strHL7BirthDate);
	    }
	    if(strGender != null && !strGender.equals("") )
	    {
	        strPatientInfoList.add("PID-8|" + strGender);
	    }
	    if(elemAddr != null)
	    {
	        Element elemCity = XmlInspector.getSpecificElementByName(elemAddr,"city");
	        Element elemPostalCode = XmlInspector.getSpecificElementByName(elemAddr,"postalCode");
	        Element elemStreet = XmlInspector.getSpecificElementByName(elemAddr,"streetAddressLine");
	        Element elemCountry = XmlInspector.getSpecificElementByName(elemAddr,"country");
	        Element elemState = XmlInspector.getSpecificElementByName(elemAddr,"state");
	        strCity = elemCity!=null&&elemCity.getTextContent()!=null?elemCity.getTextContent():"";
	        strPostalCode = elemPostalCode!=null&&elemPostalCode.getTextContent()!=null?elemPostalCode.getTextContent():"";
	        strStreet = elemStreet!=null&&elemStreet.getTextContent()!=null?elemStreet.getTextContent():"";
	        strCountry = elemCountry!=null&&elemCountry.getTextContent()!=null?elemCountry.getTextContent():"";
	        strState = elemState!=null&&elemState.getTextContent()!=null?elemState.getTextContent():"";
	        // The address entry is written when any of its five parts is non-empty. Missing parts
	        // become empty fields.
	        if(
	           (     strCity           != null && !strCity.equals("")
		          || strPostalCode     != null && !strPostalCode.equals("")
		          || strStreet         != null && !strStreet.equals("")
		          || strCountry        != null && !strCountry.equals("")
		          || strState          != null && !strState.equals("")
	           )
	         )
	        {
	            // Street S and city C with nothing else give PID-11|S^^C^^^.
	            strPatientInfoList.add("PID-11|" + strStreet + "^^" + strCity + "^" + strState + "^" + strPostalCode + "^" + strCountry);
	        }
	    }
	    /**
	     * @sysout srcPatientInfo
	     */
	    sysLog.info("** Patient Info: " + strPatientInfoList);
	    return strPatientInfoList;
    }    // of List<String> getPatientInfo(...)

	/**
	 * @param xmlCDA
	 * @return strPatientId
	 * @throws Exception
	 */
	public static String getPatientId( Document xmlCDA ) throws Exception
    {
		// The id comes from patientRole/id. A missing patientRole or id element throws.
		Element elemPatient = 
			XmlInspector.getSpecificElementByNameAndParent(
					xmlCDA.getDocumentElement(),"recordTarget","patientRole",false);
        if(elemPatient == null)
        {
            throw new Exception("There is no element patientRole in recordTarget of CDA available.");
        }
        Element elemId = XmlInspector.getSpecificElementByName(elemPatient,"id");
        if(elemId==null)
        {
        	throw new Exception("There is no element id in patientRole of CDA available.");
        }
        String strPatientId = 
        	XmlInspector.getAttributeValue(elemId,"extension");
        // A missing extension is logged only. The caller receives that null or empty value.
        if(strPatientId==null||strPatientId.equals(""))
        {
            sysLog.error("The element id of patientRole has no attribute extension. No PatientId is available.");
        }
        return strPatientId;
    }   // of String getPatientId (...)

    /**
     * @param objUser User who is the author
     * @return
     * @throws Exception
     */
    protected String getAuthorPerson( SpiritUserClientDto objUser ) throws Exception
    {
        String strAuthorPerson = "";
        // A null user throws before any formatting.
        if(objUser==null)throw new Exception("No User is given.");

        strAuthorPerson = getPersonXCNFormat(objUser);
        return strAuthorPerson;
    }   // of String getAuthorPerson (...)

    /**
	 * @param xmlCDA
	 * @return strAuthorPersonList
	 * @throws Exception
	 */
	public static ArrayList<String> getAuthorPerson(Document xmlCDA)
    throws Exception
    {
        // Resolves the document element and uses the element-based author search.
        return getAuthorPerson(xmlCDA.getDocumentElement());
    }
 
	/**handles author (person, device)
     * @param elemClinicalDocument
     * @return strAuthorPersonList
     * @throws Exception
     */
    protected static ArrayList<String> getAuthorPerson(Element elemClinicalDocument)
    throws Exception
    {
        // Each author contributes up to two strings, person first and then device, in document
        // order. The result is null rather than empty when no string was produced.
        ArrayList<String> strAuthorPersonList = new ArrayList<String>();
        String strAuthorPerson = "";
        String strAuthoringDevice = "";
        ArrayList<Node> authorNodeList = new ArrayList<Node>();
    	XmlInspector.getSpecificElementsByName(authorNodeList, elemClinicalDocument, "author");

            for(int i=0; i < authorNodeList.size(); i++)
            {
                // get name of author
                Element elemAssignedAuthor = XmlInspector.getSpecificElementByName(
                        (Element)authorNodeList.get(i), "assignedAuthor");
                
                if(elemAssignedAuthor == null)
                {
                    // An author element without assignedAuthor throws, aborting the whole lookup
                    // even if other authors are complete.
                    throw new Exception("The element 'author' has no child element 'assignedAuthor'.");
                }
                Element elemId = XmlInspector.getSpecificElementByName(elemAssignedAuthor, "id");
                Element elemAssignedPerson = XmlInspector.getSpecificElementByName(elemAssignedAuthor, "assignedPerson");
                if(elemAssignedPerson != null)
                {
                    // Empty or null person strings are skipped rather than added.
                    strAuthorPerson = getPersonXCNFormat(elemId, elemAssignedPerson);
	                /**
	                 * @sysout authorName
	                 */
                    if(strAuthorPerson != null && !strAuthorPerson.equals(""))
                    {
		                sysLog.info("** " + (i+1) + ". AuthorPerson: " + strAuthorPerson);
		                strAuthorPersonList.add(strAuthorPerson);
                    }
                }
                // get device of author
                Element elemAssignedAuthoringDevice = XmlInspector.getSpecificElementByName(elemAssignedAuthor, "assignedAuthoringDevice");
                if(elemAssignedAuthoringDevice != null)
                {
                	// Device strings join the same list as person strings, so callers cannot tell
                	// them apart.
                	strAuthoringDevice = getDeviceXCNFormat(elemId, elemAssignedAuthoringDevice);
                    if(strAuthoringDevice != null && !strAuthoringDevice.equals(""))
                    {
		                sysLog.info("** " + (i+1) + ". AuthoringDevice: " + strAuthoringDevice);
		                strAuthorPersonList.add(strAuthoringDevice);
                    }
               }
            }   // of for(int i=0;i<authorNodeList.size();i++)

        if ( ! strAuthorPersonList.isEmpty() )
        {
            return strAuthorPersonList;
        }
        return null;
    }   // of ArrayList<String> getAuthorPerson (...)

	/**
     * @param objUser
     * @return strPersonXCN
     * @throws Exception
     */
    public static String getPersonXCNFormat(IPerson objUser)
    throws Exception
    {
        // The first uid, surname and title and the first two given names are used. Missing arrays
        // or slots become empty strings.
        String strPersonXCN = "";
        String strIdentifier = objUser.getUid() != null && objUser.getUid().length > 0 ? objUser.getUid()[0] : "";
        String strFamilyName = objUser.getSurname() != null && objUser.getSurname().length > 0 ? objUser.getSurname()[0] : "";
        String strGivenName1 = objUser.getGivenName() != null && objUser.getGivenName().length > 0 ? objUser.getGivenName()[0] : "";
        String strGivenName2 = objUser.getGivenName() != null && objUser.getGivenName().length > 1 ? objUser.getGivenName()[1] : "";
        String strSuffix = "";
        String strPrefix = objUser.getTitle() != null && objUser.getTitle().length > 0 ? objUser.getTitle()[0] : "";
        // The assigning authority is the OID of the user's login organisation, or empty.
        String strAssigningAuthority = objUser.getLoginOrganisation() != null && objUser.getLoginOrganisation().getOid() != null 
        							   ? objUser.getLoginOrganisation().getOid() : "";
   		
    // pflicht: firstname, lastname, identifier
    // opt: allg: personen-titel	lfd: personen titel	     suffix	

        if( (strIdentifier != null && !strIdentifier.equals(""))||
            (strFamilyName != null && !strFamilyName.equals(""))||
            (strGivenName1 != null && !strGivenName1.equals("")) )
        {
            // Uid 123, surname F, given G, no second given name, no title and organisation OID
            // 1.2.3 give 123^F^G^^^^^^&1.2.3&ISO.
            strPersonXCN = strIdentifier + "^";
            strPersonXCN = strPersonXCN + strFamilyName + "^";
            strPersonXCN = strPersonXCN + strGivenName1 + "^";
            strPersonXCN = strPersonXCN + strGivenName2 + "^";
            strPersonXCN = strPersonXCN + strSuffix + "^";
            strPersonXCN = strPersonXCN + strPrefix + "^" + "^^" + "&";
            strPersonXCN = strPersonXCN + strAssigningAuthority + "&ISO";
        }
        else
        {
            sysLog.warn("Not able to create XCN datatype (HL7 V2 Extended Person Name). Either name or an identifier shall be present.");
            return null;
        }
        return strPersonXCN;
    }   // of String getPersonXCNFormat (...)

    /**
     * @param elemId
     * @param elemPerson
     * @return
     * @throws Exception
     */
    private static String getPersonXCNFormat(Element elemId, Element elemPerson)
    throws Exception
    {   
        String strPersonXCN = "";
        Element elemName = XmlInspector.getSpecificElementByName(elemPerson, "name");
        
        // This only warns; whether a string is produced is decided by the content check further
        // down.
        if(elemId == null && elemName == null)
        {
            sysLog.warn(
              "Not able to create XCN datatype (HL7 V2 Extended Person Name). Either name or an identifier shall be present.");
        }
        String strIdentifier = XmlInspector.getAttributeValue(elemId, "extension");
        String strFamilyName = XmlInspector.getContentByElementName(elemName, "family");
        ArrayList<Node> objGivenNodeList = new ArrayList<Node>();
        XmlInspector.getSpecificElementsByName(objGivenNodeList, elemName, "given");
        // Given names are taken in document order, first and second only.
        String strGivenName1 = objGivenNodeList.size()>0?objGivenNodeList.get(0).getTextContent():"";
        String strGivenName2 = objGivenNodeList.size()>1?objGivenNodeList.get(1).getTextContent():"";
        String strSuffix = XmlInspector.getContentByElementName(elemName, "suffix");
        String strPrefix = XmlInspector.getContentByElementName(elemName, "prefix");
        // The id root serves as assigning authority.
        String strAssigningAuthority = XmlInspector.getAttributeValue(elemId, "root");
   		
    // pflicht: firstname, lastname, identifier
    // opt: allg: personen-titel	lfd: personen titel	     suffix	

        if( (strIdentifier != null && !strIdentifier.equals(""))||
            (strFamilyName != null && !strFamilyName.equals(""))||
            (strGivenName1 != null && !strGivenName1.equals("")) )
        {
            // Same XCN layout as the IPerson overload, with suffix and prefix taken from the name
            // element.
            strPersonXCN = strIdentifier + "^";
            strPersonXCN = strPersonXCN + strFamilyName + "^";
            strPersonXCN = strPersonXCN + strGivenName1 + "^";
            strPersonXCN = strPersonXCN + strGivenName2 + "^";
            strPersonXCN = strPersonXCN + strSuffix + "^";
            strPersonXCN = strPersonXCN + strPrefix + "^" + "^^" + "&";
            strPersonXCN = strPersonXCN + strAssigningAuthority + "&ISO";
        }
        else
        {
            // Neither identifier, family name nor first given name was found.
            sysLog.warn("Not able to create XCN datatype (HL7 V2 Extended Person Name). Either name or an identifier shall be present.");
            return null;
        }
        return strPersonXCN;
    }   // of String getPersonXCNFormat (...)

    /**
     * @param elemId
     * @param elemDevice
     * @return strDeviceXCN
     * @throws Exception
     */
    private static String getDeviceXCNFormat(Element elemId, Element elemDevice)
    throws Exception
    {
        // Formats an authoring device in XCN layout, with model name and software name in place of
        // family and given name.
        String strDeviceXCN = "";
        Element elemManufacturerModelName = XmlInspector.getSpecificElementByName(elemDevice, "manufacturerModelName");
        Element elemSoftwareName = XmlInspector.getSpecificElementByName(elemDevice, "softwareName");
        // Returns null only when there is no id, no model name and no software name element.
        if(elemId == null && elemManufacturerModelName == null && elemSoftwareName == null)
        {
            sysLog.warn("Not able to create XCN datatype (HL7 V2 Extended Person Name). Either name or an identifier shall be present.");
            return null;
        }
        String strIdentifier = XmlInspector.getAttributeValue(elemId, "extension");
        String strManufacturerModelName = 
        elemManufacturerModelName != null ? 
        		elemManufacturerModelName.getTextContent()
        		:"";
        // Empty element text falls back to the displayName attribute. The same is done for the
        // software name.
        if(strManufacturerModelName == null || strManufacturerModelName.equals(""))
        	strManufacturerModelName = 
        		XmlInspector.getAttributeValue(elemManufacturerModelName, "displayName");
        String strSoftwareName = 
         elemSoftwareName != null ? 
        	   elemSoftwareName.getTextContent()
        		:"";
        if(strSoftwareName == null || strSoftwareName.equals(""))
        	strSoftwareName = 
        		XmlInspector.getAttributeValue(elemSoftwareName, "displayName");
        String strAssigningAuthority = XmlInspector.getAttributeValue(elemId, "root");
            // Warns only: the device string is built even when all three values are empty.
            if( (strIdentifier == null || strIdentifier.equals("")) &&
                (strManufacturerModelName == null || strManufacturerModelName.equals("")) &&
                (strSoftwareName == null || strSoftwareName.equals("") ))
            {
                sysLog.warn("Not able to create XCN datatype (HL7 V2 Extended Person Name). Either name or an identifier shall be present.");
            }
            // Id D1, model M, software S and root 1.2.3 give D1^M^S^^^^^^^&1.2.3&ISO.
            strDeviceXCN = strIdentifier + "^";
            strDeviceXCN = strDeviceXCN + strManufacturerModelName + "^";
            strDeviceXCN = strDeviceXCN + strSoftwareName + "^";
            strDeviceXCN = strDeviceXCN + "^^^^^^&";
            strDeviceXCN = strDeviceXCN + strAssigningAuthority + "&ISO";
        return strDeviceXCN;
    }   // of String getDeviceXCNFormat (...)
    
    /** one author implemented
     * @param objOrg
     * @return strAuthorInstitutionList
     * @throws Exception
     */
    protected ArrayList<String> getAuthorInstitution(
    		SpiritOrganisationClientDto objOrg   // Organisation des Users, der Autor ist 
    	                           ) throws Exception
    {
    	// A null organisation throws. Otherwise a one-entry list is returned.
    	if(objOrg == null) throw new Exception("No Organization is given.");
    	ArrayList<String> objAuthorInstitutionList = new ArrayList<String>();
    	String strOrganization = null;
    	String strOrgName = objOrg.getOrganisationName();
    	String strOrgId = objOrg != null ? objOrg.getOid():"";
    	if(strOrgName != null && !strOrgName.equals("") && 
    	   strOrgId != null && !strOrgId.equals(""))
    	{
    		// Name Org with OID 1.2.3 gives Org^^^^^^^^^1.2.3, the same layout
    		// getOrganizationXONFormat uses when there is no extension.
    		strOrganization =   strOrgName + "^^^^^^^^^" + strOrgId;
    	}
    	else if
    	    (strOrgName != null && !strOrgName.equals("") )
    	{
    		   strOrganization = strOrgName;
    	}
    	objAuthorInstitutionList.add(strOrganization);
        return objAuthorInstitutionList;
    }   // of ArrayList<String> getAuthorInstitution (...)

    /**	 for CDA-Document
     * @param xmlCDA
     * @return strAuthorInstitutionList
     * @throws Exception
     */
    public static ArrayList<String> getAuthorInstitution(Document xmlCDA)
    throws Exception
    {
        return getAuthorInstitution(xmlCDA.getDocumentElement());
    }
    
    /**
     * @param elemClinicalDocument
     * @return strAuthorInstitution
     * @throws Exception
     */
    protected static ArrayList<String> getAuthorInstitution(Element elemClinicalDocument)
    throws Exception
    {
        // One XON string per author whose assignedAuthor/representedOrganization yields one.
        // Authors without it are skipped silently.
        ArrayList<String> objAuthorInstitutionList = new ArrayList<String>();
        String strAuthorInstitution = "";
        ArrayList<Node> authorNodeList = new ArrayList<Node>();
    	XmlInspector.getSpecificElementsByName(authorNodeList,elemClinicalDocument,"author");

        for(int i=0;i<authorNodeList.size();i++)
        {
            // get the representedOrganisation of an assignedAuthor
            Element elemRepOrganization = 
            	(Element)XmlInspector.getSpecificElementByNameAndParent(
                    (Element)authorNodeList.get(i), 
                              "assignedAuthor"
                            , "representedOrganization",false);
            strAuthorInstitution = getOrganizationXONFormat(elemRepOrganization);
            if(strAuthorInstitution != null && !strAuthorInstitution.equals(""))
            {
		        sysLog.info("** " + (i+1) + ". AuthorInstitution: " + strAuthorInstitution);
		        objAuthorInstitutionList.add(strAuthorInstitution);
            }
        }   // of for(int i=0;i<authorNodeList.size();i++)
        // Returns null rather than an empty list. getSubmissionSetMetadata checks both cases.
        if ( ! objAuthorInstitutionList.isEmpty() )
        {
            return objAuthorInstitutionList;
        }
        return null;
    }   // of ArrayList<String> getAuthorInstitution (...)

    /**
     * @param elemOrganization
     * @return
     * @throws Exception
     */
    private static String getOrganizationXONFormat( Element elemOrganization )
    throws Exception
    {
        // Null for a null organisation or one without a name. The richest layout the available
        // name, root and extension allow is chosen.
        String strOrganizationXON = null;
        if(elemOrganization != null) 
        {
            Element elemId = XmlInspector.getSpecificElementByName(elemOrganization, "id", false);
            String strOrgName = XmlInspector.getContentByElementName(elemOrganization, "name");
            String strOrgId = XmlInspector.getAttributeValue(elemId, "root");
	        String strOrgIdExt = XmlInspector.getAttributeValue(elemId, "extension");
	        if(strOrgName != null && !strOrgName.equals("") &&
	           strOrgId != null && !strOrgId.equals("") &&
		       strOrgIdExt != null && !strOrgIdExt.equals(""))
	        {
	            // Name Org, root 1.2.3 and extension 9 give Org^^^^^1.2.3&ISO^^^^9.
	            strOrganizationXON = strOrgName + "^^^^^" + strOrgId + "&ISO^^^^" + strOrgIdExt;
	        }
	        else if(strOrgName != null && !strOrgName.equals("") &&
	            strOrgId != null && !strOrgId.equals("") )
	        {
	            // Without an extension: Org^^^^^^^^^1.2.3.
	            strOrganizationXON = strOrgName + "^^^^^^^^^" + strOrgId;
	        }
	        else if(strOrgName != null && !strOrgName.equals("") )
	        {
	            strOrganizationXON = strOrgName;
	        }
        }
	    return strOrganizationXON;
    }   // of String getOrganizationXONFormat (...)

    /**
     * @param elemClinicalDocument
     * @return strLegalAuthenticator
     * @throws Exception
     */
    private String getLegalAuthenticator(Element elemClinicalDocument)
    throws Exception
    {
        // Returns the first legalAuthenticator that yields a person string. Later ones are
        // ignored.
        String strLegalAuthenticator = "";
        ArrayList<Node> legalAuthenticatorNodeList =  new ArrayList<Node>();
        XmlInspector.getSpecificElementsByName(legalAuthenticatorNodeList,elemClinicalDocument, "legalAuthenticator");

        for(int i=0;i<legalAuthenticatorNodeList.size();i++)
        {
            // get name of legalAuthenticator
            Element elemAssignedEntity = XmlInspector.getSpecificElementByName(
                    (Element)legalAuthenticatorNodeList.get(i), "assignedEntity");
        	if(elemAssignedEntity == null)
            {
              // An earlier legalAuthenticator without assignedEntity aborts the search with an
              // exception.
              throw new Exception("The element 'legalAuthenticator' has no child element 'assignedEntity'.");
            }
            Element elemId = XmlInspector.getSpecificElementByName(elemAssignedEntity, "id");
            Element elemAssignedPerson = XmlInspector.getSpecificElementByName(elemAssignedEntity, "assignedPerson");
            strLegalAuthenticator = getPersonXCNFormat(elemId, elemAssignedPerson);

            if(strLegalAuthenticator != null && !strLegalAuthenticator.equals(""))
            {
	            sysLog.info("** " + (i+1) + ". LegalAuthenticator: " + strLegalAuthenticator);
	            return strLegalAuthenticator;
            }
        }   // of for(int i=0;i<legalAuthenticatorNodeList.size();i++)
        // Null when there is no legalAuthenticator or none yields a person string.
        return null;
    }   // of getLegalAuthenticator (...)

    /**
     * @param xmlCDA
     * @return
     * @throws Exception
     */
    public static String getDocumentName(Document xmlCDA)
    throws Exception
    {
        return getDocumentName(xmlCDA.getDocumentElement());
    }
    
    /**
     * @param elemClinicalDocument
     * @return strDocumentName
     * @throws Exception
     */
    protected static String getDocumentName(Element elemClinicalDocument)
    throws Exception
    {
        // get Title of the Document
        String strDocumentName = 
        							     XmlInspector.getContentByElementName(elemClinicalDocument,"title");
        /**
         * @sysout documentName
         */
         sysLog.info("** DocumentName: " + strDocumentName);
         if(strDocumentName == null || strDocumentName.equals(""))
         {
             sysLog.warn("No title in CDA header found. Cannot set name of Document Metadata.");
         }
         return strDocumentName;
    }   // of String getDocumentName (...)

    /**
     * @param xmlCDA
     * @return
     * @throws Exception
     */
    public static String getDocumentDescription(Document xmlCDA)
    throws Exception
    {
        return getDocumentDescription(xmlCDA.getDocumentElement());
    }
    
    /**
     * @param elemClinicalDocument
     * @return strDocumentDescription
     * @throws Exception
     */
    protected static String getDocumentDescription(Element elemClinicalDocument)
    throws Exception
    {
        // get Title of the Document
        String strDocumentDescription = "";
        Element elemStructuredBody = XmlInspector.getSpecificElementByName(elemClinicalDocument, "structuredBody", false);
        Element elemCode = XmlInspector.getSpecificElementByNameAndParentAndAttribute(elemStructuredBody, "section", "code", "code", "29299-5");
        if (elemCode!=null){
            strDocumentDescription = XmlInspector.getContentByElementName((Element)elemCode.getParentNode(),"text");
        }
        // The returned description is the title content, the same text getDocumentName returns. An
        // empty title only warns.
        strDocumentDescription = XmlInspector.getContentByElementName(elemClinicalDocument,"title");
        /**
         * @sysout documentDescription
         */
         sysLog.info("** DocumentDescription: " + strDocumentDescription);
         if(strDocumentDescription == null || strDocumentDescription.equals(""))
         {
             sysLog.warn("No title in CDA header found. Cannot set description of Document Metadata.");
         }
         return strDocumentDescription;
    }   // of String getDocumentDescription (...)

    /**
     * @param elemClinicalDocument
     * @return strLanguageCode
     * @throws Exception
     */
    protected String getLanguageCode(Element elemClinicalDocument)
    throws Exception
    {
        // get languageCode of the Document
        String strLanguageCode = XmlInspector.getAttributeValueFromChildByNameAndAttribute(
        		        elemClinicalDocument, "languageCode", "code");
        /**
         *
         * @sysout languageCode
         */
        sysLog.info("** LanguageCode: " + strLanguageCode);
        // A missing languageCode is not an error: it is logged and replaced by en-US, so callers
        // always get a locale.
        if(strLanguageCode == null || strLanguageCode.equals(""))
        {
            sysLog.warn("No languageCode in CDA header found. Cannot set languageCode of Document Metadata.");
            strLanguageCode = "en-US";
            /**
             *
             * @sysout default languageCode
             */
            sysLog.info("** Default LanguageCode: " + strLanguageCode);
        }
        return strLanguageCode;
    }   // of String getLanguageCode (...)

    /**
     * @return
     */
    protected String getMimeType()
    {
        // A fixed value used both for transfer objects and for the MimeType of DocumentMetadata.
        String strMimeType = "text/xml";
        /**
         * @sysout mimeType
         */
        sysLog.info("** MimeType: " + strMimeType);
        return strMimeType;
    }   // of String getMimeType (...)

    /**
     * @param elemClinicalDocument
     * @param strLanguageCode
     * @return
     * @throws Exception
     */
    private static IHEClassification getContentTypeCode(Element elemClinicalDocument, String strLanguageCode)
    throws Exception
    {
    	// Maps the CDA's own code element through the ContentTypeCodes scheme instead of using a
    	// supplied code.
    	Node objTypeCodeNode = XmlInspector.getSpecificElementByName(
                elemClinicalDocument, "code");
        String strTypeCode = XmlInspector.getAttributeValue(objTypeCodeNode,"code");
        sysLog.info("Try to map typeCode to content typeCode: " + strTypeCode);
        return getCode(CodeSystemDef.XdsCodes, SchemeSetDefinition.ContentTypeCodes, strLanguageCode, strTypeCode);    	
    }   // of IHEClassification getContentTypeCode (...)

    /**
     * @param strContentTypeCode
     * @param strLanguageCode
     * @return
     * @throws Exception
     */
    protected static IHEClassificationClientDto getContentTypeCode(String strContentTypeCode, String strLanguageCode)
    throws Exception
    {
		// Resolves a supplied content type code. Throws when no code matches.
		return getDtoCode(CodeSystemDef.XdsCodes, SchemeSetDefinition.ContentTypeCodes, strLanguageCode, strContentTypeCode);
}   // of IHEClassificationClientDto getContentTypeCode (...)

    /**
     * @param strFormatCode
     * @return
     * @throws Exception
     */
    public static IHEClassificationClientDto getFormatCode(String strFormatCode, String strLanguageCode)
    throws Exception
    {
		// Resolves a supplied format code in the given language. Throws when no code matches.
		return getDtoCode(CodeSystemDef.XdsCodes, SchemeSetDefinition.FormatCodes, strLanguageCode, strFormatCode);
	}   // of String getFormatCode (...)

    /**
     * @param xmlCDA
     * @param strFormatCode
     * @return
     * @throws Exception
     */
    public IHEClassification getFormatCode(Document xmlCDA, String strFormatCode)
    throws Exception
    {
        // The language is derived from the CDA's languageCode, with en-US as default.
        String strLanguageCode = Translation.getLanguageFromLocale(getLanguageCode(xmlCDA.getDocumentElement()));
		return getCode(CodeSystemDef.XdsCodes, SchemeSetDefinition.FormatCodes, strLanguageCode, strFormatCode);
	}   // of String getFormatCode (...)

    /**
     * @param strClassCode
     *
     * @param strLanguageCode
     * @return
     * @throws Exception
     */
    public static IHEClassificationClientDto getClassCode(String strClassCode, String strLanguageCode)
    throws Exception
    {
		// Resolves a supplied class code. Throws when no code matches.
		return getDtoCode(CodeSystemDef.XdsCodes, SchemeSetDefinition.ClassCodes, strLanguageCode, strClassCode);
	}   // of String getClassCode (...)

    /**
     * Maps the type code of the CDA document to a class code.
	 */
    private static IHEClassification getClassCodeFromCDA(Element elemClinicalDocument, String strLanguageCode)
    throws Exception
    {
    	// Uses the document's code element as the key into the ClassCodes scheme.
    	Node objTypeCodeNode = XmlInspector.getSpecificElementByName(
                elemClinicalDocument, "code");
        String strTypeCode = XmlInspector.getAttributeValue(objTypeCodeNode,"code");
        sysLog.info("Try to map typeCode to classCode: " + strTypeCode);
        return getCode(CodeSystemDef.XdsCodes, SchemeSetDefinition.ClassCodes, strLanguageCode, strTypeCode);
    }
    
    
    public IHEClassification getClassCode(Document xmlCDA, String strClassCode)
    throws Exception
    {
        // The language is derived from the CDA's languageCode, with en-US as default.
        String strLanguageCode = Translation.getLanguageFromLocale(getLanguageCode(xmlCDA.getDocumentElement()));
		return getCode(CodeSystemDef.XdsCodes, SchemeSetDefinition.ClassCodes, strLanguageCode, strClassCode);
	}   // of String getClassCode (...)

	/**
	 * Return the class code of a document if a main and only one classification is given
     * @param xmlCdaDocument
     * @return
     * @throws Exception
     */
    public static String getClassCodeFromAttribute(Document xmlCdaDocument, String strAttribute)
    throws Exception 
    {
    	// Reads one attribute of the code element found under the document root, selected by name.
    	Node objCodeNode = 
    		XmlInspector.getSpecificElementByName(xmlCdaDocument.getDocumentElement(),"code");
    	// strAttribute must be non-null, because it is compared through its own equals method.
    	if(strAttribute.equals("code"))
    	{
    		return 
    		XmlInspector.getAttributeValue(objCodeNode,"code");
    	}
    	else if(strAttribute.equals("display"))
    	{
        	return 
           	XmlInspector.getAttributeValue(objCodeNode,"displayName");
    	}
    	else if(strAttribute.equals("codeSystem"))
    	{
            	return 
               	XmlInspector.getAttributeValue(objCodeNode,"codeSystem");
    	}
    	else if(strAttribute.equals("codeSystemName"))
    	{
        	return 
           	   XmlInspector.getAttributeValue(objCodeNode,"codeSystemName");
    	}
    	else
    	{
    		// Any name other than the four handled ones throws.
    		throw new Exception ( "getClassCode: unknown attribute: " + strAttribute );
    	}
    }   // of public static String getClassCodeFromAttribute(Document xmlCdaDocument, String strAttribute)
    
    public String getDocTypeCode(Element elemClinicalDocument)
        throws Exception
    {
    	// The raw code attribute of the code element XmlInspector finds under the document, before
    	// any scheme mapping.
    	Node objTypeCodeNode = XmlInspector.getSpecificElementByName(
                elemClinicalDocument, "code");
        return XmlInspector.getAttributeValue(objTypeCodeNode,"code");
    }

    /**
     * @param elemClinicalDocument
     * @param strLanguageCode
     * @return
     * @throws Exception
     */
    private IHEClassificationClientDto getTypeCode(Element elemClinicalDocument, String strLanguageCode)
    throws Exception
    {
        String strTypeCode = getDocTypeCode(elemClinicalDocument);
        
        // Maps the raw document code through the TypeCodes scheme. Throws when it has no match.
        return getTypeCode(strTypeCode, strLanguageCode);
    }   // of String getTypeCode (...)
    
    /**
     * @param strTypeCode
     * @return
     * @throws Exception
     */
    public static IHEClassificationClientDto getTypeCode(String strTypeCode, String strLanguageCode)
    throws Exception
    {
		// Resolves a supplied type code in the given language.
		return getDtoCode(CodeSystemDef.XdsCodes, SchemeSetDefinition.TypeCodes, strLanguageCode, strTypeCode);
    }   // of String getTypeCode (...)

    /**
     * @param elemClinicalDocument
     * @param strLanguageCode
     * @return
     * @throws Exception
     */
    protected IHEClassificationClientDto getPracticeSettingCode(Element elemClinicalDocument, String strLanguageCode, boolean bolIsNullable)
    throws Exception
    {
    	// Searches HL7 v3 author elements for
    	// assignedAuthor/representedOrganization/asOrganizationPartOf/code and resolves its code
    	// attribute.
    	ArrayList<Element> objAuthorList = new ArrayList<Element>();
    	XmlInspector.getSpecificElementsByName(objAuthorList,elemClinicalDocument,"author","urn:hl7-org:v3");
    	for(Element elemAuthor : objAuthorList)
    	{
    		Element elemRepresentedOrganization = XmlInspector.getSpecificElementByNameAndParent(elemAuthor, "assignedAuthor", "representedOrganization", "urn:hl7-org:v3");
    		if(elemRepresentedOrganization!=null)
    		{
   				// The first author that has such a code element decides the result. Later authors
   				// are not looked at, even when this lookup fails.
   				Element elemPracticeSettingCode = XmlInspector.getSpecificElementByNameAndParent(elemRepresentedOrganization, "asOrganizationPartOf", "code", "urn:hl7-org:v3");
				if(elemPracticeSettingCode!=null)
				{
					String strPracticeSettingCode = XmlInspector.getAttributeValue(elemPracticeSettingCode,"code");
					try
					{
						return getPracticeSettingCode(strPracticeSettingCode, strLanguageCode);
					}
					catch(Exception e)
					{
						// With bolIsNullable an unknown code is logged and yields null. Otherwise
						// the lookup exception propagates.
						if(bolIsNullable)
						{
							sysLog.warn("getPracticeSettingCode: Couldn't find value '"+strPracticeSettingCode+"' in SchemeSet '"+SchemeSetDefinition.PracticeSettingCode+"'. "+e.getMessage());
							return null;
						}
						throw e;
					}
				}
    		}
    	}
    	// No author carries the code element, which is reported as null, not as an error.
    	sysLog.info("getPracticeSettingCode: No practiceSettingCode found in asOrganizationPartOf of the author.");
        return null;
    }
    
    /**
     * @param strPracticeSettingCode
     * @param strLanguageCode
     * @return
     * @throws Exception
     */
    protected IHEClassificationClientDto getPracticeSettingCode(String strPracticeSettingCode, String strLanguageCode)
    throws Exception
    {
		// Resolves a supplied practice setting code. Throws when no code matches.
		return getDtoCode(CodeSystemDef.XdsCodes, SchemeSetDefinition.PracticeSettingCode, strLanguageCode, strPracticeSettingCode);
	}

    /**
     * @param strPracticeSettingCode
     * @param strLanguageCode
     * @return
     * @throws Exception
     */
    public static IHEClassification getXdsPracticeSettingCode(String strPracticeSettingCode, String strLanguageCode)
    throws Exception
    {
		// Like the protected overload but returns an IHEClassification directly.
		return getCode(CodeSystemDef.XdsCodes, SchemeSetDefinition.PracticeSettingCode, strLanguageCode, strPracticeSettingCode);
	}

    /**
     * @param strHealthcareFacilityTypeCode
     * @return
     * @throws Exception
     */
    public static IHEClassificationClientDto getHealthcareFacilityTypeCode(String strHealthcareFacilityTypeCode, String strLanguageCode)
    throws Exception
    {
		// Resolves a supplied healthcare facility type code. Throws when no code matches.
		return getDtoCode(CodeSystemDef.XdsCodes, SchemeSetDefinition.HealthcareFacilityTypeCode, strLanguageCode, strHealthcareFacilityTypeCode);
	}

	/**
     * @param strCountryCode
     * @param strLanguageCode
     * @return
     * @throws Exception
     */
    public static IHEClassificationClientDto getCountryCode(String strCountryCode, String strLanguageCode)
    throws Exception
    {
		// Uses the patient demographics code system and its nationality scheme, not the XDS codes.
		return getDtoCode(CodeSystemDef.PatientDemographics, SchemeSetDefinition.Nationality, strLanguageCode, strCountryCode);
	}    	
    
    /**
     * @param elemClinicalDocument
     * @param strLanguageCode
     * @return
     * @throws Exception
     */
    protected ArrayList<IHEClassificationClientDto> getConfidentialityCode(Element elemClinicalDocument, String strLanguageCode)
    throws Exception
    {
        // Reads the code attribute of the confidentialityCode element.
        Node objConfidentialityCodeNode = XmlInspector.getSpecificElementByName(
                elemClinicalDocument, "confidentialityCode");
        String strConfidentialityCode = XmlInspector.getAttributeValue(objConfidentialityCodeNode,"code");
        ArrayList<IHEClassificationClientDto> list = new ArrayList<IHEClassificationClientDto>();
        // Always a one-entry list. An unknown or missing code throws from getDtoCode.
        list.add(getDtoCode(CodeSystemDef.XdsCodes, SchemeSetDefinition.ConfidentialityCode, strLanguageCode, strConfidentialityCode));
        return list;
    }

	/**
     * @param objCodeSystemDef
     * @param objSchemeSetDefinition
     * @param strLanguage
     * @param strCode
     * @return
     * @throws Exception
     */
	private static IHEClassificationClientDto getDtoCode(CodeSystemDef objCodeSystemDef,SchemeSetDefinition objSchemeSetDefinition,String strLanguage, String strCode)
	    throws Exception 
	{
		// Shared by every transfer-object lookup. A null result from EhrBaseCodeSystemTool throws
		// with the code and scheme in the message.
		Code objCode = EhrBaseCodeSystemTool.getCode(objCodeSystemDef, objSchemeSetDefinition, strLanguage, strCode);
		if(objCode==null)
		{
			throw new Exception ( "No value found for code '" + strCode + "' in SchemeSet '"+objSchemeSetDefinition.toString()+"'.");
		}
		IHEClassificationClientDto objClassification = new IHEClassificationClientDto();
		objClassification.setNodeRepresentation(objCode.getCode());
		objClassification.setValue(objCode.getDisplay());
		// The coding scheme is wrapped in a one-element array, the form the transfer object holds.
		objClassification.setSchema(new String[]{objCode.getCodingScheme()});
        sysLog.info("** " + objSchemeSetDefinition.toString() + ": \n" +
	    		"    - Value: " + objClassification.getValue() + "\n" +
	    	    "    - NodeRepresentation: " + objClassification.getNodeRepresentation() + "\n" +
	    	    "    - Schema: " + Arrays.toString(objClassification.getSchema()));
		return objClassification;
	}

	/**
     * @param objCodeSystemDef
     * @param objSchemeSetDefinition
     * @param strLanguage
     * @param strCode
     * @return
     * @throws Exception
     */
	public static IHEClassification getCode(CodeSystemDef objCodeSystemDef,SchemeSetDefinition objSchemeSetDefinition,String strLanguage, String strCode) throws Exception 
	{
		// Same lookup as getDtoCode but builds an IHEClassification directly from code, display
		// and coding scheme.
		Code objCode = EhrBaseCodeSystemTool.getCode(objCodeSystemDef, objSchemeSetDefinition, strLanguage, strCode);
		if(objCode==null)
		{
			throw new Exception ( "No value found for code '" + strCode + "' in SchemeSet '"+objSchemeSetDefinition.toString()+"'.");
		}
		IHEClassification objClassification = new IHEClassification(objCode.getCode(),objCode.getDisplay(),objCode.getCodingScheme());
        sysLog.info("** " + objSchemeSetDefinition.toString() + ": \n" +
	    		"    - Value: " + objCode.getValue() + "\n" +
	    	    "    - NodeRepresentation: " + objClassification.getNodeRepresentation() + "\n" +
	    	    "    - Schema: " + objClassification.getSchema());
		return objClassification;
	}

    private void setServiceEvents(DocumentMetadata objDocument, Element elemClinicalDocument, String strTemplateId) throws Exception{
    	ArrayList<IHEClassificationClientDto> objEventCodeList = new ArrayList<IHEClassificationClientDto>();
    	String[] strServiceTimeRange = new String[2];
        setServiceEvents(elemClinicalDocument,strTemplateId,objEventCodeList, strServiceTimeRange);
        // The event list is set only when non-empty and is converted from transfer objects first.
        // Start and stop times are always set, even when null.
        if (objEventCodeList.size() > 0) objDocument.setEventCode(convertIHEClassificationArrayList2Array(objEventCodeList));
        objDocument.setServiceStartTime(strServiceTimeRange[0]);
        objDocument.setServiceStopTime(strServiceTimeRange[1]);
    }

    private void setServiceEvents(DocumentClientDto objDocument, Element elemClinicalDocument, String strTemplateId) throws Exception{
    	ArrayList<IHEClassificationClientDto> objEventCodeList = new ArrayList<IHEClassificationClientDto>();
    	String[] strServiceTimeRange = new String[2];
        setServiceEvents(elemClinicalDocument, strTemplateId, objEventCodeList, strServiceTimeRange);
        // Same as the DocumentMetadata variant but keeps the transfer objects as they are.
        if (objEventCodeList.size() > 0) objDocument.setEventCode(objEventCodeList);
        objDocument.setServiceStartTime(strServiceTimeRange[0]);
        objDocument.setServiceStopTime(strServiceTimeRange[1]);
    }

	/**
	 * Scans every documentationOf/serviceEvent, fills objEventCodeList with valid codes and
	 * returns the earliest low and latest high time through the two-slot array.
	 */
	private void setServiceEvents(
			Element elemClinicalDocument, 
			String strTemplateId, 
			ArrayList<IHEClassificationClientDto> objEventCodeList,
			String[] strServiceTimeRange
			) throws Exception
{
    	// The start stays null until the first low value is found.
    	Date datServiceStartTime = null;
    	Date datServiceStopTime = new Date();
    	datServiceStopTime.setYear(0);// year reset to 1900, so that any later high value of the documents replaces it
    	
    	ArrayList<Node> objDocumentationOfNodeList = new ArrayList<Node>();
        XmlInspector.getSpecificElementsByName(objDocumentationOfNodeList, elemClinicalDocument, "documentationOf");
        for(int i=0;i<objDocumentationOfNodeList.size();i++)
        {
            // get serviceStartTime and serviceStopTime
            Element elemServiceEvent = XmlInspector.getSpecificElementByName((Element)objDocumentationOfNodeList.get(i), "serviceEvent");
            // With a template id given, serviceEvents whose templateId root differs are skipped
            // entirely, for both their code and their times.
            if (strTemplateId!=null && !strTemplateId.equals("") && !strTemplateId.equals(XmlInspector.getAttributeValueFromChildByNameAndAttribute(elemServiceEvent, "templateId", "root"))){
            	continue;
            }
            Node objCodeNode = XmlInspector.getSpecificElementByName(elemServiceEvent, "code");
            // Only a code element that has attributes is turned into an event code.
            if(objCodeNode!=null && objCodeNode.getAttributes()!=null && objCodeNode.hasAttributes()){
            	IHEClassificationClientDto objEventCode = new IHEClassificationClientDto();
            	String strCode = XmlInspector.getAttributeValue(objCodeNode, "code");
            	String strDisplayName = XmlInspector.getAttributeValue(objCodeNode, "displayName");
            	String strCodeSystem = XmlInspector.getAttributeValue(objCodeNode, "codeSystem");
            	// An attribute that is present but empty throws. An absent attribute is allowed
            	// and just leaves the field null.
            	if((strCode == null || strCode.equals("")) && XmlInspector.hasSpecificAttribute(objCodeNode, "code")){
            		sysLog.error("** ServiceEvent: \n" +
            		    "    - code: " + strCode+"\n" +
        	    	    "    - displayName: " + strDisplayName+"\n" +
        	    	    "    - codeSystem: " + strCodeSystem);
            		throw new Exception("The attribute 'code' of the element code of parent serviceEvent in documentationOf section is NOT valid. Value with length '0' is not facet-valid with respect to minLength '1' to its type.");
            	}
            	if((strDisplayName == null || strDisplayName.equals("")) && XmlInspector.hasSpecificAttribute(objCodeNode, "displayName")){
            		sysLog.error("** ServiceEvent: \n" +
            		    "    - code: " + strCode+"\n" +
        	    	    "    - displayName: " + strDisplayName+"\n" +
        	    	    "    - codeSystem: " + strCodeSystem);
            		throw new Exception("The attribute 'displayName' of the element code of parent serviceEvent in documentationOf section is NOT valid. Value with length '0' is not facet-valid with respect to minLength '1' to its type.");
            	}
            	if((strCodeSystem == null || strCodeSystem.equals("")) && XmlInspector.hasSpecificAttribute(objCodeNode, "codeSystem")){
            		sysLog.error("** ServiceEvent: \n" +
            		    "    - code: " + strCode+"\n" +
        	    	    "    - displayName: " + strDisplayName+"\n" +
        	    	    "    - codeSystem: " + strCodeSystem);
            		throw new Exception("The attribute 'codeSystem' of the element code from parent serviceEvent in documentationOf section is NOT valid. Value with length '0' is not facet-valid with respect to minLength '1' to its type.");
            	}
            	objEventCode.setNodeRepresentation(strCode);
            	objEventCode.setValue(strDisplayName);
            	objEventCode.setSchema(new String[]{strCodeSystem});
                sysLog.info("** " + (i+1) + ". ServiceEvent: \n" +
        		    "    - Value: " + objEventCode.getValue()+"\n" +
        	    	    "    - NodeRepresentation: " + objEventCode.getNodeRepresentation()+"\n" +
        	    	    "    - Schema: " + Arrays.toString(objEventCode.getSchema()));
            	// Only codes with a non-empty code value are kept.
            	if(objEventCode.getNodeRepresentation()!=null&&!objEventCode.getNodeRepresentation().equals("")&&objEventCode.getSchema().length>0){
            		objEventCodeList.add(objEventCode);
            	}
        	}
            
            Node objLowNode = XmlInspector.getSpecificElementByNameAndParent(elemServiceEvent, "effectiveTime", "low", false);
            if(objLowNode != null){
            	String strEffectiveTimeLow = XmlInspector.getAttributeValue(objLowNode, "value");
            	// Keeps the earliest low value seen so far. With lows A and B, where B is earlier,
            	// the start ends as B.
            	datServiceStartTime = setServiceStartTime(datServiceStartTime, DateTimeUtilities.getDate(strEffectiveTimeLow));               
            }
            Node objHighNode = XmlInspector.getSpecificElementByNameAndParent(elemServiceEvent, "effectiveTime", "high", false);
            if(objHighNode != null){
            	String strEffectiveTimeHigh = XmlInspector.getAttributeValue(objHighNode, "value");
            	// Keeps the latest high value seen so far.
            	datServiceStopTime = setServiceStopTime(datServiceStopTime, DateTimeUtilities.getDate(strEffectiveTimeHigh));
            }
        }
        // Both times are formatted in UTC as yyyyMMddHHmmss before being stored in the output
        // array.
        strServiceTimeRange[0] = DateTimeUtilities.getDateUTC(datServiceStartTime, "yyyyMMddHHmmss");
        strServiceTimeRange[1] = DateTimeUtilities.getDateUTC(datServiceStopTime, "yyyyMMddHHmmss");
        sysLog.info("** ServiceStartTime: " + datServiceStartTime);
        sysLog.info("** ServiceStopTime: " + datServiceStopTime);
}  // of private void setServiceEvents(...)

    /**
     * Gathers notifiable condition codes from entry/act elements for lab reports. Duplicates are
     * not removed.
     */
    private ArrayList<IHEClassificationClientDto> getLabServiceEvents(Element elemClinicalDocument) throws Exception{
    	ArrayList<IHEClassificationClientDto> objEventCodeList = new ArrayList<IHEClassificationClientDto>();
    	ArrayList<Node> objActNodeList =  new ArrayList<Node>();
        XmlInspector.getSpecificElementsByNameAndParent(objActNodeList,elemClinicalDocument,"entry","act",false);
        ArrayList<Node> objNotificationOrganizerNodeList =  new ArrayList<Node>();
        ArrayList<Node> objSubjectNodeList = new ArrayList<Node>();

        // The organizer and subject lists accumulate over all acts, so each is processed once
        // after this loop.
        for (int j = 0; j < objActNodeList.size(); j++){//go through all acts
        	Element elemAct = (Element) objActNodeList.get(j);
            // Only organizers carrying the fixed templateId are collected.
            XmlInspector.getSpecificElementsByNameAndAttribute(objNotificationOrganizerNodeList,elemAct,"organizer","templateId","1.3.6.1.4.1.19376.1.3.1.1",false); //get organizer with templateId "1.3.6.1.4.1.19376.1.3.1.1 notificationOrganizer" in one act
            XmlInspector.getSpecificElementsByName(objSubjectNodeList, elemAct, "subject");
        }

        for (int i = 0; i < objNotificationOrganizerNodeList.size(); i++){//go through all notification organizers
        	ArrayList<Node>	objNotifiableConditionNodeList = new ArrayList<Node>();
        	// Inside each collected organizer, only observations with their own fixed templateId
        	// are read.
        	XmlInspector.getSpecificElementsByNameAndAttribute(objNotifiableConditionNodeList,(Element)objNotificationOrganizerNodeList.get(i),"observation","templateId","1.3.6.1.4.1.19376.1.3.1.1.1",false); //get observation with templateId "1.3.6.1.4.1.19376.1.3.1.1.1" in one notification Organizer
            for (int j = 0; j < objNotifiableConditionNodeList.size(); j++){//go through all observations in one notification organizer
                Node objCodeNode = XmlInspector.getSpecificElementByName((Element)objNotifiableConditionNodeList.get(j), "code");
                if(objCodeNode!=null){
                	IHEClassificationClientDto objEventCode = new IHEClassificationClientDto();
                	objEventCode.setNodeRepresentation(XmlInspector.getAttributeValue(objCodeNode, "code"));
                	objEventCode.setValue(XmlInspector.getAttributeValue(objCodeNode, "displayName"));
                	// The schema here comes from codeSystemName, while setServiceEvents uses the
                	// codeSystem attribute.
                	objEventCode.setSchema(new String[]{XmlInspector.getAttributeValue(objCodeNode, "codeSystemName")});
                    sysLog.info("** " + (i+1) + ". ServiceEvent: \n" +
            		    "    - Value: " + objEventCode.getValue()+"\n" +
            	    	    "    - NodeRepresentation: " + objEventCode.getNodeRepresentation()+"\n" +
            	    	    "    - Schema: " + Arrays.toString(objEventCode.getSchema()));
                	// Only codes with a non-empty code value are kept.
                	if(objEventCode.getNodeRepresentation()!=null&&!objEventCode.getNodeRepresentation().equals("")&&objEventCode.getSchema().length>0){
                		objEventCodeList.add(objEventCode);
                	}
            	}
            }//for (int j = 0; j < objNotifiableConditionNodeList.size(); j++)
        } //for (int i = 0; i < objNotificationOrganizerNodeList.size(); i++)
        // Every subject code inside an act also becomes an event code, whether or not it sits
        // under a notification organizer.
        for (int i = 0; i < objSubjectNodeList.size(); i++){//go through all subjects
            Node objCodeNode = XmlInspector.getSpecificElementByName((Element)objSubjectNodeList.get(i), "code");
            if(objCodeNode!=null){
            	IHEClassificationClientDto objEventCode = new IHEClassificationClientDto();
            	objEventCode.setNodeRepresentation(XmlInspector.getAttributeValue(objCodeNode, "code"));
            	objEventCode.setValue(XmlInspector.getAttributeValue(objCodeNode, "displayName"));
            	objEventCode.setSchema(new String[]{XmlInspector.getAttributeValue(objCodeNode, "codeSystemName")});
                sysLog.info("** " + (i+1) + ". ServiceEvent: \n" +
        		    "    - Value: " + objEventCode.getValue()+"\n" +
        	    	    "    - NodeRepresentation: " + objEventCode.getNodeRepresentation()+"\n" +
        	    	    "    - Schema: " + Arrays.toString(objEventCode.getSchema()));
            	if(objEventCode.getNodeRepresentation()!=null&&!objEventCode.getNodeRepresentation().equals("")&&objEventCode.getSchema().length>0){
            		objEventCodeList.add(objEventCode);
            	}
        	}
        } //for (int i = 0; i < objSubjectNodeList.size(); i++)
    	// An empty list is returned when nothing qualifies. Callers check the size before using
    	// it.
    	return objEventCodeList;
    }
    
    /**
     * Looks only at the first documentationOf. Null when it or its serviceEvent/effectiveTime is
     * missing.
     */
    private String[] getServiceTime(Element elemClinicalDocument) throws Exception{
    	Node objDocumentationOfNode;
    	String[] strServiceTimeArray = null;
        objDocumentationOfNode = XmlInspector.getSpecificElementByName(elemClinicalDocument, "documentationOf");
        if (objDocumentationOfNode!=null){
            // get serviceStartTime and serviceStopTime
        	Node objEffectiveTimeNode = XmlInspector.getSpecificElementByNameAndParent((Element)objDocumentationOfNode, "serviceEvent","effectiveTime",false);
            if(objEffectiveTimeNode != null){
            	strServiceTimeArray = new String[2];
                // With a low child, the start is its value and the stop is the high value, which
                // is null when there is no high child.
                Node objLowNode = XmlInspector.getSpecificElementByName((Element)objEffectiveTimeNode, "low");
                if(objLowNode != null){
                	String strEffectiveTimeLow = XmlInspector.getAttributeValue(objLowNode, "value");
                	strServiceTimeArray[0] = strEffectiveTimeLow;
                    Node objHighNode = XmlInspector.getSpecificElementByName((Element)objEffectiveTimeNode, "high");
                    if(objHighNode != null){
                    	String strEffectiveTimeHigh = XmlInspector.getAttributeValue(objHighNode, "value");           	
                    	strServiceTimeArray[1] = strEffectiveTimeHigh;
                    }
                }
                else{
                	// Without a low child, a single value attribute is used as both start and
                	// stop. Without it both slots stay null.
                	String strEffectiveTime = XmlInspector.getAttributeValue(objEffectiveTimeNode, "value");
                	if (strEffectiveTime != null && !strEffectiveTime.equals("")){
                		strServiceTimeArray[0] = strEffectiveTime;
                		strServiceTimeArray[1] = strEffectiveTime;
                	}
                }
            } //if(objEffectiveTimeNode!=null)
        }
    	return strServiceTimeArray;
    }
           
	/**
	 * @param datCurrentServiceStartTime
	 * @param datCompareDate
	 * @return Date
	 * @throws Exception
	 */
	private Date setServiceStartTime(Date datCurrentServiceStartTime, Date datCompareDate) throws Exception {
		// The first compared value is taken as is, which may be null.
		if(datCurrentServiceStartTime == null) return datCompareDate;
		if ( datCompareDate == null ) {
            // Once a start exists, a serviceEvent low without a parseable value throws.
            throw new Exception("Error: There is not low effectiveTime set in CDA.");
        } // of if ( datCompareDate == null )
        // Replaces the current start only when the compared date is earlier.
        if ( datCurrentServiceStartTime.compareTo(datCompareDate) > 0 ) {
            return datCompareDate;
        } // of if ( ... )
        else 
        {
        	return datCurrentServiceStartTime;
        } // of else
    }   // of private Date setServiceStartTime (...)
    
	/**
	 * @param datCurrentServiceStopTime
	 * @param datCompareDate
	 * @return Date
	 * @throws Exception
	 */
	private Date setServiceStopTime(Date datCurrentServiceStopTime, Date datCompareDate )	throws Exception {
		if(datCurrentServiceStopTime == null) return null;
        if(datCompareDate==null) {
            return datCompareDate;  
        } // of if(datCompareDate==null)
        // Replaces the current stop only when the compared date is later.
        if(datCurrentServiceStopTime.compareTo(datCompareDate) < 0) {
            return datCompareDate;
        } // of if(datCurrentServiceStopTime.compareTo(datCompareDate) < 0)
        else
        {
        	return datCurrentServiceStopTime;
        } // of else ...
    }   // of private Date setServiceStopTime (...)
    
    /**
     * Copies the array into a mutable ArrayList. Null gives null.
     */
    private static List<String> convertStringArrayToList(String[] strA)
    {
        if(strA!=null)
        {
            return new ArrayList<String>(Arrays.asList(strA));
        }
        return null;
    }

    /**
     * @param args
     */
    public static void main(String[] args)
    {
        // Prints the given and family names joined by a caret when either is non-empty, otherwise
        // two dots. With these values it prints s^null.
        String strGivenName = "s";
        String strFamilyName = null;
        
        if(    ( strGivenName != null && ( ! strGivenName.equals("") ) )
			|| ( strFamilyName != null && ( ! strFamilyName.equals("") ) )
        	)
        {
            System.out.println(strGivenName + "^" + strFamilyName);
        }
        else
        {
            System.out.println("..");
        }
        
    }

}   // of class XdsMetadata

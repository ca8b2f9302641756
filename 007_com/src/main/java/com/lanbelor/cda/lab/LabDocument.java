package com.lanbelor.cda.lab;

import com.lanbelor.cda.base.CdaDocument;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.Patient;
import com.lanbelor.cda.base.data.Section;
import com.melvitro.cldtouser.SpiritOrganisationClientDto;

import java.util.ArrayList;

/**
 * CDA document: IHE XD-LAB laboratory report; the organisation is custodian, the report it
 * replaces its related document, the speciality a section of its own beside those of the level 2
 * configuration, or the file is the body.
 */
public class LabDocument extends CdaDocument {

	/** The file is the body. */
	public LabDocument(String strCountryCode, String strTypeCode, String strTitle, String strConfidentialityCode, String strLocale,
			Patient objPatient, MedicalPerson objAuthor, SpiritOrganisationClientDto objOrganisation, Identifier objRelatedDocument,
			Identifier objEncounter, byte[] byteFile, String strMediaType) {
		this(strCountryCode, strTypeCode, strTitle, strConfidentialityCode, strLocale, objPatient, objAuthor, objOrganisation,
			objRelatedDocument, objEncounter, (ConceptDescriptor)null, null);
		this.byteFile = byteFile;
		this.strMediaType = strMediaType;
	}

	public LabDocument(String strCountryCode, String strTypeCode, String strTitle, String strConfidentialityCode, String strLocale,
			Patient objPatient, MedicalPerson objAuthor, SpiritOrganisationClientDto objOrganisation, Identifier objRelatedDocument,
			Identifier objEncounter, ConceptDescriptor objSpeciality, String strLevel2Config) {
		super(strCountryCode, null, strTypeCode, strTitle, null, strConfidentialityCode, strLocale, objPatient, null, null, null, null,
			objOrganisation, null, null, null, null, null, null, objEncounter, strLevel2Config, null);
		this.objAuthorList.add(objAuthor);
		if( objRelatedDocument != null ) {
			this.objRelatedDocumentList = new ArrayList<Identifier>();
			this.objRelatedDocumentList.add(objRelatedDocument);
		}
		if( objSpeciality != null )
			this.objSectionList.add(new Section(objSpeciality, objSpeciality.getDisplayName(), null));
	}
}

/*
 * Builds a consent CDA document from a BPPC policy. The main constructor gives CdaDocument the
 * header fields, with the author's login organisation as custodian and a new empty service-event
 * list. It then adds the author, one service event coded from the policy and one section holding
 * the description. The file constructor first runs the main constructor with no description, then
 * empties the section list and stores the bytes and media type.
 */
package com.lanbelor.cda.eppc;

import com.lanbelor.cda.base.CdaDocument;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.Patient;
import com.lanbelor.cda.base.data.Section;
import com.lanbelor.cda.base.data.ServiceEvent;
import com.lanbelor.cda.bppc.data.BPPCPolicy;

import java.util.ArrayList;
import java.util.Date;

/**
 * CDA document: IHE EPPC consent, the policy as serviceEvent of documentationOf, the consent
 * description in a section of the section code and title, or the scanned consent as body.
 */
public class EPPCDocument extends CdaDocument {

	/** The scanned consent document is the body. */
	public EPPCDocument(String strCountryCode, String strDocumentCode, String strTitle, Date datEffectiveTime, String strConfidentialityCode,
			String strLocale, Patient objPatient, MedicalPerson objAuthor, ConceptDescriptor objSectionCode, String strSectionTitle,
			BPPCPolicy objPolicy, byte[] byteFile, String strMediaType) {
		// Runs the description constructor with a null description, so the author, custodian and
		// policy service event are set exactly as they are there.
		this(strCountryCode, strDocumentCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale, objPatient, objAuthor,
			objSectionCode, strSectionTitle, (String)null, objPolicy);
		// Drops the one section the delegated constructor added, which had a null text.
		this.objSectionList.clear();
		this.byteFile = byteFile;
		this.strMediaType = strMediaType;
	}

	public EPPCDocument(String strCountryCode, String strDocumentCode, String strTitle, Date datEffectiveTime, String strConfidentialityCode,
			String strLocale, Patient objPatient, MedicalPerson objAuthor, ConceptDescriptor objSectionCode, String strSectionTitle,
			String strConsentDescription, BPPCPolicy objPolicy) {
		// objAuthor, its user and objPolicy must not be null, since they are read without checks.
		// The documentationOf list is created here so that the policy event can be added below.
		super(strCountryCode, null, strDocumentCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale, objPatient, null, null,
			null, null, objAuthor.getUser().getLoginOrganisation(), null, null, null, null, new ArrayList<ServiceEvent>(), null, null, null, null);
		this.objAuthorList.add(objAuthor);
		// The policy's code, display name, code system and code system name form the event's code,
		// and its start and stop form the event's time range.
		this.objDocumentationOf.add(new ServiceEvent(new ConceptDescriptor(objPolicy.getCode(), objPolicy.getDisplayName(),
			objPolicy.getCodeSystem(), objPolicy.getCodeSystemName()), objPolicy.getStart(), objPolicy.getStop()));
		// Exactly one section, coded and titled by the caller, carries the consent text.
		this.objSectionList.add(new Section(objSectionCode, strSectionTitle, strConsentDescription));
	}
}

package com.lanbelor.cda.bppc;

import com.lanbelor.cda.base.CdaDocument;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Patient;
import com.lanbelor.cda.base.data.ServiceEvent;
import com.lanbelor.cda.bppc.data.BPPCPolicy;
import com.melvitro.cldtouser.SpiritUserClientDto;

import java.util.ArrayList;
import java.util.List;

/**
 * CDA document: IHE BPPC consent of the patient to the policies, each policy a serviceEvent of
 * documentationOf; the scanned consent (level 1) or the sections of the level 2 configuration
 * form the body.
 */
public class BPPCDocument extends CdaDocument {

	/** The scanned consent document is the body. */
	public BPPCDocument(SpiritUserClientDto objUser, Patient objPatient, String strCountryCode, String strLocale, String strTypeCode,
			String strTitle, String strConfidentialityCode, List<BPPCPolicy> objPolicyList, byte[] byteFile, String strMediaType) {
		this(objUser, objPatient, strCountryCode, strLocale, strTypeCode, strTitle, strConfidentialityCode, objPolicyList, (String)null);
		this.strLevel2Config = null;
		this.byteFile = byteFile;
		this.strMediaType = strMediaType;
	}

	public BPPCDocument(SpiritUserClientDto objUser, Patient objPatient, String strCountryCode, String strLocale, String strTypeCode,
			String strTitle, String strConfidentialityCode, List<BPPCPolicy> objPolicyList, String strLevel2Config) {
		super(strCountryCode, null, strTypeCode, strTitle, null, strConfidentialityCode, strLocale, objPatient, null, null, null, null,
			null, null, null, null, null, new ArrayList<ServiceEvent>(), null, null, strLevel2Config, null);
		setUser(objUser);
		for( BPPCPolicy objPolicy : objPolicyList ) {
			this.objDocumentationOf.add(new ServiceEvent(new ConceptDescriptor(objPolicy.getCode(), objPolicy.getDisplayName(),
				objPolicy.getCodeSystem(), objPolicy.getCodeSystemName()), objPolicy.getStart(), objPolicy.getStop()));
		}
	}
}

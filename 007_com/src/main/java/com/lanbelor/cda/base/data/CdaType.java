package com.lanbelor.cda.base.data;

/**
 * The CDA document types the library builds.
 */
public enum CdaType {
	XDLab, PRPHCa, XDSMS_DS, XDSMS_RS, CCD, C32, DSC, CRD, RFD_FORM_01E, TN, EDNN, CTNN, EDPN, IC, VisitSummary,
	AdmissionDocument, PRE, PADV, DIS, EDR, ELGA_DIR, XPHR_E, XPHR_U, LDHP, LDS, MDS, APHP, APS, APE, APL
}

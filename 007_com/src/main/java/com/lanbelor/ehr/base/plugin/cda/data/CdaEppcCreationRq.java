/*
 * Collects the inputs for creating an EPPC consent document: a single policy (unlike the BPPC
 * request's list), a free-text consent description, the patient, the confidentiality code, the
 * locale, and an optional scanned file with its media type. It is filled through setters and read
 * through getters with no checks or defaults. toString adds each field to the base request text
 * without the file bytes.
 */
package com.lanbelor.ehr.base.plugin.cda.data;

import com.lanbelor.cda.base.data.Patient;
import com.lanbelor.cda.bppc.data.BPPCPolicy;
import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

/**
 * Request to create an EPPC consent document of the patient to the policy; with a file and its media type the scanned consent is its body.
 */
public class CdaEppcCreationRq extends EhrRequestBase {
    private static final long serialVersionUID = 1L;
    /**
     * One BPPCPolicy here, not a list; the EPPC document is created for this policy alone.
     */
    private BPPCPolicy policy;
    /**
     * Plain text with no length or content check in this class; null is kept as null.
     */
    private String consentDescription;
    private String confidentialityCode;
    /**
     * Held by reference, so the caller's array and this field are the same object.
     */
    private byte[] file;
    private String mediaType;
    private String locale;
    private Patient patient;

    public CdaEppcCreationRq() {
    }

    @Override
    public String toString() {
        StringBuffer sb = toStringBaseRequest(this.getClass());
        sb.append("\nPolicy=" + this.policy);
        sb.append("\nConsentDescription=" + this.consentDescription);
        sb.append("\nConfidentialityCode=" + this.confidentialityCode);
        sb.append("\nFile=" + (this.file != null ? "{is set}" : "{null}"));
        sb.append("\nMediaType=" + this.mediaType);
        sb.append("\nLocale=" + this.locale);
        sb.append("\nPatient=" + this.patient);
        return sb.toString();
    }

    public BPPCPolicy getPolicy() {
        return this.policy;
    }

    public void setPolicy(BPPCPolicy policy) {
        this.policy = policy;
    }

    public String getConsentDescription() {
        return this.consentDescription;
    }

    public void setConsentDescription(String consentDescription) {
        this.consentDescription = consentDescription;
    }

    public String getConfidentialityCode() {
        return this.confidentialityCode;
    }

    public void setConfidentialityCode(String confidentialityCode) {
        this.confidentialityCode = confidentialityCode;
    }

    public byte[] getFile() {
        return this.file;
    }

    public void setFile(byte[] file) {
        this.file = file;
    }

    public String getMediaType() {
        return this.mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getLocale() {
        return this.locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public Patient getPatient() {
        return this.patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }
}

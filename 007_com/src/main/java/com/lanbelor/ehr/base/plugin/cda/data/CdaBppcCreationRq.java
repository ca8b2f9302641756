/*
 * Carries the inputs for creating a BPPC consent document as a serializable request. Callers fill
 * it through the setters, and the receiver reads the policies, the patient, the optional scanned
 * file with its media type, and the confidentiality code, locale and level 2 configuration through
 * the getters. toString adds these fields to the base request's text and reports only whether the
 * file is present.
 */
package com.lanbelor.ehr.base.plugin.cda.data;

import com.lanbelor.cda.base.data.Patient;
import com.lanbelor.cda.bppc.data.BPPCPolicy;
import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

import java.util.List;

/**
 * Request to create a BPPC consent document of the patient to the policies; with a file and its media type the scanned consent is its body.
 */
public class CdaBppcCreationRq extends EhrRequestBase {
    /**
     * Fixed rather than computed, so serialized requests are matched by this value and adding or
     * removing a field does not change it.
     */
    private static final long serialVersionUID = 1L;
    private List<BPPCPolicy> bPPCPolicyList;
    private String confidentialityCode;
    /**
     * Raw bytes of the scanned consent, held by reference: an array the caller changes after
     * setFile is changed here too.
     */
    private byte[] file;
    private String mediaType;
    private String level2Config;
    private String locale;
    private Patient patient;

    public CdaBppcCreationRq() {
    }

    @Override
    public String toString() {
        StringBuffer sb = toStringBaseRequest(this.getClass());
        sb.append("\nBPPCPolicyList=" + this.bPPCPolicyList);
        sb.append("\nConfidentialityCode=" + this.confidentialityCode);
        // The bytes are never printed, only whether the array exists; an empty array still reads
        // as {is set}.
        sb.append("\nFile=" + (this.file != null ? "{is set}" : "{null}"));
        sb.append("\nMediaType=" + this.mediaType);
        sb.append("\nLevel2Config=" + this.level2Config);
        sb.append("\nLocale=" + this.locale);
        sb.append("\nPatient=" + this.patient);
        return sb.toString();
    }

    public List<BPPCPolicy> getBPPCPolicyList() {
        return this.bPPCPolicyList;
    }

    public void setBPPCPolicyList(List<BPPCPolicy> bPPCPolicyList) {
        this.bPPCPolicyList = bPPCPolicyList;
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

    public String getLevel2Config() {
        return this.level2Config;
    }

    public void setLevel2Config(String level2Config) {
        this.level2Config = level2Config;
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

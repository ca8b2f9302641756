/*
 * Holds the inputs for creating an XD-LAB laboratory report. These are the patient, a speciality
 * concept, a single related-document identifier and encounter identifier, the confidentiality
 * code, the locale and level 2 configuration, and an optional file with its media type. Values
 * pass in through setters and out through getters without checks. toString adds each to the base
 * request text, with the file shown only as set or null.
 */
package com.lanbelor.ehr.base.plugin.cda.data;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.Patient;
import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

/**
 * Request to create an XD-LAB laboratory report; with a file and its media type the file is its body.
 */
public class CdaLabCreationRq extends EhrRequestBase {
    private static final long serialVersionUID = 1L;
    private Patient patient;
    /**
     * A ConceptDescriptor object, not a plain code string like the confidentiality code.
     */
    private ConceptDescriptor speciality;
    /**
     * One Identifier, where the general creation request takes a list of related documents.
     */
    private Identifier relatedDocument;
    /**
     * Identifier of the encounter; null leaves it unset, since nothing here supplies a default.
     */
    private Identifier encounter;
    private String confidentialityCode;
    /**
     * Bytes kept by reference. Together with mediaType they make the body, as the class comment
     * says, and the two are set independently.
     */
    private byte[] file;
    private String mediaType;
    private String level2Config;
    private String locale;

    public CdaLabCreationRq() {
    }

    @Override
    public String toString() {
        StringBuffer sb = toStringBaseRequest(this.getClass());
        sb.append("\nPatient=" + this.patient);
        sb.append("\nSpeciality=" + this.speciality);
        sb.append("\nRelatedDocument=" + this.relatedDocument);
        sb.append("\nEncounter=" + this.encounter);
        sb.append("\nConfidentialityCode=" + this.confidentialityCode);
        // Only presence is printed, never the bytes.
        sb.append("\nFile=" + (this.file != null ? "{is set}" : "{null}"));
        sb.append("\nMediaType=" + this.mediaType);
        sb.append("\nLevel2Config=" + this.level2Config);
        sb.append("\nLocale=" + this.locale);
        return sb.toString();
    }

    public Patient getPatient() {
        return this.patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public ConceptDescriptor getSpeciality() {
        return this.speciality;
    }

    public void setSpeciality(ConceptDescriptor speciality) {
        this.speciality = speciality;
    }

    public Identifier getRelatedDocument() {
        return this.relatedDocument;
    }

    public void setRelatedDocument(Identifier relatedDocument) {
        this.relatedDocument = relatedDocument;
    }

    public Identifier getEncounter() {
        return this.encounter;
    }

    public void setEncounter(Identifier encounter) {
        this.encounter = encounter;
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
}

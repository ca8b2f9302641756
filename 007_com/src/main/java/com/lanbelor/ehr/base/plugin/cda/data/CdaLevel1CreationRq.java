/*
 * Holds the inputs for creating a CDA level 1 document whose body is the given file. These are the
 * patient, title, type code, template ids, confidentiality code, locale, and the file with its
 * MIME type. Setters store and getters return the values unchanged. toString adds them to the base
 * request text, with the file shown only as set or null.
 */
package com.lanbelor.ehr.base.plugin.cda.data;

import com.lanbelor.cda.base.data.Patient;
import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

import java.util.ArrayList;

/**
 * Request to create a CDA level 1 document with the file as body.
 */
public class CdaLevel1CreationRq extends EhrRequestBase {
    private static final long serialVersionUID = 1L;
    private Patient patient;
    private String title;
    private String typeCode;
    /**
     * The caller's list is stored, not copied; an empty list and null are each kept as they are.
     */
    private ArrayList<String> templateIdList;
    private String confidentialityCode;
    /**
     * Held by reference together with mimeType, which names its format.
     */
    private byte[] file;
    /**
     * Called mimeType here, where the other creation requests use mediaType; the accessors follow
     * this name.
     */
    private String mimeType;
    private String locale;

    public CdaLevel1CreationRq() {
    }

    @Override
    public String toString() {
        StringBuffer sb = toStringBaseRequest(this.getClass());
        sb.append("\nPatient=" + this.patient);
        sb.append("\nTitle=" + this.title);
        sb.append("\nTypeCode=" + this.typeCode);
        sb.append("\nTemplateIdList=" + this.templateIdList);
        sb.append("\nConfidentialityCode=" + this.confidentialityCode);
        // Reports only whether the array is present, so the body never enters the text.
        sb.append("\nFile=" + (this.file != null ? "{is set}" : "{null}"));
        sb.append("\nMimeType=" + this.mimeType);
        sb.append("\nLocale=" + this.locale);
        return sb.toString();
    }

    public Patient getPatient() {
        return this.patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTypeCode() {
        return this.typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public ArrayList<String> getTemplateIdList() {
        return this.templateIdList;
    }

    public void setTemplateIdList(ArrayList<String> templateIdList) {
        this.templateIdList = templateIdList;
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

    public String getMimeType() {
        return this.mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getLocale() {
        return this.locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}

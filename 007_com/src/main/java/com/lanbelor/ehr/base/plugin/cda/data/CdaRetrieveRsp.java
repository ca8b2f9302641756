/*
 * Returns a retrieved CDA document broken into data objects. It holds the header values that
 * CdaCreationRq also carries, the section list, and values the creation request lacks: country
 * codes, set id, version number and an authenticator list. The receiver of the retrieve fills it
 * through setters and the caller reads it through getters; no field is checked or defaulted here.
 * toString lists every field after the base response text. Unlike the creation request, it has no
 * level 2 configuration, document type or file.
 */
package com.lanbelor.ehr.base.plugin.cda.data;

import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.Patient;
import com.lanbelor.cda.base.data.Person;
import com.lanbelor.cda.base.data.Section;
import com.lanbelor.cda.base.data.ServiceEvent;
import com.melvitro.cldtouser.IOrganization;
import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

import java.util.ArrayList;
import java.util.Date;

/**
 * A retrieved CDA document, its header and sections as data objects.
 */
public class CdaRetrieveRsp extends EhrResponseBase {
    /**
     * Fixed so serialized responses are matched by this value, and a new field alone does not
     * break reading older ones.
     */
    private static final long serialVersionUID = 1L;
    /**
     * In CDA the id names this one document, while setId and versionNumber below name its version
     * series.
     */
    private Identifier id;
    private String typeCode;
    private String title;
    /**
     * A mutable Date stored by reference, so a caller changing it after setEffectiveTime or
     * getEffectiveTime changes this response.
     */
    private Date effectiveTime;
    private String confidentialityCode;
    private Patient patient;
    /**
     * Like this field, informationRecipientList and participantList are ArrayList<Person>, so
     * passing one to another's setter compiles.
     */
    private ArrayList<Person> guardianList;
    private String authorDevice;
    private ArrayList<MedicalPerson> authorList;
    private MedicalPerson dataEnterer;
    private IOrganization custodian;
    private ArrayList<Person> informationRecipientList;
    /**
     * A single legal authenticator, kept apart from authenticatorList.
     */
    private MedicalPerson legalAuthenticator;
    private ArrayList<Person> participantList;
    private ArrayList<Identifier> inFulfillmentOfList;
    /**
     * A list despite the singular name, as in CdaCreationRq.
     */
    private ArrayList<ServiceEvent> documentationOf;
    private ArrayList<Identifier> relatedDocumentList;
    private Identifier encounter;
    private ArrayList<Section> sectionList;
    /**
     * A list of country codes, where the document constructors take a single strCountryCode; it is
     * null when never set.
     */
    private ArrayList<String> countryCodeList;
    /**
     * The document's locale, the counterpart of the locale field of the creation requests.
     */
    private String locale;
    private Identifier setId;
    /**
     * Integer, not int, so an unset version stays null; unboxing it into an int then throws
     * NullPointerException.
     */
    private Integer versionNumber;
    /**
     * Kept apart from legalAuthenticator, which holds a single MedicalPerson.
     */
    private ArrayList<MedicalPerson> authenticatorList;

    public CdaRetrieveRsp() {
    }

    @Override
    public String toString() {
        // Every field goes on its own Name=value line. Unlike the requests there are no bytes to
        // hide, so each value prints through its own toString, and null fields print as null.
        StringBuffer sb = toStringBaseResponse(this.getClass());
        sb.append("\nId=" + this.id);
        sb.append("\nTypeCode=" + this.typeCode);
        sb.append("\nTitle=" + this.title);
        sb.append("\nEffectiveTime=" + this.effectiveTime);
        sb.append("\nConfidentialityCode=" + this.confidentialityCode);
        sb.append("\nPatient=" + this.patient);
        sb.append("\nGuardianList=" + this.guardianList);
        sb.append("\nAuthorDevice=" + this.authorDevice);
        sb.append("\nAuthorList=" + this.authorList);
        sb.append("\nDataEnterer=" + this.dataEnterer);
        sb.append("\nCustodian=" + this.custodian);
        sb.append("\nInformationRecipientList=" + this.informationRecipientList);
        sb.append("\nLegalAuthenticator=" + this.legalAuthenticator);
        sb.append("\nParticipantList=" + this.participantList);
        sb.append("\nInFulfillmentOfList=" + this.inFulfillmentOfList);
        sb.append("\nDocumentationOf=" + this.documentationOf);
        sb.append("\nRelatedDocumentList=" + this.relatedDocumentList);
        sb.append("\nEncounter=" + this.encounter);
        sb.append("\nSectionList=" + this.sectionList);
        sb.append("\nCountryCodeList=" + this.countryCodeList);
        sb.append("\nLocale=" + this.locale);
        sb.append("\nSetId=" + this.setId);
        // Prints null for an unset version rather than a number.
        sb.append("\nVersionNumber=" + this.versionNumber);
        sb.append("\nAuthenticatorList=" + this.authenticatorList);
        return sb.toString();
    }

    public Identifier getId() {
        return this.id;
    }

    public void setId(Identifier id) {
        this.id = id;
    }

    public String getTypeCode() {
        return this.typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getEffectiveTime() {
        return this.effectiveTime;
    }

    public void setEffectiveTime(Date effectiveTime) {
        this.effectiveTime = effectiveTime;
    }

    public String getConfidentialityCode() {
        return this.confidentialityCode;
    }

    public void setConfidentialityCode(String confidentialityCode) {
        this.confidentialityCode = confidentialityCode;
    }

    public Patient getPatient() {
        return this.patient;
    }

    /**
     * Stores the given Patient itself, so later changes to that object are seen through
     * getPatient.
     */
    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public ArrayList<Person> getGuardianList() {
        return this.guardianList;
    }

    public void setGuardianList(ArrayList<Person> guardianList) {
        this.guardianList = guardianList;
    }

    public String getAuthorDevice() {
        return this.authorDevice;
    }

    public void setAuthorDevice(String authorDevice) {
        this.authorDevice = authorDevice;
    }

    public ArrayList<MedicalPerson> getAuthorList() {
        return this.authorList;
    }

    public void setAuthorList(ArrayList<MedicalPerson> authorList) {
        this.authorList = authorList;
    }

    public MedicalPerson getDataEnterer() {
        return this.dataEnterer;
    }

    public void setDataEnterer(MedicalPerson dataEnterer) {
        this.dataEnterer = dataEnterer;
    }

    public IOrganization getCustodian() {
        return this.custodian;
    }

    public void setCustodian(IOrganization custodian) {
        this.custodian = custodian;
    }

    public ArrayList<Person> getInformationRecipientList() {
        return this.informationRecipientList;
    }

    public void setInformationRecipientList(ArrayList<Person> informationRecipientList) {
        this.informationRecipientList = informationRecipientList;
    }

    public MedicalPerson getLegalAuthenticator() {
        return this.legalAuthenticator;
    }

    public void setLegalAuthenticator(MedicalPerson legalAuthenticator) {
        this.legalAuthenticator = legalAuthenticator;
    }

    public ArrayList<Person> getParticipantList() {
        return this.participantList;
    }

    public void setParticipantList(ArrayList<Person> participantList) {
        this.participantList = participantList;
    }

    public ArrayList<Identifier> getInFulfillmentOfList() {
        return this.inFulfillmentOfList;
    }

    public void setInFulfillmentOfList(ArrayList<Identifier> inFulfillmentOfList) {
        this.inFulfillmentOfList = inFulfillmentOfList;
    }

    public ArrayList<ServiceEvent> getDocumentationOf() {
        return this.documentationOf;
    }

    public void setDocumentationOf(ArrayList<ServiceEvent> documentationOf) {
        this.documentationOf = documentationOf;
    }

    public ArrayList<Identifier> getRelatedDocumentList() {
        return this.relatedDocumentList;
    }

    public void setRelatedDocumentList(ArrayList<Identifier> relatedDocumentList) {
        this.relatedDocumentList = relatedDocumentList;
    }

    public Identifier getEncounter() {
        return this.encounter;
    }

    public void setEncounter(Identifier encounter) {
        this.encounter = encounter;
    }

    public ArrayList<Section> getSectionList() {
        return this.sectionList;
    }

    /**
     * Keeps the caller's list, so sections added to it afterwards also appear in this response.
     */
    public void setSectionList(ArrayList<Section> sectionList) {
        this.sectionList = sectionList;
    }

    public ArrayList<String> getCountryCodeList() {
        return this.countryCodeList;
    }

    public void setCountryCodeList(ArrayList<String> countryCodeList) {
        this.countryCodeList = countryCodeList;
    }

    public String getLocale() {
        return this.locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * Returns null when no set id was given; compare it with getId to tell the series from the
     * single version.
     */
    public Identifier getSetId() {
        return this.setId;
    }

    public void setSetId(Identifier setId) {
        this.setId = setId;
    }

    public Integer getVersionNumber() {
        return this.versionNumber;
    }

    /**
     * Accepts null, which getVersionNumber then returns unchanged.
     */
    public void setVersionNumber(Integer versionNumber) {
        this.versionNumber = versionNumber;
    }

    public ArrayList<MedicalPerson> getAuthenticatorList() {
        return this.authenticatorList;
    }

    /**
     * Stored as given, without merging with legalAuthenticator.
     */
    public void setAuthenticatorList(ArrayList<MedicalPerson> authenticatorList) {
        this.authenticatorList = authenticatorList;
    }
}

/*
 * Holds a document's patient: every identifier read from patientRole, plus gender code and birth
 * time, while the first identifier and the two names go to Person, so getId returns that first
 * identifier.
 */
package com.lanbelor.cda.base.data;

import java.util.ArrayList;
import java.util.Date;

/**
 * The patient of a CDA document (recordTarget): identifiers, names, administrative gender code and
 * birth time.
 */
public class Patient extends Person {
	private static final long serialVersionUID = 1L;
	private ArrayList<Identifier> objIdList;
	private String strGenderCode;
	private Date datBirthTime;

	public Patient(ArrayList<Identifier> objIdList, String strGivenName, String strFamilyName, String strGenderCode, Date datBirthTime) {
		super(objIdList != null && objIdList.size() > 0 ? objIdList.get(0) : null, strGivenName, strFamilyName);
		// A null list becomes an empty one here, so getIdList never returns null.
		this.objIdList = objIdList != null ? objIdList : new ArrayList<Identifier>();
		this.strGenderCode = strGenderCode;
		this.datBirthTime = datBirthTime;
	}

	public ArrayList<Identifier> getIdList() { return this.objIdList; }
	public String getGenderCode() { return this.strGenderCode; }
	public Date getBirthTime() { return this.datBirthTime; }
}

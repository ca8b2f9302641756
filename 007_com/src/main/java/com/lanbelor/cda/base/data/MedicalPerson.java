package com.lanbelor.cda.base.data;

import com.melvitro.cldtouser.SpiritUserClientDto;

import java.io.Serializable;
import java.util.Date;

/**
 * A user of the portal acting in a CDA document (author, data enterer, authenticator) at a time,
 * with an optional function code.
 */
public class MedicalPerson implements Serializable {
	private static final long serialVersionUID = 1L;
	private Date datTime;
	private SpiritUserClientDto objUser;
	private ConceptDescriptor objFunctionCode;

	public MedicalPerson(Date datTime, SpiritUserClientDto objUser) {
		this.datTime = datTime;
		this.objUser = objUser;
	}

	public Date getTime() { return this.datTime; }
	public SpiritUserClientDto getUser() { return this.objUser; }
	public ConceptDescriptor getFunctionCode() { return this.objFunctionCode; }

	public void setFunctionCode(ConceptDescriptor objFunctionCode) {
		this.objFunctionCode = objFunctionCode;
	}
}

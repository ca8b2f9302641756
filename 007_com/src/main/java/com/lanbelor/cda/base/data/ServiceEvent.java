/*
 * Holds one documented service event as a code with a start and stop time; CdaConverter fills the
 * times from effectiveTime low and high, and BPPCDocument from each policy's start and stop.
 */
package com.lanbelor.cda.base.data;

import java.io.Serializable;
import java.util.Date;

/**
 * The service a CDA document documents (documentationOf/serviceEvent): code and time range.
 */
public class ServiceEvent implements Serializable {
	private static final long serialVersionUID = 1L;
	private ConceptDescriptor objCode;
	private Date datStart;
	private Date datStop;

	public ServiceEvent(ConceptDescriptor objCode, Date datStart, Date datStop) {
		this.objCode = objCode;
		this.datStart = datStart;
		this.datStop = datStop;
	}

	public ConceptDescriptor getCode() { return this.objCode; }
	public Date getStart() { return this.datStart; }
	public Date getStop() { return this.datStop; }
}

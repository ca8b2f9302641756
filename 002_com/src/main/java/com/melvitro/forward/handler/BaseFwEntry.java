/*
 * Holds one entry for the forward queue: a payload of generic type A, the output listener given at
 * construction, and an optional type-extension string.
 */
package com.melvitro.forward.handler;

import com.melvitro.dto.base.DtoOutputListner;

/**
 * Basis Klasse f√ºr ein Eintrag in die Forward Queue 
 */
public class BaseFwEntry<A> {

	
	private DtoOutputListner log = null;
	private A data = null;
	/**
	 * Stays null until setFwTypeExt is called; the constructor does not set it.
	 */
	private String fwTypeExt = null;
	
	public BaseFwEntry(A data,DtoOutputListner log ) {
		this.log = log;
		this.data = data;
	}

	public DtoOutputListner getLog() {
		return log;
	}

	public A getData() {
		return data;
	}

	public String getFwTypeExt() {
		return fwTypeExt;
	}

	public void setFwTypeExt(String fwTypeExt) {
		this.fwTypeExt = fwTypeExt;
	}

	
	
}

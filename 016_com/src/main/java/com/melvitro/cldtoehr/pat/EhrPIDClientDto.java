/*
 * An identifier paired with its EhrDomainClientDto, both fixed at construction; toString gives the
 * id, "^^^" and the domain's text, e.g. "123^^^a&b&c".
 */
package com.melvitro.cldtoehr.pat;

import java.io.Serializable;

/**
 * A patient identifier and its domain.
 */
public class EhrPIDClientDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private EhrDomainClientDto domain;

	public EhrPIDClientDto(String id, EhrDomainClientDto domain) {
		this.id = id;
		this.domain = domain;
	}

	public String getId() { return id; }
	public EhrDomainClientDto getDomain() { return domain; }

	public String toString() {
		return id + "^^^" + domain;
	}
}

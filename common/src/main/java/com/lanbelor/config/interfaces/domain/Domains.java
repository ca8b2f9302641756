package com.lanbelor.config.interfaces.domain;

import java.util.List;

/**
 * The patient identifier domains of a configuration, in its order.
 */
public interface Domains {

	List<Domain> list();

	/** @return the domains of the type */
	List<Domain> list(Domain.DomainType type);

	/** @return the domain of the identifier, null when there is none */
	Domain domain(String domainId);

	/**
	 * @param nn throw when there is none, else return null
	 * @param unique throw when there is more than one
	 * @return the one domain of the type
	 */
	Domain singleDomain(Domain.DomainType type, boolean nn, boolean unique) throws Exception;
}

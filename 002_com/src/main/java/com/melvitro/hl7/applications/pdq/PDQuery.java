package com.melvitro.hl7.applications.pdq;

/**
 * The algorithms of a patient demographics query, by the names the configuration gives them.
 */
public class PDQuery {

	/** Query all domains, return the dominant patient. */
	public static final String PDQ_ALGORITHM_QARD = "QARD";
}

package com.melvitro.archive.mandantimpl;

/**
 * Which mandants (clients) a calling AE sees of the archive's studies. The base implementation
 * separates none: every calling AE sees all studies.
 */
public class BaseMandantImpl {

	/** @return the mandant values the studies the calling AE sees carry; none for no restriction */
	public String[] getMandantValue(String callingAet) {
		return new String[0];
	}
}

package com.lanbelor.svs.response;

/**
 * Base of the IHE SVS (urn:ihe:iti:svs:2008) response wrappers.
 */
public abstract class ValueSetBase {

}

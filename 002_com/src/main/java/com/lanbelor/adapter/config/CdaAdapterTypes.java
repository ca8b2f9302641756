package com.lanbelor.adapter.config;

/**
 * What a CDA adapter makes of the messages it gets.
 */
public enum CdaAdapterTypes {
	CDA_LEVEL1, CDA_LEVEL2, CDA_LAB
}

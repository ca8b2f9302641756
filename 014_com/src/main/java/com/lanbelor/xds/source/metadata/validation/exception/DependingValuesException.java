/*
 * Validation error for a metadata field whose value depends on another field; the constructor
 * builds a two-line message naming the field, the field it depends on and the metadata section.
 */
package com.lanbelor.xds.source.metadata.validation.exception;

/**
 * 
 * <p>Titel: DependingValuesException</p>
 * <p>Beschreibung: Data validation exception</p>
 */
public class DependingValuesException extends Exception {

    private static final long serialVersionUID = -1016462672317790530L;

    public DependingValuesException( String metadata, String field, String depending_field ) {
	super( "The value for " + field + " depends on " + depending_field + "\n" + "Please enter a value for " + field + " in "
	        + metadata + " Metadata" );
    }

}

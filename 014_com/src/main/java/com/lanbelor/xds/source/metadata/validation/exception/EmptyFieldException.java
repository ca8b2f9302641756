/*
 * Validation error for a required metadata field left empty, built from a ready message or from
 * the metadata and field names.
 */
package com.lanbelor.xds.source.metadata.validation.exception;

/**
 * 
 * <p>Titel: EmptyFieldException</p>
 * <p>Beschreibung: Data validation exception</p>
 */
public class EmptyFieldException extends Exception {

    private static final long serialVersionUID = 2616586553110203345L;

    public EmptyFieldException( String exception ) {
	super( exception );
    }

    /**
     * No space goes before "Metadata", so metadata "Doc" reads "in DocMetadata".
     */
    public EmptyFieldException( String metadata, String field ) {
	super( "Please enter a value for " + field + " in " + metadata + "Metadata" );
    }

}

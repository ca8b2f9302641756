/*
 * Validation error for a metadata field whose value has the wrong format. Both constructors quote
 * the offending value, and one also names the expected format.
 */
package com.lanbelor.xds.source.metadata.validation.exception;

/**
 * 
 * <p>Titel: WrongFormatException</p>
 * <p>Beschreibung: Data validation exception</p>
 */
public class WrongFormatException extends Exception {

    private static final long serialVersionUID = 4458122064910766817L;

    public WrongFormatException( String metadata, String field, String value ) {
	super( "The value for " + field + " in " + metadata + "Metadata has the wrong format '" + value + "'" );
    }

    /**
     * Metadata "Doc", field "date", value "x" and format "yyyyMMdd" give a message ending "in
     * DocMetadata has the wrong format 'x'! Expected format yyyyMMdd".
     */
    public WrongFormatException( String metadata, String field, String value, String expecedFormat ) {
	super( "The value for " + field + " in " + metadata + "Metadata has the wrong format '" + value
	        + "'! Expected format " + expecedFormat );
    }

}

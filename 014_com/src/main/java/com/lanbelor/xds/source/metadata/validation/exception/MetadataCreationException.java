/*
 * Checked exception for failures while creating metadata; it carries either a plain message or a
 * wrapped exception as its cause.
 */
package com.lanbelor.xds.source.metadata.validation.exception;

public class MetadataCreationException extends Exception {

    private static final long serialVersionUID = 6248459415289353485L;

    public MetadataCreationException( String exception ) {
	super( exception );
    }

    public MetadataCreationException( Exception exception ) {
	super( exception );
    }

}

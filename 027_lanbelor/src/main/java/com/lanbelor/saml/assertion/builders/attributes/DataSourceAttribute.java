package com.lanbelor.saml.assertion.builders.attributes;

/**
 * This class should be extended if a regular Identity Provider like approach is required, i.e. data is retrieved by providing a list of <code>NameID</code>
 * objects and the Identity Provider should be performing a lookup against a Data Store
 * 
 * 
 */
public abstract class DataSourceAttribute implements Attribute {

}

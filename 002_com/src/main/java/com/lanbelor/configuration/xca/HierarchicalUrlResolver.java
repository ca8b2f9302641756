package com.lanbelor.configuration.xca;

/**
 * Resolves the URL of an XDS endpoint for the system hierarchy this system belongs to.
 */
public interface HierarchicalUrlResolver {

	String resolveUrl(String url);
}

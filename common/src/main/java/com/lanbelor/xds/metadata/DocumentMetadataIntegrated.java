package com.lanbelor.xds.metadata;

/**
 * Metadata of an on-demand document entry (ITI-61): the same fields as a stable entry; its
 * content is created by the repository when it is retrieved.
 */
public class DocumentMetadataIntegrated extends DocumentMetadata
{
}

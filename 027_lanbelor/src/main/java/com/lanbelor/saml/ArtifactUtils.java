package com.lanbelor.saml;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.messaging.context.SAMLArtifactContext;
import org.opensaml.saml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml.saml2.binding.artifact.SAML2ArtifactType0004Builder;

/**
 * Keeps the artifact from the most recent createArtifact call; each call overwrites it.
 */
public class ArtifactUtils
 {
    private SAML2ArtifactType0004 artifact;
    
    /**
     * 
     * @param sourceEntityId, value for message context
     * @param artifactResolutionServiceEndpointUrl, value for message context
     * @param endpointIndex, value for message context
     * @return the base64 encoded artifact
     */
    public String createArtifact(String sourceEntityId, String artifactResolutionServiceEndpointUrl, Integer endpointIndex)
      {
        SAML2ArtifactType0004Builder b = new SAML2ArtifactType0004Builder();
        MessageContext<SAMLObject> m = new MessageContext<>();
        SAMLArtifactContext art = new SAMLArtifactContext();
        
        //Set a dummy entity id if there isn't any value.
        if (sourceEntityId == null)
          {
            // A null source entity id becomes this fixed placeholder, so all calls without an id
            // share the same source part in their artifacts.
            sourceEntityId = "EMTPY";
          }
        
        art.setSourceEntityId(sourceEntityId);
        // The endpoint URL is only set when given; a null URL leaves the context value unset.
        if (artifactResolutionServiceEndpointUrl != null)
          {
            art.setSourceArtifactResolutionServiceEndpointURL(artifactResolutionServiceEndpointUrl);
          }
        
        if (endpointIndex == null)
          {
            endpointIndex = 0;
          }
        //Default value will be zero
        art.setSourceArtifactResolutionServiceEndpointIndex(endpointIndex);
        m.addSubcontext(art);
        // The artifact is stored before encoding so getArtifact returns the one behind the
        // returned string.
        artifact = b.buildArtifact(m);
        return artifact.base64Encode();
      }

    public final SAML2ArtifactType0004 getArtifact()
      {
        return artifact;
      }

    public final void setArtifact(SAML2ArtifactType0004 artifact)
      {
        this.artifact = artifact;
      }
 }

/*
 * Holds the outcome of a delegation as three fields: a NameID, a confirmation method and an
 * instant. Setters store the given references without checks and getters return them, so each
 * field stays null until it is set.
 */
package com.lanbelor.saml;

import org.joda.time.DateTime;
import org.opensaml.saml.saml2.core.NameID;

public class DelegateStatusContainer
  {
    private NameID nameid;
    private String confirmationMethod;
    private DateTime delegationInstant;

    public void setNameId(NameID nid)
      {
        this.nameid = nid;
      }

    public void setConfirmationMethod(String conf)
      {
        this.confirmationMethod = conf;
      }

    public void setDelegationInstant(DateTime instant)
      {
        this.delegationInstant = instant;
      }

    public NameID getNameid()
      {
        return nameid;
      }

    public String getConfirmationMethod()
      {
        return confirmationMethod;
      }

    public DateTime getDelegationInstant()
      {
        return delegationInstant;
      }
  }

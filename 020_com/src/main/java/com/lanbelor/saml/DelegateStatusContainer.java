/*
 * Mutable holder for delegation details: a SAML NameID, a confirmation method string and a
 * Joda-Time instant. Plain setters store each value without checks, and each getter returns null
 * until its setter has run.
 */
package com.lanbelor.saml;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.NameID;

public class DelegateStatusContainer{

    private NameID nameid;
    private String confirmationMethod;
    private DateTime delegationInstant;

    public void setNameId(NameID nid){
        nameid = nid;
    }

    public void setConfirmationMethod(String conf){
        confirmationMethod = conf;
    }

    public void setDelegationInstant(DateTime instant){
        delegationInstant = instant;
    }

    public NameID getNameid(){
        return nameid;
    }

    public String getConfirmationMethod(){
        return confirmationMethod;
    }

    public DateTime getDelegationInstant(){
        return delegationInstant;
    }
}

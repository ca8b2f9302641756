/*
 * Exposes DICOM transfer capability entries to a Flash client. Each call opens a manager on the
 * login organisation's LDAP connection, and results are translated to ASObject. Lookups go by DN,
 * lists go by optional parent DN, and removal deletes the entry at dn. The add method creates a
 * new entry under parent_dn or rewrites the SOP class, role and transfer syntaxes of an existing
 * one. It refuses a new entry whose cn already exists under parent_dn.
 */
package com.melvitro.dicomconfig;

import com.carbonfive.flash.ASTranslator;
import com.lanbelor.configuration.dicom.dataobjects.DicomTransferCapabilities;
import com.lanbelor.configuration.dicom.manager.DicomTransferCapabilitiesManager;
import com.melvitro.exception.FlashException;
import com.melvitro.ldap.LDAPConnectionMap;

import flashgateway.io.ASObject;

public class TransferCapabilitiesService {
    
    private DicomTransferCapabilitiesManager getTransferCapabilitiesManager(ASObject aso) throws Exception{
        return new DicomTransferCapabilitiesManager(LDAPConnectionMap.getInstance().getLoginOrganisationConnection(aso));
    }

    public ASObject getDicomTransferCapabilities(ASObject aso) throws Exception{
        DicomTransferCapabilitiesManager manager = getTransferCapabilitiesManager(aso);
        String rdn = (String) aso.get("rdn");
        DicomTransferCapabilities transfer = manager.getTransferCapabilitiesForDN(rdn);
        
        return (ASObject) new ASTranslator().toActionScript(transfer);
    }
        
    /**
     * With parent_dn null this returns every entry; otherwise it returns only those under that DN.
     */
    public ASObject[] getDicomTransferCapabilitiesList(ASObject as) throws Exception{
        DicomTransferCapabilitiesManager manager = getTransferCapabilitiesManager(as);
        String rdn = (String) as.get("parent_dn");
        DicomTransferCapabilities[] list = null;
        if(rdn==null)
            list = manager.getTransferCapabilitiesList();
        else
            list = manager.getTransferCapabilitiesList(rdn);
        ASObject[] aso = new ASObject[list.length];
        for(int i = 0 ; i < list.length ; i++)
            aso[i] = (ASObject) new ASTranslator().toActionScript(list[i]);
        
        return aso;
    }
    
    /**
     * A dn that is null or "undefined" means a new entry. Otherwise the entry at dn is loaded and
     * its cn is kept. transfer_syntax is needed in both branches: if it is missing, toArray on
     * null throws a NullPointerException.
     */
    public ASObject addDicomTransferCapabilities(ASObject aso) throws Exception{
        DicomTransferCapabilitiesManager manager = getTransferCapabilitiesManager(aso);
        String parent_dn = (String) aso.get("parent_dn");
        String dn = (String) aso.get("dn");
        String cn = (String) aso.get("cn");
        String sop_class = (String) aso.get("sop_class");
        String transfer_role = (String) aso.get("transfer_role");
        java.util.ArrayList transfer_syntax = (java.util.ArrayList) aso.get("transfer_syntax");
        
        DicomTransferCapabilities transfer = null;
        if(dn==null || dn.equalsIgnoreCase("undefined")){
            transfer = new DicomTransferCapabilities(cn, sop_class, transfer_role, (String[]) transfer_syntax.toArray(new String[0]));
            if(parent_dn != null && !parent_dn.equalsIgnoreCase("undefined"))
                transfer.createDN(parent_dn);
            else
                throw new FlashException("Cant store object without parent_dn");
        } else {
            transfer = manager.getTransferCapabilitiesForDN(dn);
            transfer.setDicomSOPClass(sop_class);
            transfer.setDicomTransferRole(transfer_role);
            transfer.setDicomTransferSyntax((String[]) transfer_syntax.toArray(new String[0]));
            // The timestamp is copied only when the client supplies one.
            if((String) aso.get("modifytimestamp") != null)
                transfer.setModifyTimestamp((String) aso.get("modifytimestamp"));
        }       
        
        // Existing entries are stored directly. New ones are first checked for the same cn under
        // parent_dn.
        if((dn!=null && !dn.equalsIgnoreCase("undefined")) || !manager.isTransferCapabilitiesExisting(parent_dn, cn)){
            DicomTransferCapabilities dtc = manager.addTransferCapabilities(transfer, false);
            return (ASObject) new ASTranslator().toActionScript(dtc);
        } else
            throw new FlashException("Dicom Transfer Capabilities already exists");
    }
    
    /**
     * Removes the entry at dn.
     */
    public void removeDicomTransferCapabilities(ASObject aso) throws Exception{        
        DicomTransferCapabilitiesManager manager = getTransferCapabilitiesManager(aso);
        String dn = (String) aso.get("dn");
        manager.removeTransferCapabilities(dn);
    }
}

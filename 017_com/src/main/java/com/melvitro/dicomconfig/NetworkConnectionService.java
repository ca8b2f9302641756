/*
 * Exposes DICOM network connection entries to a Flash client. Each call opens a manager on the
 * login organisation's LDAP connection, fetches, lists, stores or removes entries by DN, and
 * translates the results to ASObject. The add method either creates a new connection under
 * parent_dn or updates the one at dn, then sets the port, installed flag and TLS cipher suites
 * before storing. A new entry is stored only when no connection with the same cn exists under
 * parent_dn. No state is kept between calls.
 */
package com.melvitro.dicomconfig;

import com.carbonfive.flash.ASTranslator;
import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkConnection;
import com.lanbelor.configuration.dicom.manager.DicomNetworkConnectionManager;
import com.melvitro.exception.FlashException;
import com.melvitro.ldap.LDAPConnectionMap;

import flashgateway.io.ASObject;

public class NetworkConnectionService {
    
    /**
     * A fresh manager is built for each call.
     */
    private DicomNetworkConnectionManager getNetworkConnectionManager(ASObject aso) throws Exception{
        return new DicomNetworkConnectionManager(LDAPConnectionMap.getInstance().getLoginOrganisationConnection(aso));
    }

    public ASObject getDicomNetworkConnection(ASObject aso) throws Exception{
        DicomNetworkConnectionManager manager = getNetworkConnectionManager(aso);
        String rdn = (String) aso.get("rdn");
        DicomNetworkConnection net_connection = manager.getNetworkConnectionForDN(rdn);
        
        return (ASObject) new ASTranslator().toActionScript(net_connection);
    }
    
    /**
     * With parent_dn null this returns every connection; otherwise it returns only those under
     * that DN.
     */
    public ASObject[] getDicomNetworkConnectionList(ASObject as) throws Exception{
        DicomNetworkConnectionManager manager = getNetworkConnectionManager(as);
        String rdn = (String) as.get("parent_dn");
        DicomNetworkConnection[] list = null;
        if(rdn==null)
            list = manager.getNetworkConnectionList();
        else
            list = manager.getNetworkConnectionList(rdn);
        ASObject[] aso = new ASObject[list.length];
        for(int i = 0 ; i < list.length ; i++)
            aso[i] = (ASObject) new ASTranslator().toActionScript(list[i]);
        
        return aso;
    }
    
    /**
     * A dn that is null or "undefined" creates a connection from cn and hostname under parent_dn.
     * Otherwise the stored one is loaded and only its hostname is overwritten, so its cn stays
     * unchanged.
     */
    public ASObject addDicomNetworkConnection(ASObject aso) throws Exception{
        DicomNetworkConnectionManager manager = getNetworkConnectionManager(aso);
        String parent_dn = (String) aso.get("parent_dn");
        String dn = (String) aso.get("dn");
        String cn = (String) aso.get("cn");
        String hostname = (String) aso.get("hostname");
        java.util.ArrayList cipher_suite = (java.util.ArrayList) aso.get("cipher_suite");
        // Unboxing means that a missing installed value throws a NullPointerException.
        boolean installed = (Boolean) aso.get("installed");
        
        DicomNetworkConnection net_connection = null;
        if(dn==null || dn.equalsIgnoreCase("undefined")){
            net_connection = new DicomNetworkConnection(cn, hostname);
            if(parent_dn != null && !parent_dn.equalsIgnoreCase("undefined"))
                net_connection.createDN(parent_dn);
            else
                throw new FlashException("Cant store object without parent_dn");
        } else {
            net_connection = manager.getNetworkConnectionForDN(dn);
            net_connection.setDicomHostname(hostname);
            if((String) aso.get("modifytimestamp") != null)
                net_connection.setModifyTimestamp((String) aso.get("modifytimestamp"));
        }
        // The port arrives as a string and is parsed, so a non-numeric value throws a
        // NumberFormatException. A missing or empty value removes the port.
        if(aso.get("port") != null && ((String) aso.get("port")).length() != 0)
            net_connection.setDicomPort(new Integer((String) aso.get("port")));
        else
            net_connection.removeDicomPort();
        net_connection.setDicomInstalled(installed);
        // A missing or empty cipher suite list clears any suites already stored.
        if(cipher_suite != null && cipher_suite.size() != 0)
            net_connection.setDicomTLSCipherSuite((String[]) cipher_suite.toArray(new String[0]));
        else
            net_connection.clearDicomTLSCipherSuite();
        
        // Only new entries are checked for a duplicate cn under parent_dn.
        if((dn!=null && !dn.equalsIgnoreCase("undefined")) || !manager.isNetworkConnectionExisting(parent_dn, cn)){
            DicomNetworkConnection dnc = manager.addNetworkConnection(net_connection, false);
            return (ASObject) new ASTranslator().toActionScript(dnc);
        } else
            throw new FlashException("Dicom Network Connection already exists"); 
    }
    
    public void removeDicomNetworkConnection(ASObject aso) throws Exception{        
        DicomNetworkConnectionManager manager = getNetworkConnectionManager(aso);
        String dn = (String) aso.get("dn");
        manager.removeNetworkConnection(dn);
    }
}

/*
 * Serves DICOM network AE entries from an LDAP-backed manager to a Flash client, converting
 * between ASObject maps and DicomNetworkAE objects. Every public call first gets a manager through
 * getNetworkAEManager, which also records the servlet's real path in home_url; the vendor-data
 * helpers rely on that field being set by that earlier step. On reads, binary vendor data is
 * written out as files under download/documents and replaced by names of the form "BinaryData_n".
 * On writes, those names are turned back into bytes: a placeholder maps to the stored value at
 * that index, and any other name is read from the upload folder. addNetworkAE either creates a new
 * entry under parent_dn or loads and updates an existing one, then stores it.
 */
package com.melvitro.dicomconfig;

import com.carbonfive.flash.ASTranslator;
import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkAE;
import com.lanbelor.configuration.dicom.manager.DicomNetworkAEManager;
import com.melvitro.exception.FlashException;
import com.melvitro.ldap.LDAPConnectionMap;

import flashgateway.io.ASObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.naming.NamingException;
import javax.servlet.ServletContext;

public class NetworkAEService {
    
    /**
     * Real path of the servlet context root, set by getNetworkAEManager. While it is still null,
     * manageVendorData leaves the data binary, and getUploadFile builds its path from it.
     */
    private String home_url = null;
    
    /**
     * Besides building the manager on the login organisation's LDAP connection, this stores the
     * real path of "." from the "servletContext" entry. Each public method calls it first, so the
     * file helpers use the path of the current request's context.
     */
    private DicomNetworkAEManager getNetworkAEManager(ASObject aso) throws Exception{
        home_url = ((ServletContext)aso.get("servletContext")).getRealPath(".");
        
        return new DicomNetworkAEManager(LDAPConnectionMap.getInstance().getLoginOrganisationConnection(aso));
    }

    public ASObject getDicomNetworkAE(ASObject aso) throws Exception{
        DicomNetworkAEManager manager = getNetworkAEManager(aso);
        String rdn = (String) aso.get("rdn");
        // Value of the first RDN component, for example "cn=STORESCP,o=x" gives "STORESCP". It is
        // used as the folder name for the vendor files.
        String name = getNameFromRDN(rdn);
        DicomNetworkAE network_ae = manager.getNetworkAEForDN(rdn); 
        network_ae = manageVendorData(network_ae, name);
        
        return (ASObject) new ASTranslator().toActionScript(network_ae);
    }
    
    /**
     * A single empty array counts as no vendor data and is cleared. Otherwise each array is
     * written to download/documents/<name>/BinaryData_<i+1>, and the binary values are replaced by
     * those file names, so the client gets names rather than bytes. For example, two arrays for
     * "STORESCP" produce the files BinaryData_1 and BinaryData_2 and the values
     * ["BinaryData_1","BinaryData_2"]. Any I/O failure is raised as an IllegalStateException.
     */
    private DicomNetworkAE manageVendorData(DicomNetworkAE network_ae, String name){
        byte[][] vendor_data = network_ae.getDicomVendorDataBinary();
        if(vendor_data.length == 1 && vendor_data[0].length == 0){
            network_ae.clearDicomVendorData();
            return network_ae;
        }
        String[] tmp_data = new String[vendor_data.length];
        if(home_url != null){
            for(int i = 0 ; i < vendor_data.length ; i++){
                try{
                    // Both paths are made canonical before the prefix check. A name that resolves
                    // outside base, for example through "..", fails. A name that resolves to base
                    // itself also fails, because the prefix includes the trailing separator.
                    File base = new File(home_url+File.separator+"download"+File.separator+"documents").getCanonicalFile();
                    File f = new File(base, name).getCanonicalFile();
                    if(!f.getPath().startsWith(base.getPath()+File.separator))
                        throw new IOException("Invalid document folder name: "+name);
                    if(!f.exists())
                        f.mkdirs();
                    // Writing at the same index again overwrites the earlier file.
                    FileOutputStream out = new FileOutputStream(new File(f, "BinaryData_"+(i+1)));
                    out.write(vendor_data[i]);
                    out.close();
                }catch(FileNotFoundException e){
                    throw new IllegalStateException("Could not write vendor data file", e);
                }catch(IOException e){
                    throw new IllegalStateException("Could not write vendor data file", e);
                }
                // The placeholder matches the file name just written. getByteData later parses the
                // number after the last underscore to index the stored values.
                tmp_data[i] = "BinaryData_"+(i+1);           
            }
            // When vendor_data is empty, tmp_data is empty too, and the binary values are left
            // untouched.
            if(tmp_data.length!=0){
                network_ae.clearDicomVendorData();
                network_ae.setDicomVendorData(tmp_data);
            }
        }
        return network_ae;
    }
    
    /**
     * With parent_dn null this lists every AE; otherwise it lists only those under that DN. Vendor
     * data is cleared on each entry before translation, so list results carry no vendor values and
     * no files are written.
     */
    public ASObject[] getDicomNetworkAEList(ASObject as) throws Exception{
        DicomNetworkAEManager manager = getNetworkAEManager(as);
        String dn = (String) as.get("parent_dn");
        DicomNetworkAE[] list = null;
        if(dn==null)
            list = manager.getNetworkAEList();
        else
            list = manager.getNetworkAEList(dn);
        ASObject[] aso = new ASObject[list.length];
        for(int i = 0 ; i < list.length ; i++){
            DicomNetworkAE n = list[i];
            n.clearDicomVendorData();
            aso[i] = (ASObject) new ASTranslator().toActionScript(n);
        }        
        
        return aso;
    }
    
    /**
     * Passes modify=true, so the given connection references are added to those the existing entry
     * already has.
     */
    public ASObject modifyNetworkAEAddNetworkConnection(ASObject aso) throws Exception{
        return addNetworkAE(aso, true);
    }
    
    /**
     * Passes modify=false, so for an existing entry the connection references are replaced
     * outright.
     */
    public ASObject addDicomNetworkAE(ASObject aso) throws Exception{
        return addNetworkAE(aso, false);
    }
    
    /**
     * A dn that is null or the string "undefined" means a new entry: it is built from the title,
     * flags and references and placed under parent_dn, and without a parent_dn a FlashException is
     * thrown. Otherwise the entry is loaded by dn and updated. Each optional list is set when
     * present and non-empty, and cleared otherwise.
     */
    private ASObject addNetworkAE(ASObject aso, boolean modify) throws Exception{
        DicomNetworkAEManager manager = getNetworkAEManager(aso);
        String parent_dn = (String) aso.get("parent_dn");
        String dn = (String) aso.get("dn");
        String ae_title = (String) aso.get("ae_title");      
        java.util.ArrayList connection_reference = (java.util.ArrayList) aso.get("connection_reference");
        // Unboxing means that a missing assoc_acceptor or assoc_initiator throws a
        // NullPointerException.
        boolean assoc_acceptor = (Boolean) aso.get("assoc_acceptor");
        boolean assoc_initiator = (Boolean) aso.get("assoc_initiator");
        
        DicomNetworkAE network_ae = null;
        if(dn==null || dn.equalsIgnoreCase("undefined")){
            network_ae = new DicomNetworkAE(ae_title, assoc_initiator, assoc_acceptor, (String[]) connection_reference.toArray(new String[0]));
            if(parent_dn != null && !parent_dn.equalsIgnoreCase("undefined"))
                network_ae.createDN(parent_dn);
            else
                throw new FlashException("Cant store object without parent_dn");
        } else {
            if(modify){
                network_ae = manager.getNetworkAEForDN(dn);
                for(int i = 0 ; i < connection_reference.size() ; i++)
                    network_ae.addDicomNetworkConnectionReference((String)connection_reference.get(i));
            }else{
                network_ae = manager.getNetworkAEForDN(dn, false);
                network_ae.setDicomNetworkConnectionReference((String[]) connection_reference.toArray(new String[0]));
            }
            network_ae.setDicomAssociationAcceptor(assoc_acceptor);
            network_ae.setDicomAssociationInitiator(assoc_initiator);
            // The timestamp is copied only when the client supplies one.
            if((String) aso.get("modifytimestamp") != null)
                network_ae.setModifyTimestamp((String) aso.get("modifytimestamp"));
        }
        if(aso.get("description") != null && ((String) aso.get("description")).length() != 0)
            network_ae.setDicomDescription((String) aso.get("description"));
        else
            network_ae.clearDicomDescription();
    
        // Vendor entries are names, either placeholders or upload file names. getByteData converts
        // them to bytes, using dn to find the stored entry for the placeholders.
        if(aso.get("vendor") != null && ((java.util.ArrayList) aso.get("vendor")).size() != 0)
            network_ae.setDicomVendorData(getByteData(manager, dn, (String[]) ((java.util.ArrayList) aso.get("vendor")).toArray(new String[0])));
        else
            network_ae.clearDicomVendorData();
        if(aso.get("cluster") != null && ((java.util.ArrayList) aso.get("cluster")).size() != 0)
            network_ae.setDicomApplicationCluster((String[]) ((java.util.ArrayList) aso.get("cluster")).toArray(new String[0]));
        else
            network_ae.clearDicomApplicationCluster();
        if(aso.get("preferred_called") != null && ((java.util.ArrayList) aso.get("preferred_called")).size() != 0)
            network_ae.setDicomPreferredCalledAETitle((String[]) ((java.util.ArrayList) aso.get("preferred_called")).toArray(new String[0]));
        else
            network_ae.clearDicomPreferredCalledAETitle();
        if(aso.get("preferred_calling") != null && ((java.util.ArrayList) aso.get("preferred_calling")).size() != 0)
            network_ae.setDicomPreferredCallingAETitle((String[]) ((java.util.ArrayList) aso.get("preferred_calling")).toArray(new String[0]));
        else
            network_ae.clearDicomPreferredCallingAETitle();
        if(aso.get("character_set") != null && ((java.util.ArrayList) aso.get("character_set")).size() != 0)
            network_ae.setDicomSupportedCharacterSet((String[]) ((java.util.ArrayList) aso.get("character_set")).toArray(new String[0]));
        else
            network_ae.clearDicomSupportedCharacterSet();
        // When the installed entry is absent, the flag keeps its current or default value.
        if(aso.get("installed") != null)
            network_ae.setDicomInstalled((Boolean) aso.get("installed"));
        
        // The duplicate-title check applies only to new entries; an entry with a dn is stored
        // without it.
        if((dn!=null && !dn.equalsIgnoreCase("undefined")) || !manager.isNetworkAEExisting(parent_dn, ae_title)){
            DicomNetworkAE n = manager.addNetworkAE(network_ae, false);
            // The returned entry passes through manageVendorData with ae_title as the folder name,
            // so the client receives file names rather than bytes.
            return (ASObject) new ASTranslator().toActionScript(manageVendorData(n, ae_title));
        } else
            throw new FlashException("Dicom AE-Title already exists");        
    }
    
    public void removeDicomNetworkAE(ASObject aso) throws Exception{        
        DicomNetworkAEManager manager = getNetworkAEManager(aso);
        String dn = (String) aso.get("dn");
        manager.removeNetworkAE(dn);
    }

    /**
     * Everything after the first comma, for example "cn=a,o=b,c=c" gives "o=b,c=c". Without a
     * comma, indexOf returns -1 and the whole string comes back.
     */
    public String getParentFromRDN(String rdn){
        int index = rdn.indexOf(",");
        return rdn.substring(index+1,rdn.length());
    }
    
    /**
     * Everything before the first comma, for example "cn=a". Without a comma, substring(0, -1)
     * throws a StringIndexOutOfBoundsException.
     */
    public String getNodeFromRDN(String rdn){
        int index = rdn.indexOf(",");
        return rdn.substring(0, index);   
    }
    
    /**
     * Text after the first "=" of the leading component, so "cn=a,o=b" gives "a".
     */
    public String getNameFromRDN(String rdn){
        String dn = getNodeFromRDN(rdn);
        int index = dn.indexOf("=");
        return dn.substring(index+1, dn.length());
    }
    
    /**
     * Builds one byte array per name, in the same order. A null or empty list gives a single empty
     * array, the same form manageVendorData treats as no data. For example,
     * ["BinaryData_2","scan.bin"] gives [stored value 1, bytes of upload/scan.bin].
     */
    private byte[][] getByteData(DicomNetworkAEManager manager, String dn, String[] the_files) throws NamingException, IOException{

        if(the_files == null || the_files.length == 0)                  
            return new byte[][] {new byte[0]};
        
        DicomNetworkAE network_ae = null;
        byte[][] existing_data = (byte[][]) null;

        byte[][] vendor_data = new byte[the_files.length][]; 
        if(dn != null && !dn.equalsIgnoreCase("undefined"))
            network_ae = manager.getNetworkAEForName(getNameFromRDN(dn));
        if(network_ae != null)
            existing_data = (byte[][])network_ae.getDicomVendorDataBinary();
        for(int i = 0 ; i < the_files.length ; i++){
            String file = the_files[i];
            if(file.startsWith("BinaryData")){
                int ix = file.lastIndexOf("_");
                // The 1-based index follows the last underscore. A non-numeric suffix throws a
                // NumberFormatException.
                int bdi = new Integer(file.substring(ix+1, file.length()));
                vendor_data[i] = existing_data[bdi-1];                
            }else{                
                byte[] data_in = null;
                File f = getUploadFile(file);
                try{
                    // The length is cast to int. readFully fills exactly that many bytes and
                    // throws an EOFException if the file turns out shorter.
                    int file_length = (int)f.length();
                    data_in = new byte[file_length];
                    FileInputStream fin = new FileInputStream(f);
                    new DataInputStream(fin).readFully(data_in);
                    fin.close();
                }catch(FileNotFoundException e){
                    throw e;
                }catch(IOException e){
                    throw e;
                }
                vendor_data[i] = data_in;
            }           
        }        
        return vendor_data;
    }

    /**
     * Resolves the name under home_url/upload. Canonical paths are compared, so a name that
     * resolves outside that folder, or to the folder itself, throws an IOException.
     */
    private File getUploadFile(String name) throws IOException{
        File base = new File(home_url+File.separator+"upload").getCanonicalFile();
        File f = new File(base, name).getCanonicalFile();
        if(!f.getPath().startsWith(base.getPath()+File.separator))
            throw new IOException("Invalid upload file name: "+name);
        return f;
    }   
}

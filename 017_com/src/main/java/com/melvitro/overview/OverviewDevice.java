/*
 * Converts one DicomDevice into a standalone DOM tree rooted at a device element, which Overview
 * later deep-copies into its own document. The constructor does all the work in a fixed order:
 * name, host, type and location elements, then one called element per network connection and one
 * calling element per application entity. getName returns the device name that Overview uses to
 * detect duplicates. The two private helpers return null instead of throwing when a host or AE
 * lookup fails.
 */
package com.melvitro.overview;

import com.lanbelor.configuration.dicom.dataobjects.DicomDevice;
import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkAE;
import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkConnection;
import com.lanbelor.configuration.dicom.dataobjects.DicomTransferCapabilities;
import com.lanbelor.configuration.dicom.manager.DicomNetworkAEManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.xml.parsers.DocumentBuilder;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OverviewDevice {
	private DocumentBuilder builder;
	private Document document;
	private Element root;
	private DicomDevice device = null;

	public OverviewDevice(DicomDevice device, boolean ip_lookup) throws Exception {
		this.device = device;
		builder = DocumentBuilderFactoryImpl.newInstance().newDocumentBuilder();
		document = builder.newDocument();
		root = (Element)document.appendChild(
				document.createElement("device"));
		//name
		Node el = document.createElement("name");
		el.appendChild(document.createTextNode(device.getDicomDeviceName()));
		root.appendChild(el);
		//host
		InetAddress address = null;
		// Only the first network connection is used for the host, so the device needs at least
		// one. Without ip_lookup, or when resolution fails, address stays null and the plain DICOM
		// hostname is written with no ip child.
		if(ip_lookup) address = getIP(device.getNetworkConnectionList()[0].getDicomHostnameTranslated());
		if(address == null) {
			el = document.createElement("host");
			((Element)el).setAttribute("name", device.getNetworkConnectionList()[0].getDicomHostname());
		} else {
			el = document.createElement("host");
			((Element)el).setAttribute("name", address.getHostName());
			Node child = document.createElement("ip");
			((Element)child).setAttribute("address", address.getHostAddress());
			el.appendChild(child);
		}
		root.appendChild(el);
		//type
		el = document.createElement("type");
		((Element)el).setAttribute("dicom", device.getDicomPrimaryDeviceType()[0]);
		((Element)el).setAttribute("ihe", device.getApplicationProcess() == null?""
				:device.getApplicationProcess().getCN());
		root.appendChild(el);
		
		//location
		el = document.createElement("location");
		((Element)el).setAttribute("name", device.getDicomInstitutionName().length == 0?""
				:device.getDicomInstitutionName()[0]);
		((Element)el).setAttribute("address", device.getDicomInstitutionAddress().length == 0?""
				:device.getDicomInstitutionAddress()[0]);
		((Element)el).setAttribute("department", device.getDicomInstitutionDepartmentName() .length == 0?""
				:device.getDicomInstitutionDepartmentName()[0]);
		((Element)el).setAttribute("station", device.getDicomStationName() == null?"":device.getDicomStationName());
		root.appendChild(el);

		//called
		DicomNetworkConnection[] connection_list = device.getNetworkConnectionList();
		for (int connection_index = 0; connection_index < connection_list.length; connection_index++) {
			el = document.createElement("called");
			((Element)el).setAttribute("port", connection_list[connection_index].getDicomPort() + "");
			DicomNetworkAE[] ae_list = device.getNetworkAEList(); 
			for (int ae_index = 0; ae_index < ae_list.length; ae_index++) {
				String[] dn = ae_list[ae_index].getDicomNetworkConnectionReference();
				for (int dn_index = 0; dn_index < dn.length; dn_index++) {
					// An AE is nested under this connection's called element only when one of its
					// connection references equals the connection's DN. For example, if AE A
					// references the connection and AE B does not, only A appears, with one sop
					// child per transfer capability.
					if (dn[dn_index].equals(connection_list[connection_index].getDN())) {
						Node called_ae = document.createElement("called");
						((Element)called_ae).setAttribute("aetitle",
								ae_list[ae_index].getDicomAETitle());
						DicomTransferCapabilities[] transfer_list = ae_list[ae_index].getTransferCapabilitiesList();
						for(int transfer_index = 0; transfer_index < transfer_list.length; transfer_index++) {
							Node sop = document.createElement("sop");
							((Element)sop).setAttribute("uid", transfer_list[transfer_index].getDicomSOPClass());
							((Element)sop).setAttribute("name", transfer_list[transfer_index].getCN());
							called_ae.appendChild(sop);
						}
						el.appendChild(called_ae);
						String pref_list[] = ae_list[ae_index].getDicomPreferredCallingAETitle();
						for (int pref_index = 0; pref_index < pref_list.length; pref_index++) {
							Node calling_ae = document.createElement("calling");
							((Element)calling_ae).setAttribute("aetitle", pref_list[pref_index]);
							// The preferred calling AE titles are appended to the connection's
							// called element as siblings of the nested AE, not inside it.
							el.appendChild(calling_ae);
						}
					}
				}
			}
			root.appendChild(el);
		}
		
		//calling
		DicomNetworkAE[] ae_list = device.getNetworkAEList(); 
		for(int ae_index = 0; ae_index < ae_list.length; ae_index++) {
			el = document.createElement("calling");
			((Element)el).setAttribute("aetitle", ae_list[ae_index].getDicomAETitle());
			// connection_list is reused here for this AE's own connections, and each of them
			// becomes a calling child carrying its port.
			connection_list = ae_list[ae_index].getNetworkConnectionList();
			for(int connection_index = 0; connection_index < connection_list.length; connection_index++) {
				Node calling_port = document.createElement("calling");
				((Element)calling_port).setAttribute("port", connection_list[connection_index].getDicomPort() + "");
				el.appendChild(calling_port);
			}
			String[] preferred_called  = ae_list[ae_index].getDicomPreferredCalledAETitle();
			for(int called_index = 0; called_index < preferred_called.length; called_index++){
				Node called_ae = document.createElement("called");
				((Element)called_ae).setAttribute("aetitle", preferred_called[called_index]);
				DicomNetworkConnection[] connections = getNetworkConnection(preferred_called[called_index]);
				// When the called AE's connections cannot be looked up, getNetworkConnection
				// returns null and this called entry is left out entirely.
				if(connections != null) {
					for(int connection_index = 0; connection_index < connections.length; connection_index++) {
						Node called_port = document.createElement("called");
						((Element)called_port).setAttribute("port", connections[connection_index].getDicomPort() + "");
						called_ae.appendChild(called_port);
					}
					el.appendChild(called_ae);
				}
			}
			root.appendChild(el);
		}	
	}
	public Element getElement() {
		return root;
	}
	public String getName() {
		return device.getDicomDeviceName();
	}

	/**
	 * Returns null, after printing the message, when the hostname cannot be resolved, which makes
	 * the constructor fall back to the unresolved hostname.
	 */
	private InetAddress getIP(String hostname) {
		InetAddress address = null;
		try {
			address = InetAddress.getByName(hostname);
		} catch (UnknownHostException e) {
			System.out.println(e.getMessage());
		}
		return address;
	}
	private DicomNetworkConnection[] getNetworkConnection(String preferred_called) {
		// A fresh manager is created for each lookup; any exception is printed and leads to a null
		// result.
		DicomNetworkAEManager manager = new DicomNetworkAEManager();
		DicomNetworkConnection[] nc = null;
		try {
			nc = manager.getNetworkConnectionForAE(preferred_called);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return nc;
		
	}
}

/*
 * Serves a Flash client's HL7 device requests. Each request method reads its arguments from an
 * ASObject map, opens an HL7DeviceManager on the caller's login organisation connection, and
 * returns devices translated back to ActionScript objects. Single-device reads and saves move
 * keystore bytes out of the device into files under the web application's download directory,
 * replacing them with the relative name "BinaryData"; list calls simply clear the keystores. On
 * save, a keystore value starting with "BinaryData" reuses the device's existing LDAP bytes, while
 * any other value names a file in the upload directory. The home_url and dm fields carry state
 * between calls, so getDeviceManager must run before the keystore helpers.
 */
package com.melvitro.hl7config;

import com.carbonfive.flash.ASTranslator;
import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.PixExtension;
import com.lanbelor.configuration.hl7.dataobjects.PixMatching;
import com.lanbelor.configuration.hl7.manager.HL7DeviceManager;
import com.melvitro.exception.FlashException;
import com.melvitro.ldap.LDAPConnectionMap;

import flashgateway.io.ASObject;
import flashgateway.util.CaseInsensitiveMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.naming.NamingException;
import javax.servlet.ServletContext;

/**
 *
 * Flash Backend Service for Device Access
 *
 */

public class DeviceService
{
	/**
	 * Real file system path of the servlet context root, set by each getDeviceManager call. While
	 * it is null, the keystore managers leave the binary data on the device instead of writing
	 * files.
	 */
	private String home_url = null;

	/**
	 * Besides building the manager, this records home_url from the request's "servletContext"
	 * entry. Each request method of the service calls it before any file work, which is how the
	 * keystore helpers find the download and upload directories.
	 */
	private HL7DeviceManager getDeviceManager(ASObject aso) throws Exception
	{
		home_url = ((ServletContext)aso.get("servletContext")).getRealPath(".");

		return new HL7DeviceManager(LDAPConnectionMap.getInstance().getLoginOrganisationConnection(aso));
	}

	/*************************************************************************
	 * Search for devices
	 *************************************************************************/
    public ASObject[] searchHL7Device(ASObject aso) throws Exception
    {
    	String search_value = (String)aso.get("search_value");
    	HL7DeviceManager dm = getDeviceManager(aso);
    	HL7Device[] devices = dm.searchFor(search_value);

		// Produces one ActionScript object per device, in the manager's order. Keystores are
		// translated as the manager returns them; they are neither cleared nor written to files
		// here.
		ASObject [] o = new ASObject[devices.length];

		for (int i = 0; i < devices.length; i++)
		{
			HL7Device d = devices[i];
			o[i] = (ASObject) new ASTranslator().toActionScript(d);
		}
		return o;
    }

	/*************************************************************************
	 * get HL7 Device object from device dn
	 *************************************************************************/
    public ASObject getHL7Device(ASObject aso) throws Exception
    {
    	// rdn is a distinguished name such as "cn=dev1,o=org". Its first value, "dev1", names the
    	// download subdirectory for this device's keystore files.
    	String rdn = (String)aso.get("rdn");
    	String name = getNameFromRDN(rdn);
    	HL7DeviceManager dm = getDeviceManager(aso);
    	HL7Device device = dm.getDeviceForDN(rdn);

    	// Must follow getDeviceManager, which sets home_url. The device is changed in place, so
    	// the translated object carries file names instead of keystore bytes.
    	managePrivateKeystore(device, name);
    	manageTrustedKeystore(device, name);

    	return (ASObject) new ASTranslator().toActionScript(device);
    }

	/*************************************************************************
	 * get HL7 Device object from device name
	 *************************************************************************/
    public ASObject getHL7DeviceByName(ASObject aso) throws Exception
    {
    	// Here the name both selects the device and names its download subdirectory.
    	String name = (String)aso.get("name");
    	HL7DeviceManager dm = getDeviceManager(aso);
    	HL7Device device = dm.getDeviceForName(name);

    	managePrivateKeystore(device, name);
    	manageTrustedKeystore(device, name);

    	return (ASObject) new ASTranslator().toActionScript(device);
    }

	/*************************************************************************
	 * get HL7 Device list
	 *************************************************************************/
    public ASObject[] getHL7DeviceList(ASObject aso) throws Exception
    {
    	HL7DeviceManager dm = getDeviceManager(aso);
    	HL7Device[] list = dm.getDeviceList();
    	ASObject[] as = new ASObject[list.length];

    	for (int i = 0; i < list.length; i++)
    	{
    		// List results carry no keystore data at all. Only the single-device methods write
    		// keystores to files.
    		list[i].clearHL7PrivateKeystore();
    		list[i].clearHL7TrustedKeystore();
    		as[i] = (ASObject)new ASTranslator().toActionScript(list[i]);
    	}

    	return as;
    }

	/*************************************************************************
	 * get HL7 Device list for given actor
	 *************************************************************************/
    public ASObject[] getHL7DeviceListForActor(ASObject as) throws Exception
    {
    	String actor = (String)as.get("actor");
    	HL7DeviceManager dm = getDeviceManager(as);
    	HL7Device[] list = dm.getDeviceListForType(actor);
    	ASObject[] aso = new ASObject[list.length];

    	for (int i = 0; i < list.length; i++)
    	{
    		// Uses the same keystore clearing as getHL7DeviceList, applied to the devices the
    		// manager returns for the actor string.
    		list[i].clearHL7PrivateKeystore();
    		list[i].clearHL7TrustedKeystore();
    		aso[i] = (ASObject)new ASTranslator().toActionScript(list[i]);
    	}

    	return aso;
    }

	/*************************************************************************
	 * Manages binary private keystore data.
	 * Writes the binary data to the local download directory, clears it
	 * and sets the file name instead.
	 *************************************************************************/
	public HL7Device managePrivateKeystore(HL7Device device, String name)
	{
		// Has three outcomes. Empty bytes are cleared. If home_url is set and the write succeeds,
		// the bytes are replaced by the returned name "BinaryData". Otherwise, including a failed
		// write, the device keeps its bytes unchanged. The same object is returned.
		byte[] keystore = device.getHL7PrivateKeystoreBinary();

		if (keystore.length == 0)
		{
			device.clearHL7PrivateKeystore();

			return device;
		}

		// home_url is null only if getDeviceManager has not yet run on this instance.
		if (home_url != null)
		{
        	// For name "dev1" the bytes go to <home_url>/download/privateKeystore/dev1/BinaryData.
        	String fname = writeByteData("privateKeystore", name, keystore);

        	if (fname != null && fname.length() != 0)
        	{
        		device.clearHL7PrivateKeystore();
        		device.setHL7PrivateKeystore(fname);
        	}
		}

		return device;
	}

	/*************************************************************************
	 * Manages binary trusted keystore data.
	 * Writes the binary data to the local download directory, clears it
	 * and sets the file name instead.
	 *************************************************************************/
	public HL7Device manageTrustedKeystore(HL7Device device, String name)
	{
		// Mirrors managePrivateKeystore but writes under "trustedKeystore". Both keystores of one
		// device are named "BinaryData", yet they never share a file.
		byte[] keystore = device.getHL7TrustedKeystoreBinary();

		if (keystore.length == 0)
		{
			device.clearHL7TrustedKeystore();

			return device;
		}

		if (home_url != null)
		{
			String fname = writeByteData("trustedKeystore", name, keystore);

        	if (fname != null && fname.length() != 0)
        	{
        		device.clearHL7TrustedKeystore();
        		device.setHL7TrustedKeystore(fname);
        	}
		}

		return device;
	}

	/*************************************************************************
	 * Writes binary certificate data to local download directory
	 *
	 * @param String dir
	 * @param String name
	 * @param byte[] data
	 *
	 * @return String
	 *************************************************************************/
	private String writeByteData(String dir, String name, byte[] data)
	{
		try
		{
			// base is the directory for this keystore kind; f is the per-device directory that
			// will hold the file.
			File base = new File(home_url + File.separator + "download" + File.separator + dir);
			File f = new File(home_url + File.separator + "download" + File.separator + dir + File.separator +  name);

			// Rejects names that resolve outside the download subdirectory, such as "../x". The
			// exception is caught below, logged, and no name is returned.
			if (!isWithin(base, f))
			{
				throw new FileNotFoundException(name);
			}

			// Creates the device directory and any missing parents, such as download itself,
			// before the stream is opened. If the directory cannot be made, opening the stream
			// fails with FileNotFoundException and null is returned.
			if (!f.exists())
			{
				f.mkdirs();
			}

			// Overwrites any earlier BinaryData file for this device and keystore kind.
			FileOutputStream out = new FileOutputStream (home_url + File.separator + "download" + File.separator +
					dir + File.separator + name + File.separator + "BinaryData");

			try
			{
				out.write(data);
			}
			finally
			{
				// Closing in finally releases the file handle even when write throws.
				out.close();
			}
		}
		catch (FileNotFoundException e)
		{
			// Each I/O failure is reported by returning null, which the keystore managers treat as
			// leaving the device unchanged.
			e.printStackTrace();
			return null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}

		// Only the file name is returned, not its directory. The client sends it back on save,
		// where getByteData recognises it by this prefix.
		return "BinaryData";
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. With base
	 * /app/upload and name "../conf/app.xml", the canonical path /app/conf/app.xml fails. The
	 * separator-terminated prefix also keeps a sibling such as /app/uploadX from passing.
	 * getCanonicalPath may throw IOException, which each caller handles in its own catch.
	 */
	private static boolean isWithin(File base, File f) throws IOException
	{
		String b = base.getCanonicalPath();
		String p = f.getCanonicalPath();
		String prefix = b.endsWith(File.separator) ? b : b + File.separator;

		return p.equals(b) || p.startsWith(prefix);
	}

	/**
	 * Manager set by addHL7Device and read by the keystore byte helpers. Those helpers therefore
	 * work only during or after an addHL7Device call.
	 */
	private HL7DeviceManager dm = null;

	/*************************************************************************
	 * Add a new HL7 device to Organisation entry
	 *************************************************************************/
    public ASObject addHL7Device(ASObject aso) throws Exception
    {
    	// Every value comes from the client's map; list-valued fields arrive as ArrayLists of
    	// strings and are cast as such.
    	String dn = (String)aso.get("dn");
    	String device_name = (String)aso.get("device_name");
    	String actor = (String)aso.get("actor");
    	HL7Device device = null;

    	dm = getDeviceManager(aso);

		// A dn of null or the string "undefined" marks a new device; any other value is the entry
		// to modify.
		if (dn != null && !dn.equalsIgnoreCase("undefined")) // Modify existing Device
		{
	    	device = dm.getDeviceForDN(dn);
	    	device.setHL7DeviceName(device_name);
	    	device.setHL7DeviceType(actor);

	    	// Copies the client's timestamp onto the device only when one is sent.
	    	if ((String)aso.get("modifytimestamp") != null)
	    	{
	    		device.setModifyTimestamp((String)aso.get("modifytimestamp"));
	    	}
		}
		else
		{
	    	device = new HL7Device(device_name, actor);
		}

		// Each optional attribute below follows one rule: present and non-empty sets it, absent or
		// empty clears it. A field the client leaves out is therefore removed from an existing
		// device rather than kept.
		if (aso.get("facility_name") != null && ((String)aso.get("facility_name")).length() != 0)            // Facility Name
		{
			device.setHL7FacilityName((String)aso.get("facility_name"));
		}
		else
		{
			device.clearHL7FacilityName();
		}

		if (aso.get("application_name") != null && ((ArrayList)aso.get("application_name")).size() != 0)	// Application Name
		{
	    	device.setHL7ApplicationName((String[])((ArrayList)aso.get("application_name")).toArray(new String[0]));
		}
		else
		{
			device.clearHL7ApplicationName();
		}

		if (aso.get("applications") != null && ((ArrayList)aso.get("applications")).size() != 0)               // Receiving Applications
		{
			device.setHL7ReceiversApplications((String[])((ArrayList)aso.get("applications")).toArray(new String[0]));
		}
		else
		{
			device.clearHL7ReceiversApplications();
		}

		if (aso.get("facilities") != null && ((ArrayList)aso.get("facilities")).size() != 0)                  // Receiving Facilities
		{
			device.setHL7ReceiversFacilities((String[])((ArrayList)aso.get("facilities")).toArray(new String[0]));
		}
		else
		{
			device.clearHL7ReceiversFacilities();
		}

		if (aso.get("message_type") != null && ((ArrayList)aso.get("message_type")).size() != 0)              // Message Types
		{
			device.setHL7MessageTypes((String[])((ArrayList)aso.get("message_type")).toArray(new String[0]));
		}
		else
		{
			device.clearHL7MessageTypes();
		}

		if (aso.get("version") != null && ((ArrayList)aso.get("version")).size() != 0)                        // HL7 Versions
		{
			device.setHL7Version((String[])((ArrayList)aso.get("version")).toArray(new String[0]));
		}
		else
		{
			device.clearHL7Version();
		}

    	// The Boolean is passed as received, including null when the key is absent.
    	device.setHL7XMLMessages((Boolean)aso.get("xml"));           // is XML message support defined

    	if (aso.get("not_validated") != null && ((ArrayList)aso.get("not_validated")).size() != 0)            // Not Validated
    	{
			device.setHL7NotValidated((String[])((ArrayList)aso.get("not_validated")).toArray(new String[0]));
    	}
    	else
    	{
    		device.clearHL7NotValidated();
    	}

    	device.setHL7AuditLog((Boolean)aso.get("audit"));            //  HL7 Audit Log

    	if (aso.get("loglevel") != null && ((String)aso.get("loglevel")).length() != 0)                     // HL7 Log Level
    	{
	    	device.setHL7LogLevel((String)aso.get("loglevel"));
    	}
    	else
    	{
    		device.clearHL7LogLevel();
    	}

    	if (aso.get("charset") != null && ((ArrayList)aso.get("charset")).size() != 0)                       // HL7 Supported Character Sets
    	{
	    	device.setHL7SupportedCharset((String[])((ArrayList)aso.get("charset")).toArray(new String[0]));
    	}
    	else
    	{
    		device.clearHL7SupportedCharset();
    	}

    	if (aso.get("notification_domain") != null && ((ArrayList)aso.get("notification_domain")).size() != 0) // HL7 Notification Domains
    	{
	    	device.setHL7NotificationDomain((String[])((ArrayList)aso.get("notification_domain")).toArray(new String[0]));
    	}
    	else
    	{
    		device.clearHL7NotificationDomain();
    	}

		// A value starting with "BinaryData" reuses the device's current LDAP bytes. Any other
		// value is read from the upload directory, and a read failure throws RuntimeException out
		// of this method.
		if (aso.get("private_keystore") != null && ((String)aso.get("private_keystore")).length() != 0)        // Private Keystore
		{
			device.setHL7PrivateKeystore(getPrivateKeystoreByteData(dn, (String)aso.get("private_keystore")));
		}
		else
		{
			device.clearHL7PrivateKeystore();
		}

		if (aso.get("private_keystore_password") != null && ((String)aso.get("private_keystore_password")).length() != 0)	// Private Keystore password
		{
			device.setHL7PrivateKeystorePassword((String)aso.get("private_keystore_password"));
		}
		else
		{
			device.clearHL7PrivateKeystorePassword();
		}

		if (aso.get("trusted_keystore") != null && ((String)aso.get("trusted_keystore")).length() != 0)      // Trusted Keystore
		{
			device.setHL7TrustedKeystore(getTrustedKeystoreByteData(dn, (String)aso.get("trusted_keystore")));
		}
		else
		{
			device.clearHL7TrustedKeystore();
		}

		if (aso.get("trusted_keystore_password") != null && ((String)aso.get("trusted_keystore_password")).length() != 0) // Trusted Keystore password
		{
			device.setHL7TrustedKeystorePassword((String)aso.get("trusted_keystore_password"));
		}
		else
		{
			device.clearHL7TrustedKeystorePassword();
		}

		// Without a "pix" entry, the device's PIX extension stays as it was. With one, the
		// extension is updated or created, or it is removed when both thresholds are empty.
		if (aso.get("pix") != null)
		{
			PixExtension pix_extension = getPIXExtension(device.getPixExtension(), (ASObject)aso.get("pix"));

			if (pix_extension != null)
			{
				device.setPixExtension(pix_extension);
			}
			else
			{
				device.removePixExtension();
			}
		}

		// Saves an existing device, or a new one whose name is not yet taken; a new device with a
		// taken name ends in FlashException. The device returned by the manager then gets its
		// keystores written to files under device_name, as in getHL7DeviceByName.
		if ((dn != null && !dn.equalsIgnoreCase("undefined")) || !dm.isDeviceExisting(device_name))
		{
			HL7Device d = dm.addDevice(device, false);

        	managePrivateKeystore(d, device_name);
        	manageTrustedKeystore(d, device_name);

			return (ASObject) new ASTranslator().toActionScript(d);
		}

		throw new FlashException("HL7 Device already exists");
    }

    /**
     * Returns null when both thresholds are null or empty, which addHL7Device treats as removing
     * the extension. Otherwise it updates the given extension in place, or creates one, and
     * applies each field with the same set-or-clear rule as addHL7Device.
     */
    private PixExtension getPIXExtension(PixExtension pix, ASObject aso)
    {
		String pixUpperTreshold   = (String)aso.get("pix_upper_treshold");
		String pixLowerTreshold   = (String)aso.get("pix_lower_treshold");

		if ((pixUpperTreshold != null && pixUpperTreshold.length() != 0) ||
			(pixLowerTreshold != null && pixLowerTreshold.length() != 0))
		{
			// Either threshold may still be null or empty here; both are stored as given.
			if (pix == null)
				pix = new PixExtension(pixUpperTreshold, pixLowerTreshold);
			else
			{
				pix.setPixUpperTreshold(pixUpperTreshold);
				pix.setPixLowerTreshold(pixLowerTreshold);
			}

			if (aso.get("mergeable_domains") != null && ((ArrayList)aso.get("mergeable_domains")).size() != 0)         // PixMergeableDomains
			{
				pix.setPixMergeableDomains((String[])((ArrayList)aso.get("mergeable_domains")).toArray(new String[0]));
			}
			else
			{
				pix.clearPixMergeableDomains();
			}

			if (aso.get("updateable_domains") != null && ((ArrayList)aso.get("updateable_domains")).size() != 0)       // PixUpdateableDomains
			{
				pix.setPixUpdateableDomains((String[])((ArrayList)aso.get("updateable_domains")).toArray(new String[0]));
			}
			else
			{
				pix.clearPixUpdateableDomains();
			}

			if (aso.get("search_domain") != null && ((String)aso.get("search_domain")).length() != 0)                // PixDefaultSearchDomains
			{
				pix.setPixDefaultSearchDomain((String)aso.get("search_domain"));
			}
			else
			{
				pix.clearPixDefaultSearchDomain();
			}

			if (aso.get("link_domain") != null && ((String)aso.get("link_domain")).length() != 0)                   // PixLinkDomain
			{
				pix.setPixLinkDomain((String)aso.get("link_domain"));
			}
			else
			{
				pix.clearPixLinkDomain();
			}

			if (aso.get("participant_domain") != null && ((ArrayList)aso.get("participant_domain")).size() != 0)     // PixParticipantIDDomainType
			{
				pix.setPixParticipantIDDomainType((String[])((ArrayList)aso.get("participant_domain")).toArray(new String[0]));
			}
			else
			{
				pix.clearPixParticipantIDDomainType();
			}

			if (aso.get("update_consumer") != null && ((ArrayList)aso.get("update_consumer")).size() != 0)           // PixUpdateConsumer
			{
				pix.setPixUpdateConsumer((String[])((ArrayList)aso.get("update_consumer")).toArray(new String[0]));
			}
			else
			{
				pix.clearPixUpdateConsumer();
			}

			if (aso.get("update_mode") != null && ((ArrayList)aso.get("update_mode")).size() != 0)                   // PixUpdateMode
			{
				pix.setPixUpdateMode((String[])((ArrayList)aso.get("update_mode")).toArray(new String[0]));
			}
			else
			{
				pix.clearPixUpdateMode();
			}

			// Both flags are passed as received, including null when a key is absent.
			pix.setPixUpdateOnInsert((Boolean)aso.get("update_insert")); // PixUpdateOnInsert

			pix.setPixCheckOnUpdate((Boolean)aso.get("check_update"));   // PixCheckOnUpdate

			if (aso.get("pdq_algorithm") != null && ((ArrayList)aso.get("pdq_algorithm")).size() != 0)               // PixPDQAlgorithmsSupported
			{
				pix.setPixPDQAlgorithmsSupported((String[])((ArrayList)aso.get("pdq_algorithm")).toArray(new String[0]));
			}
			else
			{
				pix.clearPixPDQAlgorithmsSupported();
			}

			if ((String)aso.get("modifytimestamp") != null)
	    	{
	    		pix.setModifyTimestamp((String)aso.get("modifytimestamp"));
	    	}

			// Unlike the other fields, the three matching lists are read without a null check. The
			// client must send matching_ids, matching_attributes and identity_sources whenever a
			// threshold is set; a missing list throws NullPointerException.
			ArrayList matchingIDs = (ArrayList)aso.get("matching_ids");

			// Clearing first makes each list replace the previous entries instead of appending to
			// them.
			pix.clearPixMatchingListID();

			for (int i = 0; i < matchingIDs.size(); i++)                                  // PixMatchingListID
			{
				// Each element must be a CaseInsensitiveMap with "id" and "value" keys; any other
				// map type fails the cast.
				HashMap map_matching = (CaseInsensitiveMap)matchingIDs.get(i);

				String id    = (String)map_matching.get("id");
				String value = (String)map_matching.get("value");

				pix.addPixMatchingListID(new PixMatching(id, value));
			}

			ArrayList matchingAttributes = (ArrayList)aso.get("matching_attributes");

			pix.clearPixMatchingListAttributes();

			for (int i = 0; i < matchingAttributes.size(); i++)                            // PixMatchingListAttributes
			{
				HashMap map_matching = (CaseInsensitiveMap)matchingAttributes.get(i);

				String id    = (String)map_matching.get("id");
				String value = (String)map_matching.get("value");

				pix.addPixMatchingListAttribute(new PixMatching(id, value));
			}

			ArrayList identitySources = (ArrayList)aso.get("identity_sources");

			pix.clearPixIdentitySources();

			for (int i = 0; i < identitySources.size(); i++)                               // PixIdentitySources
			{
				HashMap map_matching = (CaseInsensitiveMap)identitySources.get(i);

				String id    = (String)map_matching.get("id");
				String value = (String)map_matching.get("value");

				pix.addPixIdentitySources(new PixMatching(id, value));
			}

			return pix;
		}

		return null;
    }

	/*************************************************************************
	 * Remove HL7 Device Object from LDAP server
	 *************************************************************************/
    public boolean removeHL7Device(ASObject aso) throws Exception
    {
    	// dn is passed unchanged, and the boolean result is the manager's.
    	String dn = (String)aso.get("dn");

		return getDeviceManager(aso).removeDevice(dn);
    }

	/**
	 * "cn=dev1,o=org" gives "o=org". With no comma, indexOf gives -1 and the whole string is
	 * returned.
	 */
	public String getParentFromRDN(String rdn)
	{
		int index = rdn.indexOf(",");

		return rdn.substring(index + 1, rdn.length());
	}

	/**
	 * "cn=dev1,o=org" gives "cn=dev1". With no comma, substring(0, -1) throws
	 * StringIndexOutOfBoundsException.
	 */
	public String getNodeFromRDN(String rdn)
	{
		int index = rdn.indexOf(",");

		return rdn.substring(0, index);
	}

	/**
	 * Returns the text after the first "=" of the first component, so "cn=dev1,o=org" gives
	 * "dev1". Through getNodeFromRDN, the rdn needs a comma.
	 */
	public String getNameFromRDN(String rdn)
	{
		String dn = getNodeFromRDN(rdn);

		int index = dn.indexOf("=");

		return dn.substring(index + 1, dn.length());
	}

	/*************************************************************************
	 * Get Binary Data from PrivateKeystore either from LDAP server entry
	 * or from file system
	 *
	 * @param String dn
	 * @param String the_file
	 *
	 * @return byte[]
	 * @throws NamingException
	 * @throws IOException
	 *************************************************************************/
	private byte[] getPrivateKeystoreByteData(String dn, String the_file) throws NamingException, IOException
	{
		// Returns an empty array for a null or empty name. For an existing dn, the stored device
		// is looked up and its current bytes are offered to getByteData for reuse. For a new
		// device, existing_data stays null, so a "BinaryData" name yields null.
		if (the_file != null && the_file.length() != 0)
		{
			HL7Device device = null;
			byte[] existing_data = null;

			if (dn != null && !dn.equalsIgnoreCase("undefined"))
			{
				// Reads the dm field, so addHL7Device must have set it first. The lookup goes by
				// the name taken from the dn, not by the dn itself.
				device = dm.getDeviceForName(getNameFromRDN(dn));
			}

			if (device != null)
			{
				existing_data = device.getHL7PrivateKeystoreBinary();
			}

			return getByteData(the_file, existing_data);
		}

		return new byte[0];
	}

	/*************************************************************************
	 * Get Binary Data from TrustedKeystore either from LDAP server entry
	 * or from file system
	 *
	 * @param String dn
	 * @param String the_file
	 *
	 * @return byte[]
	 * @throws NamingException
	 * @throws IOException
	 *************************************************************************/
	private byte[] getTrustedKeystoreByteData(String dn, String the_file) throws NamingException, IOException
	{
		// Uses the same lookup and reuse as getPrivateKeystoreByteData, but reads the trusted
		// keystore bytes.
		if (the_file != null && the_file.length() != 0)
		{
			HL7Device device = null;
			byte[] existing_data = null;

			if (dn != null && !dn.equalsIgnoreCase("undefined"))
			{
				device = dm.getDeviceForName(getNameFromRDN(dn));
			}

			if (device != null)
			{
				existing_data = device.getHL7TrustedKeystoreBinary();
			}

			return getByteData(the_file, existing_data);
		}

		return new byte[0];
	}

	/*************************************************************************
	 * Get Binary Data from File either from LDAP server certificate or
	 * from file system
	 *
	 * @param String the_file
	 * @param byte[] existing_data
	 *
	 * @return byte[]
	 *************************************************************************/
	private byte[] getByteData(String the_file, byte[] existing_data)
	{
		byte[] certificate_data;

		// Matches the name that writeByteData hands to the client, so an unchanged keystore
		// round-trips through LDAP rather than the file system. Any other name, such as
		// "dev1.jks", refers to an uploaded file.
		if (the_file.startsWith("BinaryData"))
		{
			certificate_data = existing_data;
		}
		else
		{
			byte[] data_in = null;

			try
			{
				// Uploaded files are read from <home_url>/upload, with the same containment check
				// as writeByteData so the name cannot leave that directory.
				File base = new File(home_url + File.separator + "upload");
				File f = new File(home_url + File.separator + "upload" + File.separator + the_file);

				if (!isWithin(base, f))
				{
					throw new FileNotFoundException(the_file);
				}

				// The buffer is sized from the file's length. A missing file has length 0 here and
				// then fails when the stream is opened.
				int file_length = (int)f.length();
				data_in = new byte[file_length];
				FileInputStream fin = new FileInputStream(f);
				try
				{
					fin.read(data_in);
				}
				finally
				{
					fin.close();
				}
			}
			catch (FileNotFoundException e)
			{
				// Unlike writeByteData, failures are rethrown unchecked. A save with an unreadable
				// keystore file therefore aborts before addDevice is called.
				e.printStackTrace();
				throw new RuntimeException(e);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw new RuntimeException(e);
			}

			// Reached only when the file was read.
			certificate_data = data_in;
		}

		return certificate_data;
	}
}

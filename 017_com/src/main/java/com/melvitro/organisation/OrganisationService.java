/*
 * Serves Flash remoting calls that read, create, update and delete organisations, organisational
 * units and devices held in LDAP, and a code list of facility categories. Each public method reads
 * its inputs from the incoming ASObject by key and gets a fresh OrganisationManager on the
 * request's base connection. It converts results back to ASObject with ASTranslator. Loaded trees
 * have their parent links cleared before conversion. Organisation and unit saves and deletes are
 * written to Audit, using an AuditParameter that starts with the login user and their organisation
 * and is then pointed at the entry being changed.
 */
package com.melvitro.organisation;

import com.carbonfive.flash.ASTranslator;
import com.lanbelor.audit.Audit;
import com.lanbelor.audit.AuditParameter;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.model.IteratorCOB;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.objectclass.core.Device;
import com.lanbelor.ldap.objectclass.core.Organization;
import com.lanbelor.ldap.objectclass.core.OrganizationalUnit;
import com.lanbelor.organisation.dataobject.ExtendedOrganisation;
import com.lanbelor.organisation.dataobject.ExtendedOrganisationalUnit;
import com.lanbelor.organisation.manager.OrganisationManager;
import com.lanbelor.user.dataobject.SpiritUser;
import com.lanbelor.valueset.model.access.SchemeSetAccess;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSet;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;
import com.lanbelor.valueset.model.interfaces.SchemeSetSystem;
import com.melvitro.applicationconfig.ConfigurationDTO;
import com.melvitro.ldap.LDAPConnectionMap;
import com.melvitro.user.UserLoginMap;

import flashgateway.io.ASObject;

import java.util.ArrayList;
import java.util.List;

public class OrganisationService {

    public OrganisationService() {
	}

	/**
	 * The class keeps no state, so each service call builds its own manager on whatever connection
	 * LDAPConnectionMap returns for this request object.
	 */
	public OrganisationManager getOrganisationManager(ASObject aso)
	throws Exception {
		return new OrganisationManager( 
				LDAPConnectionMap.getInstance().getBaseConnection(aso) );
	}

	/**
	 * Builds a list of {display, code} pairs from the HealthcareFacilityTypeCode scheme set in the
	 * language named by selectedLanguage, wrapped in a ConfigurationDTO. For example, codes "A"
	 * and "B" give [[displayA, "A"], [displayB, "B"]].
	 */
	public ASObject getOrganisationCategory(ASObject aso)
	throws Exception {
		String selectedLanguage = (String) aso.get("selectedLanguage");
		List<String[]> labeledValues = new ArrayList<String[]>();
		
		try {
    		SchemeSetAccess access = new SchemeSetAccess(
    				CodeSystemDef.XdsCodes, selectedLanguage);
    		SchemeSet schemeSet = 
    			((SchemeSetSystem) access.cs()).schemeSetNN( SchemeSetDefinition.HealthcareFacilityTypeCode );
    		// A missing scheme set yields null rather than an empty DTO, so callers must handle
    		// both.
    		if ( schemeSet == null ) {
    			System.out.println( "No XdsCodes.HealthcareFacilityTypeCode SchemeSet found!" );
    			return null;
    		}
    		IteratorCOB it = new IteratorCOBImpl( schemeSet.getChilds() );
    		while ( it.hasNext() ) {
    			Code code = (Code)it.next();
    			// Display text comes first and the code value second; the client reads each pair
    			// in that order.
    			String[] labeledValue = { code.getDisplay(), code.getCode() };
    			labeledValues.add( labeledValue );
    		}
    		
    	} catch ( Exception e ) {
        	// Any failure while reading codes is only printed. The pairs gathered so far are still
        	// returned, so an error can give a short or empty list rather than an exception.
        	e.printStackTrace();
        }

    	// The array of pairs goes into the DTO and is converted as one object; an empty list
    	// becomes a zero-length array.
    	return (ASObject)(new ASTranslator()).toActionScript( 
    			new ConfigurationDTO( labeledValues.toArray(
    					new String[0][] ) ) );
	}
	
	/**
	 * Returns every organisation the manager lists, each converted separately, so the result array
	 * has the same length and order as the manager's array.
	 */
	public ASObject[] getOrganisationList(ASObject aso)
	throws Exception {
		OrganisationManager manager = getOrganisationManager(aso);
		Organization[] organisations = manager.getOrganisationList();
		ASObject[] as = new ASObject[organisations.length];
		
		for (int i = 0; i < organisations.length; i++) {
			Organization organisation = organisations[i];
			// remove parents from following devices and organizationalUnits
			removeParents(organisation);
			// Parents are cleared in place on the loaded objects before conversion, so the
			// translated tree carries children without links back up to their parents.
			as[i] = (ASObject) (new ASTranslator()).toActionScript(organisation);
		}
		
		return as;
	}
	
	/**
	 * Same conversion as getOrganisationList, but limited to the organisations matching the text
	 * under the "organisation" key.
	 */
	public ASObject[] searchOrganisation(ASObject aso)
		throws Exception
	{
		String search = (String) aso.get("organisation");
		OrganisationManager manager = getOrganisationManager(aso);
		Organization[] organisations = manager.searchOrganisation( search );
		ASObject[] as = new ASObject[organisations.length];
		
		for (int i = 0; i < organisations.length; i++) {
			Organization organisation = organisations[i];
			// remove parents from following devices and organizationalUnits
			removeParents(organisation);
			as[i] = (ASObject) (new ASTranslator()).toActionScript(organisation);
		}
		
		return as;
	}

	/**
	 * Loads one organisation by the DN under "organisation_dn" and returns it with its units and
	 * devices, their parent links cleared.
	 */
	public ASObject loadOrganisation(ASObject aso) throws Exception {
		String dn = (String) aso.get("organisation_dn");
		OrganisationManager manager = getOrganisationManager(aso);
		Organization o = manager.getOrganisationForDN(dn);
		// remove parents from following devices and organizationalUnits
		removeParents(o);
		return (ASObject) (new ASTranslator()).toActionScript(o);
	}

	/**
	 * Only device parent links are cleared here, because a unit's own children are its devices.
	 */
	public ASObject loadOrganisationalUnit( ASObject aso ) throws Exception
	{
		String dn = (String) aso.get("organisational_unit_dn");
		OrganisationManager manager = getOrganisationManager(aso);
		OrganizationalUnit ou = manager.getOrganisationalUnitForDN(dn);
		// remove parents from following devices
		removeParents(ou);
		return (ASObject) (new ASTranslator()).toActionScript(ou);
	}

	/**
	 * Devices are converted as loaded, with no parent links cleared.
	 */
	public ASObject loadDevice(ASObject aso) throws Exception {
		String dn = (String) aso.get("device_dn");
		OrganisationManager manager = getOrganisationManager(aso);
		Device o = manager.getDeviceForDN(dn);
		return (ASObject) (new ASTranslator()).toActionScript(o);
	}

	/**
	 * Creates or updates one organisation from the client's form fields, saves it under parent_dn,
	 * writes an audit record and returns the stored entry. The o value is required, and every
	 * other field either replaces or clears its attribute.
	 */
	public ASObject saveOrganisation(ASObject aso) throws Exception
	{
		OrganisationManager manager = getOrganisationManager(aso);
		String parent_dn = (String) aso.get("parent_dn");
		String dn = (String) aso.get("dn");
		String o = (String) aso.get("o");    	
    	AuditParameter audit_parameter = getAuditParameter(aso);
    	boolean is_new_organization = false;
    	
		ExtendedOrganisation organisation = null;
		// A null DN or the text "undefined" in any letter case means a new entry; any other value
		// must name an existing organisation, or the lookup error is printed and rethrown.
		if (dn != null && !dn.equalsIgnoreCase("undefined")) {
			try {
				organisation = new ExtendedOrganisation(dn, manager.getOrganisationForDN(dn).getLdapAttributes());
		    	audit_parameter.setOrganizationID(organisation.getDN());
		    	audit_parameter.setOrganizationName(organisation.getO()[0]);
		    	// The entry's state before the edit is captured now, before any form values are
		    	// applied, so the audit record can show the change.
		    	audit_parameter.setChangesBefore("Organization before save", organisation.toString().getBytes());
				// The client's modify timestamp is only copied in when sent; it is kept on the
				// entry passed to addOrganisation.
				if ((String) aso.get("modifytimestamp") != null)
					organisation.setModifyTimestamp((String) aso.get("modifytimestamp"));
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		else {
			// Creation uses only o. The DN of the new entry is known only after addOrganisation,
			// which is why the audit ID is set later.
			organisation = new ExtendedOrganisation(o);
			is_new_organization = true;
		}
		
		// Null is returned without saving or auditing if the object is missing or if o was not
		// sent, even for an existing entry.
		if (organisation == null)
			return null;
		
		/* check for mandatory attributes and stop if mandatory is missing */
		if ( o == null )
			return null;
		
		/*
		 * missing or empty values clear the attribute
		 */

		organisation.setO( new String[] { o } );
			// participant must arrive as a Boolean, or the cast fails; a missing value is stored
			// as false.
			if (aso.get("participant") != null) {
				organisation.setDisplayable( (Boolean) aso.get("participant") );
			} else {
				organisation.setDisplayable( false );
			}
			// Each text field follows one rule: a non-empty string becomes a single-valued
			// attribute, and null or "" clears it. For example, fax = "" calls
			// clearFacsimileTelephoneNumber, and fax = "123" stores ["123"]. Omitting a key
			// therefore wipes that attribute on update.
			if (aso.get("category") != null && ((String)aso.get("category")).length() != 0) {
				organisation.setBusinessCategory( new String[] { (String) aso.get("category") } );
			} else {
				organisation.clearBusinessCategory();
			}
			// OID, ID issuer, e-mail and URL are single strings, so they are cleared by setting
			// null rather than by a clear method.
			if (aso.get("oid") != null && ((String)aso.get("oid")).length() != 0) {
				organisation.setOID( (String) aso.get("oid") );
			} else {
				organisation.setOID( null );
			}
			if (aso.get("id_issuer") != null && ((String)aso.get("id_issuer")).length() != 0) {
				organisation.setIDIssuer( (String) aso.get("id_issuer") );
			} else {
				organisation.setIDIssuer( null );
			}
			if (aso.get("email") != null && ((String)aso.get("email")).length() != 0) {
				organisation.setEMail( (String) aso.get("email") );
			} else {
				organisation.setEMail( null );
			}
			if (aso.get("url") != null && ((String)aso.get("url")).length() != 0) {
				organisation.setURL( (String) aso.get("url") );
			} else {
				organisation.setURL( null );
			}
			if (aso.get("telefon") != null && ((String)aso.get("telefon")).length() != 0) {
				organisation.setTelephoneNumber( new String[] { (String) aso.get("telefon") } );
			} else {
				organisation.clearTelephoneNumber();
			}
			if (aso.get("fax") != null && ((String)aso.get("fax")).length() != 0) {
				organisation.setFacsimileTelephoneNumber( new String[] { (String) aso.get("fax") } );
			} else {
				organisation.clearFacsimileTelephoneNumber();
			}
			if (aso.get("adresse") != null && ((String)aso.get("adresse")).length() != 0) {
				organisation.setStreet( new String[] { (String) aso.get("adresse") } );
			} else {
				organisation.clearStreet();
			}
			if (aso.get("postleitzahl") != null && ((String)aso.get("postleitzahl")).length() != 0) {
				organisation.setPostalCode( new String[] { (String) aso.get("postleitzahl") } );
			} else {
				organisation.clearPostalCode();
			}
			if (aso.get("stadt") != null && ((String)aso.get("stadt")).length() != 0) {
				organisation.setL( new String[] { (String) aso.get("stadt") } );
			} else {
				organisation.clearL();
			}
			if (aso.get("staat") != null && ((String)aso.get("staat")).length() != 0) {
				organisation.setSt( new String[] { (String) aso.get("staat") } );
			} else {
				organisation.clearSt();
			}
			if (aso.get("postamt") != null && ((String)aso.get("postamt")).length() != 0) {
				organisation.setPhysicalDeliveryOfficeName( new String[] { (String) aso.get("postamt") } );
			} else {
				organisation.clearPhysicalDeliveryOfficeName();
			}
			if (aso.get("postadresse") != null && ((String)aso.get("postadresse")).length() != 0) {
				organisation.setPostalAddress( new String[] { (String) aso.get("postadresse") } );
			} else {
				organisation.clearPostalAddress();
			}
			if (aso.get("postfach") != null && ((String)aso.get("postfach")).length() != 0) {
				organisation.setPostOfficeBox( new String[] { (String) aso.get("postfach") } );
			} else {
				organisation.clearPostOfficeBox();
			}
			if (aso.get("indicator") != null && ((String)aso.get("indicator")).length() != 0) {
				organisation.setDestinationIndicator( new String[] { (String) aso.get("indicator") } );
			} else {
				organisation.clearDestinationIndicator();
			}

		// The saved entry returned here, not the edited object, is what the audit and the reply
		// are built from.
		Organization organisationSaved = manager.addOrganisation(parent_dn, organisation, false);

    	// For a new organisation the audit ID and name switch from the login user's organisation
    	// to the one just created. For an update they were already switched when the entry was
    	// loaded.
    	if (is_new_organization) {
        	audit_parameter.setOrganizationID(organisationSaved.getDN());
        	audit_parameter.setOrganizationName(organisationSaved.getO()[0]);
        	audit_parameter.setChangesAfter("Organization creation", organisationSaved.toString().getBytes());
    		Audit.createOrganization(audit_parameter);
    	} else {
        	audit_parameter.setChangesAfter("Organization after save", organisationSaved.toString().getBytes());
    		Audit.saveOrganization(audit_parameter);
    	}

		// The saved entry is rebuilt as an ExtendedOrganisation from its DN and attributes before
		// conversion.
		return (ASObject) (new ASTranslator()).toActionScript 
				(new ExtendedOrganisation(organisationSaved.getDN(), organisationSaved.getLdapAttributes()));
	}

	/**
	 * Mirrors saveOrganisation for organisational units, keyed by ou. Unlike the organisation
	 * save, there is no required-field check: ou is used only when creating.
	 */
	public ASObject saveOrganisationalUnit(ASObject aso) throws Exception {
		OrganisationManager manager = getOrganisationManager(aso);
		String parent_dn = (String) aso.get("parent_dn");
		String dn = (String) aso.get("dn");
		String ou = (String) aso.get("ou");
    	AuditParameter audit_parameter = getAuditParameter(aso);
    	boolean is_new_organizational_unit = false;
    	
		ExtendedOrganisationalUnit organisation = null;
		if (dn != null && !dn.equalsIgnoreCase("undefined")) {
			try {
				organisation = new ExtendedOrganisationalUnit(dn, manager.getOrganisationalUnitForDN(dn).getLdapAttributes());
		    	audit_parameter.setOrganizationID(organisation.getDN());
		    	// The first ou value names the unit in the audit record; a unit without ou values
		    	// would fail here.
		    	audit_parameter.setOrganizationName(organisation.getOU()[0]);
		    	audit_parameter.setChangesBefore("Organizational Unit before save", organisation.toString().getBytes());
				if ((String) aso.get("modifytimestamp") != null)
					organisation.setModifyTimestamp((String) aso.get("modifytimestamp"));
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		else {
			organisation = new ExtendedOrganisationalUnit(ou);
			is_new_organizational_unit = true;
		}
		
		if (organisation == null)
			return null;
		
		/*
		 * missing or empty values clear the attribute
		 */

			if (aso.get("participant") != null) {
				// As for organisations, a non-Boolean participant fails the cast and a missing one
				// is stored as false.
				organisation.setDisplayable( (Boolean) aso.get("participant") );
			} else {
				organisation.setDisplayable( false );
			}
			if (aso.get("category") != null && ((String)aso.get("category")).length() != 0) {
				organisation.setBusinessCategory( new String[] { (String) aso.get("category") } );
			} else {
				organisation.clearBusinessCategory();
			}
			if (aso.get("oid") != null && ((String)aso.get("oid")).length() != 0) {
				organisation.setOID( (String) aso.get("oid") );
			} else {
				organisation.setOID( null );
			}
			if (aso.get("id_issuer") != null && ((String)aso.get("id_issuer")).length() != 0) {
				organisation.setIDIssuer( (String) aso.get("id_issuer") );
			} else {
				organisation.setIDIssuer( null );
			}
			if (aso.get("email") != null && ((String)aso.get("email")).length() != 0) {
				organisation.setEMail( (String) aso.get("email") );
			} else {
				organisation.setEMail( null );
			}
			if (aso.get("url") != null && ((String)aso.get("url")).length() != 0) {
				organisation.setURL( (String) aso.get("url") );
			} else {
				organisation.setURL( null );
			}
			if (aso.get("telefon") != null && ((String)aso.get("telefon")).length() != 0) {
				organisation.setTelephoneNumber( new String[] { (String) aso.get("telefon") } );
			} else {
				organisation.clearTelephoneNumber();
			}
			if (aso.get("fax") != null && ((String)aso.get("fax")).length() != 0) {
				organisation.setFacsimileTelephoneNumber( new String[] { (String) aso.get("fax") } );
			} else {
				organisation.clearFacsimileTelephoneNumber();
			}
			if (aso.get("adresse") != null && ((String)aso.get("adresse")).length() != 0) {
				organisation.setStreet( new String[] { (String) aso.get("adresse") } );
			} else {
				organisation.clearStreet();
			}
			if (aso.get("postleitzahl") != null && ((String)aso.get("postleitzahl")).length() != 0) {
				organisation.setPostalCode( new String[] { (String) aso.get("postleitzahl") } );
			} else {
				organisation.clearPostalCode();
			}
			if (aso.get("stadt") != null && ((String)aso.get("stadt")).length() != 0) {
				organisation.setL( new String[] { (String) aso.get("stadt") } );
			} else {
				organisation.clearL();
			}
			if (aso.get("staat") != null && ((String)aso.get("staat")).length() != 0) {
				organisation.setSt( new String[] { (String) aso.get("staat") } );
			} else {
				organisation.clearSt();
			}
			if (aso.get("postamt") != null && ((String)aso.get("postamt")).length() != 0) {
				organisation.setPhysicalDeliveryOfficeName( new String[] { (String) aso.get("postamt") } );
			} else {
				organisation.clearPhysicalDeliveryOfficeName();
			}
			if (aso.get("postadresse") != null && ((String)aso.get("postadresse")).length() != 0) {
				organisation.setPostalAddress( new String[] { (String) aso.get("postadresse") } );
			} else {
				organisation.clearPostalAddress();
			}
			if (aso.get("postfach") != null && ((String)aso.get("postfach")).length() != 0) {
				organisation.setPostOfficeBox( new String[] { (String) aso.get("postfach") } );
			} else {
				organisation.clearPostOfficeBox();
			}
			if (aso.get("indicator") != null && ((String)aso.get("indicator")).length() != 0) {
				organisation.setDestinationIndicator( new String[] { (String) aso.get("indicator") } );
			} else {
				organisation.clearDestinationIndicator();
			}

		// Saves the unit under parent_dn. As above, the returned entry is the source for the audit
		// record and the reply.
		OrganizationalUnit organizationalUnitSaved = manager.addOrganisationalUnit(parent_dn, organisation, false);

		if (is_new_organizational_unit) {
        	audit_parameter.setOrganizationID(organizationalUnitSaved.getDN());
        	audit_parameter.setOrganizationName(organizationalUnitSaved.getOU()[0]);
        	audit_parameter.setChangesAfter("Organizational Unit creation", organizationalUnitSaved.toString().getBytes());
    		// Unit creation is recorded through the same createOrganization audit call as
    		// organisations, told apart only by the change text.
    		Audit.createOrganization(audit_parameter);
    	} else {
        	audit_parameter.setChangesAfter("Organizational Unit after save", organizationalUnitSaved.toString().getBytes());
    		Audit.saveOrganization(audit_parameter);
    	}
		
		return (ASObject) (new ASTranslator()).toActionScript
        	(new ExtendedOrganisationalUnit(organizationalUnitSaved.getDN(), organizationalUnitSaved.getLdapAttributes()));
	}
	
	/**
	 * Creates or updates a device with the same DN rule and empty-clears pattern as the other
	 * saves, but writes no audit record.
	 */
	public ASObject saveDevice(ASObject aso) throws Exception {
		OrganisationManager manager = getOrganisationManager(aso);
		String parent_dn = (String) aso.get("parent_dn");
		String cn = (String) aso.get("cn");
		String dn = (String) aso.get("dn");

		Device d = null;
		if (dn != null && !dn.equalsIgnoreCase("undefined")) {
			try {
				// For an existing device, a failed lookup is printed and rethrown. Otherwise the
				// stored attributes are the starting point, so fields not handled below keep their
				// values.
				d = new Device(dn, manager.getDeviceForDN(dn).getLdapAttributes());
				if ((String) aso.get("modifytimestamp") != null)
					d.setModifyTimestamp((String) aso.get("modifytimestamp"));
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		else
			d = new Device(cn);
		
		if (d == null)
			return null;

		/*
		 * missing or empty values clear the attribute
		 */

			if (aso.get("description") != null && ((String)aso.get("description")).length() != 0) {
				d.setDescription( new String[] { (String) aso.get("description") } );
			} else {
				d.clearDescription();
			}
			// Note that the keys here are the LDAP attribute names themselves (l, o, ou), unlike
			// the German form keys used for organisations.
			if (aso.get("l") != null && ((String)aso.get("l")).length() != 0) {
				d.setL( new String[] { (String) aso.get("l") } );
			} else {
				d.clearL();
			}
			if (aso.get("o") != null && ((String)aso.get("o")).length() != 0) {
				d.setO( new String[] { (String) aso.get("o") } );
			} else {
				d.clearO();
			}
			if (aso.get("ou") != null && ((String)aso.get("ou")).length() != 0) {
				d.setOu( new String[] { (String) aso.get("ou") } );
			} else {
				d.clearOu();
			}
			if (aso.get("owner") != null && ((String)aso.get("owner")).length() != 0) {
				d.setOwner( new String[] { (String) aso.get("owner") } );
			} else {
				d.clearOwner();
			}
			if (aso.get("seeAlso") != null && ((String)aso.get("seeAlso")).length() != 0) {
				d.setSeeAlso( new String[] { (String) aso.get("seeAlso") } );
			} else {
				d.clearSeeAlso();
			}
			if (aso.get("serialNumber") != null && ((String)aso.get("serialNumber")).length() != 0) {
				d.setSerialNumber( new String[] { (String) aso.get("serialNumber") } );
			} else {
				d.clearSerialNumber();
			}

		// The reply is rebuilt from the saved device's DN and attributes, not from the edited
		// object.
		Device deviceSaved = manager.addDevice(parent_dn, d, false);
		return (ASObject) (new ASTranslator()).toActionScript 
				(new Device(deviceSaved.getDN(), deviceSaved.getLdapAttributes()));
	}

	/**
	 * Deletes the organisation named by dn and returns the manager's result.
	 */
	public boolean removeOrganisation(ASObject aso) 
		throws Exception
	{
		OrganisationManager manager = getOrganisationManager(aso);
		String dn = (String) aso.get("dn");
		// The entry is read before deletion so its state can go into the audit record; after
		// removal it could no longer be loaded.
		Organization org = manager.getOrganisationForDN(dn);

		AuditParameter audit_parameter = getAuditParameter(aso);
		audit_parameter.setOrganizationID(org.getDN());
		audit_parameter.setOrganizationName(org.getO()[0]);
		audit_parameter.setChangesBefore("Organization delete", org.toString().getBytes());

		// The audit record is written after the remove call returns, whatever its boolean result.
		// If the removal throws, nothing is audited.
		boolean rc = manager.removeOrganisation(dn);
		Audit.deleteOrganization(audit_parameter);

		return rc;
	}

	/**
	 * Same flow as removeOrganisation, with the unit's first ou value as the audit name.
	 */
	public boolean removeOrganisationalUnit(ASObject aso) 
		throws Exception
	{
		OrganisationManager manager = getOrganisationManager(aso);
		String dn = (String) aso.get("dn");
		OrganizationalUnit org = manager.getOrganisationalUnitForDN(dn);

		AuditParameter audit_parameter = getAuditParameter(aso);
		audit_parameter.setOrganizationID(org.getDN());
		audit_parameter.setOrganizationName(org.getOU()[0]);
		audit_parameter.setChangesBefore("Organizational Unit delete", org.toString().getBytes());

		boolean rc = manager.removeOrganisationalUnit(dn);
		Audit.deleteOrganization(audit_parameter);

		return rc;
	}

	/**
	 * Deletes a device by DN and returns the manager's result directly, with no lookup or audit.
	 */
	public boolean removeDevice(ASObject aso) 
		throws Exception {
		OrganisationManager manager = getOrganisationManager(aso);
		String dn = (String) aso.get("dn");
		return manager.removeDevice(dn);
	}

	/**
	 * Finds the organisation at the login organisation connection's current base DN, but reads it
	 * through the manager on the base connection.
	 */
	public ASObject getActualOrganisation(ASObject aso) throws Exception
	{
		
		LdapConnection connection = LDAPConnectionMap.getInstance().getLoginOrganisationConnection(aso);
		
		OrganisationManager manager = getOrganisationManager(aso);
		Organization o = manager.getOrganisationForDN( connection.getActualBaseDN() );
		// remove parents from following devices and organizationalUnits
		removeParents(o);
		return (ASObject) (new ASTranslator()).toActionScript(o);
	}
	
	/**
	 * Clears back-references in place: each unit loses its parent organisation, and every device,
	 * whether directly under the organisation or under a unit, loses both parent links. The return
	 * value is not used by the callers here.
	 */
	private Organization removeParents(Organization o) {
		for (int i=0; i < o.getOrganisationalUnits().length; i++) {
			OrganizationalUnit ou = o.getOrganisationalUnits()[i];
			ou.setParentOrganisation(null);
			// Devices inside units are reached only through this nested loop, so both levels of
			// the tree are cleared.
			for (int x=0; x < ou.getDevices().length; x++) {
				ou.getDevices()[x].setParentOrganisation(null);
				ou.getDevices()[x].setParentOrganisationalUnit(null);
			}
		}
		// Devices attached directly to the organisation are handled separately from those under
		// units.
		for (int i=0; i < o.getDevices().length; i++) {
			o.getDevices()[i].setParentOrganisation(null);
			o.getDevices()[i].setParentOrganisationalUnit(null);
		}
		return o;
	}

	/**
	 * The unit itself keeps its parent organisation link; only its devices are cleared.
	 */
	private OrganizationalUnit removeParents(OrganizationalUnit ou) {
		for (int x=0; x < ou.getDevices().length; x++) {
			ou.getDevices()[x].setParentOrganisation(null);
			ou.getDevices()[x].setParentOrganisationalUnit(null);
		}
		return ou;
	}

	/**
	 * get AuditParameter from ASObject
	 * filled with the requesting login user and its organisation
	 */
	private AuditParameter getAuditParameter(ASObject aso) throws Exception {
    	// The request object is passed as the device, and the requestor fields come from the user
    	// logged in for this request.
    	AuditParameter audit_parameter = new AuditParameter();
		SpiritUser login_user = UserLoginMap.getInstance().getLoginUser(aso);
    	audit_parameter.setDevice(aso);
    	audit_parameter.setHumanRequestor(login_user.getUserFullName());
    	audit_parameter.setHumanRequestorID(login_user.getDN());
		// These organisation fields are defaults from the login organisation (its first o value
		// and DN); the save and remove methods overwrite them with the entry being changed.
		audit_parameter.setOrganizationName(login_user.getLoginOrganisation().getO()[0]);
		audit_parameter.setOrganizationID(login_user.getLoginOrganisation().getDN());
		return audit_parameter;
	}

}

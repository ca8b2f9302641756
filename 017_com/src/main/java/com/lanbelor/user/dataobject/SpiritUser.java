/*
 * Holds one user's entry as directory attributes, read and written through the inherited get, set
 * and clear helpers, plus login state that lives only in fields: flags, the login address, the
 * JAAS Subject, the organisations, their roles and the role picked per module. One constructor
 * builds a new inetOrgPerson from name, surname, uid and password. The other wraps a read entry,
 * turning byte-valued passwords into UTF-8 text and taking the scheme from the stored value.
 * Binary attributes pass through getBinary and setBinary, while their String[] setters store text
 * values.
 */
package com.lanbelor.user.dataobject;

import com.lanbelor.ldap.objectclass.core.LdapObject;
import com.lanbelor.ldap.objectclass.core.Organization;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.security.auth.Subject;

/**
 * A user of the product: an inetOrgPerson entry, with what the login adds to it (the
 * organisations and roles the user has, the role chosen per module, the organisation logged in to,
 * the address logged in from).
 */
public class SpiritUser extends LdapObject {
	private static final long serialVersionUID = 4071352212453094436L;

	/**
	 * Scheme of the stored password: for a new user, the encoding passed in (null for plain text);
	 * for a read user, the name between braces or "".
	 */
	private String passwordEncoding = null;
	/**
	 * These flags and the login fields below are kept in the object only and never put into the
	 * entry's attributes here, so each construction starts them false or null.
	 */
	private boolean pwdMustChange = false;
	private boolean activeUser = false;
	private boolean legalAuthenticator = false;
	private String loginIPAddress = null;
	private Subject subject = null;
	private Organization organisation = null;
	/**
	 * Kept apart from organisation: getOrganisationDN looks only at organisation, never at the
	 * organisation logged in to.
	 */
	private Organization loginOrganisation = null;
	/**
	 * One OrganisationalRoles per organisation and module; setOrganisationalRoles replaces it as a
	 * whole.
	 */
	private List<OrganisationalRoles> organisationalRoles = new ArrayList<OrganisationalRoles>();
	/**
	 * Module name to the role chosen in it; a second setRoleForModule for the same module replaces
	 * the first role.
	 */
	private HashMap<String, String> roleForModule = new HashMap<String, String>();

	/**
	 * A new user.
	 * @param encoding the encoding of the password, null for plain text
	 */
	public SpiritUser(String cn, String[] sn, String uid, String password, String encoding) {
		super("inetOrgPerson", "cn", cn);
		// Relies on the objectClass attribute the super constructor created, and adds the two
		// superior classes so the entry carries the whole inetOrgPerson chain.
		getLdapAttributes().get("objectClass").add("organizationalPerson");
		getLdapAttributes().get("objectClass").add("person");
		setSN(sn);
		setUid(new String[] {uid});
		// The password is stored as given; the encoding is only recorded, not applied to it.
		setUserPassword(new String[] {password}, encoding);
	}

	/**
	 * A user read from the directory.
	 */
	public SpiritUser(String dn, Attributes attributes) {
		super(dn, attributes);
		Attribute password = attributes.get("userPassword");
		try {
			// Values the directory returns as bytes are replaced in place by their UTF-8 text, so
			// getUserPassword and the scheme check below see strings.
			for (int i = 0; password != null && i < password.size(); i++) {
				if (password.get(i) instanceof byte[]) {
					password.set(i, new String((byte[]) password.get(i), "UTF-8"));
				}
			}
			// the encoding is the scheme a stored password names ("{SSHA}..."), none for plain text
			String stored = password == null || password.size() == 0 ? "" : (String) password.get(0);
			// Examples: "{SSHA}abc" gives "SSHA", "secret" gives "", "{}x" gives "" since the
			// brace closes at index 1, and "{SSHA" gives "" because indexOf returns -1.
			passwordEncoding = stored.startsWith("{") && stored.indexOf('}') > 0 ? stored.substring(1, stored.indexOf('}')) : "";
		} catch (Exception e) {
			// Any failure, such as a first value that is not a String failing the cast, stops
			// construction with the DN in the message.
			throw new IllegalArgumentException("Password of " + dn + " not readable", e);
		}
	}

	public String getUserFullName() {
		return getValue("cn");
	}

	public String[] getUid() {
		return get("uid");
	}

	public void setUid(String[] uid) {
		set("uid", uid);
	}

	public void setSN(String[] sn) {
		set("sn", sn);
	}

	public void setGivenName(String[] givenName) {
		set("givenName", givenName);
	}

	public String[] getUserPassword() {
		return get("userPassword");
	}

	public String getPasswordEncoding() {
		return passwordEncoding;
	}

	public void setUserPassword(String[] password, String encoding) {
		set("userPassword", password);
		// Value and encoding are set together, so getPasswordEncoding always describes the value
		// last set through this method.
		passwordEncoding = encoding;
	}

	public boolean isPwdMustChange() {
		return pwdMustChange;
	}

	public void setPwdMustChange(boolean pwdMustChange) {
		this.pwdMustChange = pwdMustChange;
	}

	public boolean isActiveUser() {
		return activeUser;
	}

	public void setActiveUser(boolean activeUser) {
		this.activeUser = activeUser;
	}

	public boolean isLegalAuthenticator() {
		return legalAuthenticator;
	}

	public void setLegalAuthenticator(boolean legalAuthenticator) {
		this.legalAuthenticator = legalAuthenticator;
	}

	/**
	 * Like the other String[] getters below, this reads through the inherited get; each set and
	 * clear pair writes the same attribute id.
	 */
	public String[] getTitle() {
		return get("title");
	}

	public void setTitle(String[] values) {
		set("title", values);
	}

	public void clearTitle() {
		clear("title");
	}

	public String[] getInitials() {
		return get("initials");
	}

	public void setInitials(String[] values) {
		set("initials", values);
	}

	public void clearInitials() {
		clear("initials");
	}

	public String[] getEmployeeType() {
		return get("employeeType");
	}

	public void setEmployeeType(String[] values) {
		set("employeeType", values);
	}

	public void clearEmployeeType() {
		clear("employeeType");
	}

	public String[] getBusinessCategory() {
		return get("businessCategory");
	}

	public void setBusinessCategory(String[] values) {
		set("businessCategory", values);
	}

	public void clearBusinessCategory() {
		clear("businessCategory");
	}

	public String[] getTelephoneNumber() {
		return get("telephoneNumber");
	}

	public void setTelephoneNumber(String[] values) {
		set("telephoneNumber", values);
	}

	public void clearTelephoneNumber() {
		clear("telephoneNumber");
	}

	public String[] getHomePhone() {
		return get("homePhone");
	}

	public void setHomePhone(String[] values) {
		set("homePhone", values);
	}

	public void clearHomePhone() {
		clear("homePhone");
	}

	public String[] getMobile() {
		return get("mobile");
	}

	public void setMobile(String[] values) {
		set("mobile", values);
	}

	public void clearMobile() {
		clear("mobile");
	}

	public String[] getPager() {
		return get("pager");
	}

	public void setPager(String[] values) {
		set("pager", values);
	}

	public void clearPager() {
		clear("pager");
	}

	public String[] getFacsimileTelephoneNumber() {
		return get("facsimileTelephoneNumber");
	}

	public void setFacsimileTelephoneNumber(String[] values) {
		set("facsimileTelephoneNumber", values);
	}

	public void clearFacsimileTelephoneNumber() {
		clear("facsimileTelephoneNumber");
	}

	public String[] getEmail() {
		return get("mail");
	}

	public void setEmail(String[] values) {
		set("mail", values);
	}

	public void clearEmail() {
		clear("mail");
	}

	public String[] getUrl() {
		return get("labeledURI");
	}

	public void setUrl(String[] values) {
		set("labeledURI", values);
	}

	public void clearUrl() {
		clear("labeledURI");
	}

	public String[] getO() {
		return get("o");
	}

	public void setO(String[] values) {
		set("o", values);
	}

	public void clearO() {
		clear("o");
	}

	public String[] getOu() {
		return get("ou");
	}

	public void setOu(String[] values) {
		set("ou", values);
	}

	public void clearOu() {
		clear("ou");
	}

	public String[] getDepartmentNumber() {
		return get("departmentNumber");
	}

	public void setDepartmentNumber(String[] values) {
		set("departmentNumber", values);
	}

	public void clearDepartmentNumber() {
		clear("departmentNumber");
	}

	public String[] getRoomNumber() {
		return get("roomNumber");
	}

	public void setRoomNumber(String[] values) {
		set("roomNumber", values);
	}

	public void clearRoomNumber() {
		clear("roomNumber");
	}

	public String[] getManager() {
		return get("manager");
	}

	public void setManager(String[] values) {
		set("manager", values);
	}

	public void clearManager() {
		clear("manager");
	}

	public String[] getSecretary() {
		return get("secretary");
	}

	public void setSecretary(String[] values) {
		set("secretary", values);
	}

	public void clearSecretary() {
		clear("secretary");
	}

	public String[] getStreet() {
		return get("street");
	}

	public void setStreet(String[] values) {
		set("street", values);
	}

	public void clearStreet() {
		clear("street");
	}

	public String[] getPostalCode() {
		return get("postalCode");
	}

	public void setPostalCode(String[] values) {
		set("postalCode", values);
	}

	public void clearPostalCode() {
		clear("postalCode");
	}

	public String[] getL() {
		return get("l");
	}

	public void setL(String[] values) {
		set("l", values);
	}

	public void clearL() {
		clear("l");
	}

	public String[] getSt() {
		return get("st");
	}

	public void setSt(String[] values) {
		set("st", values);
	}

	public void clearSt() {
		clear("st");
	}

	public String[] getPhysicalDeliveryOfficeName() {
		return get("physicalDeliveryOfficeName");
	}

	public void setPhysicalDeliveryOfficeName(String[] values) {
		set("physicalDeliveryOfficeName", values);
	}

	public void clearPhysicalDeliveryOfficeName() {
		clear("physicalDeliveryOfficeName");
	}

	public String[] getPostalAddress() {
		return get("postalAddress");
	}

	public void setPostalAddress(String[] values) {
		set("postalAddress", values);
	}

	public void clearPostalAddress() {
		clear("postalAddress");
	}

	public String[] getPostOfficeBox() {
		return get("postOfficeBox");
	}

	public void setPostOfficeBox(String[] values) {
		set("postOfficeBox", values);
	}

	public void clearPostOfficeBox() {
		clear("postOfficeBox");
	}

	public String[] getInternationaliSDNNumber() {
		return get("internationaliSDNNumber");
	}

	public void setInternationaliSDNNumber(String[] values) {
		set("internationaliSDNNumber", values);
	}

	public void clearInternationaliSDNNumber() {
		clear("internationaliSDNNumber");
	}

	public String[] getTeletexTerminalIdentifier() {
		return get("teletexTerminalIdentifier");
	}

	public void setTeletexTerminalIdentifier(String[] values) {
		set("teletexTerminalIdentifier", values);
	}

	public void clearTeletexTerminalIdentifier() {
		clear("teletexTerminalIdentifier");
	}

	public String[] getTelexNumber() {
		return get("telexNumber");
	}

	public void setTelexNumber(String[] values) {
		set("telexNumber", values);
	}

	public void clearTelexNumber() {
		clear("telexNumber");
	}

	public String[] getDestinationIndicator() {
		return get("destinationIndicator");
	}

	public void setDestinationIndicator(String[] values) {
		set("destinationIndicator", values);
	}

	public void clearDestinationIndicator() {
		clear("destinationIndicator");
	}

	public String[] getCarLicense() {
		return get("carLicense");
	}

	public void setCarLicense(String[] values) {
		set("carLicense", values);
	}

	public void clearCarLicense() {
		clear("carLicense");
	}

	public String[] getDescription() {
		return get("description");
	}

	public void setDescription(String[] values) {
		set("description", values);
	}

	public void clearDescription() {
		clear("description");
	}

	public String[] getSeeAlso() {
		return get("seeAlso");
	}

	public void setSeeAlso(String[] values) {
		set("seeAlso", values);
	}

	public void clearSeeAlso() {
		clear("seeAlso");
	}

	public String getDisplayName() {
		return getValue("displayName");
	}

	/**
	 * Wraps the single value in a one-element array; the getter reads one value back through
	 * getValue.
	 */
	public void setDisplayName(String value) {
		set("displayName", new String[] {value});
	}

	public void clearDisplayName() {
		clear("displayName");
	}

	public String getEmployeeNumber() {
		return getValue("employeeNumber");
	}

	public void setEmployeeNumber(String value) {
		set("employeeNumber", new String[] {value});
	}

	public void clearEmployeeNumber() {
		clear("employeeNumber");
	}

	public String getPreferredDeliveryMethod() {
		return getValue("preferredDeliveryMethod");
	}

	public void setPreferredDeliveryMethod(String value) {
		set("preferredDeliveryMethod", new String[] {value});
	}

	public void clearPreferredDeliveryMethod() {
		clear("preferredDeliveryMethod");
	}

	public String getPreferredLanguage() {
		return getValue("preferredLanguage");
	}

	public void setPreferredLanguage(String value) {
		set("preferredLanguage", new String[] {value});
	}

	public void clearPreferredLanguage() {
		clear("preferredLanguage");
	}

	public byte[][] getJpegPhotoBinary() {
		return getBinary("jpegPhoto");
	}

	public void setJpegPhoto(byte[][] values) {
		// Raw bytes go through setBinary; the String[] overload below stores names as text values,
		// which getJpegPhotoBinary hands back as UTF-8 bytes.
		setBinary("jpegPhoto", values);
	}

	/**
	 * @param names names of stored values of the attribute, as the client knows them
	 */
	public void setJpegPhoto(String[] names) {
		set("jpegPhoto", names);
	}

	public void clearJpegPhoto() {
		clear("jpegPhoto");
	}

	public byte[][] getAudioBinary() {
		return getBinary("audio");
	}

	public void setAudio(byte[][] values) {
		setBinary("audio", values);
	}

	/**
	 * @param names names of stored values of the attribute, as the client knows them
	 */
	public void setAudio(String[] names) {
		set("audio", names);
	}

	public void clearAudio() {
		clear("audio");
	}

	public byte[][] getUserCertificateBinary() {
		return getBinary("userCertificate");
	}

	public void setUserCertificate(byte[][] values) {
		setBinary("userCertificate", values);
	}

	/**
	 * @param names names of stored values of the attribute, as the client knows them
	 */
	public void setUserCertificate(String[] names) {
		set("userCertificate", names);
	}

	public void clearUserCertificate() {
		clear("userCertificate");
	}

	public byte[][] getUserPKCS12CertificateBinary() {
		return getBinary("userPKCS12");
	}

	public void setUserPKCS12Certificate(byte[][] values) {
		setBinary("userPKCS12", values);
	}

	/**
	 * @param names names of stored values of the attribute, as the client knows them
	 */
	public void setUserPKCS12Certificate(String[] names) {
		set("userPKCS12", names);
	}

	public void clearUserPKCS12Certificate() {
		clear("userPKCS12");
	}

	public byte[][] getUserSMIMECertificateBinary() {
		return getBinary("userSMIMECertificate");
	}

	public void setUserSMIMECertificate(byte[][] values) {
		setBinary("userSMIMECertificate", values);
	}

	/**
	 * @param names names of stored values of the attribute, as the client knows them
	 */
	public void setUserSMIMECertificate(String[] names) {
		set("userSMIMECertificate", names);
	}

	public void clearUserSMIMECertificate() {
		clear("userSMIMECertificate");
	}

	/**
	 * Unlike the other binary attributes, this one has no String[] setter: its values come from
	 * the directory or from setX500UniqueIdentifier.
	 */
	public byte[][] getX500UniqueIdentifier() {
		return getBinary("x500UniqueIdentifier");
	}

	public void setX500UniqueIdentifier(byte[][] values) {
		setBinary("x500UniqueIdentifier", values);
	}

	/**
	 * @return a new random unique identifier
	 */
	public byte[] createX500UniqueIdentifier() {
		byte[] id = new byte[16];
		// Fills 16 random bytes; nothing is put on the entry until the caller passes the result to
		// setX500UniqueIdentifier.
		new SecureRandom().nextBytes(id);
		return id;
	}

	/**
	 * @return the values; one empty value when there is none, as the console reads it
	 */
	private byte[][] getBinary(String id) {
		Attribute a = getLdapAttributes().get(id);
		// A missing or empty attribute yields one zero-length value rather than an empty array or
		// null, so index 0 exists in this case.
		if (a == null || a.size() == 0) {
			return new byte[][] {new byte[0]};
		}
		byte[][] values = new byte[a.size()][];
		try {
			for (int i = 0; i < values.length; i++) {
				Object v = a.get(i);
				// Bytes are kept as they are; any other value, such as a name stored by a String[]
				// setter, becomes its UTF-8 bytes.
				values[i] = v instanceof byte[] ? (byte[]) v : v.toString().getBytes("UTF-8");
			}
		} catch (Exception e) {
			// A value that cannot be read makes the whole result null, not an exception, so
			// callers see null rather than the one-empty-value array.
			return null;
		}
		return values;
	}

	private void setBinary(String id, byte[][] values) {
		// Builds a fresh attribute and puts it, replacing every value stored under the id; an
		// empty array leaves an attribute without values.
		BasicAttribute a = new BasicAttribute(id);
		for (byte[] v : values) {
			a.add(v);
		}
		getLdapAttributes().put(a);
	}

	/**
	 * The DN of the organisation the user's entry lies in (its nearest "o=" entry).
	 */
	public String getOrganisationDN() {
		// An Organization set at login takes precedence over anything derived from the DN.
		if (organisation != null) {
			return organisation.getDN();
		}
		String dn = getDN();
		// Matches case-insensitively but cuts the original DN, so case is kept:
		// "cn=Ann,ou=Staff,O=Clinic,dc=org" finds ",O=" at index 15 and returns "O=Clinic,dc=org".
		// A DN starting with "o=" has no comma before it and gives null, as does ", o=" with a
		// space.
		int i = dn == null ? -1 : dn.toLowerCase().indexOf(",o=");
		return i < 0 ? null : dn.substring(i + 1);
	}

	public Organization getOrganisation() {
		return organisation;
	}

	public void setOrganisation(Organization organisation) {
		this.organisation = organisation;
	}

	public Organization getLoginOrganisation() {
		return loginOrganisation;
	}

	public void setLoginOrganisation(Organization loginOrganisation) {
		this.loginOrganisation = loginOrganisation;
	}

	public OrganisationalRoles[] getOrganisationalRoles() {
		// Returns a new array on each call, so changing it leaves the held list alone.
		return organisationalRoles.toArray(new OrganisationalRoles[0]);
	}

	public void setOrganisationalRoles(List<OrganisationalRoles> organisationalRoles) {
		// Copies into a new list, so later changes to the caller's list do not reach this user.
		this.organisationalRoles = new ArrayList<OrganisationalRoles>(organisationalRoles);
	}

	public String getRoleForModule(String module) {
		// null when no role has been chosen for the module.
		return roleForModule.get(module);
	}

	public void setRoleForModule(String module, String role) {
		roleForModule.put(module, role);
	}

	public String getLoginIPAddress() {
		return loginIPAddress;
	}

	public void setLoginIPAddress(String loginIPAddress) {
		this.loginIPAddress = loginIPAddress;
	}

	public Subject getSubject() {
		return subject;
	}

	public void setSubject(Subject subject) {
		this.subject = subject;
	}

	@Override
	public String toString() {
		// Shows the role chosen per module as the map prints it, with the uid read through
		// getValue.
		return "SpiritUser " + getDN() + " uid=" + getValue("uid") + " roles=" + roleForModule;
	}
}

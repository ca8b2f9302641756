/*
 * Turns a role-mapping XML document into a RoleMappingType and finds roles in it by name. Callers
 * get the shared instance from getInstance, give it a DOM Document through setDocument, and call
 * parse. parse checks the document against role-mapping.xsd and unmarshals it. After that,
 * searchAndCreate can look up roles. The document and the parsed mapping are fields of that one
 * static instance, so every caller sees them.
 */
package com.lanbelor.saml.issuer.epsos.rolemapping;

import com.lanbelor.saml.signer.GeneralSAMLException;

import java.io.InputStream;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Parser for the role-mapping.xml file
 */
public class RoleMappingParser
{

    private Document document;

    private Logger logger = Logger.getLogger(RoleMappingParser.class);

    private RoleMappingType rmt;

    /**
     * Being volatile lets the double-checked locking in getInstance hand other threads a fully
     * built instance.
     */
    private static volatile RoleMappingParser instance = null;

    public static RoleMappingParser getInstance(String name) {
        if (instance == null) {
            synchronized (RoleMappingParser.class) {
                if (instance == null) {
                    try {
                        // Only "EPSOSv1" creates the instance. Any other name on the first call
                        // returns null. A null name on the first call throws an exception, which
                        // is rethrown as IllegalStateException. Once the instance exists, the name
                        // is not examined.
                        if (name.equals("EPSOSv1")) {
                            instance = new RoleMappingParser();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new IllegalStateException("Unable to instantiate the WSTrustClientConfiguration: "
                                + e.getMessage(), e);
                    }
                }
            }
        }

        return instance;
    }

    /**
     * Rejects null here, so parse always has a document to unmarshal.
     */
    public void setDocument(Document role_mapping) throws GeneralSAMLException {
        if (role_mapping == null) {
            throw new GeneralSAMLException("No document passed");
        } else {
            this.document = role_mapping;
        }
    }

    public void setLogger(Object log) throws GeneralSAMLException {
    }

    public void parse() throws GeneralSAMLException {
        try {
            JAXBContext jc = JAXBContext.newInstance("com.lanbelor.saml.issuer.epsos.rolemapping");
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            Class<?> clazz = RoleMappingParser.class;
            // Reads the schema from the classpath beside this class and attaches it to the
            // unmarshaller, so a document that breaks the schema fails to unmarshal. The stream
            // closes once the schema is built.
            try (InputStream xsd = clazz.getResourceAsStream("role-mapping.xsd")) {
                StreamSource source = new StreamSource(xsd);
                Schema schema = factory.newSchema(source);
                unmarshaller.setSchema(schema);
            }
            // The root element is declared through ObjectFactory, so unmarshalling yields a
            // JAXBElement wrapping the mapping. Any failure becomes a GeneralSAMLException, and
            // rmt keeps its earlier value.
            JAXBElement<?> doc = (JAXBElement<?>)unmarshaller.unmarshal(this.document);
            this.rmt = (RoleMappingType)doc.getValue();
        } catch (Exception e) {
            e.printStackTrace();
            throw new GeneralSAMLException(e);
        }
    }

    /**
     * Returns the stored RoleType itself, not a new one, so changes to it show in later lookups.
     */
    public RoleType searchAndCreate(String xspaRole) throws GeneralSAMLException {
        if (this.rmt == null) {
            throw new GeneralSAMLException("You must call parse() before");
        } else if (xspaRole == null) {
            throw new GeneralSAMLException("No role provided");
        } else {
            List<RoleType> roles = this.rmt.getRole();
            int size = roles.size();

            for (int i = 0; i < size; i++) {
                RoleType r = roles.get(i);
                // Picks the first role whose role-name attribute matches exactly. With roles "A"
                // and "B", the input "B" returns the entry at index 1.
                if (xspaRole.equals(r.getRoleName())) {
                    this.logger.debug("Found correspondance for role: " + xspaRole);
                    return r;
                }
            }

            // Also reached when the mapping holds no roles.
            throw new GeneralSAMLException("Unable to find: " + xspaRole + " in the epsos role mapping xml");
        }
    }
}

package com.lanbelor.hl7v3.util;

import com.lanbelor.hl7v3.ws.common.*;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * The JAXB context of the HL7 v3 message types (built once: it is large) and marshallers on it.
 */
public class MarshallerProvider {

	private static JAXBContext context;

	public static synchronized JAXBContext getContext() throws JAXBException {
		if (context == null) {
			context = JAXBContext.newInstance(ObjectFactory.class, PRPAIN201303UV02.class, PRPAIN401001UV02.class,
					PRPAIN401003UV02.class, PRPAIN401006UV02.class, PRPAIN402001UV02.class, PRPAIN402003UV02.class,
					PRPAIN402006UV02.class, PRPAIN402007UV02.class, PRPAIN403001UV02.class, PRPAIN403003UV02.class,
					PRPAIN403006UV02.class);
		}
		return context;
	}

	/**
	 * @return a marshaller of the message types that indents its output
	 */
	public static Marshaller getPixManagerMarshaller() throws JAXBException {
		Marshaller marshaller = getContext().createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		return marshaller;
	}
}

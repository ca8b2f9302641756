package com.lanbelor.hl7.server.v2v3bridge;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.Application;
import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.app.DefaultApplication;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7.applications.v2v3bridge.BridgeApplication;
import com.lanbelor.hl7v3.mapping.configuration.MapperConfiguration;
import com.melvitro.log.util.AuditLogger;
import com.melvitro.log.util.LogFactory;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * This class implements the wrapper functionality of an {@link Application} by
 * mapping the incoming messages to the appropriate application and returning
 * the wrapped response.
 * 
 */
public abstract class BridgeServer extends DefaultApplication {

	private Hashtable<String, Application> messageMapping = new Hashtable<String, Application>();
	private AuditLogger logger = null;

	/**
	 * Constructs an instance given the device configuration. The configuration
	 * instance provides information about the device and all necessary
	 * information that is related to the application processing such as sender
	 * and receiver information. This variation of the constructor does not set
	 * a custom mapper configuration on the bridge applications.
	 * 
	 * @param newDevice
	 *            The device configuration
	 */
	public BridgeServer(DeviceConfiguration newDevice) {
		this(newDevice, null);
	}

	/**
	 * Constructs an instance given the device configuration. The configuration
	 * instance provides information about the device and all necessary
	 * information that is related to the application processing such as sender
	 * and receiver information. The bridge applications are instantiated using
	 * their constructor taking a {@link DeviceConfiguration}; if a mapper
	 * configuration is given, it is set on each of them in addition.
	 * 
	 * @param newDevice
	 *            The device configuration
	 * @param newMapperConfiguration
	 *            The mapper configuration for the mapping functionality of the
	 *            mapping framework. Can be null.
	 */
	public BridgeServer(DeviceConfiguration newDevice,
			final MapperConfiguration newMapperConfiguration) {
		logger = LogFactory.getAuditLogger(newDevice.getDeviceName());

		// Called from the constructor, so an overriding getMapping runs before the subclass's own
		// fields are initialized and must not depend on them.
		Hashtable<String, Class<? extends BridgeApplication>> appMapping = getMapping();
		if (appMapping != null) {
			for (Enumeration<String> e = appMapping.keys(); e.hasMoreElements();) {
				String key = e.nextElement();
				BridgeApplication app = null;
				// first get the hashtable entry
				Class<? extends BridgeApplication> mapping = appMapping.get(key);
				// now we try to get an instance ...
				try {
					// Each mapped class needs a public constructor taking only a
					// DeviceConfiguration. Any reflection failure aborts construction of the whole
					// server as an unchecked exception.
					app = mapping.getConstructor(DeviceConfiguration.class)
							.newInstance(newDevice);
				} catch (Exception e1) {
					/*
					 * these Exceptions are the following:
					 * 
					 * IllegalArgumentException
					 * InstantiationException
					 * IllegalAccessException
					 * InvocationTargetException
					 * NoSuchMethodException
					 * SecurityException
					 */
					throw new RuntimeException(e1);
				}
				// With no mapper configuration the application keeps whatever configuration its
				// constructor set.
				if (newMapperConfiguration != null) {
					app.setMapperConfiguration(newMapperConfiguration);
				}
				// Every bridge application shares the one audit logger named after the device.
				app.setLogger(logger);
				// Keys must have the form used in processMessage: MSH-9-1, an underscore, then
				// MSH-9-2, e.g. "ADT_A01".
				messageMapping.put(key, app);
			}
		}
	}

	public Application getApplication(String messageType)
			throws ApplicationException {
		// Returns null for unmapped message types.
		return messageMapping.get(messageType);
	}

	public List<String> getSupportedMessageTypes() throws ApplicationException {
		// A snapshot of the keys in no defined order.
		return Collections.list(messageMapping.keys());
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * ca.uhn.hl7v2.app.DefaultApplication#processMessage(ca.uhn.hl7v2.model.Message
	 * )
	 */
	@Override
	public Message processMessage(Message in) throws ApplicationException {
		Message ret = null;
		if (in != null) {
			try {
				// now we look for the MSH-9 to get the message type
				Terser terser = new Terser(in);
				// Only message code and trigger event form the key; MSH-9 "ADT^A01^ADT_A01" looks
				// up "ADT_A01".
				Application app = messageMapping.get(terser.get("/MSH-9-1")
						+ "_" + terser.get("/MSH-9-2"));
				if (app != null) {
					// let the wrapped application process the request
					ret = app.processMessage(in);
				}
				// app is null, so we do nothing ...
			} catch (HL7Exception e) {
				// Wraps parse failures from the Terser and HL7 errors raised by the wrapped
				// application alike.
				throw new ApplicationException(
						"An error happened when processing the input message!",
						e);
			}

		}
		// Null input or an unmapped message type yields null rather than a response message.
		return ret;
	}

	/**
	 * Implement this method to return the complete mapping between the message
	 * types that are supported by the bridge application and the HL7v3
	 * counterparts. This method is called within the constructor of this
	 * class. If null or an empty {@link Hashtable} is returned, no
	 * applications are loaded.
	 * 
	 * @return An Hashtable containing key/value pairs, consisting of the
	 *         messageType and the class of the bridge application.
	 */
	protected abstract Hashtable<String, Class<? extends BridgeApplication>> getMapping();

}

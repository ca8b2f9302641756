/*
 * Bridges HL7 v2 requests to HL7 v3 web services: the inbound v2 message is mapped to a v3
 * message, a v3 consumer is called, and its reply is mapped back to v2. processMessage(Message)
 * opens an archive log entry and logs the request. It then calls the subclass's execute through
 * the three-argument processMessage, which copies routing, control-ID and charset fields from the
 * inbound MSH into the reply. Subclasses share the mapper configuration through map_v2v3 and
 * map_v3v2, point clients at the device endpoint with setConsumerConnection, and call
 * completeDomains to normalize patient identifier domains when the device enables it.
 */
package com.lanbelor.hl7.applications.v2v3bridge;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.app.DefaultApplication;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.EncodingCharacters;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.audit.client.configuration.AuditRepositoryClientConfiguration;
import com.lanbelor.generalpurpose.utils.cfg.SSysCfgImpl;
import com.lanbelor.hl7.applications.v2v3bridge.command.GetPatientIDs;
import com.lanbelor.hl7.applications.v2v3bridge.command.HL7LogicException;
import com.lanbelor.hl7.applications.v2v3bridge.command.NormalizeDomain;
import com.lanbelor.hl7.applications.v2v3bridge.command.PatientID;
import com.lanbelor.hl7.applications.v2v3bridge.command.SetPatientIDs;
import com.lanbelor.hl7.applications.v2v3bridge.command.WrongDomainException;
import com.lanbelor.hl7.charset.CharsetMapper;
import com.lanbelor.hl7.server.v2v3bridge.DeviceConfiguration;
import com.lanbelor.hl7v2.stl.STLHL7V2Content;
import com.lanbelor.hl7v3.clients.AuditClientConfiguration;
import com.lanbelor.hl7v3.clients.HL7ClientException;
import com.lanbelor.hl7v3.clients.PamV3Consumer;
import com.lanbelor.hl7v3.clients.PdqV3Consumer;
import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.clients.PixV3NotificationConsumer;
import com.lanbelor.hl7v3.clients.V3Client;
import com.lanbelor.hl7v3.mapping.AbstractV2V3Mapper;
import com.lanbelor.hl7v3.mapping.AbstractV3V2Mapper;
import com.lanbelor.hl7v3.mapping.Pair;
import com.lanbelor.hl7v3.mapping.configuration.MapperConfiguration;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.util.Hl7V2MsgIDGenerator;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;
import com.melvitro.log.util.AuditLogger;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;

public abstract class BridgeApplication extends DefaultApplication {

	/**
	 * May stay null; mappers are then used without any configuration.
	 */
	private MapperConfiguration mapperConfiguration;
	private DeviceConfiguration deviceConfiguration;
	/**
	 * Null until setLogger is called; it is handed to every ArchiveLogMessage created in
	 * processMessage(Message).
	 */
	private AuditLogger logger = null;
	
	public BridgeApplication(DeviceConfiguration deviceConfiguration){
		super();
		this.deviceConfiguration = deviceConfiguration;
	}

	/**
	 * Subclasses return the v2 reply, or null; a null reply skips the header copy and the response
	 * logging.
	 */
	abstract protected Message execute(Message in, List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message) throws ApplicationException;

	protected <T extends com.lanbelor.hl7v3.ws.interfaces.Message> T map_v2v3(Message in, List<Pair<String, String>> updatableFields,
			 Class<? extends AbstractV2V3Mapper<T>> clazz) throws Exception {
		T ret = null;
		if (in != null) {
			// A new mapper is created reflectively on every call, so the mapper class needs an
			// accessible no-argument constructor and keeps no state between messages. A null input
			// returns null without creating one.
			AbstractV2V3Mapper<T> mapper = clazz.newInstance();
			if (getMapperConfiguration() != null) {
				mapper.setMapperConfiguration(getMapperConfiguration());
			}

			ret = mapper.map_v2v3(in, updatableFields);
		}
		return ret;
	}

	protected <T extends com.lanbelor.hl7v3.ws.interfaces.Message> Message map_v3v2(T in,
			 Class<? extends AbstractV3V2Mapper<T>> clazz) throws Exception {
		Message ret = null;
		if (in != null) {
			AbstractV3V2Mapper<T> mapper = clazz.newInstance();
			if (getMapperConfiguration() != null) {
				mapper.setMapperConfiguration(getMapperConfiguration());
			}
			ret = mapper.map_v3v2(in);
		}
		return ret;
	}
	
    /**
     * 
     * SETTING UPDATABLE FIELDS 
     */
	public Message processMessage(Message in, List<Pair<String, String>> updatableFields, ArchiveLogMessage log_message) throws ApplicationException {

		
		// updatableFields is passed through unchanged; the one-argument overload passes null.
		Message ret = execute(in,updatableFields,log_message);

		// Header fields are copied only onto a real reply, because setInboundFields needs both
		// messages.
		if (ret != null) {
			setInboundFields(ret, in);
		}
		return ret;
	}
    
   
	public Message processMessage(Message in) throws ApplicationException {
		
		// Taken before the request is logged, so the reported duration includes logging time.
		long start_millis = System.currentTimeMillis();
		ArchiveLogMessage log_message = new ArchiveLogMessage(new Action(getAction()), null, logger);
		Message ret = null;
		try {
			logHL7MessageRequest(in,log_message);
			ret = processMessage(in, null, log_message);
		} finally {
			if (ret != null) {
				logHL7MessageResponse(ret,log_message);
			}
			log_message.addInfo(CommandUtils.currentTime() + ":[OK]" + getAction() + " end in " + (System.currentTimeMillis() - start_millis)
					+ " ms");
			log_message.log();
		}
		return ret;
	}


	protected abstract String getAction();

	protected void setConsumerConnection(V3Client consumer, ArchiveLogMessage t) throws Exception {

		// A malformed endpoint makes the URL constructor throw here, before SSL or audit setup.
		consumer.setEndpoint(new URL(deviceConfiguration.getEndpoint()));
		t.addInfo(CommandUtils.currentTime() + ":[OK]Util.setConsumerConnection: URL Configured to:" + deviceConfiguration.getEndpoint());
		if (deviceConfiguration.getEndpoint().toLowerCase().startsWith("https")) {
			t.addInfo(CommandUtils.currentTime() + ":[OK]Util.setConsumerConnection: SETUP SECURE CFG");
			consumer.setSSLConfiguration(deviceConfiguration.getSslConfiguration());
		}

		if (deviceConfiguration.isAuditEnabled()) {
			t.addInfo(CommandUtils.currentTime() + ":[OK]Util.setConsumerConnection: SETUP AUDIT CLIENT CFG");

			consumer.setAuditEnabled(true);
			AuditClientConfiguration auditConfiguration = new AuditClientConfiguration();
			auditConfiguration.setAuditSourceIdentifier(deviceConfiguration.getDeviceName());

			auditConfiguration.setEntrepriseIdentifier("Example Vendor Ltd");
			auditConfiguration.setUseV2format(false);
			auditConfiguration.setAuditRepositoryConfiguration(AuditRepositoryClientConfiguration.getInstance());
			consumer.setAuditConfiguration(auditConfiguration);
		}
		// Routes this consumer's SOAP traffic into the same log entry as the bridge messages.
		consumer.getSoapLoggingHandler().setLogger(t);
	}

  
	/**
	 * sets the values of the input message to the corresponding fields of an outgoing message
	 * required values for acknowledgment test.
	 */
	private void setInboundFields(Message out, Message in) throws ApplicationException {
		try {
			Terser terserOUT = new Terser(out);
			Segment inboundMSH = (Segment) in.get("MSH");

			// Sender and receiver are swapped: inbound MSH-5/MSH-6 (receiver) become outgoing
			// MSH-3/MSH-4, and inbound MSH-3/MSH-4 become outgoing MSH-5/MSH-6. Terser.get takes
			// segment, field, repetition, component and subcomponent.
			terserOUT.set("/MSH-3-1", Terser.get(inboundMSH, 5, 0, 1, 1)); // sending Application
			terserOUT.set("/MSH-3-2", Terser.get(inboundMSH, 5, 0, 2, 1));
			terserOUT.set("/MSH-3-3", Terser.get(inboundMSH, 5, 0, 3, 1));
			terserOUT.set("/MSH-4-1", Terser.get(inboundMSH, 6, 0, 1, 1)); //	sending facility
			terserOUT.set("/MSH-4-2", Terser.get(inboundMSH, 6, 0, 2, 1));
			terserOUT.set("/MSH-4-3", Terser.get(inboundMSH, 6, 0, 3, 1));

			terserOUT.set("/MSH-5-1", Terser.get(inboundMSH, 3, 0, 1, 1)); //	receiving Application
			terserOUT.set("/MSH-5-2", Terser.get(inboundMSH, 3, 0, 2, 1));
			terserOUT.set("/MSH-5-3", Terser.get(inboundMSH, 3, 0, 3, 1));
			terserOUT.set("/MSH-6-1", Terser.get(inboundMSH, 4, 0, 1, 1)); //	receiving facility
			terserOUT.set("/MSH-6-2", Terser.get(inboundMSH, 4, 0, 2, 1));
			terserOUT.set("/MSH-6-3", Terser.get(inboundMSH, 4, 0, 3, 1));

			// The trigger event is copied only for ADT messages; for example, an inbound ADT^A01
			// yields outgoing MSH-9-2 "A01".
			if(in.getName().startsWith("ADT")){
				terserOUT.set("/MSH-9-2", Terser.get(inboundMSH, 9, 0, 2, 1));// trigger event
			}
			// The reply always gets a freshly generated control ID instead of reusing the inbound
			// one.
			terserOUT.set("/MSH-10", Hl7V2MsgIDGenerator.instance().createNewMsgID());

			// set character set - default to the configured HL7 encodings: 
			int charsetCount = inboundMSH.getField(18).length;
			// If the inbound message names no charset, the system encoding goes into repetition 0
			// and the alternate encoding, when configured, into repetition 1. Otherwise each
			// inbound MSH-18 repetition is copied in order.
			if(charsetCount == 0 ){
				terserOUT.set("/MSH-18(0)", CharsetMapper.java2hl7(SSysCfgImpl.instance().getHL7Encoding()));
				if(SSysCfgImpl.instance().getHL7AlternateEncoding() != null){
					terserOUT.set("/MSH-18(1)", CharsetMapper.java2hl7(SSysCfgImpl.instance().getHL7AlternateEncoding()));
				}
			}else{
				for(int k=0;k<charsetCount;k++){
					terserOUT.set("/MSH-18("+k+")", Terser.get(inboundMSH, 18, k, 1, 1));
				}
			}

			terserOUT.set("/MSH-20", Terser.get(inboundMSH, 20, 0, 1, 1));// alternate character set handling scheme (may be empty)
			// Echoes the inbound control ID (MSH-10) so the acknowledgment refers to the request
			// it answers.
			terserOUT.set("/MSA-2", Terser.get(inboundMSH, 10, 0, 1, 1));
		} catch (Exception e) {
			// Any failure while copying is reported as a single ApplicationException.
			throw new ApplicationException("Unable to set Header attributes", e);
		}
	}

	/**
	 * 
	 * @return a table mapping the assigning authority universal ID of each source domain to its identifier type code
	 */
	protected Hashtable<String, String> getDomainIdTypeList(DeviceConfiguration deviceConfig) {
		// Stays null when there is no configuration or no source domain list; callers must handle
		// null.
		Hashtable<String, String> ret = null;
		if (deviceConfig != null && deviceConfig.getSourceDomains() != null) {
			ret = new Hashtable<String, String>();
			String[] components, subComponents;
			// Each domain is a caret-separated identifier string that needs at least five
			// components. The universal ID (second "&" part of component 4) becomes the key and
			// component 5 the value. For example, "^^^HOSP&1.2.3&ISO^PI" maps "1.2.3" to "PI".
			// Entries that are too short are skipped, and a later duplicate key overwrites an
			// earlier one.
			for (String domain : deviceConfig.getSourceDomains()) {
				components = PipeParser.split(domain, "^");
				if (components.length > 4) {
					subComponents = PipeParser.split(components[3], "&");
					if (subComponents.length > 1) {
						ret.put(subComponents[1], components[4]);
					}
				}
			}
		}

		return ret;
	}

	private void logHL7MessageRequest(Message message, ArchiveLogMessage t) {
		logHL7Message(message, getAction() + " Request", true,t);

	}

	private void logHL7MessageResponse(Message message, ArchiveLogMessage t) {
		logHL7Message(message, getAction() + " Response", false,t);
	}

	private void logHL7Message(Message message, String description, boolean isRequest, ArchiveLogMessage t) {
		// The STL and AL outputs are checked independently, so a message can be written to both.
		if (ArchiveLogMessage.useSTL()) {
			if (isRequest) {
				t.stl().addRequestContent(
						new STLHL7V2Content(message, description, STLHL7V2Content.STLHL7V2ContentHandling.SERVER_REQUEST));
			} else {
				t.stl().addResponseContent(
						new STLHL7V2Content(message, description, STLHL7V2Content.STLHL7V2ContentHandling.RESPONSE));
			}

		}
		if (ArchiveLogMessage.useAL()) {
			try {

				t.addInfo(CommandUtils.currentTime() + ": " + description + ":\n"
						+ PipeParser.encode(message, EncodingCharacters.getInstance(message)));
			} catch (HL7Exception e) {
				// An encoding failure becomes unchecked and propagates out of processMessage after
				// its finally block runs.
				throw new RuntimeException(e);
			}
		}

	}
	
	/**
	 * Adds an HTTP header "Username: BRIDGE" to the port that matches the client's type. A client
	 * of any other type gets no header.
	 */
	public static void setUser(V3Client client) throws HL7ClientException{
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		headers.put("Username", Collections.singletonList("BRIDGE"));
		if (client instanceof PixV3Consumer) {
			((BindingProvider) client.getPIXManagerPort()).getRequestContext().put( MessageContext.HTTP_REQUEST_HEADERS, headers);
		} else if (client instanceof PdqV3Consumer) {
			((BindingProvider) client.getPDQSupplierPort()).getRequestContext().put( MessageContext.HTTP_REQUEST_HEADERS, headers);
		}else if (client instanceof PamV3Consumer) {
			((BindingProvider) client.getPEConsumerPort()).getRequestContext().put( MessageContext.HTTP_REQUEST_HEADERS, headers);
		}else if (client instanceof PixV3NotificationConsumer) {
			((BindingProvider) client.getPIXConsumerPort()).getRequestContext().put( MessageContext.HTTP_REQUEST_HEADERS, headers);
		}
	}

	protected DeviceConfiguration getDeviceConfiguration() {
		return deviceConfiguration;
	}

	public MapperConfiguration getMapperConfiguration() {
		return mapperConfiguration;
	}

	public void setMapperConfiguration(MapperConfiguration mapperConfiguration) {
		this.mapperConfiguration = mapperConfiguration;
	}

	public AuditLogger getLogger() {
		return logger;
	}

	public void setLogger(AuditLogger logger) {
		this.logger = logger;
	}
	
	protected void completeDomains(Message in, String segment, int field, boolean validate, ArchiveLogMessage log_message)
			throws HL7Exception {
		if (getDeviceConfiguration().isNormalizeIDs()) {
			SegmentFinder finder = new SegmentFinder(in);
			// Only the first occurrence of the named segment is normalized.
			Segment seg = finder.findSegment(segment, 0);
			
			completeDomains(seg, field, validate, log_message);
		}
	}

	protected void completeDomains(Segment seg, int field, boolean validate, ArchiveLogMessage log_message) throws HL7Exception {
		if (getDeviceConfiguration().isNormalizeIDs()) {
			// Reads every identifier in the field, normalizes each one in turn, and writes them
			// all back together.
			PatientID[] patientIds = new GetPatientIDs(seg, field, validate).execute();
			for (int i = 0; i < patientIds.length; ++i) {
				try {
					patientIds[i] = new NormalizeDomain(seg.getMessage(), patientIds[i], log_message, getDeviceConfiguration()).execute();
				} catch (WrongDomainException wde) {
					// The error is located at the failing repetition (i + 1), component 4 of the
					// field, and is coded as an unknown key identifier.
					throw new HL7LogicException(wde, wde.getMessage(), seg.getName(), 1, field, i + 1, 4, 1,
							HL7Exception.UNKNOWN_KEY_IDENTIFIER);
				}
			}
			// Reached only when every identifier was normalized; a domain error leaves the segment
			// as it was.
			new SetPatientIDs(seg, patientIds, field).execute();
		}
	}
	
}

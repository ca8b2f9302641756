package com.lanbelor.adapter.config;

import com.lanbelor.adapter.mapping.mdmss.MdmToXdsMapCfg;
import com.lanbelor.adapter.validation.hl7.Hl7ValidationCfg;
import com.lanbelor.xds.codes.mapping.CodeMap;

/**
 * An HL7 forward: messages of the types (comma separated) arriving on the HL7 connection go to
 * the adapter, after the validator, the MDM-XDS mapping and the HL7 v2 code map.
 */
public class SpiritHl7Forward {

	private String hl7ForwardName;
	private final String hl7Connection, hl7MsgType;
	private final SpiritAdapter adapt;
	private final Hl7ValidationCfg validator;
	private final MdmToXdsMapCfg mdmXdsMapper;
	private final CodeMap hl7V2Mapping;

	public SpiritHl7Forward(String hl7ForwardName, String hl7Connection, String hl7MsgType, SpiritAdapter adapt,
			Hl7ValidationCfg validator, MdmToXdsMapCfg mdmXdsMapper, CodeMap hl7V2Mapping) {
		this.hl7ForwardName = hl7ForwardName;
		this.hl7Connection = hl7Connection;
		this.hl7MsgType = hl7MsgType;
		this.adapt = adapt;
		this.validator = validator;
		this.mdmXdsMapper = mdmXdsMapper;
		this.hl7V2Mapping = hl7V2Mapping;
	}

	public String getHl7ForwardName() { return hl7ForwardName; }
	public void setHl7ForwardName(String name) { this.hl7ForwardName = name; }
	public String getHl7Connection() { return hl7Connection; }
	public String getHl7MsgType() { return hl7MsgType; }
	public SpiritAdapter getAdapt() { return adapt; }
	public Hl7ValidationCfg getValidator() { return validator; }
	public MdmToXdsMapCfg getMdmXdsMapper() { return mdmXdsMapper; }
	public CodeMap getHl7V2Mapping() { return hl7V2Mapping; }
}

package com.melvitro.hl7.util.forwardQ;

/**
 * The query connection "findConnectionByCountry": the connection is chosen per message from the
 * country of the patient, so it has none of its own.
 */
public class SpiritHl7ConnectionCfgRegionMapper extends SpiritHL7ConnectionCfg {
}

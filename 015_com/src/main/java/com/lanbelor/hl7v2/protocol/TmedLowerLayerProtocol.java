package com.lanbelor.hl7v2.protocol;

import ca.uhn.hl7v2.llp.MinLowerLayerProtocol;

/**
 * The lower layer protocol of the product's HL7 connections: MLLP.
 */
public class TmedLowerLayerProtocol extends MinLowerLayerProtocol {
}

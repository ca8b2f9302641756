package com.lanbelor.hl7v3.ws.interfaces;

/**
 * An HL7 v3 message type: what the v2/v3 mappers produce and read.
 */
public interface Message {
}

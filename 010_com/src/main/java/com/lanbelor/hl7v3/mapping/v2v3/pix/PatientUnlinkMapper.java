package com.lanbelor.hl7v3.mapping.v2v3.pix;

/**
 * Maps a v2 unlink (two PIDs) as a link is mapped; the reason (the v2 event A37) tells them apart.
 */
public class PatientUnlinkMapper extends PatientLinkMapper {
}

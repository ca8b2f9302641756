package com.lanbelor.hl7v3.mapping.v2v3.pix;

/**
 * Maps a v2 change of patient identifier (PID-3 the new, MRG-1 the old identifier) as a merge is
 * mapped; the reason (the v2 event, e.g. A47) tells them apart.
 */
public class ChangePatientIDMapper extends DuplicatesResolvedMapper {
}

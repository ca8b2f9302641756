package com.lanbelor.dicom.service.cfg;

import org.dcm4che.dict.UIDs;

/**
 * A service an AE provides, by name ("StgCmt" for storage commitment, "Verification" for C-ECHO),
 * with the transfer syntaxes it accepts (null for explicit and implicit VR little endian).
 */
public class DcmScpServiceCfg
{
	private String service_name;
	private String[] transfer_syntaxes;

	public DcmScpServiceCfg(String service_name, String[] transfer_syntaxes)
	{
		this.service_name = service_name;
		this.transfer_syntaxes = transfer_syntaxes;
	}

	public String getServiceName()
	{
		return service_name;
	}

	public String getSopClassUID()
	{
		if ("StgCmt".equals(service_name))
			return UIDs.StorageCommitmentPushModel;
		if ("Verification".equals(service_name))
			return UIDs.Verification;
		throw new IllegalArgumentException("unknown DICOM service " + service_name);
	}

	public String[] getTransferSyntaxUIDs()
	{
		if (transfer_syntaxes == null)
			return new String[] {UIDs.ExplicitVRLittleEndian, UIDs.ImplicitVRLittleEndian};
		return transfer_syntaxes;
	}
}

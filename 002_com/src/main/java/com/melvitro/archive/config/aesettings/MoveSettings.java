/*
 * Holds move defaults that a MoveConfig entry can override. For the transfer syntax order, the
 * decompress syntax and the pending response flag, setMoveSettings keeps the default when the
 * entry leaves the value unset; every other field is copied from the entry.
 */
package com.melvitro.archive.config.aesettings;

import com.lanbelor.configuration.dataobjects.ConfigEntry;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Move settings of a called AE (node AeSettings/MoveConfig): the transfer syntaxes proposed to a
 * move destination, in order of preference, and how the sub-operations are reported.
 */
public class MoveSettings {

	private String moveConfigName = "default";
	/**
	 * Explicit VR little endian first, then implicit VR little endian; a non-empty TsxOrder
	 * replaces the whole list.
	 */
	private ArrayList tsxOrder = new ArrayList(Arrays.asList("1.2.840.10008.1.2.1", "1.2.840.10008.1.2"));
	private boolean useOnlyOnePcForOneSopClass;
	private String preferedDecompressTsx = "1.2.840.10008.1.2.1";
	private boolean allowLossyDecompress;
	private boolean sendPendingMoveRSP = true;

	public void setMoveSettings(ConfigEntry entry) {
		// Unlike the optional values below, the name is copied even when the entry does not set
		// it.
		moveConfigName = entry.getStringValue("MoveConfigName");
		String[] tsx = entry.getMultiValue("TsxOrder");
		if (tsx != null && tsx.length > 0)
			tsxOrder = new ArrayList(Arrays.asList(tsx));
		// This boolean and AllowLossyDecompress are taken from every entry, whether or not the
		// entry sets them.
		useOnlyOnePcForOneSopClass = entry.getBooleanValue("UseOnlyOnePcForOneSopClass");
		if (entry.getStringValue("PreferedDecompressTsx") != null)
			preferedDecompressTsx = entry.getStringValue("PreferedDecompressTsx");
		allowLossyDecompress = entry.getBooleanValue("AllowLossyDecompress");
		// Presence is tested through the string value, so only an entry that actually sets
		// SendPendingMoveRSP can turn off the default true.
		if (entry.getStringValue("SendPendingMoveRSP") != null)
			sendPendingMoveRSP = entry.getBooleanValue("SendPendingMoveRSP");
	}

	public String getMoveConfigName() { return moveConfigName; }
	public ArrayList getTsxOrder() { return tsxOrder; }
	public boolean isUseOnlyOnePcForOneSopClass() { return useOnlyOnePcForOneSopClass; }
	public String getPreferedDecompressTsx() { return preferedDecompressTsx; }
	public boolean isAllowLossyDecompress() { return allowLossyDecompress; }
	public boolean isSendPendingMoveRSP() { return sendPendingMoveRSP; }
}

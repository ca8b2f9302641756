package com.melvitro.archive.config.compress;

import java.util.HashMap;

/**
 * The transfer syntax instances are kept in: a default one and one per SOP class.
 */
public class CompressRole {

	private final String compressRoleName;
	private final String defTsx;
	private final HashMap<String, String> tsxForSopClass = new HashMap<String, String>();

	public CompressRole(String compressRoleName, String defTsx) {
		this.compressRoleName = compressRoleName;
		this.defTsx = defTsx;
	}

	/** JPEG lossless, process 14 (selection value 1). */
	public static CompressRole createAll_14Lossless() { return new CompressRole("All_14Lossless", "1.2.840.10008.1.2.4.70"); }
	/** JPEG 2000 lossless. */
	public static CompressRole createAll_2000Lossless() { return new CompressRole("All_2000Lossless", "1.2.840.10008.1.2.4.90"); }
	/** Explicit VR little endian, uncompressed. */
	public static CompressRole createAll_Lossless() { return new CompressRole("All_Lossless", "1.2.840.10008.1.2.1"); }
	/** JPEG-LS lossless. */
	public static CompressRole createALL_LSLossless() { return new CompressRole("ALL_LSLossless", "1.2.840.10008.1.2.4.80"); }

	public void setCompressTsxFor(String sopClass, String tsx) { tsxForSopClass.put(sopClass, tsx); }

	public String getCompressTsxFor(String sopClass) {
		String tsx = tsxForSopClass.get(sopClass);
		return tsx != null ? tsx : defTsx;
	}

	public String getCompressRoleName() { return compressRoleName; }
}

package com.melvitro.archive.util;

import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;

/**
 * Finds the patient id domain (universal ID of code map IDDomain) of a received object: by the
 * issuer of its patient ID (a universal ID of IDDomain, or the name space given there as
 * classification) or by the domain that code map AETDomain gives the calling or the called AE
 * (AETDomain.AET=universal ID), in the order given.
 */
public class DomFindUtil {

	public static String findDomain(String called, String calling, String issuer, String[] ordering, ArchiveLogMessage log)
			throws Exception {
		GlobalCodeMapper mapper = GlobalCodeMapper.getCodeMapper();
		CodeMap aetDomain = mapper.getCodeMap("AETDomain");
		for (String by : ordering) {
			String domain = null;
			if (by.equals("ISSUER") && issuer != null) {
				if (mapper.getIDDomain(issuer) != null)
					domain = issuer;
				else if (mapper.getIDDomainCodeMap() != null)
					for (Object o : mapper.getIDDomainCodeMap().values())
						if (issuer.equals(((CodeItem) o).getClassification()))
							domain = ((CodeItem) o).getCode();
			} else if (aetDomain != null && by.equals("CALLING") && calling != null)
				domain = aetDomain.getCIValue(calling, null);
			else if (aetDomain != null && by.equals("CALLED") && called != null)
				domain = aetDomain.getCIValue(called, null);
			if (domain != null) {
				log.addInfo("DomFindUtil domain " + domain + " by " + by);
				return domain;
			}
		}
		return null;
	}
}

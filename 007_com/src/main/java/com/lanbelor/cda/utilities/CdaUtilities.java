package com.lanbelor.cda.utilities;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.bppc.data.BPPCPolicy;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.ehr.base.tool.EhrBaseCodeSystemTool;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;
import com.lanbelor.xds.util.OIDFactory;

/**
 * Helpers of the CDA document builders.
 */
public class CdaUtilities {

	/**
	 * Gives the policy the code system when it has none of its own.
	 */
	public static void setPolicyCodeSystem(BPPCPolicy objPolicy, String strCodeSystem, String strCodeSystemName) {
		if( objPolicy.getCodeSystem() == null || objPolicy.getCodeSystem().equals("") ) {
			objPolicy.setCodeSystem(strCodeSystem);
			objPolicy.setCodeSystemName(strCodeSystemName);
		}
	}

	/**
	 * @return the code of the value set (code system XdsCodes) in the language as concept descriptor
	 * @throws Exception when the value set does not hold the code
	 */
	public static ConceptDescriptor createConceptDescriptor(SchemeSetDefinition objSchemeSet, String strLanguage, String strCode) throws Exception {
		Code objCode = EhrBaseCodeSystemTool.getCode(CodeSystemDef.XdsCodes, objSchemeSet, strLanguage, strCode);
		if( objCode == null )
			throw new Exception("No value found for code '" + strCode + "' in SchemeSet '" + objSchemeSet + "'.");
		return new ConceptDescriptor(objCode.getCode(), objCode.getDisplay(), objCode.getCodingScheme(), objSchemeSet.toString());
	}

	/**
	 * @return a new unique OID
	 */
	public static String generateOID() {
		return OIDFactory.getInstance().newOID();
	}
}

/*
 * Lists the practice setting codes of the XdsCodes code system for a Flash client. getCategory
 * reads selectedLanguage from the incoming object and loads the PracticeSettingCode scheme set in
 * that language. It turns each child code into a display/code pair, then wraps the pairs in a
 * ConfigurationDTO translated to an ActionScript object.
 */
package com.melvitro.user;

import com.carbonfive.flash.ASTranslator;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.model.IteratorCOB;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.valueset.model.access.SchemeSetAccess;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSet;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;
import com.lanbelor.valueset.model.interfaces.SchemeSetSystem;
import com.melvitro.applicationconfig.ConfigurationDTO;

import flashgateway.io.ASObject;

import java.util.ArrayList;
import java.util.List;

public class BusinessCategoryService {

	public ASObject getCategory(ASObject aso) throws Exception  {
		String selectedLanguage						= (String)aso.get("selectedLanguage");
		List<String[]> labeledValues				= new ArrayList<String[]>();
		
		try	{
			SchemeSetAccess access					= new SchemeSetAccess(CodeSystemDef.XdsCodes, selectedLanguage);
			SchemeSet schemeSet						= ((SchemeSetSystem)access.cs()).schemeSetNN(SchemeSetDefinition.PracticeSettingCode);
			
			// A missing scheme set yields null rather than an empty list.
			if (schemeSet == null) {
				System.out.println("No XdsCodes.PracticeSettingCode SchemeSet found!");
				
				return null;
			}
			IteratorCOB it							= new IteratorCOBImpl(schemeSet.getChilds());
			
			while (it.hasNext()) {
				Code code							= (Code)it.next();
				// The display text comes first as the label and the code second as the value.
				String[] labeledValue				= { code.getDisplay(), code.getCode() };
				
				labeledValues.add(labeledValue);
			}
		} catch (Exception e) {
			// Failures are printed and rethrown unchanged to the caller.
			e.printStackTrace();
			throw e;
		}
		
		return (ASObject) new ASTranslator().toActionScript(new ConfigurationDTO(labeledValues.toArray(new String[0][])));
	}
	
}

/*
 * Rewrites patient client DTOs in place so that coded values become display text. Each value slot
 * of a patient is passed by position to _mapDtoValuePat, and its result overwrites that slot. That
 * method looks codes up through EhrBaseCodeSystemTool in the gender, marital status, nationality,
 * spoken language, country, municipality, city, race and religion schemes, formats Date values,
 * and leaves other values unchanged. Next, each PID's assigning-authority ID is replaced by its
 * domain's display name. Lookups that fail are logged as warnings and keep the original value.
 */
package com.lanbelor.ehr.base.mapper;

import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSet;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;
import com.melvitro.cldto.base.SpiritDto;
import com.melvitro.cldto.base.creator.DtoGroupCreatorFacCl;
import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoGroupInfoFac;
import com.melvitro.cldto.base.shared.DtoInfo;
import com.melvitro.cldtoehr.creator.DtoCreatorFacClEHR;
import com.melvitro.cldtoehr.pat.EhrDomainClientDto;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtoehr.shared.DtoInfoFacEHR;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class EhrHumReadValueMapper {

	private static final Logger logger = Logger.getLogger(EhrHumReadValueMapper.class.getName());

	/**
	 * Default patterns; the four-argument constructor replaces both.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat sdtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Language passed to most code lookups; it stays null with the no-argument constructor.
	 */
	private String language;

	private String appName;
	
	
	public EhrHumReadValueMapper() {
		
	}
	
	
	/**
	 * 
	 * 
	 * @param dateFormat
	 * @param dateTtimeFormat
	 * @param language
	 * @param appName
	 */
	public EhrHumReadValueMapper(String dateFormat, String dateTtimeFormat, String language, String appName) {
		// The patterns go straight to SimpleDateFormat, so an invalid one throws
		// IllegalArgumentException here.
		this.sdf = new SimpleDateFormat(dateFormat);
		this.sdtf = new SimpleDateFormat(dateTtimeFormat);
		this.language = language;
		this.appName = appName;
	}

	
	/**
	 * 
	 * 
	 * @param dtos
	 * @return
	 * @throws Exception 
	 */
	public ArrayList<EhrPatientClientDto> map2HumReadValues(ArrayList<EhrPatientClientDto> dtos) throws Exception {
		
		// A null or empty list is returned as is; otherwise the same list comes back with each
		// element changed in place.
		if (dtos != null && dtos.size() > 0) {
			for (EhrPatientClientDto pat : dtos) {
				map2HumReadValues(pat);
			}
		}
		
		return dtos;
	}
	
	
	/**
	 * 
	 * 
	 * @param dto
	 * @return
	 * @throws Exception 
	 */
	public EhrPatientClientDto map2HumReadValues(EhrPatientClientDto dto) throws Exception {
		
		if (dto == null) {
			return null;
		}
		
		// Patient
		Object[] patValues = dto.getValues();
		DTOFieldDef[] fields = _getDtoFields(dto);
		// Every slot is written back, including ones with no matching rule, because
		// _mapDtoValuePat then returns the input unchanged; fields[i] only names the slot in the
		// debug line.
		for (int i = 0; i < patValues.length; i++) {
			Object val = patValues[i];
			Object val_hum = null;
			val_hum = _mapDtoValuePat(dto, val, i);
			// overwrite values for this field!!
			logger.debug("map2HumReadValues: [" + fields[i].getName() + "] " + val + " -> " + val_hum);
			dto.setValue(i, val_hum);
		}

		// PIXE
		ArrayList<EhrPIDClientDto> pixe = dto.getPid();
		if (pixe != null && pixe.size() > 0) {
			Iterator<EhrPIDClientDto> pixIti = pixe.iterator();
			while (pixIti.hasNext()) {
				EhrPIDClientDto pix = pixIti.next();
				if (pix != null) {
					EhrDomainClientDto dom = pix.getDomain();
					if (dom != null) {
						String domId = dom.getAuthUniversalID();
						String domId_Hum = (String )_mapDtoValuePix(pix, "authUniversalID");
						// Slot 1 of the domain DTO receives the display name, which
						// _mapDtoValuePix derives by re-reading the same authority ID from this
						// PID.
						dom.setValue(1, domId_Hum);
						logger.debug("map2HumReadValues: [authUniversalID] " + domId + " -> " + domId_Hum);
					} else {
						logger.debug("map2HumReadValues: no EhrDomainClientDto found");
					}
				} else {
					logger.debug("map2HumReadValues: found EhrPidClientDto is NULL");
				}
			}
		} else {
			logger.debug("map2HumReadValues: no EhrPidClientDtos found");
		}
		
		return dto;
	}

	
	/**
	 * 
	 * @param dto
	 * @param value
	 * @param index
	 * @return
	 * @throws Exception 
	 */
	private Object _mapDtoValuePat(EhrPatientClientDto dto, Object value, int index) throws Exception {
		
		// Fetched on every call; a null result switches both nationality-coded slots (43 and 41)
		// to the Countries code system.
		SchemeSet sS_NatCodes = com.lanbelor.ehr.base.tool.EhrBaseCodeSystemTool.getSchemeSet(
				CodeSystemDef.PatientDemographics,
				SchemeSetDefinition.Nationality,
				null
		); // flag = "use country codes instead"
		
		// Index 21 uses the Gender scheme; a code with no entry (null item) or a failed lookup,
		// such as a non-String value failing the cast, keeps the raw value.
		if (index == 21 && value != null) {
			try {
				Code item = com.lanbelor.ehr.base.tool.EhrBaseCodeSystemTool.getCode(
						CodeSystemDef.PatientDemographics,
						SchemeSetDefinition.Gender,
						language,
						(String )value
				);
				return item == null ? value : item.getDisplay();
			} catch (Exception e) {
				logger.warn("_mapDtoValuePat: " + e.getMessage());
				return value;
			}
		} else if (index == 32) {
			// Marital status is looked up with a null language, unlike the other coded slots.
			if (value != null) {
				try {
					Code item = com.lanbelor.ehr.base.tool.EhrBaseCodeSystemTool.getCode(
							CodeSystemDef.PatientDemographics,
							SchemeSetDefinition.MaritalStatus,
							null,
							(String )value
					);
					return item == null ? value : item.getDisplay();
				} catch (Exception e) {
					logger.warn("_mapDtoValuePat: " + e.getMessage());
					return value;
				}
			} else {
				return value;
			}
		} else {
			// Dates are checked before any other index, so a Date in any slot other than 21 and 32
			// is formatted: slot 46 with the date-time pattern, others with the date-only one
			// (yyyy-MM-dd by default).
			if (value instanceof Date) {
				if (index == 46) {
					value = sdtf.format(((Date )value));
				} else {
					value = sdf.format(((Date )value));
				}
			} else if (index == 43) { // country of nationality
				if (value == null) {
					return value;
				}
				try {
					if (sS_NatCodes == null) { // flag = "use country codes instead"
						return
								com.lanbelor.ehr.base.tool.EhrBaseCodeSystemTool.getCode(
										CodeSystemDef.GeoAdminUnits,
										SchemeSetDefinition.Countries,
										language,
										(String )value
								).getDisplay();
					} else {
						return
								com.lanbelor.ehr.base.tool.EhrBaseCodeSystemTool.getCode(
										CodeSystemDef.PatientDemographics,
										SchemeSetDefinition.Nationality,
										language,
										(String )value
								).getDisplay();
					}
				} catch (Exception e) {
					logger.warn("_mapDtoValuePat: " + e.getMessage());
					return value;
				}
			} else if (index == 41) {
				if (value == null) {
					return value;
				}
				try {
					if (sS_NatCodes == null) { // flag = "use country codes instead"
						return com.lanbelor.ehr.base.tool.EhrBaseCodeSystemTool.getCode(
										CodeSystemDef.GeoAdminUnits,
										SchemeSetDefinition.Countries,
										language,
										(String )value
								).getDisplay();
					} else {
						return
								com.lanbelor.ehr.base.tool.EhrBaseCodeSystemTool.getCode(
										CodeSystemDef.PatientDemographics,
										SchemeSetDefinition.Nationality,
										language,
										(String )value
								).getDisplay();
					}
				} catch (Exception e) {
					logger.warn("_mapDtoValuePat: " + e.getMessage());
					return value;
				}
			} else if (index == 31) { // spoken language
				if (value == null) {
					return value;
				}
				try {
					return com.lanbelor.ehr.base.tool.EhrBaseCodeSystemTool.getCode(
							CodeSystemDef.PatientDemographics,
							SchemeSetDefinition.SpokenLanguage,
							language,
							(String )value
					).getDisplay();
				} catch (Exception e) {
					// A failed lookup here and in the branches below falls through to the final
					// return, which yields the unchanged value.
					logger.warn("_mapDtoValuePat: " + e.getMessage());
				}
			} else if (index == 28 || index == 54) { // country home or foreign
				if (value == null) {
					return value;
				}
				try {
					return com.lanbelor.ehr.base.tool.EhrBaseCodeSystemTool.getCode(
							CodeSystemDef.GeoAdminUnits,
							SchemeSetDefinition.Countries,
							language,
							(String )value
					).getDisplay();
				} catch (Exception e) {
					logger.warn("_mapDtoValuePat: " + e.getMessage());
				}
			} else if (index == 26 || index == 52) { // municipality
				if (value == null) {
					return value;
				}
				try {
					return com.lanbelor.ehr.base.tool.EhrBaseCodeSystemTool.getCode(
							CodeSystemDef.GeoAdminUnits,
							SchemeSetDefinition.Municipality,
							language,
							(String )value
					).getDisplay();
				} catch (Exception e) {
					logger.warn("_mapDtoValuePat: " + e.getMessage());
				}
			} else if (index ==  25) { // city
				if (value == null) {
					return value;
				}
				try {
					return com.lanbelor.ehr.base.tool.EhrBaseCodeSystemTool.getCode(
							CodeSystemDef.GeoAdminUnits,
							SchemeSetDefinition.Cities,
							language,
							(String )value
					).getDisplay();
				} catch (Exception e) {
					logger.warn("_mapDtoValuePat: " + e.getMessage());
				}
			} else if (index ==  23) { // race
				if (value == null) {
					return value;
				}
				try {
					return com.lanbelor.ehr.base.tool.EhrBaseCodeSystemTool.getCode(
							CodeSystemDef.PatientDemographics,
							SchemeSetDefinition.Race,
							language,
							(String )value
					).getDisplay();
				} catch (Exception e) {
					logger.warn("_mapDtoValuePat: " + e.getMessage());
				}
			} else if (index ==  33) { // religious affiliation
				if (value == null) {
					return value;
				}
				try {
					return com.lanbelor.ehr.base.tool.EhrBaseCodeSystemTool.getCode(
							CodeSystemDef.PatientDemographics,
							SchemeSetDefinition.Religion,
							language,
							(String )value
					).getDisplay();
				} catch (Exception e) {
					logger.warn("_mapDtoValuePat: " + e.getMessage());
				}
			}
		}
		
		// Reached for slots with no rule, formatted dates and failed lookups in the later
		// branches.
		return value;
	}
	
	
	/**
	 * 
	 * 
	 * @param dto
	 * @param key
	 * @return
	 * @throws Exception 
	 */
	private Object _mapDtoValuePix(EhrPIDClientDto dto, String key) throws Exception {

		// Only this key is used by map2HumReadValues: the domain is resolved by its authority ID,
		// and the raw ID is returned when no domain is found.
		if (key.equals("authUniversalID")) {
			String idDomainCode = dto.getDomain().getAuthUniversalID();
			Domain domain =		  com.lanbelor.ehr.base.tool.EhrBaseCodeSystemTool.getDomain(idDomainCode);
			return domain == null ?  idDomainCode : domain.display();
		}
		if (key.equals("AuthType")) {
			return dto.getDomain().getAuthUniversalIDType();
		}
		if (key.equals("nameSpace")) {
			String nameSpace = dto.getDomain().getAuthNamespaceID();
			if (nameSpace == null || nameSpace.length() <= 0) {
				return nameSpace;
			}
			return nameSpace;
		}
		
		// Unknown keys yield null.
		return null;
	}

	

	/**
	 * 
	 * 
	 * @param dto
	 * @return
	 * @throws Exception 
	 */
	private DTOFieldDef[] _getDtoFields(SpiritDto dto) throws Exception {
		
		// The definitions come from the DTO's group and dictionary indexes.
		DtoInfo info = DtoGroupInfoFac.getInfoFac(dto.getDtoGroupIndex()).getDtoInfo(dto.getDtoDictIndex());
		return info.getFields();
		
	}
	

	/**
	 * Manual check: registers the EHR DTO factories, fills a patient with sample codes, and prints
	 * it before and after mapping with the default patterns and a null language.
	 */
	public static void main(String[] args) throws Exception {
	
		try {
			// A registration failure is printed, and the run still goes on to the mapping.
			DtoInfoFacEHR.getInstance();
			DtoGroupCreatorFacCl.registerDtoGroupCreatorFac(new DtoCreatorFacClEHR());
	 	} catch (Exception e) {
			e.printStackTrace();
		}
		
		EhrPatientClientDto pat = new EhrPatientClientDto();
		pat.setState("ALM_03");
		pat.setCity("ALC_001");
		pat.setNationality("ARG");
		pat.setCitizenship("ASM");
		pat.setCountry("BLR");
		
		System.out.println("#ZK# EhrHumReadValueMapper.main: before\n" + pat);
		new EhrHumReadValueMapper().map2HumReadValues(pat);
		System.out.println("#ZK# EhrHumReadValueMapper.main: after\n" + pat);
		
	}
	
}

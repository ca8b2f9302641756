/*
 * Gives every fetched patient that lacks one a new patient ID of type "RRI" in an XDS identity
 * domain. The constructor does all the work: it takes the service configuration name as the XDS
 * domain's universal ID, caches every identity domain under the key "universalID_namespace", and
 * then streams patients with their PIX entries and domains. Each patient's local "PI" domain is
 * mapped to a namespace through its GlobalCodeMapper classification, and the XDS domain for that
 * namespace is taken from the cache or inserted into it. Failures for single patients are counted
 * and do not stop the loop; after the connection is removed, a nonzero count is thrown as one
 * exception.
 */
package com.melvitro.forward.send.patch;

import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.IdentityDomainDtoHandle;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixDtoHandle;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.dto.pix.PixPatientDtoHandle;
import com.melvitro.forward.main.ForwardObj;
import com.melvitro.util.Hl7PatIDCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class AddXdsIDToAllPats {
	private String xdsDomStr = "XdsDomain";
	/**
	 * Maps "universalID_namespace" to its domain. For example, universal ID "XdsDomain" with
	 * namespace "NS1" is stored as "XdsDomain_NS1".
	 */
	private HashMap allDomain = new HashMap();
	private ArchiveLogMessage log = null;
	public AddXdsIDToAllPats(ForwardObj obj) throws Exception{
		int errors = 0;
		DtoConnect connect = new DtoConnect();
		try{
			// The XDS domain's universal ID comes from the service configuration name, which
			// replaces the default above.
			this.xdsDomStr =obj.getDto().getServiceCfgName();
			this.log = obj.getLog();
			log.addInfo("AddXdsIDToAllPats usedXdsDomain :" + xdsDomStr);
			connect.create(2);
			loadDomains(connect);
			DtoSqlFetcher fetcher = new DtoSqlFetcher(connect, createFilter());
			int cnt = 0;
			int xdsIdsFound = 0;
			int addIds = 0;
			PixPatientDto dto;
			while((dto = (PixPatientDto)fetcher.next())!=null){
				cnt++;
				try{
					// false means the patient already had an RRI ID, so that patient is counted as
					// found rather than added.
					boolean idAdded = handleOnePat(dto, cnt);
					if(idAdded == false){
						xdsIdsFound++;
						continue;
					}
					addIds++;
				}
				catch(Exception e){
					errors++;
					log.addError("ERROR : AddXdsIDToAllPats handle Pat :" + cnt + ", " + dto.getFamilyName()+" / " + dto.getGivenName()+ " / " + dto.getBirthdate() + " / " + dto.getSex() +" / " + dto.getPk(), e);
				}
			}
			
			log.addInfo("AddXdsIDToAllPats CNT done :" + cnt 
					+ ", xdsIdsFound :" + xdsIdsFound
					+ ", addIds :" + addIds
					+ ", errors :" + errors);
		}
		finally{
			// A throw from this finally block replaces any exception already propagating from the
			// try.
			connect.remove();
			if(errors > 0){
				throw new Exception("AddXdsIDToAllPats errors found :" + errors);
			}
		}
	}
	
	private Filter createFilter() throws Exception{
		Filter f = new Filter();
		// The fetch stops after at most 5,000,000 JDBC rows.
		f.setStopJdbcRow(5000000);
		log.addInfo("AddXdsIDToAllPats createFilter setStopJdbcRow to :" + f.getStopJdbcRow());
		PixPatientDtoHandle patHandle = new PixPatientDtoHandle();
		PixDtoHandle pixHandle = new PixDtoHandle();
		// restrict the patient fields returned by the fetch
		patHandle.addToTmpReturnFields(2);
		patHandle.addToTmpReturnFields(3);
		patHandle.addToTmpReturnFields(21);
		patHandle.addToTmpReturnFields(22);

		// Patient, PIX and identity domain are fetched together, so handleOnePat can read each
		// patient's PIX entries and their domains.
		f.createFetchResultAndRelation(patHandle);
		f.createFetchResultAndRelation(pixHandle);
		f.createFetchResultAndRelation(new IdentityDomainDtoHandle());
		
		return f;
	}
	
	private boolean handleOnePat(PixPatientDto dto, int cnt) throws Exception{
		// This connection is separate from the streaming one and is removed on every exit path.
		DtoConnect connect = new DtoConnect();
		try{
			connect.create();
			log.addInfo("AddXdsIDToAllPats ### handleOnePat ### :" + cnt + ", " + dto.getFamilyName()+" / " + dto.getGivenName()+ " / " + dto.getBirthdate() + " / " + dto.getSex() +" / " + dto.getPk());
			// check if already has a xds id and find lokal domain....
			ArrayList listPix = dto.getPix();
			PixDto localPix = null;
			// An RRI entry returns false at once, even if a PI entry was already seen. A second PI
			// entry throws, and no PI entry throws after the loop.
			for(int i=0;i<listPix.size();i++){
				if("RRI".equals(((PixDto)listPix.get(i)).getPatientIDType())){
					log.addInfo("!!!!!!! found RRI PIX ... return... !!!!!!!");
					return false;
				}
				if("PI".equals(((PixDto)listPix.get(i)).getPatientIDType())){
					if(localPix != null){
						throw new Exception("more than one local PI found ??? :" + localPix + " / " + listPix.get(i));
					}
					localPix = (PixDto)listPix.get(i);
				}
			}
			if(localPix == null){
				throw new Exception("lokalDomain not found ??? serach for patIDType 'PI' ???");
			}
			
			log.addInfo("AddXdsIDToAllPats found lokalDomain"
					+ " AUID: " + localPix.getIdentityDom().getAuthUniversalID()
					+ ", PK: " + localPix.getIdentityDom().getPk()
					+ ", PID: " + localPix.getPatientID()
					+ ", PID.PK: " + localPix.getPk());
			
			String nameSpaceForXdsID = getMappedNameSpaceFromLocalPatID(localPix.getIdentityDom().getAuthUniversalID());
			PixDto xdsPix = new PixDto();
			// The new patient ID is generated with the prefix "AXI.".
			xdsPix.setPatientID(Hl7PatIDCreator.createNewPatID("AXI."));
			xdsPix.setPatientPK(dto.getPk());
			xdsPix.setPatientIDType("RRI");
			xdsPix.setPatientPK(dto.getPk());
			// This may insert a new domain row through this patient's connection.
			IdentityDomainDto xdsDomain = getXdsDomain(connect,nameSpaceForXdsID);
			xdsPix.setDomainID(xdsDomain.getPk());
			log.addInfo("AddXdsIDToAllPats addID"
					+ " AUID: " + xdsDomain.getAuthUniversalID()
					+ ", NS: " + xdsDomain.getAuthNamespaceID()
					+ ", PK: " + xdsPix.getDomainID()
					+ ", PID: " + xdsPix.getPatientID()
					+ ", PID.PK: " + xdsPix.getPk());
				
			Vector v = new Vector();				
			v.add(new PixDtoHandle());

			connect.insertAndReturn(xdsPix, v);
			log.addInfo("AddXdsIDToAllPats inserted PK: " + xdsPix.getPk());
			return true;
			
		}
		finally{
			connect.remove();
		}		
	}
	/**
	 * A missing code item or a missing classification throws, which counts as an error for the
	 * patient being handled.
	 */
	private String getMappedNameSpaceFromLocalPatID(String domID) throws Exception {
	    CodeItem codeItem = GlobalCodeMapper.getCodeMapper().getIDDomain(domID);
	    if (codeItem == null) {
	      throw new Exception("CodeItem for DomID '" + domID + "' is null (in IDDomainCodes)");
	    }
	    if (codeItem.getClassification() == null) {
	      throw new Exception("CodeItem Classification for DomID '" + domID + "' is null (in IDDomainCodes.Classification)");
	    }
	    return codeItem.getClassification();
	  
	}
	/**
	 * The key matches addDomain's format because the XDS domain's universal ID is xdsDomStr. On a
	 * miss, the inserted domain (type "ISO") is cached so later patients reuse it.
	 */
	private IdentityDomainDto getXdsDomain(DtoConnect connect, String ns) throws Exception {
		IdentityDomainDto xdsDom = (IdentityDomainDto) allDomain.get(xdsDomStr + "_" +  ns);
		if (xdsDom == null) {
			xdsDom = new IdentityDomainDto();
			xdsDom.setAuthUniversalID(xdsDomStr);
			xdsDom.setAuthNamespaceID(ns);
			xdsDom.setAuthUniversalIDType("ISO");
			Vector vec = new Vector();
			vec.addElement(new IdentityDomainDtoHandle());
			log.addInfo("add Domain to DB :" + xdsDom);
			xdsDom = (IdentityDomainDto) connect.insertAndReturn(xdsDom, vec);
			addDomain(xdsDom);
		}
		return xdsDom;
	}

	  private void loadDomains(DtoConnect connect) throws Exception {
		
			Filter f = new Filter();
			
			f.createFetchResultAndRelation(new IdentityDomainDtoHandle());
			ArrayList listDoms = new DtoSqlFetcher(connect,f).all();
			for(int i=0;i<listDoms.size();i++){
				IdentityDomainDto dto = (IdentityDomainDto)listDoms.get(i);
				addDomain(dto);
			}
		
	  }
	  /**
	   * A duplicate XDS key throws; during loadDomains this aborts the constructor before any
	   * patient is handled. A duplicate local key is only logged, and the later domain replaces
	   * the earlier one in the map.
	   */
	  private void addDomain(IdentityDomainDto dto) throws Exception{
		  String domainID = dto.getAuthUniversalID()+ "_" + dto.getAuthNamespaceID();
		  boolean containsDom = allDomain.containsKey(domainID);
		  if(containsDom && xdsDomStr.equals(dto.getAuthUniversalID())){
			  throw new Exception("ERROR: more than one ( X D S ) domain for ID found :" + domainID + " " + dto + " " + allDomain.get(domainID));
		  }
		  if(containsDom){
			  log.addError("ERROR: more than one ( L O C A L ) domain for ID found :" + domainID + " " + dto + " " + allDomain.get(domainID));
		  }
		  allDomain.put(domainID, dto);
		  log.addInfo("added Domain :" + domainID);
	  }
}

/*
 * Forwards the DICOM instances of one series to a receiver over HTTP POST requests instead of a
 * DICOM network association. It can also send a metadata XML tree first and record the result as a
 * file location in the local database. openForwardAssociation must run first: it posts a negotiate
 * request and stores the receiver's answer in fields that sendCStoreOrder and its helpers read,
 * namely the store, metadata and retrieve URLs, the file location type and the metadata export
 * flags. sendCStoreOrder then loads the study/series/instance tree from the database when metadata
 * or file location handling is wanted, posts the metadata, streams each instance file with an MD5
 * digest checked against the receiver's reply, and finally writes the file location into the tree.
 * A generated association ID and a series path returned by the receiver are carried through every
 * request of one order.
 */
package com.melvitro.forward.send;

import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.network.JallaTroSettings;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.mandantimpl.BaseMandantImpl;
import com.melvitro.cldto.base.shared.DtoInfo;
import com.melvitro.cldto.base.xml.Dto2Xml;
import com.melvitro.cldtoarchive.shared.DtoInfoFacArchive;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.forward.XmlUtil;
import com.melvitro.forward.main.ForwardGroupHandle;
import com.melvitro.forward.main.ForwardObj;
import com.melvitro.forward.main.ForwardOrderInfo;
import com.melvitro.util.flreadwrite.FLReader;

import config.AEData;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.stream.ImageInputStream;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.DcmParser;
import org.dcm4che.data.DcmParserFactory;
import org.dcm4che.data.FileFormat;
import org.dcm4che.dict.Tags;
import org.dcm4che.net.ActiveAssociation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Takes the place of a DICOM C-STORE sender; all state from the latest negotiation is kept in
 * instance fields, which later calls for the same receiver rely on.
 */
public class HttpCStoreOrderSender extends CStoreOrderSend{

	/**
	 * Endpoints from the negotiate reply; each is null when the reply leaves the attribute empty
	 * or absent, and a null URL disables the matching step in sendCStoreOrder.
	 */
	private String                 dicomStoreUrl=null;
	private String                 metadataStoreUrl=null;
	/**
	 * A fresh ID is generated on each openForwardAssociation and added to the negotiate, metadata
	 * and store requests so the receiver can group them.
	 */
	private String					assocID=null;
	private String                 negotiateUrl=null;
	private String                   retrieveUrl=null;
	/**
	 * Receiver-side series identifier, reset on negotiate. It is taken from an existing HTTP file
	 * location, replaced by the metadata reply and by any non-empty seriesPath in a store reply,
	 * and sent with later store requests.
	 */
	private String                    seriesPath=null;
	private JallaTroSettings connectSettings=null;
	/**
	 * True when a metadata URL or a file location type was negotiated, because both need the
	 * database tree loaded before anything is sent.
	 */
	private boolean                    loadDBtree=false;
	/**
	 * Metadata XML export options; each becomes true only when the negotiate reply carries the
	 * matching attribute with the text "true" in any case.
	 */
	private boolean    md_useMinumumDataModel=false;
	private boolean             md_useQualifiedElementName=false;
	private boolean                  md_useTextContent=false;
	private boolean                  md_exportNullValues=false;
	private boolean                  md_valuesAsAttribute=false;
	/**
	 * Either null, "LTS" in any case, or exactly "DD"; non-null means successful instances are
	 * recorded under a file location in the database.
	 */
	private String               fileLocationType=null;
	/**
	 * Created anew at the start of each sendCStoreOrder; createDtoHandle resolves handles through
	 * it, so the filter for loadDBTree can only be built after that assignment.
	 */
	private DtoCreatorFacArchive     creatorFac=null;
	/**
	 * Static factories shared by all instances; getTsxFromFile uses them to parse file meta
	 * information.
	 */
	private static final DcmParserFactory parserFact=DcmParserFactory.getInstance();
	private static final DcmObjectFactory objFact=DcmObjectFactory.getInstance();


	public HttpCStoreOrderSender(ForwardOrderInfo forwardOrderInfo
			, ForwardGroupHandle orderGroup, ArchiveLogMessage log){
		super(forwardOrderInfo, orderGroup, log);
		log.fine("create new HttpCStoreOrderSender");
	}

	/**
	 * Negotiates with the receiver and stores the reply in fields, then returns null, since no
	 * DICOM association object exists here and each later request opens its own HTTP connection.
	 * It throws when the reply lacks a success status, names an unknown fileLocationType, or
	 * offers neither a store nor a metadata URL.
	 */
	@Override
	public ActiveAssociation openForwardAssociation(AEData receiverAE
			, JallaTroSettings connectSettings, ForwardObj obj,String calling) throws Exception {
		
		// Cleared so a series path from an earlier order cannot reach requests of this one.
		seriesPath=null;
		this.aeData=receiverAE;
		this.connectSettings=connectSettings;

		this.assocID=Utilities.generateGUID(this);
		//******************************************************************************************************************************************
		//* call negotiateRQ Method to inform the target receiver that this client wants to start a DicomStorePush and wants to nagotiate it
		//* the target receiver decides if this request is accepted and what urls to use for store images, metadata, start retrieve order, etc.
		//******************************************************************************************************************************************
		this.negotiateUrl=receiverAE.getHostName()+"?action=negotiateDicomStore&assocID="+URLEncoder.encode(this.assocID, "UTF-8")+"&calledAet="+URLEncoder.encode(receiverAE.getAet(), "UTF-8")+"&callingAet="+URLEncoder.encode(calling, "UTF-8");
		log.info("HttpCStoreOrderSender openForwardAssociation to :"+receiverAE.getAet()+":"+negotiateUrl);
		// The negotiate URL uses the receiver's host name field as its whole base, so that field
		// must hold scheme and path; every query value is URL-encoded as UTF-8.
		HttpURLConnection urlConn=(HttpURLConnection)new URL(negotiateUrl).openConnection();
		// Chunked streaming in 1 MiB (1048576-byte) chunks keeps the POST from being buffered in
		// memory; the same request timeout governs both connecting and reading.
		urlConn.setChunkedStreamingMode(1024*1024);
		urlConn.setConnectTimeout(connectSettings.getRqTimeout());
		urlConn.setReadTimeout(connectSettings.getRqTimeout());
		urlConn.setDoOutput(true);
		urlConn.setDoInput(true);
		urlConn.setRequestMethod("POST");
		urlConn.connect();

		//**********************************************************************
		//* get input stream and read response xml 
		//**********************************************************************
		InputStream in=urlConn.getInputStream();
		// The reply is read fully into memory before parsing, and the finally closes the stream
		// whether parsing or validation fails.
		try{
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			FileSystemUtil.copyInOut(in, out);
			Document doc=new XmlReader().read(out.toByteArray());
			Element rootElem=doc.getDocumentElement();
			if(log.shouldLogFine()){
				log.fine("negotiateDicomStore response :");
				log.fine(XmlUtil.elemToString(rootElem));
			}
			// checkRsp throws unless the status is "success", so nothing below runs on a refused
			// negotiation; no MD5 is expected for this action.
			checkRsp(rootElem, negotiateUrl, "negotiateDicomStore", null);
			//******************************************************************************************************************************************
			//* depending on the receiver the negotiate action calls returns one or more urls for the following actions :
			//*  a> dicomStoreUrl ... to sends (store) dicom images
			//*  b> metadataStoreUrl ... to send an xml tree file from DbTree and returns a seriesPath id to use in all other actions
			//*  c> retrieveUrl ... used as url of the new FileLocation
			//*
			//* also some model description paramaters which specify how the metadata xml is exported
			//******************************************************************************************************************************************
			this.dicomStoreUrl=CfgMapper.rplc(rootElem.getAttribute("dicomStoreUrl"));
			// DOM getAttribute returns an empty string for a missing attribute, so blank values
			// are turned into null, which the rest of the class reads as "not offered".
			if(dicomStoreUrl!=null&&dicomStoreUrl.trim().length()==0) dicomStoreUrl=null;
			this.metadataStoreUrl=CfgMapper.rplc(rootElem.getAttribute("metadataStoreUrl"));
			if(metadataStoreUrl!=null&&metadataStoreUrl.trim().length()==0) metadataStoreUrl=null;
			this.retrieveUrl=CfgMapper.rplc(rootElem.getAttribute("retrieveUrl"));
			if(retrieveUrl!=null&&retrieveUrl.trim().length()==0) retrieveUrl=null;
			this.fileLocationType=rootElem.getAttribute("fileLocationType");
			// "NOFL" in any case means the same as having no file location type.
			if(fileLocationType!=null&&(fileLocationType.trim().length()==0||fileLocationType.equalsIgnoreCase("NOFL"))) fileLocationType=null;
			// Accepted types are "LTS" in any case or "DD" exactly; for example "lts" passes while
			// "dd" throws.
			if(fileLocationType!=null&&(!fileLocationType.equalsIgnoreCase("LTS")&&!fileLocationType.equals("DD"))){
				throw new Exception("unknown fileLocationType '"+fileLocationType+"', use '"+"LTS"+"'"+"  or '"+"DD"+"'");
			}

			//**********************************************************************
			//* if metadata or FileLocation url found we need a db tree first
			//**********************************************************************
			loadDBtree=(metadataStoreUrl!=null||fileLocationType!=null);

			//**********************************************************************
			//* check TobDTO Attributes how to export metadata xml
			//**********************************************************************
			String useMinumumDataModelStr=rootElem.getAttribute("md_useMinumumDataModel");
			// Only a literal "true" in any case enables a flag; any other value or a missing
			// attribute resets it to false, so flags from an earlier negotiation never carry over.
			if(useMinumumDataModelStr!=null&&useMinumumDataModelStr.equalsIgnoreCase("true")) md_useMinumumDataModel=true;
			else md_useMinumumDataModel=false;

			String useQualifiedElementNameStr=rootElem.getAttribute("md_useQualifiedElementName");
			if(useQualifiedElementNameStr!=null&&useQualifiedElementNameStr.equalsIgnoreCase("true")) md_useQualifiedElementName=true;
			else md_useQualifiedElementName=false;

			String useTextContentStr=rootElem.getAttribute("md_useTextContent");
			if(useTextContentStr!=null&&useTextContentStr.equalsIgnoreCase("true")) md_useTextContent=true;
			else md_useTextContent=false;

			String exportNullValuesStr=rootElem.getAttribute("md_exportNullValues");
			if(exportNullValuesStr!=null&&exportNullValuesStr.equalsIgnoreCase("true")) md_exportNullValues=true;
			else md_exportNullValues=false;

			String valuesAsAttribute=rootElem.getAttribute("md_valuesAsAttribute");
			if(valuesAsAttribute!=null&&valuesAsAttribute.equalsIgnoreCase("true")) md_valuesAsAttribute=true;
			else md_valuesAsAttribute=false;

			log.info("HttpCStoreOrderSender - connected TO :"+negotiateUrl
					+"\n\t\t\tdicomStoreUrl :"+dicomStoreUrl
					+"\n\t\t\tmetadataStoreUrl :"+metadataStoreUrl
					+"\n\t\t\tretrieveUrl :"+retrieveUrl
					+",\n\t\t\tfileLocationType :"+fileLocationType
					+", loadDBtree :"+loadDBtree
					+", md_useMinumumDataModel :"+md_useMinumumDataModel
					+", md_useQualifiedElementName :"+md_useQualifiedElementName
					+", md_useTextContent :"+md_useTextContent
					+", md_exportNullValues :"+md_exportNullValues
					+", md_valuesAsAttribute :"+md_valuesAsAttribute
					);
			// At least one of the two upload URLs is required; a reply offering only a retrieve
			// URL is rejected, with the full response XML in the message.
			if(dicomStoreUrl==null&&metadataStoreUrl==null) throw new Exception("dicomStoreUrl==null&&metadataStoreUrl==null - unalbe to perfomr HttpDicomStore to :"+negotiateUrl+", negotiateDicomStore response :\n"+XmlUtil.elemToString(rootElem));
		}finally{
			in.close();
		}
		return null;
	}



	/**
	 * Sends one ForwardObj, meaning one series and its list of instance UIDs, to the negotiated
	 * receiver. Errors are not thrown: they are recorded on obj via addError and the method
	 * returns. On return the instance list holds only the UIDs that were not sent successfully,
	 * unless the list was left untouched because sending never started.
	 */
	@Override
	public void sendCStoreOrder(ForwardObj obj) {
		log.info("HttpCStoreOrderSender sendCStoreOrder to :"+this.aeData.getAet()+"/"+this.aeData.getHostName()+", loadDBtree :"+loadDBtree);
		// Must come before loadDBTree, because createFilter resolves DTO handles through this
		// factory.
		creatorFac=new DtoCreatorFacArchive();
		updateUsedFL();

		PatientDto dbTree=null;
		ArrayList<String> listInst=obj.getListInstances();
		SeriesDto sers=null;
		FileLocationDto flHttp=null;
		// The tree is loaded only when negotiation asked for metadata or a file location;
		// otherwise dbTree, sers and flHttp stay null.
		if(loadDBtree){
			try{
				//**********************************************************************
				//* load db tree for this study, series and instances
				//**********************************************************************
				dbTree=loadDBTree(obj.getDto().getStyUid(),obj.getDto().getSerUid(), listInst, obj);
				sers=getSeries(dbTree);
				flHttp=getFL(sers);
				// An existing HTTP file location for this receiver supplies the series path sent
				// with the following requests.
				if(flHttp!=null) this.seriesPath=flHttp.getPath();
			}catch(Exception e){
				obj.addError(e);
				return;
			}
		}
		//******************************************************************************************
		//* send metadata tree if url is available
		//******************************************************************************************
		if(metadataStoreUrl!=null){
			log.info("send metadata to metadataStoreUrl :"+metadataStoreUrl+", ");
			try{
				performMetadataStore(dbTree);
			}catch(Exception e){
				obj.addError(e);
				return;
			}
		}
		//******************************************************************************************
		//* send dicom instances if url is available
		//******************************************************************************************
		if(this.dicomStoreUrl==null){
			obj.addToInfoBuffer("HttpCStoreOrderSender skip dicomStore & FileLocation handling - dicomStoreUrl is NULL");
			return;
		}
		//**********************************************************************
		//* get the first passed FileLocation of this study and serUID
		//**********************************************************************
		FileLocationDto fl=null;
		
		try{
			// Source file locations are keyed by the study UID directly followed by the series
			// UID; only the first entry of the list is used to find the files.
			ArrayList fls=(ArrayList)forwardOrderInfo.getMapFileLocs().get(obj.getDto().getStyUid()+obj.getDto().getSerUid());
			if(fls!=null&&fls.size()>0) fl=(FileLocationDto)fls.get(0);
			if(fl==null) throw new Exception("no FileLocationDto found for sty_uid >"+obj.getDto().getStyUid()+"   serUID >"+obj.getDto().getSerUid());
		}catch(Exception e){
			obj.addError(e);
			return;
		}

		obj.addToInfoBuffer("HttpCStoreOrderSender start send Instances ... size >"+listInst.size());

		// Maps each instance UID to the class, syntax and digest that sendFile returned; it feeds
		// both updateFL and the list cleanup in the finally.
		HashMap<String, ImageInfo> successInstances=new HashMap<String, ImageInfo>();
		try{
			// The loop also ends when the order group is stopped, leaving the remaining instances
			// unsent but still in the list.
			for(int i=0;i<listInst.size() && !orderGroup.isStopped();i++){
				//**********************************************************************
				//* get instance uid for this order and send it
				//**********************************************************************
				String iuid=listInst.get(i).toString();
				try{
					if(log.shouldLogFine())log.fine("HttpCStoreOrderSender start send Instance ... iuid >"+iuid);
					ImageInfo inf=sendFile(obj, fl, iuid);
					successInstances.put(iuid, inf);
				}catch(Exception e){
					obj.addToInfoBuffer("HttpCStoreOrderSender send Instance failed  ... "+this.aeData);
					obj.addError(e);
					// The first failed instance ends the order, but the return still passes
					// through the finally below, so instances sent before it are recorded.
					return;
				}
			}

		}finally{
			try{
				// Runs on success, failure and stop alike: successful instances are written to the
				// database, then removed from the list so only failed or unsent UIDs remain. For
				// example, with 5 UIDs and the third failing, two are recorded and the list keeps
				// the third, fourth and fifth.
				if(successInstances.size()>0)	updateFL(successInstances,dbTree,sers,flHttp);
				// Equal counts mean every listed UID succeeded, so the list is cleared at once
				// instead of being reduced entry by entry.
				if(successInstances.size()==listInst.size()){
					log.finest("all isntances are success  - clear DB list");
					listInst.clear();
				}else{
					for(Iterator<String> it=successInstances.keySet().iterator();it.hasNext();){
						String id=it.next();
						ImageInfo iInfo=successInstances.get(id);
						log.finest("remove successInstance '"+iInfo.getInstID()+"' from DB list");
						listInst.remove(iInfo.getInstID());
					}
				}
			}catch(Exception e){
				// If updateFL throws, the list cleanup after it is skipped and the error is only
				// recorded.
				obj.addError(e);
			}
		}
	}

	/**
	 * Acts only when a file location type was negotiated. It adds or reuses the file location
	 * named "HTTP_" plus the receiver AE title on the series, tags each successful instance with
	 * it and its digest, drops instances that were not stored from the tree, and saves the tree.
	 * It throws when the series is missing or when the retrieve URL is absent or does not start
	 * with "http".
	 */
	private void updateFL(HashMap<String, ImageInfo> successInstances, PatientDto dbTree,SeriesDto sers,FileLocationDto fl) throws Exception{
		if(fileLocationType!=null){
			log.addInfo("HttpCStoreOrderSender start to updateFL for successInstances count :"+successInstances.size());
			if(sers==null) throw new Exception("unable to updateFL! 'fileLocationType' NOT null but 'dbTree' is null");
			if(retrieveUrl==null) throw new Exception("unable to updateFL! 'fileLocationType' NOT null but 'retrieveUrl' is NULL");
			if(!retrieveUrl.startsWith("http"))throw new Exception("unable to updateFL! retrieveUrl not starts with http");

			//**********************************************************************
			//* if no FileLocation record exists, add a new one
			//**********************************************************************
			Date date=Utilities.CreateActDateTime();
			// getFL searches for the same key, so a later order for the same receiver finds and
			// reuses the location added here.
			String flKey="HTTP_"+aeData.getAet();
			if(fl==null){
				log.info("HttpCStoreOrderSender updateFL - fl with name '"+flKey+"' not found, add new one");
				fl=new FileLocationDto();
				String url=retrieveUrl;
				// A retrieve URL without a query string gets "?action=dicomRetrieve" appended; one
				// that already has a query string is used unchanged. The result is stored as both
				// mount and URL.
				if(retrieveUrl.indexOf("?")==-1) url=url+"?action=dicomRetrieve";
				else url=retrieveUrl;
				fl.setMnt(url);
				fl.setFlName(flKey);
				fl.setDtype(fileLocationType);
				fl.setRetrieveAETitle(aeData.getAet());
				fl.setCreationDateTime(date);
				fl.setSavedDateTime(date);
				// Holds whatever the last metadata or store reply set, and may be null.
				fl.setPath(seriesPath);
				fl.setUrl(url);
				sers.addFileLocation(fl);	
			//**********************************************************************
			//* it exists - do nothing here
			//**********************************************************************
			}else{
				log.info("HttpCStoreOrderSender updateFL - fl with name '"+flKey+"' already exists, do not add again ...");
			}
			// The touched time is updated for new and existing locations alike.
			fl.setTouchedDateTime(date);

			//**********************************************************************
			//* now add confirmed filterLocationList to all instance dtos who get
			//* a successUpload right here
			//**********************************************************************
			ArrayList<InstanceDto> instances=sers.getInstances();
			log.info("HttpCStoreOrderSender updateFL - instances.cnt '"+instances.size()+"'");
			for(int k=0;k<instances.size();k++){
				InstanceDto inst=instances.get(k);
				ImageInfo imgInfo=successInstances.get(inst.getSopInstanceUID());
				//**********************************************************************
				//* if this instance is not in list of successInstances remove it
				//* from the tree, never add failed instances to DB
				//**********************************************************************
				if(imgInfo==null){
					log.warn("HttpCStoreOrderSender updateFL - remove instance '"+inst.getSopInstanceUID()+"' from dbTree because it is not in the successList");
					// Removing shifts later entries left, so k is stepped back to examine the
					// element that moved into slot k. For example, with [a,b,c] and b not stored,
					// b is removed at k=1, k becomes 0, and the loop increment brings it back to 1
					// to check c.
					instances.remove(k);
					--k;
				}else{
					if(log.shouldLogFinest()){ 
						log.finest("HttpCStoreOrderSender updateFL - addToFlList for instance '"+inst.getSopInstanceUID()+"' add sopClass :"+imgInfo.getSopClass()+", tsx :"+imgInfo.getTsx());
					}
					// Each kept instance references the location by key together with its MD5 and
					// syntax, and the location collects every class/syntax pair seen.
					inst.addToFlList(flKey, imgInfo.getMd5(),  imgInfo.getTsx());
					fl.addTsx(imgInfo.getSopClass(), imgInfo.getTsx());
				}
			}	
			//**********************************************************************
			//* insert or update db tree
			//**********************************************************************
			log.info("HttpCStoreOrderSender updateFL start to do DB update");
			if(log.shouldLogFinest())log.finest("HttpCStoreOrderSender updateFL dbTree :"+dbTree.toStringDto(true, true));
			// All non-null DTO handles of this sender's factory are passed so every part of the
			// tree is written; the connection is removed in the finally even when the update
			// fails.
			Vector vecHandlers=creatorFac.getAllNotNullHandles();
			DtoConnect connect=new DtoConnect();
			try{
				connect.create();
				connect.insertOrUpdate(dbTree,vecHandlers);
			}finally{
				connect.remove();
			}
		}
	}

	/**
	 * Returns the first series of the loaded tree and allows at most one study and one series per
	 * forward order; it returns null when no study holds a series.
	 */
	private SeriesDto getSeries(PatientDto pat) throws Exception{
		ArrayList<StudyDto> stys=pat.getStudies();
		if(stys!=null&&stys.size()>1)  throw new Exception("more than one study found - only one allowed in one ForwardOrder :"+pat.toStringDto(true, true));
		for(int i=0;i<stys.size();++i){
			ArrayList<SeriesDto> sers=stys.get(i).getSeries();
			if(sers!=null&&sers.size()>1)  throw new Exception("more than one series found - only one allowed in one ForwardOrder :"+pat.toStringDto(true, true));
			if(sers!=null&&sers.size()>0) return sers.get(0);
		}
		return null;
	}

	/**
	 * Looks for the file location named "HTTP_" plus the receiver AE title; if several match the
	 * last one wins, and null tells updateFL to create one.
	 */
	private FileLocationDto getFL(SeriesDto sers){
		String flKey="HTTP_"+aeData.getAet();
		ArrayList<FileLocationDto> fls=sers.getFileLocations();
		log.fine("HttpCStoreOrderSender getFL - fileLocationList size :"+fls.size());
		FileLocationDto fl=null;
		for(int k=0;k<fls.size();k++){
			if(log.shouldLogFinest())log.finest("HttpCStoreOrderSender getFL - check if FL found, flKey :"+flKey+", name from DB :"+fls.get(k).getFlName());
			if(fls.get(k).getFlName().equals(flKey)) fl=fls.get(k);
		}
		return fl;
	}


	/**
	 * Serializes the whole tree to XML with the negotiated export flags, posts it, and takes the
	 * seriesPath from the reply. Each call replaces the field, so a reply without seriesPath sets
	 * it to null even if a file location had supplied one.
	 */
	private void performMetadataStore(PatientDto dbTree) throws Exception{
		if(dbTree==null) throw new Exception("unable to sendMetadataStore - dbTree == null");
		long stopAll=System.currentTimeMillis();
		//**********************************************************************
		//* create xml DTO tree request
		//**********************************************************************
		Document docRq=new Dto2Xml(md_useQualifiedElementName,md_useTextContent,md_exportNullValues,md_valuesAsAttribute).createDtoXml(dbTree,true,false);
		log.info("xmlDbTree created in :"+(System.currentTimeMillis()-stopAll));
		long stop=System.currentTimeMillis();

		//******************************************************************************************
		//* serialize to byte[]
		//******************************************************************************************
		ByteArrayOutputStream outRq=new ByteArrayOutputStream();
		new XmlSerializer().serialize(docRq,outRq);
		log.info("xmlDbTree serialized in :"+(System.currentTimeMillis()-stop));
		String url=null;
		// Without a query string in the metadata URL, the action parameter is added first;
		// otherwise only assocID is appended.
		if(metadataStoreUrl.indexOf("?")==-1) url=metadataStoreUrl+"?action=dicomMetadataStore&assocID="+assocID;
		else url=metadataStoreUrl+"&assocID="+assocID;

		stop=System.currentTimeMillis();
		log.info("HttpCStoreOrderSender performMetadataStore to :"+aeData.getAet()+":"+url);
		HttpURLConnection urlConn=(HttpURLConnection)new URL(url).openConnection();
		urlConn.setConnectTimeout(connectSettings.getRqTimeout());
		urlConn.setReadTimeout(connectSettings.getRqTimeout());
		urlConn.setDoOutput(true);
		urlConn.setDoInput(true);
		urlConn.setRequestMethod("POST");
		urlConn.setRequestProperty("Content-type", "multipart/form-data; boundary=-------------------123");
		urlConn.connect();
		log.info("HttpCStoreOrderSender performMetadataStore - connected TO :"+aeData.getAet()
				+", connect done in :"+(System.currentTimeMillis()-stop));
		// The buffered XML bytes are written as the request body; the reply is read only after the
		// full body has been sent.
		OutputStream out=urlConn.getOutputStream();
		InputStream inRSP=null;
		Element rootElem=null;
		try{
			ByteArrayInputStream in=new ByteArrayInputStream(outRq.toByteArray());
			FileSystemUtil.copyInOut(in,out);
			//********************************************************************************
			//* parse response
			//********************************************************************************
			inRSP=urlConn.getInputStream();
			ByteArrayOutputStream outRsp=new ByteArrayOutputStream();
			FileSystemUtil.copyInOut(inRSP,outRsp);
			Document doc=new XmlReader().read(outRsp.toByteArray());
			rootElem=doc.getDocumentElement();
			// Read only after the body is sent, so the reply reflects the complete tree.
			this.seriesPath=rootElem.getAttribute("seriesPath");
			if(this.seriesPath!=null&&this.seriesPath.trim().length()==0) this.seriesPath=null;
			log.fine("performMetadataStore response received seriesPath :"+this.seriesPath);
			if(log.shouldLogFine()){
				log.fine("performMetadataStore response :");
				log.fine(XmlUtil.elemToString(rootElem));
			}
		}finally{
			// Streams are closed before checkRsp, so a failed status still releases them.
			if(inRSP!=null)inRSP.close();
			out.close();
		}
		//**********************************************************************
		//* check if response returned with success
		//**********************************************************************
		checkRsp(rootElem, url, "performMetadataStore", null);
		log.info("HttpCStoreOrderSender - performMetadataStore SUCCESS to :"+aeData.getAet()
				+", all done in :"+(System.currentTimeMillis()-stop));
	}

	/**
	 * send FileLocation file to a remote target
	 * @param obj the complete forward object including patID,styID, seriesID which are passed as params
	 * @param fl the real FileLocation object
	 * @param iuid which file/instance to send
	 * @return ImageInfo --> mediaStorageSOPClassUID, transferSynatxUID, md5 and instance uid
	 * @throws Exception
	 */
	private ImageInfo sendFile(ForwardObj obj,FileLocationDto fl, String iuid) throws Exception{
		// Query parameters are built first and the base is prepended afterwards. A base without
		// "?" becomes base plus "?action=dicomStore" plus these parameters, so the leading "&"
		// lands after the action; a base with a query string simply gets them appended.
		String url="&patID="+URLEncoder.encode(obj.getDto().getPatUid(), "UTF-8")
				+"&styUID="+URLEncoder.encode(obj.getDto().getStyUid(), "UTF-8")
				+"&serUID="+URLEncoder.encode(obj.getDto().getSerUid(), "UTF-8")
				+"&instUID="+URLEncoder.encode(iuid, "UTF-8")
				+"&assocID="+URLEncoder.encode(this.assocID, "UTF-8");
		// Sent only once known, whether from a file location, the metadata reply or an earlier
		// store reply in this order.
		if(this.seriesPath!=null) url+="&seriesPath="+URLEncoder.encode(this.seriesPath, "UTF-8");
		if(this.dicomStoreUrl.indexOf("?")==-1) url=this.dicomStoreUrl+"?action=dicomStore"+url;
		else url=this.dicomStoreUrl+url;

		long stop=System.currentTimeMillis();
		File f=fl.toFile(iuid);
		log.info("HttpCStoreOrderSender sendFile to :"+aeData.getAet()+":"+url);
		HttpURLConnection urlConn=(HttpURLConnection)new URL(url).openConnection();
		// Fixed-length streaming with the file size sends bytes as they are written instead of
		// buffering the whole file; the Content-Length header repeats that size.
		urlConn.setFixedLengthStreamingMode(f.length());
		urlConn.setConnectTimeout(connectSettings.getRqTimeout());
		urlConn.setReadTimeout(connectSettings.getRqTimeout());
		urlConn.setDoOutput(true);
		urlConn.setDoInput(true);
		urlConn.setRequestMethod("POST");
		urlConn.setRequestProperty("Content-type", "multipart/form-data; boundary=-------------------123");
		urlConn.setRequestProperty("Content-Length", f.length()+"");
		urlConn.connect();
		log.info("HttpCStoreOrderSender sendFile - connected TO :"+aeData.getAet()+", used file :"+f.getAbsolutePath()
				+", connect done in :"+(System.currentTimeMillis()-stop));
		// The DigestInputStream updates this digest as bytes are read, so it covers exactly the
		// bytes written to the request.
		MessageDigest md=MessageDigest.getInstance("MD5");
		OutputStream out=urlConn.getOutputStream();
		InputStream inRSP=null;
		DigestInputStream dis=null;
		Element rootElem=null;
		try{
			FLReader reader=new FLReader();
			log.fine("HttpCStoreOrderSender open input stream for :"+f.getAbsolutePath());
			BufferedInputStream in=new BufferedInputStream(reader.openInput(f, log,true));
			log.fine("HttpCStoreOrderSender wrap input stream with DigestInputStream for :"+f.getAbsolutePath());
			dis=new DigestInputStream(in, md);
			log.fine("HttpCStoreOrderSender start copy input2Output stream for :"+f.getAbsolutePath());
			byte[] b=new byte[2048];
			int readL=0;
			long flushBytesCount=0;
			long totalSize=0;
			while ((readL=dis.read(b))!=-1){
				out.write(b,0,readL);
				flushBytesCount+=readL;
				totalSize+=readL;
				// Output is flushed each time at least 1 MiB (1048576 bytes) has accumulated since
				// the last flush; with full 2048-byte reads that is every 512 reads.
				if(flushBytesCount>=1024*1024){
					if(log.shouldLogFinest())log.finest("HttpCStoreOrderSender flush output buffer manually - bufferSize : "+(flushBytesCount/1024)
							+".kb, totalStreamSize :"+(totalSize/1024)+".kb");
					out.flush();
					flushBytesCount=0;
				}
			}
			log.fine("HttpCStoreOrderSender streaming to outputStream done for :"+f.getAbsolutePath()
					+", get inputStream for response - totalStreamSize : "+(totalSize/1024)+".kb");
			//********************************************************************************
			//* parse response
			//********************************************************************************
			inRSP=urlConn.getInputStream();
			ByteArrayOutputStream outRsp=new ByteArrayOutputStream();
			FileSystemUtil.copyInOut(inRSP,outRsp);
			Document doc=new XmlReader().read(outRsp.toByteArray());
			rootElem=doc.getDocumentElement();
			if(log.shouldLogFine()){
				log.fine("dicomStore response :");
				log.fine(XmlUtil.elemToString(rootElem));
			}
		}finally{
			if(inRSP!=null)inRSP.close();
			if(dis!=null)dis.close();
			out.close();
		}

		//**********************************************************************
		//* check if response returned with success and matching md5
		//**********************************************************************
		String md5=FileSystemUtil.getMd5String(md.digest());
		checkRsp(rootElem, url, "dicomStore", md5);
		String seriesP=rootElem.getAttribute("seriesPath");
		// Only a non-empty seriesPath replaces the current one, so a reply without it keeps the
		// earlier value for the next instances.
		if(seriesP!=null&&seriesP.trim().length()>0) this.seriesPath=seriesP;
		String tsx=null;
		String sClass=null;
		// A location with a single syntax entry supplies "sClass||tsx" directly; with several
		// comma-separated entries the file's own meta information is read instead.
		if(fl.getTsx().split(",").length==1)tsx=fl.getTsx();
		else{
			tsx=getTsxFromFile(f);
		}
		// StringTokenizer treats each "|" as a delimiter, so "A||B" yields the tokens A and B; any
		// other token count is rejected.
		StringTokenizer sClassTsx=new StringTokenizer(tsx,"||");
		if(sClassTsx.countTokens()!=2) throw new Exception("need 'sClass||tsx' format but found :"+tsx);
		sClass=(String)sClassTsx.nextElement();
		tsx=(String)sClassTsx.nextElement();
		log.info("HttpCStoreOrderSender - sendFile SUCCESS to :"+aeData.getAet()
				+", all done in :"+(System.currentTimeMillis()-stop)+", md5 :"+md5);
		return new ImageInfo(sClass,tsx,md5,iuid);
	}

	/**
	 * Parses the DICOM file only up to the SOP Class UID tag, which is enough to fill the file
	 * meta information. It returns the media storage SOP class and the transfer syntax joined by
	 * "||", the format that sendFile splits.
	 */
	private String getTsxFromFile(File f) throws Exception{
		//***************************************************************************************
		//* FileLocation holds more than one tsx, read sop class and tsx from the file itself
		//***************************************************************************************
		long stop=System.currentTimeMillis();
		ImageInputStream fiis=new FLReader().openFileImageInput(f, log);
		Dataset ds=objFact.newDataset();
		try{
			DcmParser parser=parserFact.newDcmParser(fiis);
			parser.setDcmHandler(ds.getDcmHandler());
			parser.parseDcmFile(FileFormat.DICOM_FILE, Tags.SOPClassUID);
		}finally{
			// Closed in the finally so a parse failure does not leave the file open.
			fiis.close();
		}
		log.fine("HttpCStoreOrderSender getTsxFromFile in :"+(System.currentTimeMillis()-stop));
		return ds.getFileMetaInfo().getMediaStorageSOPClassUID()+"||"+ds.getFileMetaInfo().getTransferSyntaxUID();
	}

	/**
	 * Builds a filter for the study, series and listed instances and fetches the matching patient
	 * trees. Exactly one patient must result, otherwise it throws. The connection is removed in
	 * the finally whether or not the fetch succeeds.
	 */
	private PatientDto loadDBTree(String styId,String serId,ArrayList<String> instList,ForwardObj obj) throws Exception{
		// The patient ID is passed as null, so selection rests on the study, series and instance
		// UIDs.
		Filter f=createFilter(null,styId,serId,instList,this.md_useMinumumDataModel,obj);
		DtoConnect connect=new DtoConnect();
		ArrayList<PatientDto> patients;
		try{
			connect.create();
			patients=new DtoSqlFetcher(connect, f).all();
		}finally{
			connect.remove();
		}
		if(patients.size()==0) throw new Exception("NO patient found");
		if(patients.size()>1) throw new Exception("NOT exact one patient found :"+patients);
		return patients.get(0);
	}

	/**
	 * Passes only for the status "success" in any case; any other or missing status throws with
	 * the response XML. When md5 is given, as for dicomStore, the reply must also carry an md5
	 * attribute equal to it, compared exactly as strings.
	 */
	private void checkRsp(Element rootElem,String url,String action,String md5) throws Exception{
		String status=rootElem.getAttribute("status");
		if(status!=null&&status.equalsIgnoreCase("success")){
			if(md5!=null){
				String rspMd5=rootElem.getAttribute("md5");
				if(rspMd5==null||rspMd5.trim().length()==0)  throw new Exception("Missing md5 in response for action "+action+" from '"+url
						+" - response :\n"+XmlUtil.elemToString(rootElem));
				if(!rspMd5.equals(md5)) throw new Exception("md5 mismatch - stored '"+md5+"', received in response '"+rspMd5+"' for action "+action+" from '"+url
						+" - response :\n"+XmlUtil.elemToString(rootElem));
			}
			return;
		}
		throw new Exception("NO SUCCESS status for "+action+" from '"+url
				+"' received - response :\n"+XmlUtil.elemToString(rootElem));
	}

	/**
	 * Only logs, because each request opened its own HTTP connection and no association is held
	 * here.
	 */
	@Override
	public void closeAssoc() {
		log.info("HttpCStoreOrderSender closeAssoc negotiateUrl:"+this.negotiateUrl);
	}


	/**
	 * Builds the fetch filter as a tree of DTO handles chosen by dictionary index: root handles
	 * are added unjoined and dependent ones are joined to their parent element. With
	 * minimumDBModel set, the optional joined handles are skipped, which narrows both the database
	 * query and the exported metadata.
	 */
	private Filter createFilter(String patId, String styUid, String serUid,ArrayList<String> instUidList
			,boolean minimumDBModel,ForwardObj obj) throws Exception{
		//**********************************************************************
		//*Create Filter
		//**********************************************************************
		Filter f= new Filter();

		HashMap<String,FilterElement> fes=new HashMap<String,FilterElement>();
		//**********************************************************************
		//* Patient
		//**********************************************************************
		FilterElement fePat=createDtoHandle(null, fes, f, 0, false);
		// Conditions attach to an element through AND groups; without a patient ID this element is
		// fetched with no condition of its own.
		if(patId!=null) fePat.createANDFilterGroup(new FilterValue(6,"=",patId));

		//**********************************************************************
		//* DMG
		//**********************************************************************
		FilterElement feDmg=createDtoHandle(null, fes, f, 1, false);
		if(!minimumDBModel){
			createDtoHandle(feDmg, fes, f, 2, true);
			createDtoHandle(feDmg, fes, f, 3, true);
		}
		//**********************************************************************
		//* StudySeries
		//**********************************************************************
		FilterElement feSty=createDtoHandle(null, fes, f, 4, false);
		feSty.createANDFilterGroup(new FilterValue(2,"=",styUid));
		//**********************************************************************
		//* Create the possible sty_uid_Mandant handler from mandant {aet,caller_aet} list
		//**********************************************************************
		FilterElement styMan=createDtoHandle(feSty,fes,f,43,true);
		// The mandant restriction is looked up through the called AE's device configuration;
		// without one, the study is filtered only by its UID and a warning is logged.
		DcmSrvNetworkAeCfg dcmDeviceCfg=DcmDeviceCfg.getInstance().getDcmSrvNetAetCfg(obj.getDto().getCalled());
		if(dcmDeviceCfg!=null){
			BaseMandantImpl usedMandantImpl=dcmDeviceCfg.getUsedMandantImpl();
			log.info("create Filter usedMandantImpl is :"+usedMandantImpl.getClass().getName());
			//**********************************************************************
			//* get mandant values for the calling AET
			//**********************************************************************
			String[] mandantValues=usedMandantImpl.getMandantValue(obj.getDto().getCalling());

			//**********************************************************************
			//* add the mandant values as one filterGroup, combined with OR
			//**********************************************************************
			FilterGroup fg=null;
			// The first mandant value creates the AND group on the joined element and later values
			// are added as OR alternatives in that same group, so a study matches if any value
			// matches; an empty array adds no condition.
			for(int i=0;i<mandantValues.length;++i){
				FilterValue fv= new FilterValue(2,"=",mandantValues[i]);
				log.info("create Filter add mandant filter :"+mandantValues[i]);
				if(fg==null)fg=styMan.createANDFilterGroup(fv);
				else fg.setORValue(fv);
			}
		}else log.warn("DcmSrvNetworkAeCfg is null for AET :"+obj.getDto().getCalled()+", unable to check UsedMandantImpl");

		createDtoHandle(feSty, fes, f, 8, true);
		if(!minimumDBModel){
			createDtoHandle(feSty, fes, f, 10, true);
			createDtoHandle(feSty, fes, f, 9, true);
			createDtoHandle(feSty, fes, f, 7, true);
			createDtoHandle(feSty, fes, f, 6, true);
			createDtoHandle(feSty, fes, f, 5, true);
		}

		//**********************************************************************
		//* Series
		//**********************************************************************
		FilterElement feSer=createDtoHandle(null, fes, f, 11, false);
		feSer.createANDFilterGroup(new FilterValue(4,"=",serUid));
		createDtoHandle(feSer, fes, f, 17, true);
		FilterElement reaAttr=null;
		// reaAttr is created only in the full model, and the handle joined to it further down is
		// guarded by the same condition, so that join never receives a null parent.
		if(!minimumDBModel){
			reaAttr=createDtoHandle(feSer, fes, f, 15, true);
			createDtoHandle(feSer, fes, f, 14, true);
			createDtoHandle(feSer, fes, f, 12, true);
		}
		createDtoHandle(feSer, fes, f, 16, true);
		if(!minimumDBModel){
			createDtoHandle(reaAttr, fes, f, 13, true);
		}
		
		//*********************************************************************
		//* Instance
		//*********************************************************************
		createDtoHandle(null, fes, f, 18, false);
		FilterElement feIns=createDtoHandle(null, fes, f, 19, false);
		FilterGroup fgInst=null;
		// Instance UIDs form one OR group: the first creates it and the rest are OR-ed in, so
		// three UIDs give u1 OR u2 OR u3. A null or empty list leaves instances unrestricted
		// within the series.
		if(instUidList!=null){
			for(int i=0;i<instUidList.size();i++){
				if(i==0)fgInst=feIns.createORFilterGroup(new FilterValue(6,"=",instUidList.get(i)));
				else fgInst.setORValue(new FilterValue(6,"=",instUidList.get(i)));
			}
		}
		if(!minimumDBModel){
			// The parent elements are created before the joins below that attach to them.
			FilterElement verObs=createDtoHandle(feIns, fes, f, 25, true);
			FilterElement feRefSer=createDtoHandle(feIns, fes, f, 21, true);
			FilterElement reqProc=createDtoHandle(feIns, fes, f, 26, true);
			createDtoHandle(feIns, fes, f, 20, true);
			createDtoHandle(feRefSer, fes, f, 22, true);
			createDtoHandle(reqProc, fes, f, 23, true);
			createDtoHandle(verObs, fes, f, 24, true);
		}

		return f;
	}

	/**
	 * Looks up the DTO info for the index and takes the handle from creatorFac. When joined is
	 * false it adds a top-level fetch result; otherwise it adds a join under parentFe.
	 */
	private FilterElement createDtoHandle(FilterElement parentFe,HashMap<String,FilterElement> fe,Filter f,int dtoDictIndex,boolean joined) throws Exception{
		DtoInfo info=DtoInfoFacArchive.getInstance().getDtoInfo(dtoDictIndex);
		FilterElement elem=null;
		if(!joined) elem=f.createFetchResultAndRelation(creatorFac.getDtoCreator(info.getDtoDictIndex()).getDtoHandle());
		else elem=f.createFetchResultAndRelationJoin(parentFe,creatorFac.getDtoCreator(info.getDtoDictIndex()).getDtoHandle());
		return elem;
	}
	
	/**
	 * Standalone entry point that posts one fixed local sample file with the same streaming and
	 * digest steps as sendFile, printing progress and the parsed reply. It builds no query
	 * parameters, sets no timeouts and performs no response check.
	 */
	public static void main(String[] args) throws Exception{
		System.out.println(SUtil.toSizeUnitString(Integer.MAX_VALUE));
        
        String url="http://ehr-host.example:8081/EhrWsServer/GenericEhrWsServlet";
		File f=new File("/home/user/Downloads/sample.dcm");
		HttpURLConnection urlConn=(HttpURLConnection)new URL(url).openConnection();
		// The int overload of fixed-length streaming is used here, so the size is cast from long.
		urlConn.setFixedLengthStreamingMode((int)f.length());
		
		urlConn.setDoOutput(true);
		urlConn.setDoInput(true);
		urlConn.setRequestMethod("POST");
		urlConn.setRequestProperty("Content-type", "multipart/form-data; boundary=-------------------123");
		urlConn.setRequestProperty("Content-Length", f.length()+"");
		urlConn.connect();
		System.out.println("HttpCStoreOrderSender sendFile - connected TO :"+url+", used file :"+f.getAbsolutePath());
		MessageDigest md=MessageDigest.getInstance("MD5");
		OutputStream out=urlConn.getOutputStream();
		InputStream inRSP=null;
		DigestInputStream dis=null;
		Element rootElem=null;
		try{
			FLReader reader=new FLReader();
			System.out.println("HttpCStoreOrderSender open input stream for :"+f.getAbsolutePath());
			BufferedInputStream in=new BufferedInputStream(reader.openInput(f, null,true));
			System.out.println("HttpCStoreOrderSender wrap input stream with DigestInputStream for :"+f.getAbsolutePath());
			dis=new DigestInputStream(in, md);
			System.out.println("HttpCStoreOrderSender start copy input2Output stream for :"+f.getAbsolutePath());
			byte[] b=new byte[2048];
			int readL=0;
			long flushBytesCount=0;
			long totalSize=0;
			while ((readL=dis.read(b))!=-1){
				out.write(b,0,readL);
				flushBytesCount+=readL;
				totalSize+=readL;
				// Flushes every 10 MiB (10485760 bytes) and prints the flushed size, the total so
				// far and the used memory at each flush.
				if(flushBytesCount>=10*1024*1024){
					System.out.println("HttpCStoreOrderSender flush output buffer manually - bufferSize : "+SUtil.toSizeUnitString(flushBytesCount)
							+", totalStreamSize :"+SUtil.toSizeUnitString(totalSize) + " used memory :" +SUtil.toSizeUnitString(SUtil.usedMemory()));
					out.flush();
					flushBytesCount=0;
				}
			}
			System.out.println("HttpCStoreOrderSender streaming to outputStream done for :"+f.getAbsolutePath()
					+", get inputStream for response - totalStreamSize : "+(totalSize/1024)+".kb");
			//********************************************************************************
			//* parse response
			//********************************************************************************
			inRSP=urlConn.getInputStream();
			ByteArrayOutputStream outRsp=new ByteArrayOutputStream();
			FileSystemUtil.copyInOut(inRSP,outRsp);
			Document doc=new XmlReader().read(outRsp.toByteArray());
			rootElem=doc.getDocumentElement();
			// The reply is printed without checking its status or digest.
			System.out.println("dicomStore response :");
			System.out.println(XmlUtil.elemToString(rootElem));
		}finally{
			if(inRSP!=null)inRSP.close();
			if(dis!=null)dis.close();
			out.close();
		}
	}
}

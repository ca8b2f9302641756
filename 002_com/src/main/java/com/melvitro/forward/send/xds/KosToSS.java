/*
 * Publishes a DICOM Key Object Selection (KOS) dataset to an XDS repository as a document. When an
 * earlier KOS exists for the same study, it merges with that document or deprecates it. The
 * constructor resolves everything up front: it decodes the forwarded bytes, finds the patient ID
 * domain, and queries PIX (feeding it if needed) to get the patient ID in the XDS domain. It can
 * also load dummy XUA tokens, and it keeps all these results in fields. The public actions reuse
 * that state: each queries the registry for an approved KOS of the study, builds metadata, and
 * sends either a repository submission or an availability-status update. SOAP results come back
 * through the listener callbacks, which set the error fields that each send method checks when the
 * request returns.
 */
package com.melvitro.forward.send.xds;

import ca.uhn.hl7v2.model.Message;

import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.adapter.util.Hl7AdapterUtil;
import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.adapter.util.PixQID;
import com.lanbelor.adapter.xua.MXUADummyTokenHolder;
import com.lanbelor.configuration.xds.dataobjects.XdsConsumer;
import com.lanbelor.configuration.xds.dataobjects.XdsRegistry;
import com.lanbelor.configuration.xds.dataobjects.XdsRepository;
import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.lanbelor.xds.dicom.kos.KeyObjectCreator;
import com.lanbelor.xds.dicom.kos.KeyObjectParser;
import com.lanbelor.xds.dicom.kos.dataobject.KeyObjectLoadData;
import com.lanbelor.xds.dicom.kos.dataobject.LoadableImage;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.query.exception.MissingQueryArgumentException;
import com.lanbelor.xds.query.exception.QueryCreationException;
import com.lanbelor.xds.query.exception.QueryFailedException;
import com.lanbelor.xds.query.exception.ResultParserException;
import com.lanbelor.xds.query.exception.SoapRequestException;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.stored.XdsStoredQuery;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.query.stored.parameter.CodeSchema;
import com.lanbelor.xds.source.io.SoapResponseListener;
import com.lanbelor.xds.source.io.XdsSourceRequest;
import com.lanbelor.xds.source.io.XdsUpdateRequest;
import com.lanbelor.xds.source.metadata.MetadataCreator;
import com.lanbelor.xds.source.metadata.MetadataUpdateCreator;
import com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.forward.KosToSubSet;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;
import com.melvitro.archive.log.transaction.TransactionTimerSwap;
import com.melvitro.archive.util.DomFindUtil;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.dto.pix.PixPatientDtoHandle;
import com.melvitro.hl7.util.AdtMsgBuilder;
import com.melvitro.log.base.Action;
import com.melvitro.reader.DataSetReader;
import com.melvitro.reader.dicom.DtoConvert;
import com.melvitro.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.xml.parsers.ParserConfigurationException;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.FileFormat;
import org.dcm4che.dict.Tags;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One instance handles one forwarded KOS, so the constructor must succeed before any public action
 * is called. The instance registers itself as the SOAP listener on every request it sends, which
 * is how the callbacks and the send methods share error and errorTxt.
 */
public class KosToSS implements SoapResponseListener {
	/**
	 * Per-service forwarding configuration. Its adapter supplies the PIX query and feed settings,
	 * the XDS source, consumer, registry and repository devices, and the dummy token settings.
	 */
	private KosToSubSet kosToSubSetCfg;
	/**
	 * The KOS decoded in the constructor. queryForExistingDocument reads its StudyInstanceUID for
	 * both the query filter and the match check.
	 */
	private Dataset dataset = null;
	/**
	 * localHl7PatId is the patient ID in the domain the constructor found. xdsHl7PatId is the ID
	 * that PIX returned under the XDS domain key. The constructor throws before finishing if
	 * xdsHl7PatId stays null.
	 */
	private Hl7PatId localHl7PatId = null, xdsHl7PatId = null;
	private Hl7AdapterUtil hl7AdaptUtil = null;
	private ArchiveLogMessage log = null;
	/**
	 * The called AE title, used to pick the code mapping each time an XdsCodeMappingReader is
	 * created.
	 */
	private String calledAET = null;
        /**
         * PIX result keyed by domain ID, with the namespace classification appended to the key
         * when namespace mapping is on.
         */
        private HashMap<String,Hl7PatId> mapDomainsExist = null;
	/**
	 * Recreated at the start of every import or deprecation. createDocumentMetadata and
	 * createSubmissionSet read their class, type, facility, practice, confidentiality and
	 * content-type codes from it, so it must be set before either is called.
	 */
	private XdsCodeMappingReader mappingReader = null;
    
    /**
     * Starts true and is cleared only by onSoapSuccessResponse. The connection-error and
     * error-response callbacks set it back to true, and the send methods throw errorTxt whenever
     * it is true once the request has returned.
     */
    private boolean error = true;
    /**
     * Message thrown by the send methods when error is set. It holds either the SOAP error
     * response, the connection error text, or the temp-file deletion message.
     */
    private String errorTxt = "";
	/**
	 * XUA assertion elements passed to every XdsB12Endpoint this class creates. It stays null when
	 * the adapter has no dummy token configuration.
	 */
	private Element[] dummyTokens = null;
	
	
	/**
	 * Coding scheme attached to UID-valued codes, namely the StudyInstanceUID event code and the
	 * KOS format code.
	 */
	private static final String DICOM_UID_Registry = "1.2.840.10008.2.6.1";

	/**
	 * Leaves every field at its default value; the action methods depend on the state the other
	 * constructor sets.
	 */
	public KosToSS() {}
	
	/**
	 * Resolves everything the later submissions need and throws on any of these: missing AE or
	 * forwarding configuration, no adapter, no domain, no ID-domain code item, no patient
	 * identifier in the KOS, or no XDS patient ID after querying and feeding PIX.
	 */
	public KosToSS(ForwardDto dto, FQTimeLine timeLine,
			ArchiveLogMessage log) throws Exception
	{
		// Falls back to a fresh log for the import action when the caller passes none.
		if ( log == null )
			this.log = new ArchiveLogMessage( new Action(
				"ImportKeyObjectToXdsRepository" ), "" );
		else
			this.log = log;
		// Reassigns the parameter so the rest of the constructor writes to the same log object
		// that the instance keeps.
		log = this.log;
		
		// The timeline is only used later, by feedLocalToPix.
		if ( timeLine == null )
			timeLine = new FQTimeLine( dto, log );
		
		this.calledAET = dto.getCalled();
		// The forwarding configuration is selected by the service configuration name. It is
		// null-checked below, after the adapter utility has been created.
		this.kosToSubSetCfg = DcmDeviceCfg.getInstance().
			getKosToSubSet( dto.getServiceCfgName());
		
		DcmSrvNetworkAeCfg dcmSrvNetAetCfg =
			DcmDeviceCfg.getInstance().getDcmSrvNetAetCfg( dto.getCalled());

		// The AE configuration is required because it supplies the order in which domain sources
		// are tried.
		if ( dcmSrvNetAetCfg == null )
			throw new Exception( "DcmSrvNetworkAeCfg for aet "+dto.getCalled()+" is null !!!!");
		
		hl7AdaptUtil = new Hl7AdapterUtil( log );
		
		log.addInfo( "new KosToSS ...........");
		
		if ( kosToSubSetCfg == null)
			throw new Exception("kosToSubSetCfg == null");
		if ( kosToSubSetCfg.getAdpater() == null )
			throw new Exception("kosToSubSetCfg.getAdpater() == null");
		
		TransactionTimer tm = log.addOrCreateTransactionTimer( "byteAToDataset");
		Util util = new Util();
		// Decodes the forwarded byte array into the dataset that every later step reads.
		dataset = util.byteAToDataset( dto.getDataFile());
		if ( log.shouldLog( Level.FINEST)) {
			log.addFinest("KosDS:", Util.getDsDump( dataset, log, Level.FINEST));
		}
		tm.stopTimer();
		
		tm = log.addOrCreateTransactionTimer( "findDomain");
		// Picks the patient ID domain from the called AE, the calling AE and the IssuerOfPatientID
		// tag, following the configured ordering.
		String domain = DomFindUtil.findDomain( dto
				.getCalled(), dto.getCalling(), dataset
				.getString( Tags.IssuerOfPatientID ),
				dcmSrvNetAetCfg.getDomainFindOrdering(),
				log );
		// Set before the blank check; a null or blank domain causes the throw right after.
		hl7AdaptUtil.setPatIdDomain( domain );
		tm.stopTimer();

		if ( domain == null || domain.trim().length() == 0 )
			throw new Exception( "no Domain found for called >"+dto.getCalled()+
				", calling >"+dto.getCalling()+", issuer >"+dataset.getString( Tags.IssuerOfPatientID ));

                // The ID-domain code item. Its classification is the namespace suffix appended to
                // PIX map keys whenever namespace mapping is enabled on the adapter.
                CodeItem itemIDDomain = GlobalCodeMapper.getCodeMapper().getIDDomain( domain );

                if ( itemIDDomain == null )
                    throw new Exception("CodeItem for IDDomain >"+domain+" not found");

                String patID = dataset.getString( Tags.PatientID );
		// A missing or blank PatientID falls back to the StudyInstanceUID; if both are blank the
		// constructor throws.
		if ( patID == null || patID.trim().length() == 0 ) {
                    patID = dataset.getString( Tags.StudyInstanceUID );
                    log.addWarn("KosToSS, patID is NULL, use patID");
                }
		if ( patID == null || patID.trim().length() == 0 )
			throw new Exception( "patID & StudyInstanceUID in KOS == null");
				
		// Local ID with domain type ISO, used as the PIX query key and in the ADT feed message.
		localHl7PatId = new Hl7PatId( patID, domain, "ISO", null, 0, null );

                log.addInfo("localHl7PatId (config !! ) >"+localHl7PatId);
                log.addInfo("kosToSubSetCfg.getAdpater()isUseNameSpaceMapping() :"+kosToSubSetCfg.getAdpater().isUseNameSpaceMapping());

                TransactionTimerSwap tms = new TransactionTimerSwap("Control.queryPix", log);
                // Queries PIX with the local ID. The answer is a map from domain key to patient ID
                // and is used by every lookup below.
                mapDomainsExist = hl7AdaptUtil.queryPix( new PixQID( localHl7PatId ), kosToSubSetCfg.getAdpater() );
                tms.stopAndReset();
                log.addInfo("mapDomainsExist >"+mapDomainsExist);

                log.addInfo("xdsSrc cfg >"+kosToSubSetCfg.getAdpater().getXdsSourceCfg());
                log.addInfo("xdsSrc.dom cfg >"+kosToSubSetCfg.getAdpater().getXdsSourceCfg().getXdsDomainID());

                // When the map is empty and the adapter has no PIX query configured, the local ID
                // is added under its own domain plus suffix. For example, domain "1.2.3" with
                // classification "NS" and mapping on gives the key "1.2.3NS", or just "1.2.3" with
                // mapping off.
                if ( mapDomainsExist.size() == 0 && kosToSubSetCfg.getAdpater().getPixQueryCfg() == null ) {
                    log.addInfo("NO PixQ done -> add "+localHl7PatId+" to result map");
                    mapDomainsExist.put( localHl7PatId.getDomainId()+
                        (kosToSubSetCfg.getAdpater().isUseNameSpaceMapping() ? itemIDDomain.getClassification() : ""),
                        localHl7PatId);
                }

                // Looks up the PIX entry for the local domain by the bare domain string, without
                // the namespace suffix.
                Hl7PatId qLocalPatId = mapDomainsExist.get( domain);
                log.addInfo("received localPatId from PixQ >"+qLocalPatId);                
                // The PIX entry replaces the locally built ID only when both carry the same
                // patient number. This keeps the detected patient while taking the fields PIX
                // returned.
                if ( qLocalPatId != null &&
                     localHl7PatId.getPatId().equals( qLocalPatId.getPatId()) ) {
                    log.addInfo("use received localPatId from PixQ !!! patId received == patID selected !!!");
                    localHl7PatId = qLocalPatId;
                }
                else {
                    log.addInfo("received localPatId from PixQ == null OR patId received != patID selected !!!");
                }
                
                log.addInfo("xdsSrc.dom cfg >"+kosToSubSetCfg.getAdpater().getXdsSourceCfg().getXdsDomainID());
                // Key for the XDS patient ID, built as the XDS domain ID plus the namespace suffix
                // under the same rule as the map keys. For example, "X" with suffix "NS" looks up
                // "XNS".
                String searchDom = kosToSubSetCfg.getAdpater().getXdsSourceCfg().getXdsDomainID()+
                    (kosToSubSetCfg.getAdpater().isUseNameSpaceMapping() ? itemIDDomain.getClassification() : "");

                 log.addInfo("search for XdsDom >"+searchDom+" (XDS_DOM = '"+
                        kosToSubSetCfg.getAdpater().getXdsSourceCfg().getXdsDomainID()+
                        "', AEData.NameSpaceExt = '"+itemIDDomain.getClassification()+"' )");
                xdsHl7PatId = mapDomainsExist.get( searchDom );

                // Looks up ReferringPhysicianName in the "DicomTag2MailAddress" code map. The
                // classification of the matching item is a comma-separated list of extra domains
                // that must also be present in the PIX result.
                String refPhysician = dataset.getString( Tags.ReferringPhysicianName);
                String additionalDomains = null;
                if ( refPhysician != null ) {
                    GlobalCodeMapper.instance();
                    CodeMap cm = GlobalCodeMapper.getCodeMapper().getCodeMap("DicomTag2MailAddress");
                    if ( cm != null ) {
                        CodeItem ci = cm.getCodeItem( refPhysician );
                        if ( ci != null )
                            additionalDomains = ci.getClassification();
			else
			    log.info("KosToSS - DicomTag2MailAddress codeMap found but refPhysician :"+refPhysician+" not found as codeItem to get additional ID");
                    }
                }
                log.addInfo("xdsHl7PatId >"+xdsHl7PatId+", additionalDomains :"+additionalDomains+" for  referringPhysicianName :"+refPhysician);

                // Feeds PIX when no XDS ID was found, or when conatainsAllDomains reports that any
                // of the extra domains is missing from the map.
                if ( xdsHl7PatId == null ||
                    (additionalDomains != null && !conatainsAllDomains( additionalDomains,mapDomainsExist,
                        (kosToSubSetCfg.getAdpater().isUseNameSpaceMapping() ? itemIDDomain.getClassification() : ""))) ) {

                    log.addInfo("xdsHl7PatId == null try to feed ");

                    // Feeding is the only remaining way to get an XDS ID, so a missing feed
                    // configuration is fatal here.
                    if ( kosToSubSetCfg.getAdpater().getPixFeedCfg() == null )
                        throw new Exception( "XdsHl7PatId for searchDom '"+searchDom+"' == null and PixFeedCfg for adapter :"+
                            kosToSubSetCfg.getAdpater().getAdapterName()+" is also NULL");

                    tm = log.addOrCreateTransactionTimer("AdtMsgBuilder.buildMsg");
                    // Builds the ADT message from the KOS demographics and the local ID. The
                    // second argument tells the builder whether PIX returned no entry for the
                    // local domain.
                    Message msg = AdtMsgBuilder.buildMsg
			( getPixPatFromDs( dataset, log, localHl7PatId),
			  qLocalPatId == null,
			  kosToSubSetCfg.getAdpater().getSndAppName(),
			  kosToSubSetCfg.getAdpater().getSndFacility(),
			  kosToSubSetCfg.getAdpater().getPixFeedCfg().getAppNameTranslated(),
			  kosToSubSetCfg.getAdpater().getPixFeedCfg().getRecFacTranslated());
                    tm.stopTimer();

                    // Namespace suffix handed to the feed, empty unless namespace mapping is on,
                    // matching how the map keys were built.
                    String usedNameSpace = "";
                    if ( kosToSubSetCfg.getAdpater().isUseNameSpaceMapping() ) {
                            usedNameSpace = itemIDDomain.getClassification();
                    }

                    tms = new TransactionTimerSwap( "KosToSS.feedLocalToPix", log);
                    // Sends the feed and may return the XDS ID directly. It also receives the
                    // current map, the timeline and the extra domains from the referring
                    // physician.
                    xdsHl7PatId = hl7AdaptUtil.feedLocalToPix( msg, kosToSubSetCfg.getAdpater(), usedNameSpace, 
                            mapDomainsExist, localHl7PatId, true, timeLine, "feedFromKosToSS",
                            additionalDomains);
                    // check if we have to requery PIX fede with real XDS_ID

                    if ( xdsHl7PatId == null &&
                         !kosToSubSetCfg.getAdpater().isFeedXdsID() &&
                         kosToSubSetCfg.getAdpater().getPixQueryCfg() != null ) {
                           TransactionTimer tmq = tms.getTransTimer().addChild("reQueryPIX");
                            // Re-queries PIX when the feed returned no XDS ID, the adapter does
                            // not feed the XDS ID itself, and a PIX query is configured. The new
                            // map replaces the old one, and the same searchDom key is looked up
                            // again.
                            mapDomainsExist = hl7AdaptUtil.queryPix( new PixQID( localHl7PatId ), kosToSubSetCfg.getAdpater() );

                            xdsHl7PatId = mapDomainsExist.get( searchDom );
                            log.addInfo("mapDomainsExist-fromReQueryPIX >"+mapDomainsExist);
                            tmq.stopTimer();
                    }
                    tms.stopAndReset();
		}
                log.info("usedXDSPID :"+xdsHl7PatId);

                // Every later submission carries this ID as the document and submission-set
                // patient, so construction ends here without it.
                if ( xdsHl7PatId == null )
                        throw new Exception("KosToSS xdsHl7PatId == null !!! unable to createDoc !!!");

		// Tokens are fetched once here and reused for every endpoint created by this instance.
		if ( kosToSubSetCfg.getAdpater().getDummyTokenCfg() != null ) {
			log.addInfo("KosToSS create dummyToken is true :"+kosToSubSetCfg.getAdpater().getDummyTokenCfg());
			dummyTokens = MXUADummyTokenHolder.instnace().
				getDummyAssertion( kosToSubSetCfg.getAdpater().getDummyTokenCfg(), log );
		}		
	}
	
	/**
	 * Submits the KOS in "append" mode. Images are merged into an existing KOS for the study when
	 * one exists; when nothing new is added, no submission happens.
	 */
	public void importKeyObject()
			throws Exception {
            TransactionTimer tm = log.addOrCreateTransactionTimer("importToRepository");
             importToRepository(dataset, localHl7PatId, xdsHl7PatId, "append");
            tm.stopTimer();
	}
	
	/**
	 * Submits in "remove" mode. Images are removed from the existing KOS, and if none remain, that
	 * document is deprecated instead of replaced.
	 */
	public void removeKeyObject()
			throws Exception {
            TransactionTimer tm = log.addOrCreateTransactionTimer("removeKeyObject");
            importToRepository(dataset, localHl7PatId, xdsHl7PatId, "remove");
            tm.stopTimer();
        }
	
	/**
	 * Treats the held dataset as an instance availability notification. Only a study that
	 * IANParser reports as UNAVAILABLE leads to a deprecation.
	 */
	public void deprecateKeyObject()
			throws Exception {
            TransactionTimer tm = log.addOrCreateTransactionTimer("deprecateKeyObject");
            deprecateKeyObject(dataset, localHl7PatId, xdsHl7PatId);
            tm.stopTimer();
	}

    /**
     * Returns true only if every comma-separated entry, with nameSpaceExt appended (keyed like
     * searchDom), is a key of the map. Entries are not trimmed, so "A, B" looks up " B". An empty
     * string looks up the key nameSpaceExt.
     */
    private boolean conatainsAllDomains(String domID, HashMap mapDomainsExist, String nameSpaceExt) {
        String[] doms = domID.split(",");

        for ( int i=0;i < doms.length; i++ ) {
            if ( !mapDomainsExist.containsKey( doms[i]+nameSpaceExt ) ) {
                log.addInfo("KosToSS mapDomainsExist does NOT contain additionalDomain :"+doms[i]);
                return false;
            }
        }
        log.addInfo("KosToSS mapDomainsExist contains all additionalDomains :"+domID);

        return true;
    }

	/**
	 * Builds the patient for the ADT feed: demographics come from the KOS dataset through
	 * DtoConvert and PixPatientDtoHandle. One PIX identifier is added, typed "PI", whose universal
	 * ID, ID type and namespace come from the local ID.
	 */
	private PixPatientDto getPixPatFromDs(Dataset ds, ArchiveLogMessage log, Hl7PatId localHl7PatId)
		throws Exception
	{
		DtoConvert converter = new DtoConvert();
		PixPatientDto dto = new PixPatientDto();
		dto = (PixPatientDto)converter.convertFromDataset( dataset,
			dto, new PixPatientDtoHandle() );
		
		PixDto pix = new PixDto();
		pix.setPatientID( localHl7PatId.getPatId());
		pix.setPatientIDType( "PI");
		
		IdentityDomainDto ident = new IdentityDomainDto();
		ident.setAuthUniversalID( localHl7PatId.getDomainId());
		ident.setAuthUniversalIDType( localHl7PatId.getDomainType());
		ident.setAuthNamespaceID( localHl7PatId.getNameSpace());
		
		pix.setIdentityDom( ident );
		dto.addPix( pix );

		log.addInfo("converted PixPat from Ds :");
		log.addInfo( dto.toStringDto( true, true ));
		
		return dto;
	}
	
        /**
         * Runs a submission: build metadata from the incoming KOS, look for an approved KOS of the
         * same study, then merge or remove images in it. After that it builds the submission set,
         * writes a temporary file and sends the request, and deletes the file afterwards. A
         * modificator other than "append" or "remove" submits the incoming KOS as a replacement
         * without merging.
         */
        private void importToRepository( Dataset kosDataset, Hl7PatId localPatientId, Hl7PatId xdsPatientId, String modificator)
                throws Exception
        {
            log.addInfo( "KOS submission HL7PatientID " + localPatientId.getPatId() + "^^^&" +
                            localPatientId.getDomainId() + "&" + localPatientId.getDomainType() +
                            "\nXDSPatientID " + xdsPatientId.getPatId() + "^^^&" + xdsPatientId.getDomainId() +
                            "&" + xdsPatientId.getDomainType()); 
            mappingReader = new XdsCodeMappingReader(calledAET);

            // create DocumentMetadata
            DocumentMetadata dm = null;
            DocDsData xdsDocument = null;
            try {
                // CX-style IDs, for example patient "123" in domain "1.2.3" of type ISO becomes
                // "123^^^&1.2.3&ISO".
                String xds_id = xdsPatientId.getPatId() + "^^^&" + xdsPatientId.getDomainId() + "&" + xdsPatientId.getDomainType();
                String local_id = localPatientId.getPatId() + "^^^&" + localPatientId.getDomainId() + "&" + localPatientId.getDomainType();
                // Metadata is built from the incoming KOS before any merge, so names, event codes
                // and slots describe the new KOS and not the merged one.
                dm = createDocumentMetadata(kosDataset, localPatientId.getDomainId(), local_id, xds_id);

                // query repository for existing document
                try {
                    String studyUID = kosDataset.getString( Tags.StudyInstanceUID);
                    xdsDocument = queryForExistingDocument(studyUID, xds_id);
                } catch (Exception e) {
                    log.addError("Error queryForExistingDocument: " + e.getMessage(), e);
                    throw e;
                }
                if ( xdsDocument != null ) {
                    if ( log.shouldLog( Level.FINEST))
                        log.addFinest("ExistingKos from XdsRep :", Util.getDsDump( xdsDocument.ds, log, Level.FINEST));

                    // The new document replaces the found one: its UUID becomes the parent, with
                    // relationship RPLC.
                    dm.setParentDocumentID(xdsDocument.docItem.getUUID());
                    dm.setParentDocumentRelationship("RPLC");

                    KeyObjectCreator creator = new KeyObjectCreator();
                    // append returns the merged dataset; when isModified is false nothing is
                    // submitted and the method returns normally.
                    if ( modificator.equals("append") ) {
                        kosDataset = creator.append(xdsDocument.ds, kosDataset);
                        if ( !creator.isModified() ) {
                            log.addInfo("No images appended to existing KOS");
                            return;
                        }
                        else {
                            log.addInfo("Append NEW images to existing KOS");
                        }
                    }
                    else if ( modificator.equals("remove") ) {
                        kosDataset = creator.remove(xdsDocument.ds, kosDataset);
                        if ( !creator.isModified() ) {
                            log.addInfo("No images removed from existing KOS");
                            return;
                        }
                        else if ( creator.isCleared() ) {
                            log.addInfo("All images removed from existing KOS, deprecate last KOS");
                            deprecateKeyObject( xdsDocument, localPatientId, xdsPatientId );
                            return;
                        }
                        else {
                            log.addInfo("Removed images from existing KOS");
                        }
                    }

                    if ( log.shouldLog( Level.FINEST))
                        log.addFinest("Appended KOS:", Util.getDsDump( kosDataset, log, Level.FINEST));
                }
            } catch (Exception e) {
                log.addError( "Error happend while modifing existing KOS", e);
                log.addError( "Submited KOS:", Util.getDsDump( kosDataset, log, Level.SEVERE));
                if ( xdsDocument != null )
                    log.addError( "XdsRepository KOS:", Util.getDsDump( xdsDocument.ds, log, Level.SEVERE));
                throw new Exception("Error creating DocumentMetadada", e);
            }

            SubmissionSetMetadata ssm = null;
            try {
                    ssm = createSubmissionSet(localPatientId, xdsPatientId);
            } catch (Exception e) {
                    throw new Exception("Error creating SubmissionSetMetadada", e);
            }

            SourceDocument[] documents = new SourceDocument[1];
            // The merged or incoming dataset is written to a temporary file; a null result means
            // it cannot be submitted.
            File f = writeDataset(kosDataset);
            if (f == null)
                    throw new Exception("Key Object Selection Document not importable!");
            documents[0] = new SourceDocument(f, dm, false);

            if (log.shouldLog(Level.FINE)) {
                    log.addFine(ssm.toString());
                    log.addFine(dm.toString());
            }

            XdsSource source = kosToSubSetCfg.getAdpater().getXdsSourceCfg().getXdsSourceDevice();

            // Overwrites the source ID that createSubmissionSet set from the local patient ID with
            // the configured XDS source ID.
            ssm.setSourceID(source.getXdsSourceIdTranslated());

            XdsRepository repository = kosToSubSetCfg.getAdpater().getXdsSourceCfg().getXdsRepositoryDevice();
            // The submit URL is taken from the repository device for this source, and an empty URL
            // stops the submission.
            String url = repository.getXdsRepositorySubmitURL(source);
            if (url == null || url.length() == 0)
                    throw new Exception("No XdsRepository URL for submit!");

            log.addInfo("Submit KOS XDSPatientID " + xdsPatientId.getPatId() + "^^^&" + xdsPatientId.getDomainId() +
                            "&" + xdsPatientId.getDomainType() + " to " + url);

            XdsSourceRequest xds_source = new XdsSourceRequest( source );
            // Registers this instance so the SOAP callbacks set error and errorTxt for this
            // request.
            xds_source.addSoapResponseListener( this );

            XdsAuditParameter audit_parameter = new XdsAuditParameter( DcmDeviceCfg.getInstance().getDeviceName(),
                            null, null, xdsPatientId.getPatId() );

            try {
                // MetadataCreator combines document and submission-set metadata into the registry
                // payload sent along with the single file.
                xds_source.request( audit_parameter, new MetadataCreator(dm, ssm, null).create(), documents,
                                new XdsB12Endpoint(url, dummyTokens) );
            } finally {
                // delete tmp KOS-file
                log.addFine( "importToRepository: deleting tmp KOS-file: " + f.getAbsolutePath() );
                // A failed delete marks the call as failed, so the method throws even when the
                // repository accepted the submission.
                if ( !f.delete() ) {
                    this.error = true;
                    this.errorTxt = "Failed to delete temporary KOS-file: " + f.getAbsolutePath();
                }
            }
            // Relies on the callbacks having run by the time request returns; a missing success
            // callback leaves error as it was.
            if (error)
                throw new Exception(errorTxt);
        }
	
    /**
     * Deprecation driven by an availability notification. It returns quietly when no study is
     * UNAVAILABLE or when the registry has no matching approved KOS.
     */
    private void deprecateKeyObject( Dataset ianDataset, Hl7PatId localPatientID, Hl7PatId xdsPatientID )
            throws Exception
    {
        log.addInfo( "KOS deprecate HL7PatientID " + localPatientID.getPatId() + "^^^&" +
                        localPatientID.getDomainId() + "&" + localPatientID.getDomainType() +
                        "\nXDSPatientID " + xdsPatientID.getPatId() + "^^^&" + xdsPatientID.getDomainId() +
                        "&" + xdsPatientID.getDomainType());

        mappingReader = new XdsCodeMappingReader(calledAET);

        DocDsData docDsData = null;
        String xds_id = xdsPatientID.getPatId() + "^^^&" + xdsPatientID.getDomainId() + "&" + xdsPatientID.getDomainType();

        // query repository for existing document
        try {
            // A null UID means the notification reported no unavailable study.
            String studyUID = new IANParser().getUnavailableStudyUID( ianDataset );
            if ( studyUID == null ) {
                log.addInfo("IAN has no UNAVAILABLE status, nothing to deprecate");
                return;
            }
            docDsData = queryForExistingDocument(studyUID, xds_id);
        } catch (Exception e) {
            log.addError("Error queryForExistingDocument: " + e.getMessage(), e);
            throw e;
        }

        if ( docDsData == null ) {
            return;
        }
        else {
            deprecateKeyObject( docDsData, localPatientID, xdsPatientID );
        }
    }

    /**
     * Sets the registry status of the found document to Deprecated. It uses the registry's update
     * URL, or its SSL variant when the source supports secure connections and that URL is not
     * empty.
     */
    private void deprecateKeyObject( DocDsData xdsDocument, Hl7PatId localPatientID, Hl7PatId xdsPatientID )
            throws Exception
    {
        SubmissionSetMetadata ssm = null;
        try {
                ssm = createSubmissionSet(localPatientID, xdsPatientID);
        } catch (Exception e) {
                throw new Exception("Error creating SubmissionSetMetadada", e);
        }

        XdsSource source = kosToSubSetCfg.getAdpater().getXdsSourceCfg().getXdsSourceDevice();
        ssm.setSourceID(source.getXdsSourceIdTranslated());

        // create update request
        XdsRegistry registry = kosToSubSetCfg.getAdpater().getXdsSourceCfg().getXdsRegistryDevice();
        String url = registry.getUpdateDocumentSetUrl();
        // The SSL URL is used only when it is non-empty; otherwise the plain update URL stays.
        if (source.isSecurePossible()) {
                String secure = registry.getUpdateDocumentSetSSLUrl();
                if (secure != null && secure.length() != 0)
                        url = secure;
        }
        if (url == null || url.length() == 0)
                throw new Exception("No XdsRegistry URL for update!");

        log.addInfo("Deprecate KOS XDSPatientID " + xdsPatientID.getPatId() + "^^^&" + xdsPatientID.getDomainId() +
                        "&" + xdsPatientID.getDomainType() + " to " + url);

        XdsUpdateRequest updateRequest = new XdsUpdateRequest(source);
        updateRequest.addSoapResponseListener(this);

        DocumentItem documentToDeprecate = xdsDocument.docItem;
        MetadataUpdateCreator updateCreator = new MetadataUpdateCreator();
        // The document is deprecated in the registry and the status change is tied to this
        // submission set.
        Document deprecate = updateCreator.createUpdateAvailabilityStatus(documentToDeprecate, "urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated", ssm);

        XdsAuditParameter audit_parameter = new XdsAuditParameter(DcmDeviceCfg.getInstance().getDeviceName(),
                        null, null, xdsPatientID.getPatId());

        // Sent through the registry endpoint with the same tokens. Success is read from error once
        // the call returns, just as for submissions.
        updateRequest.updateDocumentSet(audit_parameter, deprecate, new XdsB12Endpoint(url, dummyTokens));

        if (error)
                throw new Exception(errorTxt);
    }
	
	/**
	 * Finds the approved KOS for the study by a FindDocuments-style query. It filters on the study
	 * UID as event code and the KOS format code, then retrieves each DICOM result and returns the
	 * first whose Modality is KO and whose StudyInstanceUID matches. It returns null when nothing
	 * matches.
	 */
	private DocDsData queryForExistingDocument(String studyUID, String xdsPatientID)
			throws Exception, DOMException, MissingQueryArgumentException,
			ParserConfigurationException, QueryCreationException,
			SoapRequestException, QueryFailedException, ResultParserException
	{
		log.addInfo("Query for existing KOS on Patient " + xdsPatientID);
		log.addInfo("Use StudyUID " + studyUID);
		
		// Each link of the consumer configuration is checked separately so the exception names the
		// missing part.
		if ( kosToSubSetCfg.getAdpater() == null )
                    throw new Exception("adpater of kosToSubSet == null,  "+kosToSubSetCfg);
		if ( kosToSubSetCfg.getAdpater().getXdsConsumerCfg() == null )
                    throw new Exception("XdsConsumer of adapter == null,  "+kosToSubSetCfg.getAdpater());
		if ( kosToSubSetCfg.getAdpater().getXdsConsumerCfg().getXdsConsumerDevice() == null )
                    throw new Exception("XdsConsumerDevice of xdsConsumer == null,  "+kosToSubSetCfg.getAdpater().getXdsConsumerCfg());
		if ( kosToSubSetCfg.getAdpater().getXdsConsumerCfg().getXdsRegistryDevice() == null )
                    throw new Exception("XdsRegistryDevice of xdsConsumer == null,  "+kosToSubSetCfg.getAdpater().getXdsConsumerCfg());

		XdsConsumer consumer = kosToSubSetCfg.getAdpater().getXdsConsumerCfg().getXdsConsumerDevice();
		XdsRegistry registry = kosToSubSetCfg.getAdpater().getXdsConsumerCfg().getXdsRegistryDevice();
		
		String url = registry.getXdsRegistryWsdlURLTranslated();
		// The secure WSDL URL is used only when the consumer device supports it and the consumer
		// configuration asks for it, and only if that URL is non-empty.
		if ( consumer.isSecurePossible() && kosToSubSetCfg.getAdpater().
			getXdsConsumerCfg().isSecure())
		{
			String secure = registry.
				getXdsRegistryWsdlSecureURLTranslated();
			
			if ( secure != null && secure.length() != 0 )
				url = secure;
		}
		if ( url == null || url.length() == 0 )
			throw new Exception("No XdsRegistry URL for query!");
			
		log.addInfo( "XdsRegistry query URL " + url );
				
		XdsStoredQuery query = new XdsStoredQuery(consumer);
		query.setSoapEndpoint( new XdsB12Endpoint( url, dummyTokens));
		
		XdsAuditParameter audit_parameter = new XdsAuditParameter(
				DcmDeviceCfg.getInstance().getDeviceName(), "KOS-SS",
				"KOS-SS", xdsPatientID);
		
		// The event code filter uses the StudyInstanceUID of the dataset held by this instance.
		CodeSchema eventCode = new CodeSchema( dataset.
				getString( Tags.StudyInstanceUID), DICOM_UID_Registry);
		// Same format code that createDocumentMetadata sets, so only KOS documents submitted this
		// way match.
		CodeSchema formatCode = new CodeSchema( "1.2.840.10008.5.1.4.1.1.88.59",
			DICOM_UID_Registry);
		CodeQueryParameter eventCodeQueryParameter =
			new CodeQueryParameter(new CodeSchema[]{ eventCode }, "or");
		CodeQueryParameter formatCodeQueryParameter =
			new CodeQueryParameter(new CodeSchema[]{ formatCode }, "or");

		// The null arguments leave those query filters unset; only the patient, event code, format
		// code and Approved status restrict the result.
		List<DocumentItem> items = query
				.getDocumentsForPatient( audit_parameter, 
				xdsPatientID, null, null, null, null, null,
				null, null, eventCodeQueryParameter, null, null,
				formatCodeQueryParameter,
				new String[] {"urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"} );
                
		if ( items == null ||  items.size() == 0 ) {
                    log.addInfo("DocumentItem[] are null No Existing KOS for Patient "+
                        xdsPatientID+" StudyUID "+dataset.getString( Tags.StudyInstanceUID)+" found ... return null");
                    return null;
		}
		log.addInfo( "found '" + items.size() + "' DocumentItems with PatientID " +
				xdsPatientID+ " StudyUID " + dataset.getString( Tags.StudyInstanceUID));
		
		// Results are checked in the order the registry returned them, and the first matching KOS
		// wins.
		for ( DocumentItem document : items)
		{
			Dataset maybe_kos = getDicomObject(query, audit_parameter, document, log);
			if (maybe_kos != null && maybe_kos.getString(Tags.Modality).equals("KO")) {
				log.addInfo("found KOS ( Modality=KO ) :"+document.getUniqueID()+" / "+
                                    document.getUUID()+" / "+document.getDescription());
				// The returned KOS must belong to the same study as the held dataset; a KOS of
				// another study is skipped.
				if (maybe_kos.getString(Tags.StudyInstanceUID).equals(dataset.getString(Tags.StudyInstanceUID))) {
					log.addInfo("found same study in old and new KOS :"+
						dataset.getString( Tags.StudyInstanceUID));
					return new DocDsData(maybe_kos, document);
				}
			}
			else {
				log.addInfo("this is NOT a KOS :"+document.getUniqueID()+" / "+
                                    document.getUUID()+" / "+document.getDescription());
			}
		}
		
		return null;
	}
	
	/**
	 * Only documents with MIME type application/dicom are retrieved; any other type returns null
	 * and is logged as not a KOS.
	 */
	private Dataset getDicomObject( XdsStoredQuery query, XdsAuditParameter audit_parameter,
		DocumentItem item, ArchiveLogMessage log)
		throws Exception
	{
		Dataset maybe_kos = null;
		if (item.getMimeType().getMimeType().equals("application/dicom")) {
                    InputStream in = query.retrieveDocument( audit_parameter,
                        item).getDocumentStream();
                    maybe_kos = getDatasetFromURL( in, log);
                }
		return maybe_kos;
	}
	
	private Dataset getDatasetFromURL(InputStream in, ArchiveLogMessage log)
			throws MalformedURLException, IOException {
		log.addInfo( "Try to load existing KOS from InputStream");
		
		Dataset ds = DcmObjectFactory.getInstance()
				.newDataset();
		// read everything up to the pixel data
		try {
			// Parsing stops at the PixelData tag, so anything after it is not read into the
			// dataset.
			ds.readFile( in, FileFormat.DICOM_FILE, Tags.PixelData );
		} finally {
			// The stream is closed here whether or not the read succeeds.
			in.close();
		}
		
		return ds;
	}

	/**
	 * Writes the dataset to "<StudyInstanceUID>.dcm" in the working directory, for example
	 * "1.2.3.dcm". The canonical-path check rejects any name that would resolve outside that
	 * directory. Any failure is printed and turned into a null return.
	 */
	private File writeDataset(Dataset ds)
        {
            File kosF = new File(ds.getString( Tags.StudyInstanceUID) + ".dcm");
            File f = new File( kosF.getAbsolutePath());
            try {
                File workDir = new File("").getAbsoluteFile().getCanonicalFile();
                if ( !workDir.equals( f.getCanonicalFile().getParentFile()) )
                    throw new IOException("KOS file is not inside the working directory: " + f.getAbsolutePath());
                // File meta information is created with the given transfer syntax, and the write
                // below encodes with the syntax read back from it, so header and body agree.
                ds.setFileMetaInfo(DcmObjectFactory.getInstance().newFileMetaInfo(
                                ds, "1.2.840.10008.1.2.1"));//TODO: syntax configurable

                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream( f));
                try {
                    ds.writeFile( bos, DcmEncodeParam.valueOf(ds.getFileMetaInfo().
                            getTransferSyntaxUID()));//TODO: syntax configurable
                } finally {
                    // Closed in finally so the file handle is released before the caller tries to
                    // delete the file.
                    bos.close();
                }
                return f;
            } catch (Exception ex) {
                System.out.println("#AY# KosToSS.writeDataset: failed to write file: "+f.getAbsolutePath() );
                ex.printStackTrace();
                return null;
            }
        }
	
	/**
	 * Builds document metadata for the KOS. MIME type, format code and language are fixed;
	 * creation time comes from study date and time, or the current time if absent; the patient is
	 * the XDS ID; the author institution comes from the ID domain. Name, description and custom
	 * slots come from the dataset. All coded values come from mappingReader, which must already be
	 * set.
	 */
	private DocumentMetadata createDocumentMetadata(Dataset dataset,
			String local_domain_id, String local_patient_id,
			String xds_patient_id) throws Exception {
		DocumentMetadata dm = new DocumentMetadata();
		dm.setMimeType(new MimeType("application/dicom", "application/dicom"));
		dm.setFormatCode(new IHEClassification("1.2.840.10008.5.1.4.1.1.88.59",
				"Key Object Selection Document", DICOM_UID_Registry));
		dm.setLanguageCode("de-at"); //TODO: ConfigTag

		// Falls back to the current time when study date and time are absent.
		Date d = dataset.getDateTime( Tags.StudyDate, Tags.StudyTime);
		if (d == null) {
			dm.setCreationTime(Calendar.getInstance());
		} else {
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			dm.setCreationTime(c);
		}

		dm.setPatientID( xds_patient_id);

                // The institution defaults to the bare domain ID. When the code item has a
                // display, it becomes "display^^^^^&domain&ISO", for example
                // "Clinic^^^^^&1.2.3&ISO". A lookup exception keeps the default.
                String institution = local_domain_id;
                try {
                    CodeItem itemIDDomain = GlobalCodeMapper.getCodeMapper().getIDDomain( local_domain_id );
                    if ( itemIDDomain != null ) {
                        institution = itemIDDomain.getDisplay();
                        if ( institution == null || institution.length() == 0 ) {
                            institution = local_domain_id;
                        }
                        else {
                            institution = institution+"^^^^^&"+local_domain_id+"&ISO";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
	    List<String> authorInstitution = new ArrayList<String>();
	    authorInstitution.add( institution);

	    List<AuthorMetadata> author = new ArrayList<AuthorMetadata>();
	    author.add( new AuthorMetadata( authorInstitution, "Acme-Health", null));
	    dm.setAuthor( author);

		// Modality of the first loadable image referenced by the KOS. A parse failure or no images
		// leaves it null.
		String modality = null;
		try {
			KeyObjectParser ko = new KeyObjectParser();
			KeyObjectLoadData ld = ko.parseKOSDataset( dataset);
			if (ld != null) {
				LoadableImage[] images = ld.getLoadableImage();
				if ( images != null && images.length != 0) {
					modality = images[0].getModality();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// With description "Chest" and modality "CT" the name is "CT - Chest". Description only
		// gives "Chest", modality only gives "CT", and with neither a fixed default name is used.
		if ( dataset.getString( Tags.StudyDescription) != null &&
			dataset.getString( Tags.StudyDescription).length() != 0 )
		{
			if ( modality != null && modality.length() != 0 ) {
				dm.setName(modality + " - " +  dataset.getString( Tags.StudyDescription));
			}
			else {
				dm.setName( dataset.getString( Tags.StudyDescription));
			}
			dm.setDescription("Acme-Health KOS Document");
			dm.addCustomSlot("studyDescription", dataset.getString( Tags.StudyDescription));
		}
		else {
			if ( modality != null && modality.length() != 0 ) {
				dm.setName(modality);
				dm.setDescription("Acme-Health KOS Document");
			}
			else {
				dm.setName("Acme-Health KOS Document");
				dm.setDescription("Acme-Health KOS Document");
			}
		}

		// The source patient info lists the local ID as PID-3, the patient name as PID-5 and the
		// birth date as PID-7, each written as "field|value".
		dm.setSourceRecordTargetID(local_patient_id);
		List<String> targetInfo = new ArrayList<String>();
		targetInfo.add("PID-3|" + local_patient_id);
		targetInfo.add("PID-5|" + dataset.getString( Tags.PatientName));
		targetInfo.add("PID-7|" + dataset.getString( Tags.PatientBirthDate));
		dm.setSourceRecordTargetInfo(targetInfo);

		dm.setClassCode(new IHEClassification(
			mappingReader.getClassCode().getCode(),
			mappingReader.getClassCode().getDisplay(),
			mappingReader.getClassCode().getCodingScheme() ));
		dm.addConfidentialityCode( new IHEClassification(
			mappingReader.getConfidentialityCode().getCode(),
			mappingReader.getConfidentialityCode().getDisplay(),
			mappingReader.getConfidentialityCode().getCodingScheme()) );

		// Accession number and StudyInstanceUID become event codes only when present and
		// non-empty; each is also stored as a custom slot.
		List<IHEClassification> eventCodes = new ArrayList<IHEClassification>();
		if ( dataset.getString( Tags.AccessionNumber) != null &&
				dataset.getString( Tags.AccessionNumber).length() != 0)
		{
			eventCodes.add(new IHEClassification( dataset
					.getString( Tags.AccessionNumber), "AccessionNumber", "DCM"));
			dm.addCustomSlot("accessionNumber",
					dataset.getString( Tags.AccessionNumber));
		}

		if ( dataset.getString( Tags.StudyInstanceUID) != null &&
			dataset.getString( Tags.StudyInstanceUID).length() != 0 )
		{
			eventCodes.add(new IHEClassification(dataset
					.getString( Tags.StudyInstanceUID), "StudyInstanceUID",
					DICOM_UID_Registry));
			dm.addCustomSlot("studyInstanceUID", dataset
					.getString( Tags.StudyInstanceUID));
		}

		if ( dataset.getString( Tags.ReferringPhysicianName) != null &&
			dataset.getString( Tags.ReferringPhysicianName).length() != 0 )
		{
			dm.addCustomSlot("referringPhysician", dataset
				.getString( Tags.ReferringPhysicianName));
		}
		if ( dataset.getString( Tags.StudyID) != null &&
				dataset.getString( Tags.StudyID).length() != 0)
		{
			dm.addCustomSlot("studyId", dataset.getString( Tags.StudyID));
		}
		if ( dataset.getString( Tags.SeriesDescription) != null &&
			dataset.getString( Tags.SeriesDescription).length() != 0)
		{
			dm.addCustomSlot("seriesDescription", dataset.
					getString( Tags.SeriesDescription));
		}
		if ( dataset.getString( Tags.NumberOfStudyRelatedInstances) != null &&
			dataset.getString( Tags.NumberOfStudyRelatedInstances).length() != 0)
		{
			dm.addCustomSlot("numberStudyRelatedInstances", dataset.
				getString( Tags.NumberOfStudyRelatedInstances));
		}
		dm.setEventCode( eventCodes);

		dm.setHealthcareFacilityCode(new IHEClassification(
				mappingReader.getHealthcareFacilityCode().getCode(),
				mappingReader.getHealthcareFacilityCode().getDisplay(),
				mappingReader.getHealthcareFacilityCode().getCodingScheme() ));
		dm.setPracticeSettingCode(new IHEClassification(
				mappingReader.getPracticeSettingCode().getCode(),
				mappingReader.getPracticeSettingCode().getDisplay(),
				mappingReader.getPracticeSettingCode().getCodingScheme() ));
		dm.setTypeCode(new IHEClassification(
				mappingReader.getTypeCode().getCode(),
				mappingReader.getTypeCode().getDisplay(),
				mappingReader.getTypeCode().getCodingScheme() ));

		return dm;
	}
	
        /**
         * Submission time is the current time and the patient is the XDS ID in CX form. The source
         * ID set here from the local ID is overwritten by both callers with the configured XDS
         * source ID.
         */
        private SubmissionSetMetadata createSubmissionSet(Hl7PatId localPatientId, Hl7PatId xdsPatientId) throws Exception
        {
            SubmissionSetMetadata ssm = new SubmissionSetMetadata();
            ssm.setSubmissionTime(Calendar.getInstance());
            ssm.setPatientID(xdsPatientId.getPatId() + "^^^&" +
                            xdsPatientId.getDomainId() + "&" + xdsPatientId.getDomainType());
            ssm.setSourceID(localPatientId.getPatId() + "^^^&" +
                            localPatientId.getDomainId() + "&" + localPatientId.getDomainType());
            // where to get SourceID??? DocumentHandler localpatid or calledaet??
            ssm.setDescription("Automatic created KeyObjectSelection document");
            ssm.setName("Acme-Health Submission");
            // The content type code comes from mappingReader, so the caller must create it first.
            ssm.setContentTypeCode(new IHEClassification(
                            mappingReader.getContentTypeCode().getCode(),
                            mappingReader.getContentTypeCode().getDisplay(),
                            mappingReader.getContentTypeCode().getCodingScheme() ));
            return ssm;
        }
	
	// listeners
	public void onSoapConnectionError(Exception e, Document submission_set,
			SourceDocumentItem[] items) {
		// Marks the pending request as failed with the connection error text, which the send
		// method then throws.
		this.log.addError("No Connection to repository", e);
		this.error = true;
		this.errorTxt = "No Connection to repository " + e.getMessage();
	}

	public void onSoapErrorResponse(Exception e, String response) {
		// The response text becomes errorTxt, so the exception from the send method carries the
		// registry or repository answer.
		this.log.addError("Submission to repository failed " + response, e);
		this.error = true;
		this.errorTxt = response;
	}

	public void onSoapSuccessResponse(String response) {
		// Sets error to false when a request succeeds; the send methods treat the request as
		// successful only after this.
		this.log.addInfo("Submission to repository successful\n" + response);
		this.error = false;
	}
	
	/**
	 * small class to hold Dataset and additional properties like
	 * repository uuid
	 */
	class DocDsData {
		/**
		 * The existing KOS retrieved from the repository, used as the base for append or remove.
		 */
		private Dataset ds = null;
		/**
		 * Registry entry of that KOS; its UUID becomes the parent of a replacement, and the entry
		 * itself is the target of a deprecation.
		 */
		private DocumentItem docItem = null;
		public DocDsData(Dataset ds, DocumentItem docItem) {
			super();
			this.ds = ds;
			this.docItem = docItem;
		}
	}

        public static void main(String args[])
            throws Exception
        {
            System.out.println("start read DS file");
            File f = new File("/Users/example/Downloads/273cd4f17f00000141a484a28df2671c.dcm");
            DataSetReader dsReader = new DataSetReader();
            dsReader.readDataSet(f, false);
            System.out.println("read DS file done ");
        }
}

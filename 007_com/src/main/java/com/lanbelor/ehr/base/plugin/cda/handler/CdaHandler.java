/*
 * Exposes CDA document operations as named executors. Each operation sits in an SHandlerExecRspRq
 * field whose exec forwards to a private method, and a public getter hands that executor out. The
 * creation methods share one path: they take the logged-in user from the "JalriRoPlugin" access
 * and resolve locale and country from the request or the session user. They then fill empty codes
 * from the plugin configuration or a CdaSet, build a DOM document through a document-type class,
 * and serialize it to bytes returned with the media type "text/xml". The other operations parse
 * CDA bytes to merge them, build or extend an XDS source submission, or fetch a CDA over HTTP and
 * map it into a response object. Every major step is timed as a child Transaction of the passed
 * transaction, opened with addChild and closed with stop.
 */
package com.lanbelor.ehr.base.plugin.cda.handler;

import com.lanbelor.authentication.plugin.access.JalriRoPluginAccess;
import com.lanbelor.cda.admission.AdmissionDocument;
import com.lanbelor.cda.ap.ape.APEDocument;
import com.lanbelor.cda.ap.aphp.APHPDocument;
import com.lanbelor.cda.ap.apl.APLDocument;
import com.lanbelor.cda.ap.aps.APSDocument;
import com.lanbelor.cda.base.data.CdaType;
import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.bppc.BPPCDocument;
import com.lanbelor.cda.bppc.data.BPPCPolicy;
import com.lanbelor.cda.ccd.base.CCDDocument;
import com.lanbelor.cda.ccd.c32.C32Document;
import com.lanbelor.cda.ccd.crd.CRDocument;
import com.lanbelor.cda.ccd.dsc.DSCDocument;
import com.lanbelor.cda.convert.CdaConverter;
import com.lanbelor.cda.edes.ctnn.CompositeTriageNursingNote;
import com.lanbelor.cda.edes.edpn.EDPhysicianNote;
import com.lanbelor.cda.edes.edr.EDReferralSummary;
import com.lanbelor.cda.edes.nn.NursingNote;
import com.lanbelor.cda.edes.tn.TriageNote;
import com.lanbelor.cda.elga.dir.DiagnosticImagingReport;
import com.lanbelor.cda.eppc.EPPCDocument;
import com.lanbelor.cda.ic.ImmunizationContent;
import com.lanbelor.cda.lab.LabDocument;
import com.lanbelor.cda.ldhp.LDHPDocument;
import com.lanbelor.cda.lds.LDSDocument;
import com.lanbelor.cda.level1.CdaLevel1Document;
import com.lanbelor.cda.mds.MDSDocument;
import com.lanbelor.cda.pharm.dis.DispensationDocument;
import com.lanbelor.cda.pharm.padv.PharmAdviceDocument;
import com.lanbelor.cda.pharm.pre.PrescriptionDocument;
import com.lanbelor.cda.prphca.PRPHCaDocument;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.cda.utilities.DateTimeUtilities;
import com.lanbelor.cda.visit.OutPatientVisitSummary;
import com.lanbelor.cda.xdsms.discharge.DischargeSummary;
import com.lanbelor.cda.xdsms.referral.ReferralSummary;
import com.lanbelor.cda.xphr.extract.XPHRExtractDocument;
import com.lanbelor.cda.xphr.update.XPHRUpdateDocument;
import com.lanbelor.ehr.base.plugin.EhrBasePluginHandler;
import com.lanbelor.ehr.base.plugin.SHandlerExecRspRq;
import com.lanbelor.ehr.base.plugin.cda.CdaPluginCfg;
import com.lanbelor.ehr.base.plugin.cda.data.CdaBppcCreationRq;
import com.lanbelor.ehr.base.plugin.cda.data.CdaBppcCreationRsp;
import com.lanbelor.ehr.base.plugin.cda.data.CdaCreationRq;
import com.lanbelor.ehr.base.plugin.cda.data.CdaCreationRsp;
import com.lanbelor.ehr.base.plugin.cda.data.CdaEppcCreationRq;
import com.lanbelor.ehr.base.plugin.cda.data.CdaEppcCreationRsp;
import com.lanbelor.ehr.base.plugin.cda.data.CdaLabCreationRq;
import com.lanbelor.ehr.base.plugin.cda.data.CdaLabCreationRsp;
import com.lanbelor.ehr.base.plugin.cda.data.CdaLevel1CreationRq;
import com.lanbelor.ehr.base.plugin.cda.data.CdaLevel1CreationRsp;
import com.lanbelor.ehr.base.plugin.cda.data.CdaMergeRq;
import com.lanbelor.ehr.base.plugin.cda.data.CdaMergeRsp;
import com.lanbelor.ehr.base.plugin.cda.data.CdaMetadataAppendRq;
import com.lanbelor.ehr.base.plugin.cda.data.CdaMetadataAppendRsp;
import com.lanbelor.ehr.base.plugin.cda.data.CdaMetadataBindingRq;
import com.lanbelor.ehr.base.plugin.cda.data.CdaMetadataBindingRsp;
import com.lanbelor.ehr.base.plugin.cda.data.CdaMetadataCreationRq;
import com.lanbelor.ehr.base.plugin.cda.data.CdaMetadataCreationRsp;
import com.lanbelor.ehr.base.plugin.cda.data.CdaRetrieveRq;
import com.lanbelor.ehr.base.plugin.cda.data.CdaRetrieveRsp;
import com.lanbelor.ehr.base.plugin.cda.merge.CdaMerge;
import com.lanbelor.ehr.base.plugin.cda.metadata.XdsMetadata;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.translation.Translation;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.cldtoehr.xds.DocumentClientDto;
import com.melvitro.cldtouser.IOrganization;
import com.melvitro.cldtouser.SpiritOrganisationClientDto;
import com.melvitro.cldtouser.SpiritUserClientDto;

import config.data.CdaSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.ProcessingInstruction;

/**
 * The CDA handler is used to access and manage Clinical Document Architecture (CDA) documents.
 * <br />
 */
public class CdaHandler extends EhrBasePluginHandler<CdaPluginCfg> {
	/**
	 * Name returned by getHandlerName; the base handler class reads it through that override
	 * rather than from this constant directly.
	 */
	public static final String HANDLER_NAME	= "CdaHandler";

	@Override
	protected String getHandlerName() {
		return HANDLER_NAME;
	}

	/**
	 * The string given to the executor constructor names the operation, and the anonymous exec
	 * only forwards the request and transaction to the private createBPPC below; every executor
	 * field in this class follows the same shape.
	 */
	private SHandlerExecRspRq<CdaBppcCreationRsp, CdaBppcCreationRq> createBPPC = new
			SHandlerExecRspRq<CdaBppcCreationRsp, CdaBppcCreationRq>(this, "createBPPC") {
				@Override
				protected CdaBppcCreationRsp exec(CdaBppcCreationRq rq, Transaction objTrans) throws Exception {
					return createBPPC(rq, objTrans);
				}
			};
	/**
	 * Returns the executor to {@link #createBPPC(CdaBppcCreationRq, com.melvitro.archive.log.transaction.Transaction)}.
	 *
	 * @return Executor to {@link #createBPPC(CdaBppcCreationRq, com.melvitro.archive.log.transaction.Transaction)}.
	 */
	public SHandlerExecRspRq<CdaBppcCreationRsp, CdaBppcCreationRq> getCreateBPPCExec() {
        return createBPPC;
    }
	/**
	 * Creates a BPPC document with the passed parameter.
	 *
	 * @param rq The rq CdaBppcCreationRq that holds all information needed to create CDA BPPC document.
	 * @param objTrans The transaction object to use for logging.
	 * @return Creation response CdaBppcCreationRsp that contains the CDA document as bytes.
	 * @throws Exception Thrown if an error occurs.
	 */
	private CdaBppcCreationRsp createBPPC(CdaBppcCreationRq rq, Transaction objTrans) throws Exception {
		// A null or empty policy list is rejected before the user lookup or any document building,
		// so at least one BPPCPolicy is a precondition of this operation.
		if( rq.getBPPCPolicyList() == null || rq.getBPPCPolicyList().size() <= 0 ) {
			throw new Exception("There has to be at least one BPPCPolicy in the List to create a valid BPPC document.");
		}

		// The user becomes the document author; the cast assumes the access registered under
		// "JalriRoPlugin" is a JalriRoPluginAccess, otherwise a ClassCastException ends the call.
		Transaction tGetUser = objTrans.addChild("getUser");
		JalriRoPluginAccess objAuthPlugin = (JalriRoPluginAccess)getSession().getPluginAccess("JalriRoPlugin");
		SpiritUserClientDto objUser = objAuthPlugin.getLoggedInUser().getUser();
		tGetUser.stop();

		// Locale resolution: a non-empty request locale wins and Translation derives the country
		// from it; otherwise the session user's java.util.Locale supplies both, so a Locale of
		// de_AT yields "de_AT" from toString and "AT" from getCountry.
		String strLocale = "";
		String strCountryCode = "";
		if( rq.getLocale() != null && !rq.getLocale().equals("") ) {
			strLocale = rq.getLocale();
			strCountryCode = Translation.getCountryFromLocale(strLocale);
		}
		else {
			try {
				strLocale = getSession().getUsr().getLocale().toString();
				strCountryCode = getSession().getUsr().getLocale().getCountry();
			}
			catch( Exception e ) {
				objTrans.addWarn("Getting locale of user failed. Use default locale 'en'.", e);
				strLocale = "en";
				strCountryCode = null;
			}
		}

		// Title and type code come from configuration only and cannot be overridden by the
		// request, unlike the confidentiality code just below, where an empty string counts the
		// same as null.
		String strTitle = getCfg().getStringValueFor(CdaPluginCfg.STR_BPPC_Title);
		String strTypeCode = getCfg().getStringValueFor(CdaPluginCfg.STR_BPPC_TypeCode);
		String strConfidentialityCode = "";
		if( rq.getConfidentialityCode() != null && !rq.getConfidentialityCode().equals("") )
			strConfidentialityCode = rq.getConfidentialityCode();
		else
			strConfidentialityCode = getCfg().getStringValueFor(CdaPluginCfg.STR_BPPC_ConfidentialityCode);

		// Before the document is built, CdaUtilities receives each policy in the request list
		// together with the configured policy code system and its name; the same list is then
		// handed to the BPPCDocument constructor.
		Transaction tSetDefaultPolicyCodeSystem = objTrans.addChild("setDefaultPolicyCodeSystem");
		String strPolicyCodeSystem = getCfg().getStringValueFor(CdaPluginCfg.STR_BPPC_PolicyCodeSystem);
		String strPolicyCodeSystemName = getCfg().getStringValueFor(CdaPluginCfg.STR_BPPC_PolicyCodeSystemName);
		for( BPPCPolicy objBPPCPolicy : rq.getBPPCPolicyList() ) {
			CdaUtilities.setPolicyCodeSystem(objBPPCPolicy, strPolicyCodeSystem, strPolicyCodeSystemName);
		}
		tSetDefaultPolicyCodeSystem.stop();

		org.w3c.dom.Document xmlBPPCDocument = null;
		String strFormatCode = null;
		// The scanned-document variant is chosen only when a file is present and the media type is
		// non-empty; a file with a null or empty media type falls through to the structured
		// variant. The two variants also report different configured format codes.
		if( rq.getFile() != null && rq.getMediaType() != null && !rq.getMediaType().equals("") ) {
			Transaction tCreateBPPCSD = objTrans.addChild("createBPPC-ScannedDocument");
			xmlBPPCDocument = new BPPCDocument(objUser, rq.getPatient(), strCountryCode, strLocale, strTypeCode, strTitle,
				strConfidentialityCode, rq.getBPPCPolicyList(), rq.getFile(), rq.getMediaType()).getCda();
			tCreateBPPCSD.stop();
			strFormatCode = getCfg().getStringValueFor(CdaPluginCfg.STR_BPPCSD_FormatCode);
		}
		else {
			// The level-2 configuration is used only by the structured variant; a non-empty value
			// from the request overrides the configured default.
			String strLevel2Config = "";
			if( rq.getLevel2Config() != null && !rq.getLevel2Config().equals("") )
				strLevel2Config = rq.getLevel2Config();
			else
				strLevel2Config = getCfg().getStringValueFor(CdaPluginCfg.STR_BPPC_Level2Config);

			Transaction tCreateBPPC = objTrans.addChild("createBPPC");
			xmlBPPCDocument = new BPPCDocument(objUser, rq.getPatient(), strCountryCode, strLocale, strTypeCode, strTitle,
				strConfidentialityCode, rq.getBPPCPolicyList(), strLevel2Config).getCda();
			tCreateBPPC.stop();
			strFormatCode = getCfg().getStringValueFor(CdaPluginCfg.STR_BPPC_FormatCode);
		}

		// The DOM document is written into an in-memory stream, so the whole serialized CDA is
		// held in memory before it is returned.
		Transaction tConvertDocumentToBytes = objTrans.addChild("convertDocumentToBytes");
		ByteArrayOutputStream objBppcStream = new ByteArrayOutputStream();
		new XmlSerializer().serialize(xmlBPPCDocument, objBppcStream);
		tConvertDocumentToBytes.stop();

		// The format code in the response is whichever of the two configured codes the branch
		// above selected.
		return new CdaBppcCreationRsp(objBppcStream.toByteArray(), "text/xml", strFormatCode);
	}

	/**
	 * Executor for createLab, built like the other executor fields.
	 */
	private SHandlerExecRspRq<CdaLabCreationRsp, CdaLabCreationRq> createLab = new
			SHandlerExecRspRq<CdaLabCreationRsp, CdaLabCreationRq>(this, "createLab") {
				@Override
				protected CdaLabCreationRsp exec(CdaLabCreationRq rq, Transaction objTrans) throws Exception {
					return createLab(rq, objTrans);
				}
			};
	/**
	 * Returns the executor to {@link #createLab(CdaLabCreationRq, com.melvitro.archive.log.transaction.Transaction)}.
	 *
	 * @return Executor to {@link #createLab(CdaLabCreationRq, com.melvitro.archive.log.transaction.Transaction)}.
	 */
	public SHandlerExecRspRq<CdaLabCreationRsp, CdaLabCreationRq> getCreateLabExec() {
        return createLab;
    }
	/**
	 * Creates a XD-Lab document with the passed parameter.
	 *
	 * @param rq The rq CdaLabCreationRq that holds all information needed to create Xd-Lab document.
	 * @param objTrans The transaction object to use for logging.
	 * @return Creation response CdaLabCreationRsp that contains the CDA document as bytes.
	 * @throws Exception Thrown if an error occurs.
	 */
	private CdaLabCreationRsp createLab(CdaLabCreationRq rq, Transaction objTrans) throws Exception {
		// User lookup and locale resolution repeat the BPPC steps, including the fallback to "en"
		// with a null country code when reading the session locale fails.
		Transaction tGetUser = objTrans.addChild("getUser");
		JalriRoPluginAccess objAuthPlugin = (JalriRoPluginAccess)getSession().getPluginAccess("JalriRoPlugin");
		SpiritUserClientDto objUser = objAuthPlugin.getLoggedInUser().getUser();
		tGetUser.stop();

		String strLocale = "";
		String strCountryCode = "";
		if( rq.getLocale() != null && !rq.getLocale().equals("") ) {
			strLocale = rq.getLocale();
			strCountryCode = Translation.getCountryFromLocale(strLocale);
		}
		else {
			try {
				strLocale = getSession().getUsr().getLocale().toString();
				strCountryCode = getSession().getUsr().getLocale().getCountry();
			}
			catch( Exception e ) {
				objTrans.addWarn("Getting locale of user failed. Use default locale 'en'.", e);
				strLocale = "en";
				strCountryCode = null;
			}
		}

		// Settings for XD-Lab come from the CdaSet keyed by CdaType.XDLab.toString(). That set
		// supplies the confidentiality default, type code, title, level-2 configuration and the
		// format code of the response.
		CdaSet objCdaSet = getCfg().getCdaSet(CdaType.XDLab.toString());

		// The confidentiality code taken from the request is used unless it is null or empty, in
		// which case the CdaSet value replaces it.
		String strConfidentialityCode = rq.getConfidentialityCode();
		if( strConfidentialityCode == null || strConfidentialityCode.equals("") ) {
			strConfidentialityCode = objCdaSet.getConfidentialityCode();
		}

		org.w3c.dom.Document xmlLabCDocument = null;
		// A file with a non-empty media type selects the variant that embeds the file; otherwise a
		// structured document is built from the level-2 configuration and speciality.
		if( rq.getFile() != null && rq.getMediaType() != null && !rq.getMediaType().equals("") ) {
			Transaction tCreateLabLevel1 = objTrans.addChild("createLabLevel1");
			// The author is a new MedicalPerson stamped with the current time and wrapping the
			// logged-in user, and the user's login organisation is passed as the organisation
			// argument.
			xmlLabCDocument = new LabDocument(strCountryCode, objCdaSet.getTypeCode(), objCdaSet.getTitle(), strConfidentialityCode,
				strLocale, rq.getPatient(), new MedicalPerson(Calendar.getInstance().getTime(), objUser), objUser.getLoginOrganisation(),
				rq.getRelatedDocument(), rq.getEncounter(), rq.getFile(), rq.getMediaType()).getCda();
			tCreateLabLevel1.stop();
		}
		else {
			// The request's level-2 configuration is kept unless it is null or empty, in which
			// case the CdaSet value is used.
			String strLevel2Config = rq.getLevel2Config();
			if( strLevel2Config == null || strLevel2Config.equals("") )
				strLevel2Config = objCdaSet.getLevel2Configuration();

			Transaction tCreateLab = objTrans.addChild("createLab");
			// Only the structured variant receives the request's speciality; the file variant has
			// no such parameter.
			xmlLabCDocument = new LabDocument(strCountryCode, objCdaSet.getTypeCode(), objCdaSet.getTitle(), strConfidentialityCode,
				strLocale, rq.getPatient(), new MedicalPerson(Calendar.getInstance().getTime(), objUser),
				objUser.getLoginOrganisation(), rq.getRelatedDocument(), rq.getEncounter(), rq.getSpeciality(),
				strLevel2Config).getCda();
			tCreateLab.stop();
		}

		Transaction tConvertDocumentToBytes = objTrans.addChild("convertDocumentToBytes");
		ByteArrayOutputStream objLabStream = new ByteArrayOutputStream();
		new XmlSerializer().serialize(xmlLabCDocument, objLabStream);
		tConvertDocumentToBytes.stop();

		// Both variants return the same format code taken from the CdaSet, unlike createBPPC,
		// which picks one of two codes.
		return new CdaLabCreationRsp(objLabStream.toByteArray(), "text/xml", objCdaSet.getFormatCode());
	}

	/**
	 * Executor for createCdaLevel1.
	 */
	private SHandlerExecRspRq<CdaLevel1CreationRsp, CdaLevel1CreationRq> createCdaLevel1 = new
			SHandlerExecRspRq<CdaLevel1CreationRsp, CdaLevel1CreationRq>(this, "createCdaLevel1") {
				@Override
				protected CdaLevel1CreationRsp exec(CdaLevel1CreationRq rq, Transaction objTrans) throws Exception {
					return createCdaLevel1(rq, objTrans);
				}
			};
	/**
	 * Returns the executor to {@link #createCdaLevel1(CdaLevel1CreationRq, com.melvitro.archive.log.transaction.Transaction)}.
	 *
	 * @return Executor to {@link #createCdaLevel1(CdaLevel1CreationRq, com.melvitro.archive.log.transaction.Transaction)}.
	 */
	public SHandlerExecRspRq<CdaLevel1CreationRsp, CdaLevel1CreationRq> getCreateCdaLevel1Exec() {
        return createCdaLevel1;
    }
	/**
	 * Creates a Level 1 document filled with passed parameter.
	 *
	 * @param rq The rq CdaLevel1CreationRq that holds all information needed to create CDA level 1 document.
	 * @param objTrans The transaction object to use for logging.
	 * @return Creation response that contains the CDA document as bytes CdaLevel1CreationRsp.
	 * @throws Exception Thrown if an error occurs.
	 */
	private CdaLevel1CreationRsp createCdaLevel1(CdaLevel1CreationRq rq, Transaction objTrans) throws Exception {
		// Same user lookup and locale fallback as the other creation methods.
		Transaction tGetUser = objTrans.addChild("getUser");
		JalriRoPluginAccess objAuthPlugin = (JalriRoPluginAccess)getSession().getPluginAccess("JalriRoPlugin");
		SpiritUserClientDto objUser = objAuthPlugin.getLoggedInUser().getUser();
		tGetUser.stop();

		String strLocale = "";
		String strCountryCode = "";
		if( rq.getLocale() != null && !rq.getLocale().equals("") ) {
			strLocale = rq.getLocale();
			strCountryCode = Translation.getCountryFromLocale(strLocale);
		}
		else {
			try {
				strLocale = getSession().getUsr().getLocale().toString();
				strCountryCode = getSession().getUsr().getLocale().getCountry();
			}
			catch( Exception e ) {
				objTrans.addWarn("Getting locale of user failed. Use default locale 'en'.", e);
				strLocale = "en";
				strCountryCode = null;
			}
		}

		// Only the confidentiality code has a configured fallback here
		// (STR_CdaLevel1_ConfidentialityCode); type code and title are taken from the request as
		// they are.
		String strConfidentialityCode = rq.getConfidentialityCode();
		if( strConfidentialityCode == null || strConfidentialityCode.equals("") ) {
			strConfidentialityCode = getCfg().getStringValueFor(CdaPluginCfg.STR_CdaLevel1_ConfidentialityCode);
		}

		// There is no branch on file presence: the level-1 document always receives the request's
		// template id list, file and MIME type.
		Transaction tCreateCdaLevel1 = objTrans.addChild("createCdaLevel1");
		org.w3c.dom.Document xmlCdaLevel1Document = new CdaLevel1Document(objUser, rq.getPatient(), rq.getTemplateIdList(),
			strCountryCode, strLocale, rq.getTypeCode(), rq.getTitle(), strConfidentialityCode, rq.getFile(), rq.getMimeType()).getCda();
		tCreateCdaLevel1.stop();

		Transaction tConvertDocumentToBytes = objTrans.addChild("convertDocumentToBytes");
		ByteArrayOutputStream objCdaLevel1Stream = new ByteArrayOutputStream();
		new XmlSerializer().serialize(xmlCdaLevel1Document, objCdaLevel1Stream);
		tConvertDocumentToBytes.stop();

		// Unlike the other creation responses, this one carries no format code.
		return new CdaLevel1CreationRsp(objCdaLevel1Stream.toByteArray(), "text/xml");
	}

	/**
	 * Executor for mergeCDAs.
	 */
	private SHandlerExecRspRq<CdaMergeRsp, CdaMergeRq> mergeCDAs = new
			SHandlerExecRspRq<CdaMergeRsp, CdaMergeRq>(this, "mergeCDAs") {
				@Override
				protected CdaMergeRsp exec(CdaMergeRq rq, Transaction objTrans) throws Exception {
					return mergeCDAs(rq, objTrans);
				}
			};
	/**
	 * Returns the executor to {@link #mergeCDAs(CdaMergeRq, com.melvitro.archive.log.transaction.Transaction)}.
	 *
	 * @return Executor to {@link #mergeCDAs(CdaMergeRq, com.melvitro.archive.log.transaction.Transaction)}.
	 */
	public SHandlerExecRspRq<CdaMergeRsp, CdaMergeRq> getMergeCDAsExec() {
        return mergeCDAs;
    }
	/**
	 * Merges the passed documents. The merge configuration can either be set in the rq object or it is loaded
	 * from the cda plugin cfg (key: CdaPluginCfg.STR_DefaultMergeConfiguration).
	 *
	 * @param rq The rq CdaMergeRq holds information about the documents that should be merged.
	 * @param objTrans The transaction object to use for logging.
	 * @return A response CdaMergeRsp that contains the merged document.
	 * @throws Exception Thrown if an error occurs.
	 */
	private CdaMergeRsp mergeCDAs(CdaMergeRq rq, Transaction objTrans) throws Exception {
		// Only the language part of a locale is needed for merging, so a session Locale de_AT
		// yields "de". If reading it fails, "en" is used and a warning is logged.
		String strLanguageCode = "";
		if( rq.getLanguageCode() != null && !rq.getLanguageCode().equals("") ) {
			strLanguageCode = rq.getLanguageCode();
		}
		else {
			try {
				strLanguageCode = getSession().getUsr().getLocale().getLanguage();
			}
			catch( Exception e ) {
				objTrans.addWarn("Getting language code of user failed. Use default language code 'en'.", e);
				strLanguageCode = "en";
			}
		}

		// A non-empty merge configuration in the request overrides the configured
		// STR_DefaultMergeConfiguration.
		String strMergeConfig = "";
		if( rq.getMergeConfig() != null && !rq.getMergeConfig().equals("") ) {
			strMergeConfig = rq.getMergeConfig();
		}
		else {
			strMergeConfig = getCfg().getStringValueFor(CdaPluginCfg.STR_DefaultMergeConfiguration);
		}

		Transaction tConvertDocList = objTrans.addChild("convertDocListToXML");
		// A null document list from the request becomes an empty list here rather than an
		// exception; what the merger does with zero documents depends on CdaMerge.
		ArrayList<org.w3c.dom.Document> objDocumentList = convertDocumentList(rq.getDocumentList());
		tConvertDocList.stop();

		// A fresh merger is created for each call. setEffectiveTime and setId run after
		// mergeCdaDocuments and before getMergedDocument is read, so whatever they set is already
		// in place when the result is serialized.
		CdaMerge objCdaMerge = new CdaMerge();
		Transaction tMergeCDAs = objTrans.addChild("mergeCDAs");
		objCdaMerge.mergeCdaDocuments(objDocumentList, strMergeConfig, strLanguageCode);
		tMergeCDAs.stop();
		objCdaMerge.setEffectiveTime();
		objCdaMerge.setId();

		org.w3c.dom.Document xmlMergedCdaDocument = objCdaMerge.getMergedDocument();
		Transaction tConvertDocumentToBytes = objTrans.addChild("convertDocumentToBytes");
		ByteArrayOutputStream objMergedCdaStream = new ByteArrayOutputStream();
		new XmlSerializer().serialize(xmlMergedCdaDocument, objMergedCdaStream);
		tConvertDocumentToBytes.stop();

		// The response holds only the serialized merged document and the fixed media type
		// "text/xml".
		return new CdaMergeRsp(objMergedCdaStream.toByteArray(), "text/xml");
	}
	/**
	 * Converts a ArrayList<byte[]> of CDA documents to a parsed org.w3c.dom.Document ArrayList.
	 * @param objConvertDocumentList The given ArrayList<byte[]>
	 * @return The parsed ArrayList<org.w3c.dom.Document>
	 * @throws Exception Thrown if an error occurs.
	 */
	private ArrayList<org.w3c.dom.Document> convertDocumentList(ArrayList<byte[]> objConvertDocumentList) throws Exception {
		// Each byte array is parsed with XmlCreator in list order, so output index i matches input
		// index i. A null input gives an empty list, and any exception from parsing one entry
		// propagates, so no partial list is returned.
		ArrayList<org.w3c.dom.Document> objDocumentList = new ArrayList<org.w3c.dom.Document>();

		if( objConvertDocumentList != null ) {
			for( int i=0; i<objConvertDocumentList.size(); i++ )
				objDocumentList.add(XmlCreator.createDocument(objConvertDocumentList.get(i)));
		}

		return objDocumentList;
	}

	/**
	 * Executor for getCdaMetadataBinding.
	 */
	private SHandlerExecRspRq<CdaMetadataBindingRsp, CdaMetadataBindingRq> getCdaMetadataBinding = new
			SHandlerExecRspRq<CdaMetadataBindingRsp, CdaMetadataBindingRq>(this, "getCdaMetadataBinding") {
				@Override
				protected CdaMetadataBindingRsp exec(CdaMetadataBindingRq rq, Transaction objTrans) throws Exception {
					return getCdaMetadataBinding(rq, objTrans);
				}
			};
	/**
	 * Returns the executor to {@link #getCdaMetadataBinding(CdaMetadataBindingRq, com.melvitro.archive.log.transaction.Transaction)}.
	 *
	 * @return Executor to {@link #getCdaMetadataBinding(CdaMetadataBindingRq, com.melvitro.archive.log.transaction.Transaction)}.
	 */
	public SHandlerExecRspRq<CdaMetadataBindingRsp, CdaMetadataBindingRq> getCdaMetadataBindingExec() {
        return getCdaMetadataBinding;
    }
	/**
	 * Creates the SourceSubmission (XDS In Metadata) from the given CDA documents in the request.
	 *
	 * @param rq The rq CdaMetadataBindingRq that holds all information needed to create CdaMetadataBindingRsp
	 * @param objTrans The transaction object to use for logging.
	 * @return Binding response CdaMetadataBindingRsp that contains the SourceSubmission (XDS In Metadata).
	 * @throws Exception Thrown if an error occurs.
	 */
	private CdaMetadataBindingRsp getCdaMetadataBinding(CdaMetadataBindingRq rq, Transaction objTrans) throws Exception {
		// The logged-in user is passed to XdsMetadata together with the parsed documents.
		Transaction tGetUser = objTrans.addChild("getUser");
		JalriRoPluginAccess objAuthPlugin = (JalriRoPluginAccess)getSession().getPluginAccess("JalriRoPlugin");
		SpiritUserClientDto objUser = objAuthPlugin.getLoggedInUser().getUser();
		tGetUser.stop();

		// The request's CDA byte arrays are parsed in order; one parsing transaction covers both
		// these and the optional uploaded file.
		ArrayList<org.w3c.dom.Document> objDocumentList = new ArrayList<org.w3c.dom.Document>();
		Transaction objTransParseCDA = objTrans.addChild("parseBytesToCda");
		for( byte[] byteCda : rq.getDocumentList() ) {
			objDocumentList.add( XmlCreator.createDocument(byteCda) );
		}

		// When an upload file id is given, FileSystemUtil resolves the file under the
		// "XdsSrcUploadedFiles" directory and it is parsed from a stream. That document is added
		// after all request documents, and the finally block closes the stream even when parsing
		// throws.
		if( rq.getUploadFileID() != null ) {
			File f = FileSystemUtil.createDirAndOrFile("XdsSrcUploadedFiles", rq.getUploadFileID());
			InputStream in = FileSystemUtil.streamFromFile(f);
			try {
				objDocumentList.add( XmlCreator.createDocument(in));
			}
			finally {
				in.close();
			}
		}
		objTransParseCDA.stop();

		Transaction tCreateMetadata = objTrans.addChild("createMetadata");
		// Building the XdsMetadata from the user and the whole document list produces the source
		// submission returned below.
		XdsMetadata objXdsMetadata = new XdsMetadata(objUser, objDocumentList);
		tCreateMetadata.stop();

		return new CdaMetadataBindingRsp(objXdsMetadata.getSrcSubmission());
	}

	/**
	 * Executor for createCdaMetadata.
	 */
	private SHandlerExecRspRq<CdaMetadataCreationRsp, CdaMetadataCreationRq> createCdaMetadata = new
			SHandlerExecRspRq<CdaMetadataCreationRsp, CdaMetadataCreationRq>(this, "createCdaMetadata") {
				@Override
				protected CdaMetadataCreationRsp exec(CdaMetadataCreationRq rq, Transaction objTrans) throws Exception {
					return createCdaMetadata(rq, objTrans);
				}
			};
	/**
	 * Returns the executor to {@link #createCdaMetadata(CdaMetadataCreationRq, com.melvitro.archive.log.transaction.Transaction)}.
	 *
	 * @return Executor to {@link #createCdaMetadata(CdaMetadataCreationRq, com.melvitro.archive.log.transaction.Transaction)}.
	 */
	public SHandlerExecRspRq<CdaMetadataCreationRsp, CdaMetadataCreationRq> getCreateCdaMetadataExec() {
        return createCdaMetadata;
    }
	/**
	 * Creates the SourceSubmission which contains one Document including CDA metadata for the patient set in
	 * the passed CDA. (The request with all the necessary information is required in the CdaMetadataCreationRq rq)
	 *
	 * @param rq The rq CdaMetadataCreationRq that holds all information needed to create CdaMetadataCreationRsp.
	 * @param objTrans The transaction object to use for logging.
	 * @return CDA metadata response CdaMetadataCreationRsp that contains the SourceSubmission (XDS In Metadata).
	 * @throws Exception Thrown if an error occurs.
	 */
	private CdaMetadataCreationRsp createCdaMetadata(CdaMetadataCreationRq rq, Transaction objTrans) throws Exception {
		Transaction tGetUser = objTrans.addChild("getUser");
		JalriRoPluginAccess objAuthPlugin = (JalriRoPluginAccess)getSession().getPluginAccess("JalriRoPlugin");
		SpiritUserClientDto objUser = objAuthPlugin.getLoggedInUser().getUser();
		tGetUser.stop();

		Transaction objTransParseCDA = objTrans.addChild("parseBytesToCda");
		// Exactly one CDA, given as bytes in the request, is parsed here.
		org.w3c.dom.Document xmlCDA = XmlCreator.createDocument(rq.getCda());
		objTransParseCDA.stop();

		// The content type, class, format and practice-setting codes each use the request value
		// unless it is null or empty, and otherwise fall back to their configured defaults.
		String strContentTypeCode = rq.getContentTypeCode();
		if( strContentTypeCode == null || strContentTypeCode.equals("") )
			strContentTypeCode = getCfg().getStringValueFor(CdaPluginCfg.STR_ContentTypeCode);
		String strClassCode = rq.getClassCode();
		if( strClassCode == null || strClassCode.equals("") )
			strClassCode = getCfg().getStringValueFor(CdaPluginCfg.STR_ClassCode);
		String strFormatCode = rq.getFormatCode();
		if( strFormatCode == null || strFormatCode.equals("") )
			strFormatCode = getCfg().getStringValueFor(CdaPluginCfg.STR_FormatCode);
		// The healthcare facility type code is the first business category of the user's login
		// organisation, so categories {"A","B"} yield "A". It stays null when there is no
		// organisation or the category array is null or empty, and there is no configured
		// fallback.
		String strHealthcareFacilityTypeCode =null;
		SpiritOrganisationClientDto objOrganisation = objUser.getLoginOrganisation();
		String[] strCategoryArray = (objOrganisation!=null) ? objOrganisation.getBusinessCategory() : null;
		if( strCategoryArray!=null && strCategoryArray.length > 0 )
			strHealthcareFacilityTypeCode = strCategoryArray[0];
		String strPracticeSettingCode = rq.getPracticeSettingCode();
		if( strPracticeSettingCode == null || strPracticeSettingCode.equals("") )
			strPracticeSettingCode = getCfg().getStringValueFor(CdaPluginCfg.STR_PracticeSettingCode);

		Transaction tCreateMetadata = objTrans.addChild("createMetadata");
		// The parent document and its relationship are passed through from the request unchanged,
		// together with the codes resolved above.
		XdsMetadata objXdsMetadata = new XdsMetadata(objUser, xmlCDA, strPracticeSettingCode, strHealthcareFacilityTypeCode,
			strFormatCode, strClassCode, strContentTypeCode, rq.getParentDocument(), rq.getParentDocumentRelationship());
		tCreateMetadata.stop();

		// The submission set takes over the authors of the first document.
		objTrans.addInfo("SubmissionSet=" + objXdsMetadata.getSrcSubmission().getSubmissionSet());
		// Clearing before addAll replaces the submission set's authors instead of appending to
		// them. The cast assumes the entry at index 0 of the submission's document list is a
		// DocumentClientDto.
		objXdsMetadata.getSrcSubmission().getSubmissionSet().getAuthor().clear();
		objXdsMetadata.getSrcSubmission().getSubmissionSet().getAuthor().
				addAll(((DocumentClientDto)objXdsMetadata.getSrcSubmission().getDocuments().get(0)).getAuthor());

		return new CdaMetadataCreationRsp(objXdsMetadata.getSrcSubmission());
	}

	/**
	 * Executor for appendCdaMetadata.
	 */
	private SHandlerExecRspRq<CdaMetadataAppendRsp, CdaMetadataAppendRq> appendCdaMetadata = new
			SHandlerExecRspRq<CdaMetadataAppendRsp, CdaMetadataAppendRq>(this, "appendCdaMetadata") {
				@Override
				protected CdaMetadataAppendRsp exec(CdaMetadataAppendRq rq, Transaction objTrans) throws Exception {
					return appendCdaMetadata(rq, objTrans);
				}
			};
	/**
	 * Returns the executor to {@link #appendCdaMetadata(CdaMetadataAppendRq, com.melvitro.archive.log.transaction.Transaction)}.
	 *
	 * @return Executor to {@link #appendCdaMetadata(CdaMetadataAppendRq, com.melvitro.archive.log.transaction.Transaction)}.
	 */
	public SHandlerExecRspRq<CdaMetadataAppendRsp, CdaMetadataAppendRq> getAppendCdaMetadataExec() {
        return appendCdaMetadata;
    }
	/**
	 * Appends metadata of the passed CDA document to the passed SubmissionSet and returns it again.
	 *
	 * @param rq The rq CdaMetadataAppendRq that holds all information needed to create CdaMetadataAppendRsp.
	 * @param objTrans The transaction object to use for logging.
	 * @return Appended metadata response CdaMetadataAppendRsp that contains the SubmissionSet.
	 * @throws Exception Thrown if an error occurs.
	 */
	private CdaMetadataAppendRsp appendCdaMetadata(CdaMetadataAppendRq rq, Transaction objTrans) throws Exception {
		Transaction objTransParseCDA = objTrans.addChild("parseBytesToCda");
		// This sets a JVM-wide system property naming the Xerces DocumentBuilderFactory before
		// XmlReader parses. Any later DocumentBuilderFactory.newInstance lookup in the same
		// process is affected too, not just this call.
		System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
		// Unlike the other methods, which parse with XmlCreator.createDocument, this one reads the
		// CDA through XmlReader.
		org.w3c.dom.Document xmlCDA = new XmlReader().read(rq.getCda());
		objTransParseCDA.stop();

		// Class, format and practice-setting codes fall back to configuration when empty. No
		// content type code is resolved, because addDocumentMetadata takes none.
		String strClassCode = rq.getClassCode();
		if( strClassCode == null || strClassCode.equals("") )
			strClassCode = getCfg().getStringValueFor(CdaPluginCfg.STR_ClassCode);
		String strFormatCode = rq.getFormatCode();
		if( strFormatCode == null || strFormatCode.equals("") )
			strFormatCode = getCfg().getStringValueFor(CdaPluginCfg.STR_FormatCode);

		// The user is needed here only for the facility type code, which is derived exactly as in
		// createCdaMetadata.
		Transaction tGetUser = objTrans.addChild("getUser");
		JalriRoPluginAccess objAuthPlugin = (JalriRoPluginAccess)getSession().getPluginAccess("JalriRoPlugin");
		SpiritUserClientDto objUser = objAuthPlugin.getLoggedInUser().getUser();
		tGetUser.stop();

		String strHealthcareFacilityTypeCode = null;
		SpiritOrganisationClientDto objOrganisation = objUser.getLoginOrganisation();
		String[] strCategoryArray = (objOrganisation!=null) ? objOrganisation.getBusinessCategory() : null;
		if( strCategoryArray!=null && strCategoryArray.length > 0 )
			strHealthcareFacilityTypeCode = strCategoryArray[0];
		String strPracticeSettingCode = rq.getPracticeSettingCode();
		if( strPracticeSettingCode == null || strPracticeSettingCode.equals("") )
			strPracticeSettingCode = getCfg().getStringValueFor(CdaPluginCfg.STR_PracticeSettingCode);

		// The caller's existing source submission is wrapped, and the new document's metadata is
		// added to it instead of starting a new submission.
		XdsMetadata objXdsMetadata = new XdsMetadata(rq.getSrcSubmission());
		Transaction tAppendMetadata = objTrans.addChild("appendMetadata");
		objXdsMetadata.addDocumentMetadata(xmlCDA, strPracticeSettingCode, strHealthcareFacilityTypeCode, strFormatCode,
			strClassCode, rq.getParentDocument(), rq.getParentDocumentRelationship());
		tAppendMetadata.stop();

		// The submission set takes over the authors of the first document.
		objXdsMetadata.getSrcSubmission().getSubmissionSet().getAuthor().clear();
		// The submission set ends up with the authors of the document at index 0 of the
		// submission's document list, which is not necessarily the document that was just
		// appended.
		objXdsMetadata.getSrcSubmission().getSubmissionSet().getAuthor().clear();
		objXdsMetadata.getSrcSubmission().getSubmissionSet().getAuthor().
				addAll(((DocumentClientDto)objXdsMetadata.getSrcSubmission().getDocuments().get(0)).getAuthor());

		// The response returns the extended source submission for the caller to submit or extend
		// again.
		return new CdaMetadataAppendRsp(objXdsMetadata.getSrcSubmission());
	}

	/**
	 * Executor for createCDA, the generic creator driven by the CdaType in the request.
	 */
	private SHandlerExecRspRq<CdaCreationRsp, CdaCreationRq> createCDA = new
			SHandlerExecRspRq<CdaCreationRsp, CdaCreationRq>(this, "createCDA") {
				@Override
				protected CdaCreationRsp exec(CdaCreationRq rq, Transaction objTrans) throws Exception {
					return createCDA(rq, objTrans);
				}
			};
	/**
	 * Returns the executor to {@link #createCDA(CdaCreationRq, com.melvitro.archive.log.transaction.Transaction)}.
	 *
	 * @return Executor to {@link #createCDA(CdaCreationRq, com.melvitro.archive.log.transaction.Transaction)}.
	 */
	public SHandlerExecRspRq<CdaCreationRsp, CdaCreationRq> getCreateCDAExec() {
        return createCDA;
    }
	/**
	 * Creates a CDA document with the passed parameter. The contend of the document is filled with the passed
	 * parameter and a set of defaults. The default set can for example be defined in the configuration files.
	 *
	 * @param rq The rq CdaCreationRq that holds all information needed to create a CDA document.
	 * @param objTrans The transaction object to use for logging.
	 * @return Creation response CdaCreationRsp that contains the created CDA document as bytes.
	 * @throws Exception Thrown if an error occurs.
	 */
	private CdaCreationRsp createCDA(CdaCreationRq rq, Transaction objTrans) throws Exception {
		// The CdaType drives both the CdaSet lookup and the switch below, so a null type is
		// rejected before the user is fetched.
		if( rq.getCdaType() == null ) {
			throw new Exception("CdaType is missing in request.");
		}

		Transaction tGetUser = objTrans.addChild("getUser");
		JalriRoPluginAccess objAuthPlugin = (JalriRoPluginAccess)getSession().getPluginAccess("JalriRoPlugin");
		SpiritUserClientDto objUser = objAuthPlugin.getLoggedInUser().getUser();
		tGetUser.stop();

		String strLocale = "";
		String strCountryCode = "";
		if( rq.getLocale() != null && !rq.getLocale().equals("") ) {
			strLocale = rq.getLocale();
			strCountryCode = Translation.getCountryFromLocale(strLocale);
		}
		else {
			try {
				strLocale = getSession().getUsr().getLocale().toString();
				strCountryCode = getSession().getUsr().getLocale().getCountry();
				// The resolved locale and country are logged only on the session path; a
				// request-supplied locale is not logged here.
				objTrans.addInfo("createCDA: Locale=" + strLocale + ", CountryCode=" + strCountryCode);
			}
			catch( Exception e ) {
				objTrans.addWarn("Getting locale of user failed. Use default locale 'en'.", e);
				strLocale = "en";
				strCountryCode = null;
			}
		}

		// When the request has no authors, one author is created from the logged-in user with the
		// current time. It is written back into the request object, because every document
		// constructor below reads the authors through rq.getAuthorList().
		if( rq.getAuthorList() == null || rq.getAuthorList().size() <= 0 ) {
			rq.setAuthorList(new ArrayList<MedicalPerson>());
			rq.getAuthorList().add(new MedicalPerson(Calendar.getInstance().getTime(), objUser));
		}

		// The custodian defaults to the user's login organisation when the request names none.
		IOrganization objCustodian = rq.getCustodian();
		if( objCustodian == null ) {
			objCustodian = objUser.getLoginOrganisation();
		}

		Date datEffectiveTime = null;
		// The effective time defaults to the current time; the author created above uses its own
		// separately read current time.
		if( rq.getEffectiveTime() != null ) {
			datEffectiveTime = rq.getEffectiveTime();
		}
		else {
			datEffectiveTime = Calendar.getInstance().getTime();
		}

		// The CdaSet is looked up by the enum's toString. A missing set fails with a message
		// naming the type, before any document building starts.
		CdaSet objCdaSet = getCfg().getCdaSet(rq.getCdaType().toString());
		if( objCdaSet == null ) {
			throw new Exception("No CdaSet found in configuration for CDA type '" + rq.getCdaType() + "'.");
		}

		// Title, type code and confidentiality code each use the request value unless it is null
		// or empty, and otherwise the CdaSet value.
		String strTitle = rq.getTitle();
		if( strTitle == null || strTitle.equals("") ) {
			strTitle = objCdaSet.getTitle();
		}
		String strTypeCode = rq.getTypeCode();
		if( strTypeCode == null || strTypeCode.equals("") ) {
			strTypeCode = objCdaSet.getTypeCode();
		}
		String strConfidentialityCode = rq.getConfidentialityCode();
		if( strConfidentialityCode == null || strConfidentialityCode.equals("") ) {
			strConfidentialityCode = objCdaSet.getConfidentialityCode();
		}

		org.w3c.dom.Document xmlCdaDocument = null;
		// A file with a non-empty media type always yields a PRPHCa document that embeds the file,
		// whatever CdaType was requested. The switch and the stylesheet step apply only to the
		// structured path, while the test log below applies to both.
		if( rq.getFile() != null && rq.getMediaType() != null && !rq.getMediaType().equals("") ) {
			Transaction tCreateCCDLevel1 = objTrans.addChild("createCdaLevel1");
			xmlCdaDocument = new PRPHCaDocument(strCountryCode, strTypeCode, strTitle, strConfidentialityCode, strLocale,
				rq.getPatient(), objUser, rq.getDocumentationOf(), rq.getEncounter(), rq.getFile(), rq.getMediaType()).getCda();
			tCreateCCDLevel1.stop();
		}
		else {
			// Only a non-empty request value overrides the CdaSet's level-2 configuration; an
			// empty string is replaced.
			String strLevel2Config = rq.getLevel2Config();
			if( rq.getLevel2Config() != null && !rq.getLevel2Config().equals("") )
				strLevel2Config = rq.getLevel2Config();
			else
				strLevel2Config = objCdaSet.getLevel2Configuration();

			// Each case builds its document class from the same request fields and takes getCda().
			// The classes in the cda.ccd packages (CCD, C32, DSC, CRD and the CCDDocument reused
			// for RFD_FORM_01E) are constructed without country code or locale.
			switch( rq.getCdaType() ) {
				// The structured PRPHCa document, as opposed to the file-embedding variant built
				// above.
				case PRPHCa: {
					Transaction tCreatePRPHCa = objTrans.addChild("createPRPHCa");
					xmlCdaDocument = new PRPHCaDocument(strCountryCode, rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale,
						rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
						rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
						rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreatePRPHCa.stop();
					break;
				}
				// XDSMS_DS maps to DischargeSummary and XDSMS_RS to ReferralSummary, both from the
				// xdsms package.
				case XDSMS_DS: {
					Transaction tCreateDischargeSummary = objTrans.addChild("createDischargeSummary");
					xmlCdaDocument = new DischargeSummary(strCountryCode, rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale,
						rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
						rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
						rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreateDischargeSummary.stop();
					break;
				}
				case XDSMS_RS: {
					Transaction tCreateReferralSummary = objTrans.addChild("createReferralSummary");
					xmlCdaDocument = new ReferralSummary(strCountryCode, rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale,
						rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
						rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
						rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreateReferralSummary.stop();
					break;
				}
				case CCD: {
					Transaction tCreateCCD = objTrans.addChild("createCCD");
					xmlCdaDocument = new CCDDocument(rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode,
						rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
						rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
						rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreateCCD.stop();
					break;
				}
				case C32: {
					Transaction tCreateC32 = objTrans.addChild("createC32");
					xmlCdaDocument = new C32Document(rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode,
						rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
						rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
						rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreateC32.stop();
					break;
				}
				case DSC: {
					Transaction tCreateDSC = objTrans.addChild("createDSC");
					xmlCdaDocument = new DSCDocument(rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode,
						rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
						rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
						rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreateDSC.stop();
					break;
				}
				case CRD: {
					Transaction tCreateCRD = objTrans.addChild("createCRD");
					xmlCdaDocument = new CRDocument(rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode,
						rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
						rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
						rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreateCRD.stop();
					break;
				}
				// RFD_FORM_01E is built with the same CCDDocument class as the CCD case; only the
				// transaction name differs.
				case RFD_FORM_01E: {
					Transaction tCreateRFD_FORM_01E = objTrans.addChild("createRFD_FORM_01E");
					xmlCdaDocument = new CCDDocument(rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode,
						rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
						rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
						rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreateRFD_FORM_01E.stop();
					break;
				}
				// The emergency department notes (TN, EDNN, CTNN, EDPN) each map to their own
				// class from the edes packages.
				case TN: {
					Transaction tCreateTriageNote = objTrans.addChild("createTriageNote");
					xmlCdaDocument = new TriageNote(strCountryCode, rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale,
						rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
						rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
						rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreateTriageNote.stop();
					break;
				}
				case EDNN: {
					Transaction tCreateNursingNote = objTrans.addChild("createNursingNote");
					xmlCdaDocument = new NursingNote(strCountryCode, rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale,
						rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
						rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
						rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreateNursingNote.stop();
					break;
				}
				case CTNN: {
					Transaction tCreateCT_NursingNote = objTrans.addChild("createCompositeTriageNursingNote");
					xmlCdaDocument = new CompositeTriageNursingNote(strCountryCode, rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale,
						rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
						rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
						rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreateCT_NursingNote.stop();
					break;
				}
				case EDPN: {
					Transaction tCreateED_PhysicianNote = objTrans.addChild("createEDPhsyicianNote");
					xmlCdaDocument = new EDPhysicianNote(strCountryCode, rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale,
						rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
						rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
						rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreateED_PhysicianNote.stop();
					break;
				}
				case IC: {
					Transaction tCreateImmunizationContent = objTrans.addChild("createImmunizationContent");
					xmlCdaDocument = new ImmunizationContent(strCountryCode, rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale,
						rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
						rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
						rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreateImmunizationContent.stop();
					break;
				}
				// VisitSummary builds an OutPatientVisitSummary.
				case VisitSummary: {
					Transaction tCreateOP_Visit = objTrans.addChild("createOPVisitSummary");
					xmlCdaDocument = new OutPatientVisitSummary(strCountryCode, rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale,
							rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
							rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
							rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreateOP_Visit.stop();
					break;
				}
				// AdmissionDocument builds the class of the same name, but its step is logged as
				// "createPatientVisit".
				case AdmissionDocument: {
					Transaction tCreateP_Visit = objTrans.addChild("createPatientVisit");
					xmlCdaDocument = new AdmissionDocument(strCountryCode, rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale,
							rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
							rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
							rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreateP_Visit.stop();
					break;
				}
				// PRE, PADV and DIS map to the prescription, pharmacist advice and dispensation
				// classes of the pharm packages.
				case PRE: {
					Transaction tCreatePrescription = objTrans.addChild("createPrescription");
					xmlCdaDocument = new PrescriptionDocument(strCountryCode, rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale,
							rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
							rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
							rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreatePrescription.stop();
					break;
				}
				case PADV: {
					Transaction tCreatePharmAdvice = objTrans.addChild("createPharmAdvice");
					xmlCdaDocument = new PharmAdviceDocument(strCountryCode, rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale,
							rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
							rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
							rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreatePharmAdvice.stop();
					break;
				}
				case DIS: {
					Transaction tCreateDispensation = objTrans.addChild("createDispensation");
					xmlCdaDocument = new DispensationDocument(strCountryCode, rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale,
							rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
							rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
							rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreateDispensation.stop();
					break;
				}
				// EDR uses EDReferralSummary from the edes package, a different class from the
				// ReferralSummary used for XDSMS_RS.
				case EDR: {
					Transaction tCreateEDReferralSummary = objTrans.addChild("createEDReferralSummary");
					xmlCdaDocument = new EDReferralSummary(strCountryCode, rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale,
							rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
							rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
							rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreateEDReferralSummary.stop();
					break;
				}
				// ELGA_DIR builds a DiagnosticImagingReport.
				case ELGA_DIR: {
					Transaction tCreateDiagnosticImagingReport = objTrans.addChild("createDiagnosticImagingReport");
					xmlCdaDocument = new DiagnosticImagingReport(strCountryCode, rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale,
							rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
							rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
							rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreateDiagnosticImagingReport.stop();
					break;
				}
				// XPHR_E and XPHR_U build the extract and update document classes respectively.
				case XPHR_E: {
					Transaction tCreateXPHRExtractDocument = objTrans.addChild("createXPHRExtractDocument");
					xmlCdaDocument = new XPHRExtractDocument(strCountryCode, rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale,
							rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
							rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
							rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreateXPHRExtractDocument.stop();
					break;
				}
				case XPHR_U: {
					Transaction tCreateXPHRUpdateDocument = objTrans.addChild("createXPHRUpdateDocument");
					xmlCdaDocument = new XPHRUpdateDocument(strCountryCode, rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale,
							rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
							rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
							rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreateXPHRUpdateDocument.stop();
					break;
				}
				// LDHP, LDS and MDS each build the document class of the same name.
				case LDHP: {
					Transaction tCreateLDHPDocument = objTrans.addChild("createLDHPDocument");
					xmlCdaDocument = new LDHPDocument(strCountryCode, rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale,
							rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
							rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
							rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreateLDHPDocument.stop();
					break;
				}
				case LDS: {
					Transaction tCreateLDSDocument = objTrans.addChild("createLDSDocument");
					xmlCdaDocument = new LDSDocument(strCountryCode, rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale,
							rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
							rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
							rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreateLDSDocument.stop();
					break;
				}
				case MDS: {
					Transaction tCreateMDSDocument = objTrans.addChild("createMDSDocument");
					xmlCdaDocument = new MDSDocument(strCountryCode, rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale,
							rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
							rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
							rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreateMDSDocument.stop();
					break;
				}
				// APHP, APS, APE and APL build the document classes from the ap packages.
				case APHP: {
					Transaction tCreateAPHPDocument = objTrans.addChild("createAPHPDocument");
					xmlCdaDocument = new APHPDocument(strCountryCode, rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale,
							rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
							rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
							rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreateAPHPDocument.stop();
					break;
				}
				case APS: {
					Transaction tCreateAPSDocument = objTrans.addChild("createAPSDocument");
					xmlCdaDocument = new APSDocument(strCountryCode, rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale,
							rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
							rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
							rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreateAPSDocument.stop();
					break;
				}
				case APE: {
					Transaction tCreateAPEDocument = objTrans.addChild("createAPEDocument");
					xmlCdaDocument = new APEDocument(strCountryCode, rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale,
							rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
							rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
							rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreateAPEDocument.stop();
					break;
				}
				case APL: {
					Transaction tCreateAPLDocument = objTrans.addChild("createAPLDocument");
					xmlCdaDocument = new APLDocument(strCountryCode, rq.getId(), strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale,
							rq.getPatient(), rq.getGuardianList(), rq.getAuthorDevice(), rq.getAuthorList(), rq.getDataEnterer(), objCustodian,
							rq.getInformationRecipientList(), rq.getLegalAuthenticator(), rq.getParticipantList(), rq.getInFulfillmentOfList(),
							rq.getDocumentationOf(), rq.getRelatedDocumentList(), rq.getEncounter(), strLevel2Config, rq.getSectionList()).getCda();
					tCreateAPLDocument.stop();
					break;
				}
				// A type with a configured CdaSet but no case here reaches this exception only on
				// the structured path; the file path has already returned a PRPHCa document for
				// it.
				default: {
					throw new Exception("CdaType '" + rq.getCdaType() + "' does not exist in createCDA.");
				}
			}

			// A stylesheet instruction is added only when the flag is true and the URL is
			// non-empty. The URL is placed verbatim in the href, so "cda.xsl" yields
			// <?xml-stylesheet type="text/xsl" href="cda.xsl"?>.
			boolean bolAppendStylesheet = getCfg().getBooleanValueFor(CdaPluginCfg.BOL_AppendStylesheet);
			String strStylesheetURL = getCfg().getStringValueFor(CdaPluginCfg.STR_StylesheetURL);
			objTrans.addFine("createCDA: AppendStylesheet=" + bolAppendStylesheet + ", StylesheetURL=" + strStylesheetURL);
			if( bolAppendStylesheet && strStylesheetURL != null && !strStylesheetURL.equals("") ) {
				// The document is marked standalone in the DOM before the processing instruction
				// is added.
				xmlCdaDocument.setXmlStandalone(true);
				ProcessingInstruction objStylesheetInstruction = xmlCdaDocument.createProcessingInstruction("xml-stylesheet",
					"type=\"text/xsl\" href=\"" + strStylesheetURL + "\"");
				// Inserting before the document element places the instruction ahead of the root
				// element, where an xml-stylesheet instruction must appear in the serialized
				// output.
				xmlCdaDocument.insertBefore(objStylesheetInstruction, xmlCdaDocument.getDocumentElement());
			}
		}

		// When enabled, the finished document is also written to a file named with the pattern
		// yyyyMMddHHmmss.xml. The file goes into a yyyyMMdd folder under the configuration
		// directory, so two creations within the same second target the same file name.
		boolean bolWriteTestLog = getCfg().getBooleanValueFor(CdaPluginCfg.BOL_WriteTestLog);
		if( bolWriteTestLog ) {
			Date datDate = new Date();
			String strCdaConfigFile = CdaPluginCfg.ConfigDirectory.getAbsolutePath();
			String strDateDir = DateTimeUtilities.getDate(datDate, "yyyyMMdd");
			String strDateFile = DateTimeUtilities.getDate(datDate, "yyyyMMddHHmmss");

			ByteArrayOutputStream objFileStream = new ByteArrayOutputStream();
			new XmlSerializer().serialize(xmlCdaDocument, objFileStream);
			FileSystemUtil.writeBytesToFile(strCdaConfigFile + File.separator + strDateDir, strDateFile + ".xml", objFileStream.toByteArray());
		}

		// The document is serialized again for the response, independently of the test-log copy.
		Transaction tConvertDocumentToBytes = objTrans.addChild("convertDocumentToBytes");
		ByteArrayOutputStream objCdaStream = new ByteArrayOutputStream();
		new XmlSerializer().serialize(xmlCdaDocument, objCdaStream);
		tConvertDocumentToBytes.stop();

		// The format code comes from the CdaSet even when the file path built a PRPHCa document
		// for a different CdaType.
		return new CdaCreationRsp(objCdaStream.toByteArray(), "text/xml", objCdaSet.getFormatCode());
	}

	/**
	 * Executor for retrieveCda.
	 */
	private SHandlerExecRspRq<CdaRetrieveRsp, CdaRetrieveRq> retrieveCda = new
			SHandlerExecRspRq<CdaRetrieveRsp, CdaRetrieveRq>(this, "retrieveCda") {
				@Override
				protected CdaRetrieveRsp exec(CdaRetrieveRq rq, Transaction objTrans) throws Exception {
					return retrieveCda(rq, objTrans);
				}
			};
	/**
	 * Returns the executor to {@link #retrieveCda(CdaRetrieveRq, com.melvitro.archive.log.transaction.Transaction)}.
	 *
	 * @return Executor to {@link #retrieveCda(CdaRetrieveRq, com.melvitro.archive.log.transaction.Transaction)}.
	 */
	public SHandlerExecRspRq<CdaRetrieveRsp, CdaRetrieveRq> getRetrieveCdaExec() {
        return retrieveCda;
    }
	/**
	 * Use retrieve request CdaRetrieveRq to load CDA document and parse it to response body object.
	 *
	 * @param rq The rq CdaRetrieveRq that holds all information needed to create CdaRetrieveRsp.
	 * @param objTrans The transaction object to use for logging.
	 * @return Retrieve response CdaRetrieveRsp that contains the parsed CDA document.
	 * @throws Exception Thrown if an error occurs.
	 */
	private CdaRetrieveRsp retrieveCda(CdaRetrieveRq rq, Transaction objTrans) throws Exception {
		// The URL is logged before the null check, so a null URL appears in the log as "null" and
		// then fails with an exception.
		objTrans.getLog().info("CdaHandler start to retrieve CDA from URL :" + rq.getURL());

		if( rq.getURL() == null ) {
			throw new Exception("CdaHandler.retrieveCda - URL is NULL");
		}

		// The single-argument URLDecoder.decode uses the platform default charset; it turns "%2F"
		// into "/" and "+" into a space before the URL is opened.
		String strURL = URLDecoder.decode(rq.getURL());
		objTrans.addInfo("retrieveCda: decoded URL=" + strURL);
		// The cast to HttpURLConnection assumes an http or https URL; other schemes fail with a
		// ClassCastException.
		HttpURLConnection con = (HttpURLConnection)new URL(strURL).openConnection();

		try {
			// The request is a POST with output enabled, although no body is written. The timeouts
			// are in milliseconds: 10 seconds to connect and 60 seconds to read.
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestMethod("POST");
			con.setReadTimeout(60000);
			con.setConnectTimeout(10000);
			ByteArrayOutputStream outCda = new ByteArrayOutputStream();

			// getResponseCode sends the request; only 200 and 201 are accepted. Any other status
			// throws an exception built from the code and message, such as "404 Not Found".
			if( con.getResponseCode() == HttpURLConnection.HTTP_OK || con.getResponseCode() == HttpURLConnection.HTTP_CREATED ) {
				// The whole response body is buffered in memory before parsing, so it is still
				// available for the error log if parsing fails.
				FileSystemUtil.copyInOut(con.getInputStream(), outCda);

				try {
					// CdaConverter reads the parsed document, and each header field it exposes,
					// from authors and custodian to sections, title and type code, is copied into
					// a new response.
					CdaConverter cdaConv = new CdaConverter(XmlCreator.createDocument(outCda.toByteArray()));
					CdaRetrieveRsp rsp = new CdaRetrieveRsp();
					rsp.setAuthorDevice(cdaConv.getAuthorDevice());
					rsp.setAuthorList(cdaConv.getAuthorList());
					rsp.setConfidentialityCode(cdaConv.getConfidentialityCode());
					rsp.setCountryCodeList(cdaConv.getCountryCodeList());
					rsp.setLocale(cdaConv.getLocale());
					rsp.setCustodian(cdaConv.getCustodian());
					rsp.setDataEnterer(cdaConv.getDataEnterer());
					rsp.setDocumentationOf(cdaConv.getDocumentationOf());
					rsp.setEffectiveTime(cdaConv.getEffectiveTime());
					rsp.setEncounter(cdaConv.getEncounter());
					rsp.setGuardianList(cdaConv.getGuardianList());
					rsp.setId(cdaConv.getId());
					rsp.setSetId(cdaConv.getSetId());
					rsp.setVersionNumber(cdaConv.getVersionNumber());
					rsp.setInformationRecipientList(cdaConv.getInformationRecipientList());
					rsp.setInFulfillmentOfList(cdaConv.getInFulfillmentOfList());
					rsp.setLegalAuthenticator(cdaConv.getLegalAuthenticator());
					rsp.setAuthenticatorList(cdaConv.getAuthenticatorList());
					rsp.setParticipantList(cdaConv.getParticipantList());
					rsp.setPatient(cdaConv.getPatient());
					rsp.setRelatedDocumentList(cdaConv.getRelatedDocumentList());
					rsp.setSectionList(cdaConv.getSectionList());
					rsp.setTitle(cdaConv.getTitle());
					rsp.setTypeCode(cdaConv.getTypeCode());
					rsp.setEffectiveTime(cdaConv.getEffectiveTime());
					objTrans.getLog().info(rsp + "");
					return rsp;
				}
				catch( Exception e ) {
					// On a parse or mapping failure, the raw body is logged as an error, decoded
					// with the platform default charset, and the original exception is rethrown
					// unchanged.
					objTrans.addError("Unable to create CDA xml from :\n\n" + new String(outCda.toByteArray()));
					throw e;
				}
			}
			else {
				throw new Exception(con.getResponseCode() + " " + con.getResponseMessage());
			}
		}
		finally {
			// disconnect runs on every path, including the non-OK status and parse failures.
			con.disconnect();
		}
	}

	/**
	 * Executor for createEPPC.
	 */
	private SHandlerExecRspRq<CdaEppcCreationRsp, CdaEppcCreationRq> createEPPC = new
			SHandlerExecRspRq<CdaEppcCreationRsp, CdaEppcCreationRq>(this, "createEPPC") {
				@Override
				protected CdaEppcCreationRsp exec(CdaEppcCreationRq rq, Transaction objTrans) throws Exception {
					return createEPPC(rq, objTrans);
				}
			};
	/**
	 * Returns the executor to {@link #createEPPC(CdaEppcCreationRq, com.melvitro.archive.log.transaction.Transaction)}.
	 *
	 * @return Executor to {@link #createEPPC(CdaEppcCreationRq, com.melvitro.archive.log.transaction.Transaction)}.
	 */
	public SHandlerExecRspRq<CdaEppcCreationRsp, CdaEppcCreationRq> getCreateEPPCExec() {
        return createEPPC;
    }
	/**
	 * Creates an EPPC document with the passed parameter.
	 *
	 * @param rq The rq CdaEppcCreationRq that holds all information needed to create CDA EPPC document.
	 * @param objTrans The transaction object to use for logging.
	 * @return Creation response CdaEppcCreationRsp that contains the CDA document as bytes.
	 * @throws Exception Thrown if an error occurs.
	 */
	private CdaEppcCreationRsp createEPPC(CdaEppcCreationRq rq, Transaction objTrans) throws Exception {
		// A policy is required; this check runs before the user lookup.
		if( rq.getPolicy() == null ) {
			throw new Exception("There has to be a policy set for the EPPC.");
		}

		Transaction tGetUser = objTrans.addChild("getUser");
		JalriRoPluginAccess objAuthPlugin = (JalriRoPluginAccess)getSession().getPluginAccess("JalriRoPlugin");
		SpiritUserClientDto objUser = objAuthPlugin.getLoggedInUser().getUser();
		tGetUser.stop();

		// Besides locale and country, this method also needs the language code for the section
		// code lookup. On failure it falls back to "de" and "de-DE" with a null country, not to
		// "en" as the other methods do.
		String strLanguageCode = "";
		String strLocale = "";
		String strCountryCode = "";
		if( rq.getLocale() != null && !rq.getLocale().equals("") ) {
			strLanguageCode = Translation.getLanguageFromLocale(rq.getLocale());
			strLocale = rq.getLocale();
			strCountryCode = Translation.getCountryFromLocale(strLocale);
		}
		else {
			try {
				strLanguageCode = getSession().getUsr().getLocale().getLanguage();
				strLocale = getSession().getUsr().getLocale().toString();
				strCountryCode = getSession().getUsr().getLocale().getCountry();
			}
			catch( Exception e ) {
				objTrans.addWarn("Getting locale of user failed. Use default locale 'de-DE'.", e);
				strLanguageCode = "de";
				strLocale = "de-DE";
				strCountryCode = null;
			}
		}

		// Title, type, class, format, document code and section title and code all come from
		// configuration. The document code, not the type code, is passed to EPPCDocument, while
		// the type code is only returned in the response.
		String strTitle = getCfg().getStringValueFor(CdaPluginCfg.STR_EPPC_Title);
		String strTypeCode = getCfg().getStringValueFor(CdaPluginCfg.STR_EPPC_TypeCode);

		String strClassCode = getCfg().getStringValueFor(CdaPluginCfg.STR_EPPC_ClassCode);
		String strFormatCode = getCfg().getStringValueFor(CdaPluginCfg.STR_EPPC_FormatCode);

		String strDocumentCode = getCfg().getStringValueFor(CdaPluginCfg.STR_EPPC_DocumentCode);

		String strSectionTitle = getCfg().getStringValueFor(CdaPluginCfg.STR_EPPC_SectionTitle);
		String strSectionCode = getCfg().getStringValueFor(CdaPluginCfg.STR_EPPC_SectionCode);
		// The section code is resolved as a ConceptDescriptor from the SectionTypeCodes scheme in
		// the language found above.
		ConceptDescriptor objSectionCode = CdaUtilities.createConceptDescriptor(SchemeSetDefinition.SectionTypeCodes, strLanguageCode, strSectionCode);
		objTrans.addInfo("Title=" + strTitle + ", TypeCode=" + strTypeCode + ", ClassCode=" + strClassCode + ", FormatCode=" + strFormatCode +
			", DocumentCode=" + strDocumentCode + ", SectionTitle=" + strSectionTitle + ", SectionCode=" + strSectionCode);

		// The confidentiality code uses the request value unless it is null or empty, and
		// otherwise the configured EPPC default.
		String strConfidentialityCode = "";
		if( rq.getConfidentialityCode() != null && !rq.getConfidentialityCode().equals("") )
			strConfidentialityCode = rq.getConfidentialityCode();
		else
			strConfidentialityCode = getCfg().getStringValueFor(CdaPluginCfg.STR_EPPC_ConfidentialityCode);

		// One timestamp serves as both the document's effective time and the author's time, so the
		// two always match.
		Date datEffectiveTime = Calendar.getInstance().getTime();
		MedicalPerson objAuthor = new MedicalPerson(datEffectiveTime, objUser);

		// A fixed function code concept is attached to the author before the document is built,
		// and both variants below receive that author.
		ConceptDescriptor objFunctionCode = new ConceptDescriptor("POACON", "healthcare power of attorney consent author",
			"2.16.840.1.113883.1.11.19930", "ConsenterParticipationFunctionDecisionMaker");
		objAuthor.setFunctionCode(objFunctionCode);

		org.w3c.dom.Document xmlEPPCDocument = null;
		// A file with a non-empty media type embeds the file; otherwise the request's consent
		// description is used. Both steps are logged under BPPC transaction names.
		if( rq.getFile() != null && rq.getMediaType() != null && !rq.getMediaType().equals("") ) {
			Transaction tCreateEPPCSD = objTrans.addChild("createBPPC-ScannedDocument");
			xmlEPPCDocument = new EPPCDocument(strCountryCode, strDocumentCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale,
				rq.getPatient(), objAuthor, objSectionCode, strSectionTitle, rq.getPolicy(), rq.getFile(), rq.getMediaType()).getCda();
			tCreateEPPCSD.stop();
		}
		else {
			Transaction tCreateEPPC = objTrans.addChild("createBPPC");
			xmlEPPCDocument = new EPPCDocument(strCountryCode, strDocumentCode, strTitle, datEffectiveTime, strConfidentialityCode, strLocale,
				rq.getPatient(), objAuthor, objSectionCode, strSectionTitle, rq.getConsentDescription(), rq.getPolicy()).getCda();
			tCreateEPPC.stop();
		}

		Transaction tConvertDocumentToBytes = objTrans.addChild("convertDocumentToBytes");
		ByteArrayOutputStream objEppcStream = new ByteArrayOutputStream();
		new XmlSerializer().serialize(xmlEPPCDocument, objEppcStream);
		tConvertDocumentToBytes.stop();

		// Only at finest log level is the document serialized a second time, into text for the
		// log, using ByteArrayOutputStream.toString with the platform default charset.
		if( objTrans.shouldLogFinest() ) {
			ByteArrayOutputStream objEppcPrintStream = new ByteArrayOutputStream();
			new XmlSerializer().serialize(xmlEPPCDocument, objEppcPrintStream);
			objTrans.addFinest("EPPC:\n" + objEppcPrintStream.toString());
		}
		// Besides the bytes, the response carries the configured format, class and type codes, so
		// the caller can reuse them when building submission metadata.
		return new CdaEppcCreationRsp(objEppcStream.toByteArray(), "text/xml", strFormatCode, strClassCode, strTypeCode);
	}
}

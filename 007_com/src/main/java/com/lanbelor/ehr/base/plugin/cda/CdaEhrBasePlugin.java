package com.lanbelor.ehr.base.plugin.cda;

import com.lanbelor.ehr.base.plugin.EhrBasePlugin;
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
import com.lanbelor.ehr.base.plugin.cda.handler.CdaHandler;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * Plugin for CDA CreationHandler
 */
final class CdaEhrBasePlugin extends EhrBasePlugin<CdaPluginCfg> implements CdaPluginAccess
{

  // ======================================================================================================
  // Constructor
  // ======================================================================================================
  /** Constructor */
  CdaEhrBasePlugin(EhrSessionBase session) throws Exception
  {
    // Each plugin instance gets its own new CdaPluginCfg, which is handed to the base class
    // together with the session.
    super(new CdaPluginCfg(), session);

    // Registers the servlet executer under CdaServletExecuter.ACTION. That executer rejects any
    // request whose "Act" parameter differs from this same key, so the registration key and the
    // checked value must stay identical.
    session.addServletExecuter(CdaServletExecuter.ACTION, new CdaServletExecuter());
  }

  // ======================================================================================================
  // PluginAccess members
  // ======================================================================================================
  /** Unique plugin name */
  public String getPluginName()
  {
    // Same literal as CdaPluginCreator.PLUGIN_NAME and as the name passed to the CdaPluginCfg base
    // constructor. Renaming only one of them puts them out of step.
    return "CdaPlugin";
  }

  /** plugin vendor string */
  public String getPluginVendor()
  {
    return "Sample Vendor";
  }

  /** plugin version string , e.g. 2.00
   */
  public String getPluginVersion()
  {
    return "1.0";
  }

  // ======================================================================================================
  // CdaEhrBasePluging specific members
  // ======================================================================================================
  // get the 'CdaHandler'
  private CdaHandler getCdaHandler() throws EhrException
  {
    // The handler is looked up by the name "CdaHandler" on every call rather than cached. The cast
    // fails with a ClassCastException if a handler of another type is registered under that name.
    return (CdaHandler) getHandler("CdaHandler");
  }

  // ======== Interface Methods ================================================================

  /**
  * CdaPluginAccess: <br>Creates CDA BPPC
  *
  * @param rq     The 'CdaBppcCreationRq' with needed data
  * @return       The 'CdaBppcCreationRsp' response
  * @throws EhrException if an error occurs during execution of this method.
  */
  @Override
  public CdaBppcCreationRsp createBPPC(CdaBppcCreationRq rq) throws EhrException
  {
    // Every single-argument operation passes a null transaction to execBase; only the two-argument
    // overloads forward the caller's transaction. The cast on the result assumes the executor
    // returns the matching response type.
    return (CdaBppcCreationRsp) getCdaHandler().getCreateBPPCExec().execBase(rq, null);
  }

  /** CdaPluginAccess: <br>Creates CDA BPPC */
  @Override
  public CdaBppcCreationRsp createBPPC(CdaBppcCreationRq rq, Transaction t) throws EhrException
  {
    // Must use the same executor as the overload above, so the two forms differ only in the
    // transaction they pass.
    return (CdaBppcCreationRsp) getCdaHandler().getCreateBPPCExec().execBase(rq, t);
  }


  /**
  * CdaPluginAccess: <br>Creates CDA Lab
  *
  * @param rq     The 'CdaLabCreationRq' with needed data
  * @return       The 'CdaLabCreationRsp' response
  * @throws EhrException if an error occurs during execution of this method.
  */
  @Override
  public CdaLabCreationRsp createLab(CdaLabCreationRq rq) throws EhrException
  {
    return (CdaLabCreationRsp) getCdaHandler().getCreateLabExec().execBase(rq, null);
  }

  /** CdaPluginAccess: <br>Creates CDA Lab */
  @Override
  public CdaLabCreationRsp createLab(CdaLabCreationRq rq, Transaction t) throws EhrException
  {
    return (CdaLabCreationRsp) getCdaHandler().getCreateLabExec().execBase(rq, t);
  }


  /**
  * CdaPluginAccess: <br>Creates CDA Level1
  *
  * @param rq     The 'CdaLevel1CreationRq' with needed data
  * @return       The 'CdaLevel1CreationRsp' response
  * @throws EhrException if an error occurs during execution of this method.
  */
  @Override
  public CdaLevel1CreationRsp createCdaLevel1(CdaLevel1CreationRq rq) throws EhrException
  {
    return (CdaLevel1CreationRsp) getCdaHandler().getCreateCdaLevel1Exec().execBase(rq, null);
  }

  /** CdaPluginAccess: <br>Creates CDA Level1 */
  @Override
  public CdaLevel1CreationRsp createCdaLevel1(CdaLevel1CreationRq rq, Transaction t) throws EhrException
  {
    return (CdaLevel1CreationRsp) getCdaHandler().getCreateCdaLevel1Exec().execBase(rq, t);
  }



  /**
  * CdaPluginAccess: <br>Creates CDA
  *
  * @param rq     The 'CdaCreationRq' with needed data
  * @return       The 'CdaCreationRsp' response
  * @throws EhrException if an error occurs during execution of this method.
  */
  @Override
  public CdaCreationRsp createCDA(CdaCreationRq rq) throws EhrException
  {
    return (CdaCreationRsp) getCdaHandler().getCreateCDAExec().execBase(rq, null);
  }

  /** CdaPluginAccess: <br>Creates CDA */
  @Override
  public CdaCreationRsp createCDA(CdaCreationRq rq, Transaction t) throws EhrException
  {
    return (CdaCreationRsp) getCdaHandler().getCreateCDAExec().execBase(rq, t);
  }

  /**
  * Retrieves a Cda specified with the request.
  * @return CdaRetrieveRsp
  */
  @Override
  public CdaRetrieveRsp retrieveCda(CdaRetrieveRq rq) throws EhrException
  {
    // Retrieval goes through the same executor path and the same null-transaction rule as the
    // creation calls.
    return (CdaRetrieveRsp) getCdaHandler().getRetrieveCdaExec().execBase(rq, null);
  }

  /**
  * Retrieves a Cda specified with the request.
  * @return CdaRetrieveRsp
  */
  @Override
  public CdaRetrieveRsp retrieveCda(CdaRetrieveRq rq, Transaction t) throws EhrException
  {
    return (CdaRetrieveRsp) getCdaHandler().getRetrieveCdaExec().execBase(rq, t);
  }



  /**
   * CdaPluginAccess: <br>Merges two or more CDAs
   *
   * @param rq     The 'CdaMergeRq' with needed data
   * @return       The 'CdaMergeRsp' response
   * @throws EhrException if an error occurs during execution of this method.
   */
  @Override
  public CdaMergeRsp mergeCDAs(CdaMergeRq rq) throws EhrException
  {
    // Null transaction here, as in every single-argument operation.
    return (CdaMergeRsp) getCdaHandler().getMergeCDAsExec().execBase(rq, null);
  }

  /** CdaPluginAccess: <br>merges CDA's */
  @Override
  public CdaMergeRsp mergeCDAs(CdaMergeRq rq, Transaction t) throws EhrException
  {
    return (CdaMergeRsp) getCdaHandler().getMergeCDAsExec().execBase(rq, t);
  }

  /**
  * CdaPluginAccess: <br>Message binding between at least
  * two hl7messages which describe the documenation of a document.
  *
  * @param rq           The 'CdaMetadataBindingRq' with needed data
  * @return             The 'CdaMetadataBindingRsp' response
  * @throws EhrException if an error occurs during execution of this method.
  */
  @Override
  public CdaMetadataBindingRsp getCdaMetadataBinding(CdaMetadataBindingRq rq) throws EhrException
  {
    // Despite the get prefix, this runs an executor like the create calls do, with a null
    // transaction.
    return (CdaMetadataBindingRsp) getCdaHandler().getCdaMetadataBindingExec().execBase(rq, null);
  }

  /** CdaPluginAccess: <br>Message binding between at least
  * two hl7messages which describe the documenation of a document.
  *
  * @param rq           The 'CdaMetadataBindingRq' with needed data
  * @return             The 'CdaMetadataBindingRsp' response
  * @throws EhrException if an error occurs during execution of this method.
  */
  @Override
  public CdaMetadataBindingRsp getCdaMetadataBinding(CdaMetadataBindingRq rq, Transaction t) throws EhrException
  {
    return (CdaMetadataBindingRsp) getCdaHandler().getCdaMetadataBindingExec().execBase(rq, t);
  }

  /**
  * CdaPluginAccess: <br>Creates a new Hl7ArchiveMetadata Object
  *
  * @param rq           The 'CdaMetadataCreationRq' with needed data
  * @return             The 'CdaMetadataCreationRsp' response
  * @throws EhrException if an error occurs during execution of this method.
  */
  @Override
  public CdaMetadataCreationRsp createCdaMetadata(CdaMetadataCreationRq rq) throws EhrException
  {
    return (CdaMetadataCreationRsp) getCdaHandler().getCreateCdaMetadataExec().execBase(rq, null);
  }

  /** CdaPluginAccess: <br>Creates a new Hl7ArchiveMetadata Object */
  @Override
  public CdaMetadataCreationRsp createCdaMetadata(CdaMetadataCreationRq rq, Transaction t) throws EhrException
  {
    return (CdaMetadataCreationRsp) getCdaHandler().getCreateCdaMetadataExec().execBase(rq, t);
  }

  /**
  * CdaPluginAccess: <br>Appends a new Hl7ArchiveMetadata Object
  *
  * @param rq           The 'CdaMetadataAppendRq' with needed data
  * @return             The 'CdaMetadataAppendRsp' response
  * @throws EhrException if an error occurs during execution of this method.
  */
  @Override
  public CdaMetadataAppendRsp appendCdaMetadata(CdaMetadataAppendRq rq) throws EhrException
  {
    // Metadata append and metadata creation use separate executors. Each overload pair must stay
    // on its own executor.
    return (CdaMetadataAppendRsp) getCdaHandler().getAppendCdaMetadataExec().execBase(rq, null);
  }

  /** CdaPluginAccess: <br>Appends a new Hl7ArchiveMetadata Object */
  @Override
  public CdaMetadataAppendRsp appendCdaMetadata(CdaMetadataAppendRq rq, Transaction t) throws EhrException
  {
    return (CdaMetadataAppendRsp) getCdaHandler().getAppendCdaMetadataExec().execBase(rq, t);
  }



  /**
  * CdaPluginAccess: <br>Creates CDA EPPC
  *
  * @param rq     The 'CdaEppcCreationRq' with needed data
  * @return       The 'CdaEppcCreationRsp' response
  * @throws EhrException if an error occurs during execution of this method.
  */
  @Override
  public CdaEppcCreationRsp createEPPC(CdaEppcCreationRq rq) throws EhrException
  {
    return (CdaEppcCreationRsp) getCdaHandler().getCreateEPPCExec().execBase(rq, null);
  }

  /** CdaPluginAccess: <br>Creates CDA EPPC */
  @Override
  public CdaEppcCreationRsp createEPPC(CdaEppcCreationRq rq, Transaction t) throws EhrException
  {
    return (CdaEppcCreationRsp) getCdaHandler().getCreateEPPCExec().execBase(rq, t);
  }


}

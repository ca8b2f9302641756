package com.lanbelor.ehr.base.plugin.cda;

import com.lanbelor.ehr.base.plugin.EhrBasePluginAccess;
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
import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * Interface class of CDAPlugin
 */
public interface CdaPluginAccess extends EhrBasePluginAccess
{

  /**
   * Creates CDA BPPC
   * @param rq     The 'CdaBppcCreationRq' with needed data
   * @return       The 'CdaBppcCreationRsp' response
   * @throws EhrException if an error occurs during execution of this method.
   */
  CdaBppcCreationRsp createBPPC(CdaBppcCreationRq rq) throws EhrException;

  /**
  * Creates CDA BPPC
  * @param rq     The 'CdaBppcCreationRq' with needed data
  * @return       The 'CdaBppcCreationRsp' response
  * @throws EhrException if an error occurs during execution of this method.
  */
  CdaBppcCreationRsp createBPPC(CdaBppcCreationRq rq, Transaction t) throws EhrException;

  /**
  * Creates CDA Lab
  * @param rq     The 'CdaLabCreationRq' with needed data
  * @return       The 'CdaLabCreationRsp' response
  * @throws EhrException if an error occurs during execution of this method.
  */
  CdaLabCreationRsp createLab(CdaLabCreationRq rq) throws EhrException;

  /**
  * Creates CDA Lab
  * @param rq     The 'CdaLabCreationRq' with needed data
  * @return       The 'CdaLabCreationRsp' response
  * @throws EhrException if an error occurs during execution of this method.
  */
  CdaLabCreationRsp createLab(CdaLabCreationRq rq, Transaction t) throws EhrException;

  /**
  * Creates CDA Level1
  * @param rq     The 'CdaLevel1CreationRq' with needed data
  * @return       The 'CdaLevel1CreationRsp' response
  * @throws EhrException if an error occurs during execution of this method.
  */
  CdaLevel1CreationRsp createCdaLevel1(CdaLevel1CreationRq rq) throws EhrException;

  /**
  * Creates CDA Level1
  * @param rq     The 'CdaLevel1CreationRq' with needed data
  * @return       The 'CdaLevel1CreationRsp' response
  * @throws EhrException if an error occurs during execution of this method.
  */
  CdaLevel1CreationRsp createCdaLevel1(CdaLevel1CreationRq rq, Transaction t) throws EhrException;

  /**
  * Creates a Cda specified with the request
  * @return CdaCreationRsp
  * @throws EhrException if an error occurs during execution of this method.
  */
  CdaCreationRsp createCDA(CdaCreationRq rq) throws EhrException;

  /**
  * Creates a Cda specified with the request
  * @return CdaCreationRsp
  * @throws EhrException if an error occurs during execution of this method.
  */
  CdaCreationRsp createCDA(CdaCreationRq rq, Transaction t) throws EhrException;

  /**
   * Merges two or more CDAs
   * @param rq         The 'CdaMergeRq' with needed data
   * @return           The 'CdaMergeRsp' response
   * @throws EhrException if an error occurs during execution of this method.
   */
  CdaMergeRsp mergeCDAs(CdaMergeRq rq) throws EhrException;

  /**
   * Merges two or more CDAs
   * @param rq         The 'CdaMergeRq' with needed data
   * @return           The 'CdaMergeRsp' response
   * @throws EhrException if an error occurs during execution of this method.
   */
  CdaMergeRsp mergeCDAs(CdaMergeRq rq, Transaction t) throws EhrException;

  /**
  * Message binding between at least two hl7messages which describe the documenation of a
  * document.
  * @param rq           The 'CdaMetadataBindingRq' with needed data
  * @return             The 'CdaMetadataBindingRsp' response
  * @throws EhrException if an error occurs during execution of this method.
  */
  CdaMetadataBindingRsp getCdaMetadataBinding(CdaMetadataBindingRq rq) throws EhrException;

  /**
  * Message binding between at least two hl7messages which describe the documenation of a
  * document.
  * @param rq           The 'CdaMetadataBindingRq' with needed data
  * @return             The 'CdaMetadataBindingRsp' response
  * @throws EhrException if an error occurs during execution of this method.
  */
  CdaMetadataBindingRsp getCdaMetadataBinding(CdaMetadataBindingRq rq, Transaction t) throws EhrException;


  /**
  * Creates a new HL7ArchiveMetadata Object.
  * @param rq           The 'CdaMetadataCreationRq' with needed data
  * @return             The 'CdaMetadataCreationRsp' response
  * @throws EhrException if an error occurs during execution of this method.
  */
  CdaMetadataCreationRsp createCdaMetadata(CdaMetadataCreationRq rq) throws EhrException;

  /**
  * Creates a new HL7ArchiveMetadata Object.
  * @param rq           The 'CdaMetadataCreationRq' with needed data
  * @return             The 'CdaMetadataCreationRsp' response
  * @throws EhrException if an error occurs during execution of this method.
  */
  CdaMetadataCreationRsp createCdaMetadata(CdaMetadataCreationRq rq, Transaction t) throws EhrException;

  /**
  * Appends a new HL7ArchiveMetadata Object.
  * @param rq           The 'CdaMetadataAppendRq' with needed data
  * @return             The 'CdaMetadataAppendRsp' response
  * @throws EhrException if an error occurs during execution of this method.
  */
  CdaMetadataAppendRsp appendCdaMetadata(CdaMetadataAppendRq rq) throws EhrException;

  /**
  * Appends a new HL7ArchiveMetadata Object.
  * @param rq           The 'CdaMetadataAppendRq' with needed data
  * @return             The 'CdaMetadataAppendRsp' response
  * @throws EhrException if an error occurs during execution of this method.
  */
  CdaMetadataAppendRsp appendCdaMetadata(CdaMetadataAppendRq rq, Transaction t) throws EhrException;


  /**
  * Retrieves a Cda specified with the request.
  * @return CdaRetrieveRsp
  */
  CdaRetrieveRsp retrieveCda(CdaRetrieveRq rq) throws EhrException;

  /**
  * Retrieves a Cda specified with the request.
  * @return CdaRetrieveRsp
  */
  CdaRetrieveRsp retrieveCda(CdaRetrieveRq rq, Transaction t) throws EhrException;

  /**
  * Creates CDA EPPC
  * @param rq     The 'CdaEppcCreationRq' with needed data
  * @return       The 'CdaEppcCreationRsp' response
  * @throws EhrException if an error occurs during execution of this method.
  */
  CdaEppcCreationRsp createEPPC(CdaEppcCreationRq rq) throws EhrException;

  /**
  * Creates CDA EPPC
  * @param rq     The 'CdaEppcCreationRq' with needed data
  * @return       The 'CdaEppcCreationRsp' response
  * @throws EhrException if an error occurs during execution of this method.
  */
  CdaEppcCreationRsp createEPPC(CdaEppcCreationRq rq, Transaction t) throws EhrException;
}

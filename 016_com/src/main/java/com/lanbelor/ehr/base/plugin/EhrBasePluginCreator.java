package com.lanbelor.ehr.base.plugin;

import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * This class is used plugin creator for all EhrBasePlugins. <br>
 *
 */
public abstract class EhrBasePluginCreator {

  /**
   * Instantiate a Plugin
   *
   * @param ehrSessionBase the EHRSession
   * @return the Plugin initialized
   * @throws EhrException
   * @throws Exception
   */
  protected abstract EhrBasePlugin<?> createPlugin(EhrSessionBase ehrSessionBase) throws EhrException, Exception;

  /**
   * Notify the application started. <br>
   * <b>Note:</b> must be overwritten if used, the default throws an Exception.
   *
   * @param t the Transaction
   * @throws EhrException
   * @throws Exception
   */
  protected void notifyAppStarted(Transaction t) throws EhrException, Exception {
    // The default always throws, so any creator that is called here without overriding this fails.
    // The message names the runtime subclass, which shows which creator is missing the override.
    throw new Exception("EhrBasePluginCreator must be overwritten in :" + getClass().getName()
            + ", if notifyAppStarted it used !");
  }

  /**
   * Initialize the Code Object Model.
   */
  public abstract void initCOB();
}

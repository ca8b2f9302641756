/*
 * Servlet executer registered on the session under ACTION. It checks that a request's "Act"
 * parameter names this executer and only then runs its work step, logging to the transaction.
 */
package com.lanbelor.ehr.base.plugin.cda;

import com.lanbelor.ehr.base.loader.LoaderData;
import com.lanbelor.ehr.base.plugin.EhrBasePluginServletExecuter;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.melvitro.archive.log.transaction.Transaction;

public class CdaServletExecuter implements EhrBasePluginServletExecuter
{
  /**
   * The key used when the plugin constructor registers this executer on the session; requests must
   * carry it as "Act".
   */
  public static final String ACTION = "CdaAction";


  public void executeServletRequest(LoaderData ld, EhrSessionBase session, Transaction t) throws Exception
  {
    String action = ld.getParameter("Act");

    // A mismatch is written to the transaction as an error and then raised as an EhrException with
    // code PLUGIN_SERVEXEC.
    if (!action.equals(ACTION))
    {
      t.addError("CdaServletExecuter.executeServletRequest: found ACTION= " + action + "expected ACTION= " + ACTION);
      throw new EhrException(EhrExceptionCode.PLUGIN_SERVEXEC, "ACTION_MISSMATCH");
    }

    _doSomeThingWithSomething(ld, session, t);
  }


  private void _doSomeThingWithSomething(LoaderData ld, EhrSessionBase session, Transaction t) throws EhrException
  {
    System.out.println("CdaServletExecuter._doSomeThingWithSomething: have done something with something -> now having something else");
    t.addInfo("CdaServletExecuter._doSomeThingWithSomething: have done something with something -> now having something else");
  }
}

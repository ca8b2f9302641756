/*
 * Creates one DataStoreEhrBasePlugin per session, registers the cluster handler when the
 * application starts, and offers static lookups that return the session's plugin under one of its
 * access interfaces.
 */
package com.lanbelor.ehr.base.plugin.dataStore;

import com.lanbelor.ehr.base.plugin.EhrBasePluginCreator;
import com.lanbelor.ehr.base.plugin.dataStore.handler.cluster.SDSClusterHandler;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.groups.cluster.handler.HandlerRegistry;
import com.melvitro.archive.log.transaction.Transaction;

import org.apache.log4j.Logger;

public class DataStorePluginCreator extends EhrBasePluginCreator {

   private static Logger l = Logger.getLogger(DataStorePluginCreator.class);
   public final static String PLUGIN_NAME = "DataStorePlugin";

   public void initCOB() {

   }

   @Override
   protected DataStoreEhrBasePlugin createPlugin(EhrSessionBase session) throws EhrException, Exception {
      return new DataStoreEhrBasePlugin(session);
   }

   @Override
   protected void notifyAppStarted(Transaction t) throws EhrException, Exception {
      l.debug("notifyAppStarted - register SDSClusterHandler");
      HandlerRegistry.getInstance().registerHandler(new SDSClusterHandler());
   }

   /**
    * All three lookups cast the same plugin object found under PLUGIN_NAME. They succeed because
    * DataStoreEhrBasePlugin implements each interface, and they fail with ClassCastException if
    * another kind of plugin is registered under that name.
    */
   public static DataStorePluginAccess getSDSPluginAccess(EhrSessionBase session) throws EhrException {
      return (DataStorePluginAccess) session.getPluginAccess(PLUGIN_NAME);
   }

   public static DataStorePluginManagAccess getSDSManagerPluginAccess(EhrSessionBase session) throws EhrException {
      return (DataStorePluginManagAccess) session.getPluginAccess(PLUGIN_NAME);
   }

   public static DataStorePluginClusterAccess getSDSClusterPluginAccess(EhrSessionBase session) throws EhrException {
      return (DataStorePluginClusterAccess) session.getPluginAccess(PLUGIN_NAME);
   }
}

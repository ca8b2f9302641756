/*
 * Servlet context listener that loads the DICOM service configuration and then the config
 * properties when the web application starts.
 */
package com.lanbelor.reload;

import com.melvitro.archive.config.creator.DcmSrvCfgLoader;
import com.melvitro.cfg.ConfigProps;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

public class ArchiveCfgLoaderListener implements ServletContextListener {
	private static final Logger logger = Logger.getLogger(ArchiveCfgLoaderListener.class.getName());

	/**
	 * Nothing is released on shutdown.
	 */
	public void contextDestroyed(ServletContextEvent arg0) {
	}

	public void contextInitialized(ServletContextEvent arg0) {
		/**
		 * on startup load the DICOM service configuration and the config properties
		 */
		try {
			DcmSrvCfgLoader.loadDcmServiceCfg();
			ConfigProps.init();
		} catch (Exception e) {
			// A failure in either step is logged and printed but not rethrown, so startup
			// continues, and if the first load fails ConfigProps.init is skipped.
			logger.error("contextInitialized: Error loading ArchiveCfg", e);
			e.printStackTrace();
		}
	}

}

package com.lanbelor.ehr.base.session.servlet;

import com.lanbelor.ehr.base.session.EhrApplication;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

/**
 * Starts the EHR application of the web application (context parameters applicationName,
 * groupCfgPrefix, licenseProductName) and destroys it at shutdown. A failed start is logged; the
 * web application stays up and EhrApplication.getInstance() reports the failure.
 */
public class EhrContextListener implements ServletContextListener {

	private static final Logger logger = Logger.getLogger(EhrContextListener.class.getName());

	public void contextInitialized(ServletContextEvent sce) {
		ServletContext ctx = sce.getServletContext();
		try {
			EhrApplication.getInstance(ctx.getInitParameter("applicationName"), ctx.getInitParameter("groupCfgPrefix"),
					ctx.getInitParameter("licenseProductName"));
			logger.info("contextInitialized: " + EhrApplication.getInstance().infoString() + " started");
		} catch (Exception e) {
			logger.error("contextInitialized: EhrApplication start failed: " + e, e);
		}
	}

	public void contextDestroyed(ServletContextEvent sce) {
		EhrApplication app;
		try {
			app = EhrApplication.getInstance();
		} catch (IllegalArgumentException notStarted) {
			return;
		}
		app.destroy();
	}
}

/*
 * Starts FlashApplication when the web context starts, using the context's "applicationName" and
 * "groupCfgPrefix" init parameters, and destroys it when the context stops.
 */
package com.lanbelor.cluster;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class FlashContextListener implements ServletContextListener
{


	final public static String CTX_PARAM_APPLNAME = "applicationName";
	final public static String CTX_PARAM_GRPCFGPREFIX = "groupCfgPrefix";

	public FlashContextListener()
	{
	}

	public void contextInitialized(ServletContextEvent ce)
	{

		try
		{


        	//
        	// read contextParameters
        	//

        	ServletContext sc = ce.getServletContext();

        	String applName = sc.getInitParameter(CTX_PARAM_APPLNAME);
        	String groupCfgPrefix = sc.getInitParameter(CTX_PARAM_GRPCFGPREFIX);

			// Missing parameters arrive as null and get defaults inside FlashApplication. A failed
			// start returns null here instead of throwing.
			FlashApplication.getInstance(applName, groupCfgPrefix);

		}
		catch(NoClassDefFoundError e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void contextDestroyed(ServletContextEvent ce)
	{
        // This throws IllegalArgumentException if the start failed or the instance is already
        // gone.
        FlashApplication.getInstance().destroy();
	}

}

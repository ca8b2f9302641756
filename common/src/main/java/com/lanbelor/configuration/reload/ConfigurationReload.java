package com.lanbelor.configuration.reload;

/**
 * A service that reloads its configuration on request; the console names the implementation
 * by class.
 */
public interface ConfigurationReload {

	/**
	 * @return whether the configuration was reloaded
	 */
	boolean reloadConfiguration() throws Exception;
}

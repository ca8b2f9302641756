package com.lanbelor.configuration.xca;

/**
 * Gives the XCA clients the URL of an XDS endpoint as the system's resolver sees it; without a
 * resolver the URL as configured.
 */
public class HierarchicalUrlProvider {

	private static final HierarchicalUrlProvider instance = new HierarchicalUrlProvider();

	private HierarchicalUrlResolver urlResolver;

	public static HierarchicalUrlProvider getInstance() {
		return instance;
	}

	public synchronized void setUrlResolver(HierarchicalUrlResolver urlResolver) {
		this.urlResolver = urlResolver;
	}

	public synchronized String getUrl(String url) {
		return urlResolver == null ? url : urlResolver.resolveUrl(url);
	}
}

package com.melvitro.token.session;

import java.io.File;

/**
 * Where the icons of stored images are kept; none when not set.
 */
public class IconCreator {

	private static File iconContainer;

	public static void setIconContainer(File container) {
		iconContainer = container;
	}

	public static File getIconContainer() {
		return iconContainer;
	}
}

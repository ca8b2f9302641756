package com.lanbelor.xds.dicom.kos.dataobject;

/**
 * What a key object selects: its instances.
 */
public class KeyObjectLoadData {

	private final LoadableImage[] loadableImage;

	public KeyObjectLoadData(LoadableImage[] loadableImage) {
		this.loadableImage = loadableImage;
	}

	public LoadableImage[] getLoadableImage() { return loadableImage; }
}

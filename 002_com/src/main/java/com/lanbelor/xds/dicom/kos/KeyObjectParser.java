/*
 * Flattens a key object's current requested procedure evidence into one list of referenced
 * instances. It walks the studies, then each study's referenced series, then each series'
 * referenced SOP items, and wraps the list in a KeyObjectLoadData.
 */
package com.lanbelor.xds.dicom.kos;

import com.lanbelor.xds.dicom.kos.dataobject.KeyObjectLoadData;
import com.lanbelor.xds.dicom.kos.dataobject.LoadableImage;

import java.util.ArrayList;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.dict.Tags;

/**
 * Reads the instances a key object selects from its evidence (current requested procedure
 * evidence: studies, their series, their instances).
 */
public class KeyObjectParser {

	public KeyObjectLoadData parseKOSDataset(Dataset kos) {
		ArrayList<LoadableImage> images = new ArrayList<LoadableImage>();
		DcmElement studies = kos.get(Tags.CurrentRequestedProcedureEvidenceSeq);
		// A missing sequence at any level counts as empty, so a key object with no evidence gives
		// an empty array and no exception; each loop bound is the item count that vm reports.
		for (int i = 0; studies != null && i < studies.vm(null); i++) {
			Dataset study = studies.getItem(i);
			DcmElement series = study.get(Tags.ReferencedSeriesSeq);
			for (int j = 0; series != null && j < series.vm(null); j++) {
				Dataset ser = series.getItem(j);
				DcmElement refs = ser.get(Tags.RefSOPSeq);
				// Each reference item yields one image, in document order. The study UID comes
				// from the study item, the retrieve AE and modality from the series item, and the
				// class and instance UIDs from the reference item.
				for (int k = 0; refs != null && k < refs.vm(null); k++)
					images.add(new LoadableImage(study.getString(Tags.StudyInstanceUID), ser.getString(Tags.SeriesInstanceUID),
							refs.getItem(k).getString(Tags.RefSOPClassUID), refs.getItem(k).getString(Tags.RefSOPInstanceUID),
							ser.getString(Tags.RetrieveAET), ser.getString(Tags.Modality)));
			}
		}
		return new KeyObjectLoadData(images.toArray(new LoadableImage[images.size()]));
	}
}

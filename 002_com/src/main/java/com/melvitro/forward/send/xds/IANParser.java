package com.melvitro.forward.send.xds;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.dict.Tags;

/**
 * Reads an instance availability notification (IAN): the study whose instances it reports as
 * UNAVAILABLE.
 */
public class IANParser {

	/**
	 * @return the StudyInstanceUID of the notification when one of its instances has the
	 *         availability UNAVAILABLE, else null
	 */
	public String getUnavailableStudyUID(Dataset ian) {
		DcmElement series = ian.get(Tags.ReferencedSeriesSeq);
		for (int i = 0; series != null && i < series.vm(null); i++) {
			DcmElement refs = series.getItem(i).get(Tags.RefSOPSeq);
			for (int j = 0; refs != null && j < refs.vm(null); j++)
				if ("UNAVAILABLE".equals(refs.getItem(j).getString(Tags.InstanceAvailability)))
					return ian.getString(Tags.StudyInstanceUID);
		}
		return null;
	}
}

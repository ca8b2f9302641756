/*
 * Builds and edits DICOM Key Object Selection datasets. create reads each selected instance,
 * copies the patient and study of the first one, adds one IMAGE content item per selection and
 * groups the instance references by study and series into the evidence. append and remove index a
 * stored and an incoming key object through images, merge or subtract the two indexes, and rebuild
 * the incoming object around the result. They set modified and cleared, which isModified and
 * isCleared report until the next append or remove on the same instance.
 */
package com.lanbelor.xds.dicom.kos;

import com.lanbelor.xds.dicom.kos.dataobject.DicomCodeDefinition;
import com.lanbelor.xds.dicom.kos.dataobject.KeyObjectCreationData;
import com.lanbelor.xds.dicom.kos.dataobject.SelectedDataset;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.util.UIDGenerator;

/**
 * Creates a DICOM Key Object Selection document (KOS) of selected instances: patient and study of
 * the first instance, a new series and instance, the document title, the manufacturer, the key
 * object description and one IMAGE item per instance in the content, and the evidence of the
 * instances by study and series with their retrieve AE title and location.
 */
public class KeyObjectCreator {

	/**
	 * The Key Object Selection Document Storage SOP class UID, written as the SOP Class UID of
	 * every created document.
	 */
	public static final String KEY_OBJECT_SELECTION = "1.2.840.10008.5.1.4.1.1.88.59";

	/**
	 * Copied from the first selected instance only, and only where that instance has a value.
	 */
	private static final int[] PATIENT_STUDY = { Tags.PatientName, Tags.PatientID, Tags.IssuerOfPatientID, Tags.PatientBirthDate,
			Tags.PatientSex, Tags.StudyInstanceUID, Tags.StudyDate, Tags.StudyTime, Tags.ReferringPhysicianName, Tags.StudyID,
			Tags.AccessionNumber };

	private final DcmObjectFactory fac = DcmObjectFactory.getInstance();
	/**
	 * These flags are shared state of this instance: they describe the last append or remove, and
	 * create leaves them unchanged.
	 */
	private boolean modified, cleared;

	public Dataset create(KeyObjectCreationData data) throws Exception {
		SelectedDataset[] selected = data.getDatasets();
		// An empty selection is rejected because the patient and study header is taken from the
		// first instance.
		if (selected.length == 0)
			throw new Exception("KeyObjectCreator: no instances selected");
		Dataset kos = fac.newDataset();
		// A single Date keeps ContentDate and ContentTime consistent; both are formatted in the
		// default time zone.
		Date now = new Date();
		kos.putUI(Tags.SOPClassUID, KEY_OBJECT_SELECTION);
		kos.putUI(Tags.SOPInstanceUID, UIDGenerator.getInstance().createUID());
		kos.putXX(Tags.Modality, "KO");
		kos.putUI(Tags.SeriesInstanceUID, UIDGenerator.getInstance().createUID());
		kos.putXX(Tags.SeriesNumber, "1");
		kos.putXX(Tags.InstanceNumber, "1");
		kos.putXX(Tags.Manufacturer, data.getInformation().getManufacturer());
		kos.putXX(Tags.ContentDate, new SimpleDateFormat("yyyyMMdd").format(now));
		kos.putXX(Tags.ContentTime, new SimpleDateFormat("HHmmss").format(now));
		kos.putXX(Tags.ValueType, "CONTAINER");
		putCode(kos.putSQ(Tags.ConceptNameCodeSeq), data.getInformation().getTitle());
		kos.putXX(Tags.ContinuityOfContent, "SEPARATE");
		DcmElement content = kos.putSQ(Tags.ContentSeq);
		Dataset text = content.addItem(fac.newDataset());
		text.putXX(Tags.RelationshipType, "CONTAINS");
		text.putXX(Tags.ValueType, "TEXT");
		// This TEXT item always comes first in the content. rebuild keeps it ahead of the images
		// because it has no RefSOPSeq.
		putCode(text.putSQ(Tags.ConceptNameCodeSeq), new DicomCodeDefinition("DCM", null, "113012", "Key Object Description"));
		text.putXX(Tags.TextValue, data.getInformation().getDescription());

		// evidence: study UID -> series UID -> its item
		LinkedHashMap<String, LinkedHashMap<String, Dataset>> evidence = new LinkedHashMap<String, LinkedHashMap<String, Dataset>>();
		HashSet<String> listed = new HashSet<String>();
		for (int i = 0; i < selected.length; i++) {
			Dataset ds = selected[i].getReaderInfo().read();
			// Later instances never change the header, even when their patient or study differs.
			if (i == 0)
				for (int tag : PATIENT_STUDY)
					if (ds.getString(tag) != null)
						kos.putXX(tag, ds.getString(tag));
			String cuid = ds.getString(Tags.SOPClassUID), iuid = ds.getString(Tags.SOPInstanceUID);
			Dataset image = content.addItem(fac.newDataset());
			image.putXX(Tags.RelationshipType, "CONTAINS");
			image.putXX(Tags.ValueType, "IMAGE");
			Dataset ref = putRef(image.putSQ(Tags.RefSOPSeq), cuid, iuid);
			// A negative frame means the whole instance; frame 3, for example, is written as
			// RefFrameNumber "3".
			if (selected[i].getFrame() >= 0)
				ref.putXX(Tags.RefFrameNumber, String.valueOf(selected[i].getFrame()));

			String sty = ds.getString(Tags.StudyInstanceUID), ser = ds.getString(Tags.SeriesInstanceUID);
			// Evidence is grouped by study and then by series, both in the order first seen.
			if (!evidence.containsKey(sty))
				evidence.put(sty, new LinkedHashMap<String, Dataset>());
			Dataset series = evidence.get(sty).get(ser);
			// The retrieve AE, modality and location of a series come from its first selection;
			// later selections in that series do not change them.
			if (series == null) {
				series = fac.newDataset();
				series.putUI(Tags.SeriesInstanceUID, ser);
				series.putAE(Tags.RetrieveAET, selected[i].getRetrieveAet());
				if (ds.getString(Tags.Modality) != null)
					series.putXX(Tags.Modality, ds.getString(Tags.Modality));
				if (selected[i].getRetrieveLocationUid() != null)
					series.putUI(Tags.RetrieveLocationUID, selected[i].getRetrieveLocationUid());
				series.putSQ(Tags.RefSOPSeq);
				evidence.get(sty).put(ser, series);
			}
			// References are deduplicated by instance UID. Two frames of one instance give two
			// IMAGE items but only one evidence reference.
			if (listed.add(iuid))
				putRef(series.get(Tags.RefSOPSeq), cuid, iuid);
		}
		putEvidence(kos, evidence);
		return kos;
	}

	/**
	 * @return the key object kos (its header and description) selecting the instances of stored
	 *         and those of kos that stored lacks; isModified tells whether kos added any
	 */
	public Dataset append(Dataset stored, Dataset kos) {
		LinkedHashMap<String, Dataset[]> refs = images(stored);
		int before = refs.size();
		for (java.util.Map.Entry<String, Dataset[]> e : images(kos).entrySet())
			if (!refs.containsKey(e.getKey()))
				refs.put(e.getKey(), e.getValue());
		// Worked example: stored holds A\1 and B\1, and kos holds B\1 and C\2. refs grows from 2
		// to 3, so modified is true; cleared would be true only if both were empty.
		modified = refs.size() != before;
		cleared = refs.isEmpty();
		// The result is built on kos, so the incoming header (UIDs, title, description) replaces
		// the stored one.
		return rebuild(kos, refs);
	}

	/**
	 * @return the key object kos (its header and description) selecting the instances of stored
	 *         that kos does not select; isModified tells whether any was removed, isCleared whether
	 *         none is left
	 */
	public Dataset remove(Dataset stored, Dataset kos) {
		LinkedHashMap<String, Dataset[]> refs = images(stored);
		int before = refs.size();
		// Keys combine UID and frame, so removing frame 1 of an instance keeps its frame 2.
		refs.keySet().removeAll(images(kos).keySet());
		modified = refs.size() != before;
		cleared = refs.isEmpty();
		return rebuild(kos, refs);
	}

	public boolean isModified() { return modified; }
	public boolean isCleared() { return cleared; }

	/** @return per SOP instance UID and frame: its content item, its series evidence item and study UID */
	private LinkedHashMap<String, Dataset[]> images(Dataset kos) {
		LinkedHashMap<String, Dataset> series = new LinkedHashMap<String, Dataset>();
		LinkedHashMap<String, Dataset> studyOf = new LinkedHashMap<String, Dataset>();
		DcmElement studies = kos.get(Tags.CurrentRequestedProcedureEvidenceSeq);
		for (int i = 0; studies != null && i < studies.vm(null); i++) {
			DcmElement sers = studies.getItem(i).get(Tags.ReferencedSeriesSeq);
			for (int j = 0; sers != null && j < sers.vm(null); j++) {
				DcmElement insts = sers.getItem(j).get(Tags.RefSOPSeq);
				for (int k = 0; insts != null && k < insts.vm(null); k++) {
					// When an instance UID appears under several series, the last one found wins.
					series.put(insts.getItem(k).getString(Tags.RefSOPInstanceUID), sers.getItem(j));
					studyOf.put(insts.getItem(k).getString(Tags.RefSOPInstanceUID), studies.getItem(i));
				}
			}
		}
		LinkedHashMap<String, Dataset[]> refs = new LinkedHashMap<String, Dataset[]>();
		DcmElement content = kos.get(Tags.ContentSeq);
		for (int i = 0; content != null && i < content.vm(null); i++) {
			Dataset item = content.getItem(i);
			DcmElement ref = item.get(Tags.RefSOPSeq);
			// Items without a reference, such as the description text, do not enter the index.
			if (ref == null || ref.vm(null) == 0)
				continue;
			String iuid = ref.getItem(0).getString(Tags.RefSOPInstanceUID);
			String key = iuid + "\\" + ref.getItem(0).getString(Tags.RefFrameNumber);
			// A content item whose instance is missing from the evidence is left out, so rebuild
			// drops it.
			if (series.containsKey(iuid))
				refs.put(key, new Dataset[] { item, series.get(iuid), studyOf.get(iuid) });
		}
		return refs;
	}

	/** @return a copy of kos whose content and evidence select the instances of refs */
	private Dataset rebuild(Dataset kos, LinkedHashMap<String, Dataset[]> refs) {
		Dataset out = fac.newDataset();
		// putAll also copies the old content and evidence sequences; the putSQ calls below replace
		// both.
		out.putAll(kos);
		DcmElement content = out.putSQ(Tags.ContentSeq);
		DcmElement old = kos.get(Tags.ContentSeq);
		// The non-reference items of kos are kept first and in order, ahead of the selected
		// images.
		for (int i = 0; old != null && i < old.vm(null); i++)
			if (old.getItem(i).get(Tags.RefSOPSeq) == null)
				content.addItem(old.getItem(i));
		LinkedHashMap<String, LinkedHashMap<String, Dataset>> evidence = new LinkedHashMap<String, LinkedHashMap<String, Dataset>>();
		HashSet<String> listed = new HashSet<String>();
		for (Dataset[] ref : refs.values()) {
			// Content items are reused from stored or kos, not copied.
			content.addItem(ref[0]);
			String sty = ref[2].getString(Tags.StudyInstanceUID), ser = ref[1].getString(Tags.SeriesInstanceUID);
			if (!evidence.containsKey(sty))
				evidence.put(sty, new LinkedHashMap<String, Dataset>());
			Dataset series = evidence.get(sty).get(ser);
			if (series == null) {
				series = fac.newDataset();
				// The series attributes (retrieve AE, modality, location) are taken over. The
				// empty RefSOPSeq put next replaces the old references, so only surviving
				// selections are listed.
				series.putAll(ref[1]);
				series.putSQ(Tags.RefSOPSeq);
				evidence.get(sty).put(ser, series);
			}
			Dataset r = ref[0].get(Tags.RefSOPSeq).getItem(0);
			// As in create, each instance UID gets a single evidence reference, however many
			// frames of it are selected.
			if (listed.add(r.getString(Tags.RefSOPInstanceUID)))
				putRef(series.get(Tags.RefSOPSeq), r.getString(Tags.RefSOPClassUID), r.getString(Tags.RefSOPInstanceUID));
		}
		putEvidence(out, evidence);
		return out;
	}

	/** Puts the evidence: per study UID its series items. */
	private void putEvidence(Dataset kos, LinkedHashMap<String, LinkedHashMap<String, Dataset>> evidence) {
		// putSQ replaces any evidence sequence already in kos, such as the one copied by rebuild.
		DcmElement crpe = kos.putSQ(Tags.CurrentRequestedProcedureEvidenceSeq);
		for (String sty : evidence.keySet()) {
			Dataset study = crpe.addItem(fac.newDataset());
			study.putUI(Tags.StudyInstanceUID, sty);
			DcmElement series = study.putSQ(Tags.ReferencedSeriesSeq);
			for (Dataset s : evidence.get(sty).values())
				series.addItem(s);
		}
	}

	/**
	 * Returns the new item so that create can add the frame number to it.
	 */
	private Dataset putRef(DcmElement seq, String cuid, String iuid) {
		Dataset ref = seq.addItem(fac.newDataset());
		ref.putUI(Tags.RefSOPClassUID, cuid);
		ref.putUI(Tags.RefSOPInstanceUID, iuid);
		return ref;
	}

	private void putCode(DcmElement seq, DicomCodeDefinition code) {
		Dataset item = seq.addItem(fac.newDataset());
		item.putXX(Tags.CodeValue, code.getValue());
		item.putXX(Tags.CodingSchemeDesignator, code.getSchemeDesignator());
		// The coding scheme version is written only when the code has one.
		if (code.getSchemeVersion() != null)
			item.putXX(Tags.CodingSchemeVersion, code.getSchemeVersion());
		item.putXX(Tags.CodeMeaning, code.getMeaning());
	}
}

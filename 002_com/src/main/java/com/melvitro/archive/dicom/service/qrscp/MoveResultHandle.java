/*
 * Runs the C-MOVE identifier's query down to instance level, with file locations. It flattens the
 * patient trees into lists of studies, series and file locations, plus an instance count, for the
 * move to walk. The query runs in the constructor, so a database or level error surfaces there.
 * The destination is null until setDest is called.
 */
package com.melvitro.archive.dicom.service.qrscp;

import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.study.StudyDto;

import java.util.ArrayList;

import org.dcm4che.data.Dataset;

/**
 * The instances a C-MOVE identifier names, with their studies, series and the file locations
 * that hold their files.
 */
public class MoveResultHandle {

	private final QRResultHandle qr;
	private final ArrayList listStudyDtos = new ArrayList();
	private final ArrayList listSeries = new ArrayList();
	private final ArrayList listFileLocations = new ArrayList();
	private int instanceSize;
	private String dest;

	public MoveResultHandle(Dataset rqData, String called, String calling, DcmSrvCfg dcmSrvCfg, ArchiveLogMessage log)
			throws Exception {
		qr = new QRResultHandle(rqData, called, calling, dcmSrvCfg, log);
		// true forces instance depth whatever the level, e.g. a STUDY-level move still loads every
		// series and instance with the file locations of each series.
		qr.execute(true);
		for (PatientDto pat : qr.getResultList()) {
			for (StudyDto sty : pat.getStudies()) {
				listStudyDtos.add(sty);
				for (SeriesDto ser : sty.getSeries()) {
					listSeries.add(ser);
					listFileLocations.addAll(ser.getFileLocations());
					instanceSize += ser.getInstances().size();
				}
			}
		}
	}

	public ArchiveLogMessage getLog() { return qr.getLog(); }
	public int getInstanceSize() { return instanceSize; }
	/** @return the PatientDto trees */
	public ArrayList getResultList() { return qr.getResultList(); }
	public ArrayList getListStudyDtos() { return listStudyDtos; }
	public ArrayList getListSereies() { return listSeries; }
	public ArrayList getListFileLocations() { return listFileLocations; }
	public String getDest() { return dest; }
	public void setDest(String dest) { this.dest = dest; }
}

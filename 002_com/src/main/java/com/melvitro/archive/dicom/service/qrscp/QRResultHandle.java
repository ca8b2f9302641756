/*
 * Builds one SQL query from a query/retrieve identifier, runs it, and turns the joined rows into
 * PatientDto trees and response datasets. The level index, 0 to 3, decides which keys are matched
 * and at which depth a newly seen node yields a dataset. The depth decides how many tables are
 * joined. It equals the level unless files are asked for; then it is instance depth, and file
 * locations are read in a second query. execute must run before nextDto, nextDataset or
 * getResultList yield anything, and the two cursors move independently.
 */
package com.melvitro.archive.dicom.service.qrscp;

import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.study.StudyDto;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.dcm4che.data.DcmElement;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;

/**
 * The matches in the archive's database of a query/retrieve identifier at its level (PATIENT,
 * STUDY, SERIES, IMAGE): as patient trees down to that level, and as one response dataset per
 * match holding the keys asked for. Matching follows DICOM: an empty key matches all, * and ?
 * are wildcards, UIDs may be lists, dates ranges (from-to).
 */
public class QRResultHandle {

	/**
	 * The index in this list is the level number used throughout: 0 patient, 1 study, 2 series, 3
	 * image.
	 */
	private static final List<String> LEVELS = Arrays.asList("PATIENT", "STUDY", "SERIES", "IMAGE");

	private final Dataset rqData;
	private final String called, calling;
	private final ArchiveLogMessage log;
	private final ArrayList<PatientDto> resultList = new ArrayList<PatientDto>();
	private final ArrayList<Dataset> datasets = new ArrayList<Dataset>();
	/**
	 * Stays -1 until checkQrLevel reads the identifier.
	 */
	private int level = -1;
	/**
	 * Read positions of nextDto and nextDataset; they only advance, so each match is handed out
	 * once.
	 */
	private int nextDto, nextDataset;

	public QRResultHandle(Dataset rqData, String called, String calling, DcmSrvCfg dcmSrvCfg, ArchiveLogMessage log) {
		this.rqData = rqData;
		this.called = called;
		this.calling = calling;
		this.log = log;
	}

	/**
	 * @throws Exception when the identifier names no known level
	 */
	public void checkQrLevel() throws Exception {
		// indexOf gives -1 for a missing or unknown level and compares exactly, so e.g. a
		// lowercase "study" is rejected too.
		level = LEVELS.indexOf(rqData.getString(Tags.QueryRetrieveLevel));
		if (level < 0)
			throw new Exception("QRResultHandle: unknown QueryRetrieveLevel " + rqData.getString(Tags.QueryRetrieveLevel));
	}

	public ArchiveLogMessage getLog() { return log; }

	public ArrayList<PatientDto> getResultList() { return resultList; }

	/**
	 * Runs the query; with files set the matches go down to the instances and their file
	 * locations whatever the level.
	 */
	void execute(boolean files) throws Exception {
		checkQrLevel();
		// Example: a SERIES query joins patient, study and series (depth 2) with files false, and
		// also instance (depth 3) with files true.
		int depth = files ? 3 : level;
		StringBuilder sql = new StringBuilder("SELECT p.pk, p.pat_id, p.pat_id_issuer, p.family_name, p.given_name, p.middle_name,"
				+ " p.pat_birthdate, p.pat_sex");
		StringBuilder from = new StringBuilder(" FROM patient p");
		if (depth >= 1) {
			sql.append(", s.pk, s.study_iuid, s.study_id, s.study_date, s.study_time, s.accession_no, s.study_desc, s.ref_physician");
			from.append(" JOIN study s ON s.patient_fk = p.pk");
		}
		if (depth >= 2) {
			sql.append(", se.pk, se.series_iuid, se.modality");
			from.append(" JOIN series se ON se.study_fk = s.pk");
		}
		if (depth >= 3) {
			sql.append(", i.pk, i.sop_iuid, i.sop_cuid, i.inst_no, i.tsuid");
			from.append(" JOIN instance i ON i.series_fk = se.pk");
		}
		StringBuilder where = new StringBuilder(" WHERE 1=1");
		ArrayList<Object> params = new ArrayList<Object>();
		match(where, params, "p.pat_id", rqData.getString(Tags.PatientID));
		String name = rqData.getString(Tags.PatientName);
		if (name != null) {
			// Name components split on ^ are matched column by column, e.g. "A^B*" gives
			// family_name = A and given_name LIKE B%; components after the third are ignored.
			String[] parts = name.split("\\^");
			String[] cols = { "p.family_name", "p.given_name", "p.middle_name" };
			for (int i = 0; i < parts.length && i < cols.length; i++)
				match(where, params, cols[i], parts[i]);
		}
		// Keys are matched only when the level reaches their table, so a study key in a PATIENT
		// query adds no condition.
		if (level >= 1) {
			matchList(where, params, "s.study_iuid", Tags.StudyInstanceUID);
			match(where, params, "s.study_id", rqData.getString(Tags.StudyID));
			match(where, params, "s.accession_no", rqData.getString(Tags.AccessionNumber));
			matchRange(where, params, "s.study_date", rqData.getString(Tags.StudyDate));
		}
		if (level >= 2) {
			matchList(where, params, "se.series_iuid", Tags.SeriesInstanceUID);
			match(where, params, "se.modality", rqData.getString(Tags.Modality));
		}
		if (level >= 3) {
			matchList(where, params, "i.sop_iuid", Tags.SOPInstanceUID);
			match(where, params, "i.sop_cuid", rqData.getString(Tags.SOPClassUID));
		}
		// Ordering by patient key and then by the key of each joined table fixes the order in
		// which nodes are first seen, which is the order of the response datasets.
		sql.append(from).append(where).append(" ORDER BY p.pk");
		for (int i = 1; i <= depth; i++)
			sql.append(i == 1 ? ", s.pk" : i == 2 ? ", se.pk" : ", i.pk");
		log.addFine("QRResultHandle query :" + sql + " " + params);

		LinkedHashMap<Long, PatientDto> pats = new LinkedHashMap<Long, PatientDto>();
		HashMap<Long, StudyDto> stys = new HashMap<Long, StudyDto>();
		HashMap<Long, SeriesDto> sers = new HashMap<Long, SeriesDto>();
		DtoConnect con = new DtoConnect().create();
		try {
			try (PreparedStatement st = con.getConnection().prepareStatement(sql.toString())) {
				// Parameters are bound in the order the match helpers appended their placeholders,
				// so where and params must always be built together.
				for (int i = 0; i < params.size(); i++)
					st.setObject(i + 1, params.get(i));
				try (ResultSet rs = st.executeQuery()) {
					while (rs.next()) {
						// Column indexes follow the select list: 1 to 8 patient, 9 to 16 study, 17
						// to 19 series, 20 to 24 instance.
						PatientDto pat = pats.get(rs.getLong(1));
						if (pat == null) {
							pats.put(rs.getLong(1), pat = new PatientDto());
							pat.setPk(rs.getLong(1));
							pat.setPatID(rs.getString(2));
							pat.setIssuerOfPatID(rs.getString(3));
							pat.setFamilyName(rs.getString(4));
							pat.setGivenName(rs.getString(5));
							pat.setMiddleName(rs.getString(6));
							pat.setBirthDate(rs.getString(7));
							pat.setSex(rs.getString(8));
							// A dataset is made only when a node at the query level is first seen,
							// so a STUDY query with files, which returns one row per instance,
							// still yields one dataset per study.
							if (level == 0)
								datasets.add(toDataset(pat, null, null, null));
						}
						// The deeper columns are not in the select list when depth is lower, so
						// the row is not read past it.
						if (depth < 1)
							continue;
						StudyDto sty = stys.get(rs.getLong(9));
						if (sty == null) {
							stys.put(rs.getLong(9), sty = new StudyDto());
							sty.setPk(rs.getLong(9));
							sty.setStudyUID(rs.getString(10));
							sty.setStudyID(rs.getString(11));
							sty.setStudyDate(rs.getString(12));
							sty.setStudyTime(rs.getString(13));
							sty.setAccessionNumber(rs.getString(14));
							sty.setStudyDescription(rs.getString(15));
							sty.setReferringPhysician(rs.getString(16));
							pat.getStudies().add(sty);
							if (level == 1)
								datasets.add(toDataset(pat, sty, null, null));
						}
						if (depth < 2)
							continue;
						SeriesDto ser = sers.get(rs.getLong(17));
						if (ser == null) {
							sers.put(rs.getLong(17), ser = new SeriesDto());
							ser.setPk(rs.getLong(17));
							ser.setSeriesUID(rs.getString(18));
							ser.setModality(rs.getString(19));
							sty.getSeries().add(ser);
							if (level == 2)
								datasets.add(toDataset(pat, sty, ser, null));
						}
						if (depth < 3)
							continue;
						// Instance is the last join, so each row at depth 3 is a distinct instance
						// and needs no lookup map.
						InstanceDto inst = new InstanceDto();
						inst.setPk(rs.getLong(20));
						inst.setSopInstanceUID(rs.getString(21));
						inst.setSopClassUID(rs.getString(22));
						inst.setInstanceNumber(rs.getString(23));
						inst.setTsx(rs.getString(24));
						ser.getInstances().add(inst);
						if (level == 3)
							datasets.add(toDataset(pat, sty, ser, inst));
					}
				}
			}
			// File locations are read only for files queries that found at least one series, which
			// keeps the IN list from being empty.
			if (files && !sers.isEmpty())
				readFileLocations(con, sers);
		} finally {
			// The connection is removed whether the query completes or throws.
			con.remove();
		}
		// Patient trees are published only after the query completes, in the LinkedHashMap's
		// insertion order, which is the SQL order.
		resultList.addAll(pats.values());
		log.addInfo("QRResultHandle " + calling + "->" + called + " level " + LEVELS.get(level) + ": " + datasets.size() + " matches");
	}

	public void execute() throws Exception {
		execute(false);
	}

	private void readFileLocations(DtoConnect con, HashMap<Long, SeriesDto> sers) throws Exception {
		// One placeholder per series key, e.g. three series give "IN (?,?,?)".
		StringBuilder sql = new StringBuilder("SELECT series_fk, pk, dtype, mnt, path, fl_name, url FROM file_location WHERE series_fk IN (");
		for (int i = 0; i < sers.size(); i++)
			sql.append(i == 0 ? "?" : ",?");
		sql.append(") ORDER BY pk");
		try (PreparedStatement st = con.getConnection().prepareStatement(sql.toString())) {
			int i = 1;
			for (Long pk : sers.keySet())
				st.setLong(i++, pk);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					SeriesDto ser = sers.get(rs.getLong(1));
					FileLocationDto fl = new FileLocationDto();
					fl.setSeriesPk(rs.getLong(1));
					fl.setPk(rs.getLong(2));
					fl.setDtype(rs.getString(3));
					fl.setMnt(rs.getString(4));
					fl.setPath(rs.getString(5));
					fl.setFlName(rs.getString(6));
					fl.setUrl(rs.getString(7));
					// Each file location records the SOP class and transfer syntax of every
					// instance of its series read by the main query.
					for (Object o : ser.getInstances())
						fl.addTsx(((InstanceDto) o).getSopClassUID(), ((InstanceDto) o).getTsx());
					ser.addFileLocation(fl);
				}
			}
		}
	}

	/**
	 * @return the next patient tree of the matches, null after the last
	 */
	public PatientDto nextDto() {
		return nextDto < resultList.size() ? resultList.get(nextDto++) : null;
	}

	/**
	 * @return the response dataset of the next match, null after the last
	 */
	public Dataset nextDataset() {
		return nextDataset < datasets.size() ? datasets.get(nextDataset++) : null;
	}

	/**
	 * The request's keys with the values of the match; keys the archive does not keep stay empty.
	 */
	private Dataset toDataset(PatientDto pat, StudyDto sty, SeriesDto ser, InstanceDto inst) {
		Dataset ds = DcmObjectFactory.getInstance().newDataset();
		for (Iterator<DcmElement> it = rqData.iterator(); it.hasNext();) {
			int tag = it.next().tag();
			ds.putXX(tag, value(tag, pat, sty, ser, inst));
		}
		// These are put after the loop so they replace whatever the request held for these keys;
		// the retrieve AE is the association's called AE.
		ds.putXX(Tags.QueryRetrieveLevel, LEVELS.get(level));
		ds.putAE(Tags.RetrieveAET, called);
		return ds;
	}

	private static String value(int tag, PatientDto pat, StudyDto sty, SeriesDto ser, InstanceDto inst) {
		switch (tag) {
		// Patient keys are answered at every level; study, series and instance keys only when that
		// object was passed in.
		case Tags.PatientID: return pat.getPatID();
		case Tags.IssuerOfPatientID: return pat.getIssuerOfPatID();
		case Tags.PatientName: return pat.getDicomName();
		case Tags.PatientBirthDate: return pat.getBirthDate();
		case Tags.PatientSex: return pat.getSex();
		}
		if (sty != null) {
			switch (tag) {
			case Tags.StudyInstanceUID: return sty.getStudyUID();
			case Tags.StudyID: return sty.getStudyID();
			case Tags.StudyDate: return sty.getStudyDate();
			case Tags.StudyTime: return sty.getStudyTime();
			case Tags.AccessionNumber: return sty.getAccessionNumber();
			case Tags.StudyDescription: return sty.getStudyDescription();
			case Tags.ReferringPhysicianName: return sty.getReferringPhysician();
			}
		}
		if (ser != null) {
			switch (tag) {
			case Tags.SeriesInstanceUID: return ser.getSeriesUID();
			case Tags.Modality: return ser.getModality();
			}
		}
		if (inst != null) {
			switch (tag) {
			case Tags.SOPInstanceUID: return inst.getSopInstanceUID();
			case Tags.SOPClassUID: return inst.getSopClassUID();
			case Tags.InstanceNumber: return inst.getInstanceNumber();
			}
		}
		return null;
	}

	private static void match(StringBuilder where, ArrayList<Object> params, String column, String value) {
		// An empty value or a lone * matches everything, so no condition is added.
		if (value == null || value.length() == 0 || value.equals("*"))
			return;
		if (value.indexOf('*') >= 0 || value.indexOf('?') >= 0) {
			where.append(" AND ").append(column).append(" LIKE ?");
			// Literal % and _ are escaped with a backslash before * and ? become % and _, e.g.
			// "AB_*" becomes "AB\_%".
			params.add(value.replace("%", "\\%").replace("_", "\\_").replace('*', '%').replace('?', '_'));
		} else {
			where.append(" AND ").append(column).append(" = ?");
			params.add(value);
		}
	}

	private void matchList(StringBuilder where, ArrayList<Object> params, String column, int tag) {
		String[] uids = rqData.getStrings(tag);
		// An absent or empty first value means universal matching; otherwise all UIDs go into one
		// IN clause, e.g. two UIDs give "IN (?,?)".
		if (uids == null || uids.length == 0 || uids[0] == null || uids[0].length() == 0)
			return;
		where.append(" AND ").append(column).append(" IN (");
		for (int i = 0; i < uids.length; i++) {
			where.append(i == 0 ? "?" : ",?");
			params.add(uids[i]);
		}
		where.append(")");
	}

	private static void matchRange(StringBuilder where, ArrayList<Object> params, String column, String value) {
		if (value == null || value.length() == 0)
			return;
		// Without a dash the value is matched as a single value, with wildcards allowed. "X-"
		// gives only a lower bound, "-Y" only an upper bound, and "X-Y" both; the bounds are
		// compared as strings.
		int dash = value.indexOf('-');
		if (dash < 0) {
			match(where, params, column, value);
			return;
		}
		if (dash > 0) {
			where.append(" AND ").append(column).append(" >= ?");
			params.add(value.substring(0, dash));
		}
		if (dash < value.length() - 1) {
			where.append(" AND ").append(column).append(" <= ?");
			params.add(value.substring(dash + 1));
		}
	}
}

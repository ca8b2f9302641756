/*
 * flushDtoHolders opens one DtoConnect and walks the entries of every holder. It inserts the
 * orders of forward handles, and sends each patient through storePatient and storeSeries to
 * insert. Each level writes its row first and sets the returned pk on the DTO, because the
 * children's rows take it as their foreign key. It commits only after all holders are written.
 * insertOrUpdate runs the same patient path on a connection the caller owns. The flags are read as
 * each SQL text is built, so set them before flushing.
 */
package com.melvitro.data.db;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.holder.DtoHolder;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.forward.ForwardDtoHandle;
import com.melvitro.forward.ordermanag.ForwardHandle;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.study.StudyDto;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;

/**
 * Writes DTO holders to the archive's database in one transaction: each patient with its studies,
 * series, file locations and instances, inserted or, when the key exists, updated; the forward
 * orders of forward handles, inserted. A patient's
 * stored demographics change only with updatePatient; values the DTO lacks keep the stored ones
 * unless overwriteWithNullValue is set.
 */
public class StoreDBManag {

	/**
	 * With both flags false, an existing patient keeps all its demographics, and other tables keep
	 * stored values where the new one is null.
	 */
	private boolean updatePatient;
	private boolean overwriteWithNullValue;

	public void setUpdatePatient(boolean updatePatient) { this.updatePatient = updatePatient; }

	public void setOverwriteWithNullValue(boolean overwriteWithNullValue) { this.overwriteWithNullValue = overwriteWithNullValue; }

	/**
	 * @return all root DTOs written, their keys set
	 * @throws StoreDBManagException when the write fails; nothing of it is kept
	 */
	public DtoHolder flushDtoHolders(ArrayList<DtoHolder> holders, ArchiveLogMessage log) throws StoreDBManagException {
		DtoHolder flushed = new DtoHolder();
		DtoConnect con = new DtoConnect();
		try {
			con.create();
			for (DtoHolder holder : holders) {
				for (Map.Entry<String, DtoBase> e : holder.entrySet()) {
					// A handle stored under "X-7" with three orders puts "X-7-0", "X-7-1" and
					// "X-7-2" into the result; the handle itself is not put.
					if (e.getValue() instanceof ForwardHandle) {
						ArrayList orders = ((ForwardHandle) e.getValue()).getList();
						for (int i = 0; i < orders.size(); i++) {
							new ForwardDtoHandle().insert(con.getConnection(), (ForwardDto) orders.get(i));
							flushed.put(e.getKey() + "-" + i, (ForwardDto) orders.get(i));
						}
						continue;
					}
					// Any DTO that is neither a forward handle nor a patient ends the flush before
					// commit.
					if (!(e.getValue() instanceof PatientDto))
						throw new Exception("StoreDBManag: no table for " + e.getValue().getClass().getSimpleName());
					storePatient(con.getConnection(), (PatientDto) e.getValue());
					flushed.put(e.getKey(), e.getValue());
				}
			}
			con.commit();
			log.addInfo("StoreDBManag flushed " + flushed.size() + " root DTOs");
			return flushed;
		} catch (Exception e) {
			// Every failure, the commit and the no-table case included, leaves as
			// StoreDBManagException with code 2.
			throw new StoreDBManagException(2, e, log);
		} finally {
			// Runs on success and on failure alike.
			con.remove();
		}
	}

	/** Inserts or updates the patient's tree on the connection, without committing. */
	public void insertOrUpdate(Connection c, PatientDto pat) throws Exception {
		// The caller commits or rolls back.
		storePatient(c, pat);
	}

	private String col(String column) {
		// For the column study_desc with the flag off, this gives COALESCE(EXCLUDED.study_desc,
		// t.study_desc), so a null new value keeps the stored one. With the flag on, the null is
		// written. t is the alias every INSERT below declares.
		return overwriteWithNullValue ? "EXCLUDED." + column : "COALESCE(EXCLUDED." + column + ", t." + column + ")";
	}

	private void storePatient(Connection c, PatientDto pat) throws Exception {
		// Without updatePatient, the conflict branch sets pat_id to its own value. In PostgreSQL,
		// DO NOTHING would return no row, but this still returns the existing pk.
		String update = updatePatient ? "family_name=" + col("family_name") + ", given_name=" + col("given_name")
				+ ", middle_name=" + col("middle_name") + ", pat_birthdate=" + col("pat_birthdate") + ", pat_sex=" + col("pat_sex")
				: "pat_id=EXCLUDED.pat_id";
		// A null issuer is stored as an empty string, so that patients without an issuer collide
		// on the unique key; two NULLs never would.
		pat.setPk(insert(c, "INSERT INTO patient AS t (pat_id, pat_id_issuer, family_name, given_name, middle_name, pat_birthdate, pat_sex)"
				+ " VALUES (?,?,?,?,?,?,?) ON CONFLICT (pat_id, pat_id_issuer) DO UPDATE SET " + update + " RETURNING pk",
				pat.getPatID(), pat.getIssuerOfPatID() == null ? "" : pat.getIssuerOfPatID(), pat.getFamilyName(),
				pat.getGivenName(), pat.getMiddleName(), pat.getBirthDate(), pat.getSex()));
		for (StudyDto sty : pat.getStudies()) {
			// On conflict, only the descriptive columns change, so an existing study keeps its
			// patient_fk.
			sty.setPk(insert(c, "INSERT INTO study AS t (patient_fk, study_iuid, study_id, study_date, study_time, accession_no, study_desc, ref_physician)"
					+ " VALUES (?,?,?,?,?,?,?,?) ON CONFLICT (study_iuid) DO UPDATE SET study_id=" + col("study_id")
					+ ", study_date=" + col("study_date") + ", study_time=" + col("study_time") + ", accession_no="
					+ col("accession_no") + ", study_desc=" + col("study_desc") + ", ref_physician=" + col("ref_physician")
					+ " RETURNING pk", pat.getPk(), sty.getStudyUID(), sty.getStudyID(), sty.getStudyDate(), sty.getStudyTime(),
					sty.getAccessionNumber(), sty.getStudyDescription(), sty.getReferringPhysician()));
			for (SeriesDto ser : sty.getSeries())
				storeSeries(c, sty, ser);
		}
	}

	private void storeSeries(Connection c, StudyDto sty, SeriesDto ser) throws Exception {
		ser.setPk(insert(c, "INSERT INTO series AS t (study_fk, series_iuid, modality) VALUES (?,?,?)"
				+ " ON CONFLICT (series_iuid) DO UPDATE SET modality=" + col("modality") + " RETURNING pk",
				sty.getPk(), ser.getSeriesUID(), ser.getModality()));
		for (FileLocationDto fl : ser.getFileLocations()) {
			fl.setSeriesPk(ser.getPk());
			// An existing row with the same series, mount and path changes only its dtype.
			fl.setPk(insert(c, "INSERT INTO file_location AS t (series_fk, dtype, mnt, path, fl_name, url) VALUES (?,?,?,?,?,?)"
					+ " ON CONFLICT (series_fk, mnt, path) DO UPDATE SET dtype=EXCLUDED.dtype RETURNING pk",
					ser.getPk(), fl.getDtype(), fl.getMnt(), fl.getPath(), fl.getFlName(), fl.getUrl()));
		}
		for (Object o : ser.getInstances()) {
			InstanceDto inst = (InstanceDto) o;
			// On conflict, the instance is moved to this series, and its class and transfer syntax
			// are replaced even by null; only inst_no follows col.
			inst.setPk(insert(c, "INSERT INTO instance AS t (series_fk, sop_iuid, sop_cuid, inst_no, tsuid) VALUES (?,?,?,?,?)"
					+ " ON CONFLICT (sop_iuid) DO UPDATE SET series_fk=EXCLUDED.series_fk, sop_cuid=EXCLUDED.sop_cuid,"
					+ " inst_no=" + col("inst_no") + ", tsuid=EXCLUDED.tsuid RETURNING pk",
					ser.getPk(), inst.getSopInstanceUID(), inst.getSopClassUID(), inst.getInstanceNumber(), inst.getTsx()));
		}
	}

	/**
	 * Values bind in order to parameters 1 to n. Each statement ends in RETURNING pk, so it runs
	 * as a query.
	 */
	private static Long insert(Connection c, String sql, Object... values) throws Exception {
		try (PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				st.setObject(i + 1, values[i]);
			try (ResultSet rs = st.executeQuery()) {
				// The one returned row holds the pk of the inserted or updated row.
				rs.next();
				return rs.getLong(1);
			}
		}
	}
}

package com.melvitro.dto.base.connect;

import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.data.db.StoreDBManag;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoGroupUtil;
import com.melvitro.dto.base.DtoHandle;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.forward.ForwardDtoHandle;
import com.melvitro.dto.patient.PatientDto;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Vector;

/**
 * A connection to the database of the archive's DTO group: create opens it (without auto
 * commit), remove closes it.
 */
public class DtoConnect {

	private Connection connection;

	public DtoConnect create() throws Exception {
		DataSourceCfgs.DsCfg ds = DataSourceCfgs.instance().getDsCfgForDsName(DtoGroupUtil.getDataSourceName("archive"));
		if (ds == null)
			throw new Exception("DtoConnect: no data source for the archive");
		connection = DriverManager.getConnection(ds.getUrl(), ds.getUser(), ds.getPassword());
		connection.setAutoCommit(false);
		return this;
	}

	/**
	 * @param tries how often to try to connect, a second apart
	 */
	public DtoConnect create(int tries) throws Exception {
		for (int i = 1;; i++) {
			try {
				return create();
			} catch (Exception e) {
				if (i >= tries)
					throw e;
				Thread.sleep(1000);
			}
		}
	}

	/**
	 * Writes the DTO's row by its key with the handle (of the Vector) of its table, and commits.
	 */
	public void updateWithPk(ForwardDto dto, Vector handles) throws Exception {
		((ForwardDtoHandle) handles.get(0)).update(connection, dto);
		connection.commit();
	}

	public void updateWithPks(ArrayList dtos, Vector handles) throws Exception {
		for (Object dto : dtos)
			((ForwardDtoHandle) handles.get(0)).update(connection, (ForwardDto) dto);
		connection.commit();
	}

	public void deleteWithPk(ForwardDto dto, Vector handles) throws Exception {
		((ForwardDtoHandle) handles.get(0)).delete(connection, dto);
		connection.commit();
	}

	public void deleteWithPks(ArrayList dtos, Vector handles) throws Exception {
		for (Object dto : dtos)
			((ForwardDtoHandle) handles.get(0)).delete(connection, (ForwardDto) dto);
		connection.commit();
	}

	/**
	 * Inserts the DTO with the handle (of the Vector) of its table, commits, and gives it back with
	 * its key.
	 */
	public DtoBase insertAndReturn(DtoBase dto, Vector handles) throws Exception {
		((DtoHandle) handles.get(0)).insert(connection, dto);
		connection.commit();
		return dto;
	}

	/** Inserts or updates the patient's tree (the handles of the Vector name its tables) and commits. */
	public void insertOrUpdate(PatientDto pat, Vector handles) throws Exception {
		new StoreDBManag().insertOrUpdate(connection, pat);
		connection.commit();
	}

	public Connection getConnection() {
		return connection;
	}

	public void commit() throws Exception {
		connection.commit();
	}

	/**
	 * Closes the connection; what was not committed is rolled back.
	 */
	public void remove() {
		if (connection == null)
			return;
		try {
			connection.rollback();
		} catch (Exception e) {
			// closed already
		}
		try {
			connection.close();
		} catch (Exception e) {
			// closed already
		}
		connection = null;
	}
}

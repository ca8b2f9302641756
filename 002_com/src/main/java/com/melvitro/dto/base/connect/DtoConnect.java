package com.melvitro.dto.base.connect;

import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.dto.base.DtoGroupUtil;

import java.sql.Connection;
import java.sql.DriverManager;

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
			connection.close();
		} catch (Exception e) {
			// closed already
		}
		connection = null;
	}
}

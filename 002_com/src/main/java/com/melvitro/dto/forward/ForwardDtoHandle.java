/*
 * Maps forward orders between rows and ForwardDto objects. read copies one result row into a new
 * dto, while insert and update bind the same 22 columns through bind in the order of COLUMNS, so
 * that list and the values array must stay aligned. insert stores the generated key on the dto,
 * and update and delete then find the row by that key. Each write is followed by a finest-level
 * message, which is sent only when a listener has been set.
 */
package com.melvitro.dto.forward;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.DtoHandle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;

/**
 * Reads and writes forward orders (table forward_order). Filters name its fields by number: 0 the
 * key, 9 the forward group, 19 the node that created the order, 25 whether it is active (1).
 */
public class ForwardDtoHandle extends DtoHandle {

	public static final String TABLE = "forward_order";

	/**
	 * Maps the field numbers a filter may use to their columns; column refuses any other number.
	 */
	private static final HashMap<Integer, String> FIELDS = new HashMap<Integer, String>();
	static {
		FIELDS.put(0, "pk");
		FIELDS.put(9, "forward_group");
		FIELDS.put(19, "creation_node");
		FIELDS.put(25, "active");
	}

	/**
	 * Gives the column order shared by insert and update: position n here is placeholder n, filled
	 * from the values array in bind. pk is left out, so insert lets the database assign it.
	 */
	private static final String COLUMNS = "forward_group, forward_type, order_status, error_status, last_err, retry, active,"
			+ " pat_uid, sty_uid, ser_uid, inst_cnt, called, calling, destination, transaction_id, creation_node, data_file,"
			+ " props, touched, service_cfg_name, creation_time, uid";

	/**
	 * Optional; while it is null, log writes nothing.
	 */
	private ArchiveLogMessage outPutListener;

	public void setOutPutListener(ArchiveLogMessage log) {
		this.outPutListener = log;
	}

	public String getTable() {
		return TABLE;
	}

	/** @return the column of the field number */
	public String column(int field) {
		String c = FIELDS.get(field);
		if (c == null)
			throw new IllegalArgumentException("ForwardDtoHandle: no field " + field);
		return c;
	}

	public ForwardDto read(ResultSet rs) throws Exception {
		ForwardDto dto = new ForwardDto();
		dto.setPk(rs.getLong("pk"));
		dto.setForwardGroup(rs.getString("forward_group"));
		dto.setForwardType(rs.getString("forward_type"));
		dto.setOrderStatus(rs.getString("order_status"));
		dto.setErrorStatus(rs.getString("error_status"));
		dto.setLastErr(rs.getString("last_err"));
		dto.setRetry(rs.getInt("retry"));
		dto.setActive(rs.getInt("active"));
		dto.setPatUid(rs.getString("pat_uid"));
		dto.setStyUid(rs.getString("sty_uid"));
		dto.setSerUid(rs.getString("ser_uid"));
		dto.setInstCnt(rs.getInt("inst_cnt"));
		dto.setCalled(rs.getString("called"));
		dto.setCalling(rs.getString("calling"));
		dto.setDestination(rs.getString("destination"));
		dto.setTransactionID(rs.getString("transaction_id"));
		dto.setCreationNode(rs.getString("creation_node"));
		dto.setDataFile(rs.getBytes("data_file"));
		dto.setProps(rs.getString("props"));
		dto.setTouchedDateTime(rs.getTimestamp("touched"));
		dto.setServiceCfgName(rs.getString("service_cfg_name"));
		dto.setCreationDateTime(rs.getLong("creation_time"));
		dto.setUID(rs.getString("uid"));
		return dto;
	}

	private static void bind(PreparedStatement st, ForwardDto d) throws Exception {
		// Entries follow COLUMNS one for one. touched is turned from the dto's date into a
		// java.sql.Timestamp, and a null date stays null.
		Object[] values = { d.getForwardGroup(), d.getForwardType(), d.getOrderStatus(), d.getErrorStatus(), d.getLastErr(),
				d.getRetry(), d.getActive(), d.getPatUid(), d.getStyUid(), d.getSerUid(), d.getInstCnt(), d.getCalled(),
				d.getCalling(), d.getDestination(), d.getTransactionID(), d.getCreationNode(), d.getDataFile(), d.getProps(),
				d.getTouchedDateTime() == null ? null : new Timestamp(d.getTouchedDateTime().getTime()), d.getServiceCfgName(), d.getCreationDateTime(), d.getUID() };
		// JDBC parameters start at 1, so values[0] fills placeholder 1 and values[21] fills
		// placeholder 22.
		for (int i = 0; i < values.length; i++)
			st.setObject(i + 1, values[i]);
	}

	public void insert(Connection c, ForwardDto d) throws Exception {
		// There are 22 placeholders, one per column. RETURNING pk makes the statement yield a row
		// holding the new key, so it runs as a query, not an update.
		try (PreparedStatement st = c.prepareStatement("INSERT INTO " + TABLE + " (" + COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) RETURNING pk")) {
			bind(st, d);
			try (ResultSet rs = st.executeQuery()) {
				// The returned row holds the key in column 1.
				rs.next();
				d.setPk(rs.getLong(1));
			}
		}
		log("inserted " + d);
	}

	public void update(Connection c, ForwardDto d) throws Exception {
		try (PreparedStatement st = c.prepareStatement("UPDATE " + TABLE + " SET (" + COLUMNS + ") = (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) WHERE pk = ?")) {
			bind(st, d);
			// The key binds after the 22 column placeholders, so parameter 23 is the WHERE pk.
			st.setLong(23, d.getPk());
			st.executeUpdate();
		}
		log("updated " + d);
	}

	public void delete(Connection c, ForwardDto d) throws Exception {
		try (PreparedStatement st = c.prepareStatement("DELETE FROM " + TABLE + " WHERE pk = ?")) {
			st.setLong(1, d.getPk());
			st.executeUpdate();
		}
		// Only the key is logged, since delete uses no other field of the dto.
		log("deleted " + d.getPk());
	}

	private void log(String s) {
		if (outPutListener != null)
			outPutListener.addFinest("ForwardDtoHandle " + s);
	}
}

/*
 * Holds one forward order as plain fields with getters and setters, plus a block of key=value
 * properties kept as text in props. Reads go through a Properties cache that is parsed from props
 * on first use. setProp changes only that cache, so saveProps must be called to write the changes
 * back into props. setProps replaces the text and drops the cache, so the next read parses the new
 * text. A class-wide counter hands out strictly increasing creation times.
 */
package com.melvitro.dto.forward;

import com.melvitro.dto.base.DtoBase;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.Properties;

/**
 * An order of the forward queue, run in its forward group: what to send (patient, study, series,
 * the data file), from whom to where, and its state (status, error, retries). Properties of the
 * order are kept as text (props) by saveProps.
 */
public class ForwardDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	private Long pk;
	private String forwardGroup, forwardType, orderStatus, errorStatus, lastErr;
	private String patUid, styUid, serUid, called, calling, destination, transactionID, creationNode, props, serviceCfgName, uid;
	/**
	 * active starts at 1, so a new order counts as to be run until it is set otherwise.
	 */
	private int retry, instCnt, active = 1;
	private byte[] dataFile;
	private Date touchedDateTime;
	private long creationDateTime;
	/**
	 * Shared by all instances and guarded by the class lock of getNextCreationTimeMillis; it holds
	 * the last time handed out.
	 */
	private static long lastCreationTime;
	/**
	 * Parsed form of props, built on first use. Being transient, it is not serialized, so after
	 * deserialization it is null and is rebuilt from props.
	 */
	private transient Properties propMap;

	public Long getPk() { return pk; }
	public void setPk(Long pk) { this.pk = pk; }
	public String getForwardGroup() { return forwardGroup; }
	public void setForwardGroup(String forwardGroup) { this.forwardGroup = forwardGroup; }
	public String getForwardType() { return forwardType; }
	public void setForwardType(String forwardType) { this.forwardType = forwardType; }
	public String getOrderStatus() { return orderStatus; }
	public void setOrderStatus(String orderStatus) { this.orderStatus = orderStatus; }
	public String getErrorStatus() { return errorStatus; }
	public void setErrorStatus(String errorStatus) { this.errorStatus = errorStatus; }
	public String getLastErr() { return lastErr; }
	public void setLastErr(String lastErr) { this.lastErr = lastErr; }
	public String getPatUid() { return patUid; }
	public void setPatUid(String patUid) { this.patUid = patUid; }
	public String getStyUid() { return styUid; }
	public void setStyUid(String styUid) { this.styUid = styUid; }
	public String getSerUid() { return serUid; }
	public void setSerUid(String serUid) { this.serUid = serUid; }
	public String getCalled() { return called; }
	public void setCalled(String called) { this.called = called; }
	public String getCalling() { return calling; }
	public void setCalling(String calling) { this.calling = calling; }
	public String getDestination() { return destination; }
	public void setDestination(String destination) { this.destination = destination; }
	public String getTransactionID() { return transactionID; }
	public void setTransactionID(String transactionID) { this.transactionID = transactionID; }
	public String getCreationNode() { return creationNode; }
	public void setCreationNode(String creationNode) { this.creationNode = creationNode; }
	public int getRetry() { return retry; }
	public void setRetry(int retry) { this.retry = retry; }
	public int getInstCnt() { return instCnt; }
	public void setInstCnt(int instCnt) { this.instCnt = instCnt; }
	/** @return 1 while the order is to be run */
	public int getActive() { return active; }
	public void setActive(int active) { this.active = active; }
	public byte[] getDataFile() { return dataFile; }
	public void setDataFile(byte[] dataFile) { this.dataFile = dataFile; }
	public Date getTouchedDateTime() { return touchedDateTime; }
	public void setTouchedDateTime(Date touchedDateTime) { this.touchedDateTime = touchedDateTime; }
	public String getProps() { return props; }
	/**
	 * Dropping the cache keeps propMap in step with the new text; any setProp changes not yet
	 * saved are lost.
	 */
	public void setProps(String props) { this.props = props; this.propMap = null; }

	/**
	 * Parses props once and reuses the result, and a null props gives an empty map. Malformed
	 * text, such as a bad unicode escape, makes load throw, and that is wrapped in
	 * IllegalStateException.
	 */
	private Properties propMap() {
		if (propMap == null) {
			propMap = new Properties();
			try {
				if (props != null)
					propMap.load(new StringReader(props));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return propMap;
	}

	public String getPropStr(String key) { return propMap().getProperty(key); }

	/**
	 * Gives the same value as getPropStr, typed as Object; it is null when the key is absent.
	 */
	public Object getProp(String key) { return getPropStr(key); }

	/** @return now in milliseconds, after every time given before, so orders keep their order of creation */
	public static synchronized long getNextCreationTimeMillis() {
		// Takes the clock unless it has not moved past the last value. With last 1000 and clock
		// 1000 the result is 1001; with clock 2000 it is 2000. Results rise strictly even if the
		// clock steps back.
		lastCreationTime = Math.max(System.currentTimeMillis(), lastCreationTime + 1);
		return lastCreationTime;
	}

	public long getCreationDateTime() { return creationDateTime; }
	public void setCreationDateTime(long creationDateTime) { this.creationDateTime = creationDateTime; }
	/** @return the order's globally unique ID */
	public String getUID() { return uid; }
	public void setUID(String uid) { this.uid = uid; }

	/** @return the configuration the order's sender or handler works with */
	public String getServiceCfgName() { return serviceCfgName; }
	public void setServiceCfgName(String serviceCfgName) { this.serviceCfgName = serviceCfgName; }

	/**
	 * A null value removes the key. Changes stay in the cache, and getProps returns the old text
	 * until saveProps runs.
	 */
	public void setProp(String key, String value) {
		if (value == null)
			propMap().remove(key);
		else
			propMap().setProperty(key, value);
	}

	/** Writes the properties set into props. */
	public void saveProps() {
		StringWriter w = new StringWriter();
		try {
			// Properties.store adds a timestamp comment line, so the props text changes on every
			// save even when no key did.
			propMap().store(w, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		props = w.toString();
	}

	public String toString() {
		return "ForwardDto[pk=" + pk + ", group=" + forwardGroup + ", type=" + forwardType + ", status=" + orderStatus
				+ ", error=" + errorStatus + ", retry=" + retry + ", pat=" + patUid + ", sty=" + styUid + ", ser=" + serUid
				+ ", " + calling + "->" + called + " to " + destination + "]";
	}
}

/*
 * Collects lines for one action and writes them as a single record. The constructor writes a
 * header line, addInfo and addError append lines, and log writes the text at INFO, or at SEVERE
 * with the stored throwable after addError. log then clears the lines and the error, so the same
 * object can collect the next record.
 */
package com.lanbelor.dicom.service.util;

import com.melvitro.log.base.Action;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.dcm4che.data.Dataset;

/**
 * Collects the lines of one action of a DICOM service and writes them as one record to the
 * logger "com.lanbelor.dicom.service".
 */
public class SpiritLog
{
	private static final Logger logger = Logger.getLogger("com.lanbelor.dicom.service");

	private StringBuilder lines = new StringBuilder();
	/**
	 * Only the throwable from the last addError call is kept.
	 */
	private Throwable error = null;

	public SpiritLog(Action action, String name, String device, String aet)
	{
		lines.append(action).append(" [").append(name).append(", device ").append(device).append(", ").append(aet).append("]");
	}

	public void addInfo(String info)
	{
		lines.append('\n').append(info);
	}

	public void addInfo(String info, Dataset ds)
	{
		addInfo(info + "\n" + ds);
	}

	public void addError(String message, Throwable e)
	{
		lines.append("\nERROR ").append(message);
		error = e;
	}

	public void log()
	{
		logger.log(error == null ? Level.INFO : Level.SEVERE, lines.toString(), error);
		lines.setLength(0);
		error = null;
	}
}

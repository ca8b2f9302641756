package com.lanbelor.ehr.base.plugin.cdaTransform.jtidy;

import org.apache.log4j.Logger;
import org.w3c.tidy.TidyMessage;
import org.w3c.tidy.TidyMessageListener;

/**
 * Writes Tidy's messages to the log: errors as warnings, the others at debug level.
 */
public class JTidyMsgListener implements TidyMessageListener {

	private static final Logger sysLog = Logger.getLogger("JTidy");

	public JTidyMsgListener() {
	}

	public void messageReceived(TidyMessage message) {
		String strMessage = "JTidy " + message.getLevel() + " line " + message.getLine() + ", column " + message.getColumn() + ": " + message.getMessage();
		if (message.getLevel() == TidyMessage.Level.ERROR)
			sysLog.warn(strMessage);
		else
			sysLog.debug(strMessage);
	}
}

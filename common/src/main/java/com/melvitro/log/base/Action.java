/*
 * Names log actions; the constants are shared instances, and callers may create more with any
 * name.
 */
package com.melvitro.log.base;

/**
 * The action a log message is written for, such as a startup or a query.
 */
public class Action {

	public static final Action ARCHIVE_STARTUP = new Action("ARCHIVE_STARTUP");
	public static final Action ARCHIVE_STOP = new Action("ARCHIVE_STOP");
	public static final Action ARCHIVE_RELOAD_CONFIG = new Action("ARCHIVE_RELOAD_CONFIG");
	public static final Action ARCHIVE_DB_FLUSHER = new Action("ARCHIVE_DB_FLUSHER");
	public static final Action CFIND = new Action("CFIND");
	public static final Action FIND_FORWARD = new Action("FIND_FORWARD");
	public static final Action EHR_LICENSE = new Action("EHR_LICENSE");
	public static final Action EHR_APPL_START = new Action("EHR_APPL_START");
	public static final Action EHR_APPL_STOP = new Action("EHR_APPL_STOP");

	private final String name;

	/**
	 * equals is not overridden, so two Actions with the same name are different objects; compare
	 * names, not references, when new instances are made.
	 */
	public Action(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// Returns just the name, so printing an Action shows, for example, CFIND.
		return name;
	}
}

package com.lanbelor.ehr.shared.exception;

/**
 * What an EhrException is about.
 */
public enum EhrExceptionCode {
	CONFIG, DATA_STORE, EHRAPPLICATION, INTERCOM_STORE, LICENSE, MAXSESSIONCNT_EXCEEDED, PLUGIN, PLUGIN_SERVEXEC, USER_SETTER
}

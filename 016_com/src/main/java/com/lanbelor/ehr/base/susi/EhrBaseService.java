package com.lanbelor.ehr.base.susi;

import com.lanbelor.susi.core.service.SusiServiceImpl;

/**
 * The service "EhrBaseService" of an EHR application's configuration: its configuration files.
 */
public class EhrBaseService extends SusiServiceImpl {
}

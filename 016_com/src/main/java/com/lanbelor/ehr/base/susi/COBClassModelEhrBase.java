/*
 * Loading this class runs COBClassModelSoap.init() and then registers EhrBaseService in the shared
 * COB class model. The empty init() lets callers trigger that static block, which runs once per
 * class loader.
 */
package com.lanbelor.ehr.base.susi;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.susi.soap.base.COBClassModelSoap;

/**
 * COBClassModelEhrBase<br>
 *
 */
public abstract class COBClassModelEhrBase {
    static {
        COBClassModelSoap.init();
        // ---------------------
        // Services
        // ---------------------
        COBClassModel.instance().addClassDef("EhrBaseService", EhrBaseService.class, "EhrBaseService");
    }

    private COBClassModelEhrBase() {
    }

    public static void init() {
    }
}

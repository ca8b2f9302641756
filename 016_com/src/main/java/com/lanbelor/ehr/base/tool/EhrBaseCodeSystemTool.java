/*
 * Static helpers over value sets and the application's COB configuration. The value-set helpers
 * build a new SchemeSetAccess for each call from a code system and a language, then go from scheme
 * set to code. The domain and community helpers read from the EhrApplication singleton's SusiCfg
 * filter and resolve "Domains" again on every call. Several string getters catch every exception,
 * print it, and return null. createReturnDoms and mapDomain(s) turn configured Domain objects into
 * client or EhrDomain objects. Instance methods provide the IEhrBaseCodeSystemTool contract on top
 * of the same static lookups.
 */
package com.lanbelor.ehr.base.tool;

import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilter;
import com.lanbelor.codesystem.model.COBIteratorFilterActive;
import com.lanbelor.codesystem.model.COBIteratorFilterClass;
import com.lanbelor.codesystem.model.COBIteratorFilterGroup;
import com.lanbelor.config.interfaces.Community;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.config.interfaces.domain.Domains;
import com.lanbelor.ehr.base.common.cs.EhrDomain;
import com.lanbelor.ehr.base.common.interfaces.IEhrBaseCodeSystemTool;
import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.lanbelor.susi.core.SusiCfg;
import com.lanbelor.valueset.model.access.SchemeSetAccess;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSet;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;
import com.lanbelor.valueset.model.interfaces.SchemeSetSystem;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.cldtoehr.pat.EhrDomainClientDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * EhrBaseCodeSystemTool<br>
 *
 */
public class EhrBaseCodeSystemTool implements IEhrBaseCodeSystemTool {

    // -----------------------------------------------
    // ValueSet Helper methods
    // -----------------------------------------------
    public static Code getCode(CodeSystemDef objCodeSystemDef, SchemeSetDefinition objSchemeSetDefinition,
            String strLanguage, String strCode) throws Exception {
        // A null or empty code returns null before any code system is opened. Otherwise the scheme
        // set is resolved and the code is looked up in it.
        if (strCode != null && !strCode.equals("")) {
            return getCodeSystem(objCodeSystemDef, strLanguage).schemeSetNN(objSchemeSetDefinition).getCode(strCode);
        } else
            return null;
    }

    /**
     * Unlike getCode, this has no empty-code guard, so strCode goes straight to getCodeNN.
     */
    public static Code getCodeNN(CodeSystemDef objCodeSystemDef, SchemeSetDefinition objSchemeSetDefinition,
            String strLanguage, String strCode) throws Exception {
        return getCodeSystem(objCodeSystemDef, strLanguage).schemeSetNN(objSchemeSetDefinition).getCodeNN(strCode);
    }

    public static SchemeSet getSchemeSet(CodeSystemDef objCodeSystemDef, SchemeSetDefinition objSchemeSetDefinition,
            String strLanguage) throws Exception {
        return getCodeSystem(objCodeSystemDef, strLanguage).schemeSetNN(objSchemeSetDefinition);
    }

    public static SchemeSetSystem getCodeSystem(CodeSystemDef objCodeSystemDef, String strLanguage) throws Exception {
        // A new SchemeSetAccess is built on every call, and the result of cs() is cast, so any
        // other code system type throws ClassCastException.
        return (SchemeSetSystem) new SchemeSetAccess(objCodeSystemDef, strLanguage).cs();
    }

    // -----------------------------------------------
    // COB helper methods
    // -----------------------------------------------

    public static Domains getDomains() throws CodeSystemException, Exception {
        // There is no caching here, so each call resolves the "Domains" object from the current
        // application configuration.
        return _getApplicationCS().filter().resolveDomains("Domains");
    }
    

    /**
     * get CodeSystem from EhrApplication
     *
     * @return the SusiCfg of the EhrApplication
     */
    private static SusiCfg _getApplicationCS() throws CodeSystemException {
        // Requires EhrApplication.getInstance() to return an initialised application.
        return EhrApplication.getInstance().susiCfg();
    }

    public static CodeObject findUniqueObj(Class<?> c) throws CodeSystemException {

        // Only active objects of class c pass the combined filter group. Both boolean options of
        // findObject are passed as true.
        return _getApplicationCS().filter().findObject(
                new COBIteratorFilterGroup(new COBIteratorFilter[] { new COBIteratorFilterActive(),
                        new COBIteratorFilterClass((Class) c) }), true, true);

    }

    // -----------------------------------------------
    // COB Helper methodes Domains
    // -----------------------------------------------

    public static List<Domain> getLinkGroupDomains() throws CodeSystemException, Exception {
        // Only domains of type LG_ID are returned.
        return getDomains().list(Domain.DomainType.LG_ID);
    }

    public static Domain getDomain(String domID) throws CodeSystemException, Exception {
        return getDomains().domain(domID);
    }

    /**
     * Never throws. A lookup exception or a null result both yield false.
     */
    public static boolean existsDomain(String domID) {
        Domain dom = null;
        try {
            dom = getDomains().domain(domID);
        } catch (Exception e) {
            return false;
        }
        if (dom == null)
            return false;
        else
            return true;
    }

    /**
     * Any failure, including an unknown domain, is printed and gives null.
     */
    public static String getNameSpaceForDom(String domId) {
        String nameSpace = null;
        try {
            nameSpace = getDomain(domId).nameSpace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nameSpace;
    }

    /**
     * This is a linear scan, and the first domain whose namespace equals the argument wins. If
     * none matches, an EhrException with code CONFIG is thrown.
     */
    public static String getDomIdForNameSpace(String nameSpace) throws Exception {
        List<Domain> domList = getDomains().list();
        for (Domain dom : domList) {
            String nS = dom.nameSpace();
            if (nS.equals(nameSpace))
                return dom.domain();
        }
        throw new EhrException(EhrExceptionCode.CONFIG, "No Code found for nameSpace= '" + nameSpace + "' in Domains !!!");
    }

    /**
     * Failures are silently ignored and the ID itself is used as the display. For example, domain
     * "1.2.3" displayed as "Home" gives "Home [1.2.3]", and an unknown "1.2.3" gives "1.2.3
     * [1.2.3]".
     */
    public static String getDiplayStrgForDom(String domId) {
        String display = domId;
        try {
            display = getDomain(domId).display();
        } catch (Exception e) {
        }
        return display + " [" + domId + "]";
    }

    /**
     * Returns null after printing the exception when the domain cannot be read.
     */
    public static String getDomTypeOfDomain(String domId) {
        String domType = null;
        try {
            domType = getDomain(domId).domainType();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domType;
    }

    /**
     * Same pattern: null after a printed stack trace on failure.
     */
    public static String getPatientIdPrefix(String domId) {
        String pref = null;
        try {
            pref = getDomain(domId).patientIDPrefix();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pref;
    }

    /**
     * Only the keys of selRetDoms are used, and the values are ignored. The output order follows
     * HashMap key iteration, which is unspecified. A null or empty map returns an empty array, not
     * null.
     */
    public static EhrDomainClientDto[] createReturnDoms(HashMap<String, String> selRetDoms,
            boolean isUseAuthID, boolean isUseAuthType, boolean isUseNameSpace, Transaction t) throws Exception {
        t.addInfo("EhrBaseCodeSystemTool.createReturnDoms: isUseAuthID= " + isUseAuthID + ", isUseAuthType= "
                + isUseAuthType + ", isUseNameSpace= " + isUseNameSpace);
        EhrDomainClientDto[] retDoms = new EhrDomainClientDto[0];
        if (selRetDoms != null && selRetDoms.size() > 0) {
            // The level check avoids building the message when FINEST logging is off.
            if (t.shouldLog(Level.FINEST)) {
                t.addFinest("EhrBaseCodeSystemTool.createReturnDoms: size :" + selRetDoms.size());
            }
            // The array is sized to the key count, and index fills it from 0 to size-1.
            retDoms = new EhrDomainClientDto[selRetDoms.size()];
            Iterator<String> it = selRetDoms.keySet().iterator();
            int index = 0;
            while (it.hasNext()) {
                String domId = it.next();
                EhrDomainClientDto dto = new EhrDomainClientDto();
                if (isUseAuthID)
                    dto.setAuthUniversalID(domId);

                // The domain is looked up for every key, whatever the flags are, so lookup
                // exceptions propagate even when the namespace is not requested.
                Domain item = getDomain(domId);
                // When requested, the authority type is always the fixed value "ISO".
                if (isUseAuthType)
                    dto.setAuthUniversalIDType("ISO");
                if (isUseNameSpace)
                    dto.setAuthNamespaceID(item.nameSpace());
                retDoms[index] = dto;
                index++;
                t.addInfo("EhrBaseCodeSystemTool.createReturnDoms: Domain added: " + dto);
            }
        } else {
            t.addInfo("EhrBaseCodeSystemTool.createReturnDoms: no retDoms given");
        }

        return retDoms;
    }

    /**
     * Returns null after printing the exception when the domain cannot be read.
     */
    @Override
    public String getPatientIdTypeOfDomain(String domId) {
        String domType = null;
        try {
            domType = getDomain(domId).patientIDType();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domType;
    }

    // ----------------------------------------------------
    // EhrCodeMapper
    // ----------------------------------------------------

    /**
     * Returns the value of the given attribute of a code.
     *
     * @param attribute the name of the attribute to read
     * @return the attribute value of the code; an exception is thrown if the code does not exist.
     */
    public String getCodeAttribute(CodeSystemDef objCodeSystemDef, SchemeSetDefinition objSchemeSetDefinition,
            String strLanguage, String strCode, String attribute) throws Exception {
        // getCodeNN is used, so an empty or unknown code is handled by that lookup rather than
        // returning null here.
        return getCodeNN(objCodeSystemDef, objSchemeSetDefinition, strLanguage, strCode).getAttrVal(attribute);
    }

    // ----------------------------------------------------
    // Communities
    // ----------------------------------------------------

    public static Community getCommunity(String homeCommunityID) throws CodeSystemException, Exception {
        // The community is looked up by its home community ID through communityNN on the
        // application's configured communities.
        return _getApplicationCS().filter().communities().communityNN(homeCommunityID);
    }

    public static String getHomeCountry() {
        // Resolves the $HOME_COUNTRY placeholder through CfgMapper.
        return CfgMapper.rplc("$HOME_COUNTRY");
    }

    public static String getCountry(String homeCommunityID) throws CodeSystemException, Exception {
        return _getApplicationCS().filter().communities().communityNN(homeCommunityID).country();
    }

    /**
     * Scans the communities in list order, and the first one whose country equals the ISO code
     * supplies its single domain of the requested type. If no community matches, an exception is
     * thrown.
     */
    public static String getDomainIDForCountry(String countryIsoCode, Domain.DomainType domtype) throws Exception {
        List<Community> coms = _getApplicationCS().filter().communities().list();
        for (Community community : coms) {
            if (community.country().equals(countryIsoCode)) {
                return community.domains().singleDomain(domtype, true, true).domain();
            }
        }
        throw new Exception("Community for Country not found: " + countryIsoCode);
    }

    // ---------------------------------------

    public static EhrDomain mapDomain(String domainId) throws CodeSystemException, Exception {
        // Exceptions from resolving the domain ID propagate unchanged.
        Domain domain = getDomain(domainId);
        return mapDomain(domain);
    }

    /**
     * Copies seven fields one to one: display, domain, domainType, nameSpace, patientIDPrefix,
     * patientIDType and types.
     */
    public static EhrDomain mapDomain(Domain domain) throws CodeSystemException, Exception {
        EhrDomain ehrDom = new EhrDomain();
        ehrDom.setDisplay(domain.display());
        ehrDom.setDomain(domain.domain());
        ehrDom.setDomainType(domain.domainType());
        ehrDom.setNameSpace(domain.nameSpace());
        ehrDom.setPatientIDPrefix(domain.patientIDPrefix());
        ehrDom.setPatientIDType(domain.patientIDType());
        ehrDom.setTypes(domain.types());
        return ehrDom;
    }

    public static List<EhrDomain> mapDomains(List<Domain> doms) throws CodeSystemException, Exception {
        List<EhrDomain> ehrDoms = new ArrayList<EhrDomain>();
        // A null input list gives an empty list.
        if (doms == null)
            return ehrDoms;
        for (Domain dom : doms) {
            ehrDoms.add(mapDomain(dom));
        }
        return ehrDoms;
    }

    /**
     * Maps every configured domain, with no type filter.
     */
    public static List<EhrDomain> mapDomains() throws CodeSystemException, Exception {
        return mapDomains(EhrBaseCodeSystemTool.getDomains().list());
    }
}

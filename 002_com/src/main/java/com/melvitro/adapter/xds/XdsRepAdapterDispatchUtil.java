/*
 * Keeps a static, insertion-ordered map of XDS repository adapter configurations and uses it in
 * two ways. Static filters choose which top-level adapters take an incoming submission, and an
 * instance, which holds one submission's parts, forwards that submission to further adapters
 * through the configured dispatcher. loadXdsRepAdapterCfgs has to run before any lookup, because
 * the map starts empty. Child adapters are left out of the top-level choice. handleDispatchAdapter
 * hands each matching adapter, together with the stored submission, back to
 * XdsRepAdapterHandler.handleOneAdapter.
 */
package com.melvitro.adapter.xds;

import com.lanbelor.adapter.config.SpiritAdaNotifyDispatcher;
import com.lanbelor.adapter.config.SpiritAdapter;
import com.lanbelor.adapter.config.SpiritHl7ForwardDomain;
import com.lanbelor.adapter.config.SpiritXdsRepAdapterCfg;
import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.adapter.xua.MXUAToken;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.query.metadata.AssociationItem;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.cfg.ConfigProps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The XDS repository adapters of the configuration ("Spirit-EHR-Adapter", node
 * "Spirit-XdsRep-Adapter"), which of them take a submission, and the dispatch of a submission to
 * the adapters of a dispatcher's forward domains.
 */
public class XdsRepAdapterDispatchUtil {

	/**
	 * Replaced as a whole at the end of a load; the new map is built in a local variable and
	 * assigned here only after the child links are complete.
	 */
	private static LinkedHashMap<String, SpiritXdsRepAdapterCfg> mapXdsRepAdapters = new LinkedHashMap<String, SpiritXdsRepAdapterCfg>();

	private final MXUAToken token;
	private final SpiritXdsRepAdapterCfg xdsRepAdapter;
	private final ArchiveLogMessage log;
	private final String hostName, servletPath, remoteAddr;
	private final List<FolderItem> foldItems;
	private final List<DocumentItem> docItems;
	private final SourceDocumentItem[] items;
	private final SubmissionSetItem ss;
	private final List<AssociationItem> assocs;
	private final XdsRepAdapterHandler handler;
	private final int myCnt;
	private final FQTimeLine timeLine;

	public XdsRepAdapterDispatchUtil(MXUAToken token, SpiritXdsRepAdapterCfg xdsRepAdapter, ArchiveLogMessage log, String hostName,
			String servletPath, String remoteAddr, List<FolderItem> foldItems, List<DocumentItem> docItems, SourceDocumentItem[] items,
			SubmissionSetItem ss, List<AssociationItem> assocs, XdsRepAdapterHandler handler, int myCnt, FQTimeLine timeLine) {
		this.token = token;
		this.xdsRepAdapter = xdsRepAdapter;
		this.log = log;
		this.hostName = hostName;
		this.servletPath = servletPath;
		this.remoteAddr = remoteAddr;
		this.foldItems = foldItems;
		this.docItems = docItems;
		this.items = items;
		this.ss = ss;
		this.assocs = assocs;
		this.handler = handler;
		this.myCnt = myCnt;
		this.timeLine = timeLine;
	}

	/**
	 * Reads the XDS repository adapters; their adapter and dispatcher are looked up by name among
	 * the adapters already read, their children among each other.
	 */
	public static void loadXdsRepAdapterCfgs() throws Exception {
		LinkedHashMap<String, SpiritXdsRepAdapterCfg> map = new LinkedHashMap<String, SpiritXdsRepAdapterCfg>();
		ConfigEntry[] entries = ConfigProps.getGeneralCfgValue("Spirit-EHR-Adapter", "Spirit-XdsRep-Adapter");
		for (int i = 0; i < entries.length; i++) {
			// A DispatchAdapter name that resolves to nothing, or to anything other than a
			// SpiritAdaNotifyDispatcher, leaves the dispatcher null. UsedAdapter is cast without a
			// check, so a name bound to another type ends the load with a ClassCastException and
			// keeps the previous map.
			Object dispatch = DcmDeviceCfg.getInstance().getListAdapterCfgs().get(entries[i].getStringValue("DispatchAdapter"));
			SpiritXdsRepAdapterCfg cfg = new SpiritXdsRepAdapterCfg(entries[i],
					(SpiritAdapter) DcmDeviceCfg.getInstance().getListAdapterCfgs().get(entries[i].getStringValue("UsedAdapter")),
					dispatch instanceof SpiritAdaNotifyDispatcher ? (SpiritAdaNotifyDispatcher) dispatch : null);
			map.put(cfg.getName(), cfg);
		}
		// Children are linked in a second pass, so an entry may name a child that is listed after
		// it. An unknown child name throws before the map is assigned, which leaves the old
		// configuration in effect.
		for (SpiritXdsRepAdapterCfg cfg : map.values())
			for (int i = 0; cfg.getChildNames() != null && i < cfg.getChildNames().length; i++) {
				if (map.get(cfg.getChildNames()[i]) == null)
					throw new Exception("XdsRepAdapter " + cfg.getName() + ": child " + cfg.getChildNames()[i] + " not found");
				cfg.getListChildAdaters().add(map.get(cfg.getChildNames()[i]));
			}
		mapXdsRepAdapters = map;
	}

	public static SpiritXdsRepAdapterCfg getXdsRepAdapter(String name) {
		return mapXdsRepAdapters.get(name);
	}

	/**
	 * @return the adapters, other than children, that take the submission
	 */
	public static ArrayList getCachedXdsRepAdapter(String remoteAddr, String servletPath, String hostName, ArchiveLogMessage log,
			Hl7PatId patId, List<DocumentItem> docItems, SubmissionSetItem ss) {
		// First collects every adapter that some adapter lists as a child; those adapters are
		// reached only through their parent and are never chosen here.
		ArrayList childs = new ArrayList(), list = new ArrayList();
		for (SpiritXdsRepAdapterCfg cfg : mapXdsRepAdapters.values())
			childs.addAll(cfg.getListChildAdaters());
		for (SpiritXdsRepAdapterCfg cfg : mapXdsRepAdapters.values()) {
			// The dynamic filter values come from the submission set and from the first document
			// entry only, or from no entry when the list is null or empty; ss must be non-null
			// because its author is read.
			ArrayList dyn = SpiritXdsRepAdapterCfg.createDynFilter(cfg.getDynFilter(), docItems != null && docItems.size() > 0 ? docItems.get(0) : null, ss, log);
			if (!childs.contains(cfg) && filterOneAdapter(cfg, remoteAddr, servletPath, ss.getAuthor(), new String[0], hostName, log, patId, dyn))
				list.add(cfg);
		}
		return list;
	}

	/**
	 * An empty condition takes every value; otherwise the value must be one of its comma separated
	 * values. Every entry of the dynamic filter must be among the submission's values.
	 */
	public static boolean filterOneAdapter(SpiritXdsRepAdapterCfg cfg, String remoteAddr, String servletPath, List<AuthorMetadata> authors,
			String[] institutions, String hostName, ArchiveLogMessage log, Hl7PatId patId, ArrayList listDynFilter) {
		// Every condition has to hold. A null patId makes the domain value null, which passes only
		// an empty domain condition. The dynamic check takes the adapter when all of its filter
		// values are listed, so filter {A,B} against [A,B,C] passes. Authors and institutions are
		// only passed in.
		boolean take = matches(cfg.getIfRemoteAddr(), remoteAddr) && matches(cfg.getIfServletPath(), servletPath)
				&& matches(cfg.getIfHost(), hostName) && matches(cfg.getIfPatDomain(), patId == null ? null : patId.getDomainId())
				&& (cfg.getDynFilter() == null || listDynFilter.containsAll(Arrays.asList(cfg.getDynFilter())));
		log.addInfo("XdsRepAdapterDispatchUtil.filterOneAdapter " + cfg.getName() + " -> " + take);
		return take;
	}

	private static boolean matches(String cond, String value) {
		return cond == null || cond.length() == 0 || Arrays.asList(cond.split(",")).contains(value);
	}

	/**
	 * Hands the submission to the XDS repository adapters of the adapters of the dispatcher's
	 * forward domains that are the domain of the submission's patient.
	 * 
	 * @return the first failure text, null when all succeeded
	 */
	public String handleDispatchAdapter() throws Exception {
		SpiritAdaNotifyDispatcher dispatcher = xdsRepAdapter.getApdapterDispatch();
		// The domain comes from the submission set's patient ID. An adapter loaded without a
		// notify dispatcher makes the next call throw NullPointerException.
		String patDomain = Hl7PatId.createHl7PatIdFromXdsPatID(ss.getPatientID()).getDomainId();
		SpiritHl7ForwardDomain[] domains = dispatcher.getChildsHl7FwDomains();
		for (int i = 0; domains != null && i < domains.length; i++) {
			if (!domains[i].getDomainID().equals(patDomain) || domains[i].getHl7Fw() == null)
				continue;
			for (SpiritXdsRepAdapterCfg cfg : mapXdsRepAdapters.values()) {
				// Skips the current adapter itself and matches the forward's adapter by object
				// identity, not by name.
				if (cfg == xdsRepAdapter || cfg.getApdapter() != domains[i].getHl7Fw().getAdapt())
					continue;
				log.addInfo("XdsRepAdapterDispatchUtil dispatch " + xdsRepAdapter.getName() + " to " + cfg.getName() + " of domain " + domains[i].getName());
				String rsp = handler.handleOneAdapter(token, cfg, log, foldItems, docItems, items, ss, assocs, hostName, servletPath, remoteAddr, myCnt, timeLine);
				// Returns the first non-null response, so later adapters and domains are not tried
				// after it. Null means that nothing matched or that every call returned null.
				if (rsp != null)
					return rsp;
			}
		}
		return null;
	}
}

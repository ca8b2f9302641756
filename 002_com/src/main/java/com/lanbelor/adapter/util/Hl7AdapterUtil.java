package com.lanbelor.adapter.util;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.Parser;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.adapter.config.SpiritAdapter;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;
import com.melvitro.util.Hl7PatIDCreator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * The PIX transactions of an adapter over HL7 v2.5 (MLLP): the PIX query (ITI-9, QBP^Q23) to its
 * PIX query connection and the patient identity feed (ITI-8) to its PIX feed connection.
 * IDs are kept by the universal ID of their domain, with their name space appended when the
 * adapter maps name spaces.
 */
public class Hl7AdapterUtil {

	private final ArchiveLogMessage log;
	private String patIdDomain;
	private final PipeParser parser = new PipeParser();

	public Hl7AdapterUtil(ArchiveLogMessage log) {
		this(log, null);
	}

	public Hl7AdapterUtil(ArchiveLogMessage log, String patIdDomain) {
		this.log = log;
		this.patIdDomain = patIdDomain;
	}

	public Parser getParser() {
		return parser;
	}

	public void setPatIdDomain(String patIdDomain) {
		this.patIdDomain = patIdDomain;
	}

	public HashMap<String, Hl7PatId> queryPix(PixQID query, SpiritAdapter adapter) throws Exception {
		return queryPix(query, adapter, true);
	}

	/**
	 * @param withNameSpace
	 *            key the IDs with their name space appended (when the adapter maps name spaces)
	 * @return the IDs of the patient the PIX manager knows, none when it doesn't know the patient
	 *         or the adapter has no PIX query connection
	 */
	public HashMap<String, Hl7PatId> queryPix(PixQID query, SpiritAdapter adapter, boolean withNameSpace) throws Exception {
		HashMap<String, Hl7PatId> ids = new HashMap<String, Hl7PatId>();
		SpiritHL7ConnectionCfg cfg = adapter.getPixQueryCfg();
		if (cfg == null) {
			log.addInfo("Hl7AdapterUtil no PIX query connection for adapter " + adapter.getAdapterName());
			return ids;
		}
		Message rsp = send(header(adapter, cfg, "QBP^Q23^QBP_Q21") + "QPD|IHE PIX Query|" + query.getQueryTag() + "|"
				+ query.getPatId().toCX() + "\rRCP|I\r", cfg);
		Terser t = new Terser(rsp);
		if (!"AA".equals(t.get("/MSA-1"))) {
			if ("204".equals(t.get("/ERR-3-1"))) {
				log.addInfo("Hl7AdapterUtil PIX manager doesn't know " + query.getPatId() + " (domain " + patIdDomain + ")");
				return ids;
			}
			throw new Exception("PIX query of " + query.getPatId() + " failed: " + parser.encode(rsp));
		}
		for (String seg : parser.encode(rsp).split("\r")) {
			String[] fields = seg.split("\\|", -1);
			if (!fields[0].equals("PID") || fields.length < 4)
				continue;
			for (String cx : fields[3].split("~")) {
				if (cx.length() == 0)
					continue;
				Hl7PatId id = Hl7PatId.createHl7PatIdFromXdsPatID(cx);
				ids.put(key(id.getDomainId(), id.getNameSpace(), adapter, withNameSpace), id);
			}
		}
		log.addInfo("Hl7AdapterUtil PIX query " + query.getPatId() + " -> " + ids);
		return ids;
	}

	public Hl7PatId feedLocalToPix(Message msg, SpiritAdapter adapter, String nameSpace, HashMap<String, Hl7PatId> mapDomainsExist,
			Hl7PatId localPatId, boolean failOnNak, FQTimeLine timeLine, String step) throws Exception {
		return feedLocalToPix(msg, adapter, nameSpace, mapDomainsExist, localPatId, failOnNak, timeLine, step, null);
	}

	/**
	 * Feeds the patient of the message to the PIX manager. When the adapter feeds the XDS ID, the
	 * message gets one (a new one unless mapDomainsExist holds it) and one in each of the
	 * additional domains (comma separated) that mapDomainsExist lacks; these are put into
	 * mapDomainsExist.
	 *
	 * @return the XDS ID fed, null when the adapter leaves it to the PIX manager
	 */
	public Hl7PatId feedLocalToPix(Message msg, SpiritAdapter adapter, String nameSpace, HashMap<String, Hl7PatId> mapDomainsExist,
			Hl7PatId localPatId, boolean failOnNak, FQTimeLine timeLine, String step, String additionalDomains) throws Exception {
		SpiritHL7ConnectionCfg cfg = adapter.getPixFeedCfg();
		String ns = nameSpace == null || nameSpace.length() == 0 ? null : nameSpace;
		Hl7PatId xds = null;
		StringBuilder added = new StringBuilder();
		HashMap<String, Hl7PatId> newIds = new HashMap<String, Hl7PatId>();
		if (adapter.isFeedXdsID()) {
			String xdsDomain = adapter.getXdsSourceCfg().getXdsDomainID();
			xds = mapDomainsExist.get(key(xdsDomain, ns, adapter, true));
			if (xds == null)
				newIds.put(key(xdsDomain, ns, adapter, true),
						xds = new Hl7PatId(Hl7PatIDCreator.createNewPatID("AXI."), xdsDomain, "ISO", ns, 0, "PI"));
			for (int i = 0; additionalDomains != null && i < additionalDomains.split(",").length; i++) {
				String dom = additionalDomains.split(",")[i];
				if (!mapDomainsExist.containsKey(key(dom, ns, adapter, true)))
					newIds.put(key(dom, ns, adapter, true), new Hl7PatId(Hl7PatIDCreator.createNewPatID("AXI."), dom, "ISO", ns, 0, "PI"));
			}
			for (Hl7PatId id : newIds.values())
				added.append('~').append(id.toCX()).append("^PI");
		}
		StringBuilder out = new StringBuilder();
		for (String seg : parser.encode(msg).split("\r")) {
			if (seg.startsWith("PID|") && added.length() > 0) {
				String[] f = seg.split("\\|", -1);
				f[3] = f[3] + added;
				seg = String.join("|", f);
			}
			out.append(seg).append('\r');
		}
		log.addInfo("Hl7AdapterUtil " + step + " feeds " + localPatId + added);
		Message ack = send(out.toString(), cfg);
		String code = new Terser(ack).get("/MSA-1");
		if (!"AA".equals(code) && !"CA".equals(code)) {
			if (failOnNak)
				throw new Exception("PIX feed of " + localPatId + " refused: " + parser.encode(ack));
			log.addWarn("Hl7AdapterUtil PIX feed of " + localPatId + " refused: " + parser.encode(ack));
			return null;
		}
		mapDomainsExist.putAll(newIds);
		return xds;
	}

	private static String key(String domain, String nameSpace, SpiritAdapter adapter, boolean withNameSpace) {
		return domain + (withNameSpace && adapter.isUseNameSpaceMapping() && nameSpace != null ? nameSpace : "");
	}

	private String header(SpiritAdapter adapter, SpiritHL7ConnectionCfg cfg, String type) {
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		return "MSH|^~\\&|" + nn(adapter.getSndAppName()) + "|" + nn(adapter.getSndFacility()) + "|" + nn(cfg.getAppNameTranslated())
				+ "|" + nn(cfg.getRecFacTranslated()) + "|" + now + "||" + type + "|" + now + System.nanoTime() % 1000 + "|P|2.5\r";
	}

	private Message send(String msg, SpiritHL7ConnectionCfg cfg) throws Exception {
		Connection con = new DefaultHapiContext().newClient(cfg.getHl7Conn().getHL7Hostname(), cfg.getHl7Conn().getHL7Port(), false);
		try {
			return con.getInitiator().sendAndReceive(parser.parse(msg));
		} finally {
			con.close();
		}
	}

	private static String nn(String s) {
		return s == null ? "" : s;
	}
}

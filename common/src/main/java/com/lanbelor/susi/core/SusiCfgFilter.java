package com.lanbelor.susi.core;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilter;
import com.lanbelor.config.interfaces.Community;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.config.interfaces.domain.Domains;
import com.lanbelor.susi.core.resource.endpoint.WSEImpl;
import com.lanbelor.susi.core.service.SusiServiceImpl;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Look-ups in a service configuration. Its keys:
 * <ul>
 * <li>wsEndpoint.KEY=URL, wsEndpoint.KEY.ssl.Client=NAME: a web service endpoint</li>
 * <li>service.NAME=FOLDER: a service (class registered in COBClassModel under NAME), whose files
 * lie in FOLDER of the configuration folder</li>
 * <li>DOMAINS.ID=DISPLAY|TYPE|NAMESPACE|PATIENTIDPREFIX|PATIENTIDTYPE|TYPE,TYPE: a patient
 * identifier domain of the domains DOMAINS</li>
 * <li>community.HOMECOMMUNITYID=COUNTRY|DOMAINID,DOMAINID: a community and its domains (of
 * "Domains")</li>
 * <li>GROUP.KEY...: the keys of a group, see endpoints</li>
 * </ul>
 * Objects and domains are listed in the order of their keys.
 */
public class SusiCfgFilter {

	private final SusiCfg cfg;
	private final Properties properties;
	private final String prefix;

	SusiCfgFilter(SusiCfg cfg, Properties properties, String prefix) {
		this.cfg = cfg;
		this.properties = properties;
		this.prefix = prefix;
	}

	/**
	 * @param key the endpoint, whose address is the property wsEndpoint.KEY
	 */
	public WSE wsEndoint(final String key) {
		WSE wse = wse(prefix + "wsEndpoint." + key, key);
		if (wse == null) {
			throw new IllegalArgumentException("No web service endpoint " + key + " in the configuration " + cfg.getName());
		}
		return wse;
	}

	private WSE wse(String property, String key) {
		String url = properties.getProperty(property);
		if (url == null)
			return null;
		WSEImpl wse = new WSEImpl(url);
		wse.setAttribute("key", key);
		for (String name : properties.stringPropertyNames()) {
			if (name.startsWith(property + ".ssl."))
				wse.setAttribute(name.substring(property.length() + 1), properties.getProperty(name));
		}
		return wse;
	}

	/** @return the endpoint of the address, null when none has it */
	public WSE wsEndoint4Url(String url) {
		for (CodeObject o : objects()) {
			if (o instanceof WSE && url.equals(((WSE) o).url()))
				return (WSE) o;
		}
		return null;
	}

	/** @return the group of the configuration: its keys under GROUP. */
	public SusiCfg endpoints(String group) {
		return new SusiCfg(cfg.getName(), properties, prefix + group + ".");
	}

	/**
	 * @param nn throw when there is none, else return null
	 * @return the service of the name
	 */
	public Object service(String name, boolean nn) throws Exception {
		String folder = properties.getProperty(prefix + "service." + name);
		Class<?> c = COBClassModel.instance().getClassDef(name);
		if (folder == null || c == null) {
			if (nn)
				throw new CodeSystemException("No service " + name + " in the configuration " + cfg.getName());
			return null;
		}
		SusiServiceImpl service = (SusiServiceImpl) c.getDeclaredConstructor().newInstance();
		service.init(name, cfg.getName(), new File(GlobalCodeMapper.instance().getCfgDir(), folder));
		return service;
	}

	/**
	 * @param nn throw when there is none, else return null
	 * @return the endpoint, service or domain of the key, in this configuration or one of its groups
	 */
	public CodeObject findObject(String key, boolean nn) throws CodeSystemException {
		for (CodeObject o : objects()) {
			if (key.equals(o.cfgKey()))
				return o;
		}
		if (nn)
			throw new CodeSystemException("No object " + key + " in the configuration " + cfg.getName());
		return null;
	}

	/**
	 * @param unique throw when more than one object passes the filter
	 * @param nn throw when none does, else return null
	 */
	public CodeObject findObject(COBIteratorFilter filter, boolean unique, boolean nn) throws CodeSystemException {
		CodeObject found = null;
		for (CodeObject o : objects()) {
			if (!filter.accept(o))
				continue;
			if (found != null && unique)
				throw new CodeSystemException("More than one object " + found.cfgKey() + ", " + o.cfgKey() + " in the configuration " + cfg.getName());
			if (found == null)
				found = o;
		}
		if (found == null && nn)
			throw new CodeSystemException("No object of the filter in the configuration " + cfg.getName());
		return found;
	}

	private List<CodeObject> objects() {
		List<CodeObject> list = new ArrayList<CodeObject>();
		for (String name : new TreeSet<String>(properties.stringPropertyNames())) {
			if (!name.startsWith(prefix))
				continue;
			int i = name.lastIndexOf("wsEndpoint.");
			String key = i >= 0 ? name.substring(i + "wsEndpoint.".length()) : null;
			if (key != null && key.indexOf(".ssl.") < 0)
				list.add(wse(name, key));
			if (name.startsWith(prefix + "service.")) {
				try {
					Object s = service(name.substring(prefix.length() + "service.".length()), false);
					if (s != null)
						list.add((CodeObject) s);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return list;
	}

	/** @return the domains under the key DOMAINS */
	public Domains resolveDomains(String domains) {
		List<Domain> list = new ArrayList<Domain>();
		String p = prefix + domains + ".";
		for (String name : new TreeSet<String>(properties.stringPropertyNames())) {
			if (name.startsWith(p))
				list.add(new CfgDomain(name.substring(p.length()), properties.getProperty(name)));
		}
		return new CfgDomains(list);
	}

	public Communities communities() {
		return new Communities();
	}

	/** The communities of the configuration. */
	public class Communities {

		/** @return the community; throws when there is none of the id */
		public Community communityNN(String homeCommunityID) throws CodeSystemException {
			for (Community c : list()) {
				if (c.homeCommunityID().equals(homeCommunityID))
					return c;
			}
			throw new CodeSystemException("No community " + homeCommunityID + " in the configuration " + cfg.getName());
		}

		public List<Community> list() {
			List<Community> list = new ArrayList<Community>();
			final Domains all = resolveDomains("Domains");
			for (String name : new TreeSet<String>(properties.stringPropertyNames())) {
				if (!name.startsWith(prefix + "community."))
					continue;
				final String id = name.substring(prefix.length() + "community.".length());
				final String[] v = (properties.getProperty(name) + "|").split("\\|", -1);
				list.add(new Community() {
					public String homeCommunityID() {
						return id;
					}

					public String country() {
						return v[0];
					}

					public Domains domains() {
						List<Domain> doms = new ArrayList<Domain>();
						for (String d : v[1].split(",")) {
							if (all.domain(d.trim()) != null)
								doms.add(all.domain(d.trim()));
						}
						return new CfgDomains(doms);
					}
				});
			}
			return list;
		}
	}

	/** A domain of its identifier and its value "display|type|namespace|prefix|ID type|types". */
	public static class CfgDomain implements Domain {

		private final String id;
		private final String[] v;

		public CfgDomain(String id, String value) {
			this.id = id;
			this.v = (value + "||||||").split("\\|", -1);
		}

		public String cfgKey() {
			return id;
		}

		public String display() {
			return v[0];
		}

		public String domain() {
			return id;
		}

		public String domainType() {
			return v[1];
		}

		public String nameSpace() {
			return v[2];
		}

		public String patientIDPrefix() {
			return v[3];
		}

		public String patientIDType() {
			return v[4];
		}

		public String[] types() {
			return v[5].length() == 0 ? new String[0] : v[5].split(",");
		}
	}

	private static class CfgDomains implements Domains {

		private final List<Domain> list;

		CfgDomains(List<Domain> list) {
			this.list = list;
		}

		public List<Domain> list() {
			return list;
		}

		public List<Domain> list(Domain.DomainType type) {
			List<Domain> l = new ArrayList<Domain>();
			for (Domain d : list) {
				if (type.name().equals(d.domainType()))
					l.add(d);
			}
			return l;
		}

		public Domain domain(String domainId) {
			for (Domain d : list) {
				if (d.domain().equals(domainId))
					return d;
			}
			return null;
		}

		public Domain singleDomain(Domain.DomainType type, boolean nn, boolean unique) throws Exception {
			List<Domain> l = list(type);
			if (l.isEmpty() && nn)
				throw new CodeSystemException("No domain of type " + type);
			if (l.size() > 1 && unique)
				throw new CodeSystemException("More than one domain of type " + type + ": " + l.size());
			return l.isEmpty() ? null : l.get(0);
		}
	}
}

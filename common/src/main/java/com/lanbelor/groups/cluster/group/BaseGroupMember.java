package com.lanbelor.groups.cluster.group;

import com.lanbelor.groups.util.GroupCfgUtil;

import java.io.File;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.PhysicalAddress;

/**
 * A member of the group of the first of its configurations that has a file (see GroupCfgUtil).
 * Without one it runs alone. The cluster counts as used while the group has another member.
 */
public abstract class BaseGroupMember {

	private static final Logger logger = Logger.getLogger(BaseGroupMember.class);

	private final String[] groupCfgs;
	private String usedCfgName = null;
	private File usedCfg = null;
	private Group group = null;

	public BaseGroupMember(String[] groupCfgs) {
		this.groupCfgs = groupCfgs;
		for (int i = 0; groupCfgs != null && i < groupCfgs.length && usedCfg == null; i++) {
			usedCfg = GroupCfgUtil.getGroupCfgFile(groupCfgs[i]);
			usedCfgName = groupCfgs[i];
		}
		if (usedCfg == null)
			logger.info("no group configuration found for " + java.util.Arrays.toString(groupCfgs) + " in "
			        + GroupCfgUtil.getGroupCfgDir() + " - running without cluster");
	}

	/** Joins the group, once; without a configuration file nothing happens. */
	public synchronized void init() throws Exception {
		if (usedCfg != null && group == null)
			group = Group.join(usedCfgName, usedCfg, this);
	}

	/** Leaves the group. */
	public synchronized void leave() {
		if (group != null)
			Group.leave(group, this);
		group = null;
	}

	public boolean isClusterUsed() {
		Group g = group;
		return g != null && g.viewSize() > 1;
	}

	/** The configuration file in use, null without cluster. */
	public File getUsedCluterCfg() {
		return usedCfg;
	}

	public String[] getGroupCfgs() {
		return groupCfgs;
	}

	/** null until init() and without cluster */
	public Group getGroup() {
		return group;
	}

	public abstract void groupViewChanged(Group group);

	public abstract void newMemeber(Group group, Address addr);

	public abstract void lostMemeber(Group group, Address addr, PhysicalAddress phAddr);

	public abstract void coordinatorChange(Group group, Address oldCoordinator, Address newCoordinator);
}

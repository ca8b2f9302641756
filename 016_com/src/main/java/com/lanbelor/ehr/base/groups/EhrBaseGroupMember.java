/*
 * Connects the EHR application to its cluster under a configuration prefix and logs the cluster's
 * events. The prefix is the one value that ties together the first group's name, the session
 * handler's type and the listener name. The callbacks inherited from the group base class only log
 * and change no state here.
 */
package com.lanbelor.ehr.base.groups;

import com.lanbelor.groups.cluster.group.BaseServiceMember;
import com.lanbelor.groups.cluster.group.Group;
import com.lanbelor.groups.cluster.handler.HandlerBase;
import com.lanbelor.groups.cluster.handler.HandlerRegistry;
import com.lanbelor.groups.cluster.msg.MessageHeader;
import com.lanbelor.groups.util.GroupCfgUtil;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.PhysicalAddress;

/**
 * The EHR application's member of its cluster: the group PREFIX_SpiritGroup, else the back-end
 * group; without a group configuration it runs alone.
 */
public class EhrBaseGroupMember extends BaseServiceMember {

	private static final Logger logger = Logger.getLogger(EhrBaseGroupMember.class.getName());

	private final String groupCfgPrefix;

	public EhrBaseGroupMember(String groupCfgPrefix) throws Exception {
		// Groups are listed in order of preference, the prefixed group first and the default
		// back-end group second. "EHR" is the service type, and the prefix is also handed to the
		// base class. With prefix APP the first group is APP_SpiritGroup.
		super(new String[] { groupCfgPrefix + "_SpiritGroup", GroupCfgUtil.DefaultGroupCfg_Backend }, "EHR", groupCfgPrefix);
		this.groupCfgPrefix = groupCfgPrefix;
	}

	/** @return the type of the session handler of this application's members */
	public String getHandlerType() {
		// With prefix APP this gives EhrBaseGroupHandler_Session_APP. The session handler must be
		// registered under exactly this string for getHandler to find it.
		return "EhrBaseGroupHandler_Session_" + groupCfgPrefix;
	}

	public HandlerBase getHandler() {
		return HandlerRegistry.getInstance().getHandler(getHandlerType());
	}

	public String getGroupListenerName() {
		return groupCfgPrefix + "_EhrBaseGroupMember";
	}

	/** Joins the group. */
	public void start() throws Exception {
		serviceStart();
	}

	/**
	 * Each cluster callback below writes one info log line and nothing else.
	 */
	public void serviceStart(Group group, Address addr, String serviceType, String serviceInstance, MessageHeader header, Message msg) {
		logger.info("serviceStart: " + serviceType + "/" + serviceInstance + " on " + addr);
	}

	public void serviceStop(Group group, Address addr, PhysicalAddress phAddr, String serviceType, String serviceInstance,
			MessageHeader header, Message msg) {
		logger.info("serviceStop: " + serviceType + "/" + serviceInstance + " on " + addr);
	}

	public void serviceNotification(Group group, Address addr, PhysicalAddress phAddr, String serviceType, String serviceInstance,
			MessageHeader header, Message msg) {
		logger.info("serviceNotification: " + serviceType + "/" + serviceInstance + " from " + addr);
	}

	public void groupViewChanged(Group group) {
		logger.info("groupViewChanged: " + group);
	}

	public void newMemeber(Group group, Address addr) {
		logger.info("newMemeber: " + addr);
	}

	public void lostMemeber(Group group, Address addr, PhysicalAddress phAddr) {
		logger.info("lostMemeber: " + addr);
	}

	public void coordinatorChange(Group group, Address oldCoordinator, Address newCoordinator) {
		logger.info("coordinatorChange: " + oldCoordinator + " -> " + newCoordinator);
	}
}

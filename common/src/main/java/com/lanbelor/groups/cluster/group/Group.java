/*
 * Keeps one Group per group name in a static map, so every member of this process that joins the
 * same configuration shares one JChannel: the first join builds and connects it, and the last
 * leave stops the dispatcher and closes it. Sends go out through MessageDispatcher.castMessage.
 * Incoming requests come back through handle, which reads the MessageHeader, looks up the
 * receiver's own action in the HandlerRegistry and returns its call-back's answer. Each new view
 * is stored in a volatile field, and every member is then told about the change, the joined and
 * lost addresses, and any coordinator change.
 */
package com.lanbelor.groups.cluster.group;

import com.lanbelor.groups.cluster.handler.HandlerBase;
import com.lanbelor.groups.cluster.handler.HandlerRegistry;
import com.lanbelor.groups.cluster.msg.MessageAction;
import com.lanbelor.groups.cluster.msg.MessageCast;
import com.lanbelor.groups.cluster.msg.MessageHeader;
import com.lanbelor.groups.cluster.msg.SMessage;
import com.lanbelor.groups.util.GroupUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.Event;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.PhysicalAddress;
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;
import org.jgroups.blocks.MessageDispatcher;
import org.jgroups.blocks.RequestHandler;
import org.jgroups.blocks.RequestOptions;
import org.jgroups.conf.ClassConfigurator;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;

/**
 * A JGroups channel joined under one group configuration; the members of this process that use the
 * configuration share it. It hands each received message to the call-back of its action (found
 * through the HandlerRegistry) and each view change to its members.
 */
public class Group extends ReceiverAdapter implements RequestHandler {

	private static final Logger logger = Logger.getLogger(Group.class);
	/**
	 * Read and changed only inside the synchronized static join and leave.
	 */
	private static final Map<String, Group> groups = new HashMap<String, Group>();

	static {
		// Runs once when the class loads, before any Group exists. JGroups needs the class
		// registered under HDR_ID to rebuild a received SMessage.Hdr.
		ClassConfigurator.add(SMessage.HDR_ID, SMessage.Hdr.class);
	}

	private final String groupName;
	private final JChannel channel;
	private final MessageDispatcher dispatcher;
	/**
	 * Copy-on-write lets viewAccepted iterate on the JGroups thread while join and leave add or
	 * remove members.
	 */
	private final List<BaseGroupMember> members = new CopyOnWriteArrayList<BaseGroupMember>();
	/**
	 * Null until the first view arrives, so the view-based getters return an empty list, size 0
	 * and no coordinator before then.
	 */
	private volatile View view = null;

	private Group(String groupName, File cfg) throws Exception {
		this.groupName = groupName;
		channel = new JChannel(cfg);
		// This object is both the membership listener (viewAccepted) and the request handler
		// (handle), so views and requests reach it.
		dispatcher = new MessageDispatcher(channel, null, this, this);
	}

	/** Joins the member to the group of the configuration, connecting it when it is the first. */
	static synchronized Group join(String groupName, File cfg, BaseGroupMember member) throws Exception {
		Group g = groups.get(groupName);
		if (g == null) {
			logger.info("join: connecting group " + groupName + " with " + cfg);
			g = new Group(groupName, cfg);
			// The member is added before connect, so the first view, which can be delivered during
			// connect, already reaches it.
			g.members.add(member);
			try {
				g.channel.connect(groupName);
			} catch (Exception e) {
				// On failure the group is not put in the map, so the next join builds a new one.
				g.channel.close();
				throw e;
			}
			groups.put(groupName, g);
		} else
			g.members.add(member);
		return g;
	}

	/** The member leaves; the channel closes when it was the last member of this process. */
	synchronized static void leave(Group g, BaseGroupMember member) {
		g.members.remove(member);
		if (g.members.isEmpty()) {
			logger.info("leave: closing group " + g.groupName);
			groups.remove(g.groupName);
			g.dispatcher.stop();
			g.channel.close();
		}
	}

	public String getGroupName() {
		return groupName;
	}

	public JChannel getChannel() {
		return channel;
	}

	public Address getLocalAddress() {
		return channel.getAddress();
	}

	public List<BaseGroupMember> getGroupMembers() {
		return members;
	}

	public List<Address> getMembers() {
		// A single read of the volatile field, so the null check and the returned list use the
		// same view.
		View v = view;
		return v == null ? new ArrayList<Address>() : v.getMembers();
	}

	public int viewSize() {
		return getMembers().size();
	}

	public Address getCoordinator() {
		List<Address> m = getMembers();
		// The first address of a JGroups view is its coordinator.
		return m.isEmpty() ? null : m.get(0);
	}

	public String getCoordinatorStr() {
		return String.valueOf(getCoordinator());
	}

	public boolean isCoordinator() {
		// False before the channel is connected, while the local address is still null.
		return getLocalAddress() != null && getLocalAddress().equals(getCoordinator());
	}

	/** All members but this one. */
	public Vector<Address> getForeignMembers() {
		Vector<Address> v = new Vector<Address>(getMembers());
		v.remove(getLocalAddress());
		return v;
	}

	public PhysicalAddress getPhysicalAddress(Address addr) {
		return (PhysicalAddress) channel.down(new Event(Event.GET_PHYSICAL_ADDRESS, addr));
	}

	/** To all members, this one included. */
	public RspList sendMsgToAll(SMessage msg, MessageCast cast) throws Exception {
		return sendMsg(null, msg, cast);
	}

	/**
	 * To the given members (null: all). Messages go out of band, so a call-back may itself send to
	 * the sender while the sender waits.
	 */
	@SuppressWarnings("rawtypes")
	public RspList sendMsg(Vector<Address> dst, SMessage msg, MessageCast cast) throws Exception {
		RequestOptions opts = cast.toRequestOptions().setFlags(Message.Flag.OOB);
		// Given members get the message alone (else it is multicast and this member handles it too).
		if (dst != null)
			opts.setAnycasting(true);
		try {
			// An empty vector means nobody, unlike null, which means all; an empty RspList is
			// returned without sending anything.
			if (dst != null && dst.isEmpty())
				return new RspList();
			return dispatcher.castMessage(dst, msg.toMessage(), opts);
		} catch (Exception e) {
			// The failure is rethrown unless the action's call-back supplies a replacement answer
			// list.
			MessageAction action = msg.getHeaderRef().getAction();
			RspList rsp = action.getCallBack() == null ? null : action.getCallBack().errorSendMsg(dst, this, msg);
			if (rsp == null)
				throw e;
			return rsp;
		}
	}

	public Rsp sendMsgToOne(Address dst, SMessage msg, MessageCast cast) throws Exception {
		// The result is null when the list holds no entry for dst.
		return sendMsg(GroupUtil.addressInVec(dst), msg, cast).get(dst);
	}

	public Object handle(Message msg) throws Exception {
		MessageHeader header = GroupUtil.headerFromMsg(msg);
		MessageAction sent = header.getAction();
		// The header carries only the names, because the call-back is transient; the call-back
		// that runs is the one registered on this member.
		HandlerBase handler = HandlerRegistry.getInstance().getHandler(sent.getHandlerType());
		MessageAction action = handler == null ? null : handler.getAction(sent.getActionStr());
		if (action == null || action.getCallBack() == null)
			return GroupUtil.errorRsp(sent, new Exception("no action " + sent + " on member " + getLocalAddress()));
		try {
			return action.getCallBack().receiveMsg(this, header, msg);
		} catch (Throwable th) {
			logger.warn("handle: " + sent + " from " + msg.getSrc() + " failed: " + th, th);
			return action.getCallBack().errorReceiveMsg(this, msg, th);
		}
	}

	public void viewAccepted(View newView) {
		// The old view is captured before it is replaced, so the two views can be compared.
		// Example on member C: old [A,B,C] and new [B,C,D] give newMemeber D, lostMemeber A and
		// coordinatorChange A to B.
		View old = view;
		view = newView;
		logger.info("viewAccepted: group " + groupName + " " + newView);
		List<Address> oldMembers = old == null ? new ArrayList<Address>() : old.getMembers();
		Address oldCoord = oldMembers.isEmpty() ? null : oldMembers.get(0);
		Address newCoord = getCoordinator();
		for (BaseGroupMember m : members) {
			try {
				m.groupViewChanged(this);
				for (Address a : newView.getMembers())
					if (!oldMembers.contains(a) && !a.equals(getLocalAddress()))
						m.newMemeber(this, a);
				for (Address a : oldMembers)
					if (!newView.containsMember(a))
						m.lostMemeber(this, a, getPhysicalAddress(a));
				// There is no coordinator change on the first view, because oldCoord is null then.
				if (oldCoord != null && !oldCoord.equals(newCoord))
					m.coordinatorChange(this, oldCoord, newCoord);
			} catch (Exception e) {
				// A failing call-back skips that member's remaining events for this view, but the
				// loop goes on with the next member.
				logger.error("viewAccepted: member call-back failed: " + e, e);
			}
		}
	}

	public String toString() {
		return "Group '" + groupName + "' " + view;
	}
}

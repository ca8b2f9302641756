/*
 * Group message handler that spreads session state and reload requests across the cluster. The
 * constructor registers four named actions. The public methods are the sending side: each builds a
 * message for one action, addresses it and sends it through the group of FlashApplication's
 * member. Session broadcasts and destroy notices go only to other members, and they do nothing
 * when the member reports no cluster in use. A reload goes to every member, including this one.
 * Only reload turns error responses into an exception; the session methods just log them.
 */
package com.lanbelor.cluster;

import com.lanbelor.groups.cluster.group.Group;
import com.lanbelor.groups.cluster.handler.HandlerBase;
import com.lanbelor.groups.cluster.msg.MessageAction;
import com.lanbelor.groups.cluster.msg.MessageCast;
import com.lanbelor.groups.cluster.msg.MessageRsp;
import com.lanbelor.groups.cluster.msg.SMessage;
import com.lanbelor.groups.util.GroupUtil;
import com.lanbelor.groups.util.ObjSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;

public class FlashGroupHandler_Session extends HandlerBase {


	private final static Logger logger = Logger.getLogger(FlashGroupHandler_Session.class);

    public static final String HANDLER_NAME = "FlashGroupHandler_Session";

    private MessageCast defaultActionCast = new MessageCast(2, 20000);

    private MessageAction broadcastSession = new MessageAction(this, "broadcastSession", 3, new MessageCallBack_BroadcastSession());

    private MessageAction broadcastSessionDestroy = new MessageAction(this, "broadcastSessionDestroy", 3, new MessageCallBack_BroadcastSessionDestroy());

    private MessageAction getAllSessions = new MessageAction(this, "getAllSessions", 3, new MessageCallBack_getAllSessions());

    private MessageAction broadcastReload = new MessageAction(this, "broadcastReload", 3, new MessageCallBack_BroadcastReload());


	public FlashGroupHandler_Session() {
        super(HANDLER_NAME);

        addAction(broadcastSession);
        addAction(broadcastSessionDestroy);
        addAction(getAllSessions);
        addAction(broadcastReload);

    }

	/**
	 * Needs a started FlashApplication that has a group member, because getInstance() throws when
	 * there is no instance.
	 */
	private boolean isClusterActive() {
		return FlashApplication.getInstance().getGroupMember().isClusterUsed();
	}

	
	/**
	 * The service becomes the text sent to all members. Values that start with "http" pass
	 * unchanged, and so does anything not starting with "/". A value starting with "/" becomes a
	 * localhost address built from this request's scheme, local port and context path. For
	 * example, scheme http, port 8080, context path "/tb" and service "/reload" give scheme http,
	 * host localhost, port 8080 and path "/tb/reload".
	 */
	public void broadcastReload(String service, HttpServletRequest request) throws Exception {
		
		String reloadUrlOrClass = "";
		
		if (service.startsWith("http")) {
			reloadUrlOrClass = service;
		} else if (service.startsWith("/")) {
			String scheme = request.getScheme();
			int port = request.getLocalPort();
			reloadUrlOrClass = scheme + "://localhost:"+port+request.getContextPath()+service;
		} else {
			reloadUrlOrClass = service;
		}

        logger.info("broadcastReload: Client start for service :"+reloadUrlOrClass);

        SMessage msg = GroupUtil.emptyMsg(broadcastReload);
        msg.getHeaderRef().setValue(reloadUrlOrClass);

        Group group = FlashApplication.getInstance().getGroupMember().getGroup();

        // send to all (also myself)
        RspList rsp = group.sendMsgToAll(msg, defaultActionCast);

        logger.info("broadcastReload RSP:\n"+rsp);

        // Any error response, including one from this member, fails the whole call with the error
        // count and the full response list.
        ArrayList<Rsp> errorList = GroupUtil.splitRspList(rsp, false);
        if (errorList.size()>0) {
            throw new Exception("Received '"+errorList.size()+"' Errors from broadcastReload  :"+rsp);
        }

        logger.info("broadcastReload: FINISHED - without errros");
		
	}

	
    /**
     * Sends each locally held session in its own message. A non-null toWho limits each message to
     * that member, while null sends it to all other members.
     */
    public void broadcastSessions(Address toWho) throws Exception {

        if (! isClusterActive()) {
            logger.debug("broadcastSessions: no cluster-environment -> call ignored");
            return;
        }

        HashMap<String,FlashSessionData> mapSessions = FlashApplication.getInstance().getSessionData();
        logger.info("broadcastSessions: having "+mapSessions.size()+" sessions to broadcast");

        Iterator<FlashSessionData> iterator = mapSessions.values().iterator();

        while (iterator.hasNext()) {
        	FlashSessionData session = (FlashSessionData)iterator.next();
			Vector<Address> destinations = new Vector<Address>();
			if (toWho!=null) destinations.add(toWho);
            _broadcastSession(session, destinations);
        }

    }

    public void broadcastSession(FlashSessionData session) throws Exception {

        _broadcastSession(session,null);

    }

    /**
     * The whole session is serialized into the message body. A null or empty destination list
     * means every member except this one.
     */
    private void _broadcastSession(FlashSessionData session, Vector<Address> destinations ) throws Exception {

        if (! isClusterActive()) {
            logger.debug("_broadcastSession: no cluster-environment -> call ignored");
            return;
        }

        logger.info("_broadcastSession: Client start .............");

        SMessage msg = GroupUtil.emptyMsg(broadcastSession);
        msg.setBuffer(ObjSerializer.instnace().toByteArr(session, 0));

        Group group = FlashApplication.getInstance().getGroupMember().getGroup();

        if (destinations==null || destinations.size()==0 ) {
            logger.info("_broadcastSession: no destinations given -> sending to all groupMember but myself");
            destinations = GroupUtil.onlyForeignMembers(group);
        }

        RspList rspList = group.sendMsg(destinations, msg, defaultActionCast);

        // Error responses are logged per address and skipped. Nothing is thrown, so one failing
        // member does not stop the other responses from being read.
        Iterator<Address> it = rspList.keySet().iterator();
        while (it.hasNext()) {

            Address address = (Address)it.next();
            Rsp rsp = (Rsp)rspList.get(address);

            if (GroupUtil.isErrorRsp(rsp)) {
               	String errorStrg = GroupUtil.getErrorStr(rsp);
               	logger.error( "_broadcastSession: ERROR ("+errorStrg+") in Response from address= " + address );
                continue;
            }

            logger.debug("_broadcastSession: #AY# rsp= " + rsp);
            // The response value is used only for the debug log.
            MessageRsp msgRsp = (MessageRsp)rsp.getValue();
            logger.debug("_broadcastSession: #AY# msgRsp= " + msgRsp);
        }

        logger.info("_broadcastSession: success RspList: " + GroupUtil.splitRspList(rspList, true));
        logger.info("_broadcastSession: error RspList: " + GroupUtil.splitRspList(rspList, false));

        logger.info("_broadcastSession: Client end ................");

    }

    public void broadcastSessionDestroy(String id) throws Exception {

        if (! isClusterActive()) {
            logger.debug("broadcastSessionDestroy: no cluster-environment -> call ignored");
            return;
        }

        logger.info("broadcastSessionDestroy: Client start .............");

        SMessage msg = GroupUtil.emptyMsg(broadcastSessionDestroy);
        // Only the session id is set in the data sent, so receivers get the id and nothing else
        // from the session.
        FlashSessionData gsd = new FlashSessionData();
        gsd.sessionId = id;
        msg.setBuffer(ObjSerializer.instnace().toByteArr(gsd, 0));

        Group group = FlashApplication.getInstance().getGroupMember().getGroup();
        // send to all (except of myself)
        RspList rspList = group.sendMsg(GroupUtil.onlyForeignMembers(group), msg, defaultActionCast);

        // Errors from other members are logged here, not thrown.
        logger.info("broadcastSessionDestroy: success RspList: " + GroupUtil.splitRspList(rspList, true));
        logger.info("broadcastSessionDestroy: error RspList: " + GroupUtil.splitRspList(rspList, false));

        logger.info("broadcastSessionDestroy: Client end ................");


    }

}

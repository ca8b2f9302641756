/*
 * Answers a cluster request for every session this member holds. receiveMsg ignores the message
 * body, fetches the String-keyed map of FlashSessionData from FlashApplication, and returns it as
 * the reply under the request's action. errorReceiveMsg builds an error reply for the message's
 * action, and errorSendMsg only logs and returns null.
 */
package com.lanbelor.cluster;

import com.lanbelor.groups.cluster.group.Group;
import com.lanbelor.groups.cluster.msg.MessageCallBack;
import com.lanbelor.groups.cluster.msg.MessageHeader;
import com.lanbelor.groups.cluster.msg.MessageRsp;
import com.lanbelor.groups.cluster.msg.SMessage;
import com.lanbelor.groups.util.GroupUtil;

import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.util.RspList;

public class MessageCallBack_getAllSessions implements MessageCallBack{
   private static final Logger logger = Logger.getLogger(MessageCallBack_getAllSessions.class.getName());


   public MessageCallBack_getAllSessions(){
   }

   @Override
   public MessageRsp receiveMsg(Group group, MessageHeader header, Message msg) throws Exception {
      logger.info("receiveMsg: from: "+msg.getSrc());
      logger.info("receiveMsg: header: "+header);
      
      //-- return the sessions
      HashMap<String,FlashSessionData> sessionData = FlashApplication.getInstance().getSessionData();
      
      MessageRsp msgRsp = new MessageRsp(new MessageHeader(header.getAction()),sessionData);
      logger.debug("receiveMsg: #AY# msgRsp= "+ msgRsp);
      
      return msgRsp;
   }

   @Override
   public MessageRsp errorReceiveMsg(Group group, Message msg, Throwable th) throws Exception {
      logger.error("errorReceiveMsg: !!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      return GroupUtil.errorRsp(GroupUtil.headerFromMsg(msg).getAction(),th);
   }

   @Override
   public RspList errorSendMsg(Vector<Address> dst, Group group, SMessage msg) throws Exception {
      logger.error("errorSendMsg: !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      return null;
   }
}

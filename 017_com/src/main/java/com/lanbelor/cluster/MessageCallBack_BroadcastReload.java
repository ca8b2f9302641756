/*
 * Handles a cluster message that asks this member to reload configuration. receiveMsg reads the
 * URL or class name from the header value, hands it to a new FlashConfigurationReloader, and
 * replies with the same action and a text naming the message's destination. An exception from the
 * reload propagates out of receiveMsg. The two error callbacks only log, then errorReceiveMsg
 * builds an error reply for the message's action and errorSendMsg returns null.
 */
package com.lanbelor.cluster;

import com.lanbelor.groups.cluster.group.Group;
import com.lanbelor.groups.cluster.msg.MessageCallBack;
import com.lanbelor.groups.cluster.msg.MessageHeader;
import com.lanbelor.groups.cluster.msg.MessageRsp;
import com.lanbelor.groups.cluster.msg.SMessage;
import com.lanbelor.groups.util.GroupUtil;
import com.lanbelor.reload.FlashConfigurationReloader;

import java.util.Vector;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.util.RspList;

public class MessageCallBack_BroadcastReload implements MessageCallBack{
   private static final Logger logger = Logger.getLogger(MessageCallBack_BroadcastReload.class.getName());


   public MessageCallBack_BroadcastReload(){
   }

   @Override
   public MessageRsp receiveMsg(Group group, MessageHeader header, Message msg) throws Exception {
      logger.info("receiveMsg: from: "+msg.getSrc());
      logger.info("receiveMsg: header: "+header);

      // callback call for sending reloadUrlOrClass!!
      String reloadUrl = (String) header.getValue();
      logger.info("receiveMsg: reloadUrlOrClass= "+reloadUrl+", from member :"+msg.getSrc());

      _process(reloadUrl);

      // The reply keeps the request's action in a fresh header.
      return new MessageRsp(new MessageHeader(header.getAction()),"reloadDone on member :"+msg.getDest());
   }
   
   @Override
   public MessageRsp errorReceiveMsg(Group group, Message msg, Throwable th) throws Exception {
      logger.error("errorReceiveMsg: !!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      // The action is read back from the failed message's own header, so the error reply carries
      // the request's action.
      return GroupUtil.errorRsp(GroupUtil.headerFromMsg(msg).getAction(),th);
   }
   
   @Override
   public RspList errorSendMsg(Vector<Address> dst, Group group, SMessage msg) throws Exception {
      logger.error("errorSendMsg: !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      return null;
   }
   
   private void _process(String reloadUrlOrClass) throws Exception{
      logger.info("_process: reloadUrlOrClass= "+reloadUrlOrClass);
      
      // A new reloader is made for each message, and nothing is kept between reloads.
      FlashConfigurationReloader reloader = new FlashConfigurationReloader();
      reloader.reloadFromCluster(reloadUrlOrClass);      
   }
}

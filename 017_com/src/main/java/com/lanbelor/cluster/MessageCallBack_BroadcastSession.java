/*
 * Creates on this member a session that another member has broadcast. receiveMsg deserializes the
 * message buffer from offset 0 into FlashSessionData, passes it to FlashApplication's
 * createSession, and replies with Boolean true under the request's action. An exception from
 * either step propagates out of receiveMsg. The error callbacks log, then errorReceiveMsg returns
 * an error reply for the message's action and errorSendMsg returns null.
 */
package com.lanbelor.cluster;

import com.lanbelor.groups.cluster.group.Group;
import com.lanbelor.groups.cluster.msg.MessageCallBack;
import com.lanbelor.groups.cluster.msg.MessageHeader;
import com.lanbelor.groups.cluster.msg.MessageRsp;
import com.lanbelor.groups.cluster.msg.SMessage;
import com.lanbelor.groups.util.GroupUtil;
import com.lanbelor.groups.util.ObjSerializer;

import java.util.Vector;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.util.RspList;

public class MessageCallBack_BroadcastSession implements MessageCallBack{
   private static final Logger logger = Logger.getLogger(MessageCallBack_BroadcastSession.class.getName());


   public MessageCallBack_BroadcastSession(){
   }

   @Override
   public MessageRsp receiveMsg(Group group, MessageHeader header, Message msg) throws Exception {
      logger.info("receiveMsg: from: "+msg.getSrc());
      logger.info("receiveMsg: header: "+header);

      //-- deserialize session specific data ...
      FlashSessionData gsd = (FlashSessionData)ObjSerializer.instnace().fromByteArr(msg.getBuffer(),0);
      logger.info("receiveMsg: groupSessionData= "+gsd);

      // The cast above requires the whole buffer, from offset 0, to hold a serialized
      // FlashSessionData.
      _process(gsd);

      Boolean rsp = new Boolean(true);
      MessageRsp msgRsp = new MessageRsp(new MessageHeader(header.getAction()),rsp);
      // Logs a second reply object built the same way; the one returned is msgRsp.
      logger.debug("receiveMsg: #AY# msgRsp= "+ new MessageRsp(new MessageHeader(header.getAction()),rsp));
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

   private void _process(FlashSessionData gsd) throws Exception{
      FlashApplication.getInstance().createSession(gsd);
   }
}

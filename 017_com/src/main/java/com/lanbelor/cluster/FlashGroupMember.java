/*
 * Joins this node to the cluster groups as a service member and reacts to membership events. When
 * another member's service starts and this node is the group coordinator, serviceStart looks up
 * the session handler in the shared HandlerRegistry and sends all existing sessions to that
 * member; the other callbacks only log or do nothing. registerHandler and getHandler wrap the
 * registry, so the session handler must be registered before a new member arrives.
 */
package com.lanbelor.cluster;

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

public class FlashGroupMember extends BaseServiceMember{
   private static final Logger logger = Logger.getLogger(FlashGroupMember.class.getName());

   /**
    * Uses two group configurations, groupCfg with "_SpiritGroup" appended plus the default backend
    * one, so "web" gives "web_SpiritGroup", and starts the service as the last step.
    */
   public FlashGroupMember(String groupCfg) throws Exception{
      super(new String[]{groupCfg+"_SpiritGroup",GroupCfgUtil.DefaultGroupCfg_Backend},"TBK",groupCfg);

      super.serviceStart();  // let's start the service
   }

   @Override
   public void serviceStart(Group group, Address addr, String serviceType, String serviceInstance,
         MessageHeader header, Message msg)
   {
      logger.info("received serviceStart for service serviceType :"+serviceType+", serviceInstance :"+serviceInstance+", from member :"+addr);

      // Only the coordinator sends the snapshot, rather than every member that sees the start.
      boolean iAmCoordinator = group.isCoordinator();

      logger.info("newMemeber: for group= "+group.getGroupName()+" with addr= "+addr+
            " iAmCoordinator= "+iAmCoordinator+
            " --> "+(iAmCoordinator?"so let's serve our new member ... ":" nothing to do"));

      //-- oops, it's me
      if(group.getLocalAddress().equals(addr)){
         // A start notice that names this member itself needs no sessions sent.
         logger.info("newMemeber: oops, new member is myself --> nothing to do");
         return;
      }

      //-- it's the coordinator, so let's serve our new kid
      if(iAmCoordinator){
         try{
            long start = System.nanoTime();

            FlashGroupHandler_Session sessionHandler = (FlashGroupHandler_Session)this.getHandler("FlashGroupHandler_Session");

            // A missing handler becomes an exception, so the catch below logs it like any other
            // broadcast failure.
            if(sessionHandler==null){
               throw new Exception("FlashGroupHandler_Session not registered");
            }

            //-- broadcasting all existing sessions to the new member
            sessionHandler.broadcastSessions(addr);

            long nanos = (System.nanoTime()-start);
            // Two divisions by 1000, so 2,500,000 nanos gives 2.5 millis.
            double millis = (nanos/1000.0)/1000.0;
            logger.info("newMemeber: broadcasting took "+nanos+" nanos, "+millis+" millis");
         }
         catch(Exception e){
            // Failures are logged and swallowed, so the callback returns normally even if the new
            // member got no sessions.
            logger.error("newMemeber: Error during 'broadcastSessions' to new Member", e);
         }
      }
      
   }

   @Override
   public void serviceStop(Group group, Address addr, PhysicalAddress phAddr, String serviceType, String serviceInstance,
         MessageHeader header, Message msg)
   {
      logger.info("received serviceStop for service serviceType :"+serviceType+", serviceInstance :"+serviceInstance+", from member :"+addr);
      // do nothing
   }

   @Override
   public void serviceNotification(Group group, Address addr, PhysicalAddress phAddr, String servicenType, String servicenInstance,
         MessageHeader header, Message msg)
   {
      // do nothing      
   }
   
   @Override
   public void groupViewChanged(Group group) {
      logger.info("groupViewChanged: for group= "+group.getGroupName());
   }
   
   @Override
   public void newMemeber(Group group, Address addr) {
      logger.info("newMemeber: for group= "+group.getGroupName()+" with addr= "+addr);
   }
   
   @Override
   public void lostMemeber(Group group, Address addr, PhysicalAddress phAddr) {
      logger.info("lostMemeber: for group= "+group.getGroupName()+" with addr= "+addr+" and phAdrr= "+phAddr);
   }
   
   @Override
   public void coordinatorChange(Group group, Address oldCoordinator, Address newCoordinator) {
      logger.info("coordinatorChange: for group= "+group.getGroupName()+" oldCoordinator= "+oldCoordinator+" newCoordinator= "+newCoordinator);
   }
   
   @Override
   public void syncAllSessions() throws Exception{
   }

   /**
    * A null handler is ignored, and a registry exception is printed and swallowed, so callers
    * cannot tell whether registration worked.
    */
   public void registerHandler(HandlerBase handler){
      if(handler==null) return;

      logger.info("registerHandler: "+handler.getHandlerType());
      try{
         HandlerRegistry.getInstance().registerHandler(handler);
      }
      catch(Exception e){
         e.printStackTrace();
      }
   }
   
   /**
    * Returns null both for a null name, without a lookup, and for a name with no registered
    * handler, which is logged as an error.
    */
   public HandlerBase getHandler(String name){
      HandlerBase h = null;
      if(name!=null){
         h = HandlerRegistry.getInstance().getHandler(name);
         if(h==null){
            logger.error("getHandler: no handler registered for name= "+name);
         }
      }
      return h;
   }   
}

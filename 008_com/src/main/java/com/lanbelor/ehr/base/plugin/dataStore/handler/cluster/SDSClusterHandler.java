package com.lanbelor.ehr.base.plugin.dataStore.handler.cluster;

import com.lanbelor.ehr.base.plugin.dataStore.DataStorePluginAccess;
import com.lanbelor.ehr.base.plugin.dataStore.DataStorePluginClusterAccess;
import com.lanbelor.ehr.base.plugin.dataStore.DataStorePluginCreator;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSRemoveRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreRq;
import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.groups.cluster.group.Group;
import com.lanbelor.groups.cluster.handler.HandlerBase;
import com.lanbelor.groups.cluster.msg.MessageAction;
import com.lanbelor.groups.cluster.msg.MessageCallBack;
import com.lanbelor.groups.cluster.msg.MessageCast;
import com.lanbelor.groups.cluster.msg.MessageHeader;
import com.lanbelor.groups.cluster.msg.MessageRsp;
import com.lanbelor.groups.cluster.msg.SMessage;
import com.lanbelor.groups.util.GroupUtil;
import com.lanbelor.groups.util.ObjSerializer;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;

public class SDSClusterHandler extends HandlerBase{
	
	private static Logger logger = Logger.getLogger(SDSClusterHandler.class);
	
	private MessageCast castWaitForAll = new MessageCast(2, 20000);
	
	public static final String HANDLER_SDSClusterHandler = "SDSClusterHandler";		
	
	public SDSClusterHandler(){
		super(HANDLER_SDSClusterHandler);
	}
	
	private MessageAction shareSDSData = new MessageAction(this,   "shareSDSData", 3, new MessageCallBack(){
		
		@Override
		public MessageRsp receiveMsg(Group group, MessageHeader header, Message msg) throws Exception {
			logger.debug("receive shareSDSData rq from: "+msg.getSrc());			
			SDSStoreRq rq = (SDSStoreRq)ObjSerializer.instnace().fromByteArr(msg.getBuffer(), header.getUsedSerializer());
			EhrSessionBase session = getSession(rq.getStateID());			
			DataStorePluginClusterAccess dataStore = DataStorePluginCreator.getSDSClusterPluginAccess(session);
			dataStore.shareClusterData(rq);
			return new MessageRsp(new MessageHeader(header.getAction()), "success");
		}
		
		@Override
		public MessageRsp errorReceiveMsg(Group group, Message msg, Throwable th) throws Exception {			
			return GroupUtil.errorRsp(GroupUtil.headerFromMsg(msg).getAction(), th);			
		}

		@Override
		public RspList errorSendMsg(Vector<Address> dst, Group group, SMessage msg) throws Exception {			
			return null;
		}
		
	});
	
	private MessageAction shareSDSIndex = new MessageAction(this,   "shareSDSIndex", 3, new MessageCallBack(){
		
		@Override
		public MessageRsp receiveMsg(Group group, MessageHeader header, Message msg) throws Exception {
			logger.debug("receive shareSDSIndex rq from :"+msg.getSrc());			
			SDSStoreRq rq = (SDSStoreRq)ObjSerializer.instnace().fromByteArr(msg.getBuffer(), header.getUsedSerializer());
			rq.setStoreData(new SDSClusterEntry(msg.getSrc()));
			if(rq.getStoreFsBehav() != null)
				rq.getStoreFsBehav().setObjSerializer(0);
			EhrSessionBase session = getSession(rq.getStateID());
			DataStorePluginClusterAccess dataStore = DataStorePluginCreator.getSDSClusterPluginAccess(session);
			dataStore.shareClusterIndex(rq);
			return new MessageRsp(new MessageHeader(header.getAction()), "success");
		}
		
		@Override
		public MessageRsp errorReceiveMsg(Group group, Message msg, Throwable th) throws Exception {			
			return GroupUtil.errorRsp(GroupUtil.headerFromMsg(msg).getAction(), th);			
		}

		@Override
		public RspList errorSendMsg(Vector<Address> dst, Group group, SMessage msg) throws Exception {			
			return null;
		}
		
	});
	
	private MessageAction getSDSIndexEntry = new MessageAction(this,   "getSDSIndexEntry", 3, new MessageCallBack(){
		
		@Override
		public MessageRsp receiveMsg(Group group, MessageHeader header, Message msg) throws Exception {
			logger.debug("receive getSDSIndexEntry rq from :"+msg.getDest());			
			SDSReadRq rq = (SDSReadRq)ObjSerializer.instnace().fromByteArr(msg.getBuffer(), header.getUsedSerializer());			
			EhrSessionBase session = getSession(rq.getStateID());
			DataStorePluginAccess dataStore = DataStorePluginCreator.getSDSPluginAccess(session);
			return new MessageRsp(new MessageHeader(header.getAction()), ObjSerializer.instnace().toByteArr(dataStore.readData(rq), 0));
		}
		
		@Override
		public MessageRsp errorReceiveMsg(Group group, Message msg, Throwable th) throws Exception {			
			return GroupUtil.errorRsp(GroupUtil.headerFromMsg(msg).getAction(), th);			
		}

		@Override
		public RspList errorSendMsg(Vector<Address> dst, Group group, SMessage msg) throws Exception {			
			return null;
		}
		
	});
	
	private MessageAction removeSDSEntry = new MessageAction(this,   "removeSDSEntry", 3, new MessageCallBack(){
		
		@Override
		public MessageRsp receiveMsg(Group group, MessageHeader header, Message msg) throws Exception {
			logger.debug("receive removeSDSEntry rq from :"+msg.getDest());			
			SDSRemoveRq rq = (SDSRemoveRq)ObjSerializer.instnace().fromByteArr(msg.getBuffer(), header.getUsedSerializer());			
			EhrSessionBase session = getSession(rq.getStateID());
			rq.setClusterRemove(true);
			DataStorePluginAccess dataStore = DataStorePluginCreator.getSDSPluginAccess(session);
			return new MessageRsp(new MessageHeader(header.getAction()), ObjSerializer.instnace().toByteArr(dataStore.removeData(rq), 0));
		}
		
		@Override
		public MessageRsp errorReceiveMsg(Group group, Message msg, Throwable th) throws Exception {			
			return GroupUtil.errorRsp(GroupUtil.headerFromMsg(msg).getAction(), th);			
		}

		@Override
		public RspList errorSendMsg(Vector<Address> dst, Group group, SMessage msg) throws Exception {			
			return null;
		}
		
	});
	
	public void shareSDSDataToCluster(SDSStoreRq rq, int usedSerialzier, Transaction trans)throws Exception{
		TransactionTimer tm = trans.getLog().addOrCreateTransactionTimer("shareSDSDataToCluster");
		long stop = System.currentTimeMillis();
		Group group = EhrApplication.getInstance().getGroupMember().getGroup();
		if(group==null)
			throw new Exception("Cluster group is NULL ");		
		SMessage msg = GroupUtil.emptyMsg(shareSDSData);
		msg.setObjBuffer(ObjSerializer.instnace().toByteContainer(rq, usedSerialzier));
		if(trans.getLog().shouldLogFine())
			trans.addFine("SDSClusterHandler start to shareSDSData, msg size :"+msg.getBuffer().length+", bytes, clusterSize :"+group.viewSize());		
		RspList rspList = group.sendMsg(group.getForeignMembers(), msg, castWaitForAll);				
		ArrayList<Rsp> errorRsps = GroupUtil.splitRspList(rspList, false);
		if(errorRsps.size()>0){
			trans.addWarn("SDSClusterHandler shareSDSData, found errorRSPs :"+errorRsps);
			retransmitFailed("shareSDSData", group, msg, rspList, trans);
		}		
		tm.stopTimer();
		if(trans.getLog().shouldLogFine())
			trans.addFine("SDSClusterHandler END shareSDSData, msg size :"+msg.getBuffer().length+", bytes, clusterSize :"+group.viewSize()+", message successfully delivered to all members in :"+(System.currentTimeMillis()-stop));		
		
	}
	
	public void shareSDSIndexToCluster(SDSStoreRq rq, int usedSerialzier, Transaction trans)throws Exception{
		TransactionTimer tm = trans.getLog().addOrCreateTransactionTimer("shareSDSIndexToCluster");
		long stop = System.currentTimeMillis();
		Group group = EhrApplication.getInstance().getGroupMember().getGroup();
		if(group==null)
			throw new Exception("Cluster group is NULL ");		
		SMessage msg = GroupUtil.emptyMsg(shareSDSIndex);
		rq.setStoreData("SDSClusterIndexRef");
		msg.setObjBuffer(ObjSerializer.instnace().toByteContainer(rq, usedSerialzier));
		if(trans.getLog().shouldLogFine())
			trans.addFine("SDSClusterHandler start to shareSDSIndex, msg size :"+msg.getBuffer().length+", bytes, clusterSize :"+group.viewSize());		
		RspList rspList = group.sendMsg(group.getForeignMembers(), msg, castWaitForAll);				
		ArrayList<Rsp> errorRsps = GroupUtil.splitRspList(rspList, false);
		if(errorRsps.size()>0){
			trans.addWarn("SDSClusterHandler shareSDSIndex, found errorRSPs :"+errorRsps);
			retransmitFailed("shareSDSIndex", group, msg, rspList, trans);
		}		
		tm.stopTimer();
		if(trans.getLog().shouldLogFine())
			trans.addFine("SDSClusterHandler END shareSDSIndex, msg size :"+msg.getBuffer().length+", bytes, clusterSize :"+group.viewSize()+", message successfully delivered to all members in :"+(System.currentTimeMillis()-stop));		
		
	}
	
	public Object getSDSIndexEntry(SDSReadRq rq, Address addr, int usedSerialzier, Transaction trans)throws Exception{
		TransactionTimer tm = trans.getLog().addOrCreateTransactionTimer("getSDSIndexEntry");
		Group group = EhrApplication.getInstance().getGroupMember().getGroup();
		if(group==null)
			throw new Exception("Cluster group is NULL ");		
		SMessage msg = GroupUtil.emptyMsg(getSDSIndexEntry);
		msg.setObjBuffer(ObjSerializer.instnace().toByteContainer(rq, usedSerialzier));
		if(trans.getLog().shouldLogFine())
			trans.addFine("SDSClusterHandler start to getSDSIndexEntry from '"+addr+"', msg size :"+msg.getBuffer().length+", bytes, clusterSize :"+group.viewSize());		
		Rsp rsp = group.sendMsgToOne(addr, msg, castWaitForAll);			
		if(GroupUtil.isErrorRsp(rsp))
			throw new Exception("Failed to getSDSIndexEntry from address :"+addr+", RSP :"+rsp);
		SDSReadRsp readRsp = (SDSReadRsp)ObjSerializer.instnace().fromByteArr((byte[])((MessageRsp)rsp.getValue()).getRspObj(), 0);
		tm.stopTimer();
		return readRsp.getStoreObj();
		
	}
	
	public void removeSDSEntry(SDSRemoveRq rq, int usedSerialzier, Transaction trans)throws Exception{
		TransactionTimer tm = trans.getLog().addOrCreateTransactionTimer("removeSDSEntry");			
		Group group = EhrApplication.getInstance().getGroupMember().getGroup();
		if(group==null)
			throw new Exception("Cluster group is NULL ");		
		SMessage msg = GroupUtil.emptyMsg(removeSDSEntry);
		msg.setObjBuffer(ObjSerializer.instnace().toByteContainer(rq, usedSerialzier));
		if(trans.getLog().shouldLogFine())
			trans.addFine("SDSClusterHandler start to removeSDSEntry from cluster, msg size :"+msg.getBuffer().length+", bytes, clusterSize :"+group.viewSize());
		RspList rspList = group.sendMsg(group.getForeignMembers(), msg, castWaitForAll);		
		ArrayList<Rsp> errorRsps = GroupUtil.splitRspList(rspList, false);
		if(errorRsps.size()>0){
			trans.addWarn("SDSClusterHandler removeSDSEntry, found errorRSPs :"+errorRsps);
			retransmitFailed("removeSDSEntry", group, msg, rspList, trans);
		}		
		tm.stopTimer();
		
	}		
	
	public void retransmitFailed(String methodName, Group group, SMessage orgMessage, RspList oldRspList, Transaction trans)throws Exception{
		ArrayList<Address> failedMembes = GroupUtil.listRspAddresses(oldRspList, false);
		trans.addWarn("SDSClusterHandler try to retransmit message '"+methodName+"' to failed members :"+failedMembes);				
		SMessage msg = GroupUtil.emptyMsg(orgMessage.getHeaderRef().getAction());
		msg.setBuffer(orgMessage.getBuffer());
		msg.getHeaderRef().setUsedSerializer(orgMessage.getHeaderRef().getUsedSerializer());
		RspList rspList = group.sendMsg(new Vector<Address>(failedMembes), msg, castWaitForAll);		
		ArrayList<Rsp> errorRsps = GroupUtil.splitRspList(rspList, false);
		if(errorRsps.size()>0){
			throw new Error("unable to retransmit message '"+methodName+"' :"+errorRsps);
		}		
	}
	
	
	private EhrSessionBase getSession(String id)throws Exception{
		EhrApplication.getInstance().getGroupMember().getGroupListenerName();
		EhrApplication.getInstance().getEhrSessions();
		EhrSessionBase session = EhrApplication.getInstance().getEhrSession(id);
		if(session == null)
			throw new Exception("SDSClusterHandler EhrSessionBase not found with ID '"+id+"'");
		return session;
	}
	

}

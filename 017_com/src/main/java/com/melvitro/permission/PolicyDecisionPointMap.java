/*
 * Keeps one TransactionBrokerPolicyRequest per client session, keyed by the session ID taken from
 * the ActionScript object. A single lazily created instance is shared, and reads, writes and
 * removals synchronize on it. Looking up a session with no entry throws instead of returning null.
 */
package com.melvitro.permission;

import com.lanbelor.ActionScriptServletParameter;
import com.lanbelor.xacml.TransactionBrokerPolicyRequest;
import com.melvitro.user.UserLoginMap;

import flashgateway.io.ASObject;

import java.util.HashMap;

public class PolicyDecisionPointMap{

	private HashMap<String, TransactionBrokerPolicyRequest> pdpMap = null;

	private static volatile PolicyDecisionPointMap instance = null;

	/**
	 * Double-checked creation; the volatile field makes the published instance visible to other
	 * threads.
	 */
	public static PolicyDecisionPointMap getInstance(){
		if(instance == null){
			synchronized (PolicyDecisionPointMap.class) {
				if(instance == null){
					try{
						instance = new PolicyDecisionPointMap();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return instance;
	}

	private PolicyDecisionPointMap(){
		pdpMap = new HashMap<String, TransactionBrokerPolicyRequest>();
	}

	public void putPDP(ASObject aso, TransactionBrokerPolicyRequest v){
		String id = ActionScriptServletParameter.getSessionID(aso);
		putPDP(id, v);
	}

	public synchronized void putPDP(String id, TransactionBrokerPolicyRequest v){
		pdpMap.put(id, v);
	}

	public TransactionBrokerPolicyRequest getPDP(ASObject aso) throws Exception{
		// The login lookup runs first and its result is discarded, so any exception it throws
		// propagates before the map is read.
		UserLoginMap.getInstance().getLoginUser(aso);
		String id = ActionScriptServletParameter.getSessionID(aso);
		return getPDP(id);
	}

	public synchronized TransactionBrokerPolicyRequest getPDP(String id) throws Exception{
		TransactionBrokerPolicyRequest request = pdpMap.get(id);
		if(request == null){
			throw new Exception("No PDP found for session "+id+"!");
		}
		return request;
	}

	public synchronized void remove(String id){
		pdpMap.remove(id);
	}

}

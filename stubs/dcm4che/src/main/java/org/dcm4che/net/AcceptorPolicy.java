/*
 * Stand-in for dcm4che 1.x (not served by any registry): what an acceptor agrees to: the called
 * AE titles it answers to (any when none is added), the calling AE titles each may be reached
 * from (any when none is set), and per abstract syntax the transfer syntaxes it takes, in the
 * order it prefers; a called AE may have a policy of its own.
 */
package org.dcm4che.net;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AcceptorPolicy {
    private final Set<String> calledAETs = new HashSet<String>();
    private final Set<String> callingAETs = new HashSet<String>();
    private final Map<String, AcceptorPolicy> policyForCalledAET = new LinkedHashMap<String, AcceptorPolicy>();
    private final Map<String, String[]> presContexts = new LinkedHashMap<String, String[]>();
    private int maxPDULength = 16384;
    private AETFilter calledAETFilter;
    private AETFilter callingAETFilter;

    AcceptorPolicy() {
    }

    public void addCalledAET(String aet) {
        calledAETs.add(aet);
    }

    public void removeCalledAET(String aet) {
        calledAETs.remove(aet);
    }

    public void setCallingAETs(String[] aets) {
        callingAETs.clear();
        if (aets != null) {
            callingAETs.addAll(Arrays.asList(aets));
        }
    }

    public void addCallingAET(String aet) {
        callingAETs.add(aet);
    }

    public void removeCallingAET(String aet) {
        callingAETs.remove(aet);
    }

    /** Asked too, when set, whether a called AE title is accepted. */
    public void setCalledAETFilter(AETFilter filter) {
        calledAETFilter = filter;
    }

    /** Asked too, when set, whether a calling AE title is accepted. */
    public void setCallingAETFilter(AETFilter filter) {
        callingAETFilter = filter;
    }

    public AcceptorPolicy getPolicyForCalledAET(String aet) {
        return policyForCalledAET.get(aet);
    }

    public void putPolicyForCalledAET(String aet, AcceptorPolicy policy) {
        if (policy == null) {
            policyForCalledAET.remove(aet);
        } else {
            policyForCalledAET.put(aet, policy);
        }
    }

    /** A null list of transfer syntaxes removes the abstract syntax. */
    public void putPresContext(String asuid, String[] tsuids) {
        if (tsuids == null) {
            presContexts.remove(asuid);
        } else {
            presContexts.put(asuid, tsuids);
        }
    }

    public int getMaxPDULength() {
        return maxPDULength;
    }

    public void setMaxPDULength(int maxPDULength) {
        this.maxPDULength = maxPDULength;
    }

    PDU negotiate(AAssociateRQ rq) {
        if (!calledAETs.isEmpty() && !calledAETs.contains(rq.getCalledAET())
                || calledAETFilter != null && !calledAETFilter.accept(rq.getCalledAET())) {
            return new AAssociateRJ(1, 1, AAssociateRJ.CALLED_AE_NOT_RECOGNIZED);
        }
        AcceptorPolicy policy = policyForCalledAET.containsKey(rq.getCalledAET())
                ? policyForCalledAET.get(rq.getCalledAET()) : this;
        if (!policy.callingAETs.isEmpty() && !policy.callingAETs.contains(rq.getCallingAET())
                || policy.callingAETFilter != null && !policy.callingAETFilter.accept(rq.getCallingAET())) {
            return new AAssociateRJ(1, 1, AAssociateRJ.CALLING_AE_NOT_RECOGNIZED);
        }
        AAssociateAC ac = new AAssociateAC();
        ac.setCalledAET(rq.getCalledAET());
        ac.setCallingAET(rq.getCallingAET());
        ac.setMaxPDULength(policy.maxPDULength);
        for (PresContext pc : rq.listPresContext()) {
            String[] accepted = policy.presContexts.get(pc.getAbstractSyntaxUID());
            int result = accepted == null ? PresContext.ABSTRACT_SYNTAX_NOT_SUPPORTED
                    : PresContext.TRANSFER_SYNTAXES_NOT_SUPPORTED;
            String ts = pc.getTransferSyntaxUID();
            for (int i = 0; accepted != null && i < accepted.length && result != PresContext.ACCEPTANCE; i++) {
                if (pc.getTransferSyntaxUIDs().contains(accepted[i])) {
                    ts = accepted[i];
                    result = PresContext.ACCEPTANCE;
                }
            }
            ac.addPresContext(new PresContext(0x21, pc.pcid(), result, null, new String[] {ts}));
        }
        return ac;
    }
}

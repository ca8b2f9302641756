/*
 * Reports start, finish and stop events of a forward order; each public method passes its event to
 * updateDB. updateDB only acts for orders carrying a CLEARING_TABLE_PK property and then writes
 * the event, order status, error status and error flag into the order's info log.
 */
package com.melvitro.forward.main;

public class ForwardOrderNotifier {
	enum FQMethod {
		START, STOPPED, FINISHED;
	};

	public void orderStart(ForwardObj obj) throws Exception {
		updateDB(obj, FQMethod.START);
	}

	public void orderFinished(ForwardObj obj) throws Exception {
		updateDB(obj, FQMethod.FINISHED);

	}

	public void orderStopped(ForwardObj obj) throws Exception {
		updateDB(obj, FQMethod.STOPPED);
	}

	private void updateDB(ForwardObj obj, FQMethod method) throws Exception {
		String clearingPK = (String) obj.getDto().getProp("CLEARING_TABLE_PK");
		// Orders without the property are skipped, leaving only a finest-level log entry.
		if (clearingPK == null) {
			obj.getLog().addFinest("no CLEARING_TABLE_PK - do not update status");
			return;
		}

		String orderStatus = obj.getDto().getOrderStatus();
		String errorStatus = obj.getDto().getErrorStatus();
		boolean hasError = obj.isHasError();
		obj.isHasIgnoreError();
		// the clearing DB status is only logged as info

		obj.addToInfoBuffer("update clearing DB PK '" + clearingPK + "' status: " + method + ", orderStatus: "
				+ orderStatus + ", errorStatus :" + errorStatus + ", hasError :" + hasError);
	}
}

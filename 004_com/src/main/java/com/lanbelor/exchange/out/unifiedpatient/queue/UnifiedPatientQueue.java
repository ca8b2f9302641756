package com.lanbelor.exchange.out.unifiedpatient.queue;

import java.util.ArrayList;
import java.util.List;

/**
 * Queue for UnifiedPatient exchange.
 *
 */
public class UnifiedPatientQueue {
	/** queue data **/
	private List<UnifiedPatientQueueItem> queue = null;
	/**
	 * Set by getWorkitem and cleared by unlock or removeWorkitem. It records that some item is out
	 * for processing, not which one.
	 */
	private boolean workitem_claimed;
	/** my unique instance **/
	private static volatile UnifiedPatientQueue instance = null;

	/**
	 * get Instance
	 *
	 * @return UnifiedPatientQueue the instance
	 */
	public static UnifiedPatientQueue getInstance() {
		if (instance == null) {
			synchronized (UnifiedPatientQueue.class) {
				// Checked again inside the lock so that two threads that both passed the first
				// check create only one queue.
				if (instance == null) {
					try {
						instance = new UnifiedPatientQueue();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		// If construction threw, the exception is only printed, null is returned, and the next
		// call tries again.
		return instance;
	}
	/**
	 * Constructor
	 */
	private UnifiedPatientQueue() {
		queue = new ArrayList<UnifiedPatientQueueItem>();
		workitem_claimed = false;
	}
	
	/**
	 * Are there any items left to process?
	 * @return true, if queue length is bigger 0
	 */
	public boolean hasItems(){
		return (queue.size() > 0);
	}
	
	/**
	 * Get the current queue length.
	 * @return the queue length
	 */
	public int getQueueLength() {
		return queue.size();
	}
	
	/**
	 * Is someone currently working?
	 * @return work is locked
	 */
	public boolean isLocked(){
		return workitem_claimed;
	}
	/**
	 * Unlock workitem
	 */
	public void unlock() {
		this.workitem_claimed = false;
	}
	/**
	 * Remove workitem and unlock
	 * @param i the workitem
	 */
	public void removeWorkitem(UnifiedPatientQueueItem i){
		// getWorkitem has already taken the item out, so this removal finds it only if it was
		// added again. The claim is released either way.
		queue.remove(i);
		this.workitem_claimed = false;
	}
	
	/**
	 * Get curent workitem and remove it
	 * @return the current workitem to process
	 */
	public UnifiedPatientQueueItem getWorkitem() {
		// An empty queue returns null and leaves the claim flag as it was.
		if (queue.size() == 0) return null;
		UnifiedPatientQueueItem workitem = queue.get(0);
		workitem_claimed = true;
		// The head is removed by equality. Index 0 is the first match, so this always removes the
		// head, giving first-in, first-out order.
		queue.remove(workitem);
		return workitem;
	}
	/**
	 * Set new workitem
	 * @param i the workitem
	 */
	public void setWorkitem(UnifiedPatientQueueItem i){
		// Appends to the tail. The same item may be queued more than once.
		queue.add(i);
	}

}

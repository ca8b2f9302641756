/*
 * Ties an object's memory and file copies together under one index entry, writes its settings as
 * key=value lines for the head of its file, and rebuilds an entry from such text. buildInfoString
 * and getRefObjFromInfoStr must stay in step: each key one writes, the other parses, and clean-up
 * codes pass through append and codes as a comma list. A rebuilt entry has behaviors but no
 * in-memory object, and its file copy points at the given file.
 */
package com.lanbelor.ehr.base.plugin.dataStore.handler.store;

import com.lanbelor.ehr.base.plugin.dataStore.data.store.GroupDistributionBehavior;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSFsBehavior;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSMemBehavior;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSStoreTimerClean;
import com.lanbelor.ehr.base.plugin.dataStore.handler.cluster.SDSClusterEntry;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The index entry of a stored object: its copies in memory and on file, when it was stored and its
 * cluster type (0 none, 1 shared from here, 2 shared from another member). The head of its .sdso
 * file (buildInfoString) holds what is needed to index it again when the store starts.
 */
public class SDSRefObj {

   /**
    * Exposed so callers can lock per entry; no method here takes it.
    */
   public final ReentrantReadWriteLock refLock = new ReentrantReadWriteLock();

   private SDSMemObj memObj;
   private SDSFsObj fsObj;
   private final int clusterType;
   /**
    * Construction time in milliseconds; getRefObjFromInfoStr overwrites it with the stored value,
    * so a rebuilt entry keeps its first time.
    */
   private long creaTime = System.currentTimeMillis();
   private GroupDistributionBehavior groupBehavior = null;

   public SDSRefObj(SDSMemObj memObj, SDSFsObj fsObj, int clusterType) {
      this.memObj = memObj;
      this.fsObj = fsObj;
      this.clusterType = clusterType;
   }

   public SDSMemObj getMemObj() { return memObj; }
   public void setMemObj(SDSMemObj memObj) { this.memObj = memObj; }
   public SDSFsObj getFsObj() { return fsObj; }
   public void setFsObj(SDSFsObj fsObj) { this.fsObj = fsObj; }
   public GroupDistributionBehavior getGroupBehavior() { return groupBehavior; }
   public void setGroupBehavior(GroupDistributionBehavior groupBehavior) { this.groupBehavior = groupBehavior; }
   public long getCreaTime() { return creaTime; }
   public int getClusterType() { return clusterType; }

   /** @return the member holding the object when this is only its index entry, else null */
   public SDSClusterEntry getClusterEntry() {
      // Reads the field once so the null check and the cast see the same object even if setMemObj
      // runs in between.
      SDSMemObj m = memObj;
      return m != null && m.getMemRef() instanceof SDSClusterEntry ? (SDSClusterEntry) m.getMemRef() : null;
   }

   /**
    * One line per key, e.g. "creaTime=<millis>", "clusterType=1", "group=2", "mem.cleanUp=1,2",
    * "mem.timer=60"; group, mem and fs lines appear only when those parts are set.
    */
   public String buildInfoString() {
      StringBuilder sb = new StringBuilder();
      sb.append("creaTime=").append(creaTime).append("\n");
      sb.append("clusterType=").append(clusterType).append("\n");
      if (groupBehavior != null)
         sb.append("group=").append(groupBehavior.getUsedGroupBeavior()).append("\n");
      if (memObj != null)
         append(sb, "mem", memObj.getMemBehavior(), memObj);
      if (fsObj != null) {
         append(sb, "fs", fsObj.getFsBehavior(), fsObj);
         sb.append("fs.serializer=").append(fsObj.getFsBehavior().getObjSerializer()).append("\n");
      }
      return sb.toString();
   }

   private static void append(StringBuilder sb, String p, SDSMemBehavior b, SDSObjBase o) {
      StringBuilder codes = new StringBuilder();
      // Joins the codes with commas: {1,5} gives "1,5", while an empty array gives an empty value,
      // yet the key line is still written so the copy is still rebuilt.
      for (int c : b.getCleanUpHandling())
         codes.append(codes.length() > 0 ? "," : "").append(c);
      sb.append(p).append(".cleanUp=").append(codes).append("\n");
      if (b.getStoreTimerClean() != null)
         sb.append(p).append(".timer=").append(b.getStoreTimerClean().getTimeInSeconds()).append("\n");
      if (o.getSessionID() != null)
         sb.append(p).append(".session=").append(o.getSessionID()).append("\n");
      if (o.getAppName() != null)
         sb.append(p).append(".app=").append(o.getAppName()).append("\n");
   }

   /** @return the index entry that the head of the object's file describes */
   public static SDSRefObj getRefObjFromInfoStr(String info, File file) {
      HashMap<String, String> v = new HashMap<String, String>();
      // Splits each line at its first '=', so values may contain '='; lines with no '=' or
      // starting with it are skipped, and a repeated key keeps its last value.
      for (String line : info.split("\n")) {
         int i = line.indexOf('=');
         if (i > 0)
            v.put(line.substring(0, i), line.substring(i + 1));
      }
      // clusterType, creaTime and fs.serializer are required: a missing one reaches parseInt or
      // parseLong as null and throws NumberFormatException.
      SDSRefObj ref = new SDSRefObj(null, null, Integer.parseInt(v.get("clusterType")));
      ref.creaTime = Long.parseLong(v.get("creaTime"));
      if (v.containsKey("group"))
         ref.groupBehavior = new GroupDistributionBehavior(Integer.parseInt(v.get("group")));
      if (v.containsKey("mem.cleanUp")) {
         SDSMemBehavior mb = new SDSMemBehavior(codes(v.get("mem.cleanUp")));
         if (v.containsKey("mem.timer"))
            mb.setStoreTimerClean(new SDSStoreTimerClean(Integer.parseInt(v.get("mem.timer"))));
         // The memory copy comes back with a null object; only its behavior and clean-up owners
         // are restored.
         ref.memObj = new SDSMemObj(null, mb, v.get("mem.session"), v.get("mem.app"));
      }
      // The file copy is rebuilt in every case; a missing fs.cleanUp yields no codes.
      SDSFsBehavior fb = new SDSFsBehavior(codes(v.get("fs.cleanUp")));
      if (v.containsKey("fs.timer"))
         fb.setStoreTimerClean(new SDSStoreTimerClean(Integer.parseInt(v.get("fs.timer"))));
      fb.setObjSerializer(Integer.parseInt(v.get("fs.serializer")));
      ref.fsObj = new SDSFsObj(file, fb, v.get("fs.session"), v.get("fs.app"));
      return ref;
   }

   private static int[] codes(String s) {
      // Null or empty input gives no codes; "2,5" becomes {2, 5}, and a part that is not a number
      // throws NumberFormatException.
      if (s == null || s.length() == 0)
         return new int[0];
      String[] p = s.split(",");
      int[] c = new int[p.length];
      for (int i = 0; i < p.length; i++)
         c[i] = Integer.parseInt(p[i]);
      return c;
   }

   public String toString() {
      return "SDSRefObj " + buildInfoString().replace('\n', ' ');
   }
}

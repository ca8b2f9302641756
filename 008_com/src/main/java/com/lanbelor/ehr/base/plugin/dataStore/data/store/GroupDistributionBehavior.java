package com.lanbelor.ehr.base.plugin.dataStore.data.store;

import java.io.Serializable;

/**
 * What the other members of the cluster get of a stored object: nothing, the object, or an index
 * entry from which they read it from this member.
 */
public class GroupDistributionBehavior implements Serializable {

   private static final long serialVersionUID = 1L;

   public static final int groupBeaviorUseNOGroup = 0;
   public static final int groupBeaviorShareData = 1;
   public static final int groupBeaviorShareIndex = 2;

   private final int usedGroupBeavior;

   public GroupDistributionBehavior(int usedGroupBeavior) {
      this.usedGroupBeavior = usedGroupBeavior;
   }

   public int getUsedGroupBeavior() {
      return usedGroupBeavior;
   }

   public String toString() {
      return "GroupDistributionBehavior " + usedGroupBeavior;
   }
}

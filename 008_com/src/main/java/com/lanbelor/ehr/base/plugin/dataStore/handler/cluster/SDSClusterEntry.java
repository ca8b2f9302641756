package com.lanbelor.ehr.base.plugin.dataStore.handler.cluster;

import java.io.Serializable;

import org.jgroups.Address;

/**
 * Stands in the store for an object that another member holds: that member's address.
 */
public class SDSClusterEntry implements Serializable {

   private static final long serialVersionUID = 1L;

   private final Address address;

   public SDSClusterEntry(Address address) {
      this.address = address;
   }

   public Address getAddress() {
      return address;
   }

   public String toString() {
      return "SDSClusterEntry " + address;
   }
}

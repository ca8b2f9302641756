/*
 * Holds one session's identifiers, user and connection values in public fields, as a Serializable
 * object that the broadcast callbacks rebuild from a message buffer.
 */
package com.lanbelor.cluster;

import com.lanbelor.user.dataobject.SpiritUser;

import java.io.Serializable;

public class FlashSessionData implements Serializable{
   private static final long serialVersionUID = -5712654892586999231L;

   public String jsessionId = null;
   public String sessionId = null;
   public String applicationName = null;
   
   public SpiritUser user = null;
   public String baseConnection = null;
   public String homeConnection = null;
   public String loginConnection = null;
   
   @Override
   public String toString() {
      StringBuffer buffer = new StringBuffer();

      // The text lists the session id, the user's DN or null, and the three connections;
      // jsessionId and applicationName are left out.
      buffer.append("*** FlashSessionData ***");
      buffer.append("\nSession: "+sessionId);
      if(user!=null){
         buffer.append("\nUser: "+user.getDN());
      }
      else{
         buffer.append("\nUser: null");
      }
      buffer.append("\nbaseConnection: "+baseConnection);
      buffer.append("\nhomeConnection: "+homeConnection);
      buffer.append("\nloginConnection: "+loginConnection);
      
      return buffer.toString();
   }
}

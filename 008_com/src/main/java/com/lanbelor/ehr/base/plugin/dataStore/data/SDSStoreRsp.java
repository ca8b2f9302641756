/*
 * Carries the ID under which an object was stored and can build the relative URI through which
 * LoaderServlet serves that object back. createLoaderUri needs storeID to be set first, because
 * the key it embeds comes from the area and that ID. The built URI is also kept in loaderUri, so
 * later getLoaderUri calls return it.
 */
package com.lanbelor.ehr.base.plugin.dataStore.data;

import com.lanbelor.ehr.base.plugin.dataStore.DataStoreServletExecuter;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSArea;
import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

public class SDSStoreRsp extends EhrResponseBase {
   private static final long serialVersionUID = -5487580305089354443L;
   private String storeID = null;
   private String loaderUri = null;

   public SDSStoreRsp() {
   }

   public SDSStoreRsp(String storeID) {
      this.storeID = storeID;
   }

   @Override
   public String toString() {
      StringBuffer sb = super.toStringBaseResponse(this.getClass());
      sb.append("storeID= " + this.storeID);
      sb.append("loaderUri= " + this.loaderUri);

      sb.append("\n");
      return (sb.toString());
   }

   public String getStoreID() {
      return storeID;
   }

   public void setStoreID(String storeID) {
      this.storeID = storeID;
   }

   public String getLoaderUri() {
      return loaderUri;
   }
   
   public void setLoaderUri(String loaderUri) {
	   this.loaderUri = loaderUri;
   }

   public String createLoaderUri(SDSArea area, String fileExt)
   throws Exception {
	   return (createLoaderUri(area, fileExt, true));
   }
   
   public String createLoaderUri(SDSArea area, String fileExt, boolean isFileStream)
   throws Exception {
	   // A null fileExt leaves the key with no extension; for example, fileExt pdf and key K give
	   // LoaderServlet?Act=SDSLoad&SDSId=K.pdf&SDSFile=true.
	   String fileSuffix = "";
	   
	   if (fileExt != null) {
		   fileSuffix = "." + fileExt;
	   }

	   loaderUri = "LoaderServlet?Act=SDSLoad&SDSId=" + DataStoreServletExecuter.getKey(area, storeID) + fileSuffix + "&" + "SDSFile" + "=" + isFileStream;
	   return (loaderUri);
   }
}

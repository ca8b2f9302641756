package com.lanbelor.ehr.base.plugin.dataStore.data;

import java.io.Serializable;

/**
 * An object that the loader servlet hands to the browser: its bytes, content type and file name.
 */
public class SDSServletExecStoreObjBase implements Serializable {

   private static final long serialVersionUID = 1L;

   private final byte[] data;
   private final String contentType;
   private final String filename;

   public SDSServletExecStoreObjBase(byte[] data, String contentType, String filename) {
      this.data = data;
      this.contentType = contentType;
      this.filename = filename;
   }

   public byte[] getData() { return data; }
   public String getContentType() { return contentType; }
   public String getFilename() { return filename; }

   /** @return the extension of the file name, null when it has none */
   public String getFileExt() {
      int i = filename == null ? -1 : filename.lastIndexOf('.');
      return i < 0 ? null : filename.substring(i + 1);
   }
}

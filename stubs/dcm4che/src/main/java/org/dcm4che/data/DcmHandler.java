/*
 * Stand-in for dcm4che 1.x (not served by any registry): receives what a DcmParser reads.
 */
package org.dcm4che.data;

public interface DcmHandler {
    void setFileMetaInfo(FileMetaInfo fmi);

    void putElement(DcmElement element);
}

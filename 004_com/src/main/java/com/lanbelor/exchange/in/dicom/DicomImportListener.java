/*
 * Callbacks the import dialog sends on success, failure and cancel.
 */
package com.lanbelor.exchange.in.dicom;

public interface DicomImportListener {
    public void onDicomImportSuccess();
    public void onDicomImportFailed(Exception e);
    public void onDicomImportCanceled();
}

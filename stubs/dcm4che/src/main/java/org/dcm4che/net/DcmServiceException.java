/*
 * Stand-in for dcm4che 1.x (not served by any registry): a service failure with the DIMSE
 * status to answer.
 */
package org.dcm4che.net;

public class DcmServiceException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int status;

    public DcmServiceException(int status) {
        this(status, (String) null);
    }

    public DcmServiceException(int status, String message) {
        super(message);
        this.status = status;
    }

    public DcmServiceException(int status, Throwable cause) {
        super(cause);
        this.status = status;
    }

    public DcmServiceException(int status, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}

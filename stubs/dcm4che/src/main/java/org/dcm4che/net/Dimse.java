/*
 * Stand-in for dcm4che 1.x (not served by any registry): one DIMSE message, a command with an
 * optional dataset, on a presentation context.
 */
package org.dcm4che.net;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;

public class Dimse {
    private final int pcid;
    private final Command cmd;
    private final Dataset ds;
    private final DataSource src;
    private final String tsuid;

    Dimse(int pcid, Command cmd, Dataset ds) {
        this(pcid, cmd, ds, null, null);
    }

    Dimse(int pcid, Command cmd, Dataset ds, DataSource src, String tsuid) {
        this.pcid = pcid;
        this.cmd = cmd;
        this.ds = ds;
        this.src = src;
        this.tsuid = tsuid;
    }

    DataSource getDataSource() {
        return src;
    }

    /** The transfer syntax a received message came in. */
    public String getTransferSyntaxUID() {
        return tsuid;
    }

    public int pcid() {
        return pcid;
    }

    public Command getCommand() {
        return cmd;
    }

    public Dataset getDataset() {
        return ds;
    }

    public String toString() {
        return "pc-" + pcid + " " + cmd;
    }
}

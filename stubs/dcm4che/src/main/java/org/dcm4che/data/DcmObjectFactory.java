/*
 * Stand-in for dcm4che 1.x (not served by any registry): creates datasets, commands and file
 * meta information.
 */
package org.dcm4che.data;

import org.dcm4che.dict.Tags;

public class DcmObjectFactory {
    private static final DcmObjectFactory INSTANCE = new DcmObjectFactory();

    public static DcmObjectFactory getInstance() {
        return INSTANCE;
    }

    public Dataset newDataset() {
        return new Dataset();
    }

    public Command newCommand() {
        return new Command();
    }

    /** File meta information for the dataset's SOP class and instance in the given syntax. */
    public FileMetaInfo newFileMetaInfo(Dataset ds, String tsuid) {
        return new FileMetaInfo(ds.getString(Tags.SOPClassUID), ds.getString(Tags.SOPInstanceUID), tsuid);
    }
}

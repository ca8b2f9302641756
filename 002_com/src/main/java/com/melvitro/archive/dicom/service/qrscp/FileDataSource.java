/*
 * Streams one stored instance for a C-STORE sub-operation of a move. writeTo parses the whole
 * DICOM file into a dataset, drops its file meta information, and logs the transfer in the move's
 * log. It then writes the dataset body in the transfer syntax passed in by the association. The
 * MoveResultHandle supplies both the log and the destination AE named in that log line.
 */
package com.melvitro.archive.dicom.service.qrscp;

import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.dto.instance.InstanceDto;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.FileFormat;
import org.dcm4che.net.DataSource;

/**
 * The dataset of a stored instance file, sent in a C-STORE of a move in the transfer syntax of
 * the presentation context.
 */
public class FileDataSource implements DataSource {

	private final InstanceDto instDto;
	private final MoveResultHandle moveHandle;
	private final String calledAet;
	private final File file;

	public FileDataSource(DcmSrvCfg dcmSrvCfg, InstanceDto instDto, MoveResultHandle moveHandle, String calledAet, File file) {
		this.instDto = instDto;
		this.moveHandle = moveHandle;
		this.calledAet = calledAet;
		this.file = file;
	}

	public void writeTo(OutputStream out, String tsuid) throws IOException {
		Dataset ds = DcmObjectFactory.getInstance().newDataset();
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			ds.readFile(in, FileFormat.DICOM_FILE, -1);
		}
		// Without the meta group only the dataset body is written, as a DIMSE data set needs; the
		// tsuid argument, not the file's own syntax, sets the encoding.
		ds.setFileMetaInfo(null);
		moveHandle.getLog().addFine("FileDataSource " + instDto.getSopInstanceUID() + " from " + file + " as " + tsuid
				+ " (" + calledAet + " to " + moveHandle.getDest() + ")");
		ds.writeDataset(out, DcmEncodeParam.valueOf(tsuid));
	}
}

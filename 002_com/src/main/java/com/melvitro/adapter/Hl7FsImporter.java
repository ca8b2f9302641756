/*
 * Polls an import folder on a daemon thread and parses each file as an HL7 v2 pipe message.
 * Whether parsing succeeds decides only whether the file moves to the success or the failed
 * folder; of the parsed message, only its name is logged. startImporter and stopImporter share the
 * volatile thread field: the loop runs while that field still points at its own thread, so
 * stopping clears the field and interrupts the sleep. Each scan gathers its entries in one log
 * message, which is written at the end of that scan.
 */
package com.melvitro.adapter;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Imports HL7 messages from files: every scan time it reads the files of its import folder in
 * order (by name or by date, ascending or descending), and moves each one it can parse to the
 * success folder, each other one to the failed folder; with a backup folder a copy goes there
 * first.
 */
public class Hl7FsImporter {

	private final String hl7FsImportName, checkTimeForOldMsg, warnIfMsgOlder, sortFilesBy;
	private final int scanTimeSec;
	private final File importDir, successDir, failedDir, backUpDir;
	private final boolean deleteMsgsIfOlder, sortAsc;
	private volatile Thread thread;

	public Hl7FsImporter(String hl7FsImportName, int scanTimeSec, File importDir, File successDir, File failedDir,
			File backUpDir, String checkTimeForOldMsg, String warnIfMsgOlder, boolean deleteMsgsIfOlder,
			boolean sortAsc, String sortFilesBy) {
		this.hl7FsImportName = hl7FsImportName;
		this.scanTimeSec = scanTimeSec;
		this.importDir = importDir;
		this.successDir = successDir;
		this.failedDir = failedDir;
		this.backUpDir = backUpDir;
		this.checkTimeForOldMsg = checkTimeForOldMsg;
		this.warnIfMsgOlder = warnIfMsgOlder;
		this.deleteMsgsIfOlder = deleteMsgsIfOlder;
		this.sortAsc = sortAsc;
		this.sortFilesBy = sortFilesBy;
	}

	public String getName() { return hl7FsImportName; }
	public String getHl7FsImportName() { return hl7FsImportName; }

	public synchronized void startImporter(ArchiveLogMessage log) {
		if (thread != null)
			return;
		log.addInfo("start Hl7FsImporter " + hl7FsImportName + " on " + importDir);
		thread = new Thread("Hl7FsImporter-" + hl7FsImportName) {
			public void run() {
				// Comparing with this instead of testing for null lets an old thread end even when
				// a new importer thread was started after a stop.
				while (thread == this) {
					scan();
					try {
						// scanTimeSec is widened to long before the multiply so that large second
						// counts cannot overflow int; 30 gives 30000 ms.
						sleep(scanTimeSec * 1000L);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stopImporter(ArchiveLogMessage log) {
		log.addInfo("stop Hl7FsImporter " + hl7FsImportName);
		Thread t = thread;
		thread = null;
		if (t != null)
			t.interrupt();
	}

	/**
	 * Imports the files of the import folder once.
	 */
	void scan() {
		// Only regular files are taken. listFiles returns null when the folder is missing or
		// unreadable, and that ends the scan as an empty folder would.
		File[] files = importDir.listFiles(File::isFile);
		if (files == null || files.length == 0)
			return;
		// Any sortFilesBy other than "date" (case ignored), null included, sorts by name; sortAsc
		// false reverses whichever order was chosen.
		Comparator<File> order = "date".equalsIgnoreCase(sortFilesBy) ? Comparator.comparingLong(File::lastModified)
				: Comparator.comparing(File::getName);
		Arrays.sort(files, sortAsc ? order : order.reversed());
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("Hl7FsImport"), hl7FsImportName);
		try {
			for (File f : files) {
				File target;
				try {
					if (backUpDir != null) {
						backUpDir.mkdirs();
						Files.copy(f.toPath(), new File(backUpDir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
					// Reading as ISO-8859-1 maps every byte to one char. CRLF and lone LF are
					// turned into the CR segment separator the pipe parser expects, so
					// "MSH|..\r\nPID|.." becomes "MSH|..\rPID|..".
					Message msg = new PipeParser().parse(text.replace("\r\n", "\r").replace('\n', '\r'));
					log.addInfo("imported " + f.getName() + " " + msg.getName());
					target = successDir;
				} catch (Exception e) {
					log.addError("failed to import " + f.getName(), e);
					target = failedDir;
				}
				// The move runs whether parsing succeeded or not and replaces a same-named file in
				// the target. A failed move is only logged, so the file stays in the import folder
				// and is picked up again on the next scan.
				target.mkdirs();
				try {
					Files.move(f.toPath(), new File(target, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (Exception e) {
					log.addError("failed to move " + f.getName() + " to " + target, e);
				}
			}
		} finally {
			log.log();
		}
	}
}

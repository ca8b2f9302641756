package com.melvitro.data.db;

import com.lanbelor.xds.codes.mapping.ArchiveCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.holder.DtoHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * A failed write of DTO holders to the database. write keeps the holders in an error file
 * (*.StoreDBErr) of the save folder (code map StoreDBManag, key ErrorDir, default StoreDBErr in
 * the configuration folder), read gets them back to be written again.
 */
public class StoreDBManagException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;
	private ArrayList<DtoHolder> listHolders = new ArrayList<DtoHolder>();

	public StoreDBManagException(int code, Exception cause, ArchiveLogMessage log) {
		super("StoreDBManag error " + code + ": " + (cause == null ? "" : cause.getMessage()), cause);
		this.code = code;
		if (log != null)
			log.addError("StoreDBManagException code " + code, cause);
	}

	public int getCode() { return code; }

	public ArrayList<DtoHolder> getListHolders() { return listHolders; }

	public static File getSaveDir() {
		File dir = ArchiveCodeMapper.instance().getPropFile("StoreDBManag", "ErrorDir", "|StoreDBErr");
		dir.mkdirs();
		return dir;
	}

	/**
	 * Keeps the holders in a new error file of the save folder.
	 */
	public synchronized void write(ArrayList<DtoHolder> holders, ArchiveLogMessage log) throws Exception {
		File f = new File(getSaveDir(), System.currentTimeMillis() + "-" + System.nanoTime() + ".StoreDBErr");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
			out.writeInt(code);
			out.writeObject(getMessage());
			out.writeObject(holders);
		}
		log.addWarn("StoreDBManagException written to " + f.getAbsolutePath());
	}

	@SuppressWarnings("unchecked")
	public static StoreDBManagException read(File f, ArchiveLogMessage log) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
			int code = in.readInt();
			String message = (String) in.readObject();
			StoreDBManagException e = new StoreDBManagException(code, new Exception(message), null);
			e.listHolders = (ArrayList<DtoHolder>) in.readObject();
			log.addInfo("StoreDBManagException read from " + f.getName() + " :" + message);
			return e;
		}
	}
}

/*
 * Converts objects to bytes and back with Java object streams. Only serializer 0 is accepted, and
 * any other number throws before any work is done. ByteContainer keeps bytes together with the
 * serializer number, which SMessage.setObjBuffer copies into the header.
 */
package com.lanbelor.groups.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns objects into bytes and back for group messages and stored data. Serializer 0 is Java
 * serialization.
 */
public class ObjSerializer {

	public static final int SERIALIZER_JAVA = 0;

	/**
	 * Holds no state, so one shared instance serves all callers.
	 */
	private static final ObjSerializer instance = new ObjSerializer();

	public static ObjSerializer instnace() {
		return instance;
	}

	public byte[] toByteArr(Object obj, int serializer) throws Exception {
		checkSerializer(serializer);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bout);
		out.writeObject(obj);
		// Closing flushes the object stream's buffered block data into bout; without it,
		// toByteArray could miss the end of the object.
		out.close();
		return bout.toByteArray();
	}

	public Object fromByteArr(byte[] bytes, int serializer) throws Exception {
		checkSerializer(serializer);
		// Null bytes give null, but only after the serializer number has passed the check.
		if (bytes == null)
			return null;
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	public ByteContainer toByteContainer(Object obj, int serializer) throws Exception {
		return new ByteContainer(toByteArr(obj, serializer), serializer);
	}

	private void checkSerializer(int serializer) throws Exception {
		if (serializer != SERIALIZER_JAVA)
			throw new Exception("ObjSerializer: unknown serializer " + serializer);
	}

	/** Bytes together with the serializer that made them. */
	public static class ByteContainer {
		private final byte[] bytes;
		private final int serializer;

		public ByteContainer(byte[] bytes, int serializer) {
			this.bytes = bytes;
			this.serializer = serializer;
		}

		public byte[] getBytes() {
			return bytes;
		}

		public int getSerializer() {
			return serializer;
		}
	}
}

package com.lanbelor.groups.cluster.msg;

import com.lanbelor.groups.util.ObjSerializer;
import com.lanbelor.groups.util.ObjSerializer.ByteContainer;

import java.io.DataInput;
import java.io.DataOutput;

import org.jgroups.Header;
import org.jgroups.Message;

/**
 * A group message: its header and its bytes. The bytes are the JGroups message's buffer; the
 * header travels as a JGroups header (see Hdr).
 */
public class SMessage {

	/** Id of Hdr, as protocol id in the message and as magic number of its class. */
	public static final short HDR_ID = 1931;

	private final MessageHeader header;
	private byte[] buffer = null;

	public SMessage(MessageHeader header) {
		this.header = header;
	}

	public MessageHeader getHeaderRef() {
		return header;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}

	/** Takes the bytes and notes their serializer in the header. */
	public void setObjBuffer(ByteContainer container) {
		this.buffer = container.getBytes();
		header.setUsedSerializer(container.getSerializer());
	}

	public Message toMessage() throws Exception {
		Message msg = new Message(null, buffer);
		msg.putHeader(HDR_ID, new Hdr(ObjSerializer.instnace().toByteArr(header, ObjSerializer.SERIALIZER_JAVA)));
		msg.setFlag((short) header.getAction().getFlags());
		return msg;
	}

	/** The serialized MessageHeader inside a JGroups message. */
	public static class Hdr extends Header {
		private byte[] data;

		public Hdr() {
		}

		public Hdr(byte[] data) {
			this.data = data;
		}

		public byte[] getData() {
			return data;
		}

		public int size() {
			return 4 + data.length;
		}

		public void writeTo(DataOutput out) throws Exception {
			out.writeInt(data.length);
			out.write(data);
		}

		public void readFrom(DataInput in) throws Exception {
			data = new byte[in.readInt()];
			in.readFully(data);
		}
	}
}

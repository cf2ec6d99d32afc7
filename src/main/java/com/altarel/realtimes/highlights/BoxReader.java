/*
 * Walks the boxes of an ISO base media (MP4) stream in order, reading each 8-byte header made of a
 * 32-bit big-endian size and a 4-byte type. Types in the containers set are entered rather than
 * skipped, so the next advance() reads their first child. Any other box is skipped on the next
 * advance() unless getPayload() has already consumed it. The reader and the stream share one
 * position, so a box's payload can be fetched only between its advance() and the next one;
 * repeated getPayload() calls return the cached bytes.
 */
package com.altarel.realtimes.highlights;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

public class BoxReader {

	private String boxType;
	private long boxSize;
	private DataInputStream stream;
	private Set<String> containers;
	private byte[] payload;

	public BoxReader(InputStream stream, Set<String> containers) {
		this.stream = new DataInputStream(stream);
		this.containers = containers;
	}

	public boolean advance() {
		try {
			if (boxType != null && !isContainer(boxType) && payload == null) {
				skipPayload();
			}
			// Once a non-container box has size −1 (runs to end of stream), nothing can follow it,
			// so this fails and advance() returns false.
			if (boxType == null || isContainer(boxType) || boxSize >= 0) {
				long boxSize = readSize();
				boxType = readType();
				if (boxSize == 0) {
					this.boxSize = -1;		// the box runs to the end of the file
				} else if (boxSize == 1) {
					// Size 1 means a 64-bit size follows, and that size counts the 8-byte header
					// plus this 8-byte field; for example, 1040 leaves 1024 payload bytes.
					this.boxSize = stream.readLong() - 2 * 8;
				} else {
					// The 32-bit size includes the 8-byte header.
					this.boxSize = boxSize - 8;
				}
				payload = null;
				return true;
			}
		} catch (IOException e) {
			Log.e("RP-VideoCuration", e.getMessage(), e);
		}
		return false;
	}

	public String getType() {
		return boxType;
	}

	public byte[] getPayload() {
		if (payload != null) {
			return payload;
		}
		// Open-ended boxes and payloads too big for an array give null.
		if (boxSize < 0 || boxSize > Integer.MAX_VALUE) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(boxSize, 8192));
			byte[] buffer = new byte[8192];
			long remaining = boxSize;
			while (remaining > 0) {
				int n = stream.read(buffer, 0, (int) Math.min(buffer.length, remaining));
				if (n < 0) {
					break;
				}
				out.write(buffer, 0, n);
				remaining -= n;
			}
			payload = out.toByteArray();
			return payload;
		} catch (IOException e) {
			Log.e("RP-VideoCuration", e.getMessage(), e);
		}
		return null;
	}

	private boolean skipPayload() {
		try {
			long remaining = boxSize;
			while (remaining > 0) {
				long skipped = stream.skip(remaining);
				// skip() may return 0 before the end, so reading one byte tells a stall from end
				// of stream.
				if (skipped <= 0) {
					if (stream.read() < 0) {
						break;
					}
					skipped = 1;
				}
				remaining -= skipped;
			}
			return true;
		} catch (IOException e) {
			Log.e("RP-VideoCuration", e.getMessage(), e);
		}
		return false;
	}

	private long readSize() throws IOException {
		return stream.readInt() & 0xFFFFFFFFL;
	}

	private String readType() throws IOException {
		byte[] boxTypeBytes = new byte[4];
		stream.readFully(boxTypeBytes);
		return new String(boxTypeBytes);
	}

	private boolean isContainer(String boxType) {
		return containers.contains(boxType);
	}
}

package com.altarel.IMP.realtimes.curation.mp4;

import com.altarel.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

public class Mp4BoxReader
{
	private static final String LOGTAG = "RP-RealTimes";
	
	private DataInputStream stream;
	private String boxType;
	private long boxSize;
	private byte[] payload;
	private Set<String> containerTypes;
	
	public Mp4BoxReader(InputStream is, Set<String> containerTypes) {
		stream = new DataInputStream(is);
		this.containerTypes = containerTypes;
	}
	
	public boolean nextBox() {
		try {
			if (boxType != null && !isContainerType(boxType) && boxSize >= 0 && payload == null) {
				skipPayload();
			}
			
			if (boxType != null && !isContainerType(boxType) && boxSize < 0) {
				return false;
			}
			
			long size = readBoxSize();
			boxType = readBoxType();
			
			if (size == 0) {
				boxSize = -1;		// the box runs to the end of the file
			} else if (size == 1) {
				boxSize = stream.readLong() - 16;
			} else {
				boxSize = size - 8;
			}
			
			payload = null;
			return true;
		} catch (IOException e) {
			Logger.logErrorQuietly(LOGTAG, e.getMessage(), e);
			return false;
		}
	}
	
	public String getBoxType() {
		return boxType;
	}
	
	public byte[] getPayload() {
		if (payload != null) {
			return payload;
		}
		
		if (boxSize < 0 || boxSize > Integer.MAX_VALUE) {
			return null;
		}
		
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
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
			Logger.logErrorQuietly(LOGTAG, e.getMessage(), e);
			return null;
		}
	}
	
	private boolean skipPayload() {
		try {
			stream.skip(boxSize);
			return true;
		} catch (IOException e) {
			Logger.logErrorQuietly(LOGTAG, e.getMessage(), e);
			return false;
		}
	}
	
	// unsigned 32-bit size
	private long readBoxSize() throws IOException {
		return stream.readInt() & 0xffffffffL;
	}
	
	private String readBoxType() throws IOException {
		byte[] type = new byte[4];
		stream.read(type);
		return new String(type);
	}
	
	private boolean isContainerType(String type) {
		return containerTypes.contains(type);
	}
}

/*
 * Walks an MP4 stream's boxes and extracts, for a video track, each sync sample's time in ms and
 * byte size. mdhd supplies a timescale, and the following hdlr decides whether the track is video
 * and latches that timescale once. stts, stss, stsz and stz2 are parsed only inside a video track.
 * Each parser fills its field or resets it on malformed input. computeKeyFrameTimes combines them
 * after the walk, and the getters return copies, or null when no key frames came out.
 */
package com.altarel.IMP.realtimes.curation.mp4;

import com.altarel.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Mp4SampleTable {
	private static final String LOGTAG = "RP-RealTimes";
	
	private long[] keyFrameTimes;							// Each key frame's timestamp (ms)
	private int[] keyFrameSizes;							// Each key frame's byte size
	
	private int videoTimescale = -1;						// Unit/second
	private int timescale = -1;								// Unit/second
	private int[][] timeToSampleTable;
	private int[] keyFrameNumbers;
	private int keyFrameCount = -1;
	private int[] sampleSizes;
	
	public Mp4SampleTable(InputStream input) {
		Set<String> containerBoxes = new HashSet<String>();
		containerBoxes.add("moov");
		containerBoxes.add("trak");
		containerBoxes.add("mdia");
		containerBoxes.add("minf");
		containerBoxes.add("stbl");
		
		Mp4BoxReader boxReader = new Mp4BoxReader(input, containerBoxes);
		boolean inVideoTrack = false;
		
		boxloop: while (boxReader.nextBox()) {
			String box = boxReader.getBoxType();
			
			// In ISO base media files mdhd precedes hdlr inside mdia, so timescale holds the
			// current track's value when hdlr arrives.
			if ("mdhd".equals(box)) {
				timescale = parseTimescale(boxReader.getPayload());
				continue;
			}
			
			if ("hdlr".equals(box)) {
				inVideoTrack = "vide".equals(parseHandlerType(boxReader.getPayload()));
				
				if (inVideoTrack && videoTimescale == -1) {
					videoTimescale = timescale;
				}
				
				continue;
			} 
			
			if ("stts".equals(box) && inVideoTrack) {
				parseSttsTable(boxReader.getPayload());
				continue;
			} 
			
			if ("stss".equals(box) && inVideoTrack) {
				parseStssTable(boxReader.getPayload());
				continue;
			}
			
			if ("stsz".equals(box) && inVideoTrack) {
				parseStszTable(boxReader.getPayload());
				continue;
			} 
			
			if ("stz2".equals(box) && inVideoTrack) {
				parseStz2Table(boxReader.getPayload());
				continue;
			}
			
			// Once all five pieces are set, the next box of any other type ends the walk.
			if (keyFrameNumbers == null || keyFrameCount < 0 ||
					sampleSizes == null || videoTimescale < 0 || timeToSampleTable == null) {
				continue;
			}

			break boxloop;
		}
		
		computeKeyFrameTimes();
	}

	public long[] getKeyFrameTimes() {
		// Parse failure sets keyFrameCount to -1; an empty stss leaves it 0.
		if (keyFrameCount <= 0) {
			return null;
		}
		
		return Arrays.copyOf(keyFrameTimes, keyFrameCount);
	}
	
	public int[] getKeyFrameSizes() {
		if (keyFrameCount <= 0) {
			return null;
		}
		
		return Arrays.copyOf(keyFrameSizes, keyFrameCount);
	}
	
	private int parseTimescale(byte[] payload) {
		try {
			DataInputStream s = new DataInputStream(new ByteArrayInputStream(payload));
			// Version 0 stores 4-byte creation and modification times and version 1 stores 8-byte
			// ones before the timescale. A short payload yields -1.
			int version = s.readInt();
			
			if (version == 0) {
				s.skip(8);				// 2 * uint32 [creation_time, modification_time]
			} else if (version == 1) {
				s.skip(16);				// 2 * uint64 [creation_time, modification_time]
			}
			
			int ret = s.readInt();
			s.close();
			
			return ret;
		} catch (Exception e) {
			Logger.logErrorQuietly(LOGTAG, e.getMessage(), e);
			return -1;
		}
	}
	
	/**
	 * A payload under 12 bytes yields null, which leaves inVideoTrack false.
	 */
	private String parseHandlerType(byte[] payload) {
		try {
			// version and flags (4 bytes), pre_defined (4 bytes)
			// handler_type (4 bytes)
			return new String(payload, 8, 4);			
		} catch (Exception e) {
			Logger.logErrorQuietly(LOGTAG, e.getMessage(), e);
			return null;
		}
	}
	
	private void parseSttsTable(byte[] payload) {
		try {
			DataInputStream s = new DataInputStream(new ByteArrayInputStream(payload));
			s.skip(4);				// version (1 byte), flags (3 bytes)
			int rows = s.readInt();
			
			// Rows take 8 bytes each after the 8-byte header, e.g. a 24-byte payload allows at
			// most 2 rows, so the allocation stays bounded by payload size.
			if (rows < 0 || rows > (payload.length - 8) / 8) {
				throw new IllegalArgumentException("Invalid stts entry count: " + rows);
			}
			
			timeToSampleTable = new int[rows][2];
			
			for (int i = 0; i < rows; i++) {
				timeToSampleTable[i][0] = s.readInt();		// sampleCount 
				timeToSampleTable[i][1] = s.readInt();		// sampleDelta
			}
			
			s.close();
		} catch (Exception e) {
			Logger.logErrorQuietly(LOGTAG, e.getMessage(), e);
			timeToSampleTable = null;
			// Clearing the count makes the getters return null.
			keyFrameCount = -1;
		}
	}
	
	private void parseStssTable(byte[] payload) {
		try {
			DataInputStream s = new DataInputStream(new ByteArrayInputStream(payload));
			s.skip(4);				// version (1 byte), flags (3 bytes)	
			int count = s.readInt();
			
			// Entries take 4 bytes each after the 8-byte header.
			if (count < 0 || count > (payload.length - 8) / 4) {
				throw new IllegalArgumentException("Invalid stss entry count: " + count);
			}
			
			keyFrameCount = count;
			keyFrameNumbers = new int[keyFrameCount];
			
			for (int i = 0; i < keyFrameCount; i++) {
				keyFrameNumbers[i] = s.readInt();
			}
			
			s.close();
		} catch (Exception e) {
			Logger.logErrorQuietly(LOGTAG, e.getMessage(), e);
			keyFrameNumbers = null;
		}
	}
	
	private void parseStszTable(byte[] payload) {
		try {
			DataInputStream s = new DataInputStream(new ByteArrayInputStream(payload));
			s.skip(4);				// version (1 byte), flags (3 bytes)
			int defaultSampleSize = s.readInt();
			int sampleCount = s.readInt();	
			
			// Integer.MAX_VALUE is rejected because the array needs sampleCount + 1 slots. The
			// payload bound applies only to per-sample sizes, since a nonzero default is copied
			// without reading more.
			if (sampleCount < 0 || sampleCount == Integer.MAX_VALUE ||
					(defaultSampleSize == 0 && sampleCount > (payload.length - 12) / 4)) {
				throw new IllegalArgumentException("Invalid stsz sample count: " + sampleCount);
			}
			
			// Slot 0 stays unused, so 1-based stss sample numbers index it directly.
			sampleSizes = new int[sampleCount + 1];
			
			for (int i = 1; i <= sampleCount; i++) {
				sampleSizes[i] = defaultSampleSize == 0 ? s.readInt() : defaultSampleSize;
			}
			
			s.close();
		} catch (Exception e) {
			Logger.logErrorQuietly(LOGTAG, e.getMessage(), e);
			sampleSizes = null;
		}
	}
	
	private void parseStz2Table(byte[] payload) {
		try {
			DataInputStream s = new DataInputStream(new ByteArrayInputStream(payload));
			s.skip(4);				// version (1 byte), flags (3 bytes)
			s.skip(3);
			int fieldSize = s.read();
			int sampleCount = s.readInt();
			
			// 4-bit fields pack two per byte and 16-bit fields take two bytes. For example, 20
			// payload bytes allow 16 samples at size 4, 8 at size 8 and 4 at size 16.
			if (sampleCount < 0 || sampleCount > (payload.length - 12) * (fieldSize == 4 ? 2 : 1) / (fieldSize == 16 ? 2 : 1)) {
				throw new IllegalArgumentException("Invalid stz2 sample count: " + sampleCount);
			}
			
			sampleSizes = new int[sampleCount + 1];
			
			for (int i = 1; i <= sampleCount; i++) {
				// Any other field size leaves every size at 0.
				if (fieldSize == 4) {
					// one byte holds two samples, the first in its high nibble
					int twoSamples = s.read();
					sampleSizes[i] = (twoSamples >> 4) & 0x0F;
					// With an odd count, the last byte's low nibble is unused.
					if (i < sampleCount) {
						sampleSizes[++i] = twoSamples & 0x0F;
					}
				} else if (fieldSize == 8) {
					sampleSizes[i] = s.read();
				} else if (fieldSize == 16) {
					sampleSizes[i] = s.readShort() & 0xFFFF;
				}
			}
			
			s.close();
		} catch (Exception e) {
			Logger.logErrorQuietly(LOGTAG, e.getMessage(), e);
			sampleSizes = null;
		}
	}
	
	private void computeKeyFrameTimes() {
		if (keyFrameNumbers == null || keyFrameCount < 0 ||
				sampleSizes == null || videoTimescale < 0 || timeToSampleTable == null) {
			return;
		}
		
		int totalSampleCount = sampleSizes.length;
		long[] samplePresentationTimes = new long[totalSampleCount];
		int timedRow = 0;
		
		if (keyFrameCount > keyFrameNumbers.length) {
			keyFrameCount = -1;
			return;
		}
		
		for (int i = 0; i < keyFrameCount; i++) {
			// Each key-frame number must index the time array, whose length is the sample count
			// plus one.
			if (keyFrameNumbers[i] < 0 || keyFrameNumbers[i] >= totalSampleCount) {
				keyFrameCount = -1;
				return;
			}
		}
		
		// Samples 0 and 1 stay at 0, and each later sample adds the delta of the current stts row.
		// That row's count is decremented in place, so this pass spends the table. For example,
		// rows (2, 512) and (3, 1024) time five samples as 0, 512, 1024, 2048, 3072.
		for (int i = 2; i < totalSampleCount; i++) {
			// Running out of rows before every sample is timed counts as failure.
			if (timedRow >= timeToSampleTable.length) {
				keyFrameCount = -1;
				return;
			}
			
			samplePresentationTimes[i] = samplePresentationTimes[i - 1] + timeToSampleTable[timedRow][1];
			
			timeToSampleTable[timedRow][0]--;
			
			if (timeToSampleTable[timedRow][0] == 0) {
				timedRow++;
			}
		}
		
		keyFrameTimes = new long[keyFrameCount];
		keyFrameSizes = new int[keyFrameCount];
		
		for (int i = 0; i < keyFrameCount; i++) {
			// Multiplying before dividing keeps precision, e.g. 3072 units at timescale 1024 give
			// 3000 ms.
			keyFrameTimes[i] = (samplePresentationTimes[keyFrameNumbers[i]] * 1000) / videoTimescale;
			keyFrameSizes[i] = sampleSizes[keyFrameNumbers[i]];
		}
	}
}

/*
 * Extracts, from an MP4 stream, the millisecond times and byte sizes of a video track's sync (key)
 * samples. The constructor drives a BoxReader through moov/trak/mdia/minf/stbl and keeps the
 * latest mdhd timescale. It marks each track as video or not from its hdlr, and parses the stts,
 * stss and stsz or stz2 tables of video tracks into fields. computeTimes() then expands stts into
 * a time for every sample and picks out the sync samples. When validation fails, computeTimes()
 * stops early or syncCount becomes −1, and both getters return null whenever syncCount is not
 * positive.
 */
package com.altarel.realtimes.highlights;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SampleTableParser {

	/**
	 * One entry per sync sample, parallel to selectedSizes; both are filled only by
	 * computeTimes().
	 */
	private long timesMs[];
	private int selectedSizes[];

	private int syncSamples[];
	/**
	 * Indexed by 1-based sample number; slot 0 is never filled.
	 */
	private int entrySizes[];
	/**
	 * Rows of {sample count, delta in timescale ticks} from stts; computeTimes() decrements the
	 * counts in place.
	 */
	private int[][] timeToSample;
	private int videoTimescale = -1;
	private int mediaTimescale = -1;
	/**
	 * −1 until a valid stss has been read, or after a failed stts.
	 */
	private int syncCount = -1;

	public SampleTableParser(InputStream fis) {
		Set<String> containers = new HashSet<String>();
		containers.add("moov");
		containers.add("trak");
		containers.add("mdia");
		containers.add("minf");
		containers.add("stbl");
		BoxReader reader = new BoxReader(fis, containers);
		boolean isVideoTrack = false;
		while (reader.advance()) {
			String type = reader.getType();
			if ("mdhd".equals(type)) {
				// mediaTimescale holds the latest mdhd value, which the hdlr branch copies only
				// for the first video track seen.
				mediaTimescale = parseTimescale(reader.getPayload());
			} else if ("hdlr".equals(type)) {
				String hdlrType = readHandlerType(reader.getPayload());
				isVideoTrack = "vide".equals(hdlrType);
				if (isVideoTrack && videoTimescale == -1) {
					videoTimescale = mediaTimescale;
				}
			} else if ("stts".equals(type) && isVideoTrack) {
				parseSttsTable(reader.getPayload());
			} else if ("stss".equals(type) && isVideoTrack) {
				parseStssTable(reader.getPayload());
			} else if ("stsz".equals(type) && isVideoTrack) {
				parseStszTable(reader.getPayload());
			} else if ("stz2".equals(type) && isVideoTrack) {
				parseStz2Table(reader.getPayload());
			} else if (syncSamples != null && syncCount >= 0 && entrySizes != null && videoTimescale >= 0 && timeToSample != null) {
				// done
				break;
			}
		}

		// now total up all the samples
		computeTimes();
	}

	public long[] getTimesMs() {
		if (syncCount <= 0) {
			return null;
		}
		return Arrays.copyOf(timesMs, syncCount);
	}

	public int[] getSelectedSizes() {
		if (syncCount <= 0) {
			return null;
		}
		return Arrays.copyOf(selectedSizes, syncCount);
	}

	private int parseTimescale(byte[] mdhd) {
		try {
			DataInputStream ds = new DataInputStream(new ByteArrayInputStream(mdhd));
			int encodingFlags = ds.readInt();
			// The top byte is the version: version 0 has 32-bit creation and modification times (8
			// bytes) before the timescale, version 1 has 64-bit ones (16 bytes).
			if ((encodingFlags >>> 24) == 0) {
				ds.skip(8);
			} else if ((encodingFlags >>> 24) == 1) {
				ds.skip(2 * 8);
			}

			int ts = ds.readInt();
			ds.close();
			return ts;
		} catch (Exception e) {
			Log.e("RP-VideoCuration", e.getMessage(), e);
		}
		return -1;
	}

	private String readHandlerType(byte[] hdlr) {
		try {
			// handler_type follows 4 bytes of version/flags and 4 of pre_defined; a shorter or
			// null payload throws and yields null.
			return new String(hdlr, 8, 4);
		} catch (Exception e) {
			Log.e("RP-VideoCuration", e.getMessage(), e);
		}
		return null;
	}

	private void parseSttsTable(byte[] stts) {
		try {
			DataInputStream ds = new DataInputStream(new ByteArrayInputStream(stts));
			ds.skip(4); // version + flags
			int entries = ds.readInt();
			// Each entry takes 8 bytes, so a count larger than the remaining bytes can only come
			// from a corrupt table and is rejected before allocating.
			if (entries < 0 || entries > ds.available() / 8) {
				throw new IOException("Invalid stts entry count: " + entries);
			}
			timeToSample = new int[entries][2];
			for (int i = 0; i < entries; i++) {
				timeToSample[i][0] = ds.readInt();
				timeToSample[i][1] = ds.readInt();
			}
			ds.close();
		} catch (Exception e) {
			Log.e("RP-VideoCuration", e.getMessage(), e);
			timeToSample = null;
			// Resetting syncCount makes the getters return null for this file.
			syncCount = -1;
		}
	}

	private void parseStssTable(byte[] stss) {
		try {
			DataInputStream ds = new DataInputStream(new ByteArrayInputStream(stss));
			ds.skip(4); // version+flags
			int count = ds.readInt();
			if (count < 0 || count > ds.available() / 4) {
				throw new IOException("Invalid stss entry count: " + count);
			}
			syncCount = count;
			syncSamples = new int[syncCount];
			for (int i = 0; i < syncCount; i++) {
				syncSamples[i] = ds.readInt();
			}
			ds.close();
		} catch (Exception e) {
			Log.e("RP-VideoCuration", e.getMessage(), e);
			syncSamples = null;
		}
	}

	private void parseStszTable(byte[] stsz) {
		try {
			DataInputStream ds = new DataInputStream(new ByteArrayInputStream(stsz));
			ds.skip(4); // version+flags
			int sameSize = ds.readInt();
			int table_size = ds.readInt();
			// A nonzero sameSize gives every sample that size and stores no table, so only the
			// zero case is checked against the remaining bytes.
			if (table_size < 0 || (sameSize == 0 && table_size > ds.available() / 4)) {
				throw new IOException("Invalid stsz entry count: " + table_size);
			}
			// One extra slot so the array is indexed by the 1-based sample numbers that stss
			// lists.
			entrySizes = new int[table_size + 1];
			for (int i = 1; i <= table_size; i++) {
				entrySizes[i] = sameSize == 0 ? ds.readInt() : sameSize;
			}
			ds.close();
		} catch (Exception e) {
			Log.e("RP-VideoCuration", e.getMessage(), e);
			entrySizes = null;
		}
	}

	private void parseStz2Table(byte[] stz2) {
		try {
			DataInputStream ds = new DataInputStream(new ByteArrayInputStream(stz2));
			ds.skip(4); // version+flags
			ds.skip(3); // reserved
			int fieldSize = ds.read();
			int nsamples = ds.readInt();
			int bytesPerEntry = (fieldSize == 16) ? 2 : 1;
			// 4-bit fields pack two samples per byte, so 5 samples need (5 + 1) / 2 = 3 bytes;
			// 16-bit fields need 2 bytes each.
			if (nsamples < 0 || (fieldSize == 4 ? (nsamples + 1L) / 2 : nsamples) > ds.available() / bytesPerEntry) {
				throw new IOException("Invalid stz2 entry count: " + nsamples);
			}
			int sampleCount = nsamples + 1;
			entrySizes = new int[sampleCount];
			for (int i = 1; i <= nsamples; i++) {
				if (fieldSize == 4) {
					// High nibble first; the low nibble goes to the next index and the loop skips
					// it, and with an odd count the last low nibble is ignored.
					int v0 = ds.read();
					entrySizes[i] = (v0 >> 4) & 0xF;
					if (i < nsamples) {
						entrySizes[++i] = v0 & 0xF;
					}
				} else if (fieldSize == 8) {
					entrySizes[i] = ds.read();
				} else if (fieldSize == 16) {
					entrySizes[i] = 0xFFFF & ds.readShort();
				}
			}
			ds.close();
		} catch (Exception e) {
			Log.e("RP-VideoCuration", e.getMessage(), e);
			entrySizes = null;
		}
	}

	private void computeTimes() {
		if (syncSamples == null || syncCount < 0 || entrySizes == null || videoTimescale < 0 || timeToSample == null) {
			return;
		}
		// Same length as entrySizes, so a sample number indexes both arrays.
		long[] times = new long[entrySizes.length];
		if (syncCount > syncSamples.length) {
			syncCount = -1;
			return;
		}
		// Every sync sample number must index times, or the results are discarded.
		for (int i = 0; i < syncCount; i++) {
			if (syncSamples[i] < 0 || syncSamples[i] >= times.length) {
				syncCount = -1;
				return;
			}
		}
		int timeTableIndex = 0;
		// times[1] stays 0 for the first sample and each later sample adds the current stts delta,
		// moving to the next row when its count reaches zero; with one row {3, 512}, times[1..3]
		// become 0, 512, 1024.
		for (int i = 2; i < times.length; i++) {
			if (timeTableIndex >= timeToSample.length) {
				syncCount = -1;
				return;
			}
			times[i] = times[i - 1] + timeToSample[timeTableIndex][1];
			if (--timeToSample[timeTableIndex][0] == 0) {
				timeTableIndex++;
			}
		}
		timesMs = new long[syncCount];
		selectedSizes = new int[syncCount];
		for (int i = 0; i < syncCount; i++) {
			// Converts ticks to ms: 1024 ticks at timescale 12800 give 80 ms.
			timesMs[i] = times[syncSamples[i]] * 1000 / videoTimescale;
			selectedSizes[i] = entrySizes[syncSamples[i]];
		}
	}
}

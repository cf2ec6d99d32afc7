/*
 * Opens an MP4 file as an mp4parser box tree, sets the creation time on its movie, track and media
 * headers, writes a title and an optional PNG cover into the item list under moov/udta/meta, then
 * writes the whole tree to a target path. When moov comes before mdat, growing udta pushes the
 * media data further into the file, so save shifts every stco chunk offset by how much udta grew.
 * That growth is measured against originalUserDataSize, which is recorded the first time udta is
 * looked up. The intended order is to construct the writer, then call writeMetadata, which saves
 * and closes the source.
 */
package com.altarel.mp4meta;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.HandlerBox;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.MetaBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.StaticChunkOffsetBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.coremedia.iso.boxes.UserDataBox;
import com.coremedia.iso.boxes.apple.AppleItemListBox;
import com.googlecode.mp4parser.boxes.apple.AppleCoverBox;
import com.googlecode.mp4parser.boxes.apple.AppleNameBox;
import com.googlecode.mp4parser.util.Path;
import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.PrerollImageRenderer;
import com.altarel.IMP.realtimes.Theme;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class Mp4MetadataWriter {
	/**
	 * Path selecting the stco box in each track's sample table; these offsets point into mdat.
	 */
	private static final String chunkOffsetBoxPath = "/moov[0]/trak/mdia[0]/minf[0]/stbl[0]/stco[0]";
	/**
	 * Header box types whose creation time is overwritten; findBoxes matches them at any depth.
	 */
	private static final String[] metadataBoxTypes = {"mvhd", "mdhd", "tkhd"};
	
	private IsoFile isoFile;
	private String path;
	private MetaBox metaBox;
	private UserDataBox userDataBox;
	/**
	 * -1 means udta has not been looked up yet, 0 means this class created it, and any other value
	 * is its size when first found.
	 */
	private long originalUserDataSize = -1;
	
	public Mp4MetadataWriter(String filePath) {
		loadFile(filePath);
	}

	private void loadFile(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			throw new RuntimeException("File " + filePath + " not exists");
		}

		try {
			isoFile = new IsoFile(file.getAbsolutePath());
			this.path = filePath;
		} catch (IOException e) {
			throw new RuntimeException("Error parsing data from file " + filePath);
		}
	}

	/**
	 * Returns the first match in depth-first, pre-order traversal, or null when nothing matches.
	 */
	public static Box findBox(Container parent, String type) {
		List<Box> boxes = findBoxes(parent, new String[]{type});
		return boxes.size() > 0 ? boxes.get(0) : null;
	}
	
	/**
	 * Recurses into every child that is a Container, so nested boxes are collected too; a box is
	 * added once for each entry in types that equals its type.
	 */
	public static List<Box> findBoxes(Container parent, String[] types, List<Box> result) {
		for (Box b : parent.getBoxes()) {
			for (int i = 0; i < types.length; i++) {
				if (b.getType().equals(types[i])) {
					result.add(b);
				}
			}
			if (b instanceof Container) {
				findBoxes((Container)b, types, result);
			}
		}
		return result;
	}

	public static List<Box> findBoxes(Container parent, String[] types) {
		return findBoxes(parent, types, new ArrayList<Box>());
	}
	
	private MetaBox getOrCreateMetaBox() {
		if (metaBox == null) {

			UserDataBox userBox = getOrCreateUserDataBox();
			metaBox = (MetaBox) findBox(userBox, "meta");

			if (metaBox == null) {
				metaBox = new MetaBox();
				userBox.addBox(metaBox);
			}
		}
		return metaBox;
	}

	private UserDataBox getOrCreateUserDataBox() {
		if (userDataBox == null) {
			for (Box b : isoFile.getMovieBox().getBoxes()) {
				if (b instanceof UserDataBox) {
					userDataBox = (UserDataBox) b;
					break;
				}
			}
		}
		// A new udta gets a baseline of 0, so its entire size counts as growth when offsets are
		// shifted.
		if (userDataBox == null) {
			originalUserDataSize = 0;
			userDataBox = new UserDataBox();
			isoFile.getMovieBox().addBox(userDataBox);
		} else if (originalUserDataSize == -1) {
			originalUserDataSize = userDataBox.getSize();
		}

		return userDataBox;
	}
	
	/**
	 * The shift is the current udta size minus the baseline. For example, if udta grew from 100 to
	 * 1,340 bytes, each chunk offset moves by 1,240.
	 */
	public void save(String filePath, boolean closeSource) throws IOException {
		long userBoxSize = userDataBox != null ? userDataBox.getSize() : 0;
		boolean needFixing = Mp4MetadataWriter.needsOffsetCorrection(isoFile);
        if (needFixing) {
        	Mp4MetadataWriter.shiftChunkOffsets(isoFile, userBoxSize - originalUserDataSize);
        }
		
		// Save to new file
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(filePath);
			// Serializes the entire box tree, including the edited boxes, to the output file.
			isoFile.getBox(output.getChannel());
		} finally {
			// The source is closed only when closeSource is set; this happens after writing, even
			// if writing threw.
			if (closeSource && isoFile != null) {
				isoFile.close();
			}
			
			if (output != null) {
				output.close();
			}
		}
	}
	
	/**
	 * Decided by top-level order: if mdat comes first, its offsets are unaffected by changes to
	 * moov, so false; if moov comes first, true. Throws on more than one mdat, on any moof, or
	 * when neither box is found.
	 */
	public static boolean needsOffsetCorrection(IsoFile iso) {
        if (Path.getPaths(iso, "mdat").size() > 1) {
            throw new RuntimeException("There might be the weird case that a file has two mdats. One before moov and one after moov. That would need special handling therefore I just throw an exception here. ");
        }
        if (Path.getPaths(iso, "moof").size() > 0) {
            throw new RuntimeException("Fragmented MP4 files need correction, too. (But I would need to look where)");
        }
        for (Box box : iso.getBoxes()) {
            if ("mdat".equals(box.getType())) {
                return false;
            }
            if ("moov".equals(box.getType())) {
                return true;
            }
        }
        throw new RuntimeException("Could not determine whether offset correction is needed or not");
    }
	
	private static void shiftChunkOffsets(IsoFile iso, long offset) {
		
        List<Box> boxes = Path.getPaths(iso, chunkOffsetBoxPath);
        
        // Each stco is replaced by a StaticChunkOffsetBox holding the shifted offsets, placed last
        // among its stbl siblings. If a box has no offsets, its stbl is left untouched.
        for (Box b: boxes) {
            ChunkOffsetBox stco = (ChunkOffsetBox) b;
            List<Box> stblChildren = new LinkedList<Box>(stco.getParent().getBoxes());
            stblChildren.remove(stco);
            long[] chunkOffsets = stco.getChunkOffsets();
            for (int i = 0; i < chunkOffsets.length; i++) {
                chunkOffsets[i] += offset;
            }
            if (chunkOffsets.length > 0) {
	            StaticChunkOffsetBox stcoNew = new StaticChunkOffsetBox();
	            stcoNew.setChunkOffsets(chunkOffsets);
	            stblChildren.add(stcoNew);
	            stco.getParent().setBoxes(stblChildren);
            }
        }
	}

	/**
	 * Returns the PNG of the theme's preroll rendering, or null when rendering yields no bitmap or
	 * PNG encoding throws IOException.
	 */
	private byte[] renderCover(RealTimesGroup group) {
		Theme theme = group.getTheme();
		PrerollImageRenderer renderer = new PrerollImageRenderer(theme.getBackgroundUrl(), 
										theme.getPresentationTitle(), 
										theme.getPresentationDescription(), 
										theme.getBackgroundColor());
		
		byte[] data = null;
		try {
			if (renderer.renderBitmap() != null) {
				data = renderer.toPngBytes();
			}
		} catch (IOException e) {
			data = null;
		}
		
		return data;
	}
	
	public void writeMetadata(RealTimesGroup group, Date creationDate, String targetPath) throws IOException {
		boolean needsSave = false;
		AppleItemListBox ilst = getOrCreateIlst();

		// Sets the creation time on every mvhd, mdhd and tkhd box found in the file.
		List<Box> boxes = findBoxes(isoFile, metadataBoxTypes);
		for (Box box: boxes) {
			if (box instanceof MediaHeaderBox) {
				((MediaHeaderBox) box).setCreationTime(creationDate);
				needsSave = true;
			} else if (box instanceof MovieHeaderBox) {
				((MovieHeaderBox) box).setCreationTime(creationDate);
				needsSave = true;
			} else if (box instanceof TrackHeaderBox) {
				((TrackHeaderBox) box).setCreationTime(creationDate);
				needsSave = true;
			}
		}
		
		// ilst is null when an existing meta box's handler is not mdir or its size is not 33; in
		// that case the title and cover are skipped.
		if (ilst != null) {
			String title = group.getTitle();
			byte[] coverData = renderCover(group);
			
			// Write title
			
			AppleNameBox nam = (AppleNameBox) findBox(ilst, "©nam");
			if (nam == null) {
				nam = new AppleNameBox();
				ilst.addBox(nam);
			}
			nam.setDataCountry(0);
			nam.setDataLanguage(0);
			nam.setValue(title);
			
			// Cover art is written only when configuration enables it and rendering succeeded; an
			// existing covr box is reused and its image replaced.
			if (ConfigManager.getConfig().isCoverArtEnabled() && coverData != null) {
				AppleCoverBox cover = (AppleCoverBox)findBox(ilst, "covr");
				if (cover == null) {
					cover = new AppleCoverBox();
					ilst.addBox(cover);
				}
				cover.setPng(coverData);
			}		
			
			needsSave = true;
		}
		
		// Save
		if (needsSave) {
			try {
				save(targetPath, true);
			} catch (IOException e) {
				// A write failure is printed and passed on to the caller.
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Returns the item list, creating meta, an mdir handler and an empty ilst when udta has no
	 * meta; an existing meta is used only if its handler matches.
	 */
	private AppleItemListBox getOrCreateIlst() {
		AppleItemListBox ilst = null;
		UserDataBox udta = getOrCreateUserDataBox();
		MetaBox meta = (MetaBox)findBox(udta, "meta");
		if (meta == null) {
			// No meta exists here, so this call creates one, adds it to udta and caches it in
			// metaBox.
			meta = getOrCreateMetaBox();
			HandlerBox hdlr = new HandlerBox();
			hdlr.setHandlerType("mdir");
			meta.addBox(hdlr);
			ilst = new AppleItemListBox();
			meta.addBox(ilst);
		} else {
			HandlerBox hdlr = ((HandlerBox)findBox(meta, "hdlr"));
			if ("mdir".equals(hdlr.getHandlerType()) && hdlr.getSize() == 33) {
				ilst = ((AppleItemListBox)findBox(meta, "ilst"));
			}
		}
		return ilst;
	}
}

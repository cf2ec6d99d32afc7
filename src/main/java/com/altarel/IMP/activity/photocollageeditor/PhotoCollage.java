/*
 * Keeps a Story's photos as a collage, holding the cell layout and overlay decor both as live
 * objects and as a serialized blob in the THEME property. The layout and decor load lazily:
 * getLayout decodes the blob (format versions 1 to 3) or else builds a default layout from at most
 * nine distinct items, and getDecor loads the layout because version 3 blobs carry the overlays.
 * Layout changes clear the blob through refreshLayout, and prepareForSave serializes only when the
 * blob is null or empty. Decoding reattaches cells to items by global persistent ID, fills gaps
 * with unused items, or rebuilds the layout when IDs cannot be matched.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.PropertyMap;
import com.altarel.IMP.medialibrary.PropertySet;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.Story;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// groups MediaItem objects into a visual collage
public final class PhotoCollage extends Story {
    // MediaProperty for storing the serialized layout: the group table's THEME column (keys match by identity)
    public static final MediaProperty THEME_PROPERTY = RealTimesGroup.PROPERTY_THEME;

    /**
     * Live layout; stays null after the property-map constructors until getLayout decodes the blob
     * or builds a default.
     */
    private PhotoCollageLayout layout;
    /**
     * Overlay list; set by the main and copy constructors, by reading a version 3 blob, or created
     * empty in getDecor.
     */
    private PhotoCollageOverlayList decor;

    public PhotoCollage(@NonNull List<MediaItem> items) {
        // The default layout is computed from the full list passed in, before non-photo items are
        // filtered out below.
        this(items, buildDefaultLayout(items), SUBTYPE_ADHOC, 0);
    }

    public PhotoCollage(@NonNull List<MediaItem> items, PhotoCollageLayout theme,
            int subtype, int flags) {
        super(null, null, false);

        // only event and ad hoc collages are supported
        if ((subtype != SUBTYPE_SUGGESTED_0) && (subtype != SUBTYPE_ADHOC)) {
            // Rejected before any group state is set.
            throw new IllegalArgumentException();
        }

        // Every constructor except the property-map one sets the collage group type.
        setGroupType(TYPE_COLLAGE);
        setGroupSubtype(subtype);

        // Non-photo items are silently dropped.
        for (MediaItem item : items) {
            if (item.isPhoto()) {
                addMediaItem(item);
            }
        }

        // store a copy so that PhotoCollage cannot be changed externally
        layout = new PhotoCollageLayout(theme);
        // Clears the blob and sets the scene count to the layout's cell count.
        refreshLayout();

        decor = new PhotoCollageOverlayList();

        // defer serializing until saved
        clearCachedLayout();

        // set the MediaEntity fields
        Date now = new Date();
        setReleaseDate(now);
        setLastModificationDate(now);
        setDeviceID(DeviceManager.getInstance().findFirstWithFlags(1).getKey());
        setFlags(flags);

        String id;
        switch (subtype) {
        case SUBTYPE_SUGGESTED_0:
            boolean isTrip = (flags & FLAGS_GROUP_TRIP) != 0;
            long startDate = getGroupStartDateNumber(this);
            id = (isTrip ? "coll://trip/" : "coll://event/") + startDate;
            break;
        case SUBTYPE_ADHOC:
            id = "coll://adhoc/" + System.currentTimeMillis();
            break;
        default:
            // Unreachable, because the subtype check above allows only these two cases.
            throw new AssertionError();
        }

        // The same string serves as both the local and the global persistent ID.
        setPersistentID(id);
        setGlobalPersistentID(id);
        // The artwork URL uses the same timestamp as the release and modification dates.
        setArtworkURL(ImageManager.storyUrl(this, now.getTime()));
    }

    public PhotoCollage(@NonNull PhotoCollage src) {
        super(src.getItems(), src.getAllProperties(), true);

        setGroupType(TYPE_COLLAGE);
        setGroupSubtype(src.getGroupSubtype());

        // Calls src.getLayout() and src.getDecor(), which may first decode src's blob. Both
        // results are wrapped in new instances through their copy constructors. refreshLayout is
        // not called, so the blob that came with src's properties is left as is.
        layout = new PhotoCollageLayout(src.getLayout());
        decor = new PhotoCollageOverlayList(src.getDecor());
    }

    public PhotoCollage(PropertyMap properties, boolean batched) {
        // Layout and decor stay null here and are loaded from the THEME blob on first access.
        super(null, properties, batched);
    }

    public PhotoCollage(long persistentID, boolean batched, @Nullable PropertyMap properties,
                 @NonNull PropertySet itemPersistentIDs) {
        super(persistentID, batched, properties, itemPersistentIDs);

        setGroupType(TYPE_COLLAGE);
    }

    @Override
    public final boolean isPhotoCollage() {
        return true;
    }

    @Override
    public final boolean isPlayable() {
        return true;
    }

    // returns the layout's overlays
    @NonNull
    public PhotoCollageOverlayList getDecor() {
        // Only when both fields are null is the blob read. If a layout is already present, or was
        // decoded from a version 1 or 2 blob, a null decor becomes an empty list below.
        if ((decor == null) && (layout == null)) {
            // loading the layout from the BLOB property may also load the decor
            getLayout();
        }

        if (decor == null) {
            decor = new PhotoCollageOverlayList();
        }

        return decor;
    }

    // clears any cached serialized layout data
    public void clearCachedLayout() {
        // Clearing the blob marks the layout dirty, because prepareForSave serializes only when
        // the blob is null or empty.
        setValueForBlobProperty(THEME_PROPERTY, null);
    }

    // returns the deserialized layout
    @NonNull
    public PhotoCollageLayout getLayout() {
        if (layout == null) {
            byte[] blob = getValueForBlobProperty(THEME_PROPERTY);

            if (blob != null) {
                try {
                    // Any exception counts as corruption, including an unknown version and an
                    // out-of-range cell index.
                    layout = deserializeLayout(blob);
                } catch (Exception e) {
                    Logger.logErrorQuietly("RP-Collage", "corrupted layout", e);
                    // Clearing the blob means the default layout built below is what gets written
                    // on the next save.
                    setValueForBlobProperty(THEME_PROPERTY, null);
                }
            }
        }

        if (layout == null) {
            // Reached when there is no blob or it failed to decode.
            layout = buildDefaultLayout(getItems());
        }

        return layout;
    }

    // stores a copy of the specified layout
    public void setLayout(@NonNull PhotoCollageLayout layout) {
        // Works on a new instance built from the argument, so the caller's object is not kept as
        // this collage's layout.
        this.layout = new PhotoCollageLayout(layout);

        PhotoCollageCell cell;

        // make sure all cells have a media item in this PhotoCollage
        for (int i = 0, count = this.layout.getCellCount(); i < count; i++) {
            cell = this.layout.getCell(i);

            if (cell.mediaItem != null) {
                // A cell whose item is not in this collage, compared by global persistent ID,
                // loses the item and is reset to focus (0,0) and zoom 1.
                if (findItemByPersistentID(cell.mediaItem.getGlobalPersistentID()) == null) {
                    cell.mediaItem = null;

                    // reset the panning values
                    cell.focusX = cell.focusY = 0;
                    cell.zoom = 1;
                }
            }
        }

        refreshLayout();
    }

    // clears the stored layout so it is serialized again on save and updates the scene count
    public void refreshLayout() {
        setValueForBlobProperty(THEME_PROPERTY, null);
        // Reads the layout field directly, so the layout must already be set or loaded through
        // getLayout.
        setSceneCount(layout.getCellCount());
    }

    // searches for a media item by its persistent ID
    @Nullable
    public MediaItem findItemByPersistentID(@NonNull String persistentID) {
        // Linear scan that returns the first match, so items with duplicate IDs resolve to the
        // earliest one.
        for (MediaItem item : getItems()) {
            if (item.getGlobalPersistentID().equals(persistentID)) {
                return item;
            }
        }

        return null;
    }

    // computes the MD5 hash of the serialized layout
    public String computeLayoutHash() {
        String hash = "";

        byte[] data;

        try {
            // Arguments are evaluated left to right, so getLayout runs before the decor field is
            // read and any overlays it decodes are included. A still-null decor is written as an
            // empty overlay list.
            data = serializeLayout(getLayout(), decor);
        } catch (IOException e) {
            e.printStackTrace();
            data = null;
        }

        if (data != null) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                messageDigest.update(data);
                // MD5 gives 16 bytes, which URL-safe Base64 without line wrapping encodes as 24
                // characters ending in "==" padding.
                hash = Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP | Base64.URL_SAFE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return hash;
    }

    /**
     * Cap on the number of distinct items in a default layout.
     */
    private static final int MAX_CELL_COUNT = 9;

    @NonNull
    private static PhotoCollageLayout buildDefaultLayout(@NonNull List<MediaItem> items) {
        List<MediaItem> itemList = new ArrayList<>(MAX_CELL_COUNT);

        for (MediaItem item : items) {
            // contains uses equals, so a repeated item counts once. For example, 12 items with 2
            // repeats still yield at most 9 distinct items.
            if (!itemList.contains(item)) {
                itemList.add(item);
            }

            if (itemList.size() >= MAX_CELL_COUNT) {
                break;
            }
        }

        return PhotoCollageTemplates.getInstance().createLayout(itemList);
    }

    @NonNull
    private PhotoCollageLayout buildTemplateLayout() {
        // Placeholder with no media: it takes aspect ratio, name, border and spacing from the
        // first template of getTemplates(1).
        PhotoCollageTemplate template = PhotoCollageTemplates.getInstance().getTemplates(1).get(0);

        PhotoCollageLayout layout = new PhotoCollageLayout(1, template.getAspectRatio());
        layout.setName(template.getName());
        layout.setBorder(template.getBorder());
        layout.setSpacing(template.getSpacing());

        return layout;
    }

    @NonNull
    private PhotoCollageLayout deserializeLayout(@NonNull byte[] data)
            throws IOException, ClassNotFoundException {
        ObjectInputStream in = null;

        try {
            in = new ObjectInputStream(new ByteArrayInputStream(data));

            // The leading int picks the reader. The versions differ only in field order: v1 is
            // item order then layout, v2 is layout then item order, v3 is overlays, layout, then
            // item order.
            int version = in.readInt();

            switch (version) {
            case 1:
                return readLayoutV1(in);
            case 2:
                return readLayoutV2(in);
            case 3:
                return readLayoutV3(in);
            default:
                // getLayout catches this, logs it and treats the data as corrupt.
                throw new IOException("unknown collage version: " + version);
            }
        } finally {
            if (in != null) {
                try {
                    // The stream reads only a byte array, so a failure on close loses nothing.
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    private PhotoCollageLayout readLayoutV1(@NonNull ObjectInputStream in)
            throws IOException {
        // read in the item order
        int count = in.readInt();
        String[] itemPersistentIDs = new String[count];

        for (int i = 0; i < count; i++) {
            // Each entry carries its own cell index, so entries may arrive in any order and a slot
            // with no entry stays null. An index outside 0..count-1 throws, and getLayout treats
            // that as corrupt data.
            itemPersistentIDs[in.readInt()] = in.readUTF();
        }

        // read in the layout
        PhotoCollageLayout helper = new PhotoCollageLayout(in);

        return restoreItems(helper, itemPersistentIDs);
    }

    private PhotoCollageLayout readLayoutV2(@NonNull ObjectInputStream in)
            throws IOException {
        // read in the layout
        PhotoCollageLayout helper = new PhotoCollageLayout(in);

        // read in the item order
        int count = in.readInt();
        String[] itemPersistentIDs = new String[count];

        for (int i = 0; i < count; i++) {
            itemPersistentIDs[in.readInt()] = in.readUTF();
        }

        return restoreItems(helper, itemPersistentIDs);
    }

    private PhotoCollageLayout readLayoutV3(@NonNull ObjectInputStream in)
            throws IOException {
        // read in the layout decor
        decor = new PhotoCollageOverlayList(in);

        // read in the layout
        PhotoCollageLayout helper = new PhotoCollageLayout(in);

        // read in the item order
        int count = in.readInt();
        String[] itemPersistentIDs = new String[count];

        for (int i = 0; i < count; i++) {
            itemPersistentIDs[in.readInt()] = in.readUTF();
        }

        return restoreItems(helper, itemPersistentIDs);
    }

    private PhotoCollageLayout restoreItems(@NonNull PhotoCollageLayout layout,
            @NonNull String[] itemPersistentIDs) {
        MediaItem items;
        List<MediaItem> allItems = getItems();

        // first, find the cached items not already part of the collage in order to restore
        // missing items from a previous layout
        Map<String, MediaItem> cachedItems = new HashMap<>(allItems.size());

        for (MediaItem item : allItems) {
            cachedItems.put(item.getGlobalPersistentID(), item);
        }

        for (int i = 0; i < itemPersistentIDs.length; i++) {
            cachedItems.remove(itemPersistentIDs[i]);
        }

        // restore the missing items by matching item order
        boolean restoreLayout = false;

        for (int i = 0; i < itemPersistentIDs.length; i++) {
            items = findItemByPersistentID(itemPersistentIDs[i]);

            if (items == null) {
                if (cachedItems.isEmpty()) {
                    // the layout is corrupt or missing items, build a new layout
                    restoreLayout = true;
                    break;
                }

                // pick a cached item
                items = cachedItems.values().iterator().next();
                cachedItems.remove(items.getGlobalPersistentID());
            }

            // Fills cell i directly, so the decoded layout must have at least as many cells as
            // stored IDs.
            layout.getCell(i).mediaItem = items;
        }

        // A one-ID layout whose item is missing is returned as read.
        if (restoreLayout && (itemPersistentIDs.length > 1)) {
            List<MediaItem> itemList = new ArrayList<>(itemPersistentIDs.length);

            for (int i = 0; i < itemPersistentIDs.length; i++) {
                items = findItemByPersistentID(itemPersistentIDs[i]);

                if (items != null) {
                    itemList.add(items);
                }
            }

            // Empty only when none of the stored IDs match a current item.
            if (itemList.isEmpty()) {
                // no items, build a template layout as a placeholder
                layout = buildTemplateLayout();
            } else {
                // build a new layout from the items that were found
                layout = PhotoCollageTemplates.getInstance().createLayout(itemList);
            }
        }

        return layout;
    }

    @NonNull
    private byte[] serializeLayout(@NonNull PhotoCollageLayout layout,
            @Nullable PhotoCollageOverlayList decor) throws IOException {
        ObjectOutputStream out = null;
        ByteArrayOutputStream bos;

        try {
            bos = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bos);

            // version number
            int version = 3;
            // Always version 3, so older blobs are upgraded whenever the layout is serialized
            // again.
            out.writeInt(version);

            // write the overlays
            (decor != null ? decor : new PhotoCollageOverlayList()).writeOverlays(out);

            // write the layout
            layout.writeTo(out);

            int cellCount = layout.getCellCount();

            // write the item order
            out.writeInt(cellCount);

            for (int i = 0; i < cellCount; i++) {
                MediaItem item = layout.getCell(i).mediaItem;
                // Empty cells store an empty ID, which is looked up like any other ID on load, so
                // an empty cell can receive a spare item.
                String persistentID = (item != null) ? item.getGlobalPersistentID() : "";

                out.writeInt(i);
                out.writeUTF(persistentID);
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        // Read after close, because closing flushes the ObjectOutputStream's buffered block data
        // into bos.
        return bos.toByteArray();
    }

    @Override
    public void prepareForSave() {
        super.prepareForSave();

        // The owner is reset to the subscriber ID on every save.
        setOwnerID(AppConfig.getSubscriberId());

        // A collage whose layout was never loaded keeps its existing blob untouched.
        if (layout != null) {
            byte[] blob = getValueForBlobProperty(THEME_PROPERTY);

            // A non-empty blob means nothing changed since load or the last save, so serialization
            // is skipped.
            if ((blob == null) || (blob.length == 0)) {
                try {
                    blob = serializeLayout(layout, decor);
                    setValueForBlobProperty(THEME_PROPERTY, blob);
                } catch (Exception e) {
                    // The failure is logged and the save continues without a layout blob.
                    Logger.logErrorQuietly("RP-Collage", "unable to save layout", e);
                }
            }
        }
    }

    public void replaceVirtualItems() {
        // Clears and refills the list from getItems() in the same order, putting each virtual
        // item's castable version in its place, or else its remote-only version.
        List<MediaItem> items = getItems();

        List<MediaItem> items_temp = new ArrayList<>(items);
        items.clear();
        for (MediaItem item : items_temp) {
            if (item.isVirtual()) {
                VirtualMediaItem vmi = (VirtualMediaItem) item;

                MediaItem castable_item = vmi.castableOrNull();
                if (castable_item != null)
                {
                    // use the castable version of this media item
                    items.add(castable_item);
                }
                else
                {
                    // otherwise fall back to the remote-only version
                    items.add(vmi.remoteOnlyOrNull());
                }
            }
            else
            {
                items.add(item);
            }
        }
    }


}

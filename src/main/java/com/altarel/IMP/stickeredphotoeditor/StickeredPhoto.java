/*
 * Holds one media item together with an editable sticker layout (StickeredPhotoState) and its
 * overlays, and keeps both as a versioned, serialized blob in the THEME property. The layout is
 * loaded lazily: getState and getOverlays decode the blob on first use, and fall back to a default
 * state built from the first item. prepareForSave writes the blob only when the property is empty,
 * so a stored layout is replaced only after the property has been cleared. The blob holds a
 * version int, the overlays, the state, an entry count, then index/id pairs, and readState must
 * read them back in the same order.
 */
package com.altarel.IMP.stickeredphotoeditor;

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
import com.altarel.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class StickeredPhoto extends Story {

    /**
     * The group theme property is reused as the storage slot for the serialized layout.
     */
    public static final MediaProperty THEME = RealTimesGroup.PROPERTY_THEME;

    /**
     * Null until getState decodes or builds it; the constructors store a copy of the state passed
     * in, not the same instance.
     */
    private StickeredPhotoState state;
    /**
     * Stays null for instances built from properties until readState or getOverlays fills it.
     */
    private OverlayCollection overlays;

    public StickeredPhoto(@NonNull final MediaItem mediaItem) {
        // Default state from the single item, ad-hoc subtype, no layout flags.
        this(mediaItem, createDefaultState(Arrays.asList(mediaItem)), SUBTYPE_ADHOC, 0);
    }

    protected StickeredPhoto(final MediaItem mediaItem,
                             final StickeredPhotoState initialState,
                             final int subType,
                             final int layoutFlags) {
        super(null, null, false);

        // Only these two subtypes are accepted, and the check runs before any property is set.
        if (subType != SUBTYPE_SUGGESTED_0 && subType != SUBTYPE_ADHOC) {
            throw new IllegalArgumentException();
        }

        setGroupType(TYPE_STICKERED_PHOTO);
        setGroupSubtype(subType);

        addMediaItem(mediaItem);
        this.state = new StickeredPhotoState(initialState);
        // Clears the stored blob and sets the scene count to 1, so the new state lives only in
        // memory until prepareForSave serializes it.
        resetScenes();

        overlays = new OverlayCollection();
        clearLayoutProperty();

        final Date now = new Date();
        setReleaseDate(now);
        setLastModificationDate(now);
        setDeviceID(DeviceManager.getInstance().findFirstWithFlags(1).getKey());

        setFlags(layoutFlags);

        String tempId;
        switch (subType) {
            case SUBTYPE_SUGGESTED_0:
                // The trip flag in layoutFlags chooses the trip prefix over the event prefix.
                final boolean isTrip = ((layoutFlags & FLAGS_GROUP_TRIP) != 0);
                // Suggested ids come from the group start date, so two suggestions of the same
                // kind with the same start date get the same id; ad-hoc ids use the current
                // milliseconds instead.
                final long startDate = getGroupStartDateNumber(this);
                tempId = (isTrip ? "stickp://trip/" : "stickp://event/") + startDate;
                break;
            case SUBTYPE_ADHOC:
                tempId = "stickp://adhoc/" + System.currentTimeMillis();
                break;
            default:
                throw new AssertionError();
        }

        // The temporary id serves as both the local and the global persistent id, and both are set
        // before the artwork URL is built from this object.
        setPersistentID(tempId);
        setGlobalPersistentID(tempId);
        setArtworkURL(ImageManager.storyUrl(this, now.getTime()));
    }

    public StickeredPhoto(@NonNull final StickeredPhoto other) {
        // Copies items and properties, then copies the state and overlays through the other
        // photo's getters, which may first decode its stored blob.
        super(other.getItems(), other.getAllProperties(), true);

        setGroupType(TYPE_STICKERED_PHOTO);
        setGroupSubtype(other.getGroupSubtype());
        state = new StickeredPhotoState(other.getState());
        overlays = new OverlayCollection(other.getOverlays());
    }

    public StickeredPhoto(PropertyMap propertyMap, boolean isTransient) {
        // State and overlays stay null here and are decoded lazily from THEME; the group type is
        // not set on this path.
        super(null, propertyMap, isTransient);
    }

    public StickeredPhoto(long persistentId, boolean isTransient, @Nullable PropertyMap propertyMap,
                          @NonNull PropertySet propertySet) {
        super(persistentId,isTransient, propertyMap, propertySet);

        setGroupType(TYPE_STICKERED_PHOTO);
    }

    @NonNull
    private static StickeredPhotoState createDefaultState(@NonNull List<MediaItem> items) {
        final StickeredPhotoState state = new StickeredPhotoState(1.f);

        final OverlayState overlayState = state.getOverlayState();

        // Throws IndexOutOfBoundsException on an empty list; the overlay gets the first item with
        // zero bounds.
        overlayState.mediaItem = items.get(0);
        overlayState.setBounds(0,0,0,0);

        return state;
    }

    @NonNull
    public OverlayCollection getOverlays() {
        // getState is called only when both are null, because readState fills overlays as a side
        // effect; if the state is already cached, overlays are not reloaded.
        if (overlays == null && state == null) {
            // loading the stored layout also restores the overlays
            getState();
        }
        if (overlays == null) {
            overlays = new OverlayCollection();
        }
        return overlays;
    }

    public void clearLayoutProperty() {
        setValueForBlobProperty(THEME, null);
    }

    @NonNull
    public StickeredPhotoState getState() {
        if (state == null) {
            byte[] serializedState = getValueForBlobProperty(THEME);

            if (serializedState != null) {
                try {
                    state = deserializeState(serializedState);
                } catch (final Exception e) {
                    // A blob that fails to decode is logged and cleared, so the default state
                    // built below is written on the next save.
                    Logger.logErrorQuietly("RP-Collage", "corrupted layout", e);
                    setValueForBlobProperty(THEME, null);
                }
            }
        }

        if (state == null) {
            state = createDefaultState(getItems());
        }

        return state;
    }

    public void resetScenes() {
        final byte[] serializedState = null;

        setValueForBlobProperty(THEME, serializedState);
        setSceneCount(1);
    }

    @Nullable
    public MediaItem findItemByGlobalId(@NonNull String globalID) {
        // Linear scan; the first item whose global id matches wins.
        for (final MediaItem item : getItems()) {
            if (item.getGlobalPersistentID().equals(globalID)) {
                return item;
            }
        }

        return null;
    }

    @NonNull
    private StickeredPhotoState createEmptyState() {
        return new StickeredPhotoState(1.f);
    }

    @NonNull
    private StickeredPhotoState deserializeState(@NonNull byte[] serializedState) throws IOException, ClassNotFoundException {
        ObjectInputStream input = null;

        try {
            input = new ObjectInputStream(new ByteArrayInputStream(serializedState));
            final int version = input.readInt();

            // Must match the version tag written by serializeState.
            if (version != 1) {
                throw new IOException("unknown photo stickered: " + version);
            }

            return readState(input);
        } finally {
            if (input != null) {
                try {
                    // A failure while closing is ignored so it doesn't hide the result or the
                    // original exception.
                    input.close();
                } catch (IOException ignored) {}
            }
        }
    }

    private StickeredPhotoState readState(@NonNull ObjectInputStream input) throws IOException {
        // Overlays are read before the state, mirroring serializeState; this.overlays is replaced
        // even if a later read fails.
        this.overlays = new OverlayCollection(input);
        final StickeredPhotoState state = new StickeredPhotoState(input);

        final int layoutItemCount = input.readInt();
        final String[] itemIds = new String[layoutItemCount];

        for (int i = 0; i < layoutItemCount; i += 1) {
            final int layoutIndex = input.readInt();
            // A stored index outside 0..count-1 throws ArrayIndexOutOfBoundsException, which
            // getState treats as a corrupted layout; slots never written stay null.
            itemIds[layoutIndex] = input.readUTF();
        }

        return resolveItems(state, itemIds);
    }

    private StickeredPhotoState resolveItems(@NonNull StickeredPhotoState state, @NonNull String[] itemIds) {
        final List<MediaItem> items = getItems();

        // Maps each current item by global id, then removes the referenced ids so that only spare
        // items remain.
        final HashMap<String, MediaItem> map = new HashMap<>(items.size());

        for (final MediaItem item : items) {
            map.put(item.getGlobalPersistentID(), item);
        }

        // keep only the items that are not referenced by the stored layout
        for (final String itemId : itemIds) {
            map.remove(itemId);
        }

        // resolve the stored item ids, substituting unreferenced items for missing ones
        boolean failed = false;

        for (int i = 0; i < itemIds.length; i += 1) {
            final String itemId = itemIds[i];
            // A missing id is replaced by an arbitrary spare item in HashMap order. Every pass
            // writes the same overlay slot, so the last id decides: with ids ["a","x"] and items a
            // and b, x is missing, b is used, and the overlay ends with b.
            MediaItem item = findItemByGlobalId(itemId);

            if (item == null) {
                if (map.isEmpty()) {
                    failed = true;
                    break;
                }

                item = map.values().iterator().next();
                map.remove(item.getGlobalPersistentID());
            }

            state.getOverlayState().mediaItem = item;
        }

        // items could not be resolved: fall back to a fresh state
        if (failed && itemIds.length > 1) {
            final ArrayList<MediaItem> sceneItems = new ArrayList<>(itemIds.length);

            for (String itemId : itemIds) {
                final MediaItem item = findItemByGlobalId(itemId);

                if (item != null) {
                    sceneItems.add(item);
                }
            }

            // If none of the stored ids match, the state is empty; otherwise a default state is
            // built from the current items, using their first item.
            if (sceneItems.isEmpty()) {
                state = createEmptyState();
            } else {
                state = createDefaultState(items);
            }
        }

        return state;
    }


    @NonNull
    private byte[] serializeState(@NonNull StickeredPhotoState state, @Nullable OverlayCollection overlays) throws IOException {
        ObjectOutputStream output = null;

        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            output = new ObjectOutputStream(baos);

            // Version tag that deserializeState checks.
            output.writeInt(1);

            (overlays != null ? overlays : new OverlayCollection()).writeTo(output);
            state.writeTo(output);

            // Always one layout entry: index 0 with the overlay item's global id, or an empty id
            // when the overlay has no item.
            output.writeInt(1);

            for (int i = 0; i < 1; i += 1) {
                final MediaItem mediaItem = state.getOverlayState().mediaItem;
                final String mediaItemGlobalPersistentId = mediaItem != null ? mediaItem.getGlobalPersistentID() : "";

                output.writeInt(i);
                output.writeUTF(mediaItemGlobalPersistentId);
            }

            // Closing flushes the object stream's buffer so the byte array holds the complete
            // blob.
            output.close();
            return baos.toByteArray();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {}
            }
        }
    }

    @Override
    public void prepareForSave() {
        // The owner is set on every save, even when the layout is left alone.
        setOwnerID(AppConfig.getSubscriberId());

        // Serializes only when a state was loaded or built, and only into an empty property, so an
        // existing blob is never overwritten here.
        if (state != null) {
            final byte[] layout = getValueForBlobProperty(THEME);
            if (layout == null || layout.length == 0) {
                try {
                    final byte[] serializedState = serializeState(state, overlays);
                    setValueForBlobProperty(THEME, serializedState);
                } catch (final Exception e) {
                    Logger.logErrorQuietly("RP-Collage", "unable to save layout", e);
                }
            }
        }
    }

    public MediaItem getPrimaryItem() {
        // Throws when the photo has no items.
        return getItems().get(0);
    }


    @Override
    public final boolean isPlayable() {
        return true;
    }

    @Override
    public final boolean isStickeredPhoto() {
        return true;
    }

}

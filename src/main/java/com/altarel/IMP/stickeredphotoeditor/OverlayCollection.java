/*
 * Holds an ordered list of photo overlays and reads or writes it as a count followed by, for each
 * overlay, its type string and then that overlay's own fields. The stream constructor and writeTo
 * must agree on this layout, because on reading the type string is what picks the concrete class.
 */
package com.altarel.IMP.stickeredphotoeditor;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public final class OverlayCollection {
    private List<StickeredPhotoOverlay> overlays;

    public OverlayCollection() {
        this.overlays = new ArrayList<>();
    }

    /**
     * Builds a new list that holds the same overlay objects as the given collection. Adding to or
     * removing from either list leaves the other unchanged, but edits to a shared overlay show in
     * both.
     */
    public OverlayCollection(@NonNull OverlayCollection collection) {
        List<StickeredPhotoOverlay> overlays = collection.getOverlays();
        final int count = overlays.size();
        this.overlays = new ArrayList<>(count);

        for (StickeredPhotoOverlay overlay : overlays) {
            this.overlays.add(overlay);
        }
    }

    OverlayCollection(@NonNull ObjectInput in) throws IOException {
        final int count = in.readInt();

        overlays = new ArrayList<>(count);

        for (int i = 0; i < count; i++) {
            // A type string that fromString can't resolve fails with IOException; a resolved type
            // with no case here hits the AssertionError.
            StickeredPhotoOverlay.Type type = StickeredPhotoOverlay.Type.fromString(in.readUTF());

            if (type != null) {
                switch (type) {
                    case STICKER:
                        overlays.add(new StickerOverlay(in));
                        break;

                    default:
                        throw new AssertionError();
                }
            } else {
                throw new IOException("Unknown overlay type");
            }
        }
    }

    public List<StickeredPhotoOverlay> getOverlays() {
        return overlays;
    }

    @SuppressWarnings("SuspiciousNameCombination")
    void writeTo(@NonNull ObjectOutput out) throws IOException {
        final int count = overlays.size();

        out.writeInt(count);

        for (int i = 0; i < count; i++) {
            StickeredPhotoOverlay overlay = overlays.get(i);

            out.writeUTF(overlay.getType().toString());
            overlay.writeTo(out);
        }
    }
}

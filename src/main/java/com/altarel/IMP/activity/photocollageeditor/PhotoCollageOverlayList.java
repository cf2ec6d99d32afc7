package com.altarel.IMP.activity.photocollageeditor;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of overlays.
 */
public final class PhotoCollageOverlayList
{
    private List<PhotoCollageOverlay> overlays;

    /**
     * Base constructor
     */
    public PhotoCollageOverlayList()
    {
        overlays = new ArrayList<>();
    }

    /**
     * Base constructor
     *
     * @param overlays The list of overlays.
     */
    public PhotoCollageOverlayList(@NonNull List<PhotoCollageOverlay> overlays)
    {
        this.overlays = new ArrayList<>(overlays);
    }

    /**
     * Copy constructor
     *
     * @param source The other overlay list.
     */
    public PhotoCollageOverlayList(@NonNull PhotoCollageOverlayList source)
    {
        // Copies the list but shares the overlay objects with the source.
        List<PhotoCollageOverlay> otherOverlays = source.getOverlays();
        int count = otherOverlays.size();

        overlays = new ArrayList<>(count);

        for (PhotoCollageOverlay overlay : otherOverlays)
            overlays.add(overlay);
    }

    /**
     * Returns the list of overlays.
     */
    public List<PhotoCollageOverlay> getOverlays()
    {
        return overlays;
    }

    /**
     * Add an overlay at the front of the list.
     *
     * @param overlay The overlay.
     */
    public void addOverlay(@NonNull PhotoCollageOverlay overlay)
    {
        // The end of the list is the front: PhotoCollageView draws overlays in list order, so
        // later ones cover earlier ones.
        overlays.add(overlay);
    }

    /**
     * Removes an overlay from the list.
     *
     * @param overlay The overlay.
     */
    public void removeOverlay(@NonNull PhotoCollageOverlay overlay)
    {
        overlays.remove(overlay);
    }

    /**
     * Moves an overlay to the front of the list, above all other overlays.
     *
     * @param overlay The overlay.
     * @return {@code true} if the overlay was moved to the front of the list, {@code false} otherwise.
     */
    public boolean bringToFront(@NonNull PhotoCollageOverlay overlay)
    {
        // The list must not be empty, since get(-1) throws.
        int lastOrdinal = overlays.size() - 1;

        if (overlays.get(lastOrdinal) != overlay)
        {
            overlays.remove(overlay);
            overlays.add(overlay);
            return true;
        }

        return false;
    }

    // Serialization

    PhotoCollageOverlayList(@NonNull ObjectInput stream) throws IOException
    {
        // Reads the layout written by writeOverlays: a count, then for each overlay its type name
        // followed by the overlay's own data.
        int count = stream.readInt();

        overlays = new ArrayList<>(count);

        for (int i = 0; i < count; i++)
        {
            String typeName = stream.readUTF();
            // fromName must map back the text that writeOverlays writes with toString.
            PhotoCollageOverlay.Type type = PhotoCollageOverlay.Type.fromName(typeName);

            if (type == null)
                throw new IOException("Unknown overlay type");

            switch (type)
            {
                case STICKER:
                {
                    StickerOverlay overlay = new StickerOverlay(stream);

                    overlays.add(overlay);
                    break;
                }

                default:
                    throw new AssertionError();
            }
        }
    }

    void writeOverlays(@NonNull ObjectOutput stream) throws IOException
    {
        int count = overlays.size();

        stream.writeInt(count);

        for (int i = 0; i < count; i++)
        {
            PhotoCollageOverlay overlay = overlays.get(i);
            // The type name is written before the overlay data so that the reader can pick the
            // class to construct.
            String typeName = overlay.getType().toString();

            stream.writeUTF(typeName);
            overlay.writeTo(stream);
        }
    }
}

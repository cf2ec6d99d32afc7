/*
 * An overlay that shows a named sticker, written to a stream as the base overlay fields followed
 * by the sticker name.
 */
package com.altarel.IMP.stickeredphotoeditor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.IMP.activity.photocollageeditor.StickerRepository;
import com.altarel.realtimes.Sticker;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class StickerOverlay extends StickeredPhotoOverlay {
    private Sticker sticker;
    private String stickerName;

    StickerOverlay(@NonNull ObjectInput in) throws IOException {
        super(in);

        stickerName = in.readUTF();
        // The lookup may find nothing; the name is kept so writeTo can still write it, which lets
        // an unknown sticker survive a save and reload.
        sticker = StickerRepository.findSticker(stickerName);
    }

    @Nullable
    public Sticker getSticker() {
        return sticker;
    }

    @Override
    public StickeredPhotoOverlay.Type getType() {
        return Type.STICKER;
    }

    @Override
    void writeTo(@NonNull ObjectOutput out) throws IOException {
        super.writeTo(out);

        out.writeUTF(sticker != null ? sticker.getName() : stickerName);
    }
}

/*
 * Wraps a MediaType so it is serialized by name rather than as an enum object. writeObject writes
 * a version int of 1 and then the type name as a nullable string. readObject reads that int
 * without checking it and maps the name back through parseType.
 */
package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.internal.SerialUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MediaTypeProxy implements Serializable {
    private static final long serialVersionUID = 1L;

    private MediaType mValue;

    public MediaTypeProxy(MediaType value) {
        mValue = value;
    }

    public MediaType getValue() {
        return mValue;
    }

    /**
     * Returns "PHOTO" or "VIDEO" for those constants. A null value, or any other constant, yields
     * null, which writeValue then stores as a null string.
     */
    public String getTypeName() {
        String result = null;
        if (mValue == null) {
            return result;
        }
        switch (mValue) {
        case PHOTO:
            result = "PHOTO";
            break;
        case VIDEO:
            result = "VIDEO";
            break;
        }
        return result;
    }

    /**
     * Any name other than "VIDEO" maps to PHOTO. The name must not be null, and readValue ensures
     * this by checking before the call.
     */
    static MediaType parseType(String name) {
        if (name.equals("VIDEO")) {
            return MediaType.VIDEO;
        }
        return MediaType.PHOTO;
    }

    private void readObject(ObjectInputStream is) throws IOException,
            ClassNotFoundException {
        @SuppressWarnings("unused")
        int version = is.readInt();
        readValue(is);
    }

    private void readValue(ObjectInputStream is) throws IOException,
            ClassNotFoundException {
        String name = SerialUtils.readNullableString(is);
        mValue = name == null ? null : parseType(name);
    }

    private void writeObject(ObjectOutputStream os) throws IOException {
        int version = 1;
        os.writeInt(version);
        writeValue(os);
    }

    private void writeValue(ObjectOutputStream os) throws IOException {
        SerialUtils.writeNullableString(os, getTypeName());
    }
}

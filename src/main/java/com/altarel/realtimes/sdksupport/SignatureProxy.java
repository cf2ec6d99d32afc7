/*
 * Serializes a byte array as a version int of 1 followed by the bytes, using the nullable byte
 * helpers in SerialUtils so a null array is allowed.
 */
package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.internal.SerialUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SignatureProxy implements Serializable {
    private static final long serialVersionUID = 1L;

    private byte[] mBytes;

    /**
     * Keeps the caller's array itself, and getBytes returns that same reference, so later changes
     * to the array are seen here.
     */
    public SignatureProxy(byte[] bytes) {
        mBytes = bytes;
    }

    public byte[] getBytes() {
        return mBytes;
    }

    private void readObject(ObjectInputStream is) throws IOException,
            ClassNotFoundException {
        // Read only to move past the version.
        @SuppressWarnings("unused")
        int version = is.readInt();
        readBytes(is);
    }

    private void readBytes(ObjectInputStream is) throws IOException,
            ClassNotFoundException {
        mBytes = SerialUtils.readNullableBytes(is);
    }

    private void writeObject(ObjectOutputStream os) throws IOException {
        int version = 1;
        os.writeInt(version);
        writeBytes(os);
    }

    private void writeBytes(ObjectOutputStream os) throws IOException {
        SerialUtils.writeNullableBytes(os, mBytes);
    }
}

/*
 * Carries a list of media item proxies through Java serialization by writing version 1 and then
 * the whole list as one object.
 */
package com.altarel.realtimes.sdksupport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class PhotoCollageProxy implements Serializable {
    private static final long serialVersionUID = 1L;

    List<MediaItemProxy> mItems;

    public PhotoCollageProxy(List<MediaItemProxy> items) {
        mItems = items;
    }

    public List<MediaItemProxy> getItems() {
        return mItems;
    }

    private void readObject(ObjectInputStream is) throws IOException,
            ClassNotFoundException {
        // Only version 1 is accepted; any other value throws UnsupportedClassVersionError before
        // the list is read.
        int version = is.readInt();
        if (version == 1) {
            readItems(is);
        } else {
            throw new UnsupportedClassVersionError();
        }
    }

    private void readItems(ObjectInputStream is) throws IOException,
            ClassNotFoundException {
        // The cast is unchecked, so element types are only checked when the items are later used
        // as MediaItemProxy.
        mItems = (List<MediaItemProxy>) is.readObject();
    }

    private void writeObject(ObjectOutputStream os) throws IOException {
        int version = 1;
        os.writeInt(version);
        writeItems(os);
    }

    private void writeItems(ObjectOutputStream os) throws IOException {
        os.writeObject(mItems);
    }
}

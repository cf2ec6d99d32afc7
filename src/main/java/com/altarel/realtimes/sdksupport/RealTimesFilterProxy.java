/*
 * Wraps a RealTimesFilter so it is serialized as its constant name rather than as an enum object.
 * writeObject writes version 1 and then the name from getName as a nullable string. readObject
 * skips the version int without checking it, and parseFilter turns the name back into a constant.
 * Because the stream stores names, reordering the enum's constants leaves existing data readable,
 * but a renamed constant no longer matches.
 */
package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.internal.SerialUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class RealTimesFilterProxy implements Serializable {
    private static final long serialVersionUID = 1L;

    private RealTimesFilter mValue;

    public RealTimesFilterProxy(RealTimesFilter value) {
        mValue = value;
    }

    public RealTimesFilter getValue() {
        return mValue;
    }

    /**
     * Uses toString, which gives the constant name here because no constant overrides it. For
     * example, SEPIA is written as "SEPIA" and parseFilter maps it back.
     */
    public String getName() {
        if (mValue == null) {
            return null;
        }
        return mValue.toString();
    }

    /**
     * A null name stays null, so a null value round-trips. An unrecognized name, such as one no
     * longer in the enum, falls back to ORIGINAL instead of failing.
     */
    static RealTimesFilter parseFilter(String name) {
        if (name == null) {
            return null;
        }
        if (name.equals("AVANTGARDE")) {
            return RealTimesFilter.AVANTGARDE;
        }
        if (name.equals("AZURE")) {
            return RealTimesFilter.AZURE;
        }
        if (name.equals("BLACK_AND_WHITE")) {
            return RealTimesFilter.BLACK_AND_WHITE;
        }
        if (name.equals("NIGHT_FALL")) {
            return RealTimesFilter.NIGHT_FALL;
        }
        if (name.equals("POSTER")) {
            return RealTimesFilter.POSTER;
        }
        if (name.equals("SEPIA")) {
            return RealTimesFilter.SEPIA;
        }
        if (name.equals("SURREAL")) {
            return RealTimesFilter.SURREAL;
        }
        if (name.equals("VIBRANT")) {
            return RealTimesFilter.VIBRANT;
        }
        return RealTimesFilter.ORIGINAL;
    }

    private void readObject(ObjectInputStream is) throws IOException,
            ClassNotFoundException {
        // The version is read only to move the stream past it to the name.
        @SuppressWarnings("unused")
        int version = is.readInt();
        readValue(is);
    }

    private void readValue(ObjectInputStream is) throws IOException,
            ClassNotFoundException {
        mValue = parseFilter(SerialUtils.readNullableString(is));
    }

    private void writeObject(ObjectOutputStream os) throws IOException {
        int version = 1;
        os.writeInt(version);
        writeValue(os);
    }

    private void writeValue(ObjectOutputStream os) throws IOException {
        SerialUtils.writeNullableString(os, getName());
    }

    /**
     * Available filter types.
     */
    public enum RealTimesFilter {
        /**
         * No filter.
         */
        ORIGINAL,
        /**
         * Sepia filter.
         */
        SEPIA,
        /**
         * Surreal filter.
         */
        SURREAL,
        /**
         * Black and white filter.
         */
        BLACK_AND_WHITE,
        /**
         * Night fall filter.
         */
        NIGHT_FALL,
        /**
         * Vibrant filter.
         */
        VIBRANT,
        /**
         * Poster filter.
         */
        POSTER,
        /**
         * Avantgarde filter.
         */
        AVANTGARDE,
        /**
         * Azure filter.
         */
        AZURE,
    }

}

/*
 * Wraps a RealTimesTransition so it is serialized as its constant name. writeObject writes version
 * 1 followed by getName as a nullable string. readObject reads and ignores the version int, then
 * parseTransition turns the name back into a constant. Because names rather than ordinals are
 * stored, the order of enum constants can change without affecting saved data, while a renamed
 * constant no longer matches.
 */
package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.internal.SerialUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class RealTimesTransitionProxy implements Serializable {
    private static final long serialVersionUID = 1L;

    private RealTimesTransition mValue;

    public RealTimesTransitionProxy(RealTimesTransition value) {
        mValue = value;
    }

    public RealTimesTransition getValue() {
        return mValue;
    }

    /**
     * Relies on toString returning the constant name, which holds because no constant overrides
     * it; for example, BAR_SWIPE is written as "BAR_SWIPE".
     */
    public String getName() {
        if (mValue == null) {
            return null;
        }
        return mValue.toString();
    }

    /**
     * A null name yields null and any unmatched name yields PASS_THROUGH. PASS_THROUGH is the only
     * constant without its own check here, so "PASS_THROUGH" round-trips through the fallback.
     */
    static RealTimesTransition parseTransition(String name) {
        if (name == null) {
            return null;
        }
        if (name.equals("ALPHA_FADE_IN")) {
            return RealTimesTransition.ALPHA_FADE_IN;
        }
        if (name.equals("ALPHA_FADE_OUT")) {
            return RealTimesTransition.ALPHA_FADE_OUT;
        }
        if (name.equals("CUT")) {
            return RealTimesTransition.CUT;
        }
        if (name.equals("BLEND")) {
            return RealTimesTransition.BLEND;
        }
        if (name.equals("SWIPE")) {
            return RealTimesTransition.SWIPE;
        }
        if (name.equals("BAR_SWIPE")) {
            return RealTimesTransition.BAR_SWIPE;
        }
        if (name.equals("SQUARES")) {
            return RealTimesTransition.SQUARES;
        }
        if (name.equals("FLASH")) {
            return RealTimesTransition.FLASH;
        }
        if (name.equals("ACTION")) {
            return RealTimesTransition.ACTION;
        }
        return RealTimesTransition.PASS_THROUGH;
    }

    private void readObject(ObjectInputStream is) throws IOException,
            ClassNotFoundException {
        // Read only to move past the version int; the write side only ever writes 1.
        @SuppressWarnings("unused")
        int version = is.readInt();
        readValue(is);
    }

    private void readValue(ObjectInputStream is) throws IOException,
            ClassNotFoundException {
        // A null from readNullableString passes through parseTransition unchanged.
        mValue = parseTransition(SerialUtils.readNullableString(is));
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
     * Available transition types.
     */
    public enum RealTimesTransition {
        /**
         * Alpha fade in.
         */
        ALPHA_FADE_IN,
        /**
         * Alpha fade out.
         */
        ALPHA_FADE_OUT,
        /**
         * pass through.
         */
        PASS_THROUGH,
        /**
         * cut.
         */
        CUT,
        /**
         * blend.
         */
        BLEND,
        /**
         * swipe.
         */
        SWIPE,
        /**
         * bar swipe.
         */
        BAR_SWIPE,
        /**
         * squares.
         */
        SQUARES,
        /**
         * flash.
         */
        FLASH,
        /**
         * action.
         */
        ACTION,
    }
}

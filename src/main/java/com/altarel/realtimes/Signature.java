package com.altarel.realtimes;

import android.util.Log;

import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.realtimes.internal.SerialUtils;
import com.altarel.realtimes.sdksupport.SignatureProxy;

import java.util.Arrays;

/**
 * Equality and hash depend only on the eight bytes. The dummy flag and the cached string are
 * ignored.
 */
public class Signature implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private byte[] mBytes;
    private String mCompactString;
    private boolean mIsDummySignature;

    /**
     * Creates a new instance of signature, using the given set of bytes
     * @param signature An exactly 8-byte array containing the signature
     */
    Signature(byte[] signature, boolean isDummy) {
        // The array is kept by reference, not copied.
        if (signature == null || signature.length != 8)
            throw new IllegalArgumentException();

        mBytes = signature;
        mIsDummySignature = isDummy;
    }

    /**
     * Creates a new instance of signature from the signature string representation.
     * 
     * @param signature A 12-character string with a compact representation of signature
     */
    public Signature(String signature) {

        // Eight bytes are 64 bits, which Base64 writes as 11 characters plus one padding
        // character, hence the fixed length of 12.
        if (signature == null || signature.length() != 12)
            throw new IllegalArgumentException("Empty or invalid input");

        mCompactString = signature;

        // try URL safe decoder first
        try {
            mBytes = SerialUtils.decodeUrlSafeBase64(signature);
        }
        catch (IllegalArgumentException ex) {
            // try legacy decoder
            mBytes = SerialUtils.decodeBase64(signature);
        }

        // If decoding gives other than 8 bytes, the array is truncated or zero-padded to 8 and the
        // compact string is re-encoded. The stored string may then differ from the input.
        normalize();
        mIsDummySignature = false;
    }

    /**
     * Creates a new instance of signature, using the given set of bytes
     * 
     * @param signature An exactly 8-byte array containing the signature
     */
    public Signature(byte[] signature) {
        this(signature, false);
    }

    //========================================================================================
    // Private helper methods
    //----------------------------------------------------------------------------------------

    private static int hammingDistance(byte[] sig1, byte[] sig2) {
        long b1=0, b2=0;

        //concatenate bytes into longs, first byte most significant
        for(int i=0; i<8;++i) {
            // Masking with 0xFF stops sign extension. Without it, byte -1 would become int -1 and,
            // after the shift, set every bit above its position.
            int bb1 = sig1[i]; bb1=bb1 & 0xFF;
            int bb2 = sig2[i]; bb2=bb2 & 0xFF;
            // Byte 0 lands in bits 56-63 and byte 7 in bits 0-7. Both arrays need at least 8
            // bytes.
            int x = (8*(8-1-i)); //from left to right
            b1 |= ((long)bb1 << x); b2 |= ((long)bb2 << x);
        }

        //xor 1 in each different bit
        final long result = b1 ^ b2;

        // Number of differing bits, from 0 to 64.
        return Long.bitCount(result);
    }

    //========================================================================================
    // Factory methods
    //----------------------------------------------------------------------------------------

    public static Signature fromProxy(SignatureProxy proxy) {
        // A null proxy gives null rather than throwing.
        if (proxy == null) {
            return null;
        }
        return new Signature(proxy.getBytes());
    }

    //========================================================================================
    // Objects internals
    //----------------------------------------------------------------------------------------

    private void normalize() {
        if (mBytes.length != 8) {
            mBytes = Arrays.copyOf(mBytes, 8);
            mCompactString = SerialUtils.encodeUrlSafeBase64(mBytes);
        }
    }

    /**
     * Returns a fairly compact version of this Signature in the form of a string
     * 
     * @return This Signature in the form of a string
     */
    public String getCompactString() {
        // Cached after the first call. The byte-array constructors leave it null, so it is
        // computed lazily.
        if (mCompactString == null) {
            mCompactString = SerialUtils.encodeUrlSafeBase64(mBytes);
        }

        return mCompactString;
    }

    /**
     * Determines whether two signatures are similar, using the hamming distance similarity metric
     *
     * @param signature The other signature to carry out the similarity test with
     * @param seconds The value the distance threshold is looked up for
     * @return True if the two signatures are similar, false otherwise
     */
    public boolean isSimilarTo(Signature signature, long seconds){

        //If the other signature is not of the correct type.... poor input, return false.
        if (!(signature instanceof Signature)) return false;

        //Test if one of the signatures is default or dummy. If so, they are not
        //considered similar.
        if (signature.mIsDummySignature || this.mIsDummySignature
                || isAllZero(this.mBytes) || isAllZero(signature.mBytes)){
            // A dummy or all-zero signature is never similar to anything, not even to an equal
            // signature.
            Log.d("RP-VideoCuration", "One of signatures is default or dummy!!!");
            return false;
        }

        // need to compute distance
        return ((float) hammingDistance(mBytes, signature.mBytes)) < distanceThreshold(seconds);
    }

    private boolean isAllZero(byte[] anArray) {
        for (int i = 0; i < anArray.length; i++) {
            if (anArray[i] != 0) return false;
        }
        return true;
    }

    /**
     * Finds the Hamming Distance threshold. Signatures whose distance is lower
     * than the threshold are similar
     *
     * @param seconds The value the threshold is looked up for
     * @return The number of bits difference allowed between signatures
     */
    private int distanceThreshold(long seconds) {
        // The threshold depends on seconds. The comparison in isSimilarTo is strict: a distance of
        // 10 against a threshold of 10 is not similar.
        return ConfigManager.getConfig().getSimilarityThreshold(seconds);
    }

    /*package*/ SignatureProxy toProxy() {
        return new SignatureProxy(mBytes);
    }

    //========================================================================================
    // Object overrides
    //----------------------------------------------------------------------------------------

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(mBytes);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Signature))
            return false;
        Signature other = (Signature) obj;
        if (!Arrays.equals(mBytes, other.mBytes))
            return false;
        return true;
    }

    /**
     * Returns the signature readable format
     */
    @Override
    public String toString() {
        if (mBytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : mBytes) {
            // Each byte becomes 8 zero-padded binary digits, e.g. 5 gives "00000101", so 8 bytes
            // yield 64 characters. The mask avoids a 32-digit string for negative bytes.
            sb.append(String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0'));
        }
        return sb.toString();
    }
}

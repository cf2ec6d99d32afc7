package com.altarel.realtimes.internal;

import android.util.Base64;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Collection of utility methods for serialization and Base64 encoding.
 */
public class SerialUtils
{
    /**
     * Special string used to represent null string.
     */
    private static String NULL_STRING = "112";

    //----------------------------------------------------------------------------------------
    // Serialization
    //----------------------------------------------------------------------------------------
    /**
     * Read string or null string token
     */
    public static String readNullableString(ObjectInputStream s) throws IOException
    {
        String str = s.readUTF();
        // A stored string equal to NULL_STRING reads back as null, so that text cannot round-trip.
        if (str != null && str.equals(NULL_STRING))
        {
            str = null;
        }

        return str;
    }

    /**
     * Write string or null string token
     */
    public static void writeNullableString(ObjectOutputStream s, String str) throws IOException
    {
        if (str == null)
        {
            // The token stands in for null because writeUTF cannot take null.
            s.writeUTF(NULL_STRING);
        }
        else
        {
            // writeUTF limits the encoded string to 65535 bytes and throws UTFDataFormatException
            // beyond that.
            s.writeUTF(str);
        }
    }

    /**
     * Read byte array this may be null.
     * @param s input object stream
     * @return byte array, or null.
     * @throws IOException
     */
    public static byte[] readNullableBytes(ObjectInputStream s) throws IOException
    {
        byte[] value;

        try
        {
            // Throws ClassCastException if the next object is not a byte array; a written null
            // object reads back as null here.
            value = (byte[])s.readObject();
        }
        catch (ClassNotFoundException e)
        {
            // Ignored; the value is treated as null.
            value = null;
        }

        // Check for "null byte array".
        if (value != null && value.length == 1 && value[0] == 112)
        {
            value = null;
        }

        return value;
    }

    /**
     * Write byte array outputstream
     * this value may be null.
     * @param s output object stream
     * @param value byte array or null
     * @throws IOException
     */
    public static void writeNullableBytes(ObjectOutputStream s, byte[] value) throws IOException
    {
        if (value == null)
        {
            // Null is stored as a one-byte marker array that readNullableBytes maps back to null;
            // a real array holding only 112 also reads back as null.
            byte [] nullArray = new byte[]{112};
            s.writeObject(nullArray);
        }
        else
        {
            s.writeObject(value);
        }

    }

    // ---------------------------------------------------------------------------------------
    // Base64 encoding and decoding
    //----------------------------------------------------------------------------------------

    /**
     * Returns a byte-array representation of a <code>String</code>
     * that has been encoded using Base64 encoding.
     *
     * @param encodedString String in base64 encoded form.
     * @return byte array.
     * @throws NullPointerException if <code>encodedString</code> is <code>null</code>.
     */
    public static byte[] decodeBase64(String encodedString) throws NullPointerException
    {
        // Malformed input makes Base64.decode throw IllegalArgumentException.
        return Base64.decode(encodedString, Base64.NO_WRAP);
    }

    /**
     * Translates a byte array to a url safe base64 String
     * @param {byte[]} bytes - the byte array to be translated to a base64String
     * @returns {String} the byte array converted to a string
     */
    public static String encodeUrlSafeBase64(final byte[] bytes) throws NullPointerException
    {
        // URL_SAFE uses '-' and '_' in place of '+' and '/'; NO_WRAP omits line breaks; padding is
        // kept.
        return Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * Translate a url safe string to a byte array
     * @param {String} base64String - the string to be translated to a byte array
     * @returns {byte[]} the string converted to a byte array
     */
    public static byte[] decodeUrlSafeBase64(final String base64String) throws NullPointerException
    {
        // Expects the URL-safe alphabet; malformed input throws IllegalArgumentException.
        return Base64.decode(base64String, Base64.NO_WRAP | Base64.URL_SAFE);
    }
}

package com.altarel.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Image and device URLs carry paths through UrlEncoder and read them back through UrlDecoder. */
public class UrlEncoderTest {
    @Test
    public void encodeIsTheInverseOfDecode() {
        String path = "/sdcard/DCIM/Day 1/a&b=c+d%e.jpg";
        String encoded = UrlEncoder.encode(path);
        assertEquals("%2Fsdcard%2FDCIM%2FDay+1%2Fa%26b%3Dc%2Bd%25e.jpg", encoded);
        assertEquals(path, UrlDecoder.decode(encoded));
    }

    @Test
    public void fileNameOfAPlainNameIsTheName() {
        assertEquals("a.jpg", PathUtils.getFileName("a.jpg"));
    }
}

// Host stand-in: the host's AES decoder of its hidden keys. It is no working decoder: it refuses
// every input, so MontagePlayer.initialize ends in "Invalid RT SDK key" as the key check requires.
package com.gallavio.security;

import java.security.GeneralSecurityException;

public final class AES {

    private AES() {
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException {
        throw new GeneralSecurityException("AES stand-in: no decoder in this build");
    }
}

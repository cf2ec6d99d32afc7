/*
 * Produces a photo's Signature from the perceptual hash of a 32x32 copy made without filtering at
 * construction; the hasher is shared by all instances, and extract logs and returns null if
 * hashing throws.
 */
package com.altarel.realtimes.curation.selection;

import android.graphics.Bitmap;
import android.util.Log;

import com.altarel.realtimes.Signature;

public class SignatureExtractor {
    private static PerceptualHash hasher = new PerceptualHash();
    
    private Bitmap scaled;
    public SignatureExtractor(Bitmap bitmap) {
        scaled = Bitmap.createScaledBitmap(bitmap, 32, 32, false);
    }

    public Signature extract() {
        try {
            byte[] data=hasher.hash(scaled);
            return new Signature(data);
        }
        catch(Exception e) {
        	Log.e("RP-PhotoCuration", "Unable to obtain phash.", e);
            return null;
        }
    }
}
